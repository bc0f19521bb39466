// The clinic's server, replaced here: one small local process that answers every call the app makes
// (https://clinic-portal.example/ and the hosts clinic.example, clinic-host.example,
// clinic-site.example, clinic-notify.example, all mapped to 127.0.0.1 by stubs/certs/hosts).
// It keeps its state in memory, starting from seed.json (POST /__reset goes back to it):
//   POST /<storeName>  body scid=..&data=[{"ColumnName":..,"ColumnData":..},..]  -> {"Table":[rows]} or a text
//   POST /UploadImage  body file=<base64>&extension=.png  -> the stored path (Upload/1.png)
//   GET  /purl.txt /soket.txt /ice.txt /aver.txt, /speedcheck.jpg, Banner/*.png, Upload/*, public/*.html
//   GET  /sms.ashx?number=&sms=, /frmDailyNotification.aspx?msg=&uid=&type=  (recorded)
//   GET|POST /paytm/token?orderid=&amount=  -> {"token":..}
//   GET /__state, POST /__reset, POST /__texts (JSON object merged into the .txt texts), GET /health
//   socket.io: "create or join"(room) -> created / joined + join / full; "message" and "bye" relayed to the other member, "action" to the whole room.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const zlib = require('zlib');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = parseInt(process.env.PORT || '443', 10);
const BIND = process.env.BIND || '127.0.0.1';
const CERT_DIR = process.env.CERT_DIR || path.join(__dirname, '..', 'certs');
const SEED = path.join(__dirname, 'seed.json');
const PUBLIC = path.join(__dirname, 'public');
const log = (...a) => console.log(new Date().toISOString(), ...a);

// ---- dates (local time, as the app's clock) ------------------------------------------------
const pad = (n) => String(n).padStart(2, '0');
const ymd = (d) => d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate());
const today = () => ymd(new Date());
function toDate(s) {
  const m = /^(\d{4})-(\d{2})-(\d{2})$/.exec(String(s || '').replace(/T00:00:00$/, ''));
  if (!m) return null;
  const d = new Date(+m[1], m[2] - 1, +m[3]);
  return ymd(d) === m[0] ? d : null;
}
function seedDate(s) { // "today", "today+3", "today-20" or a plain date
  const m = /^today([+-]\d+)?$/.exec(s);
  if (!m) return s;
  const d = new Date();
  d.setDate(d.getDate() + parseInt(m[1] || '0', 10));
  return ymd(d);
}
const T = (s) => (s ? s + 'T00:00:00' : ''); // dates go out as yyyy-MM-ddT00:00:00
function closedReason(date) {
  if (toDate(date).getDay() === 0) return 'Sunday';
  const h = db.holidays.find((x) => x.StartDate <= date && date <= x.EndDate);
  return h ? h.HolidayName : '';
}
function age(dob) {
  const d = toDate(dob);
  if (!d) return '';
  const now = new Date();
  let a = now.getFullYear() - d.getFullYear();
  if (now.getMonth() < d.getMonth() || (now.getMonth() === d.getMonth() && now.getDate() < d.getDate())) a--;
  return String(a);
}

// ---- small pictures, made here: solid PNGs for banners, a padded JPEG for the speed check -----
function crc32(buf) {
  let crc = 0xffffffff;
  for (const b of buf) {
    crc ^= b;
    for (let k = 0; k < 8; k++) crc = crc & 1 ? 0xedb88320 ^ (crc >>> 1) : crc >>> 1;
  }
  return (crc ^ 0xffffffff) >>> 0;
}
function pngChunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(Buffer.concat([Buffer.from(type), data])));
  return Buffer.concat([len, Buffer.from(type), data, crc]);
}
function solidPng(w, h, hex) {
  const rgb = [1, 3, 5].map((i) => parseInt(hex.substr(i, 2), 16));
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  const row = Buffer.alloc(1 + w * 3);
  for (let x = 0; x < w; x++) row.set(rgb, 1 + x * 3);
  const raw = Buffer.concat(Array(h).fill(row));
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), pngChunk('IHDR', ihdr),
    pngChunk('IDAT', zlib.deflateSync(raw)), pngChunk('IEND', Buffer.alloc(0))]);
}
// an 8x8 grey-blue JPEG (made once with javax.imageio), padded with comment segments to ~150 KB
const TINY_JPEG = Buffer.from('/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAIAAgDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwCrRRRXWcJ//9k=', 'base64');
function speedJpeg() {
  const parts = [TINY_JPEG.subarray(0, 2)];
  for (let i = 0; i < 3; i++) {
    const seg = Buffer.alloc(4 + 50000, 'x'.charCodeAt(0));
    seg.writeUInt16BE(0xfffe, 0); seg.writeUInt16BE(50002, 2); // COM segment
    parts.push(seg);
  }
  parts.push(TINY_JPEG.subarray(2));
  return Buffer.concat(parts);
}

