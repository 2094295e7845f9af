// Stand-in for the app's backend: the HTTP API (every ApiClient call, the avatar upload and the
// uploaded files). PHP-base calls live under /typing, GO-base calls at the root, as the app sends them.
'use strict';
const crypto = require('crypto');
const S = require('./store');

const PHONE_RE = /^1[3-9]\d{9}$/;
const routes = {};     // "METHOD /path" -> { auth: 0 none | 1 optional | 2 required, fn }
const uploads = new Map();  // file name -> { type, body }
let publicPort = 0;

class ApiError extends Error { constructor(errno, info) { super(info); this.errno = errno; } }
const fail = (errno, info) => { throw new ApiError(errno, info); };
const str = (v) => (v === undefined || v === null ? '' : String(v)).trim();
const num = (v) => (Number.isFinite(Number(v)) ? Number(v) : 0);

function route(methods, base, path, auth, fn) {
  for (const m of methods.split(',')) routes[`${m} ${base === 'PHP' ? '/typing' : ''}${path}`] = { auth, fn };
}
function lessonOf(id) { return S.lessons.get(str(id)) || fail(404, '课程不存在'); }

// ── accounts ──
route('POST', 'PHP', '/mp/send-sms-code', 0, ({ body }) => {
  const phone = str(body.phone);
  if (!PHONE_RE.test(phone)) fail(400, '请输入正确的手机号');
  console.log(`SMS code for ${phone}: ${S.sendSmsCode(phone)}`);
  return { verify_id: crypto.randomBytes(8).toString('hex') };
});

route('POST', 'PHP', '/mp/login', 0, ({ body }) => {
  const phone = str(body.phone), type = num(body.type);
  if (!PHONE_RE.test(phone)) fail(400, '请输入正确的手机号');
  let u = S.userByPhone(phone);
  if (type === 1) {
    if (!S.checkSmsCode(phone, str(body.code))) fail(400, '验证码错误或已过期');
    if (!u) {
      const inviter = S.users.get(num(body.invited_by_uid));
      u = S.createUser({ phone, nickname: `用户${phone.slice(-4)}`, invited_by: inviter ? inviter.user_id : 0 });
    }
  } else if (type === 2) {
    if (!u || !u.password || u.password !== str(body.password)) fail(400, '手机号或密码错误');
  } else fail(400, '不支持的登录方式');
  return { access_token: S.login(u), role: 1 };
});

route('POST', 'GO', '/v1/mp/wx-login', 0, ({ body }) => {
  const code = str(body.code);
  if (!code) fail(400, '缺少微信授权码');
  let u = S.userByUnion(code);
  if (!u) {
    const inviter = S.users.get(num(body.invited_by_uid));
    u = S.createUser({ union_id: code, invited_by: inviter ? inviter.user_id : 0 });
    u.nickname = `微信用户${u.user_id}`;
  }
  return { access_token: S.login(u), role: 1 };
});

route('GET,POST', 'PHP', '/mp/user-info', 2, ({ user, token }) => S.userInfo(user, token));

route('GET', 'GO', '/v1/user/info', 2, ({ user }) => ({
  user_id: user.user_id, phone: !!user.phone, phone_num: user.phone, wechat: !!user.union_id, apple: false, password: !!user.password,
}));

route('POST', 'GO', '/v1/user/bind-wechat', 2, ({ user, body }) => {
  const code = str(body.code);
  if (!code) fail(400, '缺少微信授权码');
  const other = S.userByUnion(code);
  if (other && other !== user) fail(409, '该微信已绑定其他账号');
  if (user.union_id && user.union_id !== code) fail(409, '请先解绑当前微信');
  user.union_id = code;
  return {};
});

route('POST', 'GO', '/v1/user/unbind-wechat', 2, ({ user }) => {
  if (!user.union_id) fail(400, '当前账号未绑定微信');
  if (!user.phone) fail(400, '请先绑定手机号，再解绑微信');
  user.union_id = null;
  return {};
});

