package com.renmelin.popularacudedicatii;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. No ad network is part of this project: this class loads no ad and keeps the
 * screens' ad area hidden, so that the stations' calls run.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Shows no ad: the ad area stays out of the layout. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing was loaded, so there is nothing to reset. */
    public static void reset() {
    }
}
