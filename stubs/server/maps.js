// Stand-in for the Google Maps web services the taxi app calls on maps.googleapis.com
// (geocode, directions, distancematrix). Answers are computed on an invented, invertible street
// grid around the app's default point: "Calle N" runs east-west every 0.001 degree of latitude,
// "Avenida M" runs north-south every 0.001 degree of longitude (N = M = 0 at the default point),
// sectors are 0.01 degree blocks.
'use strict';
const { haversine, toNum } = require('./store');

const LAT0 = 18.449856, LNG0 = -69.975096, STEP = 0.001;
const PROVINCIA = 'Santo Domingo', PAIS = 'República Dominicana';
const r6 = (x) => Math.round(x * 1e6) / 1e6;

const letter = (i) => String.fromCharCode(65 + ((((i + 13) % 26) + 26) % 26));
const sectorName = (n, m) => `Sector ${letter(Math.floor(n / 10))}${letter(Math.floor(m / 10))}`;

// Nearest intersection of a point, as {n, m, lat, lng, street, sector}.
function place(n, m) {
  return { n, m, lat: r6(LAT0 + n * STEP), lng: r6(LNG0 + m * STEP), street: `Calle ${n} esq. Avenida ${m}`, sector: sectorName(n, m) };
}
const reverse = (lat, lng) => place(Math.round((lat - LAT0) / STEP), Math.round((lng - LNG0) / STEP));

function geoResult(pl) {
  const comp = (name, types, short) => ({ long_name: name, short_name: short || name, types });
  return {
    formatted_address: `${pl.street}, ${pl.sector}, ${PROVINCIA}, ${PAIS}`,
    address_components: [
      comp(pl.street, ['route']),
      comp(pl.sector, ['locality', 'political']),
      comp(PROVINCIA, ['administrative_area_level_1', 'political']),
      comp(PAIS, ['country', 'political'], 'DO'),
    ],
    geometry: { location: { lat: pl.lat, lng: pl.lng }, location_type: 'GEOMETRIC_CENTER' },
    place_id: `grid:${pl.n}:${pl.m}`,
    types: ['intersection'],
  };
}

function parseLatLng(s) {
  const [a, b] = String(s ?? '').split(',');
  const lat = toNum(a), lng = toNum(b);
  return Number.isFinite(lat) && Number.isFinite(lng) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? { lat, lng } : null;
}

function geocode(q) {
  if (q.latlng !== undefined) {
    const p = parseLatLng(q.latlng);
    if (!p) return { status: 'INVALID_REQUEST', results: [], error_message: 'latlng no válido' };
    return { status: 'OK', results: [geoResult(reverse(p.lat, p.lng))] };
  }
  const text = String(q.address ?? '').replace(/\+/g, ' ');
  const num = (re) => { const x = re.exec(text); return x ? parseInt(x[1], 10) : null; };
  const n = num(/calle\s*(-?\d+)/i), m = num(/avenida\s*(-?\d+)/i);
  let places = [];
  if (n !== null && m !== null) places = [place(n, m)];
  else if (n !== null) places = [0, -1, 1, -2, 2].map((k) => place(n, k));
  else if (m !== null) places = [0, -1, 1, -2, 2].map((k) => place(k, m));
  if (!places.length) return { status: 'ZERO_RESULTS', results: [] };
  return { status: 'OK', results: places.map(geoResult) };
}

const distText = (m) => (Math.round(m) < 1000 ? `${Math.round(m)} m` : `${(m / 1000).toFixed(1)} km`);
function durText(s) {
  const mins = Math.max(1, Math.round(s / 60));
  if (mins < 60) return `${mins} ${mins === 1 ? 'min' : 'mins'}`;
  const h = Math.floor(mins / 60), mm = mins % 60;
  return `${h} ${h === 1 ? 'hour' : 'hours'}${mm ? ` ${mm} ${mm === 1 ? 'min' : 'mins'}` : ''}`;
}

