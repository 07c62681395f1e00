package com.selbedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the storage for cached audio can be used now.
 * init(Context) is called by AudioCacheService when it is created.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * @return true if a network is connected, so downloads may start.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * @return true if the external storage that holds the cached files is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