route('POST', 'PHP', '/user/set-account-info', 2, ({ user, body }) => {
  const has = (k) => body[k] !== undefined && body[k] !== null;
  if (!has('nickname') && !has('avatar') && !has('phone')) fail(400, '没有要修改的内容');
  if (has('nickname')) {
    const n = str(body.nickname);
    if (!n || [...n].length > 20) fail(400, '昵称长度为1-20个字');
    user.nickname = n;
  }
  if (has('avatar')) {
    const a = str(body.avatar);
    if (!/^https?:\/\/\S+$/.test(a)) fail(400, '头像地址无效');
    user.avatar = a;
  }
  if (has('phone')) {
    const p = str(body.phone);
    if (!PHONE_RE.test(p)) fail(400, '请输入正确的手机号');
    if (user.phone) fail(400, '已绑定手机号');
    if (S.userByPhone(p)) fail(409, '该手机号已被其他账号使用');
    user.phone = p;
  }
  return {};
});

route('POST', 'PHP', '/user/delete-account', 2, ({ user, body }) => {
  if (user.password && str(body.password) !== user.password) fail(403, '密码错误');
  if (body.code && !S.checkSmsCode(user.phone, str(body.code))) fail(400, '验证码错误或已过期');
  S.deleteUser(user);
  return {};
});

route('POST', 'PHP', '/mp/invitation-list', 2, ({ user }) => [...S.users.values()]
  .filter((u) => u.invited_by === user.user_id)
  .map((u) => ({ id: u.user_id, avatar: u.avatar, nickname: u.nickname, created_at: S.fmtTime(u.created_at) })));

// ── VIP and orders ──
const skuView = (s) => ({ sku_id: s.sku_id, title: s.title, sku_name: s.sku_name, details: s.details, price: s.price,
  original_price: s.original_price, period: s.period, ios_product_id: s.ios_product_id, status: s.status });
route('POST', 'PHP', '/mp/sku-list', 0, () => S.data.skus.filter((s) => s.status === 1).map(skuView));

route('POST', 'PHP', '/order/create-order', 2, ({ user, body }) => {
  const sku = S.data.skus.find((s) => s.sku_id === num(body.sku_id) && s.status === 1) || fail(404, '商品不存在');
  const o = S.createOrder(user, sku);
  return { order_id: o.order_id, sku_id: o.sku_id, status: o.status, sku_name: o.sku_name, details: o.details,
    price: o.price, type: o.type, alipay_info: o.alipay_info };
});

route('POST', 'PHP', '/order/alipay-notify', 2, ({ user, body }) => {
  const o = S.orders.find((x) => x.order_id === str(body.order_id) && x.user_id === user.user_id);
  if (!o) fail(404, '订单不存在');
  if (o.status !== 0) fail(409, '订单已支付');
  const tradeNo = str(body.trade_no);
  let paid = false;
  try {
    const raw = JSON.parse(str(body.raw_data));
    const resp = JSON.parse(raw.result).alipay_trade_app_pay_response;
    paid = raw.resultStatus === '9000' && resp.out_trade_no === o.order_id && str(resp.trade_no) === tradeNo && !!tradeNo;
  } catch (_) { paid = false; }
  if (!paid) fail(400, '支付结果校验失败');
  o.status = 1; o.paid_at = Date.now(); o.trade_no = tradeNo;
  S.grantSubscription(user, S.data.skus.find((s) => s.sku_id === o.sku_id));
  return { order_id: o.order_id, status: 'success' };
});

route('GET', 'PHP', '/order/order-list', 2, ({ user }) => S.orders
  .filter((o) => o.user_id === user.user_id && o.status === 1).reverse()
  .map((o) => ({ id: o.id, order_id: o.order_id, sku_name: o.sku_name, details: o.details, price: o.price,
    status: 'paid', type: o.type, created_at: S.fmtTime(o.created_at) })));

// ── courses and practice ──
route('POST', 'PHP', '/mp/category-list', 1, () => ({
  categories: S.data.categories.map((c) => ({ title: c.title, category_id: c.category_id,
    packages: c.packages.map((p) => ({ name: p.name, icon: p.icon, course_list: p.course_list })) })),
}));

