/*
 * Hosts the player's video surface and reports its creation and loss to one Listener. It uses a
 * TextureView when forced or below API 24, and a SurfaceView otherwise. It also acts as a frame
 * source for GlassworkSurface: prepareGlassFrame captures a small snapshot of the current video,
 * and draw paints that snapshot while a backdrop capture runs. With SurfaceView output on a TV
 * device or with HDR content, no snapshot is taken and a solid color stands in. Static helpers
 * detect TV devices and switch the window's HDR color mode.
 */
package com.galnelix.marcomovie;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnelix.glass.GlassworkSurface;

import java.util.ArrayList;

final class VideoOutput extends FrameLayout implements GlassworkSurface.FrameSource{
    interface Listener{void available(Surface surface);void destroyed();}
    private final TextureView texture;private SurfaceView surfaceView;private Listener listener;private Surface current;private Bitmap glassFrame;private final Paint glassPaint=new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * frameGeneration is bumped whenever the surface goes away, so a PixelCopy result arriving
     * afterwards is discarded. frameWaiters holds the callbacks waiting on the capture in flight.
     */
    private final boolean tvDevice;private boolean advancing,framePending;private long frameAt;private final ArrayList<Runnable>frameWaiters=new ArrayList<>();private int frameGeneration;private volatile boolean hdrContent;
    /**
     * For TextureView a new Surface is wrapped around the SurfaceTexture, and returning true from
     * onSurfaceTextureDestroyed lets the view release the texture itself.
     */
    VideoOutput(Context c,boolean force){super(c);tvDevice=detectTvContext(c);setTag("video-output");setFocusable(false);if(force||Build.VERSION.SDK_INT<24){texture=new TextureView(c);addView(texture,new LayoutParams(-1,-1));texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){public void onSurfaceTextureAvailable(SurfaceTexture t,int w,int h){ready(new Surface(t));}public void onSurfaceTextureSizeChanged(SurfaceTexture t,int w,int h){}public boolean onSurfaceTextureDestroyed(SurfaceTexture t){gone();return true;}public void onSurfaceTextureUpdated(SurfaceTexture t){}});}else{texture=null;surfaceView=new SurfaceView(c);addView(surfaceView,new LayoutParams(-1,-1));surfaceView.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceCreated(SurfaceHolder h){ready(h.getSurface());}public void surfaceChanged(SurfaceHolder h,int f,int w,int x){}public void surfaceDestroyed(SurfaceHolder h){gone();}});}}
    /**
     * A MainActivity answers directly; otherwise television UI mode or the leanback feature
     * counts, and any failure reads as not a TV.
     */
    static boolean detectTvContext(Context c){if(c instanceof MainActivity)return((MainActivity)c).isTvDevice();if(c==null)return false;try{UiModeManager mode=(UiModeManager)c.getSystemService(Context.UI_MODE_SERVICE);if(mode!=null&&mode.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION)return true;return c.getPackageManager()!=null&&c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);}catch(Throwable ignored){return false;}}
    static boolean displaySupportsHdr(Context c){if(c==null||Build.VERSION.SDK_INT<24)return false;try{WindowManager wm=(WindowManager)c.getSystemService(Context.WINDOW_SERVICE);if(wm==null)return false;Display d=wm.getDefaultDisplay();if(d==null)return false;Display.HdrCapabilities caps=d.getHdrCapabilities();if(caps==null)return false;int[]types=caps.getSupportedHdrTypes();return types!=null&&types.length>0;}catch(Throwable ignored){return false;}}
    /**
     * Requests HDR only when asked and the default display reports at least one HDR type, and
     * calls setColorMode only when the mode would actually change.
     */
    static void setWindowHdrMode(Activity a,boolean enabled){if(a==null||Build.VERSION.SDK_INT<26)return;try{Window w=a.getWindow();if(w==null)return;int desired=enabled&&displaySupportsHdr(a)?ActivityInfo.COLOR_MODE_HDR:ActivityInfo.COLOR_MODE_DEFAULT;WindowManager.LayoutParams params=w.getAttributes();if(params!=null&&params.getColorMode()!=desired)w.setColorMode(desired);}catch(Throwable ignored){}}
    /**
     * Replays a still-valid surface so a listener attached after creation still receives it.
     */
    void listen(Listener value){listener=value;if(current!=null&&current.isValid())listener.available(current);}
    private void ready(Surface surface){current=surface;if(listener!=null)listener.available(surface);}
    /**
     * Pending waiters are released and in-flight captures invalidated before the listener hears of
     * the loss. Only the TextureView's own Surface is released here, because a SurfaceView's
     * surface belongs to its holder.
     */
    private void gone(){frameGeneration++;glassFrame=null;framePending=false;finishGlassFrame();Surface old=current;current=null;if(listener!=null)listener.destroyed();if(texture!=null&&old!=null)old.release();}
    boolean supportsPicture(){return texture!=null;}
    boolean usesSurfaceView(){return surfaceView!=null;}
    /**
     * With HDR on a SurfaceView no snapshot is captured, so a cached one is dropped rather than
     * shown stale.
     */
    void setHdrContent(boolean active){if(hdrContent==active)return;hdrContent=active;if(active&&surfaceView!=null)glassFrame=null;}
    String outputName(){return texture==null?"SurfaceView · 保真输出":"TextureView · 兼容输出";}
    void picture(int operation){if(texture!=null)PlaybackEffects.picture(texture,operation);}
    /**
     * Skips invalidating the backdrop in the no-snapshot case, where there would be nothing new to
     * draw.
     */
    void setFrameAdvancing(boolean value){if(advancing==value)return;advancing=value;if(surfaceView!=null&&(tvDevice||hdrContent))return;GlassworkSurface.invalidateBackdrop(this);}
    public boolean glassFrameAdvancing(){return(surfaceView==null||(!tvDevice&&!hdrContent))&&advancing&&current!=null;}
    /**
     * Captures at most once per 100 ms and keeps a single capture in flight; extra callers join
     * frameWaiters and all run when it ends, even on failure. The scale caps the longest side at
     * 320 px and the area at 57,600 px, so a 1920x1080 view gives 0.1667 either way and becomes
     * 320x180, while a 1080x1080 view becomes 240x240. TextureView copies synchronously, while
     * PixelCopy reports on the main looper and a result from an older generation is recycled.
     */
    public void prepareGlassFrame(Runnable callback){if(surfaceView!=null&&(tvDevice||hdrContent)){glassFrame=null;callback.run();return;}long now=android.os.SystemClock.uptimeMillis();if(current==null||!current.isValid()||getWidth()<=0||getHeight()<=0||(frameAt>0&&now-frameAt<100)){callback.run();return;}frameWaiters.add(callback);if(framePending)return;framePending=true;final int generation=frameGeneration;final double scale=Math.min(1.0,Math.min(320.0/Math.max(getWidth(),getHeight()),Math.sqrt(57600.0/((double)getWidth()*getHeight()))));Bitmap tmp=Bitmap.createBitmap(Math.max(1,(int)(getWidth()*scale)),Math.max(1,(int)(getHeight()*scale)),Bitmap.Config.ARGB_8888);if(texture!=null){try{glassFrame=texture.getBitmap(tmp);frameAt=now;}catch(RuntimeException ignored){tmp.recycle();glassFrame=null;}frameAt=now;framePending=false;finishGlassFrame();}else if(Build.VERSION.SDK_INT>=24&&surfaceView!=null){try{PixelCopy.request(surfaceView,tmp,result->{if(generation!=frameGeneration){tmp.recycle();return;}glassFrame=result==PixelCopy.SUCCESS?tmp:null;if(glassFrame==null)tmp.recycle();frameAt=android.os.SystemClock.uptimeMillis();framePending=false;finishGlassFrame();},new Handler(Looper.getMainLooper()));}catch(RuntimeException ignored){tmp.recycle();glassFrame=null;frameAt=now;framePending=false;finishGlassFrame();}}else{tmp.recycle();framePending=false;finishGlassFrame();}}
    /**
     * Copies and clears the queue before running it, so a callback that asks for another frame
     * starts a fresh queue.
     */
    private void finishGlassFrame(){ArrayList<Runnable>done=new ArrayList<>(frameWaiters);frameWaiters.clear();for(Runnable callback:done)callback.run();}
    /**
     * During backdrop capture the cached snapshot is stretched over the view's bounds, or a solid
     * fill is drawn when none is usable; normal drawing is unchanged.
     */
    @Override public void draw(Canvas canvas){if(GlassworkSurface.isCapturingBackdrop()){if(glassFrame!=null&&!glassFrame.isRecycled())canvas.drawBitmap(glassFrame,null,new Rect(0,0,getWidth(),getHeight()),glassPaint);else canvas.drawColor(0xff1e1e22);}else super.draw(canvas);}
}
