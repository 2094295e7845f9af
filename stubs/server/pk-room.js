// Stand-in for the app's backend: the PK contest room (Colyseus) for mobile_pk_room and
// mobile_private_pk_room, written from what the app's own Colyseus client reads and sends.
'use strict';
const { Room, ServerError } = require('@colyseus/core');
const { Schema, MapSchema, defineTypes } = require('@colyseus/schema');
const S = require('./store');

const BOT_WAIT_MS = [1500, 3000];   // how long a lone player waits before the bot joins
const START_DELAY_MS = 2500;        // matched -> startContest (the app shows its "matched" overlay ~2 s)
const READY_MS = 3000;              // startContest -> typing starts (ready countdown)
const BOT_WORD_MS = { 1: [2200, 4200], 2: [3200, 6000] };  // bot time per word / per idiom
const WAITING = 0, MATCHED = 1, PLAYING = 2, ENDED = 3;
const rand = ([a, b]) => a + Math.floor(Math.random() * (b - a));

// No schema inheritance, exact field names, every field set in the constructor (change tracking).
class PKPlayer extends Schema {
  constructor() {
    super();
    this.userId = 0; this.name = ''; this.avatar = ''; this.isAdmin = 0; this.rank = 0; this.progress = 0;
    this.startTime = 0; this.finishTime = 0; this.speed = 0; this.duration = 0; this.winCount = 0;
  }
}
defineTypes(PKPlayer, { userId: 'number', name: 'string', avatar: 'string', isAdmin: 'number', rank: 'number', progress: 'number',
  startTime: 'number', finishTime: 'number', speed: 'number', duration: 'number', winCount: 'number' });

class PKState extends Schema {
  constructor() {
    super();
    this.players = new MapSchema(); this.roomId = ''; this.contestId = 0; this.ownerId = 0; this.contestType = 1;
    this.maxPlayers = 2; this.lessonCount = 0; this.roomStatus = WAITING; this.lessonList = ''; this.inviteCode = ''; this.maxDuration = 0;
  }
}
defineTypes(PKState, { players: { map: PKPlayer }, roomId: 'string', contestId: 'number', ownerId: 'number', contestType: 'number',
  maxPlayers: 'number', lessonCount: 'number', roomStatus: 'number', lessonList: 'string', inviteCode: 'string', maxDuration: 'number' });

class PKRoom extends Room {
  // The app sends its session token in the matchmake options, not as a header.
  static async onAuth(_headerToken, options) {
    const u = S.userByToken(options && options.token);
    if (!u) throw new ServerError(401, '请先登录');
    return { userId: u.user_id };
  }

  onCreate(options) {
    const cfg = S.data.pk;
    this.mode = Number(options.mode) === 2 ? 2 : 1;
    this.privateRoom = !!options.privateRoom;
    this.maxClients = 2;
    if (this.privateRoom) this.setPrivate(true);
    const pool = [...cfg.words[this.mode]];
    const words = [];
    while (words.length < cfg.word_count && pool.length) words.push(pool.splice(Math.floor(Math.random() * pool.length), 1)[0]);
    this.words = words;
    this.counts = new Map();     // sessionId -> words done
    this.left = new Set();       // sessionIds that left during the contest (forfeit)
    this.bot = null;             // { key, name, timer }
    const s = new PKState();
    s.roomId = this.roomId; s.contestId = S.nextContestId(); s.contestType = this.mode; s.maxPlayers = 2;
    s.lessonCount = words.length; s.lessonList = JSON.stringify(words); s.maxDuration = cfg.max_duration;
    s.inviteCode = this.privateRoom ? this.roomId : '';
    this.setState(s);
    this.onMessage('progress', (client, msg) => this.onProgress(client.sessionId, msg || {}));
    // "finishContest" (sent by the app once its own progress reads 100) only confirms a full count.
    this.onMessage('finishContest', (client) => {
      if ((this.counts.get(client.sessionId) || 0) >= this.state.lessonCount) this.finish(client.sessionId);
    });
    this.onMessage('*', (client, type) => console.log(`pk room ${this.roomId}: ignored message "${type}" from ${client.sessionId}`));
  }

  onJoin(client, options, auth) {
    const u = S.users.get(auth.userId);
    if (!u) throw new ServerError(401, '请先登录');
    for (const p of this.state.players.values()) if (p.userId === u.user_id) throw new ServerError(409, '已在房间中');
    const p = new PKPlayer();
    p.userId = u.user_id; p.name = u.nickname || String(options.name || '玩家'); p.avatar = u.avatar || '';
    p.winCount = S.contestRecord(u.user_id).win_count;
    if (this.state.players.size === 0) { p.isAdmin = 1; this.state.ownerId = u.user_id; }
    this.state.players.set(client.sessionId, p);
    if (this.state.players.size >= 2) this.matched();
    else if (options.useBot === true && !this.privateRoom) this.botWait = this.clock.setTimeout(() => this.addBot(), rand(BOT_WAIT_MS));
  }

  addBot() {
    if (this.state.roomStatus !== WAITING || this.state.players.size !== 1) return;
    const bots = S.data.pk.bots, b = bots[Math.floor(Math.random() * bots.length)];
    const p = new PKPlayer();
    p.userId = 0; p.name = b.name; p.avatar = b.avatar; p.winCount = S.botWins.get(b.name) || 0;
    this.bot = { key: `bot-${this.roomId}`, name: b.name, timer: null };
    this.state.players.set(this.bot.key, p);
    this.matched();
  }

