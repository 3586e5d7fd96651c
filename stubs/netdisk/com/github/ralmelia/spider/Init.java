// Stand-in for a spider plugin's Init (test only, compiled into a plugin jar by NetdiskAccountTest): holds the context and the activity the host binds.
package com.github.ralmelia.spider;

import android.app.Activity;
import android.content.Context;

public class Init {
    public static Context context;
    /** Set by the host before each call, so the plugin can show its dialogs. */
    public static Activity activity;

    public static void init(Context c) {
        context = c;
    }
}