// Standard 1e5 polyline encoding.
function encodePolyline(points) {
  let out = '', pLat = 0, pLng = 0;
  const enc = (v) => {
    v = v < 0 ? ~(v << 1) : v << 1;
    while (v >= 0x20) { out += String.fromCharCode((0x20 | (v & 0x1f)) + 63); v >>= 5; }
    out += String.fromCharCode(v + 63);
  };
  for (const p of points) {
    const lat = Math.round(p.lat * 1e5), lng = Math.round(p.lng * 1e5);
    enc(lat - pLat); enc(lng - pLng); pLat = lat; pLng = lng;
  }
  return out;
}

const DRIVE_MS = 30 / 3.6, WALK_MS = 5 / 3.6; // metres per second

// L-shaped route on the grid: first along the latitude (north-south), then along the longitude.
function directions(q) {
  const a = parseLatLng(q.origin), b = parseLatLng(q.destination);
  if (!a || !b) return { status: 'INVALID_REQUEST', routes: [], error_message: 'origin/destination no válidos' };
  const corner = { lat: b.lat, lng: a.lng };
  const steps = [[a, corner, `Avenida ${reverse(a.lat, a.lng).m}`], [corner, b, `Calle ${reverse(b.lat, b.lng).n}`]]
    .map(([s, e, via]) => {
      const m = haversine(s.lat, s.lng, e.lat, e.lng), sec = m / DRIVE_MS;
      return { m, sec, step: {
        start_location: { lat: s.lat, lng: s.lng }, end_location: { lat: e.lat, lng: e.lng },
        distance: { value: Math.round(m), text: distText(m) }, duration: { value: Math.round(sec), text: durText(sec) },
        html_instructions: `Siga por ${via}`, travel_mode: 'DRIVING',
        polyline: { points: encodePolyline([s, e]) } } };
    });
  const m = steps[0].m + steps[1].m, sec = steps[0].sec + steps[1].sec;
  const leg = {
    distance: { value: Math.round(m), text: distText(m) }, duration: { value: Math.round(sec), text: durText(sec) },
    start_location: { lat: a.lat, lng: a.lng }, end_location: { lat: b.lat, lng: b.lng },
    start_address: geoResult(reverse(a.lat, a.lng)).formatted_address, end_address: geoResult(reverse(b.lat, b.lng)).formatted_address,
    steps: steps.map((s) => s.step),
  };
  return {
    status: 'OK',
    routes: [{
      summary: steps[0].step.html_instructions.replace('Siga por ', ''), legs: [leg], warnings: [], waypoint_order: [],
      bounds: { northeast: { lat: Math.max(a.lat, b.lat), lng: Math.max(a.lng, b.lng) }, southwest: { lat: Math.min(a.lat, b.lat), lng: Math.min(a.lng, b.lng) } },
      overview_polyline: { points: encodePolyline([a, corner, b]) },
    }],
  };
}

// Straight-line distances; walking at ~5 km/h, anything else at ~30 km/h.
function distanceMatrix(q) {
  const origins = String(q.origins ?? '').split('|').filter(Boolean), dests = String(q.destinations ?? '').split('|').filter(Boolean);
  if (!origins.length || !dests.length) return { status: 'INVALID_REQUEST', origin_addresses: [], destination_addresses: [], rows: [] };
  const speed = q.mode === 'walking' ? WALK_MS : DRIVE_MS;
  const addr = (s) => { const p = parseLatLng(s); return p ? geoResult(reverse(p.lat, p.lng)).formatted_address : ''; };
  return {
    status: 'OK',
    origin_addresses: origins.map(addr), destination_addresses: dests.map(addr),
    rows: origins.map((o) => ({
      elements: dests.map((d) => {
        const a = parseLatLng(o), b = parseLatLng(d);
        if (!a || !b) return { status: 'NOT_FOUND' };
        const m = haversine(a.lat, a.lng, b.lat, b.lng), sec = m / speed;
        return { status: 'OK', distance: { value: Math.round(m), text: distText(m) }, duration: { value: Math.round(sec), text: durText(sec) } };
      }),
    })),
  };
}

// path is what follows /maps/api/, e.g. "geocode/json".
function handle(path, q) {
  switch (path.replace(/\/+$/, '')) {
    case 'geocode/json': return geocode(q);
    case 'directions/json': return directions(q);
    case 'distancematrix/json': return distanceMatrix(q);
    default: return null;
  }
}

module.exports = { handle, reverse };
