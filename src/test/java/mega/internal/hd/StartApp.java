/*
 * Runs the real download path against a url given as a system property. It sets up the splash
 * activity, builds a FilePlayer and starts DownloadService with its start intent, then drives the
 * main looper by the real time passed until the service stops itself. It prints each change of the
 * ongoing notification's text, then the downloaded notice's title and text, then every file in the
 * files folder.
 */
package mega.internal.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.os.Looper;

import com.facebook.ads.model.FilePlayer;

import java.io.File;
import java.time.Duration;

import mega.internal.hd.network.model.Movix;
import mega.internal.hd.services.DownloadService;
import mega.internal.hd.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under its host, Robolectric, and downloads one file as a user's tap would:
 * mvn -q test -Dtest=StartApp -Durl=... -Dposter=... -Dtitle=... -Dyear=... -Dresolution=...
 * Not in the default test set.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        FilePlayer player = new FilePlayer(System.getProperty("url"), System.getProperty("resolution"),
                new Movix(System.getProperty("title"), System.getProperty("year"), System.getProperty("poster")));
        // create then startCommand(0, 1) mirrors the system's calls for a started service, with
        // startId 1 as the first start.
        Service service = Robolectric.buildService(DownloadService.class, DownloadService.getIntentStart(app, player)).create().startCommand(0, 1).get();
        String shown = "";
        // No time limit: it loops until the service calls stopSelf, which finish does on
        // completion, failure or stop.
        for (long then = System.currentTimeMillis(); !shadowOf(service).isStoppedBySelf(); ) {
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            // Advances Robolectric's clock by the real time elapsed, so delayed main-looper work
            // runs in step with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then));
            then = now;
            // Lines are joined with " · ", and a line is printed only when it differs from the
            // last one printed.
            String next = Host.shown(Host.ongoing()).trim().replace("\n", " · ");
            if (!next.equals(shown)) {
                System.out.println("Downloading notification: " + (shown = next));
            }
        }
        Notification downloaded = Host.downloaded();
        if (downloaded != null) {
            System.out.println("Downloaded notification: " + downloaded.extras.get(Notification.EXTRA_TITLE) + " · " + downloaded.extras.get(Notification.EXTRA_TEXT));
        }
        for (File file : app.getFilesDir().listFiles()) {
            System.out.println("Saved: " + file + " (" + file.length() + " bytes)");
        }
    }
}
