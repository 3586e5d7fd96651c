/*
 * Applies preset audio and picture adjustments for playback, where mode 0 means off in both.
 * audio() attaches an Equalizer, plus a BassBoost for mode 1, to an audio session. picture() sets
 * a colour filter on a view, and close() releases whatever audio effects are held.
 */
package com.galnelix.marcomovie;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.view.View;

import java.io.Closeable;

final class PlaybackEffects implements Closeable {
    Equalizer equalizer; BassBoost bass;
    /**
     * Any previous effects are released first, so calling again with mode 0 simply turns audio
     * effects off. Each band's centre frequency is converted from milliHertz to Hz and given a
     * millibel level that is clamped to the device range. For example, a 1000 Hz band gets 350 mB
     * (3.5 dB) in mode 2. If any step throws, the partly built effects are released before the
     * exception is rethrown.
     */
    void audio(int session,int mode)throws Exception{close();if(mode==0)return;if(session<=0)throw new IllegalStateException("视频音轨尚未就绪");try{equalizer=new Equalizer(0,session);short[] r=equalizer.getBandLevelRange();short bands=equalizer.getNumberOfBands();for(short i=0;i<bands;i++){int hz=equalizer.getCenterFreq(i)/1000;int db;if(mode==1)db=hz<250?300:hz>4000?120:0;else if(mode==2)db=hz<500||hz>4000?-100:350;else db=hz<200?-500:hz>4000?-100:200;equalizer.setBandLevel(i,(short)Math.max(r[0],Math.min(r[1],db)));}equalizer.setEnabled(true);if(mode==1){bass=new BassBoost(0,session);if(bass.getStrengthSupported())bass.setStrength((short)350);bass.setEnabled(true);}}catch(Exception e){close();throw e;}}
    /**
     * The gain/bias matrix is post-concatenated, so it runs after the saturation step. In mode 2,
     * a saturated channel value of 200 becomes 200×1.10−3 = 217.
     */
    static void picture(View view,int mode){if(view instanceof VideoOutput){((VideoOutput)view).picture(mode);return;}if(mode==0){UiCompat.setLayerPaint(view,null);return;}ColorMatrix m=new ColorMatrix();m.setSaturation(mode==1?1.08f:mode==2?1.16f:0.82f);float gain=mode==1?1.02f:mode==2?1.10f:0.94f,bias=mode==1?7f:mode==2?-3f:4f;m.postConcat(new ColorMatrix(new float[]{gain,0,0,0,bias,0,gain,0,0,bias,0,0,gain,0,bias,0,0,0,1,0}));Paint p=new Paint();p.setColorFilter(new ColorMatrixColorFilter(m));UiCompat.setLayerPaint(view,p);}
    @Override public void close(){if(bass!=null){try{bass.release();}catch(Exception ignored){}bass=null;}if(equalizer!=null){try{equalizer.release();}catch(Exception ignored){}equalizer=null;}}
}
