/*
 * Each intent from the static factories carries one action. onStartCommand ends any running task
 * call unless the action is resume, builds the task and notification on start, re-enters the
 * foreground, then stops, pauses or enqueues. The static downloading field is shared with
 * SplashScreenActivity and cleared by finish. Each enqueue gets a fresh Listener, and only the one
 * held in listener forwards callbacks, so callbacks from a canceled call never reach the
 * notification.
 */
package mega.internal.hd.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.ads.model.FilePlayer;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener3;

import mega.internal.hd.utils.DownloadNotification;

/**
 * Downloads one FilePlayer into the app's files folder and drives the ongoing DownloadNotification,
 * whose buttons send the pause, resume and stop intents back here.
 */
public class DownloadService extends Service {
    /**
     * The action is the only dispatch key. An intent with any other action reaches the enqueue
     * branch whenever a task exists.
     */
    private static final String ACTION_START = "mega.internal.hd.action.START";
    private static final String ACTION_PAUSE = "mega.internal.hd.action.PAUSE";
    private static final String ACTION_RESUME = "mega.internal.hd.action.RESUME";
    private static final String ACTION_STOP = "mega.internal.hd.action.STOP";
    private static final String EXTRA_PLAYER = "EXTRA_PLAYER";

    /**
     * Static, so code without a service reference can read it. It is set on start and cleared by
     * finish, and it keeps its value while paused, because pause does not call finish.
     */
    private static FilePlayer downloading = null;

    private DownloadNotification notification = null;
    /**
     * Built once per START and kept across pause and resume, so a resume enqueues the same task
     * again.
     */
    private DownloadTask task = null;
    /**
     * The Listener whose callbacks count. It is set to null before cancel and replaced on each
     * enqueue.
     */
    private Listener listener = null;

    public static Intent getIntentStart(Context context, FilePlayer player) {
        // FilePlayer is Serializable, so it travels as a Serializable extra and is read back with
        // getSerializableExtra.
        return getIntent(context, ACTION_START).putExtra(EXTRA_PLAYER, player);
    }

    public static Intent getIntentStop(Context context) {
        return getIntent(context, ACTION_STOP);
    }

    public static Intent getIntentPause(Context context) {
        return getIntent(context, ACTION_PAUSE);
    }

    public static Intent getIntentResume(Context context) {
        return getIntent(context, ACTION_RESUME);
    }

    private static Intent getIntent(Context context, String action) {
        return new Intent(context, DownloadService.class).setAction(action);
    }

    /**
     * The file being downloaded or paused, or null when there is none.
     */
    @Nullable
    public static FilePlayer getDownloading() {
        return downloading;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Resume skips the cancel; the pause before it already canceled the call.
        if (task != null && !ACTION_RESUME.equals(action)) {
            // Start, pause and stop end the running call. okdownload keeps its breakpoint, and the
            // dropped listener ignores the callbacks still queued, so the state shown next stays.
            listener = null;
            task.cancel();
        }
        if (ACTION_START.equals(action)) {
            // A new START replaces the previous file; the old task was canceled above and is
            // dropped here.
            downloading = (FilePlayer) intent.getSerializableExtra(EXTRA_PLAYER);
            notification = new DownloadNotification(this, downloading);
            // One connection keeps the whole file in a single block. The tests find the result as
            // movie.mp4 in the files folder for a url ending in /movie.mp4.
            task = new DownloadTask.Builder(downloading.getUrl(), getFilesDir()).setConnectionCount(1).build();
        }
        // A pause, resume or stop that reaches an instance which has seen no START still needs a
        // notification for startForeground, so one is built without a player.
        if (notification == null) {
            notification = new DownloadNotification(this, null);
        }
        // Started through getForegroundService, the service must call startForeground shortly after
        // each start.
        startForeground(DownloadNotification.NOTIFICATION_DOWNLOADING_ID, notification.getBuilder().build());
        // With no task nothing can run, so the service ends. Stop ends it too, and finish(true)
        // removes the notification.
        if (task == null || ACTION_STOP.equals(action)) {
            finish(true);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only the notification changes here; the call was already canceled above, and task
            // stays so that a later resume continues it.
            notification.pause();
        } else {
            // Start, or resume: the same task goes on from its breakpoint.
            listener = new Listener();
            task.enqueue(listener);
        }
        // Not sticky: if the process dies, the system does not restart the service with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Clears the shared downloading state and leaves the foreground. With removeNotification
     * false, the last posted state (failed or completed) stays visible after the service stops.
     */
    private void finish(boolean removeNotification) {
        downloading = null;
        stopForeground(removeNotification);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    /**
     * Hands okdownload's callbacks to the notification while it is the service's listener.
     */
    private class Listener extends DownloadListener3 {
        /**
         * One per enqueue, so a resumed call measures speed afresh.
         */
        private final SpeedCalculator speedCalculator = new SpeedCalculator();

        @Override
        protected void started(@NonNull DownloadTask task) {
            if (listener == this) notification.started();
        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            if (listener == this) notification.connected();
        }

        @Override
        public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
            // Counts bytes even for a stale call; super.fetchProgress is what leads on to
            // progress() below.
            speedCalculator.downloading(increaseBytes);
            super.fetchProgress(task, blockIndex, increaseBytes);
        }

        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            // speedCalculator already includes the bytes of the fetchProgress that led to this
            // call.
            if (listener == this) notification.progress(currentOffset, totalLength, speedCalculator);
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
            if (listener == this) notification.retry();
        }

        @Override
        protected void completed(@NonNull DownloadTask task) {
            // A stale completion from a replaced call neither notifies nor stops the service.
            if (listener == this) {
                notification.completed();
                finish(false);
            }
        }

        @Override
        protected void canceled(@NonNull DownloadTask task) {
            // A cancel sent by onStartCommand arrives after listener was cleared, so it does not
            // overwrite the paused state posted there.
            if (listener == this) notification.canceled();
        }

        @Override
        protected void error(@NonNull DownloadTask task, @NonNull Exception e) {
            // The failed state stays posted because finish passes false.
            if (listener == this) {
                notification.error(e);
                finish(false);
            }
        }

        @Override
        protected void warn(@NonNull DownloadTask task) {
        }
    }
}
