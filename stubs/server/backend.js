// Stand-in for the taxi app's backend HTTP endpoints (https://servicio.example/base/app/...):
// sign-up, sign-in/out, profile, rates, stops, settings, histories, nearby taxis and the driver
// photos, all answered from the in-memory store.
'use strict';
const zlib = require('zlib');
const S = require('./store');
const { store, toInt, toNum } = S;
const { reverse } = require('./maps');

const ok = (json) => ({ status: 200, json });
const missing = (p, keys) => keys.filter((k) => !String(p[k] ?? '').trim());
const clean = (v) => String(v ?? '').trim();

function tipoFromText(t) {
  const s = clean(t).toLowerCase().normalize('NFD').replace(/[\u0300-\u036f]/g, '');
  return s.includes('jeepeta') ? 2 : s.includes('minibus') ? 3 : 1;
}

function driverData(d) {
  const u = store.units.get(d.unidad);
  const has = u && Number.isFinite(u.lat) && Number.isFinite(u.lng);
  return {
    id: d.id, nombre: S.fullName(d), vehiculo: d.vehiculo, color: d.color, anio: d.anio, telefono: d.telefono,
    email: d.email, descripcion: d.descripcion, placa: d.placa,
    lat: has ? String(u.lat) : '0', lng: has ? String(u.lng) : '0', t_update: S.stamp(u ? u.t : d.created),
    pgo_hasta: d.pgoHasta, clasificacion: d.clasificacion, tipo_de_vehiculo: String(d.tipo),
    imagen: d.imagen, img_car: d.imgCar,
  };
}

function estadoText(s) {
  switch (s.estado) {
    case 'finalizado': return 'Finalizado';
    case 'cancelado': return 'Cancelado';
    case 'asignado': return 'En curso';
    case 'relevo': return 'Relevo';
    default: return Date.now() - s.created < 120000 ? 'Buscando taxista' : 'Sin taxista';
  }
}

