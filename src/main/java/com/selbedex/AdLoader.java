package com.selbedex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build cannot use: it shows no ad. The ad container is
 * emptied and hidden.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Fills the screen's ad container; the stand-in empties and hides it. */
    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Resumes ad loading after the screen is restarted; the stand-in has nothing to resume. */
    public static void resume() {
    }
}