  matched() {
    if (this.state.roomStatus !== WAITING) return;
    if (this.botWait) this.botWait.clear();
    this.state.roomStatus = MATCHED;
    this.lock();
    this.startTimer = this.clock.setTimeout(() => this.start(), START_DELAY_MS);
  }

  start() {
    const t0 = Date.now() + READY_MS;
    this.state.roomStatus = PLAYING;
    for (const [key, p] of this.state.players) { p.startTime = t0; this.counts.set(key, 0); }
    this.broadcast('startContest', { contestId: this.state.contestId, startTime: t0, lessonCount: this.state.lessonCount }, { afterNextPatch: true });
    this.endTimer = this.clock.setTimeout(() => this.end(), READY_MS + this.state.maxDuration * 1000);
    if (this.bot) this.bot.timer = this.clock.setTimeout(() => this.botStep(), READY_MS + rand(BOT_WORD_MS[this.mode]));
  }

  botStep() {
    if (this.state.roomStatus !== PLAYING) return;
    const key = this.bot.key;
    this.setCount(key, (this.counts.get(key) || 0) + 1);
    if (this.counts.get(key) >= this.state.lessonCount) return this.finish(key);
    this.bot.timer = this.clock.setTimeout(() => this.botStep(), rand(BOT_WORD_MS[this.mode]));
  }

  setCount(key, count) {
    const p = this.state.players.get(key), n = this.state.lessonCount;
    count = Math.max(0, Math.min(n, Math.floor(count)));
    this.counts.set(key, count);
    p.progress = n ? Math.round((count * 10000) / n) / 100 : 100;
    const minutes = (Date.now() - p.startTime) / 60000;
    p.speed = minutes > 0 ? Math.round(count / minutes) : 0;  // words per minute
  }

  // Client message "progress": { count: words done } or { progress: 0..100 } (count wins when both come).
  onProgress(key, msg) {
    const p = this.state.players.get(key);
    if (this.state.roomStatus !== PLAYING || !p || p.finishTime) return;
    const count = msg.count !== undefined ? Number(msg.count) : (Number(msg.progress) * this.state.lessonCount) / 100;
    if (!Number.isFinite(count) || count < (this.counts.get(key) || 0)) return;
    this.setCount(key, count);
    if (this.counts.get(key) >= this.state.lessonCount) this.finish(key);
  }

  finish(key) {
    const p = this.state.players.get(key);
    if (this.state.roomStatus !== PLAYING || !p || p.finishTime) return;
    p.finishTime = Date.now();
    p.duration = Math.max(0, Math.round((p.finishTime - p.startTime) / 1000));  // seconds
    this.end();  // a race: the first to finish all words ends the contest
  }

  end() {
    if (this.state.roomStatus !== PLAYING) return;
    this.state.roomStatus = ENDED;
    for (const t of [this.endTimer, this.bot && this.bot.timer]) if (t) t.clear();
    const now = Date.now();
    const order = [...this.state.players.entries()].map(([key, p]) => ({ key, p, count: this.counts.get(key) || 0,
      out: this.left.has(key), done: !!p.finishTime }));
    // The one who finished first, then by words done (equal counts draw); a player who left ranks last.
    const cmp = (a, b) => (a.out - b.out) || (b.done - a.done) || (b.count - a.count);
    order.sort(cmp);
    order.forEach((e, i) => {
      e.p.rank = i > 0 && cmp(order[i - 1], e) === 0 ? order[i - 1].p.rank : i + 1;
      if (!e.p.finishTime) e.p.duration = Math.max(0, Math.round((Math.min(now, e.p.startTime + this.state.maxDuration * 1000) - e.p.startTime) / 1000));
    });
    const winners = order.filter((e) => e.p.rank === 1);
    for (const e of order) {
      const result = winners.length > 1 ? 'draw' : e.p.rank === 1 ? 'win' : 'lose';
      e.result = result;
      if (e.p.userId) {
        S.addContestResult({ contest_id: this.state.contestId, category: 2, mode: this.mode, user_id: e.p.userId, rank: e.p.rank,
          result, count: e.count, score: e.count + (result === 'win' ? 10 : 0), duration: e.p.duration, speed: e.p.speed });
        e.p.winCount = S.contestRecord(e.p.userId).win_count;
      } else if (this.bot && e.key === this.bot.key && result === 'win') {
        S.botWins.set(this.bot.name, (S.botWins.get(this.bot.name) || 0) + 1);
        e.p.winCount = S.botWins.get(this.bot.name);
      }
    }
    this.broadcast('endContest', { contestId: this.state.contestId,
      results: order.map((e) => ({ sessionId: e.key, userId: e.p.userId, rank: e.p.rank, result: e.result, count: e.count })) }, { afterNextPatch: true });
    this.clock.setTimeout(() => this.disconnect(), 120000);
  }

  onLeave(client) {
    const key = client.sessionId, st = this.state.roomStatus;
    if (st === WAITING) {
      if (this.botWait) this.botWait.clear();
      this.state.players.delete(key);
    } else if (st === MATCHED) {
      // The contest cannot start any more: tell whoever is left and close the room.
      if (this.startTimer) this.startTimer.clear();
      this.state.players.delete(key);
      this.broadcast('roomDissolve', { reason: 'opponent_left' }, { afterNextPatch: true });
      this.clock.setTimeout(() => this.disconnect(), 500);
    } else if (st === PLAYING) {
      this.left.add(key);
      this.end();
    }
  }
}

module.exports = { PKRoom };
