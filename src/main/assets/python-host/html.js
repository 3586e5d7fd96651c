// Native HTML functions of the _movie module (used by lxml.etree): documents parsed by
// MoviePythonHtml (parser.js); elements reach Python as numeric handles, dropped at each call's end.
(function (native) {
    'use strict';
    let nodes = [];
    const parser = () => __moviePythonHtmlParser();
    const handle = node => { nodes.push(node); return nodes.length - 1; };
    const node = id => {
        const found = nodes[id];
        if (!found) throw new Error('HTML element is no longer available');
        return found;
    };
    MoviePython.resetHtml = () => { nodes = []; };

    native.html_parse = text => handle(parser().parse(text || ''));
    native.html_xpath = (id, expression) => parser().xpath(node(id), expression)
            .map(item => item !== null && typeof item === 'object' ? ['element', handle(item)] : item);
    native.html_tag = id => node(id).tag || '';
    native.html_attrs = id => Object.assign({}, node(id).attrs || {});
    native.html_own_text = id => {
        const first = (node(id).children || [])[0];
        return first && first.type === 3 ? first.text : null;
    };
    native.html_text = id => parser().text(node(id));
    native.html_outer = id => parser().outer(node(id));
})(MoviePython.native);
