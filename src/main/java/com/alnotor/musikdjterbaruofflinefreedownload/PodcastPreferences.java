/*
 * Gives callers one place to ask for the player type; the context argument is never read.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.content.Context;

/**
 * Player settings. Nothing configures them, so the player type is always STREAM.
 */
public class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
