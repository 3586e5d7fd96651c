'use strict';
// CatPaw host: serves imported CatPaw bundles, DRPY rules and guard ports on 127.0.0.1.
// Started by NodeRuntime as: host.cjs <root> <ready.json>; publishes {port, secret} in ready.json.
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const { EventEmitter } = require('events');
const { Worker, MessageChannel } = require('worker_threads');
const fetcher = require('./fetch.cjs');
const { checkCall } = require('./drpy-schema.cjs');

const root = process.argv[2] || __dirname;
const readyFile = process.argv[3] || path.join(root, 'ready.json');
const secret = crypto.randomBytes(32).toString('hex');
const ID = /^[a-f0-9]{64}$/;
const CALL_TIMEOUT = 40000;
let port = 0;

function send(res, status, value, type) {
    const body = Buffer.from(typeof value === 'string' ? value : JSON.stringify(value));
    res.writeHead(status, {
        'Content-Type': type || 'application/json; charset=utf-8',
        'Content-Length': body.length,
        'Cache-Control': 'no-store'
    });
    res.end(body);
}

function readBody(req, limit) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        let size = 0;
        req.on('data', (chunk) => {
            size += chunk.length;
            if (size > limit) { reject(Object.assign(new Error('too large'), { status: 413 })); req.destroy(); }
            else chunks.push(chunk);
        });
        req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
        req.on('error', reject);
    });
}

async function readJson(req, limit) {
    try {
        return JSON.parse(await readBody(req, limit));
    } catch (error) {
        throw Object.assign(new Error('bad json'), { status: error.status || 400 });
    }
}

// ---- DRPY sources: one worker thread per installed rule ----
const drpy = new Map();

function drpyWorker(id) {
    let source = drpy.get(id);
    if (source) return source;
    const manifest = JSON.parse(fs.readFileSync(path.join(root, id, 'drpy.json'), 'utf8'));
    const channel = new MessageChannel();
    const signal = new SharedArrayBuffer(4);
    const flag = new Int32Array(signal);
    const worker = new Worker(path.join(root, 'drpy-worker.cjs'), {
        workerData: { manifest, port: channel.port2, signal },
        transferList: [channel.port2],
        resourceLimits: { maxOldGenerationSizeMb: 256, stackSizeMb: 4 }
    });
    source = { worker, pending: new Map(), seq: 0, channel };
    // The worker waits on the signal while this thread makes its HTTP requests.
    channel.port1.on('message', async (request) => {
        let answer;
        try {
            const response = await fetcher.request(Object.assign({ maxBytes: 8 * 1024 * 1024 }, request));
            answer = { status: response.status, url: response.url, headers: response.headers, body: response.body };
        } catch (error) {
            answer = { error: error.code && String(error.code).startsWith('drpy_') ? error.code : 'drpy_http_request' };
        }
        channel.port1.postMessage(answer);
        Atomics.store(flag, 0, 1);
        Atomics.notify(flag, 0);
    });
    worker.on('message', (answer) => {
        const call = source.pending.get(answer.seq);
        if (!call) return;
        source.pending.delete(answer.seq);
        clearTimeout(call.timer);
        call.done(answer);
    });
    const fail = (code) => {
        for (const call of source.pending.values()) { clearTimeout(call.timer); call.done({ error: code }); }
        source.pending.clear();
        if (drpy.get(id) === source) drpy.delete(id);
        channel.port1.close();
    };
    worker.on('error', () => fail('drpy_host_error'));
    worker.on('exit', () => fail('drpy_host_error'));
    source.fail = fail;
    drpy.set(id, source);
    return source;
}

function drpyCall(id, body) {
    const source = drpyWorker(id);
    return new Promise((resolve) => {
        const seq = ++source.seq;
        const timer = setTimeout(() => {
            source.fail('drpy_execution_timeout');
            source.worker.terminate();
        }, CALL_TIMEOUT);
        source.pending.set(seq, { timer, done: resolve });
        source.worker.postMessage({ seq, method: body.method, args: body.args });
    });
}

function releaseDrpy(id) {
    const source = drpy.get(id);
    if (!source) return;
    drpy.delete(id);
    source.fail('drpy_host_error');
    source.worker.terminate();
}

async function serveDrpy(id, rest, req, res) {
    if (rest === '/_release' && req.method === 'POST') { releaseDrpy(id); return send(res, 200, {}); }
    if (rest === '/proxy') return send(res, 422, { error: 'drpy_local_proxy_not_supported' });
    if (rest !== '/api/drpy' || req.method !== 'POST') return send(res, 404, { error: 'not_found' });
    const body = await readJson(req, 4 * 1024 * 1024);
    if (checkCall(body)) return send(res, 400, { error: 'bad_request' });
    const answer = await drpyCall(id, body);
    if (answer.error) return send(res, 422, { error: answer.error });
    return send(res, 200, answer.result);
}

