package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Resource id of the application's label, 0 when the label is not a resource.
     */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label with the given resource id, or the application's label for an id of 0 or -1.
     */
    public static String getAppLabel(Context context, int id) {
        // Only a positive id is looked up as a string. 0, -1 and any other negative id fall back
        // to the package manager's label.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
