/*
 * Parses danmaku comment text in XML or JSON form into a list of Comment objects sorted by time in
 * milliseconds. Input starting with '<' goes through a DOM parser, and a regular-expression scan
 * of <d> elements takes over when that parser throws. Anything else is read as a JSON array, or as
 * an object holding the array under one of several keys, either directly or inside a nested data
 * object. Every accepted entry passes through add, which filters and cleans the text, and each
 * path reads at most 20000 entries.
 */
package com.galnelix.marcomovie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONTokener;
import org.w3c.dom.Element;

final class DanmakuData {

static List<Comment> parse(String body)throws Exception{
// The limit counts UTF-16 chars, not bytes.
if(body.length()>8388608)throw new IOException("弹幕文件过大");
var out=new ArrayList<Comment>();
// A leading byte-order mark is dropped after trimming, so the '<' test below sees the real first
// character.
var s=body.trim().replaceFirst("^\\uFEFF","");
if(s.startsWith("<")){
// Any DOCTYPE or ENTITY declaration, matched case-insensitively anywhere in the text, rejects the
// whole document before parsing.
if(s.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")||s.toUpperCase(Locale.ROOT).contains("<!ENTITY"))throw new IOException("弹幕不能包含外部实体");
// Characters outside the XML 1.0 ranges would make the DOM parser fail, so they are removed first.
s=stripIllegalXmlChars(s);
try{
var f=DocumentBuilderFactory.newInstance();
f.setExpandEntityReferences(false);
var doc=f.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes("UTF-8")));
var nodes=doc.getElementsByTagName("d");
for(int i=0;i<Math.min(20000,nodes.getLength());i++){
var e=(Element)nodes.item(i);
// The p attribute is comma-separated: field 0 is seconds, field 1 the mode and field 3 a decimal
// color, while field 2 is not read. Entries with fewer than four fields are skipped.
var p=e.getAttribute("p").split(",");
if(p.length<4)continue;
// A number that fails to parse drops only this entry.
try{
var c=new Comment();
// Seconds become milliseconds, truncated toward zero: "12.5" gives 12500.
c.time=(long)(Double.parseDouble(p[0].trim())*1000);
c.mode=Integer.parseInt(p[1].trim());
c.color=Integer.parseInt(p[3].trim());
c.text=e.getTextContent();
add(out,c);
}catch(NumberFormatException ignore){}
}
}catch(Exception firstTry){
// Malformed XML: fall back to scanning <d> elements with a regular expression.
var m=java.util.regex.Pattern.compile("<d\\b[^>]*\\bp\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>([\\s\\S]*?)</d>",java.util.regex.Pattern.CASE_INSENSITIVE).matcher(s);
int n=0;
while(m.find()&&n++<20000){
var p=m.group(1).split(",");if(p.length<4)continue;
try{var c=new Comment();c.time=(long)(Double.parseDouble(p[0].trim())*1000);c.mode=Integer.parseInt(p[1].trim());c.color=Integer.parseInt(p[3].trim());c.text=unescapeXmlText(m.group(2));add(out,c);}catch(NumberFormatException ignore){}
}
// n counts regex matches, not accepted comments. If there were none and the text has no <i,
// <packet or <danmaku marker, the original parser error is rethrown.
if(n==0&&!s.contains("<i")&&!s.contains("<packet")&&!s.contains("<danmaku"))throw firstTry;
}
}else{
Object v=new JSONTokener(s).nextValue();
org.json.JSONArray a=null;
if(v instanceof org.json.JSONArray)a=(org.json.JSONArray)v;
else if(v instanceof org.json.JSONObject){var o=(org.json.JSONObject)v;for(var k:new String[]{"danmuku","danmaku","danmu","comments","data","list"}){a=o.optJSONArray(k);if(a!=null)break;}if(a==null){var d=o.optJSONObject("data");if(d!=null)for(var k:new String[]{"danmuku","danmaku","danmu","comments","list"}){a=d.optJSONArray(k);if(a!=null)break;}}}
if(a==null)throw new IOException("弹幕列表为空");
for(int i=0;i<Math.min(20000,a.length());i++){
try{
var c=new Comment();var item=a.get(i);
// Array items are read as [seconds, mode, color, text], with mode 1 and color 0xffffff as
// defaults.
if(item instanceof org.json.JSONArray){var ja=(org.json.JSONArray)item;c.time=(long)(ja.getDouble(0)*1000);c.mode=ja.optInt(1,1);c.color=ja.optInt(2,0xffffff);c.text=ja.optString(3);}
else if(item instanceof org.json.JSONObject){var o=(org.json.JSONObject)item;c.time=(long)(o.optDouble("time",o.optDouble("t",0))*1000);c.mode=o.optInt("mode",1);c.color=o.optInt("color",0xffffff);c.text=o.optString("text",o.optString("m",o.optString("content")));
// A p string overrides the time and the mode or color set above; a two-field p sets only the
// color.
if(o.has("p")){
// Mode and color may come in either order; a small second value paired
// with a large third value is read as mode then color.
var p=o.getString("p").split(",");c.time=(long)(Double.parseDouble(p[0])*1000);
// For example, "3,1,16777215" gives mode 1 and color 16777215, and "3,16777215,1" reaches the same
// values through the else branch.
if(p.length>2){int p1=Integer.parseInt(p[1].trim());int p2=Integer.parseInt(p[2].trim());if(p1<=8&&p2>8){c.mode=p1;c.color=p2;}else{c.color=p1;c.mode=p2;}}
else if(p.length>1)c.color=Integer.parseInt(p[1].trim());
}
}else continue;
add(out,c);
}catch(Exception ignore){}
}
}
// Ascending time order is required by the binary search and the early break in DanmakuView.onDraw.
out.sort((x,y)->x.time<y.time?-1:(x.time>y.time?1:0));
return out;
}

static void add(List<Comment> out,Comment c){
// Negative times and null or blank text are dropped. Text is cut to 180 chars before control
// characters, newlines included, become spaces.
if(c.time<0||c.text==null||c.text.trim().isEmpty())return;
if(c.text.length()>180)c.text=c.text.substring(0,180);
c.text=c.text.replaceAll("[\\p{Cntrl}]"," ");
out.add(c);
}
private static String stripIllegalXmlChars(String s){
var b=new StringBuilder(s.length());
for(int i=0;i<s.length();i++){
char c=s.charAt(i);
if(c=='\t'||c=='\n'||c=='\r'||(c>=0x20&&c<=0xD7FF)||(c>=0xE000&&c<=0xFFFD))b.append(c);
}
return b.toString();
}
private static String unescapeXmlText(String value){
if(value==null||value.isEmpty())return "";
var s=value.trim();
// A value wrapped wholly in CDATA loses its 9-char opening and 3-char closing markers; otherwise
// each embedded CDATA section is unwrapped in place.
if(s.startsWith("<![CDATA[")&&s.endsWith("]]>"))s=s.substring(9,s.length()-3);
else s=s.replaceAll("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>","$1");
// Only these named entities and &#39; are decoded; other numeric references stay as written.
return s.replace("&amp;","&").replace("&lt;","<").replace("&gt;",">").replace("&quot;","\"").replace("&apos;","'").replace("&#39;","'");
}

static final class Comment{
/**
 * Time is in milliseconds. Mode defaults to 1 and color to 0xffffff, which the view reads as RGB.
 */
long time;int mode=1;int color=0xffffff;String text;
/**
 * Width measured by DanmakuView at the text size held in cachedTextSize; zero means not yet
 * measured.
 */
float cachedWidth,cachedTextSize;
}
}