const handlers = {
  'registro_cliente.php'(p) {
    const falta = missing(p, ['usuario', 'nombre', 'apellido', 'telefono', 'email', 'clave']);
    if (falta.length) return ok({ resp: 0, msj: `Faltan datos: ${falta.join(', ')}.` });
    if (S.findPassengerByUsuario(p.usuario)) return ok({ resp: 0, msj: 'Ya existe una cuenta con ese usuario.' });
    const c = { id: store.nextPassenger++, usuario: clean(p.usuario), nombre: clean(p.nombre), apellido: clean(p.apellido),
      telefono: clean(p.telefono), email: clean(p.email), hash: S.md5(p.clave), signedIn: false };
    store.passengers.push(c);
    return ok({ resp: 1, msj: `Registro completado. Ya puede iniciar sesión con ${c.usuario}.` });
  },

  'registro_taxista.php'(p) {
    const falta = missing(p, ['unidad', 'nombre', 'apellido', 'telefono', 'email', 'clave', 'matricula', 'modelo', 'color', 'anio', 'vehiculo']);
    if (falta.length) return ok({ resp: 0, msj: `Faltan datos: ${falta.join(', ')}.` });
    if (!/^\d+$/.test(clean(p.unidad)) || toInt(p.unidad) <= 0) return ok({ resp: 0, msj: 'El número de unidad no es válido.' });
    const unidad = toInt(p.unidad);
    if (S.findDriverByUnit(unidad)) return ok({ resp: 0, msj: `La unidad ${unidad} ya está registrada.` });
    const now = new Date();
    const d = { id: store.nextDriver++, unidad, nombre: clean(p.nombre), apellido: clean(p.apellido), telefono: clean(p.telefono),
      email: clean(p.email), hash: S.md5(p.clave), placa: clean(p.matricula), descripcion: clean(p.modelo), color: clean(p.color),
      anio: clean(p.anio), vehiculo: clean(p.vehiculo), tipo: tipoFromText(p.vehiculo),
      pgoHasta: S.ymd(new Date(now.getTime() + 30 * 86400000)), clasificacion: '5',
      imagen: `${unidad}.png`, imgCar: `${unidad}_car.png`, created: now, signedIn: false };
    store.drivers.push(d);
    return ok({ resp: 1, msj: `Registro completado. Unidad ${unidad}: inicie sesión con su número de unidad.` });
  },

  'lg_system.php'(p) {
    const tipo = toInt(p.tipo), modo = toInt(p.modo);
    if (modo === 2) { // sign-out: usuario is the account's id
      const acc = tipo === 1 ? S.findPassenger(p.usuario) : tipo === 2 ? S.findDriver(p.usuario) : null;
      if (acc) {
        acc.signedIn = false;
        const u = tipo === 2 && store.units.get(acc.unidad);
        if (u) u.estado = 0; // no longer offered as available
      }
      return ok({ resp: 1, msj: 'Sesión cerrada.' });
    }
    if (modo !== 1) return ok({ resp: 0, msj: 'Operación no válida.' });
    if (tipo === 1) {
      const c = S.findPassengerByUsuario(p.usuario);
      if (!c || !S.sameHash(c.hash, S.md5(p.clave ?? ''))) return ok({ resp: 0, msj: 'Usuario o clave incorrectos.' });
      c.signedIn = true; c.imei = clean(p.imei);
      return ok({ resp: 1, id: String(c.id), nombre: c.nombre, apellido: c.apellido, telefono: c.telefono, email: c.email });
    }
    if (tipo === 2) {
      const d = /^\d+$/.test(clean(p.usuario)) ? S.findDriverByUnit(p.usuario) : null;
      if (!d || !S.sameHash(d.hash, S.md5(p.clave ?? ''))) return ok({ resp: 0, msj: 'Unidad o clave incorrectos.' });
      d.signedIn = true; d.imei = clean(p.imei);
      return ok({ resp: 1, data: driverData(d) });
    }
    return ok({ resp: 0, msj: 'Tipo de usuario no válido.' });
  },

  'actualizar_registro.php'(p) {
    const c = S.findPassenger(p.id);
    if (!c) return ok({ resp: 0, msj: 'Usuario no encontrado.' });
    if (!S.sameHash(c.hash, S.md5(p.claveActual ?? ''))) return ok({ resp: 0, msj: 'La clave actual es incorrecta.' });
    for (const k of ['nombre', 'apellido', 'telefono', 'email']) if (clean(p[k])) c[k] = clean(p[k]);
    const clave = clean(p.clave);
    if (clave) {
      if (!/^[0-9a-f]{1,32}$/i.test(clave)) return ok({ resp: 0, msj: 'La nueva clave no es válida.' });
      c.hash = clave.toLowerCase();
    }
    return ok({ resp: 1, msj: clave ? 'Datos y clave actualizados.' : 'Datos actualizados.' });
  },

  'getKm.php'(p) {
    const tipo = p.tipo === undefined || clean(p.tipo) === '' ? 1 : toInt(p.tipo);
    const r = S.RATES[tipo];
    if (!r) return ok({ cod: 0, msj: 'Tipo de vehículo sin tarifa.' });
    const km = Math.max(0, toNum(p.km) || 0) / 1000;
    return ok({ cod: 1, base: r.base, standar: r.standar, km: Math.round(km * 10) / 10, total: Math.round(r.base + km * r.standar) });
  },

  'getParada.php'(p) {
    const s = store.services.get(toInt(p.idServicio)), min = toNum(p.minutos);
    if (!s) return ok({ resp: 0, msj: 'Servicio no encontrado.' });
    if (!(min >= 0)) return ok({ resp: 0, msj: 'Minutos no válidos.' });
    s.stopMin += min;
    return ok({ resp: 1, minutos: Math.round(s.stopMin * 10) / 10, monto: Math.round(s.stopMin * S.PER_MIN * 100) / 100 });
  },

  'setting_sync.php'(p) {
    const d = S.findDriverByUnit(p.gid);
    if (!d) return ok({ resp: 0, msj: 'Unidad no encontrada.' });
    return ok({ resp: 1, fecha: d.pgoHasta, km: String(S.OFFER_KM) });
  },

  'historico_cliente.php'(p) {
    const list = [...store.services.values()].filter((s) => s.pasajero.idr === String(toInt(p.id))).sort((a, b) => b.id - a.id);
    return ok(list.map((s) => {
      const dLat = toNum(s.req.latDestino), dLng = toNum(s.req.lngDestino);
      const dest = Number.isFinite(dLat) && Number.isFinite(dLng) && (dLat !== 0 || dLng !== 0) ? reverse(dLat, dLng) : null;
      const ref = s.driver || s.relievedDriver, d = ref && S.findDriver(ref.id);
      return {
        id: String(s.id), fecha: S.fecha(s.created), hora: S.hora(s.created), direccion: s.req.direccion, sector: s.req.sector,
        direccion_final: dest ? dest.street : '', sector_final: dest ? dest.sector : '', estado: estadoText(s),
        nombre_taxista: d ? S.fullName(d) : '', foto: d ? d.imagen : '', ranking: s.rating || 0,
        vehiculo: String(s.req.tipoVeh), cant_pasajeros: String(s.req.cant_mini), lat_s: s.req.lat, lng_s: s.req.lng,
      };
    }));
  },

  'historico_taxista.php'(p) {
    const id = toInt(p.id);
    const done = [...store.services.values()].filter((s) => s.estado === 'finalizado' && s.driver && s.driver.id === id)
      .sort((a, b) => b.finishedAt - a.finishedAt);
    const rated = done.filter((s) => s.rating > 0);
    const avg = rated.length ? rated.reduce((t, s) => t + s.rating, 0) / rated.length : 5;
    return ok({
      positivos: String(rated.filter((s) => s.rating >= 3).length), negativos: String(rated.filter((s) => s.rating < 3).length),
      monto: String(done.reduce((t, s) => t + s.tarifa, 0)), ranking: Math.min(5, Math.max(1, Math.round(avg))),
      servicios: done.map((s) => ({ fecha: `${S.fecha(s.finishedAt)} ${S.hora(s.finishedAt)}`, Inicial: s.req.direccion,
        monto: String(s.tarifa), ranking: Math.min(5, Math.max(0, s.rating || 0)) })),
    });
  },
};

