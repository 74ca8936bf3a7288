package com.cyrevik.anashedmaherzain;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad network is rebuilt, so the ad area stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
