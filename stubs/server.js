// Stand-in for the delivery service's backend, which can't be had here. It serves the REST routes
// and Socket.IO events that the admin app uses, over in-memory state seeded from data.json, and
// takes the reports that the rider and restaurant apps would send (new order, incident, position).
// Start: npm --prefix stubs start (PORT, default 3000, on 127.0.0.1).
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const seed = require('./data.json');
const db = JSON.parse(JSON.stringify(seed));
const now = Date.now();
// Seeded times are minutes before start-up, so the orders and the incident are always today's.
for (const p of db.pedidos) {
  p.creado_en = now - p.hace_min * 60000;
  if (p.entregado_tras_min) p.entregado_en = p.creado_en + p.entregado_tras_min * 60000;
}
for (const i of db.incidencias) i.creado_en = now - i.hace_min * 60000;
const tokens = new Map(); // token -> admin

const TERMINAL = ['entregado', 'fallido'];
const REP_FIELDS = ['nombre', 'email', 'telefono', 'vehiculo_tipo', 'vehiculo_matricula', 'dni', 'iban', 'notas_internas'];
const REST_FIELDS = ['nombre', 'email', 'telefono', 'direccion', 'ciudad', 'descripcion'];

class HttpError extends Error {
  constructor(code, msg) { super(msg); this.code = code; }
}

const pad = (n) => String(n).padStart(2, '0');
// Local time as yyyy-MM-ddTHH:mm:ss, the form the app cuts its hours from.
function fecha(ms) {
  const d = new Date(ms);
  return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}T${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
}
const isToday = (ms) => new Date(ms).toDateString() === new Date().toDateString();
const sinPassword = ({ password, ...row }) => row;
const find = (list, id) => {
  const row = list.find((r) => r.id === Number(id));
  if (!row) throw new HttpError(404, 'No encontrado');
  return row;
};
const nextId = (list) => list.reduce((m, r) => Math.max(m, r.id), 0) + 1;

function pedidoRow(p) {
  const rest = db.restaurantes.find((r) => r.id === p.restaurante_id);
  const rep = db.repartidores.find((r) => r.id === p.repartidor_id);
  return {
    id: p.id, estado: p.estado, nota: p.nota || '', total: p.total,
    restaurante_id: p.restaurante_id, restaurante_nombre: rest ? rest.nombre : '',
    repartidor_id: p.repartidor_id, repartidor_nombre: rep ? rep.nombre : '',
    creado_en: fecha(p.creado_en),
  };
}

function incidenciaRow(i) {
  const rep = db.repartidores.find((r) => r.id === i.repartidor_id);
  return {
    id: i.id, pedido_id: i.pedido_id, tipo: i.tipo, descripcion: i.descripcion,
    repartidor_nombre: rep ? rep.nombre : '', creado_en: fecha(i.creado_en),
  };
}

function stats() {
  const reps = db.repartidores.filter((r) => r.activo);
  const hoy = db.pedidos.filter((p) => isToday(p.creado_en));
  const count = (list, key, value) => list.filter((x) => x[key] === value).length;
  const entregados = hoy.filter((p) => p.entregado_en);
  const minutos = entregados.reduce((s, p) => s + (p.entregado_en - p.creado_en) / 60000, 0);
  const pedidosHoy = { total: hoy.length };
  for (const p of hoy) pedidosHoy[p.estado] = (pedidosHoy[p.estado] || 0) + 1;
  return {
    repartidores: { online: count(reps, 'estado', 'online'), ocupado: count(reps, 'estado', 'ocupado'), offline: count(reps, 'estado', 'offline') },
    pedidos_hoy: pedidosHoy,
    sin_repartidor: hoy.filter((p) => !p.repartidor_id && !TERMINAL.includes(p.estado)).length,
    incidencias_recientes: db.incidencias.filter((i) => Date.now() - i.creado_en < 86400000).length,
    tiempo_promedio_min: entregados.length ? Math.round(minutos / entregados.length) : 0,
  };
}

function pick(body, fields) {
  const out = {};
  for (const f of fields) if (typeof body[f] === 'string' && body[f].trim()) out[f] = body[f].trim();
  return out;
}

function checkPassword(password) {
  if (typeof password !== 'string' || password.length < 6) throw new HttpError(400, 'La contraseña necesita al menos 6 caracteres');
}

function checkEmail(list, email, id) {
  if (list.some((r) => r.email.toLowerCase() === email.toLowerCase() && r.id !== id)) throw new HttpError(409, 'El email ya existe');
}

function create(list, body, fields, extra) {
  const row = pick(body, fields);
  if (!row.nombre || !row.email) throw new HttpError(400, 'Nombre y email son obligatorios');
  checkPassword(body.password);
  checkEmail(list, row.email);
  Object.assign(row, { id: nextId(list), password: body.password, activo: true }, extra);
  list.push(row);
  return sinPassword(row);
}

