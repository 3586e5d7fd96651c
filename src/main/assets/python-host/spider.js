// createPythonSpider: runs a Python source under Skulpt and answers the host's spider calls
// through its Spider class (homeContent, categoryContent, detailContent, searchContent,
// playerContent, localProxy …).
function createPythonSpider(source, modules, readSibling, pkg) {
    'use strict';
    const {toPy, toJs} = MoviePython;
    // Skulpt raises Python exceptions as plain objects; the host wants Errors with their text.
    const failure = error => error instanceof Error ? error
            : new Error('Python: ' + (error && error.toString ? error.toString() : String(error)));
    const run = action => {
        try {
            return action();
        } catch (error) {
            throw failure(error);
        } finally {
            MoviePython.resetHtml();
        }
    };

    MoviePython.configure(modules, readSibling, pkg);
    const main = run(() => Sk.importMainWithBody('__movie_source__', false, String(source), false));
    const spiderClass = main.$d.Spider;
    if (!spiderClass) throw new Error('Python source defines no Spider class');
    const instance = run(() => Sk.misceval.callsimArray(spiderClass, []));

    const call = (name, ...args) => run(() => {
        const method = instance.tp$getattr(new Sk.builtin.str(name));
        if (method === undefined) throw new Error('Python Spider has no method ' + name);
        return toJs(Sk.misceval.callsimArray(method, args.map(toPy)));
    });
    // searchContent(key, quick) without pg also answers.
    const search = (key, quick, pg) => {
        try {
            return call('searchContent', key, quick, String(pg == null ? 1 : pg));
        } catch (error) {
            if (!/TypeError/.test(error.message) || !/argument/.test(error.message)) throw error;
            return call('searchContent', key, quick);
        }
    };
    return Object.freeze({
        init: ext => { call('init', ext == null ? '' : ext); },
        home: filter => call('homeContent', filter !== false),
        homeVod: () => call('homeVideoContent'),
        category: (tid, pg, filter, extend) => call('categoryContent', String(tid), String(pg), filter !== false, extend || {}),
        detail: ids => call('detailContent', Array.isArray(ids) ? ids : [ids]),
        search,
        play: (flag, id, flags) => call('playerContent', flag, id, flags || []),
        liveContent: url => call('liveContent', url),
        action: action => call('action', action),
        proxy: params => call('localProxy', params || {}),
        destroy: () => { call('destroy'); },
    });
}