// ---- CatPaw bundles: index.cjs gets its server through catServerFactory ----
const bundles = new Map();
let loading = Promise.resolve();

class BundleServer extends EventEmitter {
    constructor(handler) { super(); this.handler = handler; this.listening = false; }
    listen(...args) {
        const callback = args.find((arg) => typeof arg === 'function');
        this.listening = true;
        process.nextTick(() => { this.emit('listening'); if (callback) callback(); });
        return this;
    }
    address() { return { address: '127.0.0.1', family: 'IPv4', port }; }
    close(callback) { this.listening = false; process.nextTick(() => { this.emit('close'); if (callback) callback(); }); return this; }
    setTimeout() { return this; }
    ref() { return this; }
    unref() { return this; }
}

function bundleConfig(id) {
    try {
        return JSON.parse(fs.readFileSync(path.join(root, id, 'config.json'), 'utf8'));
    } catch (error) {
        return {};
    }
}

function loadBundle(id) {
    if (bundles.has(id)) return bundles.get(id);
    const entry = { id, server: null, error: null };
    entry.ready = loading = loading.then(() => new Promise((resolve) => {
        let settled = false;
        const finish = () => { if (!settled) { settled = true; clearTimeout(timer); resolve(entry); } };
        const timer = setTimeout(() => { entry.error = entry.error || 'no server'; finish(); }, 10000);
        globalThis.catServerFactory = (handler) => {
            entry.server = new BundleServer(handler);
            finish();
            return entry.server;
        };
        globalThis.catDartServerPort = () => port;
        try {
            const file = path.join(root, id, 'index.cjs');
            const exported = require(file);
            const start = exported && (exported.start || (exported.default && exported.default.start));
            if (typeof start === 'function') {
                Promise.resolve(start(bundleConfig(id))).catch((error) => { entry.error = String(error); finish(); });
            }
        } catch (error) {
            entry.error = String(error && error.stack || error);
            finish();
        }
    }));
    bundles.set(id, entry);
    return entry.ready;
}

const settings = new Map();

async function serveBundle(id, rest, req, res) {
    if (rest === '/_release' && req.method === 'POST') return send(res, 200, {});
    if (rest === '/_manage' && req.method === 'POST') {
        const token = crypto.randomBytes(32).toString('hex');
        settings.set(token, id);
        return send(res, 200, { url: 'http://127.0.0.1:' + port + '/authorize/' + token });
    }
    const entry = await loadBundle(id);
    if (!entry.server) return send(res, 502, { error: 'bundle_failed', message: entry.error });
    req.url = rest || '/';
    req.headers['x-catpaw-base'] = 'http://127.0.0.1:' + port + '/' + secret + '/' + id;
    entry.server.handler(req, res);
}

// The settings page of one bundle: shows what the host reports and edits config.json.
async function serveSettings(token, req, res) {
    const id = settings.get(token);
    if (!id) return send(res, 404, 'Not found', 'text/plain; charset=utf-8');
    let notice = '';
    if (req.method === 'POST') {
        const form = new URLSearchParams(await readBody(req, 256 * 1024));
        try {
            const value = JSON.parse(form.get('config') || '{}');
            if (value === null || typeof value !== 'object' || Array.isArray(value)) throw new Error('object');
            fs.writeFileSync(path.join(root, id, 'config.json'), JSON.stringify(value, null, 2));
            notice = '已保存，重新打开应用后生效';
        } catch (error) {
            notice = '配置不是有效的 JSON 对象';
        }
    }
    const entry = bundles.get(id);
    const state = !entry ? '未启动' : entry.server ? '运行中' : '启动失败：' + entry.error;
    const escape = (text) => String(text).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c]);
    send(res, 200, '<!doctype html><html><head><meta charset="utf-8">'
        + '<meta name="viewport" content="width=device-width,initial-scale=1"><title>CatPaw</title>'
        + '<style>body{background:#101013;color:#eee;font:15px sans-serif;padding:16px}'
        + 'textarea{width:100%;height:50vh;background:#1c1c21;color:#eee}</style></head><body>'
        + '<h3>CatPaw 本机配置</h3><p>服务包：' + id.slice(0, 12) + '</p><p>状态：' + escape(state) + '</p>'
        + (notice ? '<p>' + escape(notice) + '</p>' : '')
        + '<form method="post"><textarea name="config">' + escape(JSON.stringify(bundleConfig(id), null, 2))
        + '</textarea><p><button type="submit">保存</button></p></form></body></html>',
        'text/html; charset=utf-8');
}

