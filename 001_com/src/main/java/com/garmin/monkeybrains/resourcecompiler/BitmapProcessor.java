package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.devices.Device;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

import javax.imageio.ImageIO;

public class BitmapProcessor
{
    /**
     * Channels are plain ints and are never clamped on construction, so results of add, sub and
     * mul can go below 0 or above 255. Only toColor clamps, and toString, toColor and diff ignore
     * alpha.
     */
    static class RgbColor
    {
        int r, g, b, a;

        @Override
        public String toString()
        {
            return String.format("0x%02x%02x%02x", r, g, b);
        }
        public RgbColor(int c)
        {
            Color color = new Color(c);
            r = color.getRed();
            g = color.getGreen();
            b = color.getBlue();
            // new Color(int) ignores the top byte, so alpha is read straight from bits 24..31;
            // e.g. 0x80FF0000 gives r=255 and a=128.
            a = (c >> 24) & 0xFF;
        }
        public RgbColor(int r, int g, int b, int a)
        {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
        public RgbColor(int r, int g, int b)
        {
            this.r = r;
            this.g = g;
            this.b = b;
            // Colours built from r, g and b alone are opaque, which is what getPalette produces
            // for every palette entry.
            this.a = 255;
        }

        public RgbColor add(RgbColor o)
        {
            // Alpha is summed as well, so error diffusion carries alpha differences into
            // neighbouring pixels.
            return new RgbColor(r + o.r, g + o.g, b + o.b, a + o.a);
        }
        public RgbColor sub(RgbColor o)
        {
            return new RgbColor(r - o.r, g - o.g, b - o.b, a - o.a);
        }
        public RgbColor mul(double d)
        {
            // The int cast truncates toward zero; e.g. an error channel of -10 times 7/16 gives
            // -4.375, which becomes -4.
            return new RgbColor((int)(d * r), (int)(d * g), (int)(d * b), (int)(d * a));
        }
        public int toRGB()
        {
            return this.toColor().getRGB();
        }
        public Color toColor()
        {
            // Clamping is needed here because dithered channels can drift outside 0..255; alpha is
            // dropped.
            return new Color(clamp(r), clamp(g), clamp(b));
        }

        public int clamp(int c)
        {
            return Math.max(0, Math.min(255, c));
        }

        public int getAlpha()
        {
            return a;
        }

        /**
         * Squared RGB distance without alpha. No square root is taken because the value is only
         * compared; e.g. (0,0,0) against (3,4,0) gives 25.
         */
        public int diff(RgbColor o)
        {
            int Rdiff = o.r - r;
            int Gdiff = o.g - g;
            int Bdiff = o.b - b;
            int distanceSquared = Rdiff*Rdiff + Gdiff*Gdiff + Bdiff*Bdiff;
            return distanceSquared;
        }
    };
    /**
     * Links a matchable colour and its position in the transform (xformIndex) to the device colour
     * it renders as and that colour's device palette index. The appended transparent entry uses
     * index -1.
     */
    static class PaletteMap
    {
        private RgbColor mColor;
        private int mXformIndex;
        private RgbColor mDeviceColor;

        private int mIndex;

        public PaletteMap(RgbColor color, int xformIndex,
                RgbColor deviceColor, int index)
        {
            mColor = color;
            mXformIndex = xformIndex;
            mDeviceColor = deviceColor;
            mIndex = index;
        }

        @Override
        public String toString()
        {
            return new StringBuilder().append(mXformIndex).append(" ")
                    .append(mColor.toString()).append(" ").append(mIndex)
                    .append(" ").append(mDeviceColor.toString()).toString();
        }

        public RgbColor getColor()
        {
            return mColor;
        }
        public int getXformIndex()
        {
            return mXformIndex;
        }
        public RgbColor getDeviceColor()
        {
            return mDeviceColor;
        }
        public int getIndex()
        {
            return mIndex;
        }
    }

    public enum Dithering
    {
        NONE,
        FLOYD_STEINBERG
    };