function edit(list, id, body, fields) {
  const row = find(list, id);
  const changes = pick(body, fields);
  if (changes.email) checkEmail(list, changes.email, row.id);
  Object.assign(row, changes);
  return sinPassword(row);
}

function setActivo(list, id, body) {
  if (typeof body.activo !== 'boolean') throw new HttpError(400, 'activo debe ser true o false');
  const row = find(list, id);
  row.activo = body.activo;
  return sinPassword(row);
}

function setPassword(list, id, body) {
  const row = find(list, id);
  checkPassword(body.password);
  row.password = body.password;
  return { ok: true };
}

function pedidoActivo(id) {
  const p = find(db.pedidos, id);
  if (TERMINAL.includes(p.estado)) throw new HttpError(409, 'El pedido ya está cerrado');
  return p;
}

let io;
const toAdmins = (event, data) => io.to('admins').emit(event, data);
const changed = (...events) => events.forEach((e) => toAdmins(e, {}));

// Each route: [method, path pattern, handler(body, params, admin)].
const routes = [
  ['GET', '/api/pedidos/stats', () => stats()],
  ['GET', '/api/pedidos/mis-pedidos', () => db.pedidos.filter((p) => !TERMINAL.includes(p.estado)).map(pedidoRow)],
  ['GET', '/api/pedidos/historial', () => db.pedidos.filter((p) => isToday(p.creado_en)).map(pedidoRow)],
  ['GET', '/api/pedidos/incidencias/recientes', () => db.incidencias
    .filter((i) => Date.now() - i.creado_en < 86400000).sort((a, b) => b.creado_en - a.creado_en).map(incidenciaRow)],
  ['PATCH', '/api/pedidos/:id/asignar', (b, id) => {
    const p = pedidoActivo(id);
    const rep = find(db.repartidores, b.repartidor_id);
    if (!rep.activo || rep.estado !== 'online') throw new HttpError(409, 'El repartidor no está disponible');
    const anterior = db.repartidores.find((r) => r.id === p.repartidor_id);
    if (anterior && anterior.estado === 'ocupado') anterior.estado = 'online';
    Object.assign(p, { repartidor_id: rep.id, estado: 'asignado' });
    rep.estado = 'ocupado';
    changed('pedido:actualizado', 'repartidores:actualizar');
    return pedidoRow(p);
  }],
  // A cancelled order is closed as fallido, the closed state that the app knows beside entregado.
  ['PATCH', '/api/pedidos/:id/cancelar', (b, id) => {
    const p = pedidoActivo(id);
    const rep = db.repartidores.find((r) => r.id === p.repartidor_id);
    if (rep && rep.estado === 'ocupado') rep.estado = 'online';
    p.estado = 'fallido';
    changed('pedido:actualizado', 'repartidores:actualizar');
    return pedidoRow(p);
  }],
  ['GET', '/api/repartidores', () => db.repartidores.map(sinPassword)],
  ['POST', '/api/repartidores', (b) => {
    const row = create(db.repartidores, b, REP_FIELDS, { estado: 'offline' });
    changed('repartidores:actualizar');
    return row;
  }],
  ['PATCH', '/api/repartidores/:id', (b, id) => {
    const row = edit(db.repartidores, id, b, REP_FIELDS);
    changed('repartidores:actualizar');
    return row;
  }],
  ['PATCH', '/api/repartidores/:id/password', (b, id) => setPassword(db.repartidores, id, b)],
  ['PATCH', '/api/repartidores/:id/activo', (b, id) => {
    const row = setActivo(db.repartidores, id, b);
    changed('repartidores:actualizar');
    return row;
  }],
  ['GET', '/api/restaurantes', () => db.restaurantes.map(sinPassword)],
  ['POST', '/api/restaurantes', (b) => create(db.restaurantes, b, REST_FIELDS)],
  ['PATCH', '/api/restaurantes/:id', (b, id) => edit(db.restaurantes, id, b, REST_FIELDS)],
  ['PATCH', '/api/restaurantes/:id/password', (b, id) => setPassword(db.restaurantes, id, b)],
  ['PATCH', '/api/restaurantes/:id/activo', (b, id) => setActivo(db.restaurantes, id, b)],
  ['GET', '/api/admins', (b, id, admin) => {
    superadmin(admin);
    return db.admins.map(sinPassword);
  }],
  ['POST', '/api/admins', (b, id, admin) => {
    superadmin(admin);
    return create(db.admins, b, ['nombre', 'email'], { rol: 'admin' });
  }],
  ['GET', '/api/configuracion', () => db.configuracion],
  ['PATCH', '/api/configuracion', (b) => {
    const tipo = b.confirmacion_tipo === undefined ? db.configuracion.confirmacion_tipo : b.confirmacion_tipo;
    const max = b.max_reasignaciones_dia === undefined ? db.configuracion.max_reasignaciones_dia : Number(b.max_reasignaciones_dia);
    if (!['dialog', 'longpress', 'swipe'].includes(tipo)) throw new HttpError(400, 'confirmacion_tipo debe ser dialog, longpress o swipe');
    if (!Number.isInteger(max) || max < 1 || max > 10) throw new HttpError(400, 'max_reasignaciones_dia debe estar entre 1 y 10');
    db.configuracion = { confirmacion_tipo: tipo, max_reasignaciones_dia: max };
    return db.configuracion;
  }],
  // The reports of the restaurant and rider apps.
  ['POST', '/api/pedidos', (b) => {
    find(db.restaurantes, b.restaurante_id);
    const p = { id: nextId(db.pedidos), restaurante_id: Number(b.restaurante_id), repartidor_id: null,
      estado: 'pendiente', nota: typeof b.nota === 'string' ? b.nota : '', total: b.total, creado_en: Date.now() };
    db.pedidos.push(p);
    changed('pedido:actualizado');
    toAdmins('alerta:sin_repartidor', { pedidoId: p.id });
    return pedidoRow(p);
  }],
  ['POST', '/api/pedidos/:id/incidencia', (b, id) => {
    const p = find(db.pedidos, id);
    if (typeof b.tipo !== 'string' || !b.tipo.trim()) throw new HttpError(400, 'tipo es obligatorio');
    const rep = db.repartidores.find((r) => r.id === p.repartidor_id);
    const inc = { id: nextId(db.incidencias), pedido_id: p.id, repartidor_id: p.repartidor_id, tipo: b.tipo.trim(),
      descripcion: typeof b.descripcion === 'string' ? b.descripcion : '', creado_en: Date.now() };
    db.incidencias.push(inc);
    toAdmins('pedido:incidencia', { pedidoId: p.id, tipo: inc.tipo, descripcion: inc.descripcion, repartidorNombre: rep ? rep.nombre : '' });
    return incidenciaRow(inc);
  }],
  ['POST', '/api/repartidores/:id/ubicacion', (b, id) => {
    const rep = find(db.repartidores, id);
    const lat = Number(b.lat), lng = Number(b.lng);
    if (!Number.isFinite(lat) || !Number.isFinite(lng)) throw new HttpError(400, 'lat y lng deben ser números');
    Object.assign(rep, { lat, lng });
    toAdmins('mapa:ubicacion', { repartidorId: rep.id, lat, lng });
    return { ok: true };
  }],
];

