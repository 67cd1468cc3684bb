package com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * MedianCutQuantizer
 * <h1>Description</h1>
 * Color quantization algorithm (median cut).
 */

public class MedianCutQuantizer
{

    /**
     * A box is the half-open range [fromIndex, toIndex) of the histogram's shared entries array.
     * split sorts that range in place, so the live boxes must never overlap.
     */
    private static class ColorBox
    {
        final Histogram histogram;
        final int fromIndex;           // inclusive
        final int toIndex;             // exclusive

        // Comparators ordering entries by a single color channel.
        private static final Comparator<Histogram.Entry> RED_COMPARE = new Comparator<Histogram.Entry>()
        {
            @Override
            public int compare(Histogram.Entry lhs, Histogram.Entry rhs)
            {
                return lhs.color.r - rhs.color.r;
            }
        };

        private static final Comparator<Histogram.Entry> GREEN_COMPARE = new Comparator<Histogram.Entry>()
        {
            @Override
            public int compare(Histogram.Entry lhs, Histogram.Entry rhs)
            {
                return lhs.color.g - rhs.color.g;
            }
        };

        private static final Comparator<Histogram.Entry> BLUE_COMPARE = new Comparator<Histogram.Entry>()
        {
            @Override
            public int compare(Histogram.Entry lhs, Histogram.Entry rhs)
            {
                return lhs.color.b - rhs.color.b;
            }
        };

        /**
         * Pick what color has the most variance to split on.
         *
         * @param rangeR
         *          Range for red color.
         * @param rangeG
         *          Range for green color.
         * @param rangeB
         *          Range for blue color.
         * @return
         *          The comparator that will sort the colors by the color to split on.
         */
        private static final Comparator<Histogram.Entry> getComparator(int rangeR, int rangeG, int rangeB)
        {
            // Ties favour green, then red. Blue wins only when its range is strictly the largest.
            // Ranges (10, 10, 5) pick green, and (10, 4, 10) pick red.
            if (rangeG >= Math.max(rangeR, rangeB))
            {
                return GREEN_COMPARE;
            }
            else if (rangeR >= Math.max(rangeG, rangeB))
            {
                return RED_COMPARE;
            }
            else
            {
                return BLUE_COMPARE;
            }
        }

        public ColorBox(Histogram histogram, int fromIndex, int toIndex)
        {
            this.histogram = histogram;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
        }

        /**
         * Calculate the average color of this box.
         *
         * @return  Single pixel color category.
         */
        public BitmapProcessor.C3 getColor()
        {

            // Count-weighted mean of the box. Red 0 with count 3 and red 100 with count 1 give
            // round(100 / 4) = 25. An empty box gives 0/0 = NaN, which Math.round turns into 0, so
            // the result is black.
            double sumR = 0, sumG = 0, sumB = 0, sumN = 0;
            for (int i = this.fromIndex; i < this.toIndex; i++)
            {
                Histogram.Entry entry = this.histogram.entries[i];

                sumR += entry.count * entry.color.r;
                sumG += entry.count * entry.color.g;
                sumB += entry.count * entry.color.b;
                sumN += entry.count;
            }

            int averageR = (int) Math.round(sumR / sumN);
            int averageG = (int) Math.round(sumG / sumN);
            int averageB = (int) Math.round(sumB / sumN);

            return new BitmapProcessor.C3(averageR, averageG, averageB, 0xFF);
        }

        /**
         * Denotes if this ColorBox can be split further.
         *
         * @return  True if there is more than one color, false otherwise.
         */
        public boolean canSplit()
        {
            return (this.toIndex - this.fromIndex) > 1;
        }

