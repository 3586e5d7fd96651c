// Module interop: finds the spider inside whatever an entry script exports (ES module namespace,
// CommonJS exports, __jsEvalReturn object, class) and loads CommonJS entries with their requires.
(function (g) {
    'use strict';
    const define = (name, value) => Object.defineProperty(g, name,
            {value, writable: false, configurable: false, enumerable: false});
    const API = ['home', 'homeVod', 'category', 'detail', 'search', 'play'];
    const METHODS = ['init', 'home', 'homeVod', 'category', 'detail', 'search', 'play', 'proxy',
        'liveContent', 'action', 'destroy', 'getRule'];

    const hasApi = value => value != null && (typeof value === 'object' || typeof value === 'function')
            && API.some(name => typeof value[name] === 'function');
    const isSpiderClass = value => typeof value === 'function' && value.prototype != null
            && hasApi(value.prototype);

    // A cat-API object comes from __jsEvalReturn(); marking it changes init's argument and the
    // form of detail ids on the Java side.
    function fromEvalReturn(holder) {
        g.__movieCatApi = true;
        return holder.__jsEvalReturn();
    }

    function pick(target) {
        if (target == null) throw new Error('Spider module exports nothing');
        if (typeof target.__jsEvalReturn === 'function') return fromEvalReturn(target);
        if (isSpiderClass(target)) return new target();
        if (hasApi(target)) return target;
        const main = target.default;
        if (main != null) {
            if (typeof main.__jsEvalReturn === 'function') return fromEvalReturn(main);
            if (isSpiderClass(main)) return new main();
            if (hasApi(main)) return main;
        }
        for (const key of Object.keys(target)) {
            const value = target[key];
            if (isSpiderClass(value)) return new value();
            if (value !== null && typeof value === 'object' && hasApi(value)) return value;
        }
        throw new Error('Spider API is missing: no home, category, detail, search or play function');
    }

    // options: {preserveInit} for an object that is already the spider (its init gets the host's
    // argument as is), or {rawExtension} for module entries, which stays readable on the result.
    define('__movieSelectSpider', function (target, options) {
        const settings = options || {};
        const spider = settings.preserveInit ? target : pick(target);
        if (!hasApi(spider)) throw new Error('Spider API is missing: no home, category, detail, search or play function');
        const selected = {};
        for (const name of METHODS) {
            if (typeof spider[name] === 'function') {
                selected[name] = (...args) => spider[name](...args);
            }
        }
        Object.defineProperty(selected, 'rawExtension', {
            value: settings.rawExtension === undefined ? null : settings.rawExtension});
        Object.defineProperty(selected, 'target', {value: spider});
        return Object.freeze(selected);
    });

    // fetchModule(specifier, parent) answers {name, source}; each resolved name runs once. The
    // global libraries answer their bare names without a fetch.
    define('__movieLoadCommonJS', function (entry, fetchModule) {
        const cache = Object.create(null);
        const globals = {'crypto-js': () => g.CryptoJS, 'lodash': () => g._, 'underscore': () => g._};
        function load(specifier, parent) {
            if (Object.prototype.hasOwnProperty.call(globals, specifier) && globals[specifier]() != null) {
                return globals[specifier]();
            }
            const found = fetchModule(specifier, parent);
            const cached = cache[found.name];
            if (cached) return cached.exports;
            const module = {exports: {}, id: found.name, filename: found.name, loaded: false};
            cache[found.name] = module;
            const path = found.name.split(/[?#]/)[0];
            if (/\.json$/i.test(path)) {
                module.exports = JSON.parse(found.source);
            } else {
                const directory = path.replace(/[^/]*$/, '');
                const body = new Function('exports', 'require', 'module', '__filename', '__dirname',
                        found.source + '\n//# sourceURL=' + path);
                body.call(module.exports, module.exports, name => load(String(name), found.name),
                        module, path, directory);
            }
            module.loaded = true;
            return module.exports;
        }
        return load(entry, '');
    });
})(globalThis);
