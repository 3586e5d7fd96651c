/*
 * Wraps a Builder, which collects title, message, custom view, option labels and up to three
 * action buttons, into a dialog that show() assembles from the activity's own styled views.
 * Content is measured first so a clipped scroll viewport can be sized to fit it up to a height
 * limit. Each option or action dismisses the dialog before calling its listener. While the dialog
 * is showing, activity.appDialog points at it. dismiss() clears that field and returns focus to
 * the view that was focused when the dialog was created.
 */
package com.galnelix.marcomovie;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** 使用应用统一样式的对话框。 */
final class AppDialog extends Dialog {
    /**
     * Setters return the Builder for chaining. A second button() call with the same which replaces
     * the earlier label and listener. setSingleChoiceItems stores the checked index and then
     * delegates to setItems, so an index of -1 means no option is marked.
     */
    static final class Builder { final MainActivity activity; String title,message; String[] labels; int selected=-1; boolean wrapChoices; View view; DialogInterface.OnCancelListener cancel; DialogInterface.OnClickListener pick; final Map<Integer,String> buttons=new HashMap<>(); final Map<Integer,DialogInterface.OnClickListener> callbacks=new HashMap<>(); Builder(MainActivity activity){this.activity=activity;} Builder setTitle(String value){title=value;return this;} Builder setMessage(String value){message=value;return this;} Builder setView(View value){view=value;return this;} Builder wrapChoices(){wrapChoices=true;return this;} Builder setItems(String[] options,DialogInterface.OnClickListener listener){labels=options;pick=listener;return this;} Builder setSingleChoiceItems(String[] options,int checked,DialogInterface.OnClickListener listener){selected=checked;return setItems(options,listener);} Builder button(int which,String label,DialogInterface.OnClickListener listener){buttons.put(which,label);callbacks.put(which,listener);return this;} Builder setPositiveButton(String label,DialogInterface.OnClickListener listener){return button(DialogInterface.BUTTON_POSITIVE,label,listener);} Builder setNegativeButton(String label,DialogInterface.OnClickListener listener){return button(DialogInterface.BUTTON_NEGATIVE,label,listener);} Builder setNeutralButton(String label,DialogInterface.OnClickListener listener){return button(DialogInterface.BUTTON_NEUTRAL,label,listener);} Builder setOnCancelListener(DialogInterface.OnCancelListener listener){cancel=listener;return this;} AppDialog create(){return new AppDialog(this);} AppDialog show(){AppDialog dialog=create();dialog.show();return dialog;} }

