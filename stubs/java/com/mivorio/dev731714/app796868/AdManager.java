/*
 * Stand-in for the ad service: the app's ad hooks call it, and it shows nothing.
 * No ad is requested from anywhere; the ad layout a screen hands in is left empty.
 */
package com.mivorio.dev731714.app796868;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
    /** Called from onCreate and onDelayedAdLoad with the screen's contentAdLayout. */
    public static void setupAds(Activity activity, LinearLayout adLayout)
    {
        // No ad service here: the layout stays empty.
    }

    /** Called from onRestart. */
    public static void reset()
    {
        // No ad state is kept, so there is nothing to reset.
    }
}
