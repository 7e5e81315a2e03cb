// Plain stand-in for the door-access backend (https://api.doorkey.example:443): the sign-in service
// and the server that commands door units. It answers the endpoints the SDK calls, in the JSON shapes
// the SDK reads, from data.json plus what earlier requests posted (kept in memory until it stops).
// Started by stubs/run.sh, which also makes its certificate (/tmp/doorkey-stubs/server.p12) with keytool.
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const sessions = {}; // uid -> token
let nextKeyId = 8000;
let nextUid = 2000;

const ok = (object) => (object === undefined ? { code: '200' } : { code: '200', object });
const fail = (code, msg) => ({ code, msg });
const userByUid = (uid) => data.users.find((u) => u.uid === uid);
const num = (v) => Number(v);

function signIn(body) {
  if (!body.accessId || !body.accessKey || !body.phone) return fail('1002', 'missing accessId, accessKey or phone');
  let user = data.users.find((u) => u.phone === String(body.phone));
  if (!user) {
    user = { phone: String(body.phone), uid: nextUid++, name: '', sex: 0, image: '' };
    data.users.push(user);
  }
  sessions[user.uid] = sessions[user.uid] || crypto.randomBytes(16).toString('hex');
  user.password = user.password || crypto.randomBytes(8).toString('hex');
  return ok({ uid: user.uid, token: sessions[user.uid], password: user.password, phone: user.phone,
    mqtt_server: data.mqtt_server, socket_cluster: data.socket_cluster, ice_servers: data.ice_servers });
}

function keyPackage(key) {
  const room = data.rooms.find((r) => r.room_id === key.room_id);
  const unit = data.units.find((u) => u.unit_id === room.unit_id);
  const building = data.buildings.find((b) => b.building_id === unit.building_id);
  const zone = data.zones.find((z) => z.zone_id === room.zone_id);
  const city = data.cities.find((c) => c.city_id === zone.city_id);
  const province = data.provinces.find((p) => p.province_id === zone.province_id);
  const owner = data.users.find((u) => u.phone === room.owner_phone);
  const devices = data.devices.filter((d) => d.unit_id === unit.unit_id);
  return {
    key_info: { key_id: key.key_id, expire_type: key.expire_type, auth_start_date: key.auth_start_date,
      auth_end_date: key.auth_end_date, auth_count: key.auth_count, device_key_sr: key.device_key_sr,
      first_key: key.first_key, key_status: key.key_status, is_freeze: key.is_freeze, is_deleted: key.is_deleted,
      user_phone: key.phone, bt_device_mac: devices.map((d) => d.mac_attr),
      bt_device: devices.map(({ mac_attr, deviceid, unit_id }) => ({ mac_attr, deviceid, unit_id })) },
    room_info: { relation: key.relation, image: owner ? owner.image : '', zone_id: zone.zone_id,
      zone_name: zone.zone_name, zone_key_color: zone.zone_key_color, province_id: province.province_id,
      province_name: province.province_name, city_id: city.city_id, city_name: city.city_name,
      building_id: building.building_id, building_name: building.building_name, unit_id: unit.unit_id,
      unit_name: unit.unit_name, room_id: room.room_id, room_name: room.room_name },
    admin_info: { room_admin_name: owner ? owner.name : '' },
  };
}

function newKey(user, room, relation, status, extra) {
  const key = Object.assign({ key_id: nextKeyId++, phone: user.phone, room_id: room.room_id, relation,
    key_status: status, is_freeze: false, is_deleted: false, expire_type: 0, auth_start_date: '2020-01-01 00:00:00',
    auth_end_date: '2099-12-31 23:59:59', auth_count: 0, device_key_sr: crypto.randomBytes(16).toString('base64'),
    first_key: Buffer.from(crypto.randomBytes(16).toString('hex').toUpperCase()).toString('base64') }, extra);
  data.keys.push(key);
  return key;
}

