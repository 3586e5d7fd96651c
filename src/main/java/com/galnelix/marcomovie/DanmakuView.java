/*
 * Overlays time-synced danmaku on a player and fetches their text. load and loadText parse on a
 * single background thread and post the result to the UI thread, where a request counter and the
 * closed flag drop results from any superseded call. fetchDanmaku follows redirects by hand,
 * carrying cookies and inherited headers between hops, and decodeResponseStream unpacks gzip or
 * deflate bodies. onDraw smooths the Clock position, finds visible comments by binary search over
 * the time-sorted list, and draws each as a dark outline under a colored fill, scheduling the next
 * frame only while playing.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

final class DanmakuView extends View implements AutoCloseable{
/**
 * Both callbacks are invoked on the UI thread through post.
 */
interface Listener{void loaded(int count);void error(String message);}
/**
 * position is compared directly with comment times, which are in milliseconds.
 */
interface Clock{int position();boolean playing();}
final Clock clock;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);final Paint strokePaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);final ExecutorService loader=Executors.newSingleThreadExecutor();private final static Typeface TF=Typeface.create("sans-serif",Typeface.BOLD);
List<DanmakuData.Comment> comments=Collections.emptyList();
/**
 * request identifies the latest load. textSize is in dp and is multiplied by density when drawing,
 * and area is the fraction of the height used to derive the lane count.
 */
int request;boolean enabled,closed;float textSize=22,opacity=.88f,area=.50f;
/**
 * Interpolation anchor: the last distinct clock value and when it was sampled; -1 means no anchor
 * yet.
 */
private int lastClockPos=-1;private long lastClockSampleMs=0;
/**
 * The outline paint starts near-black and mostly opaque; onDraw later rescales its alpha from
 * opacity.
 */
DanmakuView(Context c,Clock clock){super(c);this.clock=clock;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);paint.setTypeface(TF);paint.setStyle(Paint.Style.FILL);strokePaint.setTypeface(TF);strokePaint.setStyle(Paint.Style.STROKE);strokePaint.setStrokeJoin(Paint.Join.ROUND);strokePaint.setStrokeCap(Paint.Cap.ROUND);strokePaint.setColor(0xD8000000);}
/**
 * Hiding uses GONE, so a disabled view takes no layout space.
 */
void enabled(boolean on){enabled=on;setVisibility(on?VISIBLE:GONE);if(on)invalidate();}

private static String decodeResponseStream(InputStream input,String encoding)throws IOException{
var raw=new ByteArrayOutputStream();byte[] b=new byte[8192];int n,total=0;
// The whole body is buffered, and more than 8 MiB of encoded bytes fails at once.
while((n=input.read(b))!=-1){total+=n;if(total>8*1024*1024)throw new IOException("弹幕文件过大");raw.write(b,0,n);}
byte[] data=raw.toByteArray();if(data.length==0)return "";String normalized=encoding==null?"":encoding.toLowerCase(Locale.ROOT);
// Gzip is chosen by the header or by the 1f 8b magic bytes. If gunzipping fails, the checks below
// run on the original bytes.
boolean gzip=normalized.contains("gzip")||(data.length>=2&&(data[0]&0xff)==0x1f&&(data[1]&0xff)==0x8b);
if(gzip)try(InputStream gunzip=new GZIPInputStream(new ByteArrayInputStream(data))){return Cms.read(gunzip,8*1024*1024);}catch(Exception ignored){}
int firstByte=-1;for(byte candidate:data){if(candidate!=' '&&candidate!='\t'&&candidate!='\r'&&candidate!='\n'){firstByte=candidate;break;}}
// Deflate is tried when the header says so or when the first non-whitespace byte is not '<' (60),
// '{' or '['. Raw deflate (nowrap) is tried before the zlib-wrapped form, and an output counts
// only if it starts with one of those characters. Each Inflater is ended to release its native
// memory.
if(normalized.contains("deflate")||(firstByte!=60&&firstByte!='{'&&firstByte!='[')){for(boolean nowrap:new boolean[]{true,false}){Inflater inflater=new Inflater(nowrap);try(InputStream inflated=new InflaterInputStream(new ByteArrayInputStream(data),inflater)){String text=Cms.read(inflated,8*1024*1024);String trimmed=text.trim();if(trimmed.startsWith("<")||trimmed.startsWith("{")||trimmed.startsWith("["))return text;}catch(Exception ignored){}finally{inflater.end();}}}
// Otherwise the bytes are taken as UTF-8 text.
return new String(data,java.nio.charset.StandardCharsets.UTF_8);
}

