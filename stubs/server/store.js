// Stand-in for the app's backend: the in-memory store (users, sessions, SMS codes, practice and
// speed-test records, credits, check-ins, votes, orders, contest results) and every answer computed
// from it. The catalogue, SKUs and password accounts come from data.json.
'use strict';
const crypto = require('crypto');
const data = require('./data.json');

const DAY = 86400000;
const users = new Map();     // user_id -> user
const tokens = new Map();    // token -> user_id
const smsCodes = new Map();  // phone -> { code, expires }
const practices = [];        // { user_id, lesson_id, chapter_id, duration, speed, accuracy, passed, credit, time }
const speedTests = [];       // { user_id, lesson_id, type, duration, speed, accuracy, credit, time }
const votes = [];            // { voter, target, day }
const orders = [];           // { id, order_id, user_id, sku_id, status, price, ..., created_at, paid_at }
const contests = [];         // one row per human player of an ended contest
const botWins = new Map();   // bot name -> wins
let nextUserId = 10001, nextOrderRow = 1, nextContestId = 1;

for (const a of data.accounts) {
  users.set(a.user_id, { ...a, union_id: null, invited_by: 0, created_at: Date.now(), subscription: null });
  nextUserId = Math.max(nextUserId, a.user_id + 1);
}

// Catalogue index: lessons know their course, their position and the next lesson of the course.
const courses = new Map(), lessons = new Map();
for (const c of data.courses) {
  courses.set(c.course_id, c);
  c.lessons.forEach((l, i) => {
    l.course = c;
    l.next_lesson_id = (c.lessons[i + 1] || {}).lesson_id || '';
    lessons.set(l.lesson_id, l);
  });
}
const speedTestLessons = new Set(data.speed_test.flatMap((id) => courses.get(id).lessons.map((l) => l.lesson_id)));