// ---- stored state ----------------------------------------------------------------------------
let db;
function reset() {
  db = JSON.parse(fs.readFileSync(SEED, 'utf8'));
  delete db.about;
  const dated = { holidays: ['StartDate', 'EndDate'], healthTips: ['TipDate'], patients: ['CreatedDate'],
    appointments: ['AppointmentDate', 'DispatchDate'] };
  for (const [list, cols] of Object.entries(dated)) {
    for (const row of db[list]) for (const c of cols) row[c] = seedDate(row[c]);
  }
  Object.assign(db, { sms: [], push: [], payments: [], paymentTokens: [], callStatus: [], files: {} });
  for (const b of db.banners) db.files[b.ImagePath] = solidPng(320, 160, b.Color);
  db.files['speedcheck.jpg'] = speedJpeg();
}
const nextId = (list, key = 'Id') => String(list.reduce((m, r) => Math.max(m, parseInt(r[key], 10) || 0), 0) + 1);
const patient = (id) => db.patients.find((p) => p.Id === String(id || ''));
const slot = (id) => db.slots.find((s) => s.Id === String(id || ''));
const slotTime = (s) => (s ? pad(s.Hour) + ' : ' + pad(s.Miniute) + ' ' + s.AmPm : '');
const slotTaken = (date, slotId) =>
  db.appointments.some((a) => a.AppointmentDate === date && a.TimeSlotId === slotId && a.Status !== 'Canceled');
const genderName = (g) => ({ 1: 'Male', 2: 'Female', 3: 'Other' })[g] || '';
const isMobile = (m) => /^\d{10}$/.test(m);

// answers: {"Table":[rows]} with every value a string, or a plain text
const table = (rows) => JSON.stringify({ Table: rows.map((r) =>
  Object.fromEntries(Object.entries(r).map(([k, v]) => [k, v === undefined || v === null ? '' : String(v)]))) });
const result = (text, extra) => table([Object.assign({ Result: text }, extra)]);
const pick = (row, cols) => Object.fromEntries(cols.map((c) => [c, row[c]]));

// ---- the stores: storeName -> [scid, function(columns) -> answer text] ------------------------
const LOGIN_COLS = ['Id', 'PatientName', 'MobileNo', 'MobileNo2', 'Email', 'Gender', 'Discont',
  'SAddress1', 'SAddress2', 'SCityName', 'SZipCode', 'SStateName', 'SStateId'];

function newPatient(c, mobile) {
  const city = db.cities.find((x) => x.cityid === (c.City || '')) || {};
  const p = { Id: nextId(db.patients), PatientName: c.Name.trim(), MobileNo: mobile, MobileNo2: '',
    Email: c.Email || '', DOB: toDate(c.DOB) ? c.DOB.replace(/T.*/, '') : '', Gender: c.Gender || '',
    MartialStatus: c.MartialStatus || '', ImagePath: c.ImagePath || '', PAddress1: c.PAddress1 || '',
    PAddress2: c.PAddress2 || '', CityId: city.cityid || '', CityName: city.city || '', ZipCode: c.zipecode || '',
    Discont: '0', SAddress1: '', SAddress2: '', SCityName: '', SZipCode: '', SStateName: '', SStateId: '',
    CreatedDate: today() };
  db.patients.push(p);
  return p;
}

