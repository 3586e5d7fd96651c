// HTML parsing and CSS selection for DRPY rules: parse, select, pdfh, pdfa and pd.
(function (global) {
    'use strict';
    var VOID = /^(area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr)$/;
    var RAW = /^(script|style|textarea|title)$/;
    var AUTO = { li: /^li$/, p: /^p$/, option: /^option$/, tr: /^tr$/, td: /^t[dh]$/, th: /^t[dh]$/,
        dt: /^d[dt]$/, dd: /^d[dt]$/ };
    var ENTITIES = { amp: '&', lt: '<', gt: '>', quot: '"', apos: "'", nbsp: ' ', '#39': "'" };

    function entities(text) {
        return text.replace(/&(#x[0-9a-f]+|#\d+|\w+);/gi, function (all, name) {
            if (name[0] === '#') {
                var code = name[1] === 'x' || name[1] === 'X' ? parseInt(name.slice(2), 16) : parseInt(name.slice(1), 10);
                try { return String.fromCodePoint(code); } catch (e) { return all; }
            }
            var known = ENTITIES[name.toLowerCase()];
            return known === undefined ? all : known;
        });
    }

    function node(name, attrs, parent) {
        return { name: name, attrs: attrs, children: [], parent: parent };
    }

    function parse(html) {
        var root = node('#root', {}, null);
        var current = root;
        var tag = /<!--[\s\S]*?-->|<!\[CDATA\[[\s\S]*?\]\]>|<![^>]*>|<\/\s*([\w:-]+)[^>]*>|<([\w:-]+)((?:\s+[^\s=>\/]+(?:\s*=\s*(?:"[^"]*"|'[^']*'|[^\s>]+))?)*)\s*(\/?)>/g;
        var attribute = /([^\s=>\/]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+)))?/g;
        var last = 0, match;
        html = String(html == null ? '' : html);
        while ((match = tag.exec(html))) {
            if (match.index > last) current.children.push({ text: html.slice(last, match.index), parent: current });
            last = tag.lastIndex;
            if (match[1]) {
                var closing = match[1].toLowerCase();
                for (var up = current; up !== root; up = up.parent) {
                    if (up.name === closing) { current = up.parent; break; }
                }
            } else if (match[2]) {
                var name = match[2].toLowerCase(), attrs = {}, pair;
                attribute.lastIndex = 0;
                while ((pair = attribute.exec(match[3]))) {
                    var value = pair[2] !== undefined ? pair[2] : pair[3] !== undefined ? pair[3] : pair[4];
                    attrs[pair[1].toLowerCase()] = value === undefined ? '' : entities(value);
                }
                if (AUTO[name] && AUTO[name].test(current.name)) current = current.parent;
                var element = node(name, attrs, current);
                current.children.push(element);
                if (RAW.test(name) && !match[4]) {
                    var end = html.toLowerCase().indexOf('</' + name, last);
                    if (end < 0) end = html.length;
                    if (end > last) element.children.push({ text: html.slice(last, end), parent: element, raw: true });
                    var close = html.indexOf('>', end);
                    last = tag.lastIndex = close < 0 ? html.length : close + 1;
                } else if (!match[4] && !VOID.test(name)) current = element;
            }
        }
        if (last < html.length) current.children.push({ text: html.slice(last), parent: current });
        return root;
    }

    function text(item) {
        if (item.text !== undefined) return item.raw ? item.text : entities(item.text);
        var parts = [];
        for (var i = 0; i < item.children.length; i++) {
            var child = item.children[i];
            if (child.name === 'script' || child.name === 'style') continue;
            parts.push(text(child));
            if (child.name && /^(br|p|div|li|tr|h\d)$/.test(child.name)) parts.push(' ');
        }
        return parts.join('');
    }

    function outer(item) {
        if (item.text !== undefined) return item.text;
        if (item.name === '#root') return inner(item);
        var open = '<' + item.name;
        for (var key in item.attrs)
            open += ' ' + key + '="' + item.attrs[key].replace(/&/g, '&amp;').replace(/"/g, '&quot;') + '"';
        if (VOID.test(item.name)) return open + '>';
        return open + '>' + inner(item) + '</' + item.name + '>';
    }

    function inner(item) {
        return item.children.map(outer).join('');
    }

    function elements(item) {
        return item.children.filter(function (child) { return child.name; });
    }

    // Compound selector: tag#id.class[attr op value]:pseudo(arg)
    function compound(source) {
        var parts = { tag: null, tests: [], eq: null };
        var token = /^(\*|[\w-]+)|#([\w-]+)|\.([\w-]+)|\[\s*([\w:-]+)\s*(?:([~^$*|!]?=)\s*(?:"([^"]*)"|'([^']*)'|([^\]\s]*)))?\s*\]|:([\w-]+)(?:\(([^)]*)\))?/g;
        var match, rest = source;
        while (rest && (match = token.exec(rest)) && match.index === 0) {
            rest = rest.slice(match[0].length);
            token.lastIndex = 0;
            if (match[1]) { if (match[1] !== '*') parts.tag = match[1].toLowerCase(); }
            else if (match[2]) parts.tests.push(attrTest('id', '=', match[2]));
            else if (match[3]) parts.tests.push(attrTest('class', '~=', match[3]));
            else if (match[4]) parts.tests.push(attrTest(match[4].toLowerCase(), match[5],
                match[6] !== undefined ? match[6] : match[7] !== undefined ? match[7] : match[8]));
            else pseudo(parts, match[9], match[10]);
        }
        if (rest) throw new Error('Unsupported selector: ' + source);
        return parts;
    }

    function attrTest(name, op, value) {
        return function (item) {
            var actual = item.attrs[name];
            if (actual === undefined) return false;
            switch (op) {
                case undefined: return true;
                case '=': return actual === value;
                case '!=': return actual !== value;
                case '~=': return actual.split(/\s+/).indexOf(value) >= 0;
                case '^=': return actual.indexOf(value) === 0;
                case '$=': return actual.slice(-value.length) === value;
                case '*=': return actual.indexOf(value) >= 0;
                case '|=': return actual === value || actual.indexOf(value + '-') === 0;
            }
            return false;
        };
    }

    function pseudo(parts, name, arg) {
        var position = function (item) { return elements(item.parent).indexOf(item); };
        if (name === 'eq') parts.eq = parseInt(arg, 10);
        else if (name === 'first') parts.eq = 0;
        else if (name === 'last') parts.eq = -1;
        else if (name === 'first-child') parts.tests.push(function (item) { return position(item) === 0; });
        else if (name === 'last-child') parts.tests.push(function (item) {
            return position(item) === elements(item.parent).length - 1;
        });
        else if (name === 'nth-child') parts.tests.push(function (item) { return position(item) + 1 === parseInt(arg, 10); });
        else if (name === 'contains') parts.tests.push(function (item) { return text(item).indexOf(arg.replace(/^["']|["']$/g, '')) >= 0; });
        else if (name === 'not') {
            var excluded = compound(arg.trim());
            parts.tests.push(function (item) { return !matches(item, excluded); });
        } else if (name === 'has') {
            var inside = arg.trim();
            parts.tests.push(function (item) { return select(item, inside).length > 0; });
        } else throw new Error('Unsupported pseudo-class: ' + name);
    }

    function matches(item, parts) {
        if (parts.tag && item.name !== parts.tag) return false;
        for (var i = 0; i < parts.tests.length; i++) if (!parts.tests[i](item)) return false;
        return true;
    }

    function descendants(item, out) {
        var children = elements(item);
        for (var i = 0; i < children.length; i++) { out.push(children[i]); descendants(children[i], out); }
        return out;
    }

    function split(selector, separator) {
        var out = [], depth = 0, quote = null, start = 0;
        for (var i = 0; i < selector.length; i++) {
            var c = selector[i];
            if (quote) { if (c === quote) quote = null; }
            else if (c === '"' || c === "'") quote = c;
            else if (c === '(' || c === '[') depth++;
            else if (c === ')' || c === ']') depth--;
            else if (depth === 0 && separator.test(c)) { out.push(selector.slice(start, i)); start = i + 1; }
        }
        out.push(selector.slice(start));
        return out;
    }

    // jQuery-like selection: :eq(n) picks from the set matched so far.
    function select(scope, selector) {
        var result = [];
        split(String(selector), /,/).forEach(function (group) {
            var steps = split(group.replace(/\s*([>+~])\s*/g, ' $1'), /\s/).filter(Boolean);
            var set = [scope], combinator = ' ';
            steps.forEach(function (step) {
                if (step === '>' || step === '+' || step === '~') { combinator = step; return; }
                if (/^[>+~]/.test(step)) { combinator = step[0]; step = step.slice(1); }
                var parts = compound(step), next = [];
                set.forEach(function (item) {
                    var candidates;
                    if (combinator === '>') candidates = elements(item);
                    else if (combinator === '+' || combinator === '~') {
                        var siblings = item.parent ? elements(item.parent) : [];
                        var after = siblings.slice(siblings.indexOf(item) + 1);
                        candidates = combinator === '+' ? after.slice(0, 1) : after;
                    } else candidates = descendants(item, []);
                    candidates.forEach(function (candidate) {
                        if (matches(candidate, parts) && next.indexOf(candidate) < 0) next.push(candidate);
                    });
                });
                if (parts.eq !== null) {
                    var picked = next[parts.eq < 0 ? next.length + parts.eq : parts.eq];
                    next = picked ? [picked] : [];
                }
                set = next;
                combinator = ' ';
            });
            set.forEach(function (item) { if (result.indexOf(item) < 0) result.push(item); });
        });
        return result;
    }

    function root(html) {
        return typeof html === 'object' && html && html.children ? html : parse(html);
    }

    // "a&&b&&attr": the parts before the last are selectors joined as descendants.
    function path(rule) {
        return split(String(rule), /\u0000/)[0].split('&&').map(function (part) { return part.trim(); });
    }

    function pdfa(html, rule) {
        var parts = path(rule);
        return select(root(html), parts.join(' ')).map(outer);
    }

    function extract(item, attr) {
        var options = attr.split('||');
        for (var i = 0; i < options.length; i++) {
            var name = options[i].trim(), exclude = null;
            if (name.indexOf('--') > 0) { exclude = name.split('--').slice(1); name = name.split('--')[0]; }
            var value;
            if (name === 'Text') {
                var copy = item;
                if (exclude) {
                    copy = parse(outer(item));
                    exclude.forEach(function (sel) {
                        select(copy, sel).forEach(function (gone) {
                            gone.parent.children.splice(gone.parent.children.indexOf(gone), 1);
                        });
                    });
                }
                value = text(copy).replace(/\s+/g, ' ').trim();
            } else if (name === 'Html') value = inner(item);
            else value = item.attrs ? item.attrs[name.toLowerCase()] : undefined;
            if (value) return value;
        }
        return '';
    }

    function pdfh(html, rule) {
        var parts = path(rule);
        var attr = parts.pop();
        var scope = root(html);
        var item = parts.length ? select(scope, parts.join(' ').replace(/^body\b\s*/, '') || '*')[0] : scope;
        if (!item) return '';
        if (!parts.length && scope.name === '#root') {
            var first = elements(scope)[0];
            if (first && elements(scope).length === 1 && attr !== 'Text' && attr !== 'Html') item = first;
        }
        return extract(item, attr);
    }

    function urljoin(base, link) {
        link = String(link == null ? '' : link).trim();
        if (!link || /^(javascript|data|magnet|thunder|ed2k):/i.test(link)) return link;
        try { return new URL(link, base).toString(); } catch (e) { return link; }
    }

    function pd(html, rule, base) {
        var value = pdfh(html, rule);
        var attr = path(rule).pop();
        if (value && !/^(Text|Html)$/.test(attr)) return urljoin(base || global.MY_URL || global.HOST, value);
        return value;
    }

    global.DrpyHtml = { parse: parse, select: select, text: text, outer: outer, inner: inner };
    global.pdfa = pdfa;
    global.pdfh = pdfh;
    global.pd = pd;
    global.urljoin = global.urljoin2 = urljoin;
})(globalThis);