const pad = (n) => String(n).padStart(2, '0');
const fmtDate = (t) => { const d = new Date(t); return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`; };
const fmtTime = (t) => { const d = new Date(t); return `${fmtDate(t)} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`; };
const round1 = (x) => Math.round(x * 10) / 10;
const newToken = () => crypto.randomBytes(24).toString('hex');

// ── accounts and sessions ──
function createUser(fields) {
  const u = { user_id: nextUserId++, phone: '', password: null, nickname: '', avatar: '', union_id: null,
    invited_by: 0, created_at: Date.now(), subscription: null, ...fields };
  users.set(u.user_id, u);
  return u;
}
const userByPhone = (phone) => [...users.values()].find((u) => u.phone === phone);
const userByUnion = (id) => [...users.values()].find((u) => u.union_id === id);
function login(u) { const t = newToken(); tokens.set(t, u.user_id); return t; }
function userByToken(t) { const id = t ? tokens.get(t) : undefined; return id ? users.get(id) : undefined; }

function sendSmsCode(phone) {
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  smsCodes.set(phone, { code, expires: Date.now() + 10 * 60000 });
  return code;
}
function checkSmsCode(phone, code) {
  const e = smsCodes.get(phone);
  if (!e || e.expires < Date.now() || e.code !== String(code || '')) return false;
  smsCodes.delete(phone);
  return true;
}

function deleteUser(u) {
  const id = u.user_id;
  users.delete(id);
  for (const [t, uid] of tokens) if (uid === id) tokens.delete(t);
  for (const list of [practices, speedTests, orders, contests]) {
    for (let i = list.length - 1; i >= 0; i--) if (list[i].user_id === id) list.splice(i, 1);
  }
  for (let i = votes.length - 1; i >= 0; i--) if (votes[i].voter === id || votes[i].target === id) votes.splice(i, 1);
}

// ── VIP ──
function activeSubscription(u) {
  const s = u && u.subscription;
  return s && (s.type === 3 || s.end > Date.now()) ? s : null;
}
function subscriptionView(u) {
  const s = activeSubscription(u);
  return s ? { type: s.type, start_time: fmtTime(s.start), end_time: fmtTime(s.end) } : null;
}
function grantSubscription(u, sku) {
  const now = Date.now(), cur = activeSubscription(u);
  if (sku.type === 3) { u.subscription = { type: 3, start: cur ? cur.start : now, end: new Date(2099, 11, 31, 23, 59, 59).getTime() }; return; }
  if (cur && cur.type === 3) return;
  const from = cur ? cur.end : now;
  u.subscription = { type: sku.type, start: cur ? cur.start : now, end: from + sku.period * DAY };
}
const isLocked = (lesson, u) => !!lesson.vip && !activeSubscription(u);

function createOrder(u, sku) {
  const now = Date.now(), row = nextOrderRow++;
  const order_id = `DZ${fmtDate(now).replace(/-/g, '')}${String(row).padStart(6, '0')}`;
  const biz = JSON.stringify({ out_trade_no: order_id, total_amount: sku.price.toFixed(2), subject: sku.title, product_code: 'QUICK_MSECURITY_PAY' });
  const alipay_info = ['app_id=2021000000000000', `biz_content=${encodeURIComponent(biz)}`, 'charset=utf-8',
    'method=alipay.trade.app.pay', 'sign_type=RSA2', `timestamp=${encodeURIComponent(fmtTime(now))}`, 'version=1.0',
    `sign=${crypto.createHash('sha256').update(order_id + biz).digest('base64url')}`].join('&');
  const o = { id: row, order_id, user_id: u.user_id, sku_id: sku.sku_id, status: 0, sku_name: sku.sku_name,
    details: sku.details, price: sku.price, type: sku.type, alipay_info, created_at: now, paid_at: 0, trade_no: '' };
  orders.push(o);
  return o;
}

// ── practice records, credits, check-ins ──
const recordsOf = (uid) => practices.filter((r) => r.user_id === uid).concat(speedTests.filter((r) => r.user_id === uid));
const creditOf = (uid, day) => recordsOf(uid).reduce((s, r) => s + (!day || fmtDate(r.time) === day ? r.credit : 0), 0);
const checkinDays = (uid) => new Set(recordsOf(uid).map((r) => fmtDate(r.time)));

function consecutiveDays(uid) {
  const days = checkinDays(uid), d = new Date();
  if (!days.has(fmtDate(d))) d.setDate(d.getDate() - 1);
  let n = 0;
  while (days.has(fmtDate(d))) { n++; d.setDate(d.getDate() - 1); }
  return n;
}

// Thresholds of a practice: a keyboard test step's own, else the lesson's, else the defaults.
function thresholds(lesson, chapterId) {
  const def = data.lesson_defaults;
  const step = (lesson.test || []).find((t) => t.chapterId === chapterId) || {};
  return {
    minSpeed: step.minSpeed ?? lesson.min_speed ?? def.min_speed,
    minAccuracy: step.minAccuracy ?? lesson.min_accuracy ?? def.min_accuracy,
    maxDuration: step.maxDuration ?? lesson.max_duration ?? def.max_duration,
    goalSpeed: step.goalSpeed ?? lesson.goal_speed ?? def.goal_speed,
  };
}

function addPractice(u, lesson, chapterId, duration, speed, accuracy) {
  const instruction = (lesson.instruction || []).some((s) => s.chapterId === chapterId);
  const t = thresholds(lesson, chapterId);
  // Same strict comparison the app uses for its pass / fail card.
  const passed = instruction || (duration < t.maxDuration && speed > t.minSpeed && accuracy > t.minAccuracy);
  const credit = instruction ? 1 : passed ? (lesson.credit || 10) : 2;
  // A keyboard lesson is complete once its final stage (test, else practice) passed; others once passed.
  const steps = (lesson.test && lesson.test.length && lesson.test) || (lesson.practice && lesson.practice.length && lesson.practice);
  const complete = passed && (!steps || steps.some((s) => s.chapterId === chapterId));
  practices.push({ user_id: u.user_id, lesson_id: lesson.lesson_id, chapter_id: chapterId || '', duration, speed, accuracy, passed, complete, credit, time: Date.now() });
  return { credit, passed };
}
function addSpeedTest(u, lesson, type, duration, speed, accuracy) {
  const credit = lesson.credit || 15;
  speedTests.push({ user_id: u.user_id, lesson_id: lesson.lesson_id, type, duration, speed, accuracy, credit, time: Date.now() });
  return credit;
}

// ── catalogue views ──
function packageOf(courseId) {
  for (const c of data.categories) for (const p of c.packages) if (p.course_list.includes(courseId)) return { category: c, pkg: p };
  return null;
}
function lessonItem(l, u) {
  const recs = u ? (speedTestLessons.has(l.lesson_id) ? speedTests : practices).filter((r) => r.user_id === u.user_id && r.lesson_id === l.lesson_id) : [];
  const best = recs.reduce((b, r) => (!b || r.speed > b.speed ? r : b), null);
  return {
    lesson_id: l.lesson_id, lesson_title: l.lesson_title, path: '',
    credit_total: recs.reduce((s, r) => s + r.credit, 0),
    duration: best ? best.duration : 0, speed: best ? best.speed : 0, accuracy: best ? best.accuracy : 0,
    status: recs.length ? 1 : 0, passed: recs.some((r) => r.complete !== false), practice_total: recs.length,
    is_locked: isLocked(l, u),
  };
}
const courseView = (c, u) => ({ course_id: c.course_id, course_title: c.course_title, icon: c.icon, lessons: c.lessons.map((l) => lessonItem(l, u)) });

// The lesson to go on with: after the latest practised lesson (its next one once it passed), else the first.
function continueFrom(list, u) {
  if (!list.length) return null;
  const ids = new Set(list.map((l) => l.lesson_id));
  const last = u ? practices.filter((r) => r.user_id === u.user_id && ids.has(r.lesson_id)).pop() : null;
  let l = last ? lessons.get(last.lesson_id) : list[0];
  if (last && last.complete && l.next_lesson_id) l = lessons.get(l.next_lesson_id);
  return continueView(l, u);
}
function continueView(l, u) {
  const where = packageOf(l.course.course_id);
  return { lesson_id: l.lesson_id, lesson_title: l.lesson_title, is_locked: isLocked(l, u), content_type: l.content_type,
    course_id: l.course.course_id, category_id: where ? String(where.category.category_id) : '', package_name: where ? where.pkg.name : '' };
}
function summary(courseList, u) {
  const list = courseList.flatMap((c) => c.lessons);
  const done = u ? list.filter((l) => practices.some((r) => r.user_id === u.user_id && r.lesson_id === l.lesson_id)).length : 0;
  return { continue_lesson: continueFrom(list, u), practice_total: done, un_practice_total: list.length - done,
    practice_rate: list.length ? round1((done * 100) / list.length) : 0 };
}
function courseList(meta, courseIds, u, withSummary = true) {
  const cs = courseIds.map((id) => courses.get(id)).filter(Boolean);
  return { title: meta.title || '', image: meta.image || '', description: meta.description || '', category_id: meta.category_id || 0,
    courses: cs.map((c) => courseView(c, u)), summary: withSummary ? summary(cs, u) : null };
}

function lessonDetail(l, u, chapterId, plus) {
  const locked = isLocked(l, u);
  const ch = (l.chapters || []).find((c) => c.chapter_id === chapterId) || (l.chapters || [])[0];
  let text = l.text || '';
  if (l.words) text = JSON.stringify(l.words);
  if (l.questions) text = JSON.stringify(l.questions);
  if (ch) text = JSON.stringify(ch.items || ch.groups);
  const t = thresholds(l, null), cid = ch ? ch.chapter_id : '';
  const prs = u ? practices.filter((r) => r.user_id === u.user_id && r.lesson_id === l.lesson_id) : [];
  const pinyin = l.pinyin ? JSON.stringify(l.pinyin) : '', tone = l.pinyin_tone ? JSON.stringify(l.pinyin_tone) : '';
  // Keys as CourseService.LessonDetail reads them (camelCase; the ids snake_case).
  const d = {
    courseName: l.course.course_title, description: l.description || '', chapter_id: cid, courseId: l.course.course_id,
    lesson_id: l.lesson_id, title: l.lesson_title, type: l.content_type, levelId: '', key: '', text: locked ? '' : text,
    contentType: l.content_type, detail: '', proficiency: 0, goalSpeed: t.goalSpeed, minSpeed: t.minSpeed,
    maxDuration: t.maxDuration, minAccuracy: t.minAccuracy, status: prs.length ? 1 : 0, next_lesson_id: l.next_lesson_id,
    practiceTotal: prs.length, isLocked: locked, pinyin: locked ? '' : pinyin, pinyinTone: locked ? '' : tone,
  };
  if (plus && !locked) for (const k of ['instruction', 'practice', 'test']) if (l[k]) d[k] = l[k];
  return d;
}

// ── contests ──
function contestRecord(uid) {
  const rows = contests.filter((r) => r.user_id === uid);
  const win = rows.filter((r) => r.result === 'win').length;
  return { total_count: rows.length, win_count: win, score_total: rows.reduce((s, r) => s + r.score, 0),
    win_rate: rows.length ? round1((win * 100) / rows.length) : 0 };
}
function addContestResult(row) { contests.push({ ...row, time: Date.now() }); }

// ── user info ──
function lastSpeed(uid, type) {
  const r = speedTests.filter((x) => x.user_id === uid && x.type === type).pop();
  return r ? r.speed : undefined;
}
function userInfo(u, token) {
  const last = practices.filter((r) => r.user_id === u.user_id).pop();
  let cont;
  if (last) {
    const l = lessons.get(last.lesson_id);
    cont = continueView(last.complete && l.next_lesson_id ? lessons.get(l.next_lesson_id) : l, u);
  }
  return {
    nickname: u.nickname, avatar: u.avatar, credit_total: creditOf(u.user_id), phone: u.phone, vip_entry: true,
    user_id: u.user_id, continue_lesson: cont, subscription: subscriptionView(u) || undefined,
    union_id: u.union_id || undefined, token: token || '', contest_record: contestRecord(u.user_id),
    speed_cn: lastSpeed(u.user_id, 1), speed_en: lastSpeed(u.user_id, 0),
  };
}

module.exports = {
  data, users, tokens, practices, speedTests, votes, orders, contests, botWins, lessons, courses, speedTestLessons,
  fmtDate, fmtTime, round1, createUser, userByPhone, userByUnion, login, userByToken, sendSmsCode, checkSmsCode,
  deleteUser, activeSubscription, grantSubscription, isLocked, createOrder, creditOf, checkinDays, consecutiveDays,
  addPractice, addSpeedTest, courseList, lessonDetail, contestRecord, addContestResult, userInfo,
  nextContestId: () => nextContestId++,
};
