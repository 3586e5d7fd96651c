// DRPY rule engine: runs a rule's home, category, detail, search and play against its site.
// Evaluated in the rule's own context after drpy-dependencies.js; request() comes from the worker.
(function (global) {
    'use strict';
    var MEDIA = /\.(m3u8|mp4|m4a|mp3|flv|mkv|mov|avi|wmv|webm|mpd|ts)(\?|#|$)/i;
    global.MOBILE_UA = 'Mozilla/5.0 (Linux; Android 11; M2007J3SC Build/RKQ1.200826.002) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 Mobile Safari/537.36';
    global.PC_UA = 'Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36';
    global.UA = global.PC_UA;
    global.IOS_UA = global.MOBILE_UA;
    var rule, result;
    global.setResult = function (value) { result = value; return value; };

    function headers() {
        var out = {};
        var given = rule.headers || {};
        for (var key in given) {
            var value = String(given[key]);
            out[key] = value === 'MOBILE_UA' ? global.MOBILE_UA : value === 'PC_UA' ? global.PC_UA : value;
        }
        return out;
    }

    function get(url) {
        global.MY_URL = url;
        return global.request(url, { headers: headers(), encoding: rule.encoding });
    }

    // Runs a "js:" block with input set; the block reports through the named globals.
    function run(code, input, names) {
        global.input = input;
        global.MY_URL = typeof input === 'string' ? input : global.MY_URL;
        result = undefined;
        (0, eval)(code.replace(/^js:/, ''));
        var out = {};
        names.forEach(function (name) { out[name] = global[name]; });
        out.result = result;
        out.input = global.input;
        return out;
    }

    function isJs(value) { return typeof value === 'string' && /^js:/.test(value.trim()); }

    function absolute(link) { return global.urljoin(global.MY_URL || rule.host, link); }

    // "list;title;image;remarks;link[;content]" over the page at url.
    function listing(spec, html) {
        var parts = spec.split(';');
        var items = global.pdfa(html, parts[0]);
        return items.map(function (item) {
            var link = parts[4] ? global.pd(item, parts[4], global.MY_URL) : '';
            return {
                vod_id: link,
                vod_name: parts[1] ? global.pdfh(item, parts[1]) : '',
                vod_pic: parts[2] ? global.pd(item, parts[2], global.MY_URL) : '',
                vod_remarks: parts[3] ? global.pdfh(item, parts[3]) : ''
            };
        }).filter(function (item) { return item.vod_id || item.vod_name; });
    }

    function list(spec, url) {
        if (isJs(spec)) {
            global.VODS = [];
            var out = run(spec, url, ['VODS']);
            return out.result || out.VODS || [];
        }
        return listing(spec, get(url));
    }

    function page(template, values) {
        var url = String(template);
        for (var key in values) url = url.split(key).join(values[key]);
        return global.urljoin(rule.host, url);
    }

    function init(text, origin) {
        (0, eval)(text);
        rule = global.rule;
        if (!rule || typeof rule !== 'object') throw Object.assign(new Error('drpy_rule_missing'), { code: 'drpy_rule_missing' });
        var base = /^https?:/.test(origin) ? new URL(origin).origin : '';
        rule.host = String(rule.host || base).replace(/\/$/, '');
        global.HOST = rule.host;
        global.rule = rule;
        if (isJs(rule.hostJs)) rule.host = global.HOST = String(run(rule.hostJs, rule.host, ['HOST']).HOST).replace(/\/$/, '');
        if (rule.推荐 === '*') rule.推荐 = rule.一级;
        if (rule.搜索 === '*') rule.搜索 = rule.一级;
        if (typeof rule.预处理 === 'string' && isJs(rule.预处理)) run(rule.预处理, rule.host, []);
    }

    function classes() {
        var out = [];
        if (rule.class_name && rule.class_url) {
            var names = String(rule.class_name).split('&'), ids = String(rule.class_url).split('&');
            names.forEach(function (name, index) { out.push({ type_id: ids[index] || name, type_name: name }); });
        }
        if (isJs(rule.class_parse)) {
            global.CLASSES = [];
            out = out.concat(run(rule.class_parse, rule.host, ['CLASSES']).CLASSES || []);
        } else if (rule.class_parse) {
            var parts = String(rule.class_parse).split(';');
            var html = get(page(rule.homeUrl || '/', {}));
            var pattern = parts[3] ? new RegExp(parts[3]) : null;
            global.pdfa(html, parts[0]).forEach(function (item) {
                var name = global.pdfh(item, parts[1] || 'a&&Text');
                var id = global.pdfh(item, parts[2] || 'a&&href');
                var found = pattern ? pattern.exec(id) : null;
                if (pattern && !found) return;
                out.push({ type_id: found ? found[1] || found[0] : id, type_name: name });
            });
        }
        return out;
    }

    function home() {
        var filters = rule.filter && typeof rule.filter === 'object' ? rule.filter : undefined;
        if (isJs(rule.class_parse)) filters = filters || global.FILTERS;
        var out = { class: classes() };
        if (filters) out.filters = filters;
        return out;
    }

    function homeVod() {
        if (!rule.推荐) return { list: [] };
        var url = page(rule.homeUrl || '/', {});
        return { list: list(rule.推荐, url).slice(0, Number(rule.limit) || 40) };
    }

    function category(tid, pg, filter, extend) {
        var template = String(rule.url || '');
        if (extend && Object.keys(extend).length) {
            if (rule.filter_url) template = template.split('fyfilter').join(String(rule.filter_url)
                .replace(/\{\{\s*fl\.(\w+)\s*\}\}/g, function (all, key) { return extend[key] || ''; }));
            else throw Object.assign(new Error('drpy_unsupported_filter'), { code: 'drpy_unsupported_filter' });
        } else template = template.split('fyfilter').join('');
        global.MY_CATE = tid;
        global.MY_PAGE = pg;
        global.MY_FL = extend;
        if (template.indexOf('[') >= 0 && pg === 1) template = template.replace(/\[([^\]]*)\]/, '$1').replace(/\[.*$/, '');
        var url = page(template.split('[')[0], { fyclass: tid, fypage: String(pg) });
        var items = list(rule.一级, url);
        return { page: pg, pagecount: items.length ? pg + 1 : pg, limit: items.length, list: items };
    }

    function detail(id) {
        var url = rule.detailUrl ? page(rule.detailUrl, { fyid: id }) : global.urljoin(rule.host, id);
        var spec = rule.二级;
        var vod;
        if (!spec || spec === '*') {
            vod = { vod_id: id, vod_name: id, vod_play_from: '播放', vod_play_url: '播放$' + url };
        } else if (isJs(spec)) {
            global.VOD = {};
            var out = run(spec, url, ['VOD']);
            vod = out.result || out.VOD || {};
        } else {
            var html = get(url);
            vod = { vod_id: id };
            if (spec.title) {
                var title = spec.title.split(';');
                vod.vod_name = global.pdfh(html, title[0]);
                if (title[1]) vod.type_name = global.pdfh(html, title[1]);
            }
            if (spec.img) vod.vod_pic = global.pd(html, spec.img, url);
            if (spec.desc) {
                var keys = ['vod_remarks', 'vod_year', 'vod_area', 'vod_actor', 'vod_director'];
                spec.desc.split(';').forEach(function (part, index) {
                    if (part && keys[index]) vod[keys[index]] = global.pdfh(html, part);
                });
            }
            if (spec.content) vod.vod_content = global.pdfh(html, spec.content);
            var tabs = spec.tabs ? global.pdfa(html, spec.tabs).map(function (tab) {
                return global.pdfh(tab, spec.tab_text || 'body&&Text');
            }) : ['播放'];
            var froms = [], urls = [];
            tabs.forEach(function (tab, index) {
                var episodes = global.pdfa(html, String(spec.lists || '').replace(/#id/g, index)).map(function (item) {
                    return global.pdfh(item, spec.list_text || 'body&&Text') + '$'
                        + global.pd(item, spec.list_url || 'a&&href', url);
                });
                if (episodes.length) { froms.push(tab || '播放' + (index + 1)); urls.push(episodes.join('#')); }
            });
            vod.vod_play_from = froms.join('$$$');
            vod.vod_play_url = urls.join('$$$');
        }
        vod.vod_id = vod.vod_id || id;
        return { list: [vod] };
    }

    function search(wd, quick, pg) {
        if (!rule.searchUrl || !rule.搜索) return { list: [] };
        var url = page(rule.searchUrl, { '**': encodeURIComponent(wd), fypage: String(pg) });
        global.KEY = wd;
        return { list: list(rule.搜索, url) };
    }

    function play(flag, id, flags) {
        global.flag = flag;
        if (isJs(rule.lazy)) {
            var out = run(rule.lazy, id, []);
            var value = out.result !== undefined ? out.result : out.input;
            if (typeof value === 'string') value = { parse: MEDIA.test(value) ? 0 : 1, url: value };
            return value;
        }
        return { parse: MEDIA.test(id) || rule.play_parse === false ? 0 : 1, url: id };
    }

    global.__drpy = { init: init, home: home, homeVod: homeVod, category: category,
        detail: detail, search: search, play: play, absolute: absolute };
})(globalThis);
