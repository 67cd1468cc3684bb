package com.garmin.connectiq.common.video;

import com.garmin.connectiq.common.video.compressor.Configuration;
import com.garmin.connectiq.common.video.compressor.FrameCompressor;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class PalleteGenerator {

  // Find the smallest count cutoff that leaves at most 256 colors
  // with a count greater than the cutoff.
  private static int findRepeatCutoff(int[] pallete){
    int cutoff = 0;
    int colors_used = 257;

    while (colors_used > 256){
      cutoff++;
      colors_used = 0;
      // count how many colors have counts greater than the cutoff.
      for (int i = 0; i < (1<<16); i++){
        if (pallete[i] > cutoff){
          colors_used++;
        }
      }
    }
    return cutoff;
  }

  static Map<Integer, Map<Integer, Integer>> generatePalleteRGB222(){
    Map<Integer, Map<Integer, Integer>> palletes = new HashMap<Integer, Map<Integer, Integer>>();
    Map<Integer, Integer> pallete = new HashMap<Integer, Integer>();

    for (int r = 0; r < 4; r++){
      for (int g = 0; g < 4; g++){
        for (int b = 0; b < 4; b++){
          // The byte is packed as rrggbb in the low six bits.
          int colorByte = b;
          colorByte |= (g<<2);
          colorByte |= (r<<4);

          // Each 2-bit channel goes into the top two bits of its RGB565 field. For example,
          // r=g=b=3 gives byte 0x3F and color 0xC618.
          int colorRGB16 = (b<<3);
          colorRGB16 |= (g<<9);
          colorRGB16 |= (r<<14);

          pallete.put(colorByte, colorRGB16);
        }
      }
    }

    // Key 0xFF lies outside the 0x00–0x3F range the loops produce, so this adds a 65th entry
    // rather than replacing one.
    pallete.put(0xFF, 0xFF);

    palletes.put(0, pallete);
    return palletes;
  }

  static Map<Integer, Map<Integer, Integer>> generatePaletteY1(){
    Map<Integer, Map<Integer, Integer>> palettes = new HashMap<Integer, Map<Integer, Integer>>();
    Map<Integer, Integer> palette = new HashMap<Integer, Integer>();

    palette.put(0, 0);
    palette.put(1, 255);

    palettes.put(0, palette);
    return palettes;
  }

  static Map<Integer, Map<Integer, Integer>> generatePalleteRGB332(){
    Map<Integer, Map<Integer, Integer>> palletes = new HashMap<Integer, Map<Integer, Integer>>();
    Map<Integer, Integer> pallete = new HashMap<Integer, Integer>();

    for (int r = 0; r < 8; r++){
      for (int g = 0; g < 8; g++){
        for (int b = 0; b < 4; b++){
          // The byte is packed as rrrgggbb, using 3 bits of red, 3 of green and 2 of blue.
          int colorByte = b;
          colorByte |= (g<<2);
          colorByte |= (r<<5);

          // Each channel goes into the top bits of its RGB565 field. For example, r=7, g=7, b=3
          // gives byte 0xFF and color 0xE718.
          int colorRGB16 = (b<<3);
          colorRGB16 |= (g<<8);
          colorRGB16 |= (r<<13);

          pallete.put(colorByte, colorRGB16);
        }
      }
    }

    // This overwrites the value the loops computed for key 0xE3 (r=7, g=0, b=3), which would
    // otherwise be 0xE018.
    pallete.put(0xE3, 0xFF);

    palletes.put(0, pallete);
    return palletes;
  }

  /**
   * Returns a map from the frame index where a palette takes effect to that palette. Any
   * exception, including an empty frame list, makes it return null.
   */
  static Map<Integer, Map<Integer, Integer>> generatePalletes(Configuration config, ArrayList<BufferedImage> videoFrames, int frameCount){
    Map<Integer, Map<Integer, Integer>> palletes = new HashMap<Integer, Map<Integer, Integer>>();
    try {
      int imageBufferSize = 25;
      List<BufferedImage> imageBuffer = new ArrayList<BufferedImage>();
      int frames = 0;
      int videoFrameIndex = 0;

      // Initialize the image buffer.
      while (imageBuffer.size() < imageBufferSize && videoFrameIndex < frameCount){
        imageBuffer.add(videoFrames.get(videoFrameIndex++));
      }

      Map<Integer, Integer> initialPallete = PalleteGenerator.getPalleteFromFrames(config, 0, imageBuffer);

      if (initialPallete == null){
        return null;
      }

      palletes.put(0, initialPallete);

      int count = 0;
      int currentPallete = 0;
      int distanceFromPallete = 0;
      int palleteDistanceCutoff = config.getPalleteDistanceCutoff();

      BufferedImage image = imageBuffer.get(0);

      if (config.outputDebugImages()){
        System.out.println("");
      }

      while (image != null){
        if (config.outputDebugImages()){
          String anim = "|/-\\";
          System.out.print("|");
          // Scale the progress meter to a fixed 40 characters wide
          for (int i = 0; (40 * frames / frameCount) > i; i++){
            System.out.print("*");
          }
          System.out.print(anim.charAt(frames % anim.length()));
          for (int i = 0; (40 - 40*frames/frameCount) > i; i++){
            System.out.print(" ");
          }
          System.out.print("|\r");
        }

        // Frame 0 always uses the palette built from the first buffer, so the first comparison is
        // against that palette.
        distanceFromPallete = PalleteGenerator.getImageDistanceFromPallete(image, new HashSet<Integer>(palletes.get(currentPallete).values()));

        if (distanceFromPallete > palleteDistanceCutoff && imageBuffer.size() > 0){
          int prevPalleteDistance = distanceFromPallete;
          // The new palette is built from the buffer, whose head is the current frame plus up to
          // 24 following frames.
          Map<Integer, Integer> newPallete = PalleteGenerator.getPalleteFromFrames(config, count, imageBuffer);

          if (newPallete == null){
            throw new RuntimeException("Failed to generate new pallete!");
          }

          int newPalleteDistance = PalleteGenerator.getImageDistanceFromPallete(image, new HashSet<Integer>(newPallete.values()));

          if (newPalleteDistance < prevPalleteDistance){
            // A new pallete has been generated. Reset our tracking data.
            palleteDistanceCutoff = config.getPalleteDistanceCutoff();
            // This is keyed by the frame index so that a decoder can switch palettes at that
            // frame.
            palletes.put(count, newPallete);
            currentPallete = count;
          } else {
            // Increase the distance cutoff so we don't 
            // just keep generating new palletes if 
            // there is an especially difficult image
            // in the video.
            palleteDistanceCutoff = prevPalleteDistance;
          }
        }

        count++;

        if (imageBuffer.size() == 0){
          break;
        }

        // Remove the frame we've just processed.
        imageBuffer.remove(0);

        // Refill the image buffer
        while (imageBuffer.size() < imageBufferSize && videoFrameIndex < frameCount){
          imageBuffer.add(videoFrames.get(videoFrameIndex++));
        }

        if (imageBuffer.size() == 0){
          break;
        }
        image = imageBuffer.get(0);

        frames++;
      }
      if (config.outputDebugImages()){
        System.out.print("|");
        for (int i = 0; i <= 40; i++){
          System.out.print("*");
        }
        System.out.println("|");
      }
    } catch (Exception e){
      e.printStackTrace();
      return null;
    }
    return palletes;
  }

  /**
   * Returns null for an empty set. On a tie in distance, the first color in the set's iteration
   * order wins.
   */
  private static Integer getNearestColor(int colorInt, Set<Integer> palleteColors){
    int nearestColor = 0;
    int minColorDistance = Integer.MAX_VALUE;

    if (palleteColors == null || palleteColors.isEmpty()) {
      return null;
    }
    for (Integer color : palleteColors){
      int colorDistance = PalleteGenerator.getColorDistance(colorInt, color);
      if (colorDistance < minColorDistance){
        nearestColor = color;
        minColorDistance = colorDistance;
      }
    }
    return nearestColor;
  }

  private static int getColorDistance(int colorInt, int color){
    // Squared distance between two RGB565 colors.
    int b1 = colorInt & 0x1F;
    int g1 = (colorInt >> 5) & 0x3F;
    int r1 = (colorInt >> 11) & 0x1F;

    int b2 = color & 0x1F;
    int g2 = (color >> 5) & 0x3F;
    int r2 = (color >> 11) & 0x1F;

    int distance = (b1-b2)*(b1-b2) + (r1-r2)*(r1-r2) + (g1-g2)*(g1-g2);

    return distance;
  }

  /**
   * Sums the squared distance to the nearest palette color, counting only pixels whose exact
   * 16-bit color is absent from the palette. An exact match adds 0.
   */
  private static int getImageDistanceFromPallete(BufferedImage image, Set<Integer> palleteColors) {
    int height = image.getHeight();
    int width = image.getWidth();


    // Sample every pixel in our image and compare with the current pallete.
    int distance = 0;

    for (int x = 0; x < width; x++){
      for (int y = 0; y < height; y++){
        Color color = new Color(image.getRGB(x, y));
        int color16 = color.getRgbSingle16();

        if (!palleteColors.contains(color16)){
          // This color isn't in our pallete. It's unmapped.
          int nearestColor = PalleteGenerator.getNearestColor(color16, palleteColors);
          distance += PalleteGenerator.getColorDistance(color16, nearestColor);
        }
      }
    }

    return distance;
  }

  /**
   * Counts colors across the first lookahead frames in the buffer, or fewer if the buffer is
   * shorter. The compressor is sized from the first frame, so all frames are assumed to share its
   * size. Any exception yields null.
   */
  private static Map<Integer, Integer> getPalleteFromFrames(Configuration config, int startFrameNumber, List<BufferedImage> imageBuffer){
    try {
      // get pallete from the next N frames
      final int initialPalleteFrames = config.getPalleteLookaheadFrames(); 
      int[] colorCounts = new int[1<<16];

      BufferedImage image = imageBuffer.get(0);
      FrameCompressor compressor = new FrameCompressor(image.getWidth(), image.getHeight(), config);

      int count = 0;

      while (image != null && count < initialPalleteFrames){
        compressor.getFrameColors(image, null, colorCounts);
        count++;

        if (imageBuffer.size() == 0 || imageBuffer.size() <= count){
          break;
        }

        // Grab the next frame and loop again
        image = imageBuffer.get(count);
      }

      // Count used colors in pallete
      int colors_used = 0;
      for (int i = 0; i < (1<<16); i++){
        if (colorCounts[i] > 0){
          colors_used++;
        }
      }

      int start_cutoff = 0;

      // With 256 or fewer distinct colors, the cutoff stays 0 and every used color qualifies.
      if (colors_used > 256){
        // Raise the cutoff so that at most 256 colors remain above it.
        start_cutoff = PalleteGenerator.findRepeatCutoff(colorCounts);
      }

      // color_key, color
      Map<Integer, Integer> colorMap = PalleteGenerator.generateColorMap(start_cutoff, colorCounts, config);

      // Just in case
      PalleteGenerator.checkForDuplicateColors(new ArrayList<Integer>(colorMap.values()));

      return colorMap;
    } catch (Exception e){
      e.printStackTrace();
    }
    return null;
  }

  private static void checkColorKeys(ArrayList<Integer> colorKeys){
    for (Integer colorKey : colorKeys){
      if (colorKey > 255){
        throw new RuntimeException("Color key exceeds size of byte! (Got " + colorKey + " )");
      }
    }
  }

  private static void checkForDuplicateColors(ArrayList<Integer> arrayList) {
    int[] palleteCount = new int[1<<16];

    for (Integer color : arrayList){
      palleteCount[color] ++;
    }

    for (int i = 0; i < (1<<16); i++){
      if (palleteCount[i] > 1){
        throw new RuntimeException("Pallete has duplicate color: " + i + " with count: " + palleteCount[i]);
      }
    }
  }

  /**
   * Returns a map from color key to RGB565 color. Keys must stay at or below 255 and colors must
   * be unique, as the checks at the end enforce.
   */
  private static Map<Integer, Integer> generateColorMap(int start_cutoff, int[] colorCounts, Configuration config){
    int cutoff = start_cutoff;
    // color_key, color
    Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
    Map<Integer, Integer> inverseColorMap = new HashMap<Integer, Integer>();
    int colorKey = 0;
    int prevColorCount = -1;
    int addedColorCount = -1;

    // The TreeMap orders entries by color value. The stable sort followed by a reverse then gives
    // highest count first, with ties in descending color value.
    TreeMap<Integer, Integer> sortedPalleteMap = new TreeMap<Integer, Integer>();
    for (int i = 0; i < (1<<16); i++){
      sortedPalleteMap.put(i, colorCounts[i]);
    }

    List<Map.Entry<Integer, Integer>> sortedPallete = new ArrayList<Map.Entry<Integer, Integer>>(sortedPalleteMap.entrySet());

    // Sort by color frequency, highest frequency first.
    sortedPallete.sort(Map.Entry.comparingByValue());
    Collections.reverse(sortedPallete);

    while (colorMap.isEmpty() && 
        addedColorCount != 0){
      // If we were unable to generate a pallete
      // and we were able to add more colors to the
      // previous pallete then try again at a higher cutoff.

      prevColorCount = colorMap.size();
      colorKey = 0;
      colorMap.clear();
      inverseColorMap.clear();

      // Pin 0 to black
      inverseColorMap.put(0, colorKey);
      colorMap.put(colorKey, 0);
      colorKey+=1;

      // Pin to max
      inverseColorMap.put(65535, colorKey);
      colorMap.put(colorKey, 65535);
      colorKey+=1;

      // Pin near-white
      inverseColorMap.put(65503, colorKey);
      colorMap.put(colorKey, 65503);
      colorKey+=1;

      colorKey = addVarietyOfColors(colorMap, inverseColorMap, sortedPallete, 1, colorKey, 0, config);
      prevColorCount = colorMap.size();

      // generate initial pallete colors
      // we're essentially going to perform a single
      // integer pass here.
      for (Map.Entry<Integer, Integer> i : sortedPallete){
        // The list is sorted by count, so the first zero count means no later color was used.
        if (i.getValue() == 0){
          break;
        }
        int color = i.getKey();

        if (colorMap.size() >= config.getPalleteSizeLimit()){
          // We've maxed out our pallete and it is time for 
          // more aggressive compression.
          // Raise the cutoff
          addedColorCount = colorMap.size() - prevColorCount;
          colorMap.clear();
          inverseColorMap.clear();
          cutoff += 1;
          break;
        }
        if (colorCounts[color] > cutoff && !inverseColorMap.containsKey(color)){
          if (inverseColorMap.isEmpty()){
            inverseColorMap.put(color, colorKey);
            colorMap.put(colorKey, color);
            colorKey += 1;
            continue;
          }
          Integer nearestColor = FrameCompressor.getNearestColor(color, inverseColorMap);
          int distance = FrameCompressor.getColorDistance(color, nearestColor);

          // The threshold is compared against the squared distance, so colors at distance 2 or
          // less from an existing entry are treated as duplicates.
          if (distance > 2){
            // only add the color to the pallete if it's unique
            // enough compared to colors already in the pallete.
            inverseColorMap.put(color, colorKey);
            colorMap.put(colorKey, color);
            colorKey+=1;
          }
        }
      }
    }

    if (colorMap.size() == 0){
      // that didn't work. Try again with a much more simple algorithm
      colorKey = 0;
      inverseColorMap.clear();

      // Pin 0 to black
      inverseColorMap.put(0, colorKey);
      colorMap.put(colorKey, 0);
      colorKey+=1;

      // Pin to max
      inverseColorMap.put(65535, colorKey);
      colorMap.put(colorKey, 65535);
      colorKey+=1;

      // Pin near-white
      inverseColorMap.put(65503, colorKey);
      colorMap.put(colorKey, 65503);
      colorKey+=1;

      colorKey = addVarietyOfColors(colorMap, inverseColorMap, sortedPallete, 1, colorKey, 0, config);
    }

    if (colorMap.size() < config.getPalleteSizeLimit()){
      prevColorCount = -1;
      // We didn't fill the pallete on the last round.
      // For more complex images fill up the pallete
      // with colors we did not use as frequently.
      while (colorMap.size() > prevColorCount){
        // If we were able to generate a pallete
        // and we were able to add more colors to the
        // previous pallete then try again at a lower cutoff.
        cutoff -= 1;
        prevColorCount = colorMap.size();

        for (Map.Entry<Integer, Integer> i : sortedPallete){
          if (i.getValue() == 0){
            break;
          }
          int color = i.getKey();

          if (colorMap.size() == config.getPalleteSizeLimit()){
            // We've maxed out our pallete.
            break;
          }

          if (colorCounts[color] > cutoff && !inverseColorMap.containsKey(color)){
            inverseColorMap.put(color, colorKey);
            colorMap.put(colorKey, color);
            colorKey+=1;
          }
        }
      }
    }

    // Just in case
    PalleteGenerator.checkColorKeys(new ArrayList<Integer>(colorMap.keySet()));
    PalleteGenerator.checkForDuplicateColors(new ArrayList<Integer>(colorMap.values()));

    // Just in case
    PalleteGenerator.checkColorKeys(new ArrayList<Integer>(colorMap.keySet()));
    PalleteGenerator.checkForDuplicateColors(new ArrayList<Integer>(colorMap.values()));

    return colorMap;
  }

  /**
   * Runs up to five sampling passes, each with a higher frequency and distance argument, but only
   * while fewer than half the palette keys are used.
   */
  private static int addVarietyOfColors(Map<Integer, Integer> colorMap, Map<Integer, Integer> inverseColorMap, List<Map.Entry<Integer, Integer>> sortedPallete, int minFrequency, int origColorKey, int minDistance, Configuration config) {
    int colorKey = origColorKey;
    if (colorKey < config.getPalleteSizeLimit() / 2) {
      // Ensure we're able to at least support some variety by taking the most
      // frequently occurring colors in the image.
      colorKey = PalleteGenerator.addColorsToPalleteFromImage(colorMap, inverseColorMap, sortedPallete, 1, colorKey, 0);
    }
    if (colorKey < config.getPalleteSizeLimit() / 2) {
      // Ensure we're able to at least support some variety by taking the most
      // frequently occurring colors in the image.
      colorKey = PalleteGenerator.addColorsToPalleteFromImage(colorMap, inverseColorMap, sortedPallete, 5, colorKey, 2);
    }
    if (colorKey < config.getPalleteSizeLimit() / 2) {
      // Ensure we're able to at least support some variety by taking the most
      // frequently occurring colors in the image.
      colorKey = PalleteGenerator.addColorsToPalleteFromImage(colorMap, inverseColorMap, sortedPallete, 10, colorKey, 3);
    }
    if (colorKey < config.getPalleteSizeLimit() / 2) {
      // Ensure we're able to at least support some variety by taking the most
      // frequently occurring colors in the image.
      colorKey = PalleteGenerator.addColorsToPalleteFromImage(colorMap, inverseColorMap, sortedPallete, 15, colorKey, 6);
    }
    if (colorKey < config.getPalleteSizeLimit() / 2) {
      // Ensure we're able to at least support some variety by taking the most
      // frequently occurring colors in the image.
      colorKey = PalleteGenerator.addColorsToPalleteFromImage(colorMap, inverseColorMap, sortedPallete, 20, colorKey, 9);
    }
    return colorKey;
  }

  /**
   * Samples channel values 0, 128 and 256, clamped to 255, giving 3³ = 27 points. For each point
   * it adds at most one image color, so at most 27 new keys result.
   */
  private static int addColorsToPalleteFromImage(Map<Integer, Integer> colorMap, Map<Integer, Integer> inverseColorMap, List<Map.Entry<Integer, Integer>> sortedPallete, int minFrequency, int colorKey, int minDistance){
    int newColorKey = colorKey;
    // Sample the color cube
    // Add up to 27 colors, one image color nearest each sample point.
    for (int r = 0; r < 257; r+=128){
      for (int g = 0; g < 257; g+=128){
        for (int b = 0; b < 257; b+=128){
          int r2 = r;
          int g2 = g;
          int b2 = b; 

          if (r2 > 255){
            r2 = 255;
          }
          if (g2 > 255){
            g2 = 255;
          }
          if (b2 > 255){
            b2 = 255;
          }

          Color color = new Color();
          color.setColorRgb(r2, g2, b2);
          int rgb16color = color.getRgbSingle16();
          int nearestColor = 0;
          int minColorDistance = Integer.MAX_VALUE;
          int minColorDistanceFreq = 0;

          for (Map.Entry<Integer, Integer> i : sortedPallete){
            if (i.getValue() < minFrequency){
              // Skip colors rarer than the minimum frequency.
              continue;
            }

            int imageColor = i.getKey();
            int colorDistance = FrameCompressor.getColorDistance(rgb16color, imageColor);

            if (minDistance > 0 && colorDistance < minDistance){
              // Skip colors closer to the sample point
              // than the minimum distance.
              continue;
            }

            // Find the most frequently used nearest color.
            if (colorDistance < minColorDistance){
              nearestColor = imageColor;
              minColorDistance = colorDistance;
              minColorDistanceFreq = i.getValue();
            }

            // Greedy choose the most frequent color over the nearest color
            if (colorDistance == minColorDistance &&
                i.getValue() > minColorDistanceFreq){
              nearestColor =  imageColor;
              minColorDistance = colorDistance;
              minColorDistanceFreq = i.getValue();
            }

          }

          // If no candidate passed the filters, nearestColor stays 0. Callers have already pinned
          // black, so nothing is added in that case.
          if (inverseColorMap.get(nearestColor) == null){
            inverseColorMap.put(nearestColor, newColorKey);
            colorMap.put(newColorKey, nearestColor);
            newColorKey += 1;
          }

        }
      }
    }

    return newColorKey;
  }
}
