/*
 * Reduces an array of ARGB pixels to at most maxColors Palette swatches by median cut. The
 * constructor packs each pixel into a 15-bit RGB key with 5 bits per channel and counts the keys
 * in a 32768-entry histogram. It zeroes the keys the filters reject and collects the rest, in
 * ascending order, into colors. If few enough keys remain, each one becomes a swatch directly.
 * Otherwise Vbox boxes, each owning a contiguous slice of colors, are split largest-volume first
 * from a priority queue, and each final box's weighted average becomes a swatch that is filtered
 * again before getSwatches returns it.
 */
package J;

import android.graphics.Color;
import android.util.TimingLogger;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

final class Quantizer
{
    private static final Comparator<Vbox> VBOX_COMPARATOR;
    /**
     * Scratch buffer that isIgnoredQuantized fills with colorToHSL before each filter check; every
     * call overwrites it.
     */
    private final float[] hsl;
    /**
     * Distinct, non-ignored 15-bit keys, ascending after construction; Vbox sorting later reorders
     * entries only inside each box's own index range.
     */
    final int[] colors;
    /**
     * Pixel count per 15-bit key, indexed by red<<10 | green<<5 | blue; filtered keys are set to 0
     * so they drop out of colors and out of every box population.
     */
    final int[] histogram;
    /**
     * Set once by the constructor: either one swatch per distinct key or one per surviving box.
     */
    final List swatches;
    final Palette.Filter[] filters;
    final TimingLogger timingLogger;

    static {
        // Boxes with the largest volume come first
        VBOX_COMPARATOR = new Comparator<Vbox>() {
            @Override
            public int compare(final Vbox vbox, final Vbox other) {
                // Volumes lie between 1 and 32768, so this subtraction cannot overflow.
                return other.getVolume() - vbox.getVolume();
            }
        };
    }

    Quantizer(final int[] colors, final int maxColors, final Palette.Filter[] filters) {
        this.timingLogger = null;
        this.hsl = new float[3];
        this.filters = filters;
        // 32768 is 2^15, one slot for every possible packed key.
        this.histogram = new int[32768];
        // Reduce every color to 5 bits per channel and count how often each one occurs
        for (int j = 0; j < colors.length; ++j) {
            // The caller's array is overwritten in place with the packed keys.
            colors[j] = packQuantized(colors[j]);
            this.histogram[colors[j]]++;
        }
        int distinctColorCount = 0;
        for (int k = 0; k < 32768; ++k) {
            // Filters run once per distinct key, not once per pixel, on the key widened back to 8
            // bits per channel.
            if (this.histogram[k] > 0 && this.isIgnoredQuantized(k)) {
                this.histogram[k] = 0;
            }
            if (this.histogram[k] > 0) {
                distinctColorCount++;
            }
        }
        // A second pass is needed because the array size is known only after counting; scanning
        // upward leaves colors sorted ascending.
        this.colors = new int[distinctColorCount];
        int index = 0;
        for (int l = 0; l < 32768; ++l) {
            if (this.histogram[l] > 0) {
                this.colors[index] = l;
                index++;
            }
        }
        // Direct path: these keys already passed the filters, so the swatches are not filtered
        // again; if every key was ignored the list is empty.
        if (distinctColorCount <= maxColors) {
            this.swatches = new ArrayList();
            for (int i = 0; i < distinctColorCount; ++i) {
                final int color = this.colors[i];
                this.swatches.add(new Palette.Swatch(quantizedColor(color), this.histogram[color]));
            }
        }
        else {
            this.swatches = this.quantizeVboxes(maxColors);
        }
    }

    /**
     * Widens a 15-bit key to an opaque Color int, for example key 32264, which is (31, 16, 8),
     * becomes rgb(248, 128, 64).
     */
    private static int quantizedColor(final int color) {
        return packRgb(quantizedRed(color), quantizedGreen(color), quantizedBlue(color));
    }

