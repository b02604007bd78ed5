/*
 * Checks the ad slideshow by counting downloads of ad_ images in the stub server's hits: one new
 * ad every 10 s while the main screen is shown, none while paused, a single rotation left after a
 * quick stop and start, and the listener told of an empty folder and of a failed download.
 */
package com.melnedor.usefm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

public class SlideshowTest extends StubbedApp {
    /**
     * Only hits under the ad folder with the ad_ prefix count as downloads, not the folder fetch.
     */
    private long adDownloads() {
        return stub.hits.stream().filter(hit -> hit.startsWith("adserver.example/test/cdn/appad/ad_")).count();
    }

    @Test
    public void mainScreenShowsANewAdEveryTenSecondsWhileOnScreen() throws Exception {
        ActivityController<MainActivity> main = launch();
        ImageView ad = main.get().findViewById(R.id.imageLogo);
        idleUntil(() -> ad.getDrawable() != null);
        assertEquals(1, adDownloads());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> adDownloads() == 2);

        // After the pause, 30 s of looper time must bring no third download.
        main.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Real time lets a download already started on a background thread reach the stub before
        // the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adDownloads());
    }

    @Test
    public void aPauseDuringTheFolderFetchLeavesOneRotation() throws Exception {
        ImageSlideshowController slideshow = new ImageSlideshowController(new ImageView(app), "http://adserver.example/test/cdn/appad/");
        // Stopping and starting while the first folder fetch may still be running.
        slideshow.start();
        slideshow.stop();
        slideshow.start();
        // Waits for two downloads, then expects exactly one more after 10 s, which holds only if a
        // single rotation timer survived.
        idleUntil(() -> adDownloads() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> adDownloads() >= 3);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adDownloads());
    }

    @Test
    public void listenerHearsOfAnEmptyFolderAndAFailedDownload() throws Exception {
        // An ads folder with no files, served by a second stub server that takes over as proxy
        // until stopped in finally.
        File dir = Files.createTempDirectory("ads").toFile();
        File ads = new File(dir, "ads");
        ads.mkdir();
        StubServer emptyFolder = new StubServer(dir, playlist(), requests).useAsProxy();
        try {
            List<String> errors = new CopyOnWriteArrayList<>();
            ImageView view = new ImageView(app);
            // Null is passed for the file since with an empty folder no download begins.
            new ImageSlideshowController(view, "http://adserver.example/test/cdn/appad/").setListener(errorsTo(errors, null)).start();
            idleUntil(() -> errors.contains("No image links found in target folder."));

            File image = new File(ads, "gone.png");
            // A real image in the folder yields one link, and the listener deletes it when loading
            // begins, so the download fails and the view stays empty.
            Files.copy(new File("stubs/ads/ad_red.png").toPath(), image.toPath());
            errors.clear();
            new ImageSlideshowController(view, "http://adserver.example/test/cdn/appad/").setListener(errorsTo(errors, image)).start();
            idleUntil(() -> !errors.isEmpty());
            assertTrue(errors.get(0), errors.get(0).startsWith("Failed image download"));
            assertEquals(null, view.getDrawable());
        } finally {
            emptyFolder.stop();
        }
    }

    /** Records errors; deletes the given file as its download begins, so that the download fails. */
    private static ImageSlideshowController.OnImageChangeListener errorsTo(List<String> errors, File deleteOnLoading) {
        return new ImageSlideshowController.OnImageChangeListener() {
            @Override
            public void onImageLoading(String url) {
                deleteOnLoading.delete();
            }

            @Override
            public void onImageLoaded(String url) {
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        };
    }
}
