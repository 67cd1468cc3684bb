/*
 * Parses a line-based text font descriptor and cuts single glyph images out of the page images it
 * names. The read method turns each line into a key/value table through readLine, then passes that
 * table to a parser chosen by the line's first token. Those parsers fill the face, size, line
 * height, page images, glyph table and character range. The "common" line must come before any
 * "page" line, because it creates the page array, and "chars" must come before any "char" line,
 * because it creates the glyph table. After that, getGlyph crops glyphs out of the loaded pages.
 */
package com.garmin.monkeybrains.resourcecompiler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class BMFont {

    /**
     * Holds where a glyph sits in its page image and how far down it is drawn. Every listed key
     * must be present, since a missing one makes Integer.parseInt throw NumberFormatException.
     */
    static class BMGlyph {
        public int x, y, width, height;
        public int xoffset, yoffset;
        public int page;

        public BMGlyph(Hashtable<String, String> aKeys) {
            x = Integer.parseInt(aKeys.get("x"));
            y = Integer.parseInt(aKeys.get("y"));
            width = Integer.parseInt(aKeys.get("width"));
            height = Integer.parseInt(aKeys.get("height"));
            xoffset = Integer.parseInt(aKeys.get("xoffset"));
            yoffset = Integer.parseInt(aKeys.get("yoffset"));
            page = Integer.parseInt(aKeys.get("page"));
        }
    }

    private String mFace;
    private int mSize;
    private int mLineHeight;
    private int mMinChar;
    private int mMaxChar;
    private BufferedImage[] mGlyphImages;
    private Hashtable<Integer, BMGlyph> mGlyphs;

    /**
     * Returns null for any id that no "char" line defined.
     */
    public BufferedImage getGlyph(int aIndex) {
        BMGlyph glyph = mGlyphs.get(new Integer(aIndex));
        if (glyph == null) {
            return null;
        }
        // The image is glyph.width wide (at least 1, as BufferedImage rejects a width of 0, so a
        // zero-width glyph such as a space is a blank column) and a full line tall, and the glyph
        // is drawn down by yoffset, so every glyph from this font shares one baseline and one
        // height. xoffset is not applied.
        BufferedImage image = new BufferedImage(Math.max(glyph.width, 1), mLineHeight, BufferedImage.TYPE_INT_ARGB);

        BufferedImage page = mGlyphImages[glyph.page];
        // Dest corners
        int x1 = 0;
        int y1 = 0 + glyph.yoffset;
        int x2 = x1 + glyph.width;
        int y2 = y1 + glyph.height;
        // Source corners
        int x3 = glyph.x;
        int y3 = glyph.y;
        int x4 = x3 + glyph.width;
        int y4 = y3 + glyph.height;

        // The source and destination rectangles are the same size, so pixels are copied without
        // scaling onto a transparent background. For example, x=10, y=20, width=5, height=8 and
        // yoffset=3 copies page pixels (10,20)-(15,28) to (0,3)-(5,11).
        image.getGraphics().drawImage(page, x1, y1, x2, y2, x3, y3, x4, y4,
                new Color(0, 0, 0, 0), null);
        return image;
    }

    public int getLineHeight() {
        return mLineHeight;
    }

    public int getMinChar() {
        return mMinChar;
    }

    public int getMaxChar() {
        return mMaxChar;
    }

    public String getFace() {
        return mFace;
    }

    public int getPointSize() {
        return mSize;
    }

    private void parseInfo(Hashtable<String, String> aKeys) {
        mFace = aKeys.get("face");
        mSize = Integer.parseInt(aKeys.get("size"));
    }

    private void parseCommon(Hashtable<String, String> aKeys) {
        mLineHeight = Integer.parseInt(aKeys.get("lineHeight"));
        // Page ids read later index this array, so they must fall below this count.
        int pages = Integer.parseInt(aKeys.get("pages"));
        mGlyphImages = new BufferedImage[pages];
    }

    private void parsePage(Hashtable<String, String> aKeys, File aParent)
            throws IOException {
        int id = Integer.parseInt(aKeys.get("id"));
        File file = new File(aParent, aKeys.get("file"));
        // A page file that is not found leaves its slot null.
        if (file.isFile()) {
            mGlyphImages[id] = ImageIO.read(file);
        }
    }

    private void parseChars(Hashtable<String, String> aKeys) {
        int count = Integer.parseInt(aKeys.get("count"));
        mGlyphs = new Hashtable<Integer, BMGlyph>(count);
        // Starting the minimum at MAX_VALUE lets the first "char" line set it. Ids 32 and 126, for
        // example, give a range of 32 to 126, while a font with no "char" lines keeps MAX_VALUE
        // here.
        mMinChar = Integer.MAX_VALUE;
        mMaxChar = 0;
    }

    private void parseChar(Hashtable<String, String> aKeys) {
        int id = Integer.parseInt(aKeys.get("id"));
        BMGlyph glyph = new BMGlyph(aKeys);

        if (mMinChar > id)
            mMinChar = id;
        if (mMaxChar < id)
            mMaxChar = id;

        // A repeated id replaces the earlier glyph and leaves the range unchanged.
        mGlyphs.put(new Integer(id), glyph);
    }

    public void read(File aFontFile) throws IOException {
        FileReader fr = new FileReader(aFontFile);
        BufferedReader br = new BufferedReader(fr);

        try {
        Hashtable<String, String> content = readLine(br);
        while (content != null) {
            // Lines with any other operator, including empty lines whose operator is "", are
            // skipped.
            String oper = content.get("operator");
            if (oper.equals("info")) {
                parseInfo(content);
            } else if (oper.equals("common")) {
                parseCommon(content);
            } else if (oper.equals("page")) {
                parsePage(content, aFontFile.getParentFile());
            } else if (oper.equals("chars")) {
                parseChars(content);
            } else if (oper.equals("char")) {
                parseChar(content);
            }

            content = readLine(br);
        }
        } finally {
            // Closing the BufferedReader also closes the FileReader, and the finally block does
            // this even when a parse step throws.
            br.close();
        }
    }

    /**
     * Reads a line from the current reader
     */
    private Hashtable<String, String> readLine(BufferedReader br)
            throws IOException {
        String line = br.readLine();
        if (line == null)
            return null;

        Hashtable<String, String> result = new Hashtable<String, String>();
        // Fields are separated by single spaces outside double quotes and the first token is the
        // operator. For example,
        // 'char id=65 x=3' gives operator "char", id "65" and x "3". Tokens without '=' are
        // dropped.
        String[] content = line.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        result.put("operator", content[0]);

        for (int count = 1; count < content.length; count++) {
            String[] args = content[count].split("=");
            if (args.length > 1)
                result.put(args[0], cleanString(args[1]));
        }

        return result;
    }

    /**
     * Strips every double quote, so a value such as "Sans Bold" that the space split kept whole
     * becomes Sans Bold.
     */
    private String cleanString(String in) {
        in = in.trim();
        in = in.replaceAll("\"", "");

        return in;
    }
}
