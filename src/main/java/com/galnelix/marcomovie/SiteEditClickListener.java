/*
 * Carries the edit-site dialog's input fields, checkbox and context so that a button press can be
 * forwarded to SourcePicker.onEditSiteDialogClick, together with the dialog and the button id.
 */
package com.galnelix.marcomovie;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

public final class SiteEditClickListener implements DialogInterface.OnClickListener {
    public final EditText nameField, apiField, detailField, searchField, extraField;
    public final CheckBox checkBox;
    public final MainActivity activity;
    public final Cms.Config config;
    public final Cms.Site site;
    public final String key;
    public SiteEditClickListener(EditText nameField, EditText apiField, EditText detailField, EditText searchField, EditText extraField, CheckBox checkBox, MainActivity activity, Cms.Config config, Cms.Site site, String key) {
        this.nameField = nameField;
        this.apiField = apiField;
        this.detailField = detailField;
        this.searchField = searchField;
        this.extraField = extraField;
        this.checkBox = checkBox;
        this.activity = activity;
        this.config = config;
        this.site = site;
        this.key = key;
    }
    /**
     * Each button goes to the same handler, and which tells the buttons apart.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        SourcePicker.onEditSiteDialogClick(nameField, apiField, detailField, searchField, extraField, checkBox, activity, config, site, key, dialog, which);
    }
}
