/*
 * Builds a color histogram of an image. Each pixel is reduced with convert(bitsPerPixel), and
 * transparent pixels are skipped unless transparency is disabled. Matching colors are counted in a
 * map, which is then copied into the entries array.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing;

import java.util.HashMap;
import java.util.Map;

public class Histogram
{
    public static class Entry
    {
        public Entry(BitmapProcessor.C3 color, int count)
        {
            this.color = color;
            this.count = count;
        }
        
        final BitmapProcessor.C3 color;
        final int count;
    }
    
    public final Entry[] entries;
    
    public Histogram(int bitsPerPixel, boolean disableTransparency, boolean supportsAlphaBlending, IConnectIQBufferedImage aBufferedImage) throws Exception
    {
        Map<BitmapProcessor.C3, Integer> histogram = new HashMap<>();
        for (int y = 0; y < aBufferedImage.getHeight(); ++y) {
            for (int x = 0; x < aBufferedImage.getWidth(); ++x) {
                
                //Discard alpha.
                BitmapProcessor.C3 color = new BitmapProcessor.C3(aBufferedImage.getRGB(x, y)).convert(bitsPerPixel);
                if (disableTransparency || !color.isTransparent(supportsAlphaBlending)) {
                    // Alpha is set to 255 before the map lookup, so every kept pixel is counted as
                    // opaque.
                    color.a = 255;
                    Integer count = histogram.getOrDefault(color, 0);
                    histogram.put(color, count+1);
                }
            }
        }

        // Entries come out in the HashMap's iteration order, which is unspecified. An image with
        // no counted pixels gives an empty array.
        entries = new Entry[histogram.size()];
        int i = 0;
        for (Map.Entry<BitmapProcessor.C3, Integer> entry : histogram.entrySet())
        {
            entries[i] = new Entry(entry.getKey(), entry.getValue());
            ++i;
        }
    }
}
