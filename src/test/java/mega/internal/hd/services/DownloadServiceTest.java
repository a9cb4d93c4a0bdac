/*
 * Exercises DownloadService end to end through its notification. Each test starts a download of a
 * 600000-byte random file from a fresh Host, runs the looper until the service stops itself, and
 * checks the texts shown, the saved bytes and the downloaded notice. tap clicks a RemoteViews
 * button and hands the intent it started back to the same service controller, so pause, resume and
 * cancel go through onStartCommand as they would from the notification.
 */
package mega.internal.hd.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chipza.movies.hd.R;
import com.facebook.ads.model.FilePlayer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import mega.internal.hd.Host;
import mega.internal.hd.network.model.Movix;
import mega.internal.hd.ui.activities.SplashScreenActivity;
import mega.internal.hd.utils.DownloadNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Filled from seed 1, so the content is the same on every run; 600000 bytes displays as 600.0
     * kB.
     */
    private final byte[] movie = new byte[600_000];
    private ServiceController<DownloadService> service;

    public DownloadServiceTest() throws Exception {
        new Random(1).nextBytes(movie);
        host.files.put("movie.mp4", movie);
    }

    @After
    public void stopHost() {
        // Each test has its own Host and port; stopping the server ends its handling.
        host.stop();
    }

    private void start(String name, String poster) {
        FilePlayer player = new FilePlayer(host.url(name), "720p", new Movix("Big Buck Bunny", "2008", poster));
        // startCommand(0, 1) is the first start; tap sends later ones with startId 2.
        service = Robolectric.buildService(DownloadService.class, DownloadService.getIntentStart(app, player)).create().startCommand(0, 1);
    }

    private boolean stopped() {
        // True once the service has called stopSelf, which finish does on completion, failure and
        // stop.
        return shadowOf(service.get()).isStoppedBySelf();
    }

    private String ongoing() {
        return Host.shown(Host.ongoing());
    }

    /** Taps a button of the ongoing notification and hands the intent that it sends to the service. */
    private void tap(int buttonId) {
        assertTrue(Host.views(Host.ongoing()).findViewById(buttonId).performClick());
        // getNextStartedService takes the intent that the button's PendingIntent started; the
        // shadow only records it, so the test passes it on by hand.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private void assertSaved() throws Exception {
        // Compares the whole file, so a resume that restarted or skipped bytes fails here.
        assertArrayEquals(movie, Files.readAllBytes(new File(app.getFilesDir(), "movie.mp4").toPath()));
    }

    @Test
    public void downloadGoesThroughPreparingAndRunningToCompleted() throws Exception {
        start("movie.mp4", null);
        StringBuilder seen = new StringBuilder();
        // The supplier appends the current text on every pass, collecting each state shown before
        // the stop. append never returns null, so the check itself is just stopped().
        Host.runUntil(() -> seen.append(ongoing()) != null && stopped());
        // The preparing text must appear at some point between start and finish.
        assertTrue(seen.toString(), seen.toString().contains("Big Buck Bunny (2008)\n | ") && seen.toString().contains("\nPreparing download…\n"));
        // The running state shows title, time, resolution and speed, then downloaded bytes out of
        // 600.0 kB, then the Pause and Cancel buttons.
        assertTrue(seen.toString(), seen.toString().matches("(?s).* \\| \\d\\d:\\d\\d( [AP]M)? \\| 720p \\| [\\d.]+ k?B/s\n[\\d.]+ k?B / 600\\.0 kB\nPause\nCancel\n.*"));
        // After completion only the title, time and resolution remain, with no buttons.
        assertTrue(ongoing(), ongoing().matches("Big Buck Bunny \\(2008\\)\n \\| [^|]+ \\| 720p\n"));
        assertEquals("Video downloaded (720p)", Host.downloaded().extras.getCharSequence("android.text").toString());
        assertSaved();
    }

    @Test
    public void progressOfAFileOverTwoGigabytes() {
        // 3 GiB of 4 GiB, past int range; the bar must still show a 0.75 ratio within 0.01.
        new DownloadNotification(app, null).progress(3L << 30, 4L << 30, null);
        ProgressBar bar = Host.views(Host.ongoing()).findViewById(R.id.progressBar);
        assertEquals(0.75, (double) bar.getProgress() / bar.getMax(), 0.01);
    }

    @Test
    public void pauseResumeAndCancelFromTheNotificationButtons() throws Exception {
        start("movie.mp4", null);
        Host.runUntil(() -> ongoing().contains("Pause"));
        // Lets okdownload queue one more progress callback before the tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Real time for okdownload's thread to deliver that callback.
        Thread.sleep(100);
        tap(R.id.actionPause);
        // Waits 300 ms, so late callbacks from the canceled call would have shown if they were not
        // dropped.
        Host.runFor(300);
        assertTrue(ongoing(), ongoing().endsWith("\nDownload paused\nResume\nCancel\n"));
        // No delay, so the resumed transfer finishes quickly.
        host.delayMillis = 0;
        tap(R.id.actionResume);
        Host.runUntil(this::stopped);
        // A positive range start shows the resume asked for the rest of the file rather than all
        // of it.
        assertTrue(host.lastRangeStart > 0);
        assertSaved();

        host.delayMillis = 30;
        // A new service instance; the finish before it cleared the static downloading field.
        start("movie.mp4", null);
        Host.runUntil(() -> ongoing().contains("Pause"));
        tap(R.id.actionCancel);
        Host.runFor(300);
        assertTrue(stopped());
        // Cancel sends stop, and finish(true) removes the ongoing notification.
        assertNull(Host.ongoing());
    }

    @Test
    public void missingFileShowsTheFailedState() throws Exception {
        // missing.mp4 is not in the files map, so Host answers 404.
        start("missing.mp4", null);
        Host.runUntil(this::stopped);
        // finish(false) keeps the failed state posted after the service stops.
        assertTrue(ongoing(), ongoing().endsWith("\nDownload failed\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterShowsInTheNotifications() throws Exception {
        start("movie.mp4", host.poster());
        Host.runUntil(this::stopped);
        ImageView image = Host.views(Host.ongoing()).findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The 600 px high poster is shown 200 px high in the ongoing notification.
        assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        // The downloaded notice carries the poster as its large icon.
        assertNotNull(Host.downloaded().getLargeIcon());

        // A poster source that ends with no bitmap, here a memory cache miss, leaves the poster out.
        Movix noBitmap = new Movix("Big Buck Bunny", "2008", null) {
            @Override
            public DataSource<CloseableReference<CloseableImage>> getPosterImageDataSource() {
                // Looks only in the bitmap memory cache, where none.jpg never is, so the source
                // ends with no result.
                return Fresco.getImagePipeline().fetchImageFromBitmapCache(ImageRequest.fromUri(host.url("none.jpg")), null);
            }
        };
        // Built directly, without the service, to post the started state.
        new DownloadNotification(app, new FilePlayer(host.url("movie.mp4"), "720p", noBitmap)).started();
        assertEquals(View.GONE, Host.views(Host.ongoing()).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void tappingTheNotificationOpensTheDownloadingPage() throws Exception {
        start("movie.mp4", null);
        // Sends the content PendingIntent as a tap would; Robolectric records the activity it
        // starts.
        Host.ongoing().contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // The page reads DownloadService's downloading field while the download is still running.
        assertEquals("Big Buck Bunny (2008) | 720p", ((TextView) activity.findViewById(R.id.page)).getText().toString());
        // Lets the download finish, so no transfer runs past the test.
        Host.runUntil(this::stopped);
    }
}
