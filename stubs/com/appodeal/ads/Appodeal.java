// Stand-in for the Appodeal ad SDK: no ads are served; it only keeps what was asked for.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {

    /** The ad types of the last show request, 0 before any. */
    public static int lastShownAdTypes;

    public static boolean show(Activity activity, int adTypes) {
        lastShownAdTypes = adTypes;
        // Nothing is shown and false is always returned, whereas Appodeal's show returns true when
        // it shows an ad.
        return false;
    }
}