    /**
     * Takes 5-bit channels; each is shifted left by 3, so the low three bits of every 8-bit result
     * are 0 and 31 maps to 248, not 255.
     */
    static int packRgb(final int red, final int green, final int blue) {
        return Color.rgb(scaleBits(red, 5, 8), scaleBits(green, 5, 8), scaleBits(blue, 5, 8));
    }

    /**
     * Averages every box and keeps only the averages the filters allow; an average can land on a
     * filtered color even when every key in its box passed.
     */
    private List generateSwatches(final Collection<Vbox> vboxes) {
        final ArrayList<Palette.Swatch> list = new ArrayList<Palette.Swatch>(vboxes.size());
        for (final Vbox vbox : vboxes) {
            final Palette.Swatch swatch = vbox.getAverageColor();
            if (!this.ignoreSwatch(swatch)) {
                list.add(swatch);
            }
        }
        return list;
    }

    // Moves the given dimension (-2 green, -1 blue) into the most significant bits;
    // applying it a second time restores the red, green, blue order
    static void reorderChannels(final int[] array, final int dimension, int i, final int upper) {
        // Dimension -3 (red) leaves the range untouched, since red already occupies the top bits.
        if (dimension != -2) {
            if (dimension == -1) {
                while (i <= upper) {
                    array[i] = (quantizedBlue(array[i]) << 10 | quantizedGreen(array[i]) << 5 | quantizedRed(array[i]));
                    ++i;
                }
            }
        }
        else {
            while (i <= upper) {
                array[i] = (quantizedGreen(array[i]) << 10 | quantizedRed(array[i]) << 5 | quantizedBlue(array[i]));
                ++i;
            }
        }
    }

    /**
     * Converts a channel between bit widths by shifting, then masks to toBits bits: 200 from 8 to
     * 5 bits gives 200 >> 3 = 25, and 25 back to 8 bits gives 200.
     */
    private static int scaleBits(final int value, final int fromBits, final int toBits) {
        int scaled;
        if (toBits > fromBits) {
            scaled = value << toBits - fromBits;
        }
        else {
            scaled = value >> fromBits - toBits;
        }
        return (1 << toBits) - 1 & scaled;
    }

    /**
     * Drops alpha and the low 3 bits of each channel: 0xFF8040 gives 31<<10 | 16<<5 | 8 = 32264.
     */
    private static int packQuantized(final int color) {
        return scaleBits(Color.red(color), 8, 5) << 10 | scaleBits(Color.green(color), 8, 5) << 5 | scaleBits(Color.blue(color), 8, 5);
    }

    /**
     * Reached only when the distinct key count exceeds maxColors, so the first box, spanning all
     * of colors, is non-empty; maxColors must be at least 1 here because PriorityQueue rejects a
     * smaller initial capacity.
     */
    private List quantizeVboxes(final int maxColors) {
        final PriorityQueue<Vbox> priorityQueue = new PriorityQueue<Vbox>(maxColors, Quantizer.VBOX_COMPARATOR);
        priorityQueue.offer(new Vbox(0, this.colors.length - 1));
        this.splitBoxes(priorityQueue, maxColors);
        return this.generateSwatches(priorityQueue);
    }

    /**
     * Channel extractors for a 15-bit key, each returning 0 to 31: blue is bits 0 to 4, green bits
     * 5 to 9, red bits 10 to 14.
     */
    static int quantizedBlue(final int color) {
        return color & 0x1F;
    }

    static int quantizedGreen(final int color) {
        return color >> 5 & 0x1F;
    }

    static int quantizedRed(final int color) {
        return color >> 10 & 0x1F;
    }

    /**
     * The filters see the key widened to 8 bits plus its HSL, the same color a direct swatch would
     * report.
     */
    private boolean isIgnoredQuantized(final int quantized) {
        final int color = quantizedColor(quantized);
        ColorUtils.colorToHSL(color, this.hsl);
        return this.ignoreColor(color, this.hsl);
    }