route('POST', 'PHP', '/mp/course-list-v2', 1, ({ user, body }) => {
  const cat = S.data.categories.find((c) => String(c.category_id) === str(body.category_id)) || fail(404, '分类不存在');
  const name = str(body.package_name);
  const pkgs = name ? cat.packages.filter((p) => p.name === name) : cat.packages;
  if (!pkgs.length) fail(404, '课程包不存在');
  return S.courseList({ title: name || cat.title, image: name ? pkgs[0].icon : '', category_id: cat.category_id },
    pkgs.flatMap((p) => p.course_list), user);
});
route('POST', 'PHP', '/mp/course-pinyin-learn', 1, ({ user }) => S.courseList({ title: '拼音学习' }, S.data.pinyin_learn, user));
route('POST', 'PHP', '/mp/course-pinyin-practise', 1, ({ user }) => S.courseList({ title: '拼音练习' }, S.data.pinyin_practise, user));
route('POST', 'PHP', '/mp/course-speed-test', 1, ({ user }) => S.courseList({ title: '速度测试' }, S.data.speed_test, user, false));

function detail(plus) {
  return ({ user, body }) => {
    const l = lessonOf(body.lesson_id), cid = str(body.chapter_id);
    if (cid && l.chapters && !l.chapters.some((c) => c.chapter_id === cid)) fail(404, '章节不存在');
    return S.lessonDetail(l, user, cid, plus);
  };
}
route('POST', 'PHP', '/mp/lesson-detail', 1, detail(false));
route('POST', 'PHP', '/mp/lesson-detail-plus', 1, detail(true));

route('POST', 'PHP', '/mp/chapter-list', 1, ({ body }) => {
  const l = lessonOf(body.lesson_id);
  return (l.chapters || []).map((c) => ({ chapter_id: c.chapter_id, lesson_id: l.lesson_id, title: c.title,
    chapter_chinese: c.chapter_chinese || c.title }));
});

route('POST', 'PHP', '/mp/lesson-practice', 2, ({ user, body }) => {
  const l = lessonOf(body.lesson_id);
  if (S.isLocked(l, user)) fail(403, '该课程需要开通会员');
  const cid = str(body.chapter_id);
  const duration = Math.max(0, num(body.duration)), speed = Math.max(0, num(body.speed));
  const accuracy = Math.min(100, Math.max(0, num(body.accuracy)));
  const r = S.addPractice(user, l, cid, duration, speed, accuracy);
  return { credit_total: S.creditOf(user.user_id), credit_current: r.credit, passed: r.passed,
    lesson_id: l.lesson_id, chapter_id: cid, accuracy, duration, speed };
});

route('POST', 'PHP', '/mp/speed-test-submit', 2, ({ user, body }) => {
  const l = lessonOf(body.lesson_id);
  if (!S.speedTestLessons.has(l.lesson_id)) fail(400, '不是测速课程');
  if (S.isLocked(l, user)) fail(403, '该课程需要开通会员');
  const type = body.type === undefined ? (l.content_type === 10 ? 1 : 0) : (num(body.type) === 1 ? 1 : 0);
  const credit = S.addSpeedTest(user, l, type, Math.max(0, num(body.duration)), Math.max(0, num(body.speed)),
    Math.min(100, Math.max(0, num(body.accuracy))));
  return { credit_total: S.creditOf(user.user_id), credit_current: credit };
});

route('POST', 'PHP', '/mp/practice-history', 2, ({ user }) => {
  const byLesson = new Map();
  for (const r of S.practices) if (r.user_id === user.user_id) {
    const h = byLesson.get(r.lesson_id) || { n: 0, credit: 0 };
    byLesson.delete(r.lesson_id);  // re-insert so the map ends in order of latest practice
    byLesson.set(r.lesson_id, { n: h.n + 1, credit: h.credit + r.credit, last: r });
  }
  return [...byLesson].reverse().map(([id, h]) => ({
    lesson_id: id, lesson_title: S.lessons.get(id).lesson_title, duration: h.last.duration, speed: h.last.speed,
    accuracy: h.last.accuracy, practice_total: h.n, credit_total: h.credit, practice_time: S.fmtTime(h.last.time),
  }));
});

