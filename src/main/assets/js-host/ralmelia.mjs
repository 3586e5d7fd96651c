// The 'ralmelia' module: the RalmeLia Spider base class for ES-module sources, with requests,
// proxy URLs and crypto through the host's frozen __movieRalmeliaBridge.
import CryptoJS from 'marco:ralmelia-crypto';

const bridge = globalThis.__movieRalmeliaBridge;

export const siteKey = bridge.siteKey;
export {CryptoJS};

const toBinary = bytes => {
    let text = '';
    for (let i = 0; i < bytes.length; i += 4096) {
        text += String.fromCharCode.apply(null, bytes.subarray(i, i + 4096));
    }
    return text;
};

function bodyBase64(body, headers) {
    if (body == null) return undefined;
    let binary;
    if (body instanceof ArrayBuffer) binary = toBinary(new Uint8Array(body));
    else if (ArrayBuffer.isView(body)) binary = toBinary(new Uint8Array(body.buffer, body.byteOffset, body.byteLength));
    else if (typeof body === 'object') {
        const form = /application\/x-www-form-urlencoded/i.test(headers['content-type'] || '');
        if (!form && headers['content-type'] == null) headers['content-type'] = 'application/json';
        binary = __movieUtf8ToBinary(form
                ? Object.keys(body).map(key => encodeURIComponent(key) + '=' + encodeURIComponent(body[key])).join('&')
                : JSON.stringify(body));
    } else binary = __movieUtf8ToBinary(String(body));
    return __hostBase64(binary, true);
}

/**
 * One HTTP exchange. options: method, headers, body (text, bytes or an object), redirect
 * (false stops at a 3xx), timeout and callTimeout in ms. The answer holds code, url, headers and
 * the body as bytes, with text() and json() readers.
 */
export async function request(url, options = {}) {
    const headers = {};
    for (const [key, value] of Object.entries(options.headers || {})) headers[key.toLowerCase()] = String(value);
    const sent = {
        method: String(options.method || 'GET').toUpperCase(),
        headers,
        buffer: 2,
        redirect: options.redirect === false || options.redirect === 0 ? 0 : 1,
        timeout: Math.max(1, Math.floor(Number(options.timeout) || 15000)),
        cookie: false,
    };
    const encoded = bodyBase64(options.body !== undefined ? options.body : options.data, headers);
    if (encoded !== undefined) sent.bodyBase64 = encoded;
    if (options.callTimeout != null) sent.callTimeout = Math.max(1, Math.floor(Number(options.callTimeout)));
    const result = bridge.request(String(url), sent);
    const binary = __hostBase64(result.content || '', false);
    const bytes = new Uint8Array(binary.length);
    for (let i = 0; i < binary.length; i++) bytes[i] = binary.charCodeAt(i);
    return {
        code: result.code,
        status: result.code,
        ok: result.code >= 200 && result.code < 300,
        url: result.url,
        headers: result.headers,
        body: bytes,
        text: () => __movieBinaryToUtf8(binary),
        json: () => JSON.parse(__movieBinaryToUtf8(binary)),
    };
}

/** A local proxy address carrying params (string values) back to the spider's proxy(). */
export function proxyUrl(params = {}) {
    return bridge.proxyUrl(params);
}

/**
 * Base class: a source extends it and overrides the *Content methods; the host calls the short
 * names. Defaults answer as an empty source does.
 */
export class Spider {
    constructor() {
        this.siteKey = siteKey;
        this.token = '';
    }

    async init(extend) {}
    async homeContent(filter) { return '{}'; }
    async homeVideoContent() { return '{"list":[]}'; }
    async categoryContent(tid, pg, filter, extend) { return '{"list":[]}'; }
    async detailContent(ids) { return '{"list":[]}'; }
    async playerContent(flag, id, vipFlags) { return '{}'; }
    async searchContent(key, quick, pg) { return '{"list":[]}'; }
    async action(action) { return ''; }
    async liveContent(url) { return ''; }
    async proxyLocal(params) { return null; }
    destroy() {}
    isVideoFormat(url) { return false; }
    manualVideoCheck() { return false; }
    getToken() { return this.token; }
    setToken(token) { this.token = token == null ? '' : String(token); }

    home(filter) { return this.homeContent(filter); }
    homeVod() { return this.homeVideoContent(); }
    category(tid, pg, filter, extend) { return this.categoryContent(String(tid), String(pg), filter, extend || {}); }
    detail(ids) { return this.detailContent(Array.isArray(ids) ? ids : [ids]); }
    search(key, quick, pg) { return this.searchContent(key, quick, String(pg == null ? 1 : pg)); }
    play(flag, id, vipFlags) { return this.playerContent(flag, id, vipFlags || []); }
    proxy(params) { return this.proxyLocal(params); }
}

export default {Spider, request, proxyUrl, siteKey, CryptoJS};
