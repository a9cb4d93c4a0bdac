package mega.internal.hd.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    @Test
    public void itemWidthIsAShareOfTheScreenLessSpacing() {
        // Robolectric's default screen is 320 px wide at mdpi, where space_04dp is 4 px.
        assertEquals(320 / 3 - 8, ViewUtils.getWidthItemView(3), 0f);
        assertEquals(0xF2000000, ViewUtils.defaultBackgroundColor);
    }
}