const api = {
  provinceslist: () => ok(data.provinces),
  citeslist: (q) => ok(data.cities.filter((c) => c.province_id === num(q.province_id))),
  zonelist: (q) => ok(data.zones.filter((z) => z.province_id === num(q.province_id) && z.city_id === num(q.city_id))
    .map(({ zone_id, zone_name }) => ({ zone_id, zone_name }))),
  buildinglist: (q) => ok(data.buildings.filter((b) => b.zone_id === num(q.zone_id))),
  unitlist: (q) => ok(data.units.filter((u) => u.zone_id === num(q.zone_id) && u.building_id === num(q.building_id))),
  roomlist: (q, b, user) => ok(data.rooms.filter((r) => r.zone_id === num(q.zone_id) && r.unit_id === num(q.unit_id))
    .map((r) => ({ room_id: r.room_id, room_name: r.room_name,
      has_key: data.keys.some((k) => k.room_id === r.room_id && k.phone === user.phone && !k.is_deleted && k.key_status === 2) }))),
  sendguidemsg: (q, b, user) => { (user.messages = user.messages || []).push('guide'); return ok(); },
  vkeyrequest: (q, b, user) => {
    const room = data.rooms.find((r) => r.room_id === num(b.room_id) && r.zone_id === num(b.zone_id));
    if (!room) return fail('1010', 'room not found');
    return ok({ key_id: newKey(user, room, num(b.relation) || 1, 1, {}).key_id });
  },
  getcallimg: (q) => {
    const image = data.call_images.find((i) => i.unit_id === q.unit_id && i.image_id === q.image_id);
    return image ? ok({ image_url: image.image_url }) : fail('1008', 'no such image');
  },
  changeprofile: (q, b, user) => {
    ['name', 'sex', 'image', 'id_num'].forEach((f) => { if (b[f] !== undefined) user[f] = b[f]; });
    return ok();
  },
  getprofile: (q, b, user) => ok({ uid: user.uid, phone: user.phone, name: user.name, sex: user.sex, image: user.image }),
  vkeypack: (q, b, user) => {
    const byZone = {};
    data.keys.filter((k) => k.phone === user.phone).forEach((k) => {
      const pkg = keyPackage(k);
      (byZone[pkg.room_info.zone_id] = byZone[pkg.room_info.zone_id] || []).push(pkg);
    });
    return ok(Object.values(byZone));
  },
  callbusymsg: (q, b) => (b.baoid ? ok() : fail('1002', 'missing baoid')),
  calleqt: (q, b, user) => {
    const device = data.devices.find((d) => d.deviceid === num(b.eqt_id) && d.unit_id === num(b.unit_id));
    if (!device) return fail('2001', 'door unit not active');
    (device.commands = device.commands || []).push({ command: b.command, phone: user.phone });
    return ok({ eqt_id: device.deviceid, command: b.command });
  },
  init_qrcode_num: (q, b, user) => {
    const key = data.keys.find((k) => k.key_id === num(b.key_id) && k.phone === user.phone);
    return key ? ok({ key_id: key.key_id, qrcode_num: crypto.randomInt(100000, 999999) }) : fail('1016', 'not your key');
  },
  keysbyme: (q, b, user) => ok(data.keys.filter((k) => k.auth_by === user.uid && k.auth_from === num(q.key_id))
    .map((k) => ({ key_id: k.key_id, phone: k.phone, is_freeze: k.is_freeze, auth_start_date: k.auth_start_date,
      auth_end_date: k.auth_end_date }))),
  modifyvkey: (q, b, user) => {
    const key = data.keys.find((k) => k.key_id === num(b.key_id) && (k.phone === user.phone || k.auth_by === user.uid));
    if (!key) return fail('1016', 'not your key');
    ['is_freeze', 'is_deleted', 'auth_start_date', 'auth_end_date'].forEach((f) => { if (b[f] !== undefined) key[f] = b[f]; });
    return ok({ key_id: key.key_id, is_freeze: key.is_freeze, is_deleted: key.is_deleted });
  },
  authkey: (q, b, user) => {
    const from = data.keys.find((k) => k.key_id === num(b.key_id) && k.phone === user.phone && k.relation === 1);
    if (!from) return fail('1016', 'only the owner may authorise');
    if (!b.phone) return fail('1002', 'missing phone');
    let target = data.users.find((u) => u.phone === String(b.phone));
    if (!target) {
      target = { phone: String(b.phone), uid: nextUid++, name: '', sex: 0, image: '' };
      data.users.push(target);
    }
    const room = data.rooms.find((r) => r.room_id === from.room_id);
    const extra = { auth_by: user.uid, auth_from: from.key_id };
    if (b.auth_start_date) extra.auth_start_date = b.auth_start_date;
    if (b.auth_end_date) extra.auth_end_date = b.auth_end_date;
    return ok({ key_id: newKey(target, room, 3, 2, extra).key_id });
  },
  roomopenrecord: (q) => {
    const key = data.keys.find((k) => k.key_id === num(q.key_id));
    if (!key) return fail('1008', 'no such key');
    const roomKeys = data.keys.filter((k) => k.room_id === key.room_id).map((k) => k.key_id);
    const size = num(q.pagesize) || 20;
    const page = num(q.pagenum) || 1;
    const records = data.open_records.filter((r) => roomKeys.includes(r.key_id)
      && (q.last_record_id === undefined || r.record_id > num(q.last_record_id)))
      .sort((x, y) => y.record_id - x.record_id);
    return ok(records.slice((page - 1) * size, page * size));
  },
  servicetels: (q) => {
    const zone = data.zones.find((z) => z.zone_id === num(q.zone_id));
    return zone ? ok(zone.service_tels) : fail('1008', 'no such zone');
  },
};

function handle(req, body) {
  const url = new URL(req.url, 'https://api.doorkey.example');
  const q = Object.fromEntries(url.searchParams);
  if (url.pathname === '/alkSDKApi/authcheck') return [200, signIn(body)];
  const m = url.pathname.match(/^\/api\/(\w+)$/);
  if (!m || !api[m[1]]) return [404, fail('404', 'no such endpoint')];
  const user = userByUid(num(q.uid));
  if (!user || !sessions[user.uid] || sessions[user.uid] !== q.token) return [200, fail('1003', 'token expired')];
  return [200, api[m[1]](q, body, user)];
}

const run = '/tmp/doorkey-stubs';
https.createServer({ pfx: fs.readFileSync(path.join(run, 'server.p12')), passphrase: 'changeit' }, (req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    let body = {};
    try { body = text ? JSON.parse(text) : {}; } catch (e) { body = null; }
    const [status, answer] = body === null ? [400, fail('1002', 'body is not JSON')] : handle(req, body);
    console.log(req.method, req.url.replace(/token=[^&]*/, 'token=***'), '->', answer.code);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer));
  });
}).listen(443, '127.0.0.1');
