// Stands in for a source's utils.js / util.js / common.js: the host helpers as module exports.
const g = globalThis;

export const req = (url, options) => g.req(url, options);
export const request = (url, options) => g.request(url, options);
export const local = g.local;
export const md5X = text => g.md5X(text);
export const md5 = md5X;
export const base64Encode = text => g.base64Encode(text);
export const base64Decode = text => g.base64Decode(text);
export const joinUrl = (base, url) => g.joinUrl(base, url);
export const urljoin = joinUrl;
export const pdfh = (html, rule) => g.pdfh(html, rule);
export const pdfa = (html, rule) => g.pdfa(html, rule);
export const pd = (html, rule, base) => g.pd(html, rule, base);
export const sleep = milliseconds => g.sleep(milliseconds);

/** True for addresses a player opens directly (common media extensions). */
export const isVideoFormat = url => /\.(m3u8|mp4|flv|mkv|avi|mov|ts|mpd|m4a|mp3|webm)(\?|#|$)/i.test(String(url || ''));

/** Tags removed and entities &nbsp; &amp; &lt; &gt; &quot; decoded, whitespace collapsed. */
export const stripHtml = html => String(html || '').replace(/<[^>]*>/g, '')
        .replace(/&nbsp;/g, ' ').replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"')
        .replace(/&amp;/g, '&').replace(/\s+/g, ' ').trim();

export default {req, request, local, md5X, md5, base64Encode, base64Decode, joinUrl, urljoin,
    pdfh, pdfa, pd, sleep, isVideoFormat, stripHtml};
