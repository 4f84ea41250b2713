package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
public class AdLoader {

    /**
     * The layout may be null.
     */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
