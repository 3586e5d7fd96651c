'use strict';
// Shapes of the DRPY calls that DrpyEngine posts and of the answers it reads.
const isString = (value) => typeof value === 'string';
const isBool = (value) => typeof value === 'boolean';
const isPage = (value) => Number.isInteger(value) && value > 0 && value < 1e6;
const isStrings = (value) => value !== null && typeof value === 'object' && !Array.isArray(value)
    && Object.values(value).every(isString);

const CALLS = {
    home: (args) => args.length === 1 && isBool(args[0]),
    homeVod: (args) => args.length === 0,
    category: (args) => args.length === 4 && isString(args[0]) && isPage(args[1])
        && isBool(args[2]) && isStrings(args[3]),
    detail: (args) => args.length === 1 && isString(args[0]) && args[0].length > 0,
    search: (args) => args.length === 3 && isString(args[0]) && isBool(args[1]) && isPage(args[2]),
    play: (args) => args.length === 3 && isString(args[0]) && isString(args[1]) && Array.isArray(args[2])
};

// Returns null for a valid call, else the reason.
function checkCall(body) {
    if (body === null || typeof body !== 'object' || body.version !== 1) return 'version';
    if (!Object.prototype.hasOwnProperty.call(CALLS, body.method)) return 'method';
    if (!Array.isArray(body.args) || !CALLS[body.method](body.args)) return 'args';
    return null;
}

const text = (value) => value == null ? '' : String(value);

function video(item) {
    const out = {};
    for (const [key, value] of Object.entries(item || {}))
        out[key] = typeof value === 'object' && value !== null ? value : text(value);
    out.vod_id = text(item && item.vod_id);
    out.vod_name = text(item && item.vod_name);
    return out;
}

// Normalises an answer to the CMS shape of its method; throws drpy_result when it has none.
function checkResult(method, value) {
    if (value === null || typeof value !== 'object' || Array.isArray(value))
        throw Object.assign(new Error('drpy_result'), { code: 'drpy_result' });
    if (method === 'play') {
        if (!isString(value.url)) throw Object.assign(new Error('drpy_result'), { code: 'drpy_result' });
        return value;
    }
    const out = Object.assign({}, value);
    out.list = Array.isArray(value.list) ? value.list.map(video) : [];
    if (method === 'home') out.class = Array.isArray(value.class) ? value.class.map((item) => ({
        type_id: text(item.type_id), type_name: text(item.type_name)
    })) : [];
    if (method === 'category') {
        out.page = Number(value.page) || 1;
        out.pagecount = Number(value.pagecount) || (out.list.length ? out.page + 1 : out.page);
        out.limit = Number(value.limit) || out.list.length;
        out.total = Number(value.total) || out.pagecount * out.limit;
    }
    return out;
}

module.exports = { checkCall, checkResult };
