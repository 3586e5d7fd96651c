# -*- coding: utf-8 -*-
import sys
import json
import re
import hashlib
import base64
from urllib.parse import quote, urljoin
from base.spider import Spider


class Spider(Spider):
    host = 'BASE_URL'

    def init(self, extend=""):
        self.ext = extend

    def getName(self):
        return "py"

    def homeContent(self, filter):
        data = self.fetch(self.host + '/home.json').json()
        return {'class': data['class'], 'md5': hashlib.md5('a'.encode('utf-8')).hexdigest(),
                'b64': base64.b64encode('山'.encode('utf-8')).decode('utf-8')}

    def homeVideoContent(self):
        return {'list': []}

    def categoryContent(self, tid, pg, filter, extend):
        root = self.html(self.fetch(self.host + '/list.html', headers={'User-Agent': 'x'}).text)
        videos = []
        for li in root.xpath('//li[@class="v"]'):
            videos.append({'vod_id': li.xpath('./a/@href')[0], 'vod_name': li.xpath('./a/@title')[0],
                           'vod_pic': urljoin(self.host, li.xpath('.//img/@data-src')[0]),
                           'vod_remarks': ''.join(li.xpath('./span/text()'))})
        return {'list': videos, 'page': int(pg), 'tid': tid}

    def detailContent(self, ids):
        text = self.fetch(urljoin(self.host, ids[0])).text
        root = self.html(text)
        urls = ['%s$%s' % (a.xpath('./text()')[0], urljoin(self.host, a.get('href'))) for a in root.xpath('//a[@class="line"]')]
        return {'list': [{'vod_id': ids[0], 'vod_name': self.regStr(r'<h1 class="title">(.*?)</h1>', text),
                          'vod_content': self.removeHtmlTags(re.search(r'(?s)<p class="desc">(.*?)</p>', text).group(1)),
                          'vod_play_from': 'line1', 'vod_play_url': '#'.join(urls)}]}

    def searchContent(self, key, quick, pg="1"):
        text = self.fetch(self.host + '/search?wd=' + quote(key)).text
        found = [{'vod_id': m.group(1), 'vod_name': m.group('name')} for m in re.finditer(r'href="(.*?)" title="(?P<name>[^"]*)"', text)]
        return {'list': found, 'page': pg}

    def playerContent(self, flag, id, vipFlags):
        self.setCache('last', {'id': id})
        return {'parse': 0, 'url': id, 'cached': self.getCache('last'), 'proxy': self.getProxyUrl().find('do=py') > 0,
                'dumped': json.dumps({'k': '山'}), 'sub': re.sub(r'(\d+)', r'<\1>', 'ep12')}
