// Stand-in for the app's picture host (https://brand.example): the two QR pictures of 联系我们, each the same
// placeholder, a black square on white as a PNG, made once (Android's decoder reads the bytes, not the name).
'use strict';
const zlib = require('zlib');

const PATHS = new Set(['/mobile-app/assets/mp/img/wechat-kefu.jpg', '/assets/img/home/home-qw.webp']);

const CRC = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
const crc32 = (buf) => { let c = ~0; for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8); return ~c >>> 0; };
function chunk(type, data) {
  const body = Buffer.concat([Buffer.from(type), data]), out = Buffer.alloc(body.length + 8);
  out.writeUInt32BE(data.length, 0);
  body.copy(out, 4);
  out.writeUInt32BE(crc32(body), body.length + 4);
  return out;
}
function png(size) {  // 8-bit greyscale, each row a filter byte then its pixels
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8;
  const rows = Buffer.alloc(size * (size + 1), 255), q = size / 4;
  for (let y = 0; y < size; y++) {
    const row = y * (size + 1);
    rows[row] = 0;
    if (y >= q && y < 3 * q) rows.fill(0, row + 1 + q, row + 1 + 3 * q);  // the middle half, black
  }
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(rows)), chunk('IEND', Buffer.alloc(0))]);
}
const PICTURE = png(200);

function handle(req, res) {
  if (req.method !== 'GET' || !PATHS.has(req.url.split('?')[0])) { res.writeHead(404); return res.end(); }
  res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': PICTURE.length });
  res.end(PICTURE);
}

module.exports = { handle };