// ---- Guarded plugins ported to DRPY rules ----
let bootstrapping = false;

function t4Rule(api) {
    const rule = {
        title: 'T4',
        host: api,
        url: '?ac=detail&t=fyclass&pg=fypage',
        detailUrl: '?ac=detail&ids=fyid',
        searchUrl: '?wd=**&pg=fypage',
        class_parse: 'js:var o=JSON.parse(request(HOST));CLASSES=o.class||[];FILTERS=o.filters;',
        推荐: 'js:VODS=JSON.parse(request(HOST)).list||[];',
        一级: 'js:VODS=JSON.parse(request(input)).list||[];',
        二级: 'js:VOD=(JSON.parse(request(input)).list||[])[0]||{};',
        搜索: 'js:VODS=JSON.parse(request(input)).list||[];',
        lazy: 'js:input=JSON.parse(request(urljoin(HOST,"?play="+encodeURIComponent(input)+"&flag="+encodeURIComponent(flag))));'
    };
    return 'var rule = ' + JSON.stringify(rule, null, 1) + ';\n';
}

// Reviewed adapters: each makes a rule and its origin from the artifact and the extension.
const ADAPTERS = {
    't4-v1': (artifact, extension) => {
        let api = extension.trim();
        if (api.startsWith('{')) {
            const value = JSON.parse(api);
            api = String(value.api || value.url || value.siteUrl || '');
        }
        const url = new URL(api);
        if (url.protocol !== 'http:' && url.protocol !== 'https:' || url.username || url.password) return null;
        url.hash = '';
        return { rule: t4Rule(url.toString()), origin: url.toString() };
    }
};

async function bootstrap(req, res) {
    const body = await readJson(req, 64 * 1024);
    if (!body || body.version !== 1 || typeof body.adapter !== 'string'
            || !ID.test(String(body.artifactHash))
            || body.extension != null && typeof body.extension !== 'string')
        return send(res, 400, { error: 'bad_request' });
    if (bootstrapping) return send(res, 429, { error: 'bootstrap_busy' });
    bootstrapping = true;
    try {
        const file = path.join(root, 'imports', body.artifactHash + '.jar');
        const artifact = fs.readFileSync(file);
        if (crypto.createHash('sha256').update(artifact).digest('hex') !== body.artifactHash
                || artifact.readUInt32LE(0) !== 0x04034b50)
            return send(res, 422, { error: 'guard_artifact_unsupported' });
        const adapter = ADAPTERS[body.adapter];
        let ported = null;
        try {
            ported = adapter ? adapter(artifact, body.extension || '') : null;
        } catch (error) {
            ported = null;
        }
        if (!ported) return send(res, 422, { error: 'guard_artifact_unsupported' });
        return send(res, 200, { version: 1, rule: ported.rule, origin: ported.origin });
    } finally {
        bootstrapping = false;
    }
}

async function route(req, res) {
    const url = new URL(req.url, 'http://127.0.0.1');
    const parts = url.pathname.split('/');
    if (parts[1] === 'authorize' && ID.test(parts[2] || '')) return serveSettings(parts[2], req, res);
    if (parts[1] !== secret) return send(res, 404, { error: 'not_found' });
    if (parts[2] === '_port-bootstrap' && parts.length === 3 && req.method === 'POST') return bootstrap(req, res);
    const id = parts[2] || '';
    if (!ID.test(id) || parts.includes('..')) return send(res, 404, { error: 'not_found' });
    const rest = '/' + parts.slice(3).join('/') + url.search;
    const directory = path.join(root, id);
    if (fs.existsSync(path.join(directory, 'drpy.json'))) return serveDrpy(id, url.pathname.slice(secret.length + id.length + 2), req, res);
    if (fs.existsSync(path.join(directory, 'index.cjs'))) return serveBundle(id, rest, req, res);
    return send(res, 404, { error: 'not_found' });
}

const server = http.createServer((req, res) => {
    route(req, res).catch((error) => {
        if (!res.headersSent) send(res, error.status || 500, { error: 'host_error' });
        else res.destroy();
    });
});
server.listen(0, '127.0.0.1', () => {
    port = server.address().port;
    const temporary = readyFile + '.tmp';
    fs.writeFileSync(temporary, JSON.stringify({ port, secret }));
    fs.renameSync(temporary, readyFile);
});
process.on('uncaughtException', (error) => { console.error('catpaw host:', error && error.stack || error); });
