/*
 * Checks FontBuilder's command-line run and the resource compiler's BMFont reader against small
 * BMFont text fonts generated into a temporary folder. The font helper draws each font's page
 * image and writes its .fnt description. glyphWidths then opens a produced .monkeyface, checks its
 * header fields and reads back the byte each lookup entry stores. The tests compare those bytes
 * for one-bit and two-bit RLE output, check how a zero-width glyph is read, and check that a
 * missing input stops the run before any file is written.
 */
package com.garmin.monkeybrains;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes name.fnt (BMFont text) and its page name_0.png: glyph i is a white block widths[i]
	 * wide, advancing one pixel more.
	 */
	private File font(String name, int lineHeight, int[] ids, int[] widths) throws Exception {
		// The page is 64 pixels wide; glyphs sit side by side with a one-pixel gap, so the widest
		// font here (8+7+9+10 plus 4 gaps = 38) fits.
		BufferedImage page = new BufferedImage(64, lineHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 64, lineHeight);
		g.setColor(Color.WHITE);
		StringBuilder fnt = new StringBuilder();
		// Only lineHeight varies between fonts; base is two pixels above the bottom, matching the
		// glyph height of lineHeight - 2 and yoffset 1.
		fnt.append("info face=\"Test Face\" size=" + lineHeight + " bold=0 italic=0 charset=\"\" unicode=1 padding=0,0,0,0 spacing=1,1\n");
		fnt.append("common lineHeight=" + lineHeight + " base=" + (lineHeight - 2) + " scaleW=64 scaleH=" + lineHeight + " pages=1 packed=0\n");
		fnt.append("page id=0 file=\"" + name + "_0.png\"\n");
		fnt.append("chars count=" + ids.length + "\n");
		int x = 0;
		for (int i = 0; i < ids.length; i++) {
			g.fillRect(x, 0, widths[i], lineHeight - 2);
			fnt.append("char id=" + ids[i] + " x=" + x + " y=0 width=" + widths[i] + " height=" + (lineHeight - 2)
					+ " xoffset=0 yoffset=1 xadvance=" + (widths[i] + 1) + " page=0 chnl=15\n");
			// Advancing by width + 1 keeps the page layout in step with each glyph's xadvance.
			x += widths[i] + 1;
		}
		g.dispose();
		// The page goes beside the .fnt file under the name its page line gives, so the reader can
		// find it by that relative name.
		ImageIO.write(page, "png", tmp.getRoot().toPath().resolve(name + "_0.png").toFile());
		File file = tmp.newFile(name + ".fnt");
		Files.write(file.toPath(), fnt.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Reads a .monkeyface back: checks its size and header, and returns the width of each glyph in
	 * its lookup table (the missing-glyph box first).
	 */
	private int[] glyphWidths(File face, int glyphAttribute, int lineHeight) throws Exception {
		byte[] bytes = Files.readAllBytes(face.toPath());
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
		// The first field is a fixed value; the next byte is skipped; the attribute byte carries
		// the bit-depth and compression flags.
		assertEquals(36, in.readUnsignedShort());
		in.readUnsignedByte();
		assertEquals(glyphAttribute, in.readUnsignedByte());
		// The stored total length must equal the file's actual byte count.
		assertEquals(bytes.length, in.readInt());
		in.readInt();
		int lookupOffset = in.readInt();
		int dataOffset = in.readInt();
		in.readUnsignedShort();
		assertEquals(lineHeight, in.readUnsignedShort());
		// The lookup table fills the space between the two offsets at four bytes per entry, so
		// five glyphs give 20 bytes.
		int[] widths = new int[(dataOffset - lookupOffset) / 4];
		for (int i = 0; i < widths.length; i++) {
			// Only the last byte of each entry is read; the assertions below expect it to be the
			// glyph's xadvance.
			widths[i] = bytes[lookupOffset + i * 4 + 3] & 0xFF;
		}
		return widths;
	}

	@Test
	public void buildsAMonkeyfacePerFont() throws Exception {
		String small = font("small", 12, new int[] { 48, 65, 66, 67 }, new int[] { 4, 5, 6, 3 }).getPath();
		String big = font("big", 20, new int[] { 48, 49, 50, 55 }, new int[] { 8, 7, 9, 10 }).getPath();

		File mono = tmp.newFolder("mono");
		// Output files are named FNT_ plus the upper-case base name of each input, as the
		// assertions below expect.
		FontBuilder.main(new String[] { "-i", small, big, "-o", mono.getPath(), "-b", "1" });
		// Trace for "small": the box comes first at 6, then ids 48, 65, 66 and 67 with xadvance
		// 4+1, 5+1, 6+1 and 3+1, which gives {6, 5, 6, 7, 4}.
		assertArrayEquals(new int[] { 6, 5, 6, 7, 4 }, glyphWidths(new File(mono, "FNT_SMALL.monkeyface"), 0x00, 12));
		assertArrayEquals(new int[] { 10, 9, 8, 10, 11 }, glyphWidths(new File(mono, "FNT_BIG.monkeyface"), 0x00, 20));

		// 2 bits per pixel (0x04), RLE compressed (0x02)
		File rle = tmp.newFolder("rle");
		FontBuilder.main(new String[] { "-i", small, big, "-o", rle.getPath(), "-b", "2", "-c" });
		// The attribute 0x06 is the two flags above combined, and the lookup bytes are the same as
		// in the one-bit build.
		assertArrayEquals(new int[] { 6, 5, 6, 7, 4 }, glyphWidths(new File(rle, "FNT_SMALL.monkeyface"), 0x06, 12));
		assertArrayEquals(new int[] { 10, 9, 8, 10, 11 }, glyphWidths(new File(rle, "FNT_BIG.monkeyface"), 0x06, 20));
	}

	/** The resource compiler's BMFont gives a zero-width glyph, such as a space, as a blank column. */
	@Test
	public void givesAZeroWidthGlyphAsABlankColumn() throws Exception {
		com.garmin.monkeybrains.resourcecompiler.BMFont font = new com.garmin.monkeybrains.resourcecompiler.BMFont();
		font.read(font("spaced", 12, new int[] { 32, 65 }, new int[] { 0, 5 }));
		BufferedImage space = font.getGlyph(32);
		// A zero-width glyph comes back one pixel wide, and its pixel reads as 0, which is fully
		// transparent.
		assertEquals(1, space.getWidth());
		assertEquals(0, space.getRGB(0, 5));
		assertEquals(5, font.getGlyph(65).getWidth());
	}

	@Test
	public void reportsAMissingFontAndWritesNothing() throws Exception {
		String small = font("small", 12, new int[] { 65 }, new int[] { 5 }).getPath();
		File out = tmp.newFolder("out");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// stderr is captured so the error message can be checked, and it is restored in finally
		// even if main throws.
		System.setErr(new PrintStream(err, true));
		try {
			FontBuilder.main(new String[] { "-i", small, "missing.fnt", "-o", out.getPath() });
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString().contains("Error:missing.fnt not found."));
		// Not even the font that exists is written, so the inputs are all checked before any
		// output is produced.
		assertEquals(0, out.list().length);
	}
}
