/*
 * Builds a dimmed overlay that centres a rounded row holding a spinning arc and a status label.
 * The Ring creates and starts its endless animator when it is attached and tears it down when it
 * is detached, so the rotation runs only while the overlay is on screen.
 */
package com.galnelix.marcomovie;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PlaybackLoading extends FrameLayout{
static final class Ring extends View{
final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);ValueAnimator animation;float angle;
Ring(MainActivity activity){super(activity);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(activity.dp(2));paint.setStrokeCap(Paint.Cap.ROUND);paint.setColor(0xFFF5F5F7);}
/**
 * One turn takes 900 ms at constant speed. Each frame stores the new angle and invalidates the
 * view, so onDraw redraws the arc from that start angle.
 */
@Override protected void onAttachedToWindow(){super.onAttachedToWindow();animation=ValueAnimator.ofFloat(0f,360f);animation.setDuration(900);animation.setRepeatCount(ValueAnimator.INFINITE);animation.setInterpolator(new LinearInterpolator());animation.addUpdateListener(value->{angle=(Float)value.getAnimatedValue();invalidate();});animation.start();}
/**
 * Removing the listeners and cancelling stops invalidate calls on a detached view. Setting the
 * field to null means a later reattach builds a fresh animator.
 */
@Override protected void onDetachedFromWindow(){if(animation!=null){animation.removeAllUpdateListeners();animation.cancel();animation=null;}super.onDetachedFromWindow();}
/**
 * Insetting by the stroke width keeps the stroke inside the view bounds. The 260° sweep leaves a
 * 100° gap, which is what makes the rotation visible.
 */
@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float inset=paint.getStrokeWidth();canvas.drawArc(new RectF(inset,inset,getWidth()-inset,getHeight()-inset),angle,260,false,paint);}
}
/**
 * Being focusable and clickable lets the overlay take taps and focus away from the views beneath
 * it. The episode name appears only when the current screen is a player that is not in mini mode
 * and the name is non-empty. Otherwise, TV devices get a label with a back-to-cancel hint.
 */
PlaybackLoading(MainActivity activity){super(activity);setTag("playback-loading");setBackgroundColor(0x66000000);setFocusable(true);setFocusableInTouchMode(true);setClickable(true);LinearLayout row=activity.row();row.setPadding(activity.dp(24),activity.dp(18),activity.dp(24),activity.dp(18));row.setBackground(activity.bg(0xF529292E,24));row.addView(new Ring(activity),new LinearLayout.LayoutParams(activity.dp(26),activity.dp(26)));boolean tv=activity.current!=null&&activity.current.player&&!activity.miniMode;TextView title=activity.text(tv&&activity.activeEpisode!=null&&activity.activeEpisode.name!=null&&!activity.activeEpisode.name.isEmpty()?"正在加载 "+activity.activeEpisode.name+"…":activity.isTvDevice()?"正在加载播放信息…  返回取消":"正在加载中…",14,0xFFF5F5F7);title.setPadding(activity.dp(16),0,0,0);row.addView(title);addView(row,new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));}
}
