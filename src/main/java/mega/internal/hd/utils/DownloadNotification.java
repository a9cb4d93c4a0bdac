/*
 * Drives one ongoing download notification through its life by rebuilding custom RemoteViews for
 * each download state on one shared builder. Each state is posted under the same fixed id. The
 * constructor builds the builder and starts an async poster image load. Each state method
 * (started, connected, progress, pause, retry, error, completed) then creates small and, where
 * shown, big layouts from createRemoteViewsWithProgress and posts them. Every layout hides all
 * optional views first, and a switch on the DownloadCause shows the ones that state needs. Layouts
 * built before the poster arrives simply omit the image. On completion a separate
 * DownloadNotificationGroup notification is posted as well.
 */
package mega.internal.hd.utils;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.DownloadCause;

import kmobile.library.R;
import kmobile.library.utils.BitmapManager;
import kmobile.library.utils.ConvertValueUtil;
import kmobile.library.utils.Log;

import mega.internal.hd.helper.NotificationChannelHelper;
import mega.internal.hd.network.model.Movix;
import mega.internal.hd.services.DownloadService;
import mega.internal.hd.ui.activities.SplashScreenActivity;

import org.joda.time.DateTime;

public class DownloadNotification {
    /**
     * One fixed id means each update replaces the previous download notification instead of
     * stacking new ones.
     */
    public static final int NOTIFICATION_DOWNLOADING_ID = -2;

    private Context context = null;
    private Movix movix = null;
    private FilePlayer player = null;
    private NotificationCompat.Builder builder = null;
    /**
     * Filled in later by the poster subscriber on the UI thread, so it is null until the image
     * arrives and only layouts built after that show it.
     */
    private Bitmap posterBitmap = null;

    /**
     * With a null player, movix also stays null, no poster is requested, and titles fall back to
     * the app name.
     */
    public DownloadNotification(@NonNull Context context, @Nullable FilePlayer player) {
        this.context = context;
        if (player != null) {
            this.player = player;
            this.movix = player.getMovix();
        }
        // The builder must exist before any state method runs, because each of them mutates it and
        // does not null-check it.
        builder = createBuilder();
        subscribePosterImage();
    }

    private NotificationCompat.Builder createBuilder() {
        // Below Android O the builder has no channel. On O and later it is replaced by one bound
        // to the downloading channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelHelper.getNotificationChannelDownloading(context);
            builder = new NotificationCompat.Builder(context, channel.getId());
        }

