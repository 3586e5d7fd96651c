// Stands in for a source's http.js / net.js / request.js: requests through the host's req().
const g = globalThis;

export const req = (url, options) => g.req(url, options);
export const request = (url, options) => g.req(url, options).content;
export const get = (url, options) => request(url, Object.assign({}, options, {method: 'GET'}));
export const post = (url, options) => request(url, Object.assign({}, options, {method: 'POST'}));

/** A small fetch: text bodies only; the answer offers status, ok, url, headers.get, text and json. */
export async function fetch(url, init = {}) {
    const response = g.req(url, {method: init.method || 'GET', headers: init.headers || {}, body: init.body,
        redirect: init.redirect === 'manual' ? 0 : 1, timeout: init.timeout});
    const headers = response.headers || {};
    return {
        status: response.code,
        ok: response.code >= 200 && response.code < 300,
        url: response.url,
        headers: {get: name => headers[String(name).toLowerCase()] ?? null},
        text: async () => response.content,
        json: async () => JSON.parse(response.content),
    };
}

export default {req, request, get, post, fetch};
