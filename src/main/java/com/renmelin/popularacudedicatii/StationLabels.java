package com.renmelin.popularacudedicatii;

import android.content.Context;

/** The label a station shares when no track title is there: the app's own name. */
public final class StationLabels {
    private StationLabels() {
    }

    /**
     * This is 0 when the manifest label is a literal string rather than a resource, and
     * getLabel(0) then throws.
     */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