    /**
     * A color is ignored when any filter's isAllowed returns false; with no filters nothing is ignored.
     */
    private boolean ignoreColor(final int color, final float[] hsl) {
        final Palette.Filter[] filters = this.filters;
        if (filters != null && filters.length > 0) {
            for (int length = filters.length, i = 0; i < length; ++i) {
                if (!this.filters[i].isAllowed(color, hsl)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean ignoreSwatch(final Palette.Swatch swatch) {
        return this.ignoreColor(swatch.getRgb(), swatch.getHsl());
    }

    /**
     * Repeatedly takes the box with the largest volume and splits it, until the queue holds
     * maxColors boxes or that box has only one key.
     */
    private void splitBoxes(final PriorityQueue<Vbox> priorityQueue, final int maxColors) {
        while (priorityQueue.size() < maxColors) {
            final Vbox vbox = priorityQueue.poll();
            if (vbox != null && vbox.canSplit()) {
                // splitBox shrinks vbox before it goes back in; a box must not change while
                // queued, because its position was fixed by its volume when it was offered.
                priorityQueue.offer(vbox.splitBox());
                priorityQueue.offer(vbox);
            }
            else {
                return;
            }
        }
    }

    List getSwatches() {
        return this.swatches;
    }

    /**
     * Axis-aligned box in 5-bit RGB space over colors[lowerIndex..upperIndex] inclusive; its
     * bounds and population cache what fitBox last computed for that slice. Splitting yields
     * disjoint, adjacent slices, so sorting one slice never disturbs another box.
     */
    private class Vbox
    {
        private int lowerIndex;
        private int maxBlue;
        private int maxGreen;
        private int maxRed;
        private int minBlue;
        private int minGreen;
        private int minRed;
        /**
         * Sum of histogram counts, i.e. pixels, whereas colorCount counts distinct keys.
         */
        private int population;
        private int upperIndex;

        Vbox(final int lowerIndex, final int upperIndex) {
            this.lowerIndex = lowerIndex;
            this.upperIndex = upperIndex;
            this.fitBox();
        }

        /**
         * A single key cannot be divided, so at least two entries are needed.
         */
        final boolean canSplit() {
            return this.colorCount() > 1;
        }

        /**
         * Returns the last index of the lower half.
         */
        final int findSplitPoint() {
            final int longestColorDimension = this.getLongestColorDimension();
            final int[] colors = Quantizer.this.colors;
            final int[] histogram = Quantizer.this.histogram;
            // Sorting orders keys by their top bits first, so the longest channel is moved there,
            // the slice is sorted, and the red, green, blue order is restored before the histogram
            // lookups below, which use that order.
            Quantizer.reorderChannels(colors, longestColorDimension, this.lowerIndex, this.upperIndex);
            Arrays.sort(colors, this.lowerIndex, this.upperIndex + 1);
            Quantizer.reorderChannels(colors, longestColorDimension, this.lowerIndex, this.upperIndex);
            // Example: counts 1, 1, 8 at indices 0..2 give population 10 and midPoint 5; the
            // running sum first reaches 5 at index 2, which is capped to 1, so the halves are 0..1
            // and 2..2.
            final int midPoint = this.population / 2;
            int i = this.lowerIndex;
            int count = 0;
            while (i <= this.upperIndex) {
                count += histogram[colors[i]];
                if (count >= midPoint) {
                    // Capping at upperIndex - 1 keeps the upper half non-empty.
                    return Math.min(this.upperIndex - 1, i);
                }
                ++i;
            }
            return this.lowerIndex;
        }

        /**
         * Recomputes per-channel min and max and the pixel population over the slice; it must run
         * again whenever lowerIndex or upperIndex changes. The sentinels start at the integer
         * extremes, so any non-empty slice replaces them.
         */
        final void fitBox() {
            final int[] colors = Quantizer.this.colors;
            final int[] histogram = Quantizer.this.histogram;
            int i = this.lowerIndex;
            int minRed = Integer.MAX_VALUE;
            int maxRed = Integer.MIN_VALUE;
            int maxGreen = Integer.MIN_VALUE;
            int maxBlue = Integer.MIN_VALUE;
            int minGreen = Integer.MAX_VALUE;
            int minBlue = Integer.MAX_VALUE;
            int population = 0;
            while (i <= this.upperIndex) {
                final int color = colors[i];
                population += histogram[color];
                final int quantizedRed = Quantizer.quantizedRed(color);
                final int quantizedGreen = Quantizer.quantizedGreen(color);
                final int quantizedBlue = Quantizer.quantizedBlue(color);
                if (quantizedRed > maxRed) {
                    maxRed = quantizedRed;
                }
                if (quantizedRed < minRed) {
                    minRed = quantizedRed;
                }
                if (quantizedGreen > maxGreen) {
                    maxGreen = quantizedGreen;
                }
                if (quantizedGreen < minGreen) {
                    minGreen = quantizedGreen;
                }
                if (quantizedBlue > maxBlue) {
                    maxBlue = quantizedBlue;
                }
                if (quantizedBlue < minBlue) {
                    minBlue = quantizedBlue;
                }
                ++i;
            }
            this.minRed = minRed;
            this.maxRed = maxRed;
            this.minGreen = minGreen;
            this.maxGreen = maxGreen;
            this.minBlue = minBlue;
            this.maxBlue = maxBlue;
            this.population = population;
        }

        /**
         * Weighted mean of the 5-bit channels, rounded, then widened to 8 bits: one pixel at red
         * 10 and three at red 20 give 70 / 4 = 17.5, which rounds to 18 and becomes 144; the
         * swatch population is the box's pixel count.
         */
        final Palette.Swatch getAverageColor() {
            final int[] colors = Quantizer.this.colors;
            final int[] histogram = Quantizer.this.histogram;
            int redSum = 0;
            int population = 0;
            int greenSum = 0;
            int blueSum = 0;
            for (int i = this.lowerIndex; i <= this.upperIndex; ++i) {
                final int color = colors[i];
                final int count = histogram[color];
                population += count;
                redSum += Quantizer.quantizedRed(color) * count;
                greenSum += Quantizer.quantizedGreen(color) * count;
                blueSum += count * Quantizer.quantizedBlue(color);
            }
            final float total = population;
            return new Palette.Swatch(Quantizer.packRgb(Math.round(redSum / total), Math.round(greenSum / total), Math.round(blueSum / total)), population);
        }

        final int colorCount() {
            return this.upperIndex + 1 - this.lowerIndex;
        }

        /**
         * Codes match reorderChannels: -3 red, -2 green, -1 blue; ties go to red, then green.
         */
        final int getLongestColorDimension() {
            final int redLength = this.maxRed - this.minRed;
            final int greenLength = this.maxGreen - this.minGreen;
            final int blueLength = this.maxBlue - this.minBlue;
            if (redLength >= greenLength && redLength >= blueLength) {
                return -3;
            }
            if (greenLength >= redLength && greenLength >= blueLength) {
                return -2;
            }
            return -1;
        }

        /**
         * Ranges are inclusive, so a single-key box has volume 1 and the whole space 32 × 32 × 32
         * = 32768.
         */
        final int getVolume() {
            return (this.maxRed - this.minRed + 1) * (this.maxGreen - this.minGreen + 1) * (this.maxBlue - this.minBlue + 1);
        }

        /**
         * The new box takes the slice after the split point and fits itself in its constructor;
         * this box keeps the lower slice and is refit.
         */
        final Vbox splitBox() {
            if (this.canSplit()) {
                final int splitPoint = this.findSplitPoint();
                final Vbox vbox = new Vbox(splitPoint + 1, this.upperIndex);
                this.upperIndex = splitPoint;
                this.fitBox();
                return vbox;
            }
            throw new IllegalStateException("Can not split a box with only 1 color");
        }
    }
}