/** Downloads danmaku text, following up to five redirects. */
static String fetchDanmaku(String source,Map<String,String> headers)throws Exception{
// A JSON-looking source is wrapped as {"danmaku": source} and handed to
// MediaOptions.extractDanmakuUrl. If that throws, the raw text is kept.
var raw=source==null?"":source.trim();if(raw.startsWith("[")||raw.startsWith("{"))try{raw=MediaOptions.extractDanmakuUrl(new JSONObject().put("danmaku",raw));}catch(Exception ignored){}
raw=LocalProxy.rewrite(raw);if(!Cms.isHttp(raw))throw new IOException("来源没有提供有效弹幕地址");
var current=ProxyAddress.requestHeaders(raw,headers==null?Collections.emptyMap():headers);
var target=new URL(Cms.normalizeHttp(raw));var cookies=new LinkedHashMap<String,Cms.RedirectCookie>();HttpURLConnection c=null;
// Each pass makes one request and closes the previous connection first. Redirects are handled here
// rather than by HttpURLConnection, so headers and cookies can be recomputed for each hop.
try{for(int redirect=0;redirect<5;redirect++){if(c!=null)c.disconnect();boolean loopback=LocalProxy.loopbackHost(target.getHost());c=ProxyAddress.openHttpConnection(target);c.setInstanceFollowRedirects(false);c.setConnectTimeout(12000);c.setReadTimeout(25000);
// Origin/Host are left out for loopback hosts.
c.setRequestProperty("User-Agent","okhttp/3.15");c.setRequestProperty("Accept-Encoding","gzip, deflate");
// Null header names are skipped.
for(var h:current.entrySet()){String name=h.getKey();if(name==null||(loopback&&("Origin".equalsIgnoreCase(name)||"Host".equalsIgnoreCase(name))))continue;c.setRequestProperty(name,h.getValue());}
// Set-Cookie is looked up by exact name first, then by a case-insensitive scan of the header map.
int code=c.getResponseCode();List<String> setCookies=c.getHeaderFields().get("Set-Cookie");if(setCookies==null)for(var e:c.getHeaderFields().entrySet())if("set-cookie".equalsIgnoreCase(e.getKey())){setCookies=e.getValue();break;}
// Because of this key, a later cookie with the same domain, host-only flag, path and name replaces
// the earlier one, so each hop sees the latest value.
for(var cookie:Cms.parseSetCookies(setCookies,target))cookies.put(cookie.domain+"|"+cookie.hostOnly+"|"+cookie.path+"|"+cookie.name,cookie);
// The Location is resolved against the current URL, and non-HTTP schemes and embedded user info
// are rejected. Headers and the collected cookies are then rebuilt for the next URL before
// looping.
if(code==301||code==302||code==303||code==307||code==308){String location=c.getHeaderField("Location");if(location==null||location.trim().isEmpty())throw new IOException("弹幕重定向缺少地址");URL next=new URL(target,location.trim());if(!Cms.isHttp(next.toString()))throw new IOException("不支持此弹幕重定向协议: "+next.getProtocol());if(next.getUserInfo()!=null)throw new IOException("弹幕重定向不能注入登录凭据");current=Cms.inheritedHeaders(target.toString(),next.toString(),current);Cms.mergeRedirectCookies(current,cookies.values(),next);target=next;continue;}
// Any other non-2xx code fails. A 2xx body is decoded using the response Content-Encoding.
if(code<200||code>=300)throw new IOException("弹幕服务器返回 HTTP "+code);try(InputStream in=c.getInputStream()){return decodeResponseStream(in,c.getContentEncoding());}
}
// Reached after five consecutive redirect responses.
throw new IOException("弹幕重定向次数过多");
}finally{if(c!=null)c.disconnect();}}
/**
 * Each call bumps request and captures its value r. If another load, loadText or close runs before
 * the result is posted, r no longer matches and the result is discarded. Failures are logged and
 * reported with a generic message.
 */
void load(String url,Map<String,String> headers,Listener listener){int r=++request;loader.execute(()->{try{String body=fetchDanmaku(url,headers);var parsed=DanmakuData.parse(body);post(()->{if(closed||r!=request)return;comments=parsed;listener.loaded(parsed.size());invalidate();});}catch(Exception e){AppLog.w("DanmakuView","Failed to load danmaku: "+e.getMessage(),e);post(()->{if(!closed&&r==request)listener.error("弹幕暂时不可用，可导入本地 XML / JSON 文件。");});}});}
/**
 * Uses the same request check as load, without the network step or logging.
 */
