/*
 * Sets up process-wide state when the app starts: a static Context, Fresco's image pipeline and
 * the OkDownload singleton that DownloadService's tasks run on.
 */
package kmobile.library.base;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.liulishuo.okdownload.OkDownload;

public class MyApplication extends Application {
    /**
     * Stays null until onCreate runs. It is static, so it lives as long as the process.
     */
    public static Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Fresco's Java decoders and transcoder over plain buffers: the app ships no native image
        // libraries.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);
        // Installs the singleton before any DownloadTask is built. TestMyApplication clears the
        // singleton field before this runs, because the singleton outlives each test's
        // Application.
        OkDownload.setSingletonInstance(new OkDownload.Builder(this).build());
    }
}
