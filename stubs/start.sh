#!/usr/bin/env bash
# Stand-in servers for the taxi app (servicio.example backend, taxi-server.example Socket.IO,
# maps.googleapis.com): prepares stubs/run/ (hosts file, self-signed certificate, trust store) and
# starts stubs/server/server.js in the background on 127.0.0.1 ports 80, 443 and 8011.
# Idempotent: a server started earlier from the pid file is stopped first.
# Point the JVM here with:
#   -Djdk.net.hosts.file=<abs>/stubs/run/hosts -Djavax.net.ssl.trustStore=<abs>/stubs/run/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
SERVER="$DIR/server"
RUN="$DIR/run"
PORTS=(80 443 8011)

if [ ! -d "$SERVER/node_modules" ]; then
  (cd "$SERVER" && npm ci --no-audit --no-fund)
fi
mkdir -p "$RUN"

cat > "$RUN/hosts" <<'HOSTS'
127.0.0.1 localhost
127.0.0.1 servicio.example
127.0.0.1 taxi-server.example
127.0.0.1 maps.googleapis.com
HOSTS

if [ ! -s "$RUN/maps.key" ] || [ ! -s "$RUN/maps.crt" ]; then
  rm -f "$RUN/truststore.p12"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=maps.googleapis.com" \
    -addext "subjectAltName=DNS:maps.googleapis.com,DNS:servicio.example" \
    -keyout "$RUN/maps.key" -out "$RUN/maps.crt" 2>/dev/null
fi
if [ ! -s "$RUN/truststore.p12" ]; then
  keytool -importcert -alias maps.googleapis.com -file "$RUN/maps.crt" -keystore "$RUN/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
fi

"$DIR/stop.sh"

echo "=== $(date -u +%FT%TZ) start.sh: starting stand-in" >> "$RUN/server.log"
nohup node "$SERVER/server.js" >> "$RUN/server.log" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$RUN/server.pid"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for _ in $(seq 1 60); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "stand-in: server exited; end of $RUN/server.log:" >&2
    tail -n 20 "$RUN/server.log" >&2
    rm -f "$RUN/server.pid"
    exit 1
  fi
  all=1
  for p in "${PORTS[@]}"; do up "$p" || { all=0; break; }; done
  if [ "$all" = 1 ]; then
    echo "stand-in: running, pid $PID, ports ${PORTS[*]} on 127.0.0.1, log $RUN/server.log"
    exit 0
  fi
  sleep 0.5
done
echo "stand-in: ports ${PORTS[*]} did not all answer within 30 s" >&2
"$DIR/stop.sh" >&2 || true
exit 1
