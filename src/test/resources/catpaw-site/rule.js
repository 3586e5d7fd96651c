var rule = {
  title: 'demo',
  host: 'BASE_URL',
  url: '/type/fyclass-fypage.html',
  searchUrl: '/s?wd=**',
  class_name: 'Films&Series',
  class_url: '1&2',
  一级: '.vlist li;a&&title;img&&data-src;.note&&Text;a&&href',
  二级: {title: 'h1&&Text', content: '.intro&&Text', tabs: '.tabs a', lists: '.plist:eq(#id) li'},
  搜索: '*'
};
