package com.velrora.cloud.plugin;

import android.content.Context;

public class VelroraCloudPlugin {

    private static RemoteAssetsManager remoteAssetsManager;

    /** Returns the one remote asset manager of the process, made on the first call. */
    public static synchronized RemoteAssetsManager getRemoteAssetsManager(Context context) {
        // The class lock keeps two threads from each making a manager.
        if (remoteAssetsManager == null) {
            remoteAssetsManager = new RemoteAssetsManager();
        }
        return remoteAssetsManager;
    }
}