    /**
     * actions is filled only inside show(), so getButton returns null for every which until the
     * dialog has been shown.
     */
    final MainActivity activity; final Builder spec; final View anchor; final Map<Integer,Button> actions=new HashMap<>();
    /**
     * The anchor is the activity's focused view at construction time, not at show time.
     */
    AppDialog(Builder spec){super(spec.activity); activity=spec.activity; this.spec=spec; anchor=activity.getCurrentFocus(); requestWindowFeature(Window.FEATURE_NO_TITLE);}
    Button getButton(int which){return actions.get(which);}
    @Override public void show(){
        LinearLayout dialog=activity.vertical(); dialog.setTag("app-dialog"); dialog.setPadding(activity.dp(24),activity.dp(22),activity.dp(24),activity.dp(16)); activity.glass(dialog,28);
        if(spec.title!=null){TextView title=activity.text(spec.title,23,0xfff5f5f7);title.setTypeface(null,Typeface.BOLD);dialog.addView(title);activity.gap(dialog,14);}
        LinearLayout content=activity.vertical();content.setClipChildren(false);content.setClipToPadding(false);content.setPadding(activity.dp(8),activity.dp(6),activity.dp(8),activity.dp(6));
        if(spec.message!=null){TextView body=activity.text(spec.message,15,0xffd0d0d5);body.setLineSpacing(activity.dp(4),1);body.setFocusable(true);content.addView(body);activity.gap(content,10);}
        if(spec.view!=null)content.addView(spec.view);
        View selectedButton=null;
        // Each option dismisses first and then reports its index to pick. selectedButton ends as
        // the checked option if there is one, otherwise the first option; with labels A, B, C and
        // selected 1, it becomes A at i=0, then B, and C leaves it at B. Without wrapChoices,
        // options are single-line, 46dp high and ellipsized.
        if(spec.labels!=null)for(int i=0;i<spec.labels.length;i++){boolean selected=i==spec.selected;int index=i;Button b=activity.button((selected?"✓  ":"")+spec.labels[i],"dialog-option:"+i,()->{dismiss();if(spec.pick!=null)spec.pick.onClick(this,index);});b.setTextSize(15);b.setSingleLine(!spec.wrapChoices);b.setEllipsize(spec.wrapChoices?null:TextUtils.TruncateAt.END);if(spec.wrapChoices)b.setMaxLines(Integer.MAX_VALUE);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,spec.wrapChoices?ViewGroup.LayoutParams.WRAP_CONTENT:activity.dp(46));p.bottomMargin=activity.dp(6);content.addView(b,p);if(selected||selectedButton==null)selectedButton=b;}
        // Width is the smaller of 500dp (680dp with a custom view) and the window width minus the
        // margin. For example, in a 400-pixel window where dp(x) is x pixels and the device is not
        // a TV, width is min(500, 400-32) = 368. maxH never drops below 140dp.
        int margin=activity.dp(activity.isTvDevice()?72:32),width=Math.min(activity.dp(spec.view==null?500:680),activity.windowWidth()-margin),maxH=Math.max(activity.dp(140),activity.windowHeight()-activity.dp(200));
        // Content is measured at the dialog width minus the 24dp side paddings, with unlimited
        // height, to learn its natural height before any scroll view constrains it.
        content.measure(View.MeasureSpec.makeMeasureSpec(width-activity.dp(48),View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        ScrollView scroll=new TvScrollView(activity);scroll.setVerticalScrollBarEnabled(false);scroll.addView(content);
        // 把滚动内容硬裁剪在视口内，防止越界绘制
        FrameLayout viewport=new FrameLayout(activity){@Override protected void dispatchDraw(Canvas canvas){int save=canvas.save();canvas.clipRect(0,0,getWidth(),getHeight());super.dispatchDraw(canvas);canvas.restoreToCount(save);}};
        viewport.setTag("scroll-viewport-clip");viewport.setClipChildren(true);viewport.setClipToPadding(true);
        // The viewport takes the content's measured height, capped at maxH, so short content
        // leaves no gap and taller content scrolls.
        viewport.addView(scroll,new FrameLayout.LayoutParams(-1,-1));dialog.addView(viewport,new LinearLayout.LayoutParams(-1,Math.min(maxH,content.getMeasuredHeight())));
        // Actions are added neutral, negative, positive from left to right. They share the row in
        // equal weights with a smaller 13sp label when there are three, or whenever the device is
        // not a TV. Otherwise they go through activity.addButton. Each action dismisses first and
        // then calls its listener with its which constant.
        LinearLayout actions=activity.row();actions.setGravity(Gravity.RIGHT);activity.gap(dialog,14);dialog.addView(actions,new LinearLayout.LayoutParams(-1,-2));boolean equal=spec.buttons.size()>=3||!activity.isTvDevice();int[] order={DialogInterface.BUTTON_NEUTRAL,DialogInterface.BUTTON_NEGATIVE,DialogInterface.BUTTON_POSITIVE};for(int which:order)if(spec.buttons.containsKey(which)){Button b=activity.button(spec.buttons.get(which),"dialog-action:"+which,()->{dismiss();Dialog.OnClickListener listener=spec.callbacks.get(which);if(listener!=null)listener.onClick(this,which);});b.setSingleLine(true);b.setEllipsize(TextUtils.TruncateAt.END);b.setMinWidth(0);b.setMinimumWidth(0);if(equal){b.setTextSize(spec.buttons.size()>=3?13:14);b.setPadding(activity.dp(10),activity.dp(6),activity.dp(10),activity.dp(6));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,activity.dp(42),1);p.setMargins(activity.dp(4),activity.dp(4),activity.dp(4),activity.dp(4));actions.addView(b,p);}else{b.setTextSize(14);activity.addButton(actions,b);}this.actions.put(which,b);}
        // 给选项按钮和操作按钮统一加上焦点样式
        for(int i=0;i<content.getChildCount();i++)if(content.getChildAt(i) instanceof Button)style((Button)content.getChildAt(i));
        for(Button button:this.actions.values())style(button);
        // The window size, dim level and soft-input mode are applied only after super.show(). On
        // TV, focus goes to the chosen option, else the first content child, else the positive
        // button. The entry animation is skipped when activity.reduced is set.
        setContentView(dialog);setOnCancelListener(spec.cancel);super.show();activity.appDialog=this;Window window=getWindow();window.setBackgroundDrawableResource(android.R.color.transparent);window.setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);window.setGravity(Gravity.CENTER);window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams params=window.getAttributes();params.dimAmount=activity.isTvDevice()?0.5f:0.62f;window.setAttributes(params);if(activity.isTvDevice()){window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);if(selectedButton==null)selectedButton=content.getChildCount()>0?content.getChildAt(0):this.actions.get(DialogInterface.BUTTON_POSITIVE);if(selectedButton!=null)selectedButton.requestFocus();}else window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);if(!activity.reduced){dialog.setAlpha(0);dialog.setScaleX(.96f);dialog.setScaleY(.96f);dialog.animate().alpha(1).scaleX(1).scaleY(1).setDuration(160).start();}
    }
    /**
     * activity.appDialog is cleared only if it still refers to this dialog, so dismissing an older
     * dialog does not unregister a newer one. The anchor regains focus only if it is still
     * attached.
     */
    @Override public void dismiss(){super.dismiss();if(activity.appDialog==this)activity.appDialog=null;if(anchor!=null&&anchor.isAttachedToWindow())anchor.requestFocus();}
    /**
     * Applies the shared background and focus highlight to an option or action button, replacing
     * the focus listener that was set when the button was created.
     */
    void style(Button b){b.setBackground(activity.bg(0xff33333b,18));b.setOnFocusChangeListener((view,focused)->FocusMotion.style(activity,b,focused,0xff33333b,0xfff5f5f7,18,0xfff5f5f7,0xff101013,false,1.015f));}
}
