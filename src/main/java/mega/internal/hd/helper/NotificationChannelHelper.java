/*
 * Gets or creates the channels that the download notifications post to. It looks the id up in
 * NotificationManager and creates the channel only when none exists, so repeated calls return the
 * same channel. Requires API 26.
 */
package mega.internal.hd.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.chipza.movies.hd.R;

/**
 * The app's notification channels, each created on first use.
 */
@RequiresApi(26)
public class NotificationChannelHelper {
    private static final String CHANNEL_DOWNLOADING = "downloading";
    private static final String CHANNEL_DOWNLOADED = "downloaded";

    public static NotificationChannel getNotificationChannelDownloading(Context context) {
        // Low importance, so the ongoing progress notification posts without sound.
        return getNotificationChannel(context, CHANNEL_DOWNLOADING, R.string.downloading, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getNotificationChannelDownloaded(Context context) {
        // Default importance, so the finished-download notice may make a sound.
        return getNotificationChannel(context, CHANNEL_DOWNLOADED, R.string.channel_downloaded, NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static NotificationChannel getNotificationChannel(Context context, String id, @StringRes int name, int importance) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(id);
        // The name string is read only when the channel is created; a later change to the resource
        // does not rename an existing channel here.
        if (channel == null) {
            channel = new NotificationChannel(id, context.getString(name), importance);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }
}