    public enum PixelType
    {
        COLOR_1_BIT,            // 1 bit per pixel for indexed colour.
        COLOR_4_BIT_PALETTE,    // 4 bits per pixel for indexed colour.
        COLOR_8_BIT_RGB323,     // 8 bits per pixel for a 3-3-2 formatted RGB colour.
        COLOR_8_BIT_PALETTE,    // 8 bits per pixel for indexed colour.
        COLOR_16_BIT_RGBA5551,  // 16 bits per pixel for a 5-5-5-1 formatted RGBA colour.
        COLOR_24_BIT_RGB888,    // 24 bits per pixel for a 8-8-8 formatted RGB colour.
    };

    public static final Dithering DEFAULT_DITHERING = Dithering.FLOYD_STEINBERG;
    public static final int NO_TRANSPARENCY = Integer.MAX_VALUE;    // Transparency disabled; transparent pixels are an error.
    public static final int DEFAULT_TRANSPARENCY = -1;              // Default transparency, allow and enable it.

    /**
     * A null or empty attribute yields the default. Matching ignores case, and any other value
     * throws.
     */
    public static Dithering getDithering(String ditheringAttribute) throws Exception
    {
        if ((ditheringAttribute != null) && (!ditheringAttribute.isEmpty()))
        {
            if (ditheringAttribute.equalsIgnoreCase("none"))
                return Dithering.NONE;
            else if (ditheringAttribute.equalsIgnoreCase("floyd_steinberg"))
                return Dithering.FLOYD_STEINBERG;
            else
                throw new Exception("Unknown dithering attribute "
                        + "\"" + ditheringAttribute + "\"");
        }
        else
        {
            return DEFAULT_DITHERING;
        }
    }

    /**
     * @return 2D array of pixels, row major order, indexed into the given
     *         palette. Note that some of the pixels in the right-most columns
     *         may not be valid, as each row is padded to a multiple of 4 pixels.
     */
    private static int[][] floydSteinbergDithering(BufferedImage img, PaletteMap[] palette,
            Device.Orientation orientation, int transparentIndex)
            throws Exception
    {
        final OrientationConversion conv;
        final int[] dims = new int[]{img.getWidth(), img.getHeight()};

        final int[] src = new int[2];
        final int[] dst = new int[2];

        // w and h are in the converted orientation. convert maps each output coordinate back to
        // the source pixel read from img.
        conv = new OrientationConversion(orientation, dims[0], dims[1]);
        conv.dimensions(dims, src);

        final int w = src[0];
        final int h = src[1];

        // Rows are rounded up to a multiple of 4 pixels; e.g. w=10 gives 12, and w=8 stays 8.
        final int paddedWidth = (w % 4 == 0) ? w : (w + (4 - (w % 4)));

        // d is a working copy that error diffusion rewrites ahead of the scan; result includes the
        // padding columns.
        RgbColor[][] d = new RgbColor[h][w];
        int[][] result = new int[h][paddedWidth];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                src[0] = x;
                src[1] = y;
                conv.convert(src, dst);
                d[y][x] = new RgbColor(img.getRGB(dst[0], dst[1]));
            }
        }

