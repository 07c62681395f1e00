package com.selbedex;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    /** The mode stored under PLAYER_MODE in the default preferences, STREAM when none is. */
    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name());
        return PlayerMode.valueOf(name);
    }
}
