// Python modules for site scripts, installed into Skulpt's library: base.spider (the Spider base
// class), requests, lxml.etree, re, json, hashlib, base64 and urllib.parse, all built on the
// native _movie module that html.js, regex.js, json.js and io.js fill in.
var MoviePython = globalThis.MoviePython = (function () {
    'use strict';
    const native = {};
    const toPy = value => value === undefined || value === null ? Sk.builtin.none.none$ : Sk.ffi.remapToPy(value);
    const toJs = value => value === undefined || value === Sk.builtin.none.none$ ? null : Sk.ffi.remapToJs(value);

    const sources = {};
    sources['base/__init__.py'] = '';
    sources['base/spider.py'] = String.raw`
import _movie
import json
import re
import requests
from lxml import etree


class Spider:
    def __init__(self):
        self.extend = ''

    def init(self, extend=''):
        pass

    def getName(self):
        return ''

    def getDependence(self):
        return []

    def homeContent(self, filter):
        return {}

    def homeVideoContent(self):
        return {'list': []}

    def categoryContent(self, tid, pg, filter, extend):
        return {'list': []}

    def detailContent(self, ids):
        return {'list': []}

    def searchContent(self, key, quick, pg='1'):
        return {'list': []}

    def playerContent(self, flag, id, vipFlags):
        return {}

    def liveContent(self, url):
        return ''

    def localProxy(self, param):
        return None

    def action(self, action):
        return ''

    def isVideoFormat(self, url):
        return False

    def manualVideoCheck(self):
        return False

    def destroy(self):
        pass

    def fetch(self, url, params=None, cookies=None, headers=None, timeout=5, verify=True, stream=False, allow_redirects=True):
        return requests.get(url, params=params, cookies=cookies, headers=headers, timeout=timeout, allow_redirects=allow_redirects)

    def post(self, url, params=None, data=None, json=None, cookies=None, headers=None, timeout=5, verify=True, stream=False, allow_redirects=True):
        return requests.post(url, params=params, data=data, json=json, cookies=cookies, headers=headers, timeout=timeout, allow_redirects=allow_redirects)

    def html(self, content):
        return etree.HTML(content)

    def regStr(self, reg, src, group=1):
        found = re.search(reg, src)
        return found.group(group) if found else ''

    def removeHtmlTags(self, src):
        return re.sub('<[^>]*>', '', src)

    def cleanText(self, src):
        return re.sub('[\U0001F600-\U0001F64F\U0001F300-\U0001F5FF\U0001F680-\U0001F6FF\U0001F1E0-\U0001F1FF]', '', src)

    def getProxyUrl(self, local=True):
        return _movie.proxy_base()

    def log(self, msg):
        print(msg)

    def getCache(self, key):
        value = _movie.storage('get', key, '')
        if not value:
            return None
        data = json.loads(value)
        if isinstance(data, dict) and data.get('expiresAt', 0) and data['expiresAt'] < _movie.now():
            self.delCache(key)
            return None
        return data.get('data') if isinstance(data, dict) and 'data' in data else data

    def setCache(self, key, value):
        if isinstance(value, dict) and 'expiresAt' in value:
            _movie.storage('set', key, json.dumps(value))
        else:
            _movie.storage('set', key, json.dumps({'data': value}))
        return 'succeed'

    def delCache(self, key):
        _movie.storage('delete', key, '')
        return 'succeed'
`;
    sources['requests/__init__.py'] = String.raw`
import _movie
import json as _json
from urllib.parse import urlencode


class Response:
    def __init__(self, answer):
        self.status_code = answer['code']
        self.headers = answer['headers']
        self.url = answer['url']
        self.text = answer['text']
        self.encoding = answer['charset'] or 'utf-8'
        self.cookies = {}
        for part in (self.headers.get('set-cookie') or '').split(', '):
            pair = part.split(';')[0].split('=', 1)
            if len(pair) == 2 and pair[0].strip():
                self.cookies[pair[0].strip()] = pair[1]

    @property
    def content(self):
        return self.text.encode('utf-8')

    @property
    def ok(self):
        return 200 <= self.status_code < 400

    def json(self):
        return _json.loads(self.text)

    def raise_for_status(self):
        if self.status_code >= 400:
            raise Exception('HTTP ' + str(self.status_code) + ' for ' + self.url)


def request(method, url, params=None, data=None, json=None, headers=None, cookies=None, timeout=None, allow_redirects=True, **ignored):
    if params:
        url = url + ('&' if '?' in url else '?') + (params if isinstance(params, str) else urlencode(params))
    sent = dict(headers or {})
    if cookies:
        sent['Cookie'] = '; '.join(str(k) + '=' + str(v) for k, v in cookies.items())
    options = {'method': method.upper(), 'headers': sent, 'redirect': 1 if allow_redirects else 0}
    if timeout:
        options['timeout'] = int(float(timeout[0] if isinstance(timeout, tuple) else timeout) * 1000)
    if json is not None:
        options['body'] = _json.dumps(json)
        if not any(k.lower() == 'content-type' for k in sent):
            sent['Content-Type'] = 'application/json'
    elif isinstance(data, dict):
        options['body'] = urlencode(data)
        if not any(k.lower() == 'content-type' for k in sent):
            sent['Content-Type'] = 'application/x-www-form-urlencoded'
    elif isinstance(data, bytes):
        options['body'] = data.decode('utf-8')
    elif data is not None:
        options['body'] = str(data)
    return Response(_movie.request(url, options))


def get(url, **options):
    return request('GET', url, **options)


def post(url, **options):
    return request('POST', url, **options)


class Session:
    def __init__(self):
        self.headers = {}
        self.cookies = {}

    def request(self, method, url, headers=None, cookies=None, **options):
        merged = dict(self.headers)
        merged.update(headers or {})
        jar = dict(self.cookies)
        jar.update(cookies or {})
        answer = request(method, url, headers=merged, cookies=jar, **options)
        self.cookies.update(answer.cookies)
        return answer

    def get(self, url, **options):
        return self.request('GET', url, **options)

    def post(self, url, **options):
        return self.request('POST', url, **options)


session = Session
`;
    sources['lxml/__init__.py'] = '';
    sources['lxml/etree.py'] = String.raw`
import _movie


class _Element:
    def __init__(self, handle):
        self._handle = handle
        self.tag = _movie.html_tag(handle)
        self.attrib = _movie.html_attrs(handle)
        self.text = _movie.html_own_text(handle)

    def xpath(self, expression):
        return [_Element(item[1]) if isinstance(item, list) else item for item in _movie.html_xpath(self._handle, expression)]

    def get(self, name, default=None):
        return self.attrib.get(name, default)

    def text_content(self):
        return _movie.html_text(self._handle)

    def getchildren(self):
        return self.xpath('./*')

    def __iter__(self):
        return iter(self.getchildren())

    def __len__(self):
        return len(self.getchildren())


def HTML(text, parser=None):
    if isinstance(text, bytes):
        text = text.decode('utf-8')
    return _Element(_movie.html_parse(text))


fromstring = HTML


def tostring(element, encoding=None, method='html', pretty_print=False):
    text = _movie.html_outer(element._handle)
    if encoding is None or encoding == 'unicode' or encoding is str:
        return text if encoding else text.encode('utf-8')
    return text.encode(encoding)
`;
    sources['re.py'] = String.raw`
import _movie

I = IGNORECASE = 2
M = MULTILINE = 8
S = DOTALL = 16
X = VERBOSE = 64
U = UNICODE = 32
A = ASCII = 256


class error(Exception):
    pass


class Match:
    def __init__(self, pattern, string, found):
        self.re = pattern
        self.string = string
        self._spans = found[0]
        self._groups = found[1]
        self.lastindex = None

    def group(self, *which):
        if not which:
            return self._groups[0]
        values = [self._groups[self.re._index(item)] for item in which]
        return values[0] if len(values) == 1 else tuple(values)

    def __getitem__(self, item):
        return self.group(item)

    def groups(self, default=None):
        return tuple(default if value is None else value for value in self._groups[1:])

    def groupdict(self, default=None):
        return dict((name, default if self._groups[index] is None else self._groups[index]) for name, index in self.re.groupindex.items())

    def start(self, group=0):
        return self._spans[self.re._index(group)][0]

    def end(self, group=0):
        return self._spans[self.re._index(group)][1]

    def span(self, group=0):
        return tuple(self._spans[self.re._index(group)])


class Pattern:
    def __init__(self, pattern, flags=0):
        self.pattern = pattern
        self.flags = flags
        self.groupindex = _movie.regex_names(pattern, flags)
        self.groups = _movie.regex_count(pattern, flags)

    def _index(self, group):
        return self.groupindex[group] if isinstance(group, str) else group

    def _find(self, string, pos, mode):
        found = _movie.regex_exec(self.pattern, self.flags, string, pos, mode)
        return None if found is None else Match(self, string, found)

    def search(self, string, pos=0):
        return self._find(string, pos, 0)

    def match(self, string, pos=0):
        return self._find(string, pos, 1)

    def fullmatch(self, string, pos=0):
        return self._find(string, pos, 2)

    def finditer(self, string):
        pos = 0
        while pos <= len(string):
            found = self._find(string, pos, 0)
            if found is None:
                return
            yield found
            pos = found.end() if found.end() > found.start() else found.end() + 1

    def findall(self, string):
        result = []
        for found in self.finditer(string):
            if self.groups == 0:
                result.append(found.group(0))
            elif self.groups == 1:
                result.append(found.groups('')[0])
            else:
                result.append(found.groups(''))
        return result

    def subn(self, repl, string, count=0):
        parts = []
        last = 0
        done = 0
        for found in self.finditer(string):
            if count and done >= count:
                break
            parts.append(string[last:found.start()])
            parts.append(repl(found) if callable(repl) else _movie.regex_expand(repl, list(found._groups), found.re.groupindex))
            last = found.end()
            done += 1
        parts.append(string[last:])
        return ''.join(parts), done

    def sub(self, repl, string, count=0):
        return self.subn(repl, string, count)[0]

    def split(self, string, maxsplit=0):
        parts = []
        last = 0
        done = 0
        for found in self.finditer(string):
            if maxsplit and done >= maxsplit:
                break
            if found.end() == found.start() == 0:
                continue
            parts.append(string[last:found.start()])
            parts.extend(found._groups[1:])
            last = found.end()
            done += 1
        parts.append(string[last:])
        return parts


def compile(pattern, flags=0):
    return pattern if isinstance(pattern, Pattern) else Pattern(pattern, flags)


def search(pattern, string, flags=0):
    return compile(pattern, flags).search(string)


def match(pattern, string, flags=0):
    return compile(pattern, flags).match(string)


def fullmatch(pattern, string, flags=0):
    return compile(pattern, flags).fullmatch(string)


def findall(pattern, string, flags=0):
    return compile(pattern, flags).findall(string)


def finditer(pattern, string, flags=0):
    return compile(pattern, flags).finditer(string)


def sub(pattern, repl, string, count=0, flags=0):
    return compile(pattern, flags).sub(repl, string, count)


def subn(pattern, repl, string, count=0, flags=0):
    return compile(pattern, flags).subn(repl, string, count)


def split(pattern, string, maxsplit=0, flags=0):
    return compile(pattern, flags).split(string, maxsplit)


def escape(text):
    return _movie.regex_escape(text)
`;
    sources['json/__init__.py'] = String.raw`
import _movie


class JSONDecodeError(ValueError):
    pass


def loads(text, **ignored):
    if isinstance(text, bytes):
        text = text.decode('utf-8')
    return _movie.json_loads(text)


def load(stream, **ignored):
    return loads(stream.read())


def dumps(value, ensure_ascii=True, indent=None, separators=None, sort_keys=False, **ignored):
    return _movie.json_dumps(value, ensure_ascii, indent, separators, sort_keys)
`;
    sources['hashlib.py'] = String.raw`
import _movie


class _Hash:
    def __init__(self, name, data=b''):
        self.name = name
        self._data = b''
        self.update(data)

    def update(self, data):
        self._data = self._data + (data.encode('utf-8') if isinstance(data, str) else data)

    def hexdigest(self):
        return _movie.digest(self.name, _movie.bytes_binary(self._data))


def md5(data=b''):
    return _Hash('MD5', data)


def sha1(data=b''):
    return _Hash('SHA1', data)


def sha256(data=b''):
    return _Hash('SHA256', data)


def sha512(data=b''):
    return _Hash('SHA512', data)
`;
    sources['base64.py'] = String.raw`
import _movie


def _binary(data):
    return _movie.bytes_binary(data.encode('utf-8') if isinstance(data, str) else data)


def b64encode(data):
    return _movie.binary_bytes(_movie.base64(_binary(data), True))


def b64decode(data):
    return _movie.binary_bytes(_movie.base64(_movie.bytes_binary(data) if isinstance(data, bytes) else data, False))


def urlsafe_b64encode(data):
    return b64encode(data).replace(b'+', b'-').replace(b'/', b'_')


def urlsafe_b64decode(data):
    text = data.decode('utf-8') if isinstance(data, bytes) else data
    return b64decode(text.replace('-', '+').replace('_', '/'))
`;
    sources['urllib/__init__.py'] = '';
    sources['urllib/parse.py'] = String.raw`
import _movie


def quote(text, safe='/', encoding='utf-8'):
    return _movie.quote(text, safe, encoding or 'utf-8', False)


def quote_plus(text, safe='', encoding='utf-8'):
    return _movie.quote(text, safe, encoding or 'utf-8', True)


def unquote(text, encoding='utf-8'):
    return _movie.unquote(text.replace('+', '%2B'), encoding or 'utf-8')


def unquote_plus(text, encoding='utf-8'):
    return _movie.unquote(text, encoding or 'utf-8')


def urlencode(query, doseq=False, safe='', encoding='utf-8'):
    items = query.items() if isinstance(query, dict) else query
    return '&'.join(quote_plus(str(k), safe, encoding) + '=' + quote_plus(str(v), safe, encoding) for k, v in items)


def urljoin(base, url):
    return _movie.join(base, url)


class ParseResult:
    def __init__(self, parts):
        self.scheme, self.netloc, self.path, self.params, self.query, self.fragment = parts
        self.hostname = self.netloc.split('@')[-1].split(':')[0].lower() or None
        port = self.netloc.split('@')[-1].split(':')[1] if ':' in self.netloc.split('@')[-1] else ''
        self.port = int(port) if port else None

    def geturl(self):
        return (self.scheme + '://' if self.scheme else '') + self.netloc + self.path + ('?' + self.query if self.query else '') + ('#' + self.fragment if self.fragment else '')


def urlparse(url):
    return ParseResult(_movie.urlparse(url))


urlsplit = urlparse


def parse_qs(query):
    result = {}
    for pair in query.split('&'):
        if pair:
            key, _, value = pair.partition('=')
            result.setdefault(unquote_plus(key), []).append(unquote_plus(value))
    return result
`;

    // Skulpt looks modules up under src/lib; its own stand-ins for these names only raise.
    for (const name of ['src/lib/re.js', 'src/lib/json/__init__.py', 'src/lib/hashlib.py', 'src/lib/base64.py',
        'src/lib/urllib/__init__.js', 'src/lib/urllib/request/__init__.js']) {
        delete Sk.builtinFiles.files[name];
    }
    for (const path of Object.keys(sources)) Sk.builtinFiles.files['src/lib/' + path] = sources[path];
    Sk.builtinFiles.files['src/lib/_movie.js'] = 'var $builtinmodule=function(){return MoviePython.module();};';

    // Native functions take and return plain JS values; None arrives as null.
    function module() {
        const result = {__name__: new Sk.builtin.str('_movie')};
        for (const name of Object.keys(native)) {
            result[name] = new Sk.builtin.func(function (...args) {
                const value = native[name](...args.map(toJs));
                return value instanceof Sk.builtin.bytes ? value : toPy(value);
            });
        }
        return result;
    }

    return {native, sources, module, toPy, toJs};
})();