const stores = {
  storeA_Registration: ['ED', (c) => {
    const mobile = (c.MobileNo || '').trim();
    if (!(c.Name || '').trim()) return result('Name is required');
    if (!isMobile(mobile)) return result('Mobile no must have 10 digits');
    if (db.patients.some((p) => p.MobileNo === mobile) || db.staff.some((s) => s.MobileNo === mobile)) {
      return result('Mobile no is already exist');
    }
    return result('Success', { Id: newPatient(c, mobile).Id });
  }],
  storeA_PatientDetails: ['ED', (c) => {
    const mobile = (c.Mobile || '').trim();
    if (!(c.Name || '').trim()) return result('Failed: Name is required');
    if (!isMobile(mobile)) return result('Failed: Mobile must have 10 digits');
    return result('Success', { Id: newPatient(c, mobile).Id });
  }],
  storeA_Login: ['ED', (c) => {
    const mobile = (c.MobileNo || '').trim();
    const staff = db.staff.find((s) => s.MobileNo === mobile);
    if (staff) return table([pick(staff, ['UID', 'FirstName', 'MiddleName', 'LastName', 'Role', 'MobileNo'])]);
    const rows = db.patients.filter((p) => p.MobileNo === mobile);
    if (!rows.length) return 'Failed: mobile no is not registered';
    return table(rows.map((p) => Object.assign(pick(p, LOGIN_COLS), { DOB: T(p.DOB) })));
  }],
  storeA_UserIMEI: ['ED', (c) => {
    const uid = c.UID || '';
    if (!patient(uid)) return result('Failed: unknown UID');
    db.devices = db.devices.filter((d) => !(d.UID === uid && d.IMEI === (c.IMEI || '')));
    db.devices.push({ UID: uid, UserRegistrationId: c.UserRegistrationId || '', IMEI: c.IMEI || '', Date: new Date().toISOString() });
    return result('Success');
  }],
  storeA_GetBanner: ['ED', () => table(db.banners.map((b) => pick(b, ['BannerHeading', 'BannerSubHeading', 'ImagePath'])))],
  storeA_ConConditions: ['ED', () => table([db.clinic])],
  storeA_GetCity: ['ED', () => table(db.cities.map((x) => pick(x, ['cityid', 'city'])))],
  storeA_GetState: ['ED', () => table(db.states)],
  storeA_GetFeesDetails: ['ED', () => table(db.fees)],
  storeA_GetCourier: ['ED', () => table(db.couriers)],
  storeA_GetCoupon: ['ED', () => table(db.coupons)],
  storeA_GetHolidayList: ['ED', () => table(db.holidays.map((h) =>
    Object.assign({}, h, { StartDate: T(h.StartDate), EndDate: T(h.EndDate) })))],
  storeA_GetHealthTips: ['ED', () => table(db.healthTips.map((t) => Object.assign({}, t, { TipDate: T(t.TipDate) })))],
  storeA_CheckOldOrNew: ['ED', (c) => {
    if (!patient(c.Id)) return 'Failed: unknown patient';
    const n = db.appointments.filter((a) => a.PatientId === c.Id && a.Status !== 'Canceled').length;
    return table([{ Column1: n }]);
  }],
  storeA_GetAllSlot: ['ED', (c) => {
    if (!toDate(c.AppDate)) return 'Failed: AppDate must be yyyy-MM-dd';
    if (closedReason(c.AppDate.replace(/T.*/, ''))) return table([]);
    const fee = db.fees.find((f) => f.ID === c.CaseType) || {};
    return table(db.slots.map((s) => Object.assign(pick(s, ['Id', 'Hour', 'Miniute', 'AmPm', 'SlotDuration', 'Discount']),
      { Time: slotTime(s), EmergencyFees: fee.EmergencyFees, FeesDay15: fee.FeesDay15, FeesDay30: fee.FeesDay30, FeesDay60: fee.FeesDay60 })));
  }],
  storeA_BookAppointment: ['ED', (c) => {
    if (!toDate(c.AppDate)) return 'Failed: AppDate must be yyyy-MM-dd';
    const date = c.AppDate.replace(/T.*/, '');
    if (closedReason(date)) return table([]);
    return table(db.slots.filter((s) => s.CaseTypes.includes(c.CaseType) && !slotTaken(date, s.Id))
      .map((s) => ({ Id: s.Id, Time: slotTime(s) })));
  }],
  storeA_SaveAppointment: ['ED', (c) => {
    const failed = (why) => result('Failed', { Message: why });
    const date = (c.AppointmentDate || '').replace(/T.*/, '');
    const s = slot(c.TimeSlotId);
    if (!patient(c.PatientId)) return failed('Unknown patient');
    if (!toDate(date)) return failed('AppointmentDate must be yyyy-MM-dd');
    if (date < today()) return failed('Date is over');
    if (closedReason(date)) return failed('Clinic closed: ' + closedReason(date));
    if (!s) return failed('Unknown time slot');
    if (!db.fees.some((f) => f.ID === c.TypeId) || !s.CaseTypes.includes(c.TypeId)) return failed('Time slot not for this case type');
    if (slotTaken(date, s.Id)) return failed('Time slot not available');
    const a = { Id: nextId(db.appointments), GUIDC: crypto.randomUUID(), PatientId: c.PatientId, AppointmentDate: date,
      TimeSlotId: s.Id, TypeId: c.TypeId };
    for (const k of ['Consultation', 'MedicineDays', 'DiscountFees', 'Discount', 'Fees', 'TotalFees', 'Cid', 'CourierName',
      'CourierCharge', 'AddressLine1', 'AddressLine2', 'AddressCity', 'ZipCode', 'StateId']) a[k] = c[k] || '';
    Object.assign(a, { Status: 'Pending', PaymentStatus: 'Pending', PaymentId: '', DiasiseType: '', DiasiseTypeId: '',
      Prescription: '', Notes: '', TrackingNo: '', DispatchDate: '', CourierStatus: a.Cid ? 'Waiting for dispatch' : '' });
    db.appointments.push(a);
    if (a.AddressLine1 || a.StateId) { // the address given last is the patient's shipping address
      const st = db.states.find((x) => x.StateId === a.StateId) || {};
      Object.assign(patient(a.PatientId), { SAddress1: a.AddressLine1, SAddress2: a.AddressLine2, SCityName: a.AddressCity,
        SZipCode: a.ZipCode, SStateId: a.StateId, SStateName: st.StateName || '' });
    }
    return result('Success', { GUIDC: a.GUIDC, Id: a.Id });
  }],
  storeA_PaymentSucess: ['ED', (c) => {
    const a = db.appointments.find((x) => x.GUIDC === c.TranscationId);
    if (!a) return result('Failed: unknown TranscationId');
    const paid = String(c.IsSuccess).toLowerCase() === 'true';
    Object.assign(a, { PaymentStatus: paid ? 'Paid' : 'Failed', PaymentId: c.PaymentId || '' });
    db.payments.push({ TranscationId: a.GUIDC, PaymentId: c.PaymentId || '', IsSuccess: paid ? 'true' : 'false', Date: new Date().toISOString() });
    return result('Success', { PaymentStatus: a.PaymentStatus });
  }],
  storeA_GetAppointmentHistory: ['ED', (c) => {
    const p = patient(c.PId) || {};
    return table(db.appointments.filter((a) => a.PatientId === p.Id).sort(byDate(-1)).map((a) => ({
      Id: a.Id, GUIDC: a.GUIDC, PatientName: p.PatientName, AppointmentDate: T(a.AppointmentDate), Time: slotTime(slot(a.TimeSlotId)),
      Consultation: a.Consultation, CaseType: a.TypeId, Status: a.Status, MedicineDays: a.MedicineDays,
      TotalFees: a.TotalFees, PaymentStatus: a.PaymentStatus })));
  }],
  storeA_GetAppointmentList: ['ED', (c) => {
    if (!db.staff.some((s) => s.UID === (c.UID || ''))) return 'Failed: not a staff UID';
    if (!toDate(c.FirstDate) || !toDate(c.LastDate)) return 'Failed: FirstDate and LastDate must be yyyy-MM-dd';
    const from = c.FirstDate.replace(/T.*/, ''), to = c.LastDate.replace(/T.*/, '');
    const status = c.Status || 'All';
    return table(db.appointments.filter((a) => a.AppointmentDate >= from && a.AppointmentDate <= to &&
      (status === 'All' || a.Status === status)).sort(byDate(1)).map(staffRow));
  }],
  storeA_GetPatientLabReport: ['ED', (c) => table(db.labReports.filter((r) => r.PatientId === (c.PatientId || ''))
    .sort((x, y) => (y.LabDate + pad(y.Id)).localeCompare(x.LabDate + pad(x.Id)))
    .map((r) => Object.assign({}, r, { LabDate: T(r.LabDate) })))],
  storeA_SaveLabReport: ['ED', (c) => {
    if (!patient(c.PatientId)) return result('Failed: unknown patient');
    if (!toDate(c.LabDate)) return result('Failed: LabDate must be yyyy-MM-dd');
    const images = ['Image1', 'Image2', 'Image3', 'Image4', 'Image5'];
    const missing = images.find((k) => c[k] && !db.files[c[k]]);
    if (missing) return result('Failed: ' + missing + ' is not an uploaded file');
    const r = { Id: nextId(db.labReports), PatientId: c.PatientId, LabDate: c.LabDate.replace(/T.*/, ''), ReportOf: c.ReportOf || '' };
    for (const k of images) r[k] = c[k] || '';
    db.labReports.push(r);
    return result('Success', { Id: r.Id });
  }],
  storeA_SaveCallLog: ['ED', (c) => {
    if (!c.Room) return result('Failed: Room is required');
    const call = { CallId: nextId(db.calls, 'CallId') };
    for (const k of ['UID', 'CallType', 'Room', 'PatientName', 'ClientId', 'CallDate', 'MobileNo']) call[k] = c[k] || '';
    call.CallStatus = '0';
    db.calls.push(call);
    return result('Success', { CallId: call.CallId });
  }],
  storeA_GetLastCall: ['ED', (c) => {
    const mine = db.calls.filter((x) => (c.ClientId && x.ClientId === c.ClientId) || (c.MobileNo && x.MobileNo === c.MobileNo));
    return table(mine.slice(-1));
  }],
  storeA_UpdateCallStatus: ['ED', (c) => {
    if (!c.Room) return result('Failed: Room is required');
    db.callStatus.push({ Room: c.Room, CallStatus: c.CallStatus || '', Date: new Date().toISOString() });
    for (const x of db.calls) if (x.Room === c.Room) x.CallStatus = c.CallStatus || '';
    return result('Success');
  }],
  storeA_CourierDetail: ['ED', (c) => {
    const mine = db.patients.filter((p) => p.MobileNo === (c.MobileNo || '')).map((p) => p.Id);
    return table(db.appointments.filter((a) => a.Cid && mine.includes(a.PatientId)).sort(byDate(-1)).map((a) => ({
      Id: a.Id, PatientName: patient(a.PatientId).PatientName, AppointmentDate: T(a.AppointmentDate), CourierName: a.CourierName,
      TrackingNo: a.TrackingNo, DispatchDate: T(a.DispatchDate), CourierStatus: a.CourierStatus })));
  }],
  savefeedback: ['FD', (c) => {
    if (!(c.Name || '').trim() || !(c.Message || '').trim()) return result('Failed: Name and Message are required');
    const f = { LogId: nextId(db.feedback, 'LogId'), Name: c.Name, MobileNo: c.MobileNo || '', Message: c.Message, Date: new Date().toISOString() };
    db.feedback.push(f);
    return table([{ LogId: f.LogId }]);
  }],
};

