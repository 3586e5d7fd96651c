// Host bootstrap for site scripts: settles one spider call at a time and gives scripts their usual
// helpers (req, local, pdfh/pdfa, joinUrl, base64, md5, sleep, timers, console) over the
// __host* callbacks that JsEngine binds before this file runs.
(function (g) {
    'use strict';
    const define = (name, value) => Object.defineProperty(g, name,
            {value, writable: true, configurable: true, enumerable: false});

    // ------------------------------------------------------------ call settling
    // __movieBeginCall starts the call; the engine then runs pending jobs, and __movieFinishCall
    // reads the outcome. Strings pass through, other values come back as JSON text.
    let current = null;
    define('__movieBeginCall', function (start) {
        const state = {done: false, failed: false, value: undefined, error: undefined};
        current = state;
        const settle = (failed, result) => {
            state.done = true;
            state.failed = failed;
            if (failed) state.error = result; else state.value = result;
        };
        try {
            Promise.resolve(start()).then(value => settle(false, value), error => settle(true, error));
        } catch (error) {
            settle(true, error);
        }
    });
    define('__movieFinishCall', function () {
        const state = current;
        current = null;
        if (!state) throw new Error('No script call was started');
        if (!state.done) throw new Error('Script call did not finish (an awaited value never settled)');
        if (state.failed) {
            const error = state.error;
            if (error instanceof Error) throw error;
            throw new Error(typeof error === 'string' ? error : JSON.stringify(error));
        }
        const value = state.value;
        if (value === undefined || value === null) return null;
        return typeof value === 'string' ? value : JSON.stringify(value);
    });

    // ------------------------------------------------------------ console
    // There is no host log; the last lines stay readable in __movieLog.
    const lines = [];
    const write = (...items) => {
        lines.push(items.map(item => typeof item === 'string' ? item : (() => {
            try { return JSON.stringify(item); } catch (error) { return String(item); }
        })()).join(' '));
        if (lines.length > 200) lines.shift();
    };
    define('__movieLog', lines);
    define('console', {log: write, info: write, warn: write, error: write, debug: write, trace: write});
    define('log', write);
    define('print', write);

    // ------------------------------------------------------------ timers
    // A timer runs as a job of the current call, after waiting out its delay on the host.
    let nextTimer = 1;
    const timers = new Map();
    define('setTimeout', function (callback, delay, ...args) {
        const id = nextTimer++;
        const due = Date.now() + Math.max(0, Number(delay) || 0);
        timers.set(id, true);
        Promise.resolve().then(() => {
            if (!timers.delete(id)) return;
            const wait = due - Date.now();
            if (wait > 0) __hostSleep(Math.min(wait, 5000));
            if (typeof callback === 'function') callback(...args);
        });
        return id;
    });
    define('clearTimeout', id => { timers.delete(id); });
    define('queueMicrotask', callback => { Promise.resolve().then(callback); });

    // ------------------------------------------------------------ text and bytes
    // Binary strings hold one byte per char, as __hostBase64 reads and writes them.
    const utf8ToBinary = text => unescape(encodeURIComponent(String(text)));
    const binaryToUtf8 = binary => {
        try { return decodeURIComponent(escape(binary)); } catch (error) { return binary; }
    };
    define('__movieUtf8ToBinary', utf8ToBinary);
    define('__movieBinaryToUtf8', binaryToUtf8);
    define('base64Encode', text => __hostBase64(utf8ToBinary(text), true));
    define('base64Decode', text => binaryToUtf8(__hostBase64(String(text), false)));
    define('md5X', text => g.CryptoJS.MD5(String(text)).toString());
    define('urlEncode', (text, charset) => __hostEncode(String(text), charset || 'UTF-8'));
    define('urlDecode', (text, charset) => __hostDecode(String(text), charset || 'UTF-8'));
    define('sleep', milliseconds => { __hostSleep(Number(milliseconds) || 0); });

    // ------------------------------------------------------------ http
    // options: method, headers, data or body (an object is sent as a form, or as JSON with
    // postType 'json'), buffer (1 byte array, 2 Base64), redirect, timeout, encoding.
    define('req', function (url, options) {
        const given = options || {};
        const sent = {};
        for (const key of Object.keys(given)) sent[key] = given[key];
        if (sent.headers == null) sent.headers = {};
        if (typeof sent.redirect === 'boolean') sent.redirect = sent.redirect ? 1 : 0;
        const payload = sent.body !== undefined ? sent.body : sent.data;
        if (payload !== null && typeof payload === 'object' && given.postType === 'json') {
            delete sent.data;
            sent.body = JSON.stringify(payload);
            const named = Object.keys(sent.headers).some(key => key.toLowerCase() === 'content-type');
            if (!named) sent.headers = Object.assign({'Content-Type': 'application/json'}, sent.headers);
        }
        delete sent.postType;
        const response = JSON.parse(__hostRequest(String(url), JSON.stringify(sent)));
        return {code: response.code, headers: response.headers, content: response.content, url: response.url};
    });
    define('request', (url, options) => g.req(url, options).content);
    define('post', (url, options) => g.req(url, Object.assign({method: 'POST'}, options || {})).content);

    // ------------------------------------------------------------ storage
    define('local', Object.freeze({
        get: (rule, key) => __hostStorage('get', String(rule), String(key)),
        set: (rule, key, value) => { __hostStorage('set', String(rule), String(key), String(value)); },
        delete: (rule, key) => { __hostStorage('delete', String(rule), String(key)); },
    }));

    // ------------------------------------------------------------ html and urls
    // Rules are CSS selectors joined by &&; the last part of a pdfh rule names Text, Html or an
    // attribute.
    define('joinUrl', (base, url) => __hostJoin(String(base || ''), String(url == null ? '' : url)));
    define('pdfh', (html, rule) => __hostHtml(String(html || ''), String(rule || ''), 'one'));
    define('pdfa', (html, rule) => JSON.parse(__hostHtml(String(html || ''), String(rule || ''), 'many')));
    define('pd', (html, rule, base) => g.joinUrl(base || '', g.pdfh(html, rule)));
})(globalThis);
