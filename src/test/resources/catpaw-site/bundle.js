// A CatPaw server bundle: catServerFactory/catDartServerPort come from the host.
const http = require('http');
const SITE = 'BASE_URL';
function get(u) {
  return new Promise((ok, no) => http.get(u, r => { let s = ''; r.on('data', c => s += c); r.on('end', () => ok(JSON.parse(s))); }).on('error', no));
}
exports.start = async (config) => {
  const port = globalThis.catDartServerPort();
  globalThis.catServerFactory(async (req, res) => {
    const base = req.headers['x-catpaw-base'];
    const u = new URL(req.url, 'http://x');
    let out;
    if (u.pathname === '/t4') out = {sites: [{key: 'demo', name: 'Demo', type: 4, api: base + '/api/demo'}]};
    else {
      const d = await get(SITE + '/vod.json');
      const list = d.items.filter(i => !u.searchParams.get('ids') || i.id === u.searchParams.get('ids'))
          .map(i => ({vod_id: i.id, vod_name: i.title, type_name: u.searchParams.get('t'), vod_play_from: 'p', vod_play_url: i.eps.join('$')}));
      out = u.searchParams.get('play') ? {parse: 0, url: SITE + u.searchParams.get('play')} : {page: 1, pagecount: 1, list};
    }
    res.setHeader('Content-Type', 'application/json');
    res.end(JSON.stringify(out));
  }).listen(port);
};
