package com.velrora.cloud.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of remote images, shared by the UI thread and download tasks.
 */
public class RemoteAssetsManager {

    /**
     * Concurrent map because the UI thread reads while download tasks write. It takes no null keys
     * or values.
     */
    private final Map<String, Bitmap> images = new ConcurrentHashMap<String, Bitmap>();

    /** Returns the cached bitmap under key, or null. */
    public Bitmap getImage(String key) {
        return images.get(key);
    }

    /**
     * Downloads the image at url and caches it under url, or under url + target when target is
     * given. Does nothing for a task that is already cancelled.
     */
    public void downloadImage(AsyncTask<?, ?, ?> task, String url, String target) throws IOException {
        // Checked before any connection is opened, so a cancelled task makes no request.
        if (task.isCancelled()) {
            return;
        }
        InputStream in = new URL(url).openStream();
        try {
            Bitmap bm = BitmapFactory.decodeStream(in);
            // Undecodable data gives null, which this map would reject.
            if (bm != null) {
                images.put(target == null ? url : url + target, bm);
            }
        } finally {
            in.close();
        }
    }
}
