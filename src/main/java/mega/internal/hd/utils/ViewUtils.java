/*
 * Gives shared view sizing and color values that read resources from the application context held
 * in MyApplication.mContext. That context must be set before this class is first loaded.
 */
package mega.internal.hd.utils;

import kmobile.library.R;
import kmobile.library.base.MyApplication;
import kmobile.library.utils.ApplicationUtil;

public class ViewUtils {
    public static int defaultBackgroundColor = MyApplication.mContext.getResources().getColor(R.color.transparentBlack95);

    /**
     * Integer-divides the screen width by the item count, then subtracts two gaps as float. For
     * example, 1080 px and 3 items give 360 minus twice the gap, and a count of 0 throws
     * ArithmeticException.
     */
    public static float getWidthItemView(int numOfItemInLine) {
        int screenWidth = ApplicationUtil.getWidthScreen(MyApplication.mContext);
        float spaceBetweenItem = MyApplication.mContext.getResources().getDimension(com.chipza.movies.hd.R.dimen.space_04dp);
        return (screenWidth / numOfItemInLine) - spaceBetweenItem * 2;
    }
}
