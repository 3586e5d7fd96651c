import {load} from 'assets://js/lib/cheerio.min.js';
import _ from 'assets://js/lib/lodash.min.js';
import jp from 'assets://js/lib/jsonpath.min.js';
import {Uri} from 'assets://js/lib/uri.min.js';
import {CryptoJS} from 'assets://js/lib/crypto-js.js';
import utils from 'assets://js/lib/utils.js';
import http from 'assets://js/lib/http.js';
let host = '', ext = '';
export async function init(cfg) { ext = cfg; host = new Uri(import.meta.url || '').host(); }
export async function home(filter) {
  const data = JSON.parse(http.request(joinUrl(BASE(), '/home.json')));
  return JSON.stringify({class: jp.query(data, '$.class[*]'), ext, md5: CryptoJS.MD5('a').toString(), u: utils.md5X('a')});
}
function BASE() { return 'BASE_URL'; }
export async function homeVod() {
  const data = JSON.parse(req(BASE() + '/home.json').content);
  return {list: jp.query(data, '$.data.items[*]').map(i => ({vod_id: i.id, vod_name: i.n}))};
}
export async function category(tid, pg, filter, extend) {
  const $ = load(request(BASE() + '/list.html'));
  const list = $('li.v').map((i, el) => ({vod_id: $(el).find('a').attr('href'), vod_name: $(el).find('a').attr('title'),
      vod_pic: $(el).find('img').attr('data-src'), vod_remarks: $(el).find('.note').text()})).get();
  const cells = $('tr.row').find('td').map((i, el) => $(el).text()).get();
  return JSON.stringify({page: pg, tid, list: _.uniqBy(list, 'vod_id'), cells, n: $('li.v').length, filtered: $('li.v').filter('.v').length});
}
export async function detail(id) {
  const html = request(joinUrl(BASE(), id));
  const lines = pdfa(html, '.lines&&a').map(a => pdfh(a, 'a&&Text') + '$' + pd(a, 'a&&href', BASE()));
  return JSON.stringify({list: [{vod_id: id, vod_name: pdfh(html, 'h1&&Text'), vod_content: pdfh(html, '.desc&&Text'),
      vod_play_from: 'line1', vod_play_url: lines.join('#')}]});
}
export async function search(wd, quick, pg) {
  await new Promise(r => setTimeout(r, 20));
  const html = request(BASE() + '/search?wd=' + encodeURIComponent(wd));
  return JSON.stringify({list: pdfa(html, 'li.v').map(li => ({vod_id: pdfh(li, 'a&&href'), vod_name: pdfh(li, 'a&&title')}))});
}
export async function play(flag, id, flags) { return JSON.stringify({parse: 0, url: id, local: local.get('esm', 'k') || (local.set('esm','k','v1'), 'set')}); }