const minutes = (s) => (s ? ((+s.Hour % 12) + (s.AmPm === 'PM' ? 12 : 0)) * 60 + +s.Miniute : 0);
const byDate = (dir) => (x, y) => dir * (x.AppointmentDate.localeCompare(y.AppointmentDate) ||
  minutes(slot(x.TimeSlotId)) - minutes(slot(y.TimeSlotId)));

function staffRow(a) {
  const p = patient(a.PatientId) || {};
  const fee = db.fees.find((f) => f.ID === a.TypeId) || {};
  return { Id: a.Id, AppointId: a.Id, PatientId: a.PatientId, PatientName: p.PatientName, MobileNo: p.MobileNo,
    MobileNo2: p.MobileNo2, DateOfBirth: T(p.DOB), Age: age(p.DOB), Gender: genderName(p.Gender),
    AppointmentDate: T(a.AppointmentDate), Time: slotTime(slot(a.TimeSlotId)), TimeSlotId: a.TimeSlotId,
    TypeId: a.TypeId, CaseType: fee.CaseTypeName, Consultation: a.Consultation, IsOnline: a.Consultation === 'Online' ? '1' : '0',
    MedicineDays: a.MedicineDays, Fees: a.Fees, Discount: a.Discount, DiscountFees: a.DiscountFees, TotalFees: a.TotalFees,
    Status: a.Status, DiasiseType: a.DiasiseType, DiasiseTypeId: a.DiasiseTypeId, Prescription: a.Prescription,
    Notes: a.Notes, ReferenceId: a.PaymentId, DateCounsultation: a.Status === 'Completed' ? T(a.AppointmentDate) : '' };
}

