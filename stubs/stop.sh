#!/usr/bin/env bash
# Stand-in servers (servicio.example backend, taxi-server.example Socket.IO, maps.googleapis.com):
# stops exactly the process recorded in stubs/run/server.pid by start.sh and waits until it is gone.
set -u
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/run/server.pid"

if [ ! -f "$PIDFILE" ]; then
  echo "stand-in: not running (no $PIDFILE)"
  exit 0
fi
PID="$(cat "$PIDFILE")"
# Only a live process that is this stand-in (a recycled pid is left alone).
if [[ "$PID" =~ ^[0-9]+$ ]] && kill -0 "$PID" 2>/dev/null \
   && tr '\0' ' ' < "/proc/$PID/cmdline" 2>/dev/null | grep -q 'server/server\.js'; then
  kill -TERM "$PID" 2>/dev/null
  for _ in $(seq 1 100); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  if kill -0 "$PID" 2>/dev/null; then
    kill -KILL "$PID" 2>/dev/null
    for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  fi
  if kill -0 "$PID" 2>/dev/null; then
    echo "stand-in: pid $PID did not stop" >&2
    exit 1
  fi
  echo "stand-in: stopped pid $PID"
else
  echo "stand-in: pid $PID was not running"
fi
rm -f "$PIDFILE"
