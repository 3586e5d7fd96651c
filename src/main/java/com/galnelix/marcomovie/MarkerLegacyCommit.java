/*
 * Removes the legacy skip-record key with a synchronous commit on the marker-clear worker,
 * throwing IOException if the commit fails.
 */
package com.galnelix.marcomovie;

import android.content.SharedPreferences;

import java.io.IOException;

final class MarkerLegacyCommit {
    static void clear(SharedPreferences preferences) throws IOException {
        MarkerClearTask.requireWorker();
        if (!preferences.edit().remove("video_skip_records").commit()) {
            throw new IOException("旧记录写盘未确认，请重新检查");
        }
    }
}