        for (int y = 0; y < h; y++)
        {
            // Fill in anything to the right of the image with transparent index.
            if (transparentIndex != NO_TRANSPARENCY)
            {
                // The whole row is prefilled, so padding columns hold transparentIndex. With
                // transparency disabled they stay 0.
                for (int x = 0; x < paddedWidth; x++)
                {
                    result[y][x] = transparentIndex;
                }
            }
            for (int x = 0; x < w; x++)
            {
                RgbColor oldColor = d[y][x];

                // The returned xformIndex is used as an array position. This holds because
                // getUsablePalette sets xformIndex equal to each entry's position.
                int index = findClosestPaletteColor(oldColor, palette);
                RgbColor newColor = palette[index].getDeviceColor();

                // Alpha below 128 counts as transparent. Such pixels spread no error, and a
                // pixel's alpha may already include error diffused from earlier pixels.
                if (oldColor.getAlpha() < 128)
                {
                    if (transparentIndex == NO_TRANSPARENCY)
                    {
                        // A transparent pixel is not allowed when transparency is disabled.
                        throw new Exception("Transparency detected in image while " +
                                "transparency is disabled.");
                    }
                    index = transparentIndex;
                }
                else
                {
                    // Apply a little dithering.
                    RgbColor err = oldColor.sub(newColor);

                    // Weights are 7/16 right, 3/16 below-left, 5/16 below and 1/16 below-right,
                    // which sum to 1. They only reach pixels the row-major scan has not visited
                    // yet, bounded by w rather than paddedWidth.
                    if (x + 1 < w)
                    {
                        d[y][x + 1] = d[y][x + 1].add(err.mul(7.0/16.0));
                    }

                    if (x - 1 >= 0 && y + 1 < h)
                    {
                        d[y + 1][x - 1] = d[y + 1][x - 1].add(err.mul(3.0/16.0));
                    }

                    if (y + 1 < h)
                    {
                        d[y + 1][x] = d[y + 1][x].add(err.mul(5.0/16.0));
                    }

                    if (x + 1 < w && y + 1 < h)
                    {
                        d[y + 1][x + 1] = d[y + 1][x + 1].add(err.mul(1.0/16.0));
                    }
                }

                result[y][x] = index;
            }
        }

