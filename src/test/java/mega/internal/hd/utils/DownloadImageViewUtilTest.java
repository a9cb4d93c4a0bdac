/*
 * Checks DownloadImageViewUtil's requests against the Host's 400 x 600 poster, inside a splash
 * activity with native graphics. One test decodes through a SimpleDraweeView and reads the final
 * image size from a controller listener. The other compares controllers for poster views: a view
 * with no size must match the width dimension paired with its height dimension, a laid-out view
 * its own size, and an unpaired height id gets no controller.
 */
package mega.internal.hd.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.view.ViewGroup;

import com.chipza.movies.hd.R;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import mega.internal.hd.Host;
import mega.internal.hd.ui.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadImageViewUtilTest {
    private final Host host = new Host();
    /**
     * Built with each test instance, so every test has a live activity to host views.
     */
    private final SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    private final String poster;

    public DownloadImageViewUtilTest() throws Exception {
        // Registers the poster on this test's Host; both tests use its url.
        poster = host.poster();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void imageIsDecodedAtTheAskedSize() throws Exception {
        SimpleDraweeView view = new SimpleDraweeView(activity);
        // Attaching the view to a window lets its controller run.
        activity.setContentView(view);
        DownloadImageViewUtil.executeImageView(view, poster, 100, 150);
        ImageInfo[] decoded = new ImageInfo[1];
        ((AbstractDraweeController) view.getController()).addControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                decoded[0] = imageInfo;
            }
        });
        Host.runUntil(() -> decoded[0] != null);
        // 100 x 150 from a 400 x 600 source: the image is decoded at the size asked for, not the
        // source size.
        assertEquals(100, decoded[0].getWidth());
        assertEquals(150, decoded[0].getHeight());
    }

    @Test
    public void posterViewAsksForItsSizeOrTheDimensionPairOfItsHeight() {
        // Each pair is a height dimension and its width partner.
        int[][] pairs = {{R.dimen.media_height_poster, R.dimen.media_width_poster}, {R.dimen.movix_height_small, R.dimen.movix_width_small},
                {R.dimen.movix_downloaded_height, R.dimen.movix_downloaded_width}, {R.dimen.movix_height_big, R.dimen.movix_width_big}};
        for (int[] pair : pairs) {
            // A 0 x 0 view given a height id must match a request for the partner width and that
            // height, both in pixels.
            assertTrue(activity.getResources().getResourceEntryName(pair[0]), posterRequest(0, 0, pair[0]).isSameImageRequest(
                    request(activity.getResources().getDimensionPixelSize(pair[1]), activity.getResources().getDimensionPixelSize(pair[0]))));
        }
        // With a real layout size of 90 x 140, the view's own size wins over the dimension.
        assertTrue(posterRequest(90, 140, R.dimen.movix_height_big).isSameImageRequest(request(90, 140)));
        // A height id with no partner leaves no controller set.
        assertNull(posterRequest(0, 0, R.dimen.space_04dp));
    }

    /** The controller that executeImageViewPosterImages sets on a view laid out at width x height. */
    private DraweeController posterRequest(int width, int height, int heightId) {
        SimpleDraweeView view = new SimpleDraweeView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(width, height));
        DownloadImageViewUtil.executeImageViewPosterImages(view, poster, heightId);
        // Runs posted main-looper work, such as layout, before the controller is read.
        shadowOf(Looper.getMainLooper()).idle();
        return view.getController();
    }

    private DraweeController request(int width, int height) {
        SimpleDraweeView view = new SimpleDraweeView(activity);
        // Not attached to a window; only the controller's request is compared.
        DownloadImageViewUtil.executeImageView(view, poster, width, height);
        return view.getController();
    }
}
