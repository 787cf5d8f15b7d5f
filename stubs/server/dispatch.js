// Stand-in for the taxi app's Socket.IO dispatch server (http://taxi-server.example:8011):
// sessions (usrTipo), requests, offers, acceptance, trip status, chat, cancel, relief, end of trip
// with the fare, ratings. Every event the app listens to is emitted as JSON text.
'use strict';
const S = require('./store');
const { store, toInt, toNum } = S;

const ACTIVE = ['buscando', 'asignado'];

module.exports = function attach(io, log) {
  const sessions = new Map(); // socket.id -> {tpo, idr, imei, uni, kicked}
  let skdi = 0;

  const all = () => [...io.sockets.sockets.values()];
  const who = (s) => { const x = sessions.get(s.id); return x ? `${['?', 'P', 'D', 'O'][x.tpo] || x.tpo}${x.idr}${x.tpo === 2 ? `/u${x.uni}` : ''}` : s.id; };
  const live = (pred) => all().filter((s) => { const x = sessions.get(s.id); return x && !x.kicked && pred(x, s); });
  const account = (tpo, idr) => live((x) => x.tpo === tpo && x.idr === String(idr));
  const drivers = () => live((x) => x.tpo === 2);
  const unitSockets = (unidad) => {
    const d = S.findDriverByUnit(unidad);
    return live((x) => x.tpo === 2 && (toInt(x.uni) === unidad || (d && x.idr === String(d.id))));
  };
  const byId = (id) => (id ? io.sockets.sockets.get(id) : null);
  const orSocket = (list, id) => (list.length ? list : [byId(id)].filter(Boolean));
  const passengerOf = (svc) => orSocket(account(1, svc.pasajero.idr), svc.pasajero.socketId);
  const driverOf = (svc) => (svc.driver ? orSocket(account(2, svc.driver.id), svc.driver.socketId) : []);
  const union = (...lists) => [...new Set(lists.flat())];

  function send(sockets, event, obj) {
    const text = JSON.stringify(obj);
    sockets.forEach((s) => s.emit(event, text));
    log(`io  -> ${event} to [${sockets.map(who).join(',') || 'nobody'}] ${text}`);
    return text;
  }
  // A server notification: numbered with skdi, which the app confirms with ntnrcsv.
  function notify(sockets, event, obj) {
    obj.skdi = ++skdi;
    send(sockets, event, obj);
  }

  const service = (id) => store.services.get(toInt(id));
  const isDriverOf = (svc, d, socket) => svc.driver && (toInt(d.idTax) === svc.driver.id || toInt(d.taxi ?? d.unidad) === svc.driver.unidad
    || socket.id === svc.driver.socketId || sessions.get(socket.id)?.idr === String(svc.driver.id));
  function addPoint(svc, lat, lng) {
    lat = toNum(lat); lng = toNum(lng);
    if (!Number.isFinite(lat) || !Number.isFinite(lng) || (lat === 0 && lng === 0)) return false;
    const last = svc.route[svc.route.length - 1];
    if (!last || last.lat !== lat || last.lng !== lng) svc.route.push({ lat, lng });
    return true;
  }
  function unitEstado(driver, estado) { // server-side guess until the unit's next edoTS
    const u = driver && store.units.get(driver.unidad);
    if (u) u.estado = estado;
  }
  function startTrip(svc, lat, lng) { // the fare's route starts when the passenger is aboard / the trip starts
    if (svc.tripStart !== null) return;
    svc.tripStart = addPoint(svc, lat, lng) ? svc.route.length - 1 : svc.route.length;
  }

  const handlers = {
    usrTipo(socket, d) {
      const x = { tpo: toInt(d.tpo), idr: String(toInt(d.idr)), imei: String(d.imei ?? ''), uni: String(d.uni ?? ''), kicked: false };
      sessions.set(socket.id, x);
      if (x.tpo === 2) { // lat/lng come swapped: "lng" holds the latitude
        const lat = toNum(d.lng), lng = toNum(d.lat), u = store.units.get(toInt(x.uni));
        if (u && Number.isFinite(lat) && Number.isFinite(lng) && (lat || lng)) Object.assign(u, { lat, lng, t: new Date() });
      }
      // One device per passenger/driver account: the others are told to sign out (operators are not accounts).
      const old = x.tpo === 1 || x.tpo === 2 ? live((o, s) => s.id !== socket.id && o.tpo === x.tpo && o.idr === x.idr && o.imei !== x.imei) : [];
      if (old.length) {
        const imeis = [...new Set(old.map((s) => sessions.get(s.id).imei))].filter((i) => i !== x.imei);
        send(old, 'usrTipo', { tipo: x.tpo, usuario: toInt(x.idr), idVistos: imeis.map((imei) => ({ imei })) });
        old.forEach((s) => { sessions.get(s.id).kicked = true; });
      }
    },

    solicitudN(socket, d) {
      const accion = String(d.accion ?? '');
      if (accion === 'solicitud') {
        const id = store.nextService++;
        const tipoVeh = toInt(d.tipoVeh), cant = toInt(d.cant_mini);
        store.services.set(id, {
          id, created: new Date(), estado: 'buscando',
          pasajero: { idr: String(toInt(d.usuario_id)), imei: String(d.imei ?? ''), socketId: socket.id },
          req: { direccion: String(d.direccion ?? ''), sector: String(d.sector ?? ''), ref: String(d.ref ?? ''),
            lat: String(d.lat ?? ''), lng: String(d.lng ?? ''), latDestino: String(d.latDestino ?? '0.0'), lngDestino: String(d.lngDestino ?? '0.0'),
            tipoVeh: Number.isFinite(tipoVeh) ? tipoVeh : 1, cant_mini: Number.isFinite(cant) ? cant : 1 },
          offered: new Set(), seen: new Set(), rejected: new Set(), driver: null, relievedDriver: null,
          route: [], tripStart: null, stopMin: 0, chat: [], status: {}, rating: 0, tarifa: 0,
        });
        send([socket], 'solicitudN', { ...d, accion: 'solicitud', id_solicitud: id });
      } else if (accion === 'clteTaxista') {
        const svc = service(d.id_solicitud);
        if (!svc || svc.estado !== 'buscando' || svc.offeredAt) return log(`io     ignored: service ${d.id_solicitud} ${svc ? (svc.offeredAt ? 'already offered' : svc.estado) : 'unknown'}`);
        svc.offeredAt = new Date();
        const to = drivers();
        to.forEach((s) => svc.offered.add(sessions.get(s.id).idr));
        const r = svc.req;
        send(to, 'solicitudN', { accion: 'clteTaxista', id_solicitud: svc.id, direccion: r.direccion, ref: r.ref, sector: r.sector,
          lat: r.lat, lng: r.lng, tipoVeh: r.tipoVeh, cant_mini: r.cant_mini, destino_lat: r.latDestino, destino_lng: r.lngDestino, km: S.OFFER_KM });
      } else if (accion === 'verificarSolicitud') {
        const svc = service(d.servicio), imeiTax = String(d.imeiTax ?? '');
        const drv = S.findDriver(d.idTax) || S.findDriverByUnit(d.taxi) || S.findDriver(sessions.get(socket.id)?.tpo === 2 ? sessions.get(socket.id).idr : NaN);
        const pas = svc && S.findPassenger(svc.pasajero.idr);
        const granted = () => send([socket], 'solicitudN', { accion: 'verificarSolicitud', imeiTax, resultado: 1, msg: 'Servicio asignado.',
          servicio_id: svc.id, nombreClte: pas ? S.fullName(pas) : 'Cliente', telClte: pas ? pas.telefono : '' });
        if (svc && svc.estado === 'asignado' && svc.driver.imei === imeiTax) return granted(); // same winner asking again
        let msg = null;
        if (!svc) msg = 'El servicio no existe.';
        else if (svc.estado === 'cancelado') msg = 'El cliente canceló el servicio.';
        else if (svc.estado !== 'buscando') msg = 'El servicio ya fue tomado por otra unidad.';
        else if (!drv) msg = 'Unidad no registrada.';
        if (msg) return send([socket], 'solicitudN', { accion: 'verificarSolicitud', imeiTax, resultado: 0, msg });
        svc.estado = 'asignado';
        svc.driver = { id: drv.id, unidad: drv.unidad, imei: imeiTax, socketId: socket.id, at: new Date() };
        addPoint(svc, d.lat, d.lng);
        unitEstado(drv, 2);
        granted();
        notify(passengerOf(svc), 'solicitudN', { accion: 'taxistaClteR', imei: svc.pasajero.imei, id_solicitud: svc.id,
          nombre: S.fullName(drv), telefono: drv.telefono, latTaxista: toNum(d.lat) || 0, lngTaxista: toNum(d.lng) || 0,
          unidad: String(drv.unidad), idTax: String(drv.id), vehiculo: drv.descripcion || drv.vehiculo, color: drv.color,
          foto: drv.imagen, carro: drv.imgCar });
        send(drivers().filter((s) => s.id !== socket.id), 'solicitudN', { accion: 'taxistaClteR', imTaxista: imeiTax, id_solicitud: svc.id });
      } else log(`io     ignored: unknown accion "${accion}"`);
    },

    idSerRecxxz(socket, d) {
      const svc = service(d.idServicio);
      if (!svc) return log('io     ignored: unknown service');
      const unidad = Number.isFinite(toInt(d.unidad)) ? toInt(d.unidad) : (S.findDriver(d.id_tax)?.unidad ?? 0);
      svc.seen.add(unidad);
      send(passengerOf(svc), 'idSerRecxxz', { idServicio: svc.id, unidad });
    },

    canxidSer(socket, d) {
      const svc = service(d.idServicio);
      if (svc) svc.rejected.add(toInt(d.unidad));
    },

    ntfnrc(socket, d) {
      const svc = service(d.servx);
      if (!svc) return log('io     ignored: unknown service');
      const tp = toInt(d.tp);
      svc.status[tp] = new Date();
      if (tp === 3) startTrip(svc, d.lat, d.lng);
      send(passengerOf(svc), 'ntfnrc', d);
    },

    stqisx(socket, d) {
      const svc = service(d.servx);
      if (svc) { svc.llegada = { t: new Date(), lat: toNum(d.lat), lng: toNum(d.lng) }; if (svc.estado === 'asignado') addPoint(svc, d.lat, d.lng); }
    },

    cltmot(socket, d) {
      const svc = service(d.servicio);
      if (svc && svc.estado === 'asignado') { svc.abordo = new Date(); startTrip(svc, d.lat, d.lng); }
    },

    ubspds(socket, d) {
      const svc = service(d.servicio_id);
      if (!svc || svc.estado !== 'asignado') return;
      if (d.modo === 'cliente') { svc.clientePos = { lat: toNum(d.lat), lng: toNum(d.lng) }; return; }
      if (isDriverOf(svc, {}, socket)) addPoint(svc, d.lat, d.lng);
    },

    edoTS(socket, d) {
      let unidad = toInt(d.unidad);
      if (!Number.isFinite(unidad) || !unidad) unidad = S.findDriver(d.idTax)?.unidad ?? toInt(sessions.get(socket.id)?.uni);
      if (!Number.isFinite(unidad)) return log('io     ignored: no unit');
      store.units.set(unidad, { estado: toInt(d.estado), lat: toNum(d.lat), lng: toNum(d.lng), t: new Date(),
        idServicio: toInt(d.idServicio) || 0, idTax: toInt(d.idTax) });
    },

    fnsercx(socket, d) {
      const svc = service(d.servicio);
      if (!svc) return log('io     ignored: unknown service');
      if (svc.estado === 'finalizado') return log(`io     ignored: service ${svc.id} already finished`);
      if (svc.estado !== 'asignado' || !isDriverOf(svc, d, socket)) return log(`io     ignored: service ${svc.id} is ${svc.estado}, not this driver's trip`);
      addPoint(svc, d.lat, d.lng);
      let pts = svc.route.slice(svc.tripStart ?? 0);
      if (!pts.length) pts = svc.route.slice(-1);
      if (!pts.length) pts = [{ lat: toNum(svc.req.lat) || 0, lng: toNum(svc.req.lng) || 0 }];
      let m = 0;
      for (let i = 1; i < pts.length; i++) m += S.haversine(pts[i - 1].lat, pts[i - 1].lng, pts[i].lat, pts[i].lng);
      const km = Math.round(m / 100) / 10, f = S.fare(svc.req.tipoVeh, km, svc.stopMin), now = new Date();
      Object.assign(svc, { estado: 'finalizado', finishedAt: now, km, tarifa: Math.round(f.total) });
      unitEstado(svc.driver, 1);
      notify(union(passengerOf(svc), driverOf(svc)), 'fnsercx', { servicio: svc.id, imei_taxista: svc.driver.imei,
        fecha: `${S.fecha(now)} ${S.hora(now)}`, tarifa: String(svc.tarifa), km: `${km.toFixed(1)} km`,
        recorrido: JSON.stringify(pts), incluido: f.incluido });
    },

    srkng(socket, d) {
      const svc = service(d.idserv), cnf = toInt(d.cnf);
      if (!svc) return log('io     ignored: unknown service');
      svc.rating = Math.min(5, Math.max(1, Number.isFinite(cnf) ? cnf : 1));
    },

    ntnrcsv() {}, // delivery confirmations: logged only

    rlunt(socket, d) {
      const tipo = toInt(d.tipo), x = sessions.get(socket.id);
      let svc = service(d.idServ);
      if (tipo === 1) { // cancel by the passenger; idServ is 0 when the request id had not come back yet
        if (!svc && x?.tpo === 1) svc = [...store.services.values()].reverse().find((s) => s.pasajero.idr === x.idr && ACTIVE.includes(s.estado));
        if (!svc || !ACTIVE.includes(svc.estado)) return log(`io     ignored: no active service ${d.idServ}`);
        const assigned = svc.estado === 'asignado';
        Object.assign(svc, { estado: 'cancelado', canceledAt: new Date() });
        if (assigned) unitEstado(svc.driver, 1);
        const to = assigned ? driverOf(svc) : union(...[...svc.offered].map((idr) => account(2, idr)));
        notify(to, 'rlunt', { tipo: 1, idServ: svc.id });
      } else if (tipo === 2) { // relief asked by the driver
        if (!svc || svc.estado !== 'asignado' || !isDriverOf(svc, d, socket)) return log(`io     ignored: service ${d.idServ} not assigned to this driver`);
        Object.assign(svc, { estado: 'relevo', relievedDriver: svc.driver, driver: null, relievedAt: new Date() });
        unitEstado(svc.relievedDriver, 1);
        notify(passengerOf(svc), 'rlunt', { desde: 'taxi', servicio_id: svc.id });
      } else log('io     ignored: unknown tipo');
    },

    wpopzx(socket, d) {
      const svc = service(d.idServ), tipo = toInt(d.tipo);
      if (!svc) return log('io     ignored: unknown service');
      svc.chat.push({ tipo, msj: String(d.msj ?? ''), hora: String(d.hora ?? '') });
      const out = { idServ: svc.id, tipo, msj: String(d.msj ?? ''), hora: String(d.hora ?? '') };
      if (tipo === 1) send(driverOf(svc), 'wpopzx', out);
      else if (tipo === 2 || tipo === 3) send(passengerOf(svc), 'wpopzx', out);
      else log('io     ignored: unknown tipo');
    },

    chtxt(socket, d) {
      const x = sessions.get(socket.id);
      if (x?.tpo === 3 || (!x && toInt(d.tipo) !== 3)) { // operator -> unit
        const unidad = toInt(d.unidad);
        return send(unitSockets(unidad), 'chtxt', { unidad, tipo: 4, msj: String(d.msj ?? ''), hora: String(d.hora ?? '') });
      }
      const unidad = toInt(d.unidad) || toInt(x?.uni) || 0; // driver -> operators
      send(live((o) => o.tpo === 3), 'chtxt', { ...d, unidad });
    },
  };
  handlers.tupfn = handlers.fnsercx; // duplicate of fnsercx; the second one is ignored

  io.on('connection', (socket) => {
    log(`io  connect ${socket.id} from ${socket.handshake.address} (EIO${socket.conn.protocol}, ${socket.conn.transport.name})`);
    socket.onAny((event, ...args) => {
      let d = args[0];
      if (typeof d === 'string') { try { d = JSON.parse(d); } catch (e) { /* keep text */ } }
      log(`io <-  ${event} from [${who(socket)}] ${JSON.stringify(args[0])}`);
      const h = handlers[event];
      if (!h) return log('io     ignored: unknown event');
      if (!d || typeof d !== 'object') return log('io     ignored: payload is not an object');
      try { h(socket, d); } catch (e) { log(`io     error in ${event}: ${e.stack}`); }
    });
    socket.on('disconnect', (reason) => { log(`io  disconnect [${who(socket)}] ${reason}`); sessions.delete(socket.id); });
  });

  // Whether some connected driver socket belongs to that unit (for taxistas_cerca.php).
  return { unitOnline: (unidad) => unitSockets(toInt(unidad)).length > 0 };
};
