/*
 * Click handler that passes its captured selection array, input field, cache map, flag array, row,
 * scroller, column and status view, plus the clicked View last, to MobileShell.clearSearchState;
 * it performs no clearing itself.
 */
package com.galnelix.marcomovie;

import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public final class SearchClearClickListener implements View.OnClickListener {
    public final MobileShell shell;
    /**
     * The array and map fields are references shared with whoever built this listener, so changes
     * clearSearchState makes through them are visible there too.
     */
    public final int[] selection;
    public final EditText input;
    public final Map cache;
    public final boolean[] flags;
    public final LinearLayout row;
    public final HorizontalScrollView scroller;
    public final LinearLayout column;
    public final TextView statusView;

    public SearchClearClickListener(MobileShell shell, int[] selection, EditText input, Map cache, boolean[] flags, LinearLayout row, HorizontalScrollView scroller, LinearLayout column, TextView statusView) {
        this.shell = shell;
        this.selection = selection;
        this.input = input;
        this.cache = cache;
        this.flags = flags;
        this.row = row;
        this.scroller = scroller;
        this.column = column;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(View view) {
        this.shell.clearSearchState(this.selection, this.input, this.cache, this.flags, this.row, this.scroller, this.column, this.statusView, view);
    }
}
