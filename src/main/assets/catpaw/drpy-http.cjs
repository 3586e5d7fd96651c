'use strict';
// Synchronous HTTP for DRPY rules inside the worker: the host thread runs the request through
// fetch.cjs and wakes this thread when the answer is on the port.
const { receiveMessageOnPort } = require('worker_threads');

module.exports = function createHttp(port, signal, defaults) {
    const flag = new Int32Array(signal);
    let lastError = null;

    function send(url, options) {
        options = options || {};
        const headers = Object.assign({}, options.headers || {});
        for (const [name, value] of Object.entries(defaults.headers || {})) {
            if (!Object.keys(headers).some((key) => key.toLowerCase() === name.toLowerCase()))
                headers[name] = value;
        }
        let body = options.body != null ? options.body : options.data;
        if (body != null && typeof body === 'object') {
            if (options.postType === 'form' || options.postType === 'form-data') {
                body = new URLSearchParams(body).toString();
                headers['Content-Type'] = headers['Content-Type'] || 'application/x-www-form-urlencoded';
            } else {
                body = JSON.stringify(body);
                headers['Content-Type'] = headers['Content-Type'] || 'application/json';
            }
        }
        const timeout = Math.min(Number(options.timeout) || defaults.timeout, 15000);
        Atomics.store(flag, 0, 0);
        port.postMessage({
            url: String(url),
            method: options.method || (body != null ? 'POST' : 'GET'),
            headers,
            body: body == null ? null : String(body),
            timeout,
            encoding: options.buffer === 2 ? 'base64' : options.encoding || defaults.encoding,
            redirects: options.redirect === false || options.redirect === 0 ? 0 : 5
        });
        Atomics.wait(flag, 0, 0, timeout * 6 + 5000);
        const message = receiveMessageOnPort(port);
        if (!message) {
            lastError = 'drpy_http_timeout';
            throw Object.assign(new Error('drpy_http_timeout'), { code: lastError });
        }
        const answer = message.message;
        if (answer.error) {
            lastError = answer.error;
            throw Object.assign(new Error(answer.error), { code: answer.error });
        }
        return answer;
    }

    // request(url, options) gives the body text; withHeaders asks for {status, headers, body}.
    function request(url, options) {
        const answer = send(url, options);
        if (options && options.withHeaders) return JSON.stringify(Object.assign(
            { status: answer.status, body: answer.body, url: answer.url }, answer.headers));
        return answer.body;
    }

    return {
        request,
        post: (url, options) => request(url, Object.assign({ method: 'POST' }, options)),
        raw: send,
        lastError: () => lastError,
        reset: () => { lastError = null; }
    };
};
