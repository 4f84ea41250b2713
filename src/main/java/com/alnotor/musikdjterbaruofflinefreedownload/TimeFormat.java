package com.alnotor.musikdjterbaruofflinefreedownload;

import java.util.Locale;

public class TimeFormat {

    /**
     * Example: 125000 ms gives "2:05". Zero or less gives "0:00".
     */
    public static String format(int ms) {
        int seconds = ms > 0 ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
