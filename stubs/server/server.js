// Stand-in for the app's backend: the entry point. Starts the HTTP API (env API_PORT, default 8787)
// and the PK game server (Colyseus, env MATCH_PORT, default 2567) in one process, all in memory. Only when env
// PICTURE_PORT is set (the start sets 443), also the picture host's https (pictures.js), with the PKCS12 certificate
// in env PICTURE_PFX (passphrase stand-in).
'use strict';
const fs = require('fs');
const http = require('http');
const https = require('https');
const { Server } = require('@colyseus/core');
const { WebSocketTransport } = require('@colyseus/ws-transport');
const api = require('./api');
const pictures = require('./pictures');
const { PKRoom } = require('./pk-room');

const HOST = '127.0.0.1';
const port = (name, def) => (process.env[name] === undefined || process.env[name] === '' ? def : Number(process.env[name]));

async function main() {
  const apiServer = http.createServer(api.handle);
  await new Promise((ok, ko) => { apiServer.once('error', ko); apiServer.listen(port('API_PORT', 8787), HOST, ok); });
  const apiPort = apiServer.address().port;
  api.setPublicPort(apiPort);

  const game = new Server({ transport: new WebSocketTransport(), greet: false });
  game.define('mobile_pk_room', PKRoom);
  game.define('mobile_private_pk_room', PKRoom, { privateRoom: true });
  await game.listen(port('MATCH_PORT', 2567), HOST);
  const matchPort = game.transport.server.address().port;
  game.onShutdown(() => new Promise((ok) => apiServer.close(() => ok())));

  let picture = '';
  if (process.env.PICTURE_PORT) {
    const pictureServer = https.createServer({ pfx: fs.readFileSync(process.env.PICTURE_PFX), passphrase: 'stand-in' }, pictures.handle);
    try {
      await new Promise((ok, ko) => { pictureServer.once('error', ko); pictureServer.listen(port('PICTURE_PORT', 443), HOST, ok); });
      picture = ` picture=${pictureServer.address().port}`;
    } catch (e) { console.error(`picture host not started: ${e.message}`); }  // e.g. 443 held by another start
  }

  console.log(`stand-in ready api=${apiPort} match=${matchPort}${picture}`);
}

main().catch((e) => { console.error(`stand-in failed to start: ${e.message}`); process.exit(1); });