// ---- HTTP ------------------------------------------------------------------------------------
const TYPES = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', pdf: 'application/pdf',
  html: 'text/html; charset=utf-8', txt: 'text/plain; charset=utf-8', json: 'application/json; charset=utf-8' };
const typeOf = (name) => TYPES[name.split('.').pop().toLowerCase()] || 'application/octet-stream';
function send(res, status, body, type) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(String(body));
  res.writeHead(status, { 'Content-Type': type || 'text/plain; charset=utf-8', 'Content-Length': buf.length });
  res.end(buf);
}
function readParams(req, u) {
  return new Promise((resolve) => {
    const parts = [];
    req.on('data', (d) => parts.push(d));
    req.on('end', () => {
      const body = Buffer.concat(parts).toString('utf8');
      const params = Object.fromEntries(u.searchParams);
      if (/json/.test(req.headers['content-type'] || '') && body.trim()) {
        try { Object.assign(params, JSON.parse(body)); } catch (e) { /* not JSON: no parameters */ }
      } else {
        Object.assign(params, Object.fromEntries(new URLSearchParams(body)));
      }
      resolve(params);
    });
  });
}
function columns(data) { // [{"ColumnName":"MobileNo","ColumnData":"98.."},..] -> {MobileNo:"98.."}
  if (data === undefined || String(data).trim() === '') return {};
  const list = JSON.parse(data);
  if (!Array.isArray(list)) throw new Error('data is not a list');
  const c = {};
  for (const o of list) c[o.ColumnName] = o.ColumnData === undefined || o.ColumnData === null ? '' : String(o.ColumnData);
  return c;
}
function stateView() {
  const files = Object.fromEntries(Object.entries(db.files).map(([k, v]) => [k, v.length]));
  const rooms = {};
  for (const [name, ids] of io.sockets.adapter.rooms) if (!ids.has(name)) rooms[name] = [...ids];
  return Object.assign({}, db, { files, rooms, today: today() });
}