        /**
         * Splits the selected colors into separate boxes.
         *
         * @return  List of separate color boxes.
         */
        public List<ColorBox> split()
        {
            // The average covers the whole box and does not depend on order, so taking it before
            // the sort is equivalent.
            BitmapProcessor.C3 averageColor = this.getColor();

            // Get the min / max of each color value (r, g, b) separately
            int minR = histogram.entries[fromIndex].color.r;
            int maxR = minR;

            int minG = histogram.entries[fromIndex].color.g;
            int maxG = minG;

            int minB = histogram.entries[fromIndex].color.b;
            int maxB = minB;

            for (int i = this.fromIndex; i < this.toIndex; i++)
            {
                Histogram.Entry entry = this.histogram.entries[i];

                if (entry.color.r < minR)
                {
                    minR = entry.color.r;
                }
                else if (entry.color.r > maxR)
                {
                    maxR = entry.color.r;
                }

                if (entry.color.g < minG)
                {
                    minG = entry.color.g;
                }
                else if (entry.color.g > maxG)
                {
                    maxG = entry.color.g;
                }

                if (entry.color.b < minB)
                {
                    minB = entry.color.b;
                }
                else if (entry.color.b > maxB)
                {
                    maxB = entry.color.b;
                }
            }
            int deltaR = (maxR - minR);
            int deltaG = (maxG - minG);
            int deltaB = (maxB - minB);
            // Pick the channel with the largest range
            Comparator<Histogram.Entry> comparator = ColorBox.getComparator(deltaR, deltaG, deltaB);

            // Sort the entries of this box along the chosen channel.
            Arrays.sort(histogram.entries, this.fromIndex, this.toIndex, comparator);
            // Split where the entries become greater than the average color of the box.
            int splitIndex = ColorBox.upperBound(this.histogram, this.fromIndex, this.toIndex, averageColor, comparator);

            // Handle edge cases.
            if (splitIndex == this.fromIndex || splitIndex == this.toIndex)
            {
                // Fall back to splitting in the middle.
                splitIndex = this.fromIndex + (this.toIndex - this.fromIndex) / 2;
            }

            // Build a list to hold the result.
            List<ColorBox> boxes = new ArrayList<>();
            boxes.add(new ColorBox(histogram, this.fromIndex, splitIndex));
            boxes.add(new ColorBox(histogram, splitIndex, this.toIndex));

            return boxes;
        }

        /**
         * Binary search for the index where the sorted entries become greater than the given color.
         */
        private static int upperBound(Histogram histogram, int fromIndex, int toIndex, BitmapProcessor.C3 color, Comparator<Histogram.Entry> comparator)
        {
            // Wraps the target color in a zero-count entry so the channel comparator can compare
            // it with stored entries.
            Histogram.Entry colorEntry = new Histogram.Entry(color, 0);

            // Returns the first index after fromIndex whose channel value exceeds the color's, or
            // toIndex if none does. Channel values 10, 20, 30, 40 at indices 0 to 3 with target 25
            // return 2.
            while (fromIndex + 1 < toIndex)
            {
                int mid = fromIndex + (toIndex - fromIndex)/2;
                int result = comparator.compare(colorEntry, histogram.entries[mid]);
                if (result < 0)
                {
                    toIndex = mid;
                }
                else if (result >= 0)
                {
                    fromIndex = mid;
                }
            }
            return toIndex;
        }

    }

    /**
     * The color histogram.
     * Each entry holds a color and its number of occurrences.
     */
    private final Histogram histogram;

    public MedianCutQuantizer(Histogram histogram)
    {
        this.histogram = histogram;
    }

    /**
     * Quantize the colors based on the median cut algorithm.
     *
     * @param maxColors
     *          Maximum number of colors supported by the output.
     * @return
     *          Set of quantized colors.
     */
    public List<BitmapProcessor.C3> quantize(int maxColors)
    {
        // The boxes are a priority queue, so the largest box is split first.
        PriorityQueue<ColorBox> colorBoxQueue;

        // Orders the color boxes so the one with the largest list of colors is first.
        colorBoxQueue = new PriorityQueue<>(
        new Comparator<ColorBox>() {
            @Override
            public int compare(ColorBox lhs, ColorBox rhs) {
                // Size is the number of distinct colors in the box, not the pixel count. The
                // larger box sorts first, so peek and poll return it.
                int lhs_delta = (lhs.toIndex - lhs.fromIndex);
                int rhs_delta = (rhs.toIndex - rhs.fromIndex);
                return rhs_delta - lhs_delta;
            }
        });

        // Add to queue initial color box, then keep replacing it until it cannot be split anymore.
        colorBoxQueue.add(new ColorBox(this.histogram, 0, this.histogram.entries.length));
        // Each split removes one box and adds two, a net gain of one. The loop ends at maxColors,
        // or when even the largest box holds one entry. A maxColors of 1 or less returns one
        // color.
        while (colorBoxQueue.size() < maxColors)
        {
            ColorBox colorBox = colorBoxQueue.peek();

            // Stop when the largest color box cannot be split anymore.
            if (!colorBox.canSplit())
            {
                break;
            }

            // Split the largest color box.
            colorBoxQueue.poll(); // Pop
            colorBoxQueue.addAll(colorBox.split()); // Replace it with the split list.
        }


        // Reduce the color boxes into a list of colors.
        List<BitmapProcessor.C3> colors = new ArrayList<>(colorBoxQueue.size());
        // PriorityQueue iteration order is unspecified, so the returned colors are not ordered by
        // box size.
        for (ColorBox box : colorBoxQueue)
        {
            colors.add(box.getColor());
        }

        return colors;
    }
}
