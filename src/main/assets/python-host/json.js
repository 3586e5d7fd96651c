// Native JSON functions of the _movie module (used by json/__init__.py).
(function (native) {
    'use strict';
    native.json_loads = text => {
        try {
            return JSON.parse(String(text));
        } catch (error) {
            throw new Sk.builtin.ValueError(String(error.message));
        }
    };
    // Follows Python's defaults: ', ' and ': ' separators, non-ASCII escaped unless ensure_ascii
    // is false.
    native.json_dumps = (value, ensureAscii, indent, separators, sortKeys) => {
        const sort = item => Array.isArray(item) ? item.map(sort) : item !== null && typeof item === 'object'
                ? Object.keys(item).sort().reduce((sorted, key) => { sorted[key] = sort(item[key]); return sorted; }, {})
                : item;
        const data = sortKeys ? sort(value) : value;
        const [itemSeparator, keySeparator] = separators || (indent == null ? [', ', ': '] : [',', ': ']);
        const pad = indent == null ? null : typeof indent === 'number' ? ' '.repeat(indent) : String(indent);
        const write = (item, depth) => {
            if (item === null || item === undefined) return 'null';
            if (Array.isArray(item) || typeof item === 'object') {
                const keys = Array.isArray(item) ? null : Object.keys(item);
                const parts = Array.isArray(item) ? item.map(entry => write(entry, depth + 1))
                        : keys.map(key => JSON.stringify(key) + keySeparator + write(item[key], depth + 1));
                const [open, close] = Array.isArray(item) ? ['[', ']'] : ['{', '}'];
                if (!parts.length) return open + close;
                if (pad === null) return open + parts.join(itemSeparator) + close;
                const inner = '\n' + pad.repeat(depth + 1);
                return open + inner + parts.join(itemSeparator.trimEnd() + inner) + '\n' + pad.repeat(depth) + close;
            }
            return JSON.stringify(item);
        };
        const text = write(data, 0);
        return ensureAscii === false ? text
                : text.replace(/[\u007f-\uffff]/g, char => '\\u' + char.charCodeAt(0).toString(16).padStart(4, '0'));
    };
})(MoviePython.native);