        return result;
    }

    /**
     * @return 2D array of pixels, row major order, indexed into the given
     *         palette. Note that some of the pixels in the right-most columns
     *         may not be valid, as each row is padded to a multiple of 4 pixels.
     */
    private static int[][] closestMapping(BufferedImage img, PaletteMap[] palette, Device.Orientation orientation, int transparentIndex) throws Exception
    {
        final OrientationConversion conv;
        final int[] dims = new int[]{img.getWidth(), img.getHeight()};

        final int[] src = new int[2];
        final int[] dst = new int[2];

        conv = new OrientationConversion(orientation, dims[0], dims[1]);
        conv.dimensions(dims, src);

        final int w = src[0];
        final int h = src[1];

        final int paddedWidth = (w % 4 == 0) ? w : (w + (4 - (w % 4)));

        RgbColor[][] d = new RgbColor[h][w];
        int[][] result = new int[h][paddedWidth];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                src[0] = x;
                src[1] = y;
                conv.convert(src, dst);
                d[y][x] = new RgbColor(img.getRGB(dst[0], dst[1]));
            }
        }

        for (int y = 0; y < h; y++)
        {
            // Fill in anything to the right of the image with transparent index.
            if (transparentIndex != NO_TRANSPARENCY)
            {
                for (int x = 0; x < paddedWidth; x++)
                {
                    result[y][x] = transparentIndex;
                }
            }
            for (int x = 0; x < w; x++)
            {
                RgbColor oldColor = d[y][x];

                int index = findClosestPaletteColor(oldColor, palette);

                if (oldColor.getAlpha() < 128)
                {
                    if (transparentIndex == NO_TRANSPARENCY)
                    {
                        // A transparent pixel is not allowed when transparency is disabled.
                        throw new Exception("Transparency detected in image while " +
                                "transparency is disabled.");
                    }

                    index = transparentIndex;
                }

                result[y][x] = index;
            }
        }

        return result;
    }

    /**
     * Convenience method to find the closest palette colour to the given colour.
     *
     * @param c Color to check.
     * @param palette Palette to search.
     * @return Index in the palette matching the given colour.
     */
    private static int findClosestPaletteColor(RgbColor c, RgbColor[] palette)
    {
        // Strict < keeps the earliest entry on ties. An empty palette throws
        // ArrayIndexOutOfBoundsException at palette[0].
        RgbColor closest = palette[0];
        int closestIndex = 0;
        int count = 0;
        for (RgbColor n : palette)
        {
            if (n.diff(c) < closest.diff(c))
            {
                closest = n;
                closestIndex = count;
            }
            count++;
        }
        return closestIndex;
    }

    /**
     * Convenience method to find the closest palette colour to the given colour.
     *
     * @param c Color to check.
     * @param palette Palette to search.
     * @return Transform index of the palette entry matching the given colour.
     */
    private static int findClosestPaletteColor(RgbColor c, PaletteMap[] palette)
    {
        // Same search as above, but it returns the entry's xformIndex rather than its position.
        RgbColor closest = palette[0].getColor();
        int closestIndex = 0;
        int count = 0;
        for (PaletteMap n : palette)
        {
            if (n.getColor().diff(c) < closest.diff(c))
            {
                closest = n.getColor();
                closestIndex = count;
            }
            count++;
        }
        return palette[closestIndex].getXformIndex();
    }

    private final Device mDevice;

    public BitmapProcessor(Device device)
    {
        mDevice = device;
    }

    /**
     * Converts an array of ints from {@link Color#getRGB()} into an array of
     * {@link RgbColor}.
     *
     * @param colors
     * @return
     */
    private RgbColor[] getPalette(int[] colors) {
        // Input alpha bits are discarded, so every entry is opaque. Null input gives null.
        if (colors == null)
        {
            return null;
        }
        RgbColor[] palette = new RgbColor[colors.length];
        for (int i = 0; i < colors.length; i++)
        {
            int color = colors[i];
            palette[i] = new RgbColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        }
        return palette;
    }

    /**
     * Method to setup the palette for a bitmap resource conversion.
     *
     * @param devicePalette This is the palette used on the device, which we will have to map to.
     * @param userPalette This is the palette specified by the user, that an image maps to.
     * @return
     */
    private PaletteMap[] getUsablePalette(RgbColor[] devicePalette, RgbColor[] userPalette)
    {
        PaletteMap[] palette;
        // devicePalette must be non-null here, since its length is read in both branches.
        if (userPalette == null || userPalette.length == 0)
        {
            // If no user palette has been specified, build a one to one
            // map between device palette and image palette.
            palette = new PaletteMap[devicePalette.length];

            for (int i = 0; i < devicePalette.length; i++)
            {
                palette[i] = new PaletteMap(devicePalette[i], i, devicePalette[i], i);
            }
        }
        else
        {
            // A palette has been set to index into. Map that palette's colours to the device palette.
            palette = new PaletteMap[userPalette.length];

            for (int i = 0; i < userPalette.length; i++)
            {
                // Several user colours may map to the same device colour. Each keeps its own
                // transform position i.
                int closestIndex = findClosestPaletteColor(userPalette[i], devicePalette);

                palette[i] = new PaletteMap(userPalette[i], i, devicePalette[closestIndex], closestIndex);
            }
        }

        return palette;
    }

    /**
     * Calculates the necessary bits per pixel to perform an image conversion.
     *
     * @param colorCount Number of colours in the palette.
     * @return
     * @throws InvalidParameterException InvalidParameterException
     */
    private int determineBpp(int colorCount) throws InvalidParameterException
    {
        // Examples: 3 colours need 2 bpp, 17 need 8, 256 still fit, and 257 throws. The result is
        // always 1, 2, 4 or 8, which the packer's 8/bpp arithmetic relies on.
        if (colorCount == 0)
        {
            throw new InvalidParameterException("A usable palette could not be determined.");
        }
        if (colorCount > 256)
        {
            throw new InvalidParameterException("Invalid bits per pixel value.");
        }
        if (colorCount <= 2)
            return 1;
        if (colorCount <= 4)
            return 2;
        if (colorCount <= 16)
            return 4;
        return 8;
    }

    /**
     * Convenience method to load an image from file, and then process it.
     *
     * @param filepath
     * @param id
     * @param dithering
     * @param userColors
     * @param disableTransparency
     * @return
     */
    public Resource processImage(String filepath, String id, Dithering dithering, int[] userColors, boolean disableTransparency)
    throws Exception
    {
        // The stream is closed by this method once the image is processed.
        try (InputStream is = new FileInputStream(new File(filepath)))
        {
            return processImage(is, id, dithering, userColors, disableTransparency);
        }
    }

    /**
     * Convenience method to load an image from an InputStream, and then process it.
     *
     * @param inputStream
     * @param id
     * @param dithering
     * @param userColors
     * @param disableTransparency
     * @return
     */
    public Resource processImage(InputStream inputStream, String id, Dithering dithering, int[] userColors, boolean disableTransparency)
    throws Exception
    {
        BufferedImage img = null;
        // ImageIO.read returns null when no reader recognises the data. The null image then fails
        // with NullPointerException once its size is read.
        img = ImageIO.read(inputStream);

        return processImage(img, id, dithering, userColors, disableTransparency);
    }

    /**
     * Main bitmap resource processing method.
     *
     * @param img Image that is to be transformed to a bitmap resource.
     * @param id Resource id.
     * @param dithering See {@link Dithering}.
     * @param userColors Array of COLOR_RGB ({@link Color#getRGB()}) colors, to construct a palette
     *            from. The image palette will set to index into as much of this palette as needed
     *            to represent an image. Specify null to leave out a palette. Supported BPPs for an
     *            image converted with a user palette are 1, 2, 4, and 8. If no user palette is
     *            specified, the device palette will be used as a 1 to 1 user palette.
     * @param disableTransparency Whether transparent pixels are rejected instead of mapped to a transparent index.
     * @return A {@link Resource} containing the bitmap resource.
     * @throws Exception Generic exception.
     */
    public Resource processImage(BufferedImage img, String id, Dithering dithering, int[] userColors, boolean disableTransparency)
    throws Exception {
        PaletteMap[] palette;
        RgbColor[] devicePalette = getPalette(mDevice.getPalette());
        RgbColor[] userPalette = getPalette(userColors);

        palette = getUsablePalette(devicePalette, userPalette);

        int[][] palettized = null;

        // Account for the transparent colour index if transparency is used.
        int colorCount = palette.length + ((disableTransparency) ? 0 : 1);

        // If transparency is disabled, the NO_TRANSPARENCY constant
        // allows us to throw an exception if any transparency is detected in the image.
        // Otherwise, with a user palette, the transparent colour is set as the last entry of the transform below.
        int transparentIndex = (disableTransparency) ? NO_TRANSPARENCY : DEFAULT_TRANSPARENCY;

        // Only a non-empty user palette produces a transform. Otherwise pixel values are device
        // palette indices directly.
        final boolean writeTransform = userPalette != null && userPalette.length != 0;
        final PaletteMap[] transform;

        if (writeTransform)
        {
            // Merge the user palette with the transparent colour index as the last one.
            transform = new PaletteMap[colorCount];
            for (int i = 0; i < palette.length; i++)
            {
                transform[i] = palette[i];
            }
            if (!disableTransparency)
            {
                // If we're not disabling transparency, set the last index as transparent and add it to the transform.
                // Note that, at this point, we don't know if there's transparency in the image. If there isn't,
                // the last colour index will simply be wasted.
                transparentIndex = transform.length - 1;

                // This entry exists only in transform, not in palette, so colour matching never
                // selects it. Pixels reach it only through the alpha test. Its device index -1 is
                // what paletteToTransform writes.
                transform[transform.length - 1] = new PaletteMap(new RgbColor(255, 255, 255, 0), transform.length - 1,
                        new RgbColor(255, 0, 255, 0), -1);
            }
        }
        else
        {
            // If no user palette was supplied, we don't need to write a palette transform.
            transform = null;
        }

        // A null dithering value throws NullPointerException here; getDithering never returns
        // null.
        switch (dithering)
        {
            case NONE:
                palettized = closestMapping(img, palette, mDevice.getOrientation(), transparentIndex);
            break;
            case FLOYD_STEINBERG:
                palettized = floydSteinbergDithering(img, palette, mDevice.getOrientation(), transparentIndex);
            break;
        }

        // Bpp is chosen from colorCount, not from the indices actually used.
        int bpp = determineBpp(colorCount);
        // The header's real size is the source image size. The stored width and height come from
        // the palettized array, after orientation and padding.
        byte[] data = convertBitImageToByteArray(bpp, img.getWidth(),
                img.getHeight(), transform, palettized);

        Resource res = new Resource(Resource.Type.BITMAP, id, data);

        return res;
    }

    /**
     * Method to load and process a launcher icon image. Parameters function the same as
     * {@link #processImage(String, String, Dithering, int[], boolean)}.
     */
    public Resource processIconImage(String filepath, String id, Dithering dithering, int[] userColors, boolean disableTransparency)
    throws Exception
    {
        try (InputStream is = new FileInputStream(new File(filepath)))
        {
            return processIconImage(is, id, dithering, userColors, disableTransparency);
        }
    }

    /**
     * Method to load and process a launcher icon image. Parameters function the same as
     * {@link #processImage(InputStream, String, Dithering, int[], boolean)}.
     */
    public Resource processIconImage(InputStream inputStream, String id, Dithering dithering, int[] userColors, boolean disableTransparency)
    throws Exception
    {
        BufferedImage img = null;
        img = ImageIO.read(inputStream);

        return processIconImage(img, id, dithering, userColors, disableTransparency);
    }

    /**
     * Method to process a launcher icon image. Parameters function the same as
     * {@link #processImage(BufferedImage, String, Dithering, int[], boolean)}.
     */
    public Resource processIconImage(BufferedImage img, String id, Dithering dithering, int[] userColors, boolean disableTransparency)
    throws Exception
    {
        // Check for image being too large.
        if (img.getWidth() > mDevice.getLauncherIcon().getWidth()
                || img.getHeight() > mDevice.getLauncherIcon().getHeight())
        {
            throw new Exception("The specified icon is larger than the allowed icon size for " + mDevice.getId());
        }

        // Calculate padding
        int xPadding = mDevice.getLauncherIcon().getWidth() - img.getWidth();
        // Odd padding puts the extra pixel on the right or bottom; e.g. xPadding 5 gives 2 on the
        // left and 3 on the right.
        int leftPadding = (int) (xPadding / 2.0);

        int yPadding = mDevice.getLauncherIcon().getHeight() - img.getHeight();
        int topPadding = (int) (yPadding / 2.0);

        // Create a padded img.
        BufferedImage paddedImg = new BufferedImage(img.getWidth() + xPadding,
                img.getHeight() + yPadding,
                BufferedImage.TYPE_INT_ARGB);

        // Clear img and add padding
        Graphics gfx = paddedImg.getGraphics();
        // Colour 0 with alpha enabled is fully transparent. Padding pixels therefore map to the
        // transparent index, or make processImage throw when transparency is disabled.
        gfx.setColor(new Color(0x0, true));
        gfx.fillRect(0, 0, paddedImg.getWidth(), paddedImg.getHeight());
        gfx.drawImage(img, leftPadding, topPadding, null);
        gfx.dispose();

        return processImage(paddedImg, id, dithering, userColors, disableTransparency);
    }

    /**
     * Older layout with no imageSize int, a short palette count written only when there is a
     * palette, and a trailing short of height * bytesPerLine. Pixels are packed lowest bit first.
     */
    @Deprecated
    private byte[] convert1BitImageToByteArray(int width, int height, int realWidth, int realHeight,
            PaletteMap[] palette, int[][] pixels)
    throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(baos);

        // For example, a width of 10 needs 2 bytes per line.
        int bytesPerLine = (int) Math.ceil(width / 8.0);

        // Write the header.
        dataOut.writeInt(202501726);                                                            // imageType
        dataOut.writeShort(realWidth);                                                          // realWidth
        dataOut.writeShort(realHeight);                                                         // realHeight
        dataOut.writeShort(width);                                                              // width
        dataOut.writeShort(height);                                                             // height
        dataOut.writeShort(bytesPerLine);                                                       // rowstride
        dataOut.writeByte(1);                                                                   // bpp
        if (palette != null && palette.length != 0)
        {
            dataOut.writeShort(palette.length);
            dataOut.write(paletteToTransform(palette));
        }
        else
        {
            dataOut.writeShort(0);
        }
        dataOut.writeShort(height * bytesPerLine);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x += 8)
            {
                int value = pixels[y][x] & 0x01;
                if (x + 1 < width)
                {
                    value |= (pixels[y][x + 1] << 1) & 0x02;
                }
                if (x + 2 < width)
                {
                    value |= (pixels[y][x + 2] << 2) & 0x04;
                }
                if (x + 3 < width)
                {
                    value |= (pixels[y][x + 3] << 3) & 0x08;
                }
                if (x + 4 < width)
                {
                    value |= (pixels[y][x + 4] << 4) & 0x10;
                }
                if (x + 5 < width)
                {
                    value |= (pixels[y][x + 5] << 5) & 0x20;
                }
                if (x + 6 < width)
                {
                    value |= (pixels[y][x + 6] << 6) & 0x40;
                }
                if (x + 7 < width)
                {
                    value |= (pixels[y][x + 7] << 7) & 0x80;
                }
                dataOut.writeByte(value);
            }
        }

        return baos.toByteArray();
    }

    @Deprecated
    private byte[] convert2BitImageToByteArray(int width, int height, int realWidth, int realHeight,
            PaletteMap[] palette, int[][] pixels)
    throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(baos);

        // For example, a width of 10 needs 3 bytes per line.
        int bytesPerLine = (int) Math.ceil(width / 4.0);

        // Write the header.
        dataOut.writeInt(202501726);                                                            // imageType
        dataOut.writeShort(realWidth);                                                          // realWidth
        dataOut.writeShort(realHeight);                                                         // realHeight
        dataOut.writeShort(width);                                                              // width
        dataOut.writeShort(height);                                                             // height
        dataOut.writeShort(bytesPerLine);                                                       // rowstride
        dataOut.writeByte(2);                                                                   // bpp
        if (palette != null && palette.length != 0)
        {
            dataOut.writeShort(palette.length);
            dataOut.write(paletteToTransform(palette));
        }
        else
        {
            dataOut.writeShort(0);
        }
        dataOut.writeShort(height * bytesPerLine);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x += 4)
            {
                int value = pixels[y][x] & 0x03;
                if (x + 1 < width)
                {
                    value |= (pixels[y][x + 1] << 2) & 0x0C;
                }
                if (x + 2 < width)
                {
                    value |= (pixels[y][x + 2] << 4) & 0x30;
                }
                if (x + 3 < width)
                {
                    value |= (pixels[y][x + 3] << 6) & 0xC0;
                }
                dataOut.writeByte(value);
            }
        }

        return baos.toByteArray();
    }

    @Deprecated
    private byte[] convert4BitImageToByteArray(int width, int height, int realWidth, int realHeight,
            PaletteMap[] palette, int[][] pixels)
    throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(baos);

        // For example, a width of 10 needs 5 bytes per line.
        int bytesPerLine = (int) Math.ceil(width / 2.0);

        // Write the header.
        dataOut.writeInt(202501726);                                                            // imageType
        dataOut.writeShort(realWidth);                                                          // realWidth
        dataOut.writeShort(realHeight);                                                         // realHeight
        dataOut.writeShort(width);                                                              // width
        dataOut.writeShort(height);                                                             // height
        dataOut.writeShort(bytesPerLine);                                                       // rowstride
        dataOut.writeByte(4);                                                                   // bpp
        if (palette != null && palette.length != 0)
        {
            dataOut.writeShort(palette.length);
            dataOut.write(paletteToTransform(palette));
        }
        else
        {
            dataOut.writeShort(0);
        }
        dataOut.writeShort(height * bytesPerLine);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x += 2)
            {
                int value = pixels[y][x] & 0x0F;
                if (x + 1 < width)
                {
                    value |= (pixels[y][x + 1] << 4) & 0xF0;
                }
                dataOut.writeByte(value);
            }
        }

        return baos.toByteArray();
    }

    @Deprecated
    private byte[] convert8BitImageToByteArray(int width, int height, int realWidth, int realHeight,
            PaletteMap[] palette, int[][] pixels)
    throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(baos);

        int bytesPerLine = width;

        // Write the header.
        dataOut.writeInt(202501726);                                                            // imageType
        dataOut.writeShort(realWidth);                                                          // realWidth
        dataOut.writeShort(realHeight);                                                         // realHeight
        dataOut.writeShort(width);                                                              // width
        dataOut.writeShort(height);                                                             // height
        dataOut.writeShort(bytesPerLine);                                                       // rowstride
        dataOut.writeByte(8);                                                                   // bpp
        if (palette != null && palette.length != 0)
        {
            dataOut.writeShort(palette.length);
            dataOut.write(paletteToTransform(palette));
        }
        else
        {
            dataOut.writeShort(0);
        }
        dataOut.writeShort(height * bytesPerLine);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int value = pixels[y][x] & 0xFF;
                dataOut.writeByte(value);
            }
        }

        return baos.toByteArray();
    }

    /**
     * Converts an int array of colours indexed into a palette into a COLOR_RGB ({@link Color#getRGB()})
     * palettized image byte array.
     *
     * @param bpp Bits per pixel.
     * @param realWidth Image width.
     * @param realHeight Image height.
     * @param palette Palette transform to write, or null for none.
     * @param pixels Array of indices representing pixels in a palette.
     * @return
     * @throws IOException IOException
     */
    private byte[] convertBitImageToByteArray(int bpp, int realWidth, int realHeight, PaletteMap[] palette, int[][] pixels)
    throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(baos);

        int height = pixels.length;
        // width is the padded width, and an array with no rows throws here.
        int width = pixels[0].length;

        // For example, width 12 at 4 bpp gives 6 bytes, and width 12 at 1 bpp gives ceil(1.5) = 2
        // bytes.
        int bytesPerLine = (int) Math.ceil(width / (8.0 / bpp));

        int paletteCount = (palette != null ? palette.length : 0);

        // Write the header.
        dataOut.writeInt(202501726);                                                            // imageType
        // 13 counts the header bytes after this field: five shorts, the bpp byte and the
        // paletteCount short. Each palette entry adds 4 bytes. For example, 12x10 at 4 bpp with no
        // palette gives 60 + 13 = 73.
        dataOut.writeInt((height*bytesPerLine) + 13 + (paletteCount*4));                     // imageSize
        dataOut.writeShort(realWidth);                                                          // realWidth
        dataOut.writeShort(realHeight);                                                         // realHeight
        dataOut.writeShort(width);                                                              // width
        dataOut.writeShort(height);                                                             // height
        dataOut.writeShort(bytesPerLine);                                                       // rowstride
        dataOut.writeByte(bpp);                                                                 // bpp
        dataOut.writeShort(paletteCount);                                                       // paletteCount
        if (paletteCount != 0)
        {
            dataOut.write(paletteToTransform(palette));                                         // palette[paletteCount]
        }

        // The low bpp bits are set; e.g. bpp 4 gives 0xF.
        int mask = 0;
        for (int i = 0; i < bpp; i++)
        {
            mask |= (1 << i);
        }

        for (int y = 0; y < height; y++)
        {
            // Each byte holds 8/bpp pixels, with the leftmost pixel in the lowest bits. For
            // example, at 2 bpp the indices 1, 2, 3, 0 pack to 1 | 2<<2 | 3<<4 = 0x39.
            for (int x = 0; x < width; x += (8/bpp))
            {
                int value = 0;
                for (int j = 0; j < (8/bpp); j++)
                {
                    // Because width is a multiple of 4, this guard only skips pixels at 1 bpp.
                    if (x+j < width)
                    {
                    value |= (pixels[y][x + j] << (j*bpp)) & (mask << (j*bpp));
                    }
                }
                dataOut.writeByte(value);
            }
        }

        return baos.toByteArray();
    }

    /**
     * Writes the device palette index of each {@link PaletteMap} to a byte array.
     *
     * @param palette Array of {@link PaletteMap} to be written out to an array.
     * @return
     * @throws IOException IOException
     */
    private byte[] paletteToTransform(PaletteMap[] palette) throws IOException {
        // DataOutputStream writes one big-endian 4-byte int per entry, the device index, or -1 for
        // the transparent entry.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(baos);

        for (PaletteMap color : palette)
        {
            dataOut.writeInt(color.getIndex());
        }

        return baos.toByteArray();
    }
}
