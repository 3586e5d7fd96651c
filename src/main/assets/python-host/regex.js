// Native regular expressions of the _movie module (used by re.py): Python patterns run as
// JavaScript RegExp after translating named groups, \A, \Z and inline flags.
(function (native) {
    'use strict';
    const cache = new Map();

    // Python flags: I 2, M 8, S 16, X 64.
    function translate(pattern, flags) {
        let source = String(pattern);
        let bits = flags | 0;
        const inline = /^\(\?([aiLmsux]+)\)/.exec(source);
        if (inline) {
            source = source.slice(inline[0].length);
            for (const letter of inline[1]) bits |= {i: 2, m: 8, s: 16, x: 64}[letter] || 0;
        }
        if (bits & 64) source = source.replace(/\\#/g, '\u0000').replace(/#[^\n]*/g, '').replace(/\s+/g, '').replace(/\u0000/g, '\\#');
        source = source.replace(/\(\?P<(\w+)>/g, '(?<$1>').replace(/\(\?P=(\w+)\)/g, '\\k<$1>')
                .replace(/\\A/g, '^(?<![\\s\\S])').replace(/\\Z/g, '$(?![\\s\\S])');
        let js = 'gu';
        if (bits & 2) js += 'i';
        if (bits & 8) js += 'm';
        if (bits & 16) js += 's';
        return {source, js};
    }

    function compile(pattern, flags) {
        const key = flags + '\u0000' + pattern;
        let entry = cache.get(key);
        if (!entry) {
            const {source, js} = translate(pattern, flags);
            const names = {};
            // Counts capturing groups by position so named ones map to their numbers.
            let count = 0;
            String(pattern).replace(/\\.|\[(?:\\.|[^\]\\])*\]|\((?:\?P?<([A-Za-z_]\w*)>|(?!\?))/g, (whole, name) => {
                if (whole[0] === '(') { count++; if (name) names[name] = count; }
                return whole;
            });
            entry = {regex: new RegExp(source, js), sticky: new RegExp(source, js.replace('g', 'y')), names, count};
            if (cache.size > 256) cache.clear();
            cache.set(key, entry);
        }
        return entry;
    }

    native.regex_names = (pattern, flags) => compile(pattern, flags).names;
    native.regex_count = (pattern, flags) => compile(pattern, flags).count;
    // mode 0 search, 1 match at pos, 2 match the whole rest. Answers [spans, groups] or null.
    native.regex_exec = (pattern, flags, text, pos, mode) => {
        const entry = compile(pattern, flags);
        const regex = mode === 0 ? entry.regex : entry.sticky;
        regex.lastIndex = pos | 0;
        const found = regex.exec(String(text));
        if (!found || (mode === 2 && found.index + found[0].length !== String(text).length)) return null;
        const spans = [];
        const groups = [];
        let offset = found.index;
        for (let i = 0; i < found.length; i++) {
            const value = found[i] === undefined ? null : found[i];
            groups.push(value);
            if (i === 0) spans.push([found.index, found.index + found[0].length]);
            else if (value === null) spans.push([-1, -1]);
            else {
                const at = String(text).indexOf(value, offset);
                spans.push([at, at + value.length]);
            }
        }
        return [spans, groups];
    };
    // Replacement templates: \1, \g<1>, \g<name>, \n and \\.
    native.regex_expand = (template, groups, names) => String(template).replace(
            /\\(?:g<(\w+)>|(\d{1,2})|(.))/g, (whole, named, number, other) => {
                if (other !== undefined) return {n: '\n', t: '\t', r: '\r', '\\': '\\'}[other] ?? whole;
                const index = named !== undefined ? (/^\d+$/.test(named) ? Number(named) : names[named]) : Number(number);
                return groups[index] == null ? '' : groups[index];
            });
    native.regex_escape = text => String(text).replace(/[.*+?^${}()|[\]\\\-/#&~\s]/g, '\\$&');
})(MoviePython.native);
