/*
 * Keeps per-identity intro and outro markers in a JSON document with schema 2, a revision counter
 * and at most 500 records. read parses and validates the whole document and fails as a unit.
 * update rereads the raw text, checks the caller's revision token, replaces one side of one record
 * and serializes the result with the revision raised by one. effective and Field.automaticPosition
 * turn a stored node into a start position only when the playing media length matches the length
 * recorded with it.
 */
package com.galnelix.marcomovie;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 标记状态、文件 v2 schema、修改令牌及单线路起点换算。 */
final class VideoMarkerStore{
    /**
     * Mode values as stored in each "mode" field; any other value makes reading fail.
     */
    static final int INHERIT=0,NODE=1,DISABLED=2;static final int MAX_RECORDS=500;
    /**
     * Only Integer or Long JSON values pass, so fractional or quoted numbers are rejected along
     * with negatives.
     */
    private static long number(JSONObject o,String n)throws Exception{Object v=o.get(n);if(!(v instanceof Integer)&&!(v instanceof Long))throw new IOException("integer required");long r=((Number)v).longValue();if(r<0)throw new IOException("negative value");return r;}
    /**
     * Negative modes are already rejected by number, so only the upper bound is checked here; the
     * Field constructor then enforces the position and duration rules.
     */
    private static Field field(JSONObject o,String n)throws Exception{JSONObject f=o.getJSONObject(n);long m=number(f,"mode");if(m>DISABLED)throw new IOException("unknown mode");return new Field((int)m,number(f,"positionMs"),number(f,"durationMs"));}
    /**
     * Null or empty input counts as a fresh document at revision 0 with no records.
     */
    static Document read(String raw)throws IOException{
        if(raw==null||raw.isEmpty())return new Document(0,new LinkedHashMap<>());
        // Any parse or validation failure, including a bad identity or a duplicate key, surfaces
        // as one IOException with the cause attached, so a caller can leave the stored text as it
        // was.
        try{JSONObject root=new JSONObject(raw);if(number(root,"schema")!=2)throw new IOException("unsupported schema");long revision=number(root,"revision");JSONArray array=root.getJSONArray("records");if(array.length()>MAX_RECORDS)throw new IOException("record limit");Map<String,Record>records=new LinkedHashMap<>();for(int i=0;i<array.length();i++){JSONObject o=array.getJSONObject(i);Identity id=new Identity(o.getString("scope"),o.getString("configId"),o.getString("siteId"),o.getString("videoId"),o.getString("episodeId"),o.getString("lineId"));Record r=new Record(id,field(o,"intro"),field(o,"outro"));if(records.put(id.key(),r)!=null)throw new IOException("duplicate identity");}return new Document(revision,records);}
        catch(Exception e){throw new IOException("标记记录无法读取，原数据已保留",e);}
    }
    /**
     * The revision must equal the one the caller read, or the save is refused; the Long.MAX_VALUE
     * check keeps revision+1 from overflowing.
     */
    static String update(String raw,long revision,Identity id,boolean intro,Field value)throws IOException{
        // A new identity is refused once 500 records exist, but an existing one can always be
        // rewritten. The side not being set comes from the old record, or is inherit when there is
        // none. Replacing an existing key keeps its place in the LinkedHashMap, and a new key is
        // appended.
        Document document=read(raw);if(document.revision!=revision)throw new IOException("标记已更改，请重新打开后再保存");if(document.revision==Long.MAX_VALUE)throw new IOException("标记版本已达上限");Map<String,Record>records=new LinkedHashMap<>(document.records);Record old=records.get(id.key());if(old==null&&records.size()>=MAX_RECORDS)throw new IOException("标记已满500条；未淘汰旧记录或禁用状态");Record next=new Record(id,intro?value:old==null?Field.inherit():old.intro,intro?(old==null?Field.inherit():old.outro):value);records.put(id.key(),next);try{JSONArray array=new JSONArray();for(Record r:records.values())array.put(new JSONObject().put("scope",r.identity.scope).put("configId",r.identity.config).put("siteId",r.identity.site).put("videoId",r.identity.video).put("episodeId",r.identity.episode).put("lineId",r.identity.line).put("intro",json(r.intro)).put("outro",json(r.outro)));return new JSONObject().put("schema",2).put("revision",document.revision+1).put("records",array).toString();}catch(JSONException e){throw new IOException(e);}
    }
    private static JSONObject json(Field f)throws JSONException{return new JSONObject().put("mode",f.mode).put("positionMs",f.position).put("durationMs",f.duration);}
    /**
     * Returns -1 for inherit so callers can tell "no own marker" apart from 0, which DISABLED and
     * non-matching nodes yield.
     */
    static long effective(Field f,long duration){return f.mode==INHERIT?-1:f.automaticPosition(duration);}
    /**
     * Each hex part is exactly 64 characters and the allowed scopes differ within their first two
     * letters, so the concatenated key cannot collide between identities.
     */
    static final class Identity{final String scope,config,site,video,episode,line;Identity(String s,String c,String site,String v,String e,String l){if(!Arrays.asList("public","private","session").contains(s))throw new IllegalArgumentException("scope");for(String x:new String[]{c,site,v,e,l})if(x==null||!x.matches("[a-f0-9]{64}"))throw new IllegalArgumentException("identity");scope=s;config=c;this.site=site;video=v;episode=e;line=l;}String key(){return scope+config+site+video+episode+line;}}
    /**
     * A NODE needs a positive position below its recorded duration when that is known; other modes
     * must carry zeros. automaticPosition accepts the current duration when it differs from the
     * recorded one by at most max(2 s, 1%): a recorded 1,500,000 ms gives 15,000 ms of tolerance,
     * so 1,510,000 ms returns the position and 1,520,000 ms returns 0.
     */
    static final class Field{final int mode;final long position,duration;Field(int m,long p,long d){if(m<0||m>DISABLED||p<0||d<0||(m==NODE&&(p==0||(d>0&&p>=d)))||(m!=NODE&&(p!=0||d!=0)))throw new IllegalArgumentException("marker range");mode=m;position=p;duration=d;}static Field inherit(){return new Field(INHERIT,0,0);}long automaticPosition(long duration){if(mode!=NODE||this.duration<=0||duration<=position)return 0;long remaining=duration>=this.duration?duration-this.duration:this.duration-duration;long tolerance=Math.max(2000L,this.duration/100L);return remaining<=tolerance?position:0;}}
    /**
     * The map is wrapped read-only, and a missing identity reads as inherit.
     */
    static final class Document{final long revision;final Map<String,Record>records;Document(long r,Map<String,Record>v){revision=r;records=Collections.unmodifiableMap(v);}Field field(Identity id,boolean intro){Record r=records.get(id.key());return r==null?Field.inherit():r.field(intro);}}
    static final class Record{final Identity identity;final Field intro,outro;Record(Identity i,Field a,Field b){identity=i;intro=a;outro=b;}Field field(boolean intro){return intro?this.intro:outro;}}
}
