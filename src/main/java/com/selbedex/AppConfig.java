package com.selbedex;

import android.content.Context;

/** App-wide settings read from the app's own package. */
public final class AppConfig {
    private AppConfig() {
    }

    /** The string id of the app's name, the station the app stands for (0 if none). */
    public static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The station's name for "Listening to ..."; the app's label when the id is not set. */
    public static String getStationName(Context context, int stationId) {
        if (stationId != 0 && stationId != -1) {
            return context.getString(stationId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
