/*
 * Posts a one-off, dismissable notification announcing a finished download, separate from the
 * ongoing progress notification. It is built and shown entirely in the constructor, which
 * DownloadNotification calls from completed. It uses the downloaded channel on O and later, the
 * poster as large icon, and the same app-opening intent as the progress notification.
 */
package mega.internal.hd.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.hzn.lib.R;

import mega.internal.hd.helper.NotificationChannelHelper;
import mega.internal.hd.network.model.Movix;

public class DownloadNotificationGroup {
    /**
     * Used as both the category and the group key, so finished-download notifications are bundled
     * together and kept apart from the "Downloading" group.
     */
    public static final String NOTIFICATION_DOWNLOADED_GROUP = "Downloaded";

    DownloadNotificationGroup(@NonNull Context context, @NonNull Movix movix, @NonNull FilePlayer player, @Nullable Bitmap posterBitmap) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelHelper.getNotificationChannelDownloaded(context);
            builder = new NotificationCompat.Builder(context, channel.getId());
        }

        String title = movix == null ? context.getString(R.string.app_name) : movix.getTitleWithYearInHtml().toString();
        // The text is the downloaded-video string with the player's resolution appended in
        // parentheses, or the bare string without a player.
        String text = context.getString(com.chipza.movies.hd.R.string.video_downloaded) + (player != null ? " (" + player.getResolution() + ")" : "");

        builder.setSmallIcon(kmobile.library.R.drawable.ic_done_black_24dp);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setShowWhen(true);
        builder.setLargeIcon(posterBitmap);
        builder.setColor(ContextCompat.getColor(context, kmobile.library.R.color.red_90));
        builder.setColorized(true);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setCategory(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setGroup(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setContentIntent(DownloadNotification.getPendingIntentApp(context));

        // The id comes from the current time truncated to int, so completions posted at different
        // milliseconds get distinct ids and stack in the group rather than replace each other.
        int notificationId = (int) System.currentTimeMillis();
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