async function handler(req, res) {
  if (req.url.startsWith('/socket.io/')) return; // socket.io answers those
  const u = new URL(req.url.replace(/^\/+/, '/'), 'https://clinic.example');
  const p = decodeURIComponent(u.pathname.replace(/\/{2,}/g, '/')).slice(1); // "//purl.txt" -> "purl.txt"
  const q = await readParams(req, u);
  log(req.method, req.headers.host, req.url.length > 200 ? req.url.slice(0, 200) + '...' : req.url);

  if (p === 'health') return send(res, 200, 'ok\n');
  if (p === '__state') return send(res, 200, JSON.stringify(stateView(), null, 1), TYPES.json);
  if (p === '__reset' && req.method === 'POST') { reset(); return send(res, 200, 'ok\n'); }
  if (p === '__texts' && req.method === 'POST') {
    for (const [k, v] of Object.entries(q)) if (k in db.texts) db.texts[k] = String(v);
    return send(res, 200, JSON.stringify(db.texts), TYPES.json);
  }
  if (stores[p] && req.method === 'POST') {
    const [scid, fn] = stores[p];
    if (q.scid !== scid) return send(res, 200, 'Failed: scid ' + q.scid + ' is not ' + scid);
    let c;
    try { c = columns(q.data); } catch (e) { return send(res, 400, 'Failed: data is not a ColumnName/ColumnData list'); }
    const answer = fn(c);
    log('store', p, JSON.stringify(c).slice(0, 300), '->', answer.slice(0, 300));
    return send(res, 200, answer, answer.startsWith('{') ? TYPES.json : undefined);
  }
  if (p === 'UploadImage' && req.method === 'POST') {
    const b64 = String(q.file || '').replace(/[\r\n]/g, '');
    const ext = String(q.extension || '').replace(/^\./, '').toLowerCase();
    if (!b64 || !/^[A-Za-z0-9+/]*={0,2}$/.test(b64)) return send(res, 400, 'Failed: file is not base64');
    if (!/^[a-z0-9]{1,5}$/.test(ext)) return send(res, 400, 'Failed: bad extension');
    const name = 'Upload/' + (Object.keys(db.files).filter((k) => k.startsWith('Upload/')).length + 1) + '.' + ext;
    db.files[name] = Buffer.from(b64, 'base64');
    log('upload', name, db.files[name].length, 'bytes');
    return send(res, 200, name);
  }
  if (p === 'sms.ashx') {
    db.sms.push({ number: q.number || '', sms: q.sms || '', Date: new Date().toISOString() });
    log('SMS', q.number, q.sms);
    return send(res, 200, 'Success');
  }
  if (p === 'frmDailyNotification.aspx') {
    const tokens = db.devices.filter((d) => d.UID === (q.uid || '')).map((d) => d.UserRegistrationId);
    db.push.push({ msg: q.msg || '', uid: q.uid || '', type: q.type || '', host: req.headers.host || '', tokens, Date: new Date().toISOString() });
    log('PUSH', q.uid, q.type, q.msg, '->', tokens.length, 'device(s)');
    return send(res, 200, tokens.length ? 'Success' : 'Failed: no device registered for uid ' + q.uid);
  }
  if (p === 'paytm/token') {
    const a = db.appointments.find((x) => x.GUIDC === q.orderid);
    if (!a) return send(res, 404, JSON.stringify({ error: 'unknown order' }), TYPES.json);
    if (parseFloat(q.amount) !== parseFloat(a.TotalFees)) return send(res, 400, JSON.stringify({ error: 'amount does not match the order' }), TYPES.json);
    const t = { orderid: a.GUIDC, amount: q.amount, token: crypto.randomBytes(16).toString('hex'), Date: new Date().toISOString() };
    db.paymentTokens.push(t);
    return send(res, 200, JSON.stringify({ token: t.token, orderid: t.orderid, amount: t.amount }), TYPES.json);
  }
  const get = req.method === 'GET' || req.method === 'HEAD';
  if (get && db.texts[p] !== undefined) return send(res, 200, db.texts[p] + '\n');
  if (get && db.files[p]) return send(res, 200, db.files[p], typeOf(p));
  const file = path.join(PUBLIC, path.basename(p));
  if (get && p && !p.includes('/') && fs.existsSync(file)) return send(res, 200, fs.readFileSync(file), typeOf(p));
  send(res, 404, 'not found: ' + p + '\n');
}

