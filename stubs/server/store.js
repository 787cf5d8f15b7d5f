// Stand-in for the taxi app's backend (servicio.example / taxi-server.example): the in-memory
// store shared by the HTTP endpoints and the Socket.IO dispatch (accounts, units, services), the
// fare rules and small helpers. Everything is lost when the process ends.
'use strict';
const crypto = require('crypto');

// Radius (km) of the offers and of the nearby-taxi search; setting_sync.php and every offer send it.
const OFFER_KM = Number(process.env.STUB_OFFER_KM || 3);
// Fare table by tipo de vehiculo (1 Carro, 2 Jeepeta, 3 Minibus): RD$ base and RD$ per km.
const RATES = { 1: { base: 100, standar: 30 }, 2: { base: 150, standar: 40 }, 3: { base: 200, standar: 55 } };
const PER_MIN = 5; // RD$ per minute of waiting stop (getParada.php)

const store = {
  passengers: [], // {id, usuario, nombre, apellido, telefono, email, hash, signedIn, imei}
  drivers: [],    // {id, unidad, nombre, apellido, telefono, email, hash, placa, descripcion, color, anio,
                  //  vehiculo, tipo, pgoHasta, clasificacion, imagen, imgCar, created, signedIn, imei}
  units: new Map(),    // unidad -> latest edoTS {estado, lat, lng, t, idServicio, idTax}
  services: new Map(), // id -> service (see dispatch.js)
  nextPassenger: 1, nextDriver: 1, nextService: 1,
};

const md5 = (s) => crypto.createHash('md5').update(String(s), 'utf8').digest('hex');
// MD5 hex compared leniently: case and leading zeros (some MD5 helpers drop them) do not matter.
const sameHash = (a, b) => String(a).toLowerCase().replace(/^0+/, '') === String(b).toLowerCase().replace(/^0+/, '');

const toInt = (v) => { const n = parseInt(String(v ?? '').trim(), 10); return Number.isFinite(n) ? n : NaN; };
const toNum = (v) => { const n = parseFloat(String(v ?? '').trim()); return Number.isFinite(n) ? n : NaN; };

const p2 = (n) => String(n).padStart(2, '0');
const fecha = (d) => `${p2(d.getDate())}/${p2(d.getMonth() + 1)}/${d.getFullYear()}`;           // dd/MM/yyyy
const hora = (d) => `${p2(d.getHours() % 12 || 12)}:${p2(d.getMinutes())} ${d.getHours() < 12 ? 'AM' : 'PM'}`; // hh:mm a
const ymd = (d) => `${d.getFullYear()}-${p2(d.getMonth() + 1)}-${p2(d.getDate())}`;
const stamp = (d) => `${ymd(d)} ${p2(d.getHours())}:${p2(d.getMinutes())}:${p2(d.getSeconds())}`;

// Great-circle distance in metres.
function haversine(lat1, lng1, lat2, lng2) {
  const r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
}

const findPassenger = (id) => store.passengers.find((p) => p.id === toInt(id));
const findPassengerByUsuario = (u) => store.passengers.find((p) => p.usuario.toLowerCase() === String(u ?? '').trim().toLowerCase());
const findDriver = (id) => store.drivers.find((d) => d.id === toInt(id));
const findDriverByUnit = (u) => store.drivers.find((d) => d.unidad === toInt(u));
const fullName = (a) => `${a.nombre} ${a.apellido}`.trim();

// Fare of a trip of `km` kilometres with `minutos` of waiting stops for vehicle tipo `tipo`.
function fare(tipo, km, minutos) {
  const r = RATES[tipo] || RATES[1];
  const total = r.base + km * r.standar + minutos * PER_MIN;
  const partes = [`Tarifa base RD$ ${r.base}`, `${km.toFixed(1)} km x RD$ ${r.standar}`];
  if (minutos > 0) partes.push(`${Math.round(minutos * 10) / 10} min de espera x RD$ ${PER_MIN}`);
  return { total, incluido: partes.join(', ') };
}

module.exports = {
  store, OFFER_KM, RATES, PER_MIN, md5, sameHash, toInt, toNum, fecha, hora, ymd, stamp, haversine,
  findPassenger, findPassengerByUsuario, findDriver, findDriverByUnit, fullName, fare,
};