function superadmin(admin) {
  if (admin.rol !== 'superadmin') throw new HttpError(403, 'Solo un superadmin puede gestionar administradores');
}

function login(b) {
  const admin = db.admins.find((a) => a.email === b.email && a.password === b.password);
  if (!admin) throw new HttpError(401, 'Credenciales incorrectas');
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, admin);
  return { token, nombre: admin.nombre, rol: admin.rol };
}

function match(method, path) {
  for (const [m, pattern, handler] of routes) {
    const re = new RegExp('^' + pattern.replace(':id', '(\\d+)') + '$');
    const found = m === method && path.match(re);
    if (found) return { handler, id: found[1] };
  }
  return null;
}

function handle(req, body) {
  const path = req.url.split('?')[0];
  if (req.method === 'POST' && path === '/api/auth/admin') return login(body);
  const route = match(req.method, path);
  if (!route) throw new HttpError(404, 'Ruta no encontrada');
  const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const admin = auth && tokens.get(auth[1]);
  if (!admin) throw new HttpError(401, 'Token inválido');
  return route.handler(body, route.id, admin);
}

const server = http.createServer((req, res) => {
  // CORS, so that the map page (a file:// origin) can read the riders.
  res.setHeader('Access-Control-Allow-Origin', '*');
  res.setHeader('Access-Control-Allow-Headers', 'Authorization, Content-Type');
  res.setHeader('Access-Control-Allow-Methods', 'GET, POST, PATCH, OPTIONS');
  if (req.method === 'OPTIONS') { res.writeHead(204); res.end(); return; }
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let status = 200, out;
    try {
      out = handle(req, raw ? JSON.parse(raw) : {});
      if (req.method === 'POST' && !req.url.startsWith('/api/auth')) status = 201;
    } catch (e) {
      status = e instanceof HttpError ? e.code : 400;
      out = { error: e instanceof HttpError ? e.message : 'Petición no válida' };
    }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(out));
  });
});

io = new Server(server, { cors: { origin: '*' } });
io.on('connection', (socket) => socket.on('admin:join', () => socket.join('admins')));

const port = Number(process.env.PORT) || 3000;
server.listen(port, '127.0.0.1', () => console.log(`stand-in backend on http://127.0.0.1:${port}`));
