package kmobile.library.base;

import com.liulishuo.okdownload.OkDownload;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * MyApplication under the test host: OkDownload's singleton outlives each test's Application, and
 * Robolectric's StatFs reports no free space until stats are registered.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(OkDownload.class, "singleton", null);
        ShadowStatFs.registerStats(getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        super.onCreate();
    }
}
