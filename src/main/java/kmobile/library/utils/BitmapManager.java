package kmobile.library.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapManager {

    /**
     * Scales realImage so that its longest side is maxImageSize, keeping the aspect ratio. The
     * result is always a new bitmap, so the caller may keep it after realImage is released.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(realImage, null, new Rect(0, 0, width, height), new Paint(filter ? Paint.FILTER_BITMAP_FLAG : 0));
        return scaled;
    }
}
