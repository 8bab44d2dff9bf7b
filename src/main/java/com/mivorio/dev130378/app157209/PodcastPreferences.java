package com.mivorio.dev130378.app157209;

import android.content.Context;
import android.preference.PreferenceManager;

/*
    The app's audio settings as the screens read them from the default shared preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // A missing key gives STREAM, but a stored name matching no PlaybackMode constant makes
        // valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
