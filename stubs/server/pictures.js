// Stand-in for the app's picture host (https://brand.example): the two QR pictures of 联系我们, each the same
// placeholder (placeholder-qr.png, a black square on white; Android's decoder reads the bytes, not the name).
'use strict';
const fs = require('fs');
const path = require('path');

const PATHS = new Set(['/mobile-app/assets/mp/img/wechat-kefu.jpg', '/assets/img/home/home-qw.webp']);
const PICTURE = fs.readFileSync(path.join(__dirname, 'placeholder-qr.png'));

function handle(req, res) {
  if (req.method !== 'GET' || !PATHS.has(req.url.split('?')[0])) { res.writeHead(404); return res.end(); }
  res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': PICTURE.length });
  res.end(PICTURE);
}

module.exports = { handle };