// Nearby taxis: units whose latest edoTS says available (1) and whose socket is connected.
function taxistasCerca(unitOnline) {
  return [...store.units.entries()]
    .filter(([unidad, u]) => u.estado === 1 && Number.isFinite(u.lat) && Number.isFinite(u.lng) && (u.lat || u.lng) && unitOnline(unidad))
    .map(([, u]) => ({ lat: String(u.lat), lng: String(u.lng) }));
}

// Solid-colour placeholder PNG, built with zlib.
const CRC = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
const crc32 = (buf) => { let c = 0xffffffff; for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
function png(size, [r, g, b]) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4), crc = Buffer.alloc(4), td = Buffer.concat([Buffer.from(type), data]);
    len.writeUInt32BE(data.length); crc.writeUInt32BE(crc32(td));
    return Buffer.concat([len, td, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const IMAGES = { fotos: png(96, [70, 110, 160]), carros: png(96, [245, 190, 30]) };

// name is what follows /base/app/; answers {status, json} or {status, type, body}, or null (404).
function handle(name, params, ctx) {
  const img = /^(fotos|carros)\/(.+)$/.exec(name);
  if (img) {
    const key = img[1] === 'fotos' ? 'imagen' : 'imgCar';
    let file = img[2];
    try { file = decodeURIComponent(file); } catch (e) { /* keep raw */ }
    return store.drivers.some((d) => d[key] === file) ? { status: 200, type: 'image/png', body: IMAGES[img[1]] } : null;
  }
  if (name === 'taxistas_cerca.php') return ok(taxistasCerca(ctx.unitOnline));
  const h = handlers[name];
  return h ? h(params) : null;
}

module.exports = { handle };