route('POST', 'PHP', '/mp/audio-error', 0, ({ body, req }) => {
  console.log(`audio error: ${str(body.url)} (device ${str(req.headers['x-device-model'])})`);
  return {};
});

// ── rank ──
const brief = (u) => ({ user_id: u.user_id, nickname: u.nickname, avatar: u.avatar });
const upVotes = (uid) => S.votes.filter((v) => v.target === uid).length;

route('POST', 'PHP', '/mp/checkin-stats', 1, ({ user }) => {
  const now = new Date(), today = S.fmtDate(now), month = today.slice(0, 7);
  const list = [...S.users.values()].map((u) => ({ u, credit: S.creditOf(u.user_id, today) }))
    .filter((x) => x.credit > 0).sort((a, b) => b.credit - a.credit || a.u.user_id - b.u.user_id)
    .map((x, i) => ({ rank: i + 1, ...brief(x.u), credit: x.credit }));
  const days = user ? [...S.checkinDays(user.user_id)].filter((d) => d.startsWith(month)).sort() : [];
  const mine = user ? list.find((x) => x.user_id === user.user_id) : null;
  return {
    consecutive_days: user ? S.consecutiveDays(user.user_id) : 0, month_checkin_days: days.length, month_checkin_dates: days,
    checked_in_today: days.includes(today), month_start: `${month}-01`,
    month_end: S.fmtDate(new Date(now.getFullYear(), now.getMonth() + 1, 0)),
    credit_total: user ? S.creditOf(user.user_id) : 0, my_today_credit_rank: mine ? mine.rank : 0,
    today_credit_rank_list: list.slice(0, 50),
  };
});

route('POST', 'PHP', '/mp/user-rank', 1, ({ user }) => {
  const all = [...S.users.values()].map((u) => ({ ...brief(u), credit: S.creditOf(u.user_id), up_vote: upVotes(u.user_id) }))
    .sort((a, b) => b.credit - a.credit || b.up_vote - a.up_vote || a.user_id - b.user_id);
  const pos = user ? all.findIndex((x) => x.user_id === user.user_id) : -1;
  return { rank_list: all.slice(0, 100), my_rank: pos + 1, my_data: pos >= 0 ? all[pos] : undefined };
});

route('POST', 'PHP', '/mp/up-vote', 2, ({ user, body }) => {
  const target = S.users.get(num(body.user_id)) || fail(404, '用户不存在');
  const day = S.fmtDate(Date.now());
  if (S.votes.some((v) => v.voter === user.user_id && v.target === target.user_id && v.day === day)) fail(409, '今天已经为TA点过赞了');
  S.votes.push({ voter: user.user_id, target: target.user_id, day });
  return { up_vote: upVotes(target.user_id) };
});

route('POST', 'PHP', '/contest/contest-rank', 1, ({ user, body }) => {
  const type = body.contest_type === undefined ? 0 : num(body.contest_type);
  const per = new Map();
  for (const r of S.contests) if (!type || r.category === type) {
    const e = per.get(r.user_id) || { total_wins: 0, total_score: 0 };
    e.total_wins += r.result === 'win' ? 1 : 0; e.total_score += r.score;
    per.set(r.user_id, e);
  }
  const all = [...per].filter(([id]) => S.users.has(id)).map(([id, e]) => ({ ...brief(S.users.get(id)), ...e }))
    .sort((a, b) => b.total_wins - a.total_wins || b.total_score - a.total_score || a.user_id - b.user_id);
  const pos = user ? all.findIndex((x) => x.user_id === user.user_id) + 1 : 0;
  return { topRanks: all.slice(0, 100), userPosition: pos, userRank: pos };
});