void loadText(String body,Listener listener){int r=++request;loader.execute(()->{try{var parsed=DanmakuData.parse(body);post(()->{if(closed||r!=request)return;comments=parsed;listener.loaded(parsed.size());invalidate();});}catch(Exception e){post(()->{if(!closed&&r==request)listener.error("无法识别弹幕文件。");});}});}
@Override protected void onDraw(Canvas c){super.onDraw(c);if(!enabled||closed||comments.isEmpty())return;
// While playing, interpolate between coarse player position updates (at most 500 ms ahead);
// a jump of more than 1200 ms resets the anchor.
int raw=clock.position();long rawElapsed=SystemClock.elapsedRealtime();long pos;
// When paused, the raw position is shown and becomes the new anchor. For example, a raw value
// stuck at 10000 while playing gives 10300 when 300 ms have passed since the anchor; after 700 ms
// it is capped at 10500.
if(!clock.playing()){pos=raw;lastClockPos=raw;lastClockSampleMs=rawElapsed;}
else if(lastClockPos<0||Math.abs(raw-lastClockPos)>1200){pos=raw;lastClockPos=raw;lastClockSampleMs=rawElapsed;}
else{if(raw!=lastClockPos){lastClockPos=raw;lastClockSampleMs=rawElapsed;pos=raw;}else pos=lastClockPos+Math.max(0,Math.min(500,rawElapsed-lastClockSampleMs));}
// At the default opacity of .88 the fill alpha is 224 and the outline alpha 206; the outline is at
// least 2 px wide.
float density=getResources().getDisplayMetrics().density;float size=textSize*density;paint.setTextSize(size);strokePaint.setTextSize(size);strokePaint.setStrokeWidth(Math.max(2f,density*2.6f));int alpha=(int)(255*opacity);strokePaint.setAlpha(Math.min(255,(int)(alpha*.92f)));
// Binary search for the first comment that may still be on screen.
int lanes=Math.max(1,Math.min(8,(int)((getHeight()*area)/(size*1.48f))));int start=0;int end=comments.size();while(start<end){int mid=(start+end)>>>1;if(comments.get(mid).time<pos-8500)start=mid+1;else end=mid;}int width=getWidth(),height=getHeight();int drawn=0;
// The sorted order lets the first future comment end the loop, expired ones are skipped, and at
// most 56 are drawn per frame. Mode 4 sits near the bottom on one of two rows and mode 5 is
// centered in a lane. Other modes scroll from the right edge until fully off the left: width 1000,
// text 200 and age 4000 of 8000 give x = 1200*0.5-200 = 400. Lanes come from the list index, not
// from overlap checks.
for(int i=start;i<comments.size()&&drawn<56;i++){var it=comments.get(i);long age=pos-it.time;if(age<0)break;long life=(it.mode==4||it.mode==5)?4000:8000;if(age>life)continue;drawn++;if(it.cachedWidth<=0||it.cachedTextSize!=size){it.cachedWidth=paint.measureText(it.text);it.cachedTextSize=size;}float textWidth=it.cachedWidth;float x;float y;if(it.mode==4){x=(width-textWidth)/2f;y=height-(1.5f+(i%2))*size;}else if(it.mode==5){x=(width-textWidth)/2f;y=(1+(i%lanes))*size*1.45f;}else{x=(width+textWidth)*(1f-age/(float)life)-textWidth;y=(1+(i%lanes))*size*1.45f;}
// The outline is drawn first so the fill covers its inner half. The color is forced opaque, then
// setAlpha applies the shared opacity, since setColor replaces alpha.
c.drawText(it.text,x,y,strokePaint);paint.setColor((it.color&0xffffff)|0xff000000);paint.setAlpha(alpha);c.drawText(it.text,x,y,paint);}
// When paused no frame is scheduled, so the overlay changes only on an outside invalidate.
if(clock.playing())postInvalidateOnAnimation();}
/**
 * Bumping request makes any pending posted result fail its check, and shutdownNow tries to stop a
 * running fetch or parse by interruption.
 */
@Override public void close(){closed=true;request++;loader.shutdownNow();comments=Collections.emptyList();}
}
