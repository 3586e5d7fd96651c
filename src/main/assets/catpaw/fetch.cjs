'use strict';
// HTTP client of the CatPaw host: one request with timeout, redirects, size cap and decoding.
// Failures carry a drpy_http_* code that CatPawHost maps to a message.
const http = require('http');
const https = require('https');
const zlib = require('zlib');

const METHODS = new Set(['GET', 'POST', 'PUT', 'DELETE', 'HEAD', 'PATCH', 'OPTIONS']);

function fail(code, message) {
    const error = new Error(message || code);
    error.code = code;
    return error;
}

function charset(contentType, fallback) {
    const match = /charset\s*=\s*"?([\w-]+)/i.exec(contentType || '');
    return (fallback || (match && match[1]) || 'utf-8').toLowerCase();
}

function decode(buffer, encoding) {
    if (encoding === 'buffer') return buffer;
    if (encoding === 'base64') return buffer.toString('base64');
    try {
        return new TextDecoder(encoding).decode(buffer);
    } catch (error) {
        throw fail('drpy_http_encoding', String(encoding));
    }
}

function once(options) {
    return new Promise((resolve, reject) => {
        const url = options.url;
        const client = url.protocol === 'https:' ? https : http;
        const request = client.request(url, {
            method: options.method,
            headers: options.headers,
            timeout: options.timeout,
            rejectUnauthorized: false
        }, (response) => {
            let stream = response;
            const coding = String(response.headers['content-encoding'] || '').toLowerCase();
            if (coding === 'gzip' || coding === 'x-gzip') stream = response.pipe(zlib.createGunzip());
            else if (coding === 'deflate') stream = response.pipe(zlib.createInflate());
            else if (coding === 'br') stream = response.pipe(zlib.createBrotliDecompress());
            const chunks = [];
            let size = 0;
            stream.on('data', (chunk) => {
                size += chunk.length;
                if (size > options.maxBytes) {
                    request.destroy();
                    reject(fail('drpy_http_response_too_large'));
                } else chunks.push(chunk);
            });
            stream.on('end', () => resolve({ response, body: Buffer.concat(chunks) }));
            stream.on('error', () => reject(fail('drpy_http_response_failed')));
            response.on('aborted', () => reject(fail('drpy_http_response_failed')));
        });
        request.on('timeout', () => request.destroy(fail('drpy_http_timeout')));
        request.on('error', (error) => reject(error.code && String(error.code).startsWith('drpy_')
            ? error : fail('drpy_http_connection_failed', error.message)));
        if (options.body) request.write(options.body);
        request.end();
    });
}

// options: url, method, headers, body (string or Buffer), timeout (ms), maxBytes, redirects,
// encoding (text encoding, 'base64' or 'buffer'). Resolves {status, url, headers, body}.
async function request(options) {
    let url;
    try {
        url = new URL(String(options.url));
    } catch (error) {
        throw fail('drpy_http_request', 'invalid url');
    }
    if (url.protocol !== 'http:' && url.protocol !== 'https:') throw fail('drpy_http_protocol');
    let method = String(options.method || 'GET').toUpperCase();
    if (!METHODS.has(method)) throw fail('drpy_http_method');
    const headers = {};
    for (const [name, value] of Object.entries(options.headers || {})) {
        if (typeof value !== 'string' || /[\r\n\0]/.test(value)
                || !/^[!#$%&'*+.^_`|~0-9A-Za-z-]+$/.test(name)) throw fail('drpy_http_headers');
        headers[name] = value;
    }
    let body = options.body == null ? null : Buffer.from(options.body);
    if (body && body.length > 4 * 1024 * 1024) throw fail('drpy_http_body_too_large');
    const limit = options.redirects == null ? 5 : options.redirects;
    for (let hop = 0; ; hop++) {
        const { response, body: data } = await once({
            url, method, headers, body,
            timeout: options.timeout || 10000,
            maxBytes: options.maxBytes || 8 * 1024 * 1024
        });
        const location = response.headers.location;
        if ([301, 302, 303, 307, 308].includes(response.statusCode) && location && limit > 0) {
            if (hop >= limit) throw fail('drpy_http_redirect_limit');
            let next;
            try {
                next = new URL(location, url);
            } catch (error) {
                throw fail('drpy_http_redirect');
            }
            if (next.protocol !== 'http:' && next.protocol !== 'https:') throw fail('drpy_http_redirect');
            if (next.username || next.password) throw fail('drpy_redirect_credentials');
            if (response.statusCode === 303 || (response.statusCode < 307 && method === 'POST')) {
                method = 'GET';
                body = null;
                for (const name of Object.keys(headers))
                    if (/^content-(type|length)$/i.test(name)) delete headers[name];
            }
            url = next;
            continue;
        }
        return {
            status: response.statusCode,
            url: url.toString(),
            headers: response.headers,
            body: decode(data, options.encoding
                || charset(response.headers['content-type']))
        };
    }
}

module.exports = { request, fail };
