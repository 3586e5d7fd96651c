// Stands in for cheerio (and jinja): a cheerio-style selection API over the host's HTML parser
// (__hostHtml, CSS selectors). An element is kept as its outer HTML, so a selection reaches down
// (find, children) but not up or sideways (parent, siblings).
const ROOT = '__movie_cheerio_root';

// Table parts and options parse only inside their parents; each gets a wrapper and the selector
// that finds it again inside that wrapper.
function wrap(outer) {
    const match = /^\s*<([a-zA-Z][\w-]*)/.exec(outer);
    const tag = match ? match[1].toLowerCase() : '';
    if (!tag || tag === 'html' || tag === 'head' || tag === 'body') {
        return {html: outer, base: tag === 'head' || tag === 'body' ? tag : ''};
    }
    if (tag === 'tr') return {html: `<table id="${ROOT}">${outer}</table>`, base: `#${ROOT} > tbody > tr`};
    if (tag === 'td' || tag === 'th') {
        return {html: `<table id="${ROOT}"><tr>${outer}</tr></table>`, base: `#${ROOT} > tbody > tr > ${tag}`};
    }
    if (tag === 'tbody' || tag === 'thead' || tag === 'tfoot') {
        return {html: `<table id="${ROOT}">${outer}</table>`, base: `#${ROOT} > ${tag}`};
    }
    if (tag === 'option' || tag === 'optgroup') {
        return {html: `<select id="${ROOT}">${outer}</select>`, base: `#${ROOT} > ${tag}`};
    }
    return {html: `<div id="${ROOT}">${outer}</div>`, base: `#${ROOT} > ${tag}`};
}

const one = (node, what) => __hostHtml(node.html, node.base ? `${node.base}&&${what}` : `&&${what}`, 'one');
const many = (node, selector) => JSON.parse(__hostHtml(node.html,
        node.base ? `${node.base}&&${selector}` : selector, 'many')).map(wrap);

class Selection {
    constructor(nodes) {
        this.nodes = nodes;
        this.length = nodes.length;
        nodes.forEach((node, index) => { this[index] = node; });
    }

    find(selector) { return new Selection(this.nodes.flatMap(node => many(node, selector))); }
    children(selector) { return new Selection(this.nodes.flatMap(node => many(node, '> ' + (selector || '*')))); }
    eq(index) {
        const node = this.nodes[index < 0 ? this.nodes.length + index : index];
        return new Selection(node ? [node] : []);
    }
    first() { return this.eq(0); }
    last() { return this.eq(-1); }
    get(index) { return index === undefined ? this.nodes.slice() : this.nodes[index < 0 ? this.nodes.length + index : index]; }
    toArray() { return this.nodes.slice(); }
    each(callback) {
        for (let i = 0; i < this.nodes.length; i++) {
            if (callback.call(this.nodes[i], i, this.nodes[i]) === false) break;
        }
        return this;
    }
    map(callback) {
        const results = [];
        this.nodes.forEach((node, index) => {
            const value = callback.call(node, index, node);
            if (value != null) results.push(...(Array.isArray(value) ? value : [value]));
        });
        return {length: results.length, get: () => results, toArray: () => results,
            join: separator => results.join(separator)};
    }
    filter(test) {
        // A selector keeps the elements that match it themselves.
        return new Selection(this.nodes.filter((node, index) => typeof test === 'function'
                ? test.call(node, index, node)
                : node.base !== '' && JSON.parse(__hostHtml(node.html, `${node.base}:is(${test})`, 'many')).length > 0));
    }
    text() { return this.nodes.map(node => one(node, 'Text')).join(''); }
    html() { return this.nodes.length ? one(this.nodes[0], 'Html') : null; }
    attr(name) {
        if (!this.nodes.length) return undefined;
        const value = one(this.nodes[0], name);
        return value === '' && !new RegExp(`\\s${name}\\s*=`, 'i').test(this.outerHtml()) ? undefined : value;
    }
    val() { return this.attr('value'); }
    hasClass(name) { return this.nodes.some(node => ` ${one(node, 'class')} `.includes(` ${name} `)); }
    outerHtml() {
        if (!this.nodes.length) return '';
        const node = this.nodes[0];
        return node.base ? JSON.parse(__hostHtml(node.html, node.base, 'many'))[0] || '' : node.html;
    }
}

/** Parses html and returns $: $(selector), $(element), $(selection) or $('<tag>…'). */
export function load(html) {
    const document = {html: String(html == null ? '' : html), base: ''};
    const $ = (input, context) => {
        if (input instanceof Selection) return input;
        if (input && typeof input === 'object' && 'html' in input && 'base' in input) return new Selection([input]);
        if (typeof input !== 'string') return new Selection([]);
        if (/^\s*</.test(input)) return new Selection([wrap(input.trim())]);
        const scope = context == null ? new Selection([document]) : $(context);
        return scope.find(input);
    };
    $.root = () => new Selection([document]);
    $.html = selection => selection == null ? document.html : $(selection).outerHtml();
    $.text = selection => (selection == null ? $.root() : $(selection)).text();
    return $;
}

/** {{ name }} and {{ a.b }} placeholders filled from data; unknown names become ''. */
export function jinja2(template, data) {
    return String(template).replace(/\{\{\s*([\w$.]+)\s*\}\}/g, (whole, path) => {
        const value = path.split('.').reduce((item, key) => item == null ? undefined : item[key], data || {});
        return value == null ? '' : String(value);
    });
}
jinja2.render = jinja2;

const cheerio = {load, jinja2};
export {cheerio};
export default cheerio;
