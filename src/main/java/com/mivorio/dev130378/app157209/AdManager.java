package com.mivorio.dev130378.app157209;

import android.app.Activity;
import android.widget.LinearLayout;

/*
    STAND-IN for the ad service: no network, no ad SDK. A screen hands it the layout that would
    hold the content ad; the layout stays empty and hidden.
 */
public class AdManager {

    /**
     * A null layout is ignored. GONE hides the layout and also takes back its space in the screen.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    /** A screen coming back to the front would ask for a fresh ad here. */
    public static void onActivityRestarted() {
    }
}
