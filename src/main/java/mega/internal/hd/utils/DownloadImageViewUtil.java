/*
 * Loads an image URL into a Fresco SimpleDraweeView and decodes it at a requested size instead of
 * at full resolution. The poster variant waits until the view has been laid out so it can use the
 * view's measured size. If the view still reports zero, it falls back to a pair of dimension
 * resources, finding the width that matches the given height resource.
 */
package mega.internal.hd.utils;

import android.net.Uri;

import androidx.annotation.DimenRes;

import com.chipza.movies.hd.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import kmobile.library.utils.Log;

public class DownloadImageViewUtil {

    /**
     * The ResizeOptions make Fresco decode the image down to about reqWidth x reqHeight, which
     * keeps memory use in line with the view size and not the source size.
     */
    public static void executeImageView(SimpleDraweeView draweeView, String url, int reqWidth, int reqHeight) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(reqWidth, reqHeight))
                .build();
        // Passing the view's current controller as the old one lets Fresco reuse it rather than
        // build a fresh controller each time the view is rebound.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setOldController(draweeView.getController());
        controllerBuilder.setImageRequest(request);
        draweeView.setController(controllerBuilder.build());
    }

    public static void executeImageViewPosterImages(final SimpleDraweeView draweeView, String url, @DimenRes int heightId) {
        // Posting puts the measurement after any pending layout pass, so getWidth and getHeight
        // are usually real values and not the zeros of an unmeasured view.
        draweeView.post(() -> {
            int reqWidth = draweeView.getWidth();
            int reqHeight = draweeView.getHeight();
            if (reqWidth == 0 || reqHeight == 0) {
                // View not measured yet: fall back to the dimension resources
                int resWidth = getWidthDimenForHeight(heightId);
                // A height resource with no width pair loads nothing at all and leaves the view
                // showing whatever it had.
                if (resWidth == -1) return;
                reqWidth = draweeView.getResources().getDimensionPixelSize(resWidth);
                reqHeight = draweeView.getResources().getDimensionPixelSize(heightId);
            }

            Log.i("Width : " + reqWidth + "   Height : " + reqHeight);
            executeImageView(draweeView, url, reqWidth, reqHeight);
        });
    }

    /**
     * Maps each known height dimension to its width partner and returns -1 for any other id.
     */
    @DimenRes
    private static int getWidthDimenForHeight(@DimenRes int heightId) {
        switch (heightId) {
            case R.dimen.media_height_poster:
                return R.dimen.media_width_poster;
            case R.dimen.movix_height_small:
                return R.dimen.movix_width_small;
            case R.dimen.movix_downloaded_height:
                return R.dimen.movix_downloaded_width;
            case R.dimen.movix_height_big:
                return R.dimen.movix_width_big;
            default:
                return -1;
        }
    }
}
