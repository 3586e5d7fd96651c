// HTML parser and XPath subset for Python sources (lxml-style xpath), defining MoviePythonHtml.
// JsEngine evaluates this on first use, inside a function that also gives it a local navigator.
var MoviePythonHtml = (function () {
    'use strict';
    const VOID = new Set(['area', 'base', 'br', 'col', 'embed', 'hr', 'img', 'input', 'link', 'meta',
        'param', 'source', 'track', 'wbr']);
    const RAW = new Set(['script', 'style', 'textarea', 'title']);
    // An opening tag closes an open element of these kinds first.
    const CLOSES = {li: ['li'], p: ['p'], option: ['option'], tr: ['tr', 'td', 'th'], td: ['td', 'th'],
        th: ['td', 'th'], dt: ['dt', 'dd'], dd: ['dt', 'dd']};
    const BLOCKS = new Set(['ul', 'ol', 'table', 'tbody', 'thead', 'tfoot', 'div', 'body', 'html', 'select', 'dl']);
    const ENTITIES = {amp: '&', lt: '<', gt: '>', quot: '"', apos: "'", nbsp: '\u00a0', copy: '\u00a9',
        reg: '\u00ae', middot: '\u00b7', hellip: '\u2026', mdash: '\u2014', ndash: '\u2013',
        ldquo: '\u201c', rdquo: '\u201d', lsquo: '\u2018', rsquo: '\u2019', times: '\u00d7'};

    const decode = text => text.replace(/&(#x[0-9a-f]+|#\d+|[a-z]+);/gi, (whole, name) => {
        if (name[0] === '#') {
            const code = name[1] === 'x' || name[1] === 'X' ? parseInt(name.slice(2), 16) : parseInt(name.slice(1), 10);
            return code > 0 && code < 0x110000 ? String.fromCodePoint(code) : whole;
        }
        const value = ENTITIES[name.toLowerCase()];
        return value === undefined ? whole : value;
    });

    const element = (tag, attrs, parent) => ({type: 1, tag, attrs, children: [], parent});

    function parse(html) {
        const root = element('#document', {}, null);
        let current = root;
        const append = node => { node.parent = current; current.children.push(node); };
        const tokens = /<!--[\s\S]*?(?:-->|$)|<!\[CDATA\[([\s\S]*?)\]\]>|<![^>]*>|<\?[^>]*>|<\/([a-zA-Z][\w:-]*)\s*>|<([a-zA-Z][\w:-]*)((?:\s+[^\s=/>]+(?:\s*=\s*(?:"[^"]*"|'[^']*'|[^\s>]+))?)*)\s*(\/?)>|[^<]+|</g;
        const text = String(html);
        let match;
        while ((match = tokens.exec(text)) !== null) {
            const [whole, cdata, closing, opening, rawAttrs, selfClosing] = match;
            if (cdata !== undefined) append({type: 3, text: cdata});
            else if (whole.startsWith('<!') || whole.startsWith('<?')) continue;
            else if (closing) {
                const tag = closing.toLowerCase();
                for (let node = current; node && node !== root; node = node.parent) {
                    if (node.tag === tag) { current = node.parent; break; }
                }
            } else if (opening) {
                const tag = opening.toLowerCase();
                const closes = CLOSES[tag];
                if (closes) {
                    for (let node = current; node && node !== root && !BLOCKS.has(node.tag); node = node.parent) {
                        if (closes.includes(node.tag)) { current = node.parent; break; }
                    }
                }
                const attrs = {};
                const pairs = /([^\s=/>]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+)))?/g;
                let pair;
                while ((pair = pairs.exec(rawAttrs || '')) !== null) {
                    const name = pair[1].toLowerCase();
                    if (!(name in attrs)) attrs[name] = decode(pair[2] ?? pair[3] ?? pair[4] ?? '');
                }
                const node = element(tag, attrs, current);
                append(node);
                if (RAW.has(tag) && !selfClosing) {
                    const end = new RegExp('</' + tag + '\\s*>', 'ig');
                    end.lastIndex = tokens.lastIndex;
                    const found = end.exec(text);
                    const body = text.slice(tokens.lastIndex, found ? found.index : text.length);
                    if (body) node.children.push({type: 3, text: tag === 'script' || tag === 'style' ? body : decode(body), parent: node});
                    tokens.lastIndex = found ? end.lastIndex : text.length;
                } else if (!VOID.has(tag) && !selfClosing) {
                    current = node;
                }
            } else {
                append({type: 3, text: decode(whole)});
            }
        }
        return root;
    }

    // ------------------------------------------------------------ serializing
    const textOf = node => node.type === 3 ? node.text : node.children.map(textOf).join('');
    const escapeText = text => text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
    function outer(node) {
        if (node.type === 3) return RAW.has(node.parent && node.parent.tag) ? node.text : escapeText(node.text);
        if (node.tag === '#document') return node.children.map(outer).join('');
        const attrs = Object.keys(node.attrs).map(name =>
                ` ${name}="${escapeText(node.attrs[name]).replace(/"/g, '&quot;')}"`).join('');
        if (VOID.has(node.tag)) return `<${node.tag}${attrs}>`;
        return `<${node.tag}${attrs}>${node.children.map(outer).join('')}</${node.tag}>`;
    }

    // ------------------------------------------------------------ xpath subset
    // Paths with / and //, steps name, *, ., .., @name, @*, text(), node(), predicates [n],
    // [last()], [@a], comparisons (= != with a literal), contains(), starts-with(), not(),
    // and/or, and unions with |.
    function tokenize(expression) {
        const tokens = [];
        const pattern = /\s*(\/\/|\/|\.\.|\.|@|\*|\[|\]|\(|\)|,|\||!=|=|"[^"]*"|'[^']*'|-?\d+(?:\.\d+)?|[A-Za-z_][\w.-]*(?:::)?|::)/y;
        let match;
        pattern.lastIndex = 0;
        while (pattern.lastIndex < expression.length) {
            const start = pattern.lastIndex;
            if (/^\s*$/.test(expression.slice(start))) break;
            match = pattern.exec(expression);
            if (!match) throw new Error('Unsupported xpath near: ' + expression.slice(start));
            tokens.push(match[1]);
        }
        return tokens;
    }

    function Parser(tokens) {
        let index = 0;
        const peek = () => tokens[index];
        const next = () => tokens[index++];
        const expect = token => {
            if (tokens[index] !== token) throw new Error('Expected ' + token + ' in xpath');
            index++;
        };

        function union() {
            const paths = [orExpr()];
            while (peek() === '|') { next(); paths.push(orExpr()); }
            return paths.length === 1 ? paths[0] : {kind: 'union', paths};
        }
        function orExpr() {
            let left = andExpr();
            while (peek() === 'or') { next(); left = {kind: 'or', left, right: andExpr()}; }
            return left;
        }
        function andExpr() {
            let left = compare();
            while (peek() === 'and') { next(); left = {kind: 'and', left, right: compare()}; }
            return left;
        }
        function compare() {
            const left = primary();
            if (peek() === '=' || peek() === '!=') {
                const operator = next();
                return {kind: 'compare', operator, left, right: primary()};
            }
            return left;
        }
        function primary() {
            const token = peek();
            if (token === undefined) throw new Error('Unexpected end of xpath');
            if (token[0] === '"' || token[0] === "'") { next(); return {kind: 'literal', value: token.slice(1, -1)}; }
            if (/^-?\d/.test(token)) { next(); return {kind: 'number', value: Number(token)}; }
            if (token === '(') { next(); const inner = union(); expect(')'); return inner; }
            if (/^[A-Za-z_]/.test(token) && tokens[index + 1] === '(' && !['text', 'node'].includes(token)) {
                next(); next();
                const args = [];
                while (peek() !== ')') { args.push(union()); if (peek() === ',') next(); }
                expect(')');
                return {kind: 'call', name: token, args};
            }
            return path();
        }
        function path() {
            const steps = [];
            let absolute = false;
            if (peek() === '/' || peek() === '//') {
                absolute = true;
                if (next() === '//') steps.push({axis: 'descendant-or-self', test: 'node()', predicates: []});
                if (peek() === undefined || peek() === '|' || peek() === ')') return {kind: 'path', absolute, steps};
            }
            steps.push(step());
            while (peek() === '/' || peek() === '//') {
                if (next() === '//') steps.push({axis: 'descendant-or-self', test: 'node()', predicates: []});
                steps.push(step());
            }
            return {kind: 'path', absolute, steps};
        }
        function step() {
            const token = next();
            if (token === '.') return {axis: 'self', test: 'node()', predicates: []};
            if (token === '..') return {axis: 'parent', test: 'node()', predicates: []};
            let axis = 'child';
            let test = token;
            if (token === '@') { axis = 'attribute'; test = next(); }
            else if (/::$/.test(token)) { axis = token.slice(0, -2); test = next(); }
            if ((test === 'text' || test === 'node') && peek() === '(') { next(); expect(')'); test += '()'; }
            const predicates = [];
            while (peek() === '[') { next(); predicates.push(union()); expect(']'); }
            return {axis, test: test.toLowerCase ? (axis === 'attribute' ? test.toLowerCase() : test.toLowerCase()) : test, predicates};
        }
        const tree = union();
        if (index < tokens.length) throw new Error('Unsupported xpath token: ' + tokens[index]);
        return tree;
    }

    const isNode = value => value !== null && typeof value === 'object' && (value.type === 1 || value.type === 3);
    const stringValue = value => isNode(value) ? textOf(value) : value && value.type === 'attr' ? value.value : String(value);

    function axisNodes(node, axis) {
        if (node.type === 'attr') return axis === 'self' ? [node] : [];
        switch (axis) {
            case 'child': return node.type === 1 ? node.children : [];
            case 'self': return [node];
            case 'parent': return node.parent ? [node.parent] : [];
            case 'attribute': return node.type === 1
                    ? Object.keys(node.attrs).map(name => ({type: 'attr', name, value: node.attrs[name], parent: node})) : [];
            case 'descendant-or-self': case 'descendant': {
                const found = axis === 'descendant' ? [] : [node];
                const walk = item => { if (item.type === 1) item.children.forEach(child => { found.push(child); walk(child); }); };
                walk(node);
                return found;
            }
            case 'following-sibling': case 'preceding-sibling': {
                if (!node.parent) return [];
                const siblings = node.parent.children;
                const at = siblings.indexOf(node);
                return axis === 'following-sibling' ? siblings.slice(at + 1) : siblings.slice(0, at).reverse();
            }
            case 'ancestor': {
                const found = [];
                for (let item = node.parent; item; item = item.parent) found.push(item);
                return found;
            }
            default: throw new Error('Unsupported xpath axis: ' + axis);
        }
    }

    function matches(node, step) {
        if (step.axis === 'attribute') return step.test === '*' || node.name === step.test;
        if (step.test === 'node()') return true;
        if (step.test === 'text()') return node.type === 3;
        if (node.type !== 1) return false;
        return step.test === '*' || node.tag === step.test;
    }

    function evaluate(expression, context) {
        switch (expression.kind) {
            case 'literal': case 'number': return expression.value;
            case 'union': {
                const found = [];
                expression.paths.forEach(path => evaluate(path, context).forEach(item => { if (!found.includes(item)) found.push(item); }));
                return found;
            }
            case 'or': return truth(evaluate(expression.left, context)) || truth(evaluate(expression.right, context));
            case 'and': return truth(evaluate(expression.left, context)) && truth(evaluate(expression.right, context));
            case 'compare': {
                const left = evaluate(expression.left, context);
                const right = evaluate(expression.right, context);
                const values = value => Array.isArray(value) ? value.map(stringValue) : [value];
                const equal = values(left).some(a => values(right).some(b =>
                        typeof a === 'number' || typeof b === 'number' ? Number(a) === Number(b) : String(a) === String(b)));
                return expression.operator === '=' ? equal : !equal;
            }
            case 'call': return call(expression, context);
            case 'path': return walkPath(expression, context);
            default: throw new Error('Unsupported xpath');
        }
    }

    const truth = value => Array.isArray(value) ? value.length > 0 : Boolean(value);
    const first = value => Array.isArray(value) ? (value.length ? stringValue(value[0]) : '') : String(value);

    function call(expression, context) {
        const args = expression.args.map(arg => evaluate(arg, context));
        switch (expression.name) {
            case 'contains': return first(args[0]).includes(first(args[1]));
            case 'starts-with': return first(args[0]).startsWith(first(args[1]));
            case 'ends-with': return first(args[0]).endsWith(first(args[1]));
            case 'not': return !truth(args[0]);
            case 'last': return context.size;
            case 'position': return context.position;
            case 'string': return args.length ? first(args[0]) : stringValue(context.node);
            case 'normalize-space': return (args.length ? first(args[0]) : stringValue(context.node)).replace(/\s+/g, ' ').trim();
            case 'name': case 'local-name': return context.node.tag || context.node.name || '';
            case 'count': return Array.isArray(args[0]) ? args[0].length : 0;
            case 'concat': return args.map(first).join('');
            default: throw new Error('Unsupported xpath function: ' + expression.name);
        }
    }

    function walkPath(path, context) {
        let nodes = [path.absolute ? rootOf(context.node) : context.node];
        for (const step of path.steps) {
            const next = [];
            for (const node of nodes) {
                let found = axisNodes(node, step.axis).filter(item => matches(item, step));
                for (const predicate of step.predicates) {
                    found = found.filter((item, index) => {
                        const value = evaluate(predicate, {node: item, position: index + 1, size: found.length});
                        return typeof value === 'number' ? value === index + 1 : truth(value);
                    });
                }
                found.forEach(item => { if (!next.includes(item)) next.push(item); });
            }
            nodes = next;
        }
        return nodes;
    }

    const rootOf = node => { let item = node; while (item.parent) item = item.parent; return item; };

    function xpath(node, expression) {
        const result = evaluate(Parser(tokenize(String(expression))), {node, position: 1, size: 1});
        if (!Array.isArray(result)) return [result];
        return result.map(item => item.type === 'attr' ? item.value : item.type === 3 ? item.text : item);
    }

    return {parse, xpath, text: textOf, outer, inner: node => node.type === 1 ? node.children.map(outer).join('') : ''};
})();
