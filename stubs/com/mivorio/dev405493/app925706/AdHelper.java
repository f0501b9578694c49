package com.mivorio.dev405493.app925706;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. No ad SDK can be had here, so no ad is loaded and the screens'
 * contentAdLayout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load an ad into the screen's ad area; the area stays empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * Would refresh the ads of a screen that is shown again; there are none.
     */
    public static void onActivityRestart() {
    }
}
