package com.mivorio.dev731714.app796868;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** STREAM unless another mode was saved under "playback_mode". */
    public static PlaybackMode getPlaybackMode(Context context)
    {
        String modeName = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("playback_mode", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(modeName);
    }
}
