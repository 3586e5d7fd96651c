'use strict';
// Worker thread of one DRPY source: loads the rule into its own context and answers calls.
const { parentPort, workerData } = require('worker_threads');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const vm = require('vm');
const createHttp = require('./drpy-http.cjs');
const { checkResult } = require('./drpy-schema.cjs');

const manifest = workerData.manifest;
const http = createHttp(workerData.port, workerData.signal, {
    headers: manifest.headers,
    timeout: manifest.requestTimeoutMs
});
const logs = [];
const context = vm.createContext({
    URL, URLSearchParams, TextEncoder, TextDecoder, console,
    request: http.request,
    fetch: http.request,
    req: (url, options) => http.raw(url, options),
    post: http.post,
    log: (...args) => { if (logs.push(args.join(' ')) > 50) logs.shift(); },
    md5: (text) => crypto.createHash('md5').update(String(text)).digest('hex'),
    base64Encode: (text) => Buffer.from(String(text)).toString('base64'),
    base64Decode: (text) => Buffer.from(String(text), 'base64').toString(),
    local: (() => {
        const store = new Map();
        return {
            get: (scope, key, fallback) => store.has(scope + '\0' + key) ? store.get(scope + '\0' + key) : fallback || '',
            set: (scope, key, value) => { store.set(scope + '\0' + key, String(value)); },
            delete: (scope, key) => { store.delete(scope + '\0' + key); }
        };
    })()
});
context.print = context.log;
for (const name of ['drpy-dependencies.js', 'drpy-core.js'])
    vm.runInContext(fs.readFileSync(path.join(__dirname, name), 'utf8'), context, { filename: name });

let ready = null;
function code(error) {
    if (error && typeof error.code === 'string' && error.code.startsWith('drpy_')) return error.code;
    return http.lastError() || 'drpy_source_failed';
}

parentPort.on('message', (call) => {
    http.reset();
    let answer;
    try {
        if (!ready) {
            context.__drpy.init(manifest.rule, manifest.origin);
            ready = true;
        }
        const value = context.__drpy[call.method](...call.args);
        answer = { seq: call.seq, result: checkResult(call.method, JSON.parse(JSON.stringify(value))) };
    } catch (error) {
        answer = { seq: call.seq, error: code(error), message: String(error && error.message || error) };
    }
    parentPort.postMessage(answer);
});