// ── avatar upload (not the envelope path in the app, but answered with it) ──
function parseMultipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) return null;
  const sep = Buffer.from(`--${m[1] || m[2]}`), parts = {};
  let pos = buf.indexOf(sep);
  while (pos >= 0) {
    const start = pos + sep.length, next = buf.indexOf(sep, start);
    if (next < 0) break;
    const part = buf.subarray(start + 2, next - 2);  // drop the CRLF after the boundary and before the next
    const h = part.indexOf('\r\n\r\n');
    if (h >= 0) {
      const head = part.subarray(0, h).toString();
      const name = /name="([^"]*)"/i.exec(head), file = /filename="([^"]*)"/i.exec(head), ct = /content-type:\s*(\S+)/i.exec(head);
      if (name) parts[name[1]] = { filename: file && file[1], type: ct && ct[1], body: part.subarray(h + 4) };
    }
    pos = next;
  }
  return parts;
}
const IMAGE_TYPES = [['ffd8ff', 'jpg', 'image/jpeg'], ['89504e47', 'png', 'image/png'], ['47494638', 'gif', 'image/gif'], ['52494646', 'webp', 'image/webp']];
route('POST', 'GO', '/v1/user/upload-avatar', 2, ({ user, req, raw }) => {
  const parts = parseMultipart(raw, req.headers['content-type']);
  const file = parts && parts.file;
  if (!file || !file.body.length) fail(400, '缺少图片文件');
  const kind = IMAGE_TYPES.find(([magic]) => file.body.subarray(0, magic.length / 2).toString('hex') === magic);
  if (!kind) fail(400, '只支持 JPEG / PNG / GIF / WebP 图片');
  const name = `${user.user_id}-${Date.now()}-${crypto.randomBytes(4).toString('hex')}.${kind[1]}`;
  uploads.set(name, { type: kind[2], body: Buffer.from(file.body) });
  const url = `http://127.0.0.1:${publicPort}/uploads/${name}`;
  return { url, avatar: url };
});

// ── HTTP plumbing ──
function send(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}

function handle(req, res) {
  const chunks = [];
  let size = 0;
  req.on('data', (c) => { size += c.length; if (size <= 10 * 1048576) chunks.push(c); });
  req.on('end', () => {
    const path = req.url.split('?')[0];
    try {
      if (req.method === 'GET' && path.startsWith('/uploads/')) {
        const f = uploads.get(decodeURIComponent(path.slice(9)));
        if (!f) return send(res, 404, { errno: 404, info: '文件不存在', data: null });
        res.writeHead(200, { 'Content-Type': f.type, 'Content-Length': f.body.length });
        return res.end(f.body);
      }
      if (size > 10 * 1048576) return send(res, 413, { errno: 413, info: '请求过大', data: null });
      const r = routes[`${req.method} ${path}`];
      if (!r) {
        const known = Object.keys(routes).some((k) => k.endsWith(` ${path}`));
        return send(res, known ? 405 : 404, { errno: known ? 405 : 404, info: known ? '请求方式错误' : '接口不存在', data: null });
      }
      const token = (/^Bearer\s+(\S+)/i.exec(req.headers.authorization || '') || [])[1];
      const user = S.userByToken(token);
      if ((r.auth === 2 && !user) || (r.auth === 1 && token && !user)) return send(res, 401, { errno: 401, info: '请先登录', data: null });
      const raw = Buffer.concat(chunks);
      let body = {};
      if (req.method === 'POST' && /json/i.test(req.headers['content-type'] || '') && raw.length) {
        try { body = JSON.parse(raw.toString('utf8')); } catch (_) { return send(res, 400, { errno: 400, info: '请求体不是 JSON', data: null }); }
        if (!body || typeof body !== 'object' || Array.isArray(body)) body = {};
      }
      const data = r.fn({ req, body, raw, user, token });
      send(res, 200, { errno: 0, info: 'ok', data: data === undefined ? null : data });
    } catch (e) {
      if (e instanceof ApiError) return send(res, 200, { errno: e.errno, info: e.message, data: null });
      console.error(e);
      send(res, 500, { errno: 500, info: '服务器错误', data: null });
    }
  });
}

module.exports = { handle, setPublicPort: (p) => { publicPort = p; } };
