// Native I/O of the _movie module (HTTP, storage, hashes, Base64, URLs, proxy address) over the
// host callbacks, and MoviePython.configure: where Skulpt reads modules from and prints to.
(function (native) {
    'use strict';
    const toBinary = bytes => {
        let text = '';
        for (let i = 0; i < bytes.length; i += 4096) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 4096));
        return text;
    };

    // Text responses: the host decodes the body with the charset the server names.
    native.request = (url, options) => {
        const answer = JSON.parse(__hostRequest(String(url), JSON.stringify(options || {})));
        const charset = /charset=([^;\s]+)/i.exec((answer.headers || {})['content-type'] || '');
        return {code: answer.code, headers: answer.headers || {}, url: answer.url, text: answer.content,
            charset: charset ? charset[1].replace(/"/g, '') : null};
    };
    native.storage = (action, key, value) => __hostStorage(action, 'python', String(key), value == null ? '' : String(value));
    native.now = () => Date.now() / 1000;
    native.proxy_base = () => globalThis.__movieProxyBase;
    native.digest = (name, binary) => CryptoJS[name](CryptoJS.enc.Latin1.parse(binary)).toString();
    native.bytes_binary = bytes => bytes instanceof Uint8Array ? toBinary(bytes) : String(bytes);
    native.binary_bytes = binary => new Sk.builtin.bytes(Array.from(String(binary), char => char.charCodeAt(0) & 255));
    native.base64 = (binary, encode) => __hostBase64(binary, encode === true);
    native.join = (base, url) => __hostJoin(String(base), String(url));
    // Python's quote: %20 for spaces unless plus, '~' kept, and the safe characters left as they are.
    native.quote = (text, safe, encoding, plus) => {
        let encoded = __hostEncode(String(text), encoding);
        if (!plus) encoded = encoded.replace(/\+/g, '%20');
        encoded = encoded.replace(/%7E/g, '~');
        for (const char of String(safe || '')) {
            const escaped = __hostEncode(char, encoding);
            if (escaped !== char) encoded = encoded.split(escaped).join(char);
        }
        return encoded;
    };
    native.unquote = (text, encoding) => __hostDecode(String(text), encoding);
    native.urlparse = url => {
        const match = /^(?:([a-zA-Z][\w+.-]*):)?(?:\/\/([^/?#]*))?([^?#;]*)(?:;([^?#]*))?(?:\?([^#]*))?(?:#(.*))?$/.exec(String(url)) || [];
        return [(match[1] || '').toLowerCase(), match[2] || '', match[3] || '', match[4] || '', match[5] || '', match[6] || ''];
    };

    // Modules come from Skulpt's library (with compiled-modules.js), then the package's .py files,
    // then .py files beside a local entry; package files also open by name.
    MoviePython.configure = (modules, readSibling, pkg) => {
        const files = pkg && pkg.files ? pkg.files : {};
        Sk.configure({
            __future__: Sk.python3,
            output: text => { if (String(text).trim()) console.log(String(text).replace(/\n$/, '')); },
            read: path => {
                const builtin = Sk.builtinFiles.files[path];
                if (builtin !== undefined) return builtin;
                const name = String(path).replace(/^\.\//, '');
                if (modules && Object.prototype.hasOwnProperty.call(modules, name)) return modules[name];
                if (/\.py$/.test(name) && typeof readSibling === 'function') {
                    const sibling = readSibling(name);
                    if (sibling != null) return sibling;
                }
                if (Object.prototype.hasOwnProperty.call(files, name)) return __movieBinaryToUtf8(__hostBase64(files[name], false));
                throw new Sk.builtin.IOError("File not found: '" + path + "'");
            },
        });
    };
})(MoviePython.native);
