// Stand-in for the taxi app's servers, for local runs and tests: the backend
// (https://servicio.example/base/app/...), the plain-http and https Google web services
// (maps.googleapis.com/maps/api/...) and the Socket.IO dispatch (http://taxi-server.example:8011).
// Listens on 127.0.0.1: port 80 (backend + geocode), 443 (backend + Google services, certificate
// from stubs/run/) and 8011 (Socket.IO). Logs one line per request/event to stdout.
'use strict';
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');
const backend = require('./backend');
const maps = require('./maps');
const attachDispatch = require('./dispatch');

const BIND = process.env.STUB_BIND || '127.0.0.1';
const HTTP_PORT = Number(process.env.STUB_HTTP_PORT || 80);
const HTTPS_PORT = Number(process.env.STUB_HTTPS_PORT || 443);
const IO_PORT = Number(process.env.STUB_IO_PORT || 8011);
const RUN_DIR = process.env.STUB_RUN_DIR || path.join(__dirname, '..', 'run');

const log = (line) => console.log(`${new Date().toISOString()} ${line}`);
const cut = (s, n = 400) => (s.length > n ? `${s.slice(0, n)}...(${s.length} chars)` : s);

// Lenient k=v&k=v parsing: split on & and the first =; '+' is a space and %XX is decoded when it
// works, raw text otherwise (the app URL-encodes the values it types in).
function parseForm(text) {
  const out = {};
  for (const pair of String(text || '').split('&')) {
    if (!pair) continue;
    const i = pair.indexOf('=');
    const dec = (s) => { s = s.replace(/\+/g, ' '); try { return decodeURIComponent(s); } catch (e) { return s; } };
    out[dec(i < 0 ? pair : pair.slice(0, i))] = i < 0 ? '' : dec(pair.slice(i + 1));
  }
  return out;
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size <= 1 << 20) chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', () => resolve(''));
  });
}

function makeHandler(scheme, dispatch) {
  return async (req, res) => {
    const qi = req.url.indexOf('?');
    const pathname = qi < 0 ? req.url : req.url.slice(0, qi);
    const query = qi < 0 ? '' : req.url.slice(qi + 1);
    const body = req.method === 'POST' ? await readBody(req) : '';
    const params = { ...parseForm(query), ...parseForm(body) };
    let out = null, payload;
    try {
      if (pathname.startsWith('/maps/api/')) {
        const json = maps.handle(pathname.slice('/maps/api/'.length), params);
        if (json) out = { status: 200, json };
      } else if (pathname.startsWith('/base/app/')) out = backend.handle(pathname.slice('/base/app/'.length), params, dispatch);
      if (!out) out = { status: 404, json: { error: 'No encontrado' } };
      payload = out.body || Buffer.from(JSON.stringify(out.json), 'utf8');
    } catch (e) {
      log(`error ${e.stack}`);
      out = { status: 500, json: { error: String(e.message) } };
      payload = Buffer.from(JSON.stringify(out.json), 'utf8');
    }
    // logged before the answer goes out, so a request's logged time precedes anything the app does on the answer
    const shown = out.body ? `<${out.type} ${payload.length} bytes>` : cut(payload.toString('utf8'));
    log(`${scheme} ${req.method} ${req.headers.host || '-'}${pathname} ${cut(JSON.stringify(params), 300)} -> ${out.status} ${shown}`);
    res.writeHead(out.status, { 'Content-Type': out.type || 'application/json; charset=utf-8', 'Content-Length': payload.length });
    res.end(payload);
  };
}

function listen(server, port, name) {
  return new Promise((resolve, reject) => {
    server.once('error', (e) => reject(new Error(`${name} on ${BIND}:${port}: ${e.message}`)));
    server.listen(port, BIND, () => { log(`listening ${name} on ${BIND}:${port}`); resolve(); });
  });
}

async function main() {
  const ioServer = http.createServer((req, res) => { res.writeHead(404); res.end(); });
  const io = new Server(ioServer, { allowEIO3: true, cors: { origin: '*' } });
  const dispatch = attachDispatch(io, log);

  const keyFile = path.join(RUN_DIR, 'maps.key'), certFile = path.join(RUN_DIR, 'maps.crt');
  const tls = { key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile) };

  await listen(http.createServer(makeHandler('http', dispatch)), HTTP_PORT, 'http (backend, geocode)');
  await listen(https.createServer(tls, makeHandler('https', dispatch)), HTTPS_PORT, 'https (backend, maps.googleapis.com)');
  await listen(ioServer, IO_PORT, 'socket.io (dispatch)');
}

process.on('uncaughtException', (e) => log(`error (kept running): ${e.stack}`));
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => { log(`${sig}: stopping`); process.exit(0); });
main().catch((e) => { log(`fatal: ${e.message}`); process.exit(1); });
