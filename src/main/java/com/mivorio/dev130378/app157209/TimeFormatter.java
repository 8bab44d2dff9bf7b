package com.mivorio.dev130378.app157209;

import java.util.Locale;

/*
    A playback position in milliseconds as the screens show it: m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {

    public static String formatTime(int millis) {
        // Integer division drops leftover milliseconds: 59999 gives "0:59" and 3661000 gives
        // "1:01:01".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
