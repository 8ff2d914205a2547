/*
 * Tests the remote image view under Robolectric against a local HTTP server that returns one PNG
 * for any path and 404 for paths starting with /missing, counting every request. Each test
 * attaches a view to an activity, sets a remote source, then pumps the main looper through
 * idleUntil while the download runs on a real thread. It then checks the view's drawable, the
 * cache from VelroraCloudPlugin and the request count. Each test uses its own file name, so cache
 * keys differ between tests.
 */
package com.velrora.cloud.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.velrora.cloud.plugin.VelroraCloudPlugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageViewTest {

    private HttpServer server;
    /**
     * Counts requests, including 404s; a count of 1 after two views proves the second was served
     * from the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 7x5 image; the assertions check these two sizes.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = !exchange.getRequestURI().getPath().startsWith("/missing");
            // A length of -1 means no body is sent with the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private RemoteImageView attachedView() {
        RemoteImageView view = new RemoteImageView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        return view;
    }

    /** Idles the main looper, its clock moving, until done or about 5 s have passed, then past both fades. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds; each moves looper time 50 ms and sleeps 50 ms so the download thread
        // can progress, about 5 s in all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static Bitmap shown(RemoteImageView view) {
        // Assumes any drawable set is a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsImageByUrlAndCachesIt() throws Exception {
        RemoteImageView view = attachedView();
        view.setRemoteSource(url("show.png"));
        idleUntil(() -> shown(view) != null);
        assertEquals(7, shown(view).getWidth());
        assertEquals(5, shown(view).getHeight());

        // Left unattached and never idled, so the image must come from the cache at once, with no
        // second request.
        RemoteImageView second = new RemoteImageView(activity);
        second.setRemoteSource(url("show.png"));
        assertNotNull(shown(second));
        assertEquals(1, requests.get());
    }

    @Test
    public void failedDownloadOrOtherTagLeavesViewWithoutImage() throws Exception {
        RemoteImageView missing = attachedView();
        missing.setRemoteSource(url("missing.png"));
        // Waits on the request count, since no drawable is expected.
        idleUntil(() -> requests.get() == 1);
        assertNull(missing.getDrawable());

        RemoteImageView tagged = attachedView();
        // A tag naming another URL; the image is expected in the cache under tagged.png yet not
        // shown in this view.
        tagged.setTag(url("other.png"));
        tagged.setRemoteSource(url("tagged.png"));
        idleUntil(() -> VelroraCloudPlugin.getRemoteAssetsManager(activity).getImage(url("tagged.png")) != null);
        assertNull(tagged.getDrawable());
    }

    @Test
    public void showsImageUnderTarget() throws Exception {
        RemoteImageView view = attachedView();
        view.setRemoteSource(url("target.png"), "x");
        idleUntil(() -> shown(view) != null);
        assertEquals(7, shown(view).getWidth());
        // The cache key is the URL with the target appended.
        assertNotNull(VelroraCloudPlugin.getRemoteAssetsManager(activity).getImage(url("target.png") + "x"));
    }

    @Test
    public void cancelDownloadKeepsImageOff() throws Exception {
        RemoteImageView view = attachedView();
        view.setRemoteSource(url("cancel.png"));
        view.cancelDownload();
        // Never done, so the full wait runs before the check.
        idleUntil(() -> false);
        assertNull(view.getDrawable());
    }
}
