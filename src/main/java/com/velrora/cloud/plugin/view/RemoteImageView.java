/*
 * Image button that shows a bitmap fetched by URL. setRemoteSource first asks the plugin's remote
 * assets manager for a cached bitmap, keyed by the URL or by the URL plus target, and shows it at
 * once if found. Otherwise it starts a background DownloadImage task, which has the manager
 * download the image and then reads the same key back from the cache. On the UI thread the task
 * fades the old image out and the new one in, using the two animations built by the constructors.
 */
package com.velrora.cloud.plugin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velrora.cloud.plugin.VelroraCloudPlugin;

public class RemoteImageView extends ImageButton {

    /**
     * Holds the last URL passed to setRemoteSource, without any target appended.
     */
    private String mURL  = null;

    private Animation fadein;

    private Animation fadeout;

    /**
     * Holds only the most recently started task; each new download replaces this reference, so
     * cancelDownload can reach only that one.
     */
    private DownloadImage downloader;

    public RemoteImageView(Context context) {
        super(context);

        initAnims();
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAnims();
    }

    private void initAnims() {
        fadein = new AlphaAnimation(0.0f, 1.0f);
        fadein.setDuration(250);
        fadein.setInterpolator(new DecelerateInterpolator());
        // Fill-after keeps the view opaque once fade-in ends; fade-out has no fill, so alpha snaps
        // back when it ends, just as the bitmap is swapped.
        fadein.setFillAfter(true);

        fadeout = new AlphaAnimation(1.0f, 0.0f);
        fadeout.setDuration(250);
        fadeout.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Sets the image to be shown on the ImageView.
     * 
     * @param url the source of the image. Using this source the image will be
     *        downloaded and cached.
     */
    public void setRemoteSource(final String url) {
        mURL = url;
        try {

            // A null cache result means the image is not cached yet and triggers a download. A
            // NullPointerException anywhere in this block is swallowed, leaving the view
            // unchanged.
            if (VelroraCloudPlugin.getRemoteAssetsManager(getContext()).getImage(mURL) == null) {

                downloader = new DownloadImage(this);

                downloader.execute(mURL);

            } else {

                setImageBitmap(VelroraCloudPlugin.getRemoteAssetsManager(getContext())
                        .getImage(mURL));
            }
        } catch (NullPointerException e) {

        }

    }
    
    public void setRemoteSource(final String url, String target) {
        mURL = url;
        try {

            // The key is the URL concatenated with the target, e.g. "a/b.png" + "thumb" gives
            // "a/b.pngthumb", the same key doInBackground reads back after downloading.
            if (VelroraCloudPlugin.getRemoteAssetsManager(getContext()).getImage(mURL+target) == null) {

                downloader = new DownloadImage(this);

                // Passing two arguments sends doInBackground down its two-argument branch.
                downloader.execute(mURL, target);

            } else {

                setImageBitmap(VelroraCloudPlugin.getRemoteAssetsManager(getContext())
                        .getImage(mURL+target));
            }
        } catch (NullPointerException e) {

        }

    }
    
    public void cancelDownload(){
        // Tasks that have already finished are skipped. A cancelled AsyncTask does not call
        // onPostExecute, so the image is not applied.
        if(downloader != null && !downloader.getStatus().equals(AsyncTask.Status.FINISHED)){
            downloader.cancel(true);
        }
    }

    private class DownloadImage extends AsyncTask<String, Integer, Bitmap> {

        private ImageView mImageView;

        /**
         * Holds only the first argument, which is what onPostExecute compares against the tag, not
         * the full cache key.
         */
        String            url;

        public DownloadImage(ImageView imageView) {
            this.mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... uri) {

            Bitmap bm = null;

            try {
                this.url = uri[0];
                // The manager is handed this task, and the target is passed as null when none was
                // given.
                if(uri.length > 1){
                    VelroraCloudPlugin.getRemoteAssetsManager(getContext()).downloadImage(this,
                        uri[0],uri[1]);
                } else {
                    VelroraCloudPlugin.getRemoteAssetsManager(getContext()).downloadImage(this,
                        uri[0],null);
                }
                // Reads the cache with the same key rule as setRemoteSource. Any exception leaves
                // bm null, so nothing is shown.
                bm = VelroraCloudPlugin.getRemoteAssetsManager(getContext())
                        .getImage(uri.length > 1 ? uri[0] + uri[1] : uri[0]);
            } catch (Exception e) {
            }

            return bm;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(final Bitmap result) {
            try {
                if (!isCancelled()) {
                    // The result is applied only if the view has no tag, or its tag equals the URL
                    // ignoring case, so a view tagged with a different URL keeps its current
                    // image.
                    if ((result != null)
                            && ((mImageView.getTag() != null && mImageView.getTag().toString()
                                    .equalsIgnoreCase(url)) || mImageView.getTag() == null)) {

                        // The listener is set on the shared fadeout animation each time, replacing
                        // any earlier one; the bitmap is swapped when fade-out ends, then fade-in
                        // restores opacity.
                        fadeout.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mImageView.setImageBitmap(result);
                                mImageView.startAnimation(fadein);
                            }
                        });
                        mImageView.startAnimation(fadeout);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

}
