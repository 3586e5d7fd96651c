/*
 * Builds a single-line address field with an error line under it and a panel of tap keys for
 * entering URLs. When activity.isTvDevice() is true, the system keyboard and text selection are
 * turned off, and rebuild() adds a character grid. Every device gets a row of action keys for the
 * scheme prefix, delete, clear and paste. Key actions edit the EditText directly, and insert()
 * also clears any message set by invalid(). Callers read the trimmed result with value().
 */
package com.galnelix.marcomovie;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AddressInput extends LinearLayout {
    /**
     * upper picks whether the TV grid shows capital letters; it is only read by rebuild(), so
     * toggling it has no effect until the keys are rebuilt.
     */
    final MainActivity activity; final EditText input; final TextView error; final LinearLayout keys; boolean upper;
    AddressInput(MainActivity activity,String hint,String value){
        super(activity); this.activity=activity; setOrientation(VERTICAL);
        input=new EditText(activity); input.setTag("address-input"); input.setSingleLine(true); input.setTextSize(16); input.setTextColor(0xfff5f5f7); input.setHintTextColor(0xffa1a1aa); input.setHint(hint); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        // 电视设备上不弹出系统软键盘，改用下方的按键输入
        input.setShowSoftInputOnFocus(!activity.isTvDevice()); input.setPadding(activity.dp(14),activity.dp(10),activity.dp(14),activity.dp(10));
        input.setBackground(activity.bg(0xff36363e,16));
        input.setOnFocusChangeListener((view,focused)->FocusMotion.style(activity,input,focused,0xff36363e,0xff41414a,16,0xfff5f5f7,0xfff5f5f7,true,1.005f));
        // Placing the caret after the prefilled value makes key presses append to it instead of
        // inserting at the start.
        input.setText(value); input.setSelection(input.length());
        addView(input,new LinearLayout.LayoutParams(-1,activity.dp(48))); input.setLongClickable(!activity.isTvDevice()); input.setTextIsSelectable(!activity.isTvDevice());
        // rebuild() must come last because it fills keys, which is assigned just before.
        error=activity.text("",12,0xffffb4ad); addView(error); keys=activity.vertical(); addView(keys); rebuild();
    }
    String value(){return input.getText().toString().trim();}
    void invalid(String message){error.setText(message); input.requestFocus();}
    /**
     * Selection bounds are clamped to 0 because they can be -1 when the field has no selection,
     * and min/max handles a backwards selection, e.g. start 5, end 2 replaces characters 2 to 5.
     */
    void insert(String value){int a=Math.max(0,input.getSelectionStart()),b=Math.max(0,input.getSelectionEnd());input.getText().replace(Math.min(a,b),Math.max(a,b),value);error.setText("");}
    void rebuild(){keys.removeAllViews();
        if(activity.isTvDevice()){
            // There are 26 letters plus 22 symbols, 48 keys, which the loop below lays out as
            // exactly four rows of 12.
            String symbols="0123456789:/.-_?=&%#+@",letters="abcdefghijklmnopqrstuvwxyz";String all=upper?"ABCDEFGHIJKLMNOPQRSTUVWXYZ"+symbols:letters+symbols;
            for(int row=0;row<all.length();row+=12){LinearLayout line=activity.row();keys.addView(line);for(int i=row;i<Math.min(all.length(),row+12);i++){String key=all.substring(i,i+1);key(line,key,()->insert(key));}}
        }
        // Toggling case rebuilds every key, which removes the focused button, so focus is sent
        // back into the first grid row.
        LinearLayout line=activity.row();keys.addView(line); if(activity.isTvDevice())key(line,"大小写",()->{upper=!upper;rebuild();keys.getChildAt(0).requestFocus();});
        // Delete removes only the character before the caret and ignores any wider selection; at
        // position 0 it does nothing.
        key(line,"https://",()->insert("https://")); key(line,"删除",()->{int at=Math.max(0,input.getSelectionStart());if(at>0)input.getText().delete(at-1,at);});
        // Paste inserts the first clip item coerced to text, and nothing happens when the
        // clipboard is empty.
        key(line,"清空",()->input.setText("")); key(line,"粘贴",()->{ClipboardManager c=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);if(c.hasPrimaryClip())insert(c.getPrimaryClip().getItemAt(0).coerceToText(activity).toString());});
    }
    /**
     * Each key takes an equal weighted share of its row at 32dp high, and its tag is
     * "address-key:" plus the label.
     */
    void key(LinearLayout row,String label,Runnable action){Button b=activity.button(label,"address-key:"+label,action);b.setTextSize(12);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(activity.dp(2),0,activity.dp(2),0);b.setBackground(activity.bg(0xff37373f,12));b.setOnFocusChangeListener((view,focused)->FocusMotion.style(activity,b,focused,0xff37373f,0xfff5f5f7,12,0xfff5f5f7,0xff101013,false,1.02f));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,activity.dp(32),1);p.setMargins(activity.dp(2),activity.dp(2),activity.dp(2),activity.dp(2));row.addView(b,p);}
}
