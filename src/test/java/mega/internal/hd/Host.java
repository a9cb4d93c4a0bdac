/*
 * Serves files by path name out of the files map and honours one Range header per request, so
 * tests can check okdownload's resume through lastRangeStart. runUntil and runFor drive the main
 * looper while the server and okdownload threads work in real time. The static readers take the
 * ongoing and downloaded notifications from Robolectric's NotificationManager shadow and turn
 * their RemoteViews into views or text.
 */
package mega.internal.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import mega.internal.hd.utils.DownloadNotification;
import mega.internal.hd.utils.DownloadNotificationGroup;

import org.robolectric.RuntimeEnvironment;

/**
 * The test host's part: an HTTP server on 127.0.0.1 that serves ranges and pauses delayMillis after
 * each 8 KB, the main looper run against Robolectric's clock, and the posted notifications.
 */
public class Host {
    /**
     * Maps a name without the leading slash to its bytes. Tests fill it before any request.
     */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * Volatile because handler threads read it while a test changes it mid-download; the pause
     * test sets it to 0 before resuming.
     */
    public volatile int delayMillis = 30;
    /**
     * Start offset of the last ranged request, or -1 until one arrives.
     */
    public volatile long lastRangeStart = -1;
    /**
     * Port 0 picks a free port, which url reads back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public Host() throws IOException {
        // A cached pool lets a slow transfer and a new request, such as a resume, run at the same
        // time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Serves a 400 x 600 JPEG poster and returns its url. */
    public String poster() throws IOException {
        ByteArrayOutputStream poster = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "jpg", poster);
        files.put("poster.jpg", poster.toByteArray());
        return url("poster.jpg");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // An unknown name gets an empty body, which leads to a 404 below.
        byte[] body = files.getOrDefault(exchange.getRequestURI().getPath().substring(1), new byte[0]);
        int start = 0;
        int end = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Reads only the "start-" and "start-end" forms. For example, "bytes=8192-" on a
        // 600000-byte file gives start 8192, end 599999 and Content-Range "bytes
        // 8192-599999/600000".
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (matcher.find()) {
            start = Integer.parseInt(matcher.group(1));
            end = matcher.group(2).isEmpty() ? end : Integer.parseInt(matcher.group(2));
            lastRangeStart = start;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        // The length is end - start + 1, e.g. 591808 for the range above. The status is 404 for an
        // empty body, 206 whenever a Range header was sent, and 200 otherwise.
        exchange.sendResponseHeaders(body.length == 0 ? 404 : range == null ? 200 : 206, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes 8192-byte chunks, flushing and sleeping after each, so a 600000-byte body
            // takes 74 chunks, about 2.2 s at 30 ms.
            for (int i = start; i <= end; i += 8192) {
                out.write(body, i, Math.min(8192, end + 1 - i));
                out.flush();
                Thread.sleep(delayMillis);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away: a paused or canceled download.
        }
    }

    /** Runs the main looper, advancing the clock by 1 s each 10 ms, until done. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Fails after 30 s of real time. Each pass sleeps 10 ms so other threads make progress,
        // then runs main-looper work due within the next second of Robolectric's clock.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    public static void runFor(long realMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + realMillis;
        // Reuses runUntil's loop, so the looper and clock keep advancing for realMillis.
        runUntil(() -> System.currentTimeMillis() > end);
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    public static Notification ongoing() {
        // Null when nothing is posted under the downloading id, e.g. after a stop removed it.
        return shadowOf(manager()).getNotification(DownloadNotification.NOTIFICATION_DOWNLOADING_ID);
    }

    public static Notification downloaded() {
        // The first posted notification in the downloaded group, or null.
        return shadowOf(manager()).getAllNotifications().stream().filter(n -> DownloadNotificationGroup.NOTIFICATION_DOWNLOADED_GROUP.equals(n.getGroup())).findFirst().orElse(null);
    }

    public static View views(Notification notification) {
        Context context = RuntimeEnvironment.getApplication();
        // Inflates the RemoteViews into real views, so tests can read texts and click buttons.
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    /** The visible texts of the notification's view, a line each. */
    public static String shown(Notification notification) {
        StringBuilder text = new StringBuilder();
        if (notification != null && notification.contentView != null) {
            collect(views(notification), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE cuts off its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // Walks depth-first with children in order, so the lines follow layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