        builder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setContentTitle(context.getString(com.hzn.lib.R.string.app_name));
        builder.setContentText(context.getString(com.chipza.movies.hd.R.string.prepare_download));
        builder.setGroup("Downloading");
        builder.setColor(ContextCompat.getColor(context, com.chipza.movies.hd.R.color.colorPrimaryDark));
        builder.setContentIntent(getPendingIntentApp(context));
        return builder;
    }

    /**
     * On O and later the service is started through getForegroundService, and older versions use a
     * plain getService. Stop, pause and resume all use request code 0 with FLAG_UPDATE_CURRENT and
     * differ only in the intent each DownloadService factory returns.
     */
    private PendingIntent createStopIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context, 0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent createPauseIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context, 0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent createResumeIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context, 0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }


    /**
     * Same layout as a running download but with zero progress and no speed text, used for every
     * state that has no byte counts.
     */
    private RemoteViews createRemoteViews(@LayoutRes int layoutId, DownloadCause cause) {
        return createRemoteViewsWithProgress(layoutId, cause, 0, 0, null);
    }

    /**
     * Opens the splash screen with an extra that sends the user to the downloading page. It is
     * static so the completion notification can reuse it.
     */
    public static PendingIntent getPendingIntentApp(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SplashScreenActivity.EXTRA_GO_TO_PAGE, SplashScreenActivity.PAGE_DOWNLOADING);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The time line is built as " | time", then " | resolution" if a player is set, then " |
     * speed" if a calculator is given. For example, a device in 24-hour format at a quarter past
     * two in the afternoon starts with " | 14:15", and 12-hour format gives " | 02:15 PM".
     */
    private RemoteViews createRemoteViewsWithProgress(@LayoutRes int layoutId, DownloadCause cause, long currentOffset, long total, @Nullable SpeedCalculator speedCalculator) {
        DateTime dateTime = new DateTime();
        String pattern;
        if (DateFormat.is24HourFormat(context)) {
            pattern = "HH:mm";
        } else {
            pattern = "hh:mm a";
        }
        String timeStringDownload = " | " + dateTime.toString(pattern);
        if (player != null) {
            timeStringDownload += " | " + player.getResolution();
        }
        if (speedCalculator != null) {
            timeStringDownload += " | " + speedCalculator.speed();
        }
        builder.setContentTitle(context.getString(com.hzn.lib.R.string.app_name));
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), layoutId);
        notificationView.setImageViewResource(com.chipza.movies.hd.R.id.smallIcon, kmobile.library.R.drawable.ic_cloud_download_blue_dark_24dp);
        notificationView.setTextViewText(com.chipza.movies.hd.R.id.time, timeStringDownload);
        notificationView.setTextViewText(com.chipza.movies.hd.R.id.title, movix == null ? context.getString(com.hzn.lib.R.string.app_name) : movix.getTitleWithYearInHtml());
        // The image is hidden by default and made visible only when a poster bitmap is already
        // loaded, so no empty image slot shows.
        notificationView.setInt(com.chipza.movies.hd.R.id.image, "setVisibility", View.GONE);
        if (posterBitmap != null) {
            notificationView.setImageViewBitmap(com.chipza.movies.hd.R.id.image, posterBitmap);
            notificationView.setInt(com.chipza.movies.hd.R.id.image, "setVisibility", View.VISIBLE);
        }

        // Every optional view starts hidden so the switch below only has to reveal what its state
        // needs. Causes that reach default, such as COMPLETED and RETRY, show just the icon, time
        // and title.
        notificationView.setInt(com.chipza.movies.hd.R.id.message, "setVisibility", View.GONE);
        notificationView.setInt(com.chipza.movies.hd.R.id.progressBar, "setVisibility", View.GONE);
        notificationView.setInt(com.chipza.movies.hd.R.id.downloadProgressStatus, "setVisibility", View.GONE);
        notificationView.setInt(com.chipza.movies.hd.R.id.actionPause, "setVisibility", View.GONE);
        notificationView.setInt(com.chipza.movies.hd.R.id.actionCancel, "setVisibility", View.GONE);
        notificationView.setInt(com.chipza.movies.hd.R.id.actionResume, "setVisibility", View.GONE);
        switch (cause) {
            case PREPARE:
            // CONNECTED shares PREPARE's branch, so both show the same preparing message.
            case CONNECTED: {
                notificationView.setInt(com.chipza.movies.hd.R.id.message, "setVisibility", View.VISIBLE);
                notificationView.setTextViewText(com.chipza.movies.hd.R.id.message, context.getString(com.chipza.movies.hd.R.string.prepare_download));
                builder.setContentText(context.getString(com.chipza.movies.hd.R.string.prepare_download));
            }
            break;
            case RUNNING: {
                // The percentage is computed in long before narrowing. For example, 1,500,000,000
                // of 3,000,000,000 bytes gives 150,000,000,000 / 3,000,000,000 = 50, and a total
                // of 0 shows 0 rather than dividing by zero.
                notificationView.setTextViewText(com.chipza.movies.hd.R.id.downloadProgressStatus, ConvertValueUtil.getProgressDisplayLine(currentOffset, total));
                // The bar runs to 100 and shows the percentage of total, as byte counts of files over
                // 2 GiB do not fit in an int.
                notificationView.setProgressBar(com.chipza.movies.hd.R.id.progressBar, 100, total > 0 ? (int) (currentOffset * 100 / total) : 0, false);
                builder.setContentText(context.getString(R.string.downloading));

                notificationView.setInt(com.chipza.movies.hd.R.id.progressBar, "setVisibility", View.VISIBLE);
                notificationView.setInt(com.chipza.movies.hd.R.id.downloadProgressStatus, "setVisibility", View.VISIBLE);
                notificationView.setInt(com.chipza.movies.hd.R.id.actionCancel, "setVisibility", View.VISIBLE);
                notificationView.setInt(com.chipza.movies.hd.R.id.actionPause, "setVisibility", View.VISIBLE);
            }
            break;
            case PAUSED: {
                notificationView.setInt(com.chipza.movies.hd.R.id.actionCancel, "setVisibility", View.VISIBLE);
                notificationView.setInt(com.chipza.movies.hd.R.id.actionResume, "setVisibility", View.VISIBLE);
                notificationView.setInt(com.chipza.movies.hd.R.id.message, "setVisibility", View.VISIBLE);
                notificationView.setTextViewText(com.chipza.movies.hd.R.id.message, context.getString(com.chipza.movies.hd.R.string.download_paused));
                builder.setContentText(context.getString(com.chipza.movies.hd.R.string.download_paused));
            }
            break;
            case FAILED: {
                notificationView.setInt(com.chipza.movies.hd.R.id.message, "setVisibility", View.VISIBLE);
                notificationView.setTextViewText(com.chipza.movies.hd.R.id.message, context.getString(com.chipza.movies.hd.R.string.download_failed));
                builder.setContentText(context.getString(com.chipza.movies.hd.R.string.download_failed));
            }
            break;
            default:
                break;
        }

        // Click intents are attached to all three buttons on every build, even hidden ones, so
        // their targets never depend on the state.
        notificationView.setOnClickPendingIntent(com.chipza.movies.hd.R.id.actionPause, createPauseIntent(context));
        notificationView.setOnClickPendingIntent(com.chipza.movies.hd.R.id.actionCancel, createStopIntent(context));
        notificationView.setOnClickPendingIntent(com.chipza.movies.hd.R.id.actionResume, createResumeIntent(context));

        return notificationView;
    }

    /**
     * Only runs when a movix exists and supplies a data source. A null bitmap or a failure leaves
     * posterBitmap null, so notifications keep going without an image.
     */
    private void subscribePosterImage() {
        if (movix != null) {
            DataSource<CloseableReference<CloseableImage>> dataSource = movix.getPosterImageDataSource();
            if (dataSource != null) {
                BaseBitmapDataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                        if (bitmap == null) return;
                        // You can use the bitmap in only limited ways
                        // No need to do any cleanup.
                        posterBitmap = BitmapManager.scaleDown(bitmap, 200, false);
                        Log.i("Bitmap original size : " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        Log.i("Bitmap resize : " + posterBitmap.getWidth() + "x" + posterBitmap.getHeight());
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        Log.i(dataSource);
                    }
                };
                // UiThreadImmediateExecutorService runs the callbacks on the UI thread, which is
                // where posterBitmap is written.
                dataSource.subscribe(dataSubscriber, UiThreadImmediateExecutorService.getInstance());
            }
        }
    }

    /**
     * Any Throwable from building or posting is logged and swallowed, so a notification failure
     * never stops the caller's download handling.
     */
    private void showNotification() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, builder.build());
        } catch (Throwable ex) {
            Log.e(ex);
        }
    }

    /**
     * The big view is cleared so the finished notification shows only the small layout. A second,
     * separate notification for the finished video is then posted with the poster as it stands
     * now.
     */
    public void completed() {
        RemoteViews notificationView = createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_small, DownloadCause.COMPLETED);
        builder.setCustomContentView(notificationView);
        builder.setCustomBigContentView(null);
        showNotification();
        new DownloadNotificationGroup(context, movix, player, posterBitmap);
    }

    /**
     * Only the small view is set and the big view is cleared, matching the compact preparing
     * layout.
     */
    public void connected() {
        RemoteViews notificationView = createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_small, DownloadCause.CONNECTED);
        builder.setCustomContentView(notificationView);
        builder.setCustomBigContentView(null);
        showNotification();
    }

    public void canceled() {
    }

    /**
     * Both sizes show the failed message. The exception is only logged and does not appear in the
     * notification.
     */
    public void error(Exception ex) {
        Log.e(ex);
        builder.setCustomContentView(createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_small, DownloadCause.FAILED));
        builder.setCustomBigContentView(createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_big, DownloadCause.FAILED));
        showNotification();
    }

    /**
     * Returns the live builder that every state method mutates, so changes made through it carry
     * into later posts under the same id.
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * The paused layouts show Resume and Cancel in place of Pause and Cancel.
     */
    public void pause() {
        builder.setCustomContentView(createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_small, DownloadCause.PAUSED));
        builder.setCustomBigContentView(createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_big, DownloadCause.PAUSED));
        showNotification();
    }

    /**
     * Builds both layouts on every call, so each progress tick refreshes the time, speed and
     * percentage text.
     */
    public void progress(long currentOffset, long total, SpeedCalculator speedCalculator) {
        builder.setCustomContentView(createRemoteViewsWithProgress(com.chipza.movies.hd.R.layout.notification_downloading_small, DownloadCause.RUNNING, currentOffset, total, speedCalculator));
        builder.setCustomBigContentView(createRemoteViewsWithProgress(com.chipza.movies.hd.R.layout.notification_downloading_big, DownloadCause.RUNNING, currentOffset, total, speedCalculator));
        showNotification();
    }

    /**
     * RETRY falls to the switch's default, so both layouts show only the icon, time and title with
     * no message or buttons.
     */
    public void retry() {
        builder.setCustomContentView(createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_small, DownloadCause.RETRY));
        builder.setCustomBigContentView(createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_big, DownloadCause.RETRY));
        showNotification();
    }

    /**
     * Only the small view is set here, so the big view stays whatever the builder already held,
     * which is none on a fresh instance.
     */
    public void started() {
        builder.setCustomContentView(createRemoteViews(com.chipza.movies.hd.R.layout.notification_downloading_small, DownloadCause.PREPARE));
        showNotification();
    }


}