reset();
const server = https.createServer({
  key: fs.readFileSync(path.join(CERT_DIR, 'server.key')),
  cert: fs.readFileSync(path.join(CERT_DIR, 'server.crt')),
}, (req, res) => handler(req, res).catch((e) => { log('error', e.stack); send(res, 500, 'Failed: ' + e.message); }));

// ---- socket.io signalling: two members a room ---------------------------------------------------
const io = new Server(server);
io.on('connection', (socket) => {
  log('io connect', socket.id);
  socket.on('create or join', (room) => {
    room = String(room);
    const members = io.sockets.adapter.rooms.get(room);
    const n = members ? members.size : 0;
    log('io create or join', room, socket.id, 'members before:', n);
    if (n === 0) {
      socket.join(room);
      socket.emit('created', room, socket.id);
    } else if (n < 2) {
      socket.to(room).emit('join', room, socket.id); // to the one already in
      socket.join(room);
      socket.emit('joined', room, socket.id);
    } else {
      socket.emit('full', room);
    }
  });
  const others = () => [...socket.rooms].filter((r) => r !== socket.id);
  // Messages (offer/answer/candidate) go to the other member; actions go to the whole room, the
  // sender too: the call screens ignore their own echoed actions, and the accept runs on both sides.
  socket.on('message', (payload) => {
    log('io message', socket.id, JSON.stringify(payload).slice(0, 200));
    if (others().length) socket.to(others()).emit('message', payload);
  });
  socket.on('action', (payload) => {
    log('io action', socket.id, JSON.stringify(payload).slice(0, 200));
    if (others().length) io.to(others()).emit('action', payload);
  });
  socket.on('bye', (id) => {
    log('io bye', socket.id, others());
    for (const r of others()) { socket.to(r).emit('bye', id); socket.leave(r); }
  });
  socket.on('disconnect', (reason) => log('io disconnect', socket.id, reason));
});

server.listen(PORT, BIND, () => log('clinic server replacement on https://' + BIND + ':' + PORT));
