/*
 * Click handler that forwards to MobileShell.onGroupChipClick with the values captured at
 * construction, plus the clicked View as the last argument; it has no logic of its own.
 */
package com.galnelix.marcomovie;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class LiveGroupChipClickListener implements View.OnClickListener {
    public final MobileShell shell;
    /**
     * Held by reference, so writes the callee makes into this array are visible to any other
     * holder of it.
     */
    public final int[] selection;
    /**
     * Fixed at construction, unlike the shared selection array.
     */
    public final int index;
    public final EditText filterInput;
    public final LiveCatalog.Source source;
    public final LiveCatalog.Catalog catalog;
    public final LinearLayout groupColumn;
    public final LinearLayout channelColumn;

    public LiveGroupChipClickListener(MobileShell shell, int[] selection, int index, EditText filterInput, LiveCatalog.Source source, LiveCatalog.Catalog catalog, LinearLayout groupColumn, LinearLayout channelColumn) {
        this.shell = shell;
        this.selection = selection;
        this.index = index;
        this.filterInput = filterInput;
        this.source = source;
        this.catalog = catalog;
        this.groupColumn = groupColumn;
        this.channelColumn = channelColumn;
    }

    @Override
    public final void onClick(View view) {
        this.shell.onGroupChipClick(this.selection, this.index, this.filterInput, this.source, this.catalog, this.groupColumn, this.channelColumn, view);
    }
}
