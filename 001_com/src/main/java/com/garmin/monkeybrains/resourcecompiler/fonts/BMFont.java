/*
 * Parses a text font descriptor line by line into glyph records and the page images those glyphs
 * are cut from, so that single glyphs can later be rendered as images. read drives the loop:
 * readLine turns each line into an operator plus a key/value map, and the operator decides which
 * parse method updates the shared font state. Line order matters. The common line allocates the
 * page array that page lines fill, the chars line creates the glyph map that char lines fill, and
 * info padding reaches only the char lines read after it.
 */
package com.garmin.monkeybrains.resourcecompiler.fonts;

import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class BMFont {

   /**
    * Non-static inner class, so each glyph uses the enclosing font's line height and page images
    * when it is rendered.
    */
   public class BMGlyph {

      public final int id;
      public final int x, y;
      public final int width, height;
      public final int xoffset, yoffset;
      public final int xadvance;
      public final int page;

      public final int paddingTop, paddingRight, paddingBottom, paddingLeft;

      /**
       * Every listed key must be present and numeric or parseInt throws; padding is read as four
       * comma-separated values in top, right, bottom, left order and is zero when absent.
       */
      public BMGlyph(HashMap<String, String> keys) {
         this.id = Integer.parseInt(keys.get("id"));
         this.x = Integer.parseInt(keys.get("x"));
         this.y = Integer.parseInt(keys.get("y"));
         this.width = Integer.parseInt(keys.get("width"));
         this.height = Integer.parseInt(keys.get("height"));
         this.xoffset = Integer.parseInt(keys.get("xoffset"));
         this.yoffset = Integer.parseInt(keys.get("yoffset"));
         this.xadvance = Integer.parseInt(keys.get("xadvance"));
         this.page = Integer.parseInt(keys.get("page"));

         // Padding
         if (keys.containsKey("padding")) {
            String paddingVal = keys.get("padding");
            String[] paddingVals = paddingVal.split(",");
            this.paddingTop = Integer.parseInt(paddingVals[0]);
            this.paddingRight = Integer.parseInt(paddingVals[1]);
            this.paddingBottom = Integer.parseInt(paddingVals[2]);
            this.paddingLeft = Integer.parseInt(paddingVals[3]);
         }
         else {
            this.paddingTop = 0;
            this.paddingRight = 0;
            this.paddingBottom = 0;
            this.paddingLeft = 0;
         }
      }

      public BufferedImage toImage(ResourceCompilerContext context) {

         // Copy the source image into a new image to be transparency safe, and offset by the padding amount.

         int sx1 = this.x;
         int sy1 = this.y;
         int sx2 = this.x + this.width;
         int sy2 = this.y + this.height;

         // Example: x=10, y=20, width=5, height=7, xoffset=1, yoffset=3, xadvance=7 and padding
         // 1,1,1,1 give source (10,20)-(15,27), destination (2,4)-(7,11) and a 9-pixel-wide image.
         int dx1 = this.paddingLeft + this.xoffset;
         int dy1 = this.paddingTop + this.yoffset;
         int dx2 = dx1 + (sx2 - sx1);
         int dy2 = dy1 + (sy2 - sy1);

         // Height is always the font line height, so bottom padding never changes the image size.
         int resultWidth = this.paddingLeft + this.xadvance + this.paddingRight;
         int resultHeight = mLineHeight;

         // A BufferedImage needs a positive width, so id -1 falls back to its bitmap width while
         // any other glyph gets a one-pixel blank column and a warning.
         if (resultWidth <= 0) {
            if (this.id == -1) {
               resultWidth = this.width;
            }
            else {
               resultWidth = 1;
               context.warning("Character id '" + this.id + "' will not display due to an incompatibility " + "with the graphics system.");
            }
         }

         BufferedImage result = new BufferedImage(resultWidth, resultHeight, BufferedImage.TYPE_INT_ARGB);

         BufferedImage pageImage = mGlyphImages[this.page];

         // Source and destination rectangles have equal size, so the copy is unscaled onto a
         // transparent background.
         result.createGraphics().drawImage(pageImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, new Color(0, 0, 0, 0), null);

         return result;
      }
   }

   private String mFace;
   private String mName;
   private int mSize;
   /**
    * Raw padding string from the info line, copied into each later char line.
    */
   private String mPaddingValues;

   private int mLineHeight;
   private int mBase;

   /**
    * Starts as the base and is replaced by the height of glyph 48, the ASCII digit zero.
    */
   private int mDigitHeight;

   private BufferedImage[] mGlyphImages;
   private TreeMap<Integer, BMGlyph> mGlyphs;

   /**
    * Returns null for an id with no glyph; otherwise builds a fresh image on every call.
    */
   public BufferedImage getGlyph(ResourceCompilerContext context, int index) {

      BMGlyph glyph = mGlyphs.get(index);

      if (glyph == null) {
         return null;
      }

      return glyph.toImage(context);
   }

   public Collection<BMGlyph> getGlyphs() {
      return Collections.unmodifiableCollection(mGlyphs.values());
   }

   public int getLineHeight() {
      return mLineHeight;
   }

   public int getBase() {
      return mBase;
   }

   /**
    * Ids are kept sorted, so the first and last keys are the lowest and highest ids; an empty map
    * throws NoSuchElementException.
    */
   public int getMinChar() {
      return mGlyphs.firstKey().intValue();
   }

   public int getMaxChar() {
      return mGlyphs.lastKey().intValue();
   }

   public String getFace() {
      return mFace;
   }

   public String getName() {
      return mName;
   }

   public int getPointSize() {
      return mSize;
   }

   public int getDigitHeight() {
      return mDigitHeight;
   }


   private void parseInfo(HashMap<String, String> keys) {
      mFace = keys.get("face");
      mSize = Integer.parseInt(keys.get("size"));
      mPaddingValues = keys.get("padding");
   }

   private void parseCommon(HashMap<String, String> keys) {
      mLineHeight = Integer.parseInt(keys.get("lineHeight"));
      mBase = Integer.parseInt(keys.get("base"));
      mDigitHeight = mBase;
      int pages = Integer.parseInt(keys.get("pages"));
      // Page ids outside 0 to pages-1 fail later in parsePage.
      mGlyphImages = new BufferedImage[pages];
   }

   private File parsePage(HashMap<String, String> keys, File parent) throws IOException {
      int id = Integer.parseInt(keys.get("id"));
      // The page name is resolved against the descriptor's folder; a missing file is still
      // returned and listed, but its image slot stays null.
      File file = new File(parent, keys.get("file"));

      if (file.isFile()) {
         mGlyphImages[id] = ImageIO.read(file);
      }

      return file;
   }

   private void parseChars(HashMap<String, String> keys) {
      // Replaces any earlier map, so glyphs read before a chars line are dropped.
      mGlyphs = new TreeMap<Integer, BMGlyph>();
   }

   private void parseChar(HashMap<String, String> keys) {
      // Apply the font-wide padding from the info line to each glyph.
      if (mPaddingValues != null) {
         keys.put("padding", mPaddingValues);
      }

      BMGlyph glyph = new BMGlyph(keys);

      if (glyph.id == 48) {
         mDigitHeight = glyph.height;
      }

      // A later glyph with the same id replaces the earlier one.
      mGlyphs.put(glyph.id, glyph);
   }

   public List<File> read(File fontFile) throws IOException {
      List<File> filesProcessed = new ArrayList<File>();
      BufferedReader br = new BufferedReader(new FileReader(fontFile));

      filesProcessed.add(fontFile);

      // Keeps the text before the first dot, so "small.font.fnt" gives "small".
      mName = fontFile.getName().split("\\.")[0]; // drop the extension of the file.

      try {
      HashMap<String, String> content = readLine(br);

      // Unknown operators are skipped, including blank lines, whose operator is an empty string.
      while (content != null) {
         String oper = content.get("operator");

         if (oper.equals("info")) {
            parseInfo(content);
         }
         else if (oper.equals("common")) {
            parseCommon(content);
         }
         else if (oper.equals("page")) {
            filesProcessed.add(parsePage(content, fontFile.getParentFile()));
         }
         else if (oper.equals("chars")) {
            parseChars(content);
         }
         else if (oper.equals("char")) {
            parseChar(content);
         }

         content = readLine(br);
      }
      } finally {
         // Closes the reader even when a parse step throws.
         br.close();
      }

      // The descriptor comes first, then one entry per page line in file order.
      return filesProcessed;
   }

   private HashMap<String, String> readLine(BufferedReader br) throws IOException {
      String line = br.readLine();

      if (line == null) {
         return null;
      }

      HashMap<String, String> result = new HashMap<String, String>();

      // Splitting on single spaces breaks quoted values apart and leaves empty tokens for runs of
      // spaces; the loop repairs both.
      ArrayList<String> content = new ArrayList<String>(Arrays.asList(line.split(" ")));

      result.put("operator", content.get(0));

      for (int count = 1; count < content.size(); count++) {
         String pair = content.get(count);

         if (pair.isEmpty()) { // This can happen if there are multiple spaces between double quotes.
            // do nothing
         }
         else {
            // A value that itself contains '=' splits into more than two parts and is rejected.
            String[] args = pair.split("=");

            if (args.length != 2) {
               throw new IllegalArgumentException("\"" + content.get(count) + "\" is not a valid key/value pair.");
            }

            // Certain values might be stored as "val_1 val_2" due to naive parsing for spaces, so if we find a quoted
            // value that's unclosed we'll pull that next value into this one.
            int index = args[1].indexOf('"');
            // Example: face="Open Sans" arrives as tokens face="Open and Sans"; the first quote
            // has no partner, so Sans" is removed from the list and appended, giving Open Sans
            // once quotes are stripped.
            if (index != -1) {
               while (args[1].indexOf('"', index + 1) == -1) {
                  args[1] = args[1].concat(" " + content.remove(count + 1));
               }
            }

            // A repeated key overwrites the earlier value.
            result.put(args[0], args[1].trim().replaceAll("\"", ""));
         }
      }

      return result;
   }

}
