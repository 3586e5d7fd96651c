/*
 * Stores intro and outro skip lengths in seconds for a site and video pair, either in a JSON array
 * string the caller persists or in a process-wide private map. Every value is clamped to 0..600, a
 * record with both values zero is dropped, and each store keeps at most 500 entries. A blank or
 * "live" site, or a blank id, produces an empty key, which makes reads return 0 and writes do
 * nothing.
 */
package com.galnelix.marcomovie;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Intro/outro skip seconds per site and video: JSON records plus an in-memory private set. */
final class VideoSkipStore{
    /**
     * PRIVATE_RECORDS is only touched inside the synchronized static methods, which share the
     * class lock.
     */
    static final int MAX_SKIP_SECONDS=600,MAX_ENTRIES=500;private static final Map<String,int[]>PRIVATE_RECORDS=new LinkedHashMap<>();private VideoSkipStore(){}
    static int clampSkipSeconds(int seconds){return Math.max(0,Math.min(MAX_SKIP_SECONDS,seconds));}
    /**
     * The newline separator keeps site and id apart inside one key.
     */
    static String recordKey(String site,String id){String s=site==null?"":site.trim(),v=id==null?"":id.trim();return s.isEmpty()||v.isEmpty()||"live".equals(s)?"":s+"\n"+v;}
    /**
     * Falls back from video id to title to episode name, and returns an empty string when none is
     * set.
     */
    static String videoKeyFrom(Cms.Video detail,Cms.Episode episode){if(detail!=null&&detail.id!=null&&!detail.id.trim().isEmpty())return detail.id.trim();if(detail!=null&&detail.title!=null&&!detail.title.trim().isEmpty())return detail.title.trim();if(episode!=null&&episode.name!=null&&!episode.name.trim().isEmpty())return episode.name.trim();return "";}
    /**
     * position and duration are in milliseconds. Intro uses the elapsed seconds. Outro prefers the
     * remaining time, then the elapsed time, whichever first fits within 600 s, else the default
     * or 90. Duration 2,700,000 with position 2,580,000 gives 120, while position 300,000 gives
     * 300. When duration is not past the position, the elapsed seconds are used.
     */
    static int defaultSecondsFromPlayback(boolean intro,int defaultSeconds,int position,int duration){if(position<=0)return clampSkipSeconds(defaultSeconds);if(intro)return clampSkipSeconds(Math.max(1,position/1000));if(duration>position){int rest=(duration-position)/1000;if(rest<=MAX_SKIP_SECONDS)return clampSkipSeconds(Math.max(1,rest));int watched=position/1000;if(watched<=MAX_SKIP_SECONDS)return clampSkipSeconds(Math.max(1,watched));return clampSkipSeconds(defaultSeconds>0?defaultSeconds:90);}return clampSkipSeconds(Math.max(1,position/1000));}
    static synchronized void clearPrivateRecords(){PRIVATE_RECORDS.clear();}
    static synchronized int countPrivateRecords(){return PRIVATE_RECORDS.size();}
    static synchronized int getPrivateSkip(String site,String id,boolean intro){String key=recordKey(site,id);if(key.isEmpty())return 0;int[]values=PRIVATE_RECORDS.get(key);return values==null?0:clampSkipSeconds(intro?values[0]:values[1]);}
    /**
     * Removing and re-putting moves the key to the end, so the loop evicts the least recently
     * written entries first; clearing both values deletes the record.
     */
    static synchronized void setPrivateSkip(String site,String id,boolean intro,int seconds){String key=recordKey(site,id);if(key.isEmpty())return;int value=clampSkipSeconds(seconds);int[]old=PRIVATE_RECORDS.get(key);int[]next=old==null?new int[]{0,0}:old;next[intro?0:1]=value;PRIVATE_RECORDS.remove(key);if(next[0]>0||next[1]>0)PRIVATE_RECORDS.put(key,next);while(PRIVATE_RECORDS.size()>MAX_ENTRIES){Iterator<String>it=PRIVATE_RECORDS.keySet().iterator();if(!it.hasNext())break;it.next();it.remove();}}
    /**
     * The first record whose trimmed site and id match wins, and unreadable JSON reads as 0.
     */
    static int readIntro(String raw,String site,String id){return readField(raw,site,id,"intro");}static int readOutro(String raw,String site,String id){return readField(raw,site,id,"outro");}private static int readField(String raw,String site,String id,String field){String key=recordKey(site,id);if(key.isEmpty()||raw==null||raw.trim().isEmpty())return 0;try{JSONArray array=new JSONArray(raw);for(int i=0;i<array.length();i++){JSONObject object=array.optJSONObject(i);if(object!=null&&key.equals(recordKey(object.optString("site"),object.optString("id"))))return clampSkipSeconds(object.optInt(field,0));}}catch(Exception ignored){}return 0;}
    /**
     * Counts only records with a usable key and at least one nonzero value.
     */
    static int countRecords(String raw){int count=0;if(raw==null||raw.trim().isEmpty())return count;try{JSONArray array=new JSONArray(raw);for(int i=0;i<array.length();i++){JSONObject object=array.optJSONObject(i);if(object==null)continue;int intro=clampSkipSeconds(object.optInt("intro",0)),outro=clampSkipSeconds(object.optInt("outro",0));if(!recordKey(object.optString("site"),object.optString("id")).isEmpty()&&(intro>0||outro>0))count++;}}catch(Exception ignored){}return count;}
    /**
     * Blank or unreadable input starts from an empty list, dropping its contents. The matching
     * record's values are merged, and other records are kept only if nonzero. The updated record
     * goes first with its timestamp, so trimming to 500 drops the oldest tail. A merged record
     * whose values are both zero is left out.
     */
    static String writeSkip(String raw,String site,String id,boolean intro,int seconds,long now){String key=recordKey(site,id);if(key.isEmpty())return raw==null?"[]":raw;int value=clampSkipSeconds(seconds);JSONArray kept=new JSONArray();int[]sub={0,0};if(raw!=null){try{if(raw.trim().isEmpty())throw new IllegalArgumentException();JSONArray old=new JSONArray(raw);for(int i=0;i<old.length();i++){JSONObject object=old.optJSONObject(i);if(object==null)continue;String currentKey=recordKey(object.optString("site"),object.optString("id"));if(currentKey.isEmpty())continue;if(key.equals(currentKey))sub=new int[]{clampSkipSeconds(object.optInt("intro",0)),clampSkipSeconds(object.optInt("outro",0))};else{int introValue=clampSkipSeconds(object.optInt("intro",0)),outroValue=clampSkipSeconds(object.optInt("outro",0));if(introValue>0||outroValue>0)kept.put(object);}}}catch(Exception ignored){}}if(intro)sub[0]=value;else sub[1]=value;JSONArray output=new JSONArray();if(sub[0]>0||sub[1]>0)try{output.put(new JSONObject().put("site",site.trim()).put("id",id.trim()).put("intro",sub[0]).put("outro",sub[1]).put("updated",now));}catch(Exception ignored){}for(int i=0;i<kept.length()&&output.length()<MAX_ENTRIES;i++)output.put(kept.optJSONObject(i));return output.toString();}
}
