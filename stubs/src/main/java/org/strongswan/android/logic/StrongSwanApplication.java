// Stand-in for strongSwan's application class: only holds the context that the certificate
// store works in.
package org.strongswan.android.logic;

import android.content.Context;

public class StrongSwanApplication {

    private static volatile Context sContext;

    private StrongSwanApplication() {
    }

    /** Keeps the application context of the one given (the context itself if it has none). */
    public static void setContext(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
    }

    public static Context getContext() {
        return sContext;
    }
}
