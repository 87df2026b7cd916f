/*
 * Checks that Quantizer, fed the pixels of a small bitmap holding four distinct colors, reports
 * exactly one swatch per color, and that each swatch's population equals that color's pixel count.
 */
package J;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuantizerTest {
    @Test
    public void fourColorBitmapGivesFourSwatches() {
        int red = 0xFFF80000, green = 0xFF00F800, blue = 0xFF0000F8, grey = 0xFF808080;
        // Red, green, blue and grey fill 1, 2, 3 and 6 of the 4-by-3 grid's 12 pixels, so every
        // color has a different population.
        int[] pixels = {red, green, green, blue, blue, blue, grey, grey, grey, grey, grey, grey};
        Bitmap bitmap = Bitmap.createBitmap(pixels, 4, 3, Bitmap.Config.ARGB_8888);
        int[] colors = new int[12];
        // The quantizer gets the pixels as the Bitmap stores them, read back, not the source
        // array.
        bitmap.getPixels(colors, 0, 4, 0, 0, 4, 3);

        Map<Integer, Integer> found = new HashMap<>();
        for (Object o : new Quantizer(colors, 16, null).getSwatches()) {
            Palette.Swatch swatch = (Palette.Swatch) o;
            found.put(swatch.getRgb(), swatch.getPopulation());
        }
        Map<Integer, Integer> expected = new HashMap<>();
        expected.put(red, 1);
        expected.put(green, 2);
        expected.put(blue, 3);
        expected.put(grey, 6);
        assertEquals(expected, found);
    }
}
