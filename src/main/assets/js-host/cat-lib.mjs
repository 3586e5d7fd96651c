// Stands in for a source's cat.js / uri.js: the Uri class and the cat-style helpers (req, local,
// md5X, base64, Crypto, load, _) as module exports.
import cheerio from 'assets://js-host/cheerio-bridge.mjs';
import _ from 'assets://js-host/lodash-shim.mjs';

const g = globalThis;
const PATTERN = /^(?:([a-zA-Z][\w+.-]*):)?(?:\/\/(?:([^@/?#]*)@)?([^:/?#]*)(?::(\d*))?)?([^?#]*)(?:\?([^#]*))?(?:#(.*))?$/;

/** An address split into scheme, user info, host, port, path, query and fragment. */
export class Uri {
    constructor(address) {
        const match = PATTERN.exec(String(address == null ? '' : address)) || [];
        this._scheme = match[1] || '';
        this._userInfo = match[2] || '';
        this._host = match[3] || '';
        this._port = match[4] ? Number(match[4]) : -1;
        this._path = match[5] || '';
        this._query = match[6] === undefined ? '' : match[6];
        this._fragment = match[7] === undefined ? '' : match[7];
    }

    static parse(address) { return new Uri(address); }

    scheme() { return this._scheme; }
    userInfo() { return this._userInfo; }
    host() { return this._host; }
    port() { return this._port; }
    path() { return this._path; }
    query() { return this._query; }
    fragment() { return this._fragment; }
    segments() { return this._path.split('/').filter(part => part !== ''); }
    lastPathSegment() { const parts = this.segments(); return parts.length ? parts[parts.length - 1] : ''; }

    /** All values of the query parameter name, decoded; queryParameter gives the first or null. */
    queryParameters(name) {
        return this._query.split('&').filter(Boolean).map(pair => pair.split('=')).filter(pair =>
                decodeURIComponent(pair[0].replace(/\+/g, ' ')) === name)
                .map(pair => decodeURIComponent((pair.slice(1).join('=')).replace(/\+/g, ' ')));
    }
    queryParameter(name) { const values = this.queryParameters(name); return values.length ? values[0] : null; }
    getQueryParameter(name) { return this.queryParameter(name); }

    resolve(reference) { return new Uri(g.joinUrl(this.toString(), reference)); }

    toString() {
        let text = this._scheme ? this._scheme + ':' : '';
        if (this._host || this._scheme === 'file') {
            text += '//' + (this._userInfo ? this._userInfo + '@' : '') + this._host
                    + (this._port >= 0 ? ':' + this._port : '');
        }
        text += this._path;
        if (this._query) text += '?' + this._query;
        if (this._fragment) text += '#' + this._fragment;
        return text;
    }
}

export const req = (url, options) => g.req(url, options);
export const local = g.local;
export const md5X = text => g.md5X(text);
export const base64Encode = text => g.base64Encode(text);
export const base64Decode = text => g.base64Decode(text);
export const joinUrl = (base, url) => g.joinUrl(base, url);
export const load = html => cheerio.load(html);
export const Crypto = g.CryptoJS;
export {_};

export default {Uri, req, local, md5X, base64Encode, base64Decode, joinUrl, load, Crypto, _};
