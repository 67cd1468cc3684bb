/*
 * JUnit tests for the resource compiler: each test loads device definitions from the classpath
 * file devices.xml, parses one or more XML resource files for a named device with DocumentParser,
 * and then inspects what getResources returns for that device. Every test builds its own parser,
 * calls parse(file, device) before getResources(device), and checks getErrors after parsing and
 * often again after getResources. Some tests decode the binary layout of compiled bitmaps field by
 * field, and others pass the parsed resources to a Compiler that has first read api.db and a
 * source file, then write its output to standard out.
 */
package com.garmin.monkeybrains.test.rez;

import com.garmin.monkeybrains.compiler.Compiler;
import com.garmin.monkeybrains.devices.Device;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.LayoutResource;
import com.garmin.monkeybrains.resourcecompiler.OrientationConversion;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.StringResource;
import com.garmin.monkeybrains.test.compiler.CompilerTestCases;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ResourceTests
{
	/**
	 * Parses one resource file for the "square_watch_sim" device and then asks the same parser for
	 * resources for "square_watch", so data parsed for one device is queried for another. A parse
	 * error always fails the test. An error seen after the second getResources call fails it only
	 * when failOnErrors is true. Any exception is printed and turned into a failure.
	 */
	public void genericTest(String filename, boolean failOnErrors)
	{
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			DocumentParser parser = new DocumentParser(devicesXml);
			URL url = getClass().getResource(filename);
			File file = new File(url.toURI());
			  
			// DeviceManager is built from the same devices.xml the parser was given, so both
			// resolve device ids from one file.
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
			parser.parse(file, device);
			// The check runs before getResources, so resources are never requested from a parse
			// that reported errors.
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Resource compiler errors");
			}
			List<Resource> venuResources = parser.getResources(device);
			
			device = DeviceManager.instance(devicesXml).getDevice("square_watch");
			// The earlier result is replaced. This call is made so the error check below covers
			// resource generation for a second device from the same parsed data.
			venuResources = parser.getResources(device);
			// Only this later check honours failOnErrors; errors from parsing were already fatal
			// above.
			if (failOnErrors && parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Errors in document");
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			fail("Exception: " + e.getMessage());
		}
	}
	
	@Test
  public void testBitmapAndFont()
  {
	  genericTest("bitmap-and-font.xml", true);
  }
	
	/**
	 * Checks that OrientationConversion maps a point for a 180 degree rotation of a 50 by 50 area.
	 */
	@Test
  public void testOrientation() throws Exception
  {
		BufferedImage im = new BufferedImage(50, 50, BufferedImage.TYPE_4BYTE_ABGR);
		im.setRGB(0, 0, 0xffffffff);
		OrientationConversion convert = new OrientationConversion(Device.Orientation.GFX_ORNTN_180, 50, 50);
		// convert reads the input point from orig and writes the result into the caller-supplied
		// conv array of the same length.
		int[] orig = new int[] {0, 0};
		int[] conv = new int[2];
		convert.convert(orig, conv);
		// (0, 0) -> (49, 49)
		if (conv[0] != 49 || conv[1] != 49)
		{
			fail("Conversion did not work correctly");
		}
  }
	
	/**
	 * Reads the start of a compiled bitmap blob as big-endian fields: a 4-byte sentinel, a 4-byte
	 * size, then five 2-byte values x, y, width, height and stride. It returns false if the
	 * sentinel does not match. Otherwise it returns true only if both width and stride are
	 * multiples of 4.
	 */
	private boolean checkImageDimensions(Resource res) throws IOException
	{
		// DataInputStream reads big-endian, the same byte order testImage builds by hand with
		// shifts.
		DataInput in = new DataInputStream(new ByteArrayInputStream(res.getData()));
		final int sentinel = in.readInt();
		// The size field must be consumed even when unused, so that the shorts below line up with
		// the header layout.
		final int size = in.readInt();
		if (sentinel != 0x0C11EE5E)
		{
			return false;
		}
		final int x = in.readShort();
		final int y = in.readShort();
		// readShort is signed, so a stored value above 32767 would come back negative. For such
		// values the % 4 test keeps only its sign.
		final int width = in.readShort();
		final int height = in.readShort();
		final int stride = in.readShort();
		
		if (width % 4 != 0)
			return false;
		if (stride % 4 != 0)
			return false;
		return true;
	}
	
	/**
	 * Compiles bitmap.xml for two devices and requires every BITMAP resource from each to pass
	 * checkImageDimensions. Other resource types are skipped.
	 */
	@Test
  public void testImageDimensions() throws Exception
  {
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			DocumentParser parser = new DocumentParser(devicesXml);
			URL url = getClass().getResource("bitmap.xml");
			File file = new File(url.toURI());
			  
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
			parser.parse(file, device);
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Resource compiler errors");
			}

			List<Resource> resources = parser.getResources(device);
			for(Resource res : resources)
			{
				// Only BITMAP resources are decoded, because checkImageDimensions assumes the
				// bitmap header layout.
				if (res.getType() == Resource.Type.BITMAP)
				{
					if (!checkImageDimensions(res))
					{
						fail("Dimensions need to be a multiple of 4");
					}
				}
			}
			
			// The second pass reuses the parser filled for "square_watch_sim" and requests
			// resources for "square_watch". Errors raised here fail the test before the dimension
			// check runs.
			device = DeviceManager.instance(devicesXml).getDevice("square_watch");
			resources = parser.getResources(device);
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Errors in document");
			}
			for(Resource res : resources)
			{
				if (res.getType() == Resource.Type.BITMAP)
				{
					if (!checkImageDimensions(res))
					{
						fail("Dimensions need to be a multiple of 4");
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			fail("Exception: " + e.getMessage());
		}
  }
	
	/**
	 * Decodes the four bitmaps compiled from bitmap_palette.xml byte by byte, in the order
	 * getResources returns them. The header is sentinel (4 bytes), size (4), x, y, width, height,
	 * stride (2 each), bpp (1) and palette count (2), followed by one 4-byte entry per palette
	 * colour and then the pixel data.
	 */
	@Test
  public void testImage() throws Exception
  {
		File devicesXml = new File(getClass().getResource("devices.xml").toURI());
		DocumentParser parser = new DocumentParser(devicesXml);
		URL url = getClass().getResource("bitmap_palette.xml");
		File file = new File(url.toURI());
		  
		Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
		parser.parse(file, device);
		if (parser.getErrors().size() > 0)
		{
			for(String err : parser.getErrors())
			{
				System.err.println(err);
			}
			fail("Resource compiler errors");
		}

		List<Resource> resources = parser.getResources(device);
		// The list must hold exactly four resources, because the code below indexes 0 through 3
		// directly.
		assertEquals("Making sure both bitmaps compiled.", 4, resources.size());
		
		Resource bitmap = resources.get(0);
		ByteArrayInputStream bais = new ByteArrayInputStream(bitmap.getData());
		
		// Builds a big-endian 32-bit value from four single-byte reads. Each read returns 0 to
		// 255, so the shifts place the first byte highest.
		int sentinel = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		assertEquals(0x0C11EE5E, sentinel);
		
		// size counts the bytes that follow the size field itself. For this bitmap: 10 header
		// bytes for x, y, width, height and stride, plus 1 for bpp, 2 for the palette count, no
		// palette, and 32 * 30 pixel bytes, giving 13 + 960 = 973.
		int size = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		assertEquals(973, size);
		
		int x = bais.read() << 8 | bais.read();
		assertEquals(30, x);
		
		int y = bais.read() << 8 | bais.read();
		assertEquals(30, y);
		
		int width = bais.read() << 8 | bais.read();
		assertEquals(32, width);
		
		int height = bais.read() << 8 | bais.read();
		assertEquals(30, height);
		
		int stride = bais.read() << 8 | bais.read();
		// At 8 bits per pixel each pixel is one byte, so a 32-pixel row has a stride of 32 bytes.
		assertEquals(32, stride);
		
		int bpp = bais.read();
		assertEquals(8, bpp);
		
		int paletteSize = bais.read() << 8 | bais.read();
		// A palette count of 0 means no palette entries follow, so the next byte read is pixel
		// data.
		assertEquals(0, paletteSize);
		
		// 255 is the pixel value printed as '.'. The mask at 8 bpp is 0xFF, so one byte is one
		// pixel.
		printBitImage(bais, 32, 255, 8);
		
		// Bitmap 2
		
		bitmap = resources.get(1);
		bais = new ByteArrayInputStream(bitmap.getData());
		
		sentinel = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		assertEquals(0x0C11EE5E, sentinel);
		
		size = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());		
		// 5833 = 13 fixed bytes + 5 palette entries * 4 bytes + 58 * 100 pixel bytes.
		assertEquals(5833, size);
		
		x = bais.read() << 8 | bais.read();
		assertEquals(113, x);
		
		y = bais.read() << 8 | bais.read();
		assertEquals(100, y);
		
		width = bais.read() << 8 | bais.read();
		assertEquals(116, width);
		
		height = bais.read() << 8 | bais.read();
		assertEquals(100, height);
		
		stride = bais.read() << 8 | bais.read();
		// Stride follows from width and bpp: 116 pixels * 4 bits = 464 bits = 58 bytes per row.
		assertEquals(58, stride);
		
		bpp = bais.read();
		assertEquals(4, bpp);
		
		paletteSize = bais.read() << 8 | bais.read();
		assertEquals(5, paletteSize);
		
		// Each palette entry is read as one big-endian 32-bit integer, and the count read above
		// decides how many reads are made.
		int pal0 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		int pal1 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		
		int pal2 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		int pal3 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		int pal4 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		
		assertEquals(0x030, pal0);
		assertEquals(0x03c, pal1);
		assertEquals(0x00b, pal2);
		assertEquals(0x03f, pal3);
		// Compares as int, so 0xffffffff is -1 on both sides of the comparison.
		assertEquals(0xffffffff, pal4);
		
		// At 4 bpp the value 15 is the largest a pixel can hold, and it is the value printed as
		// '.'.
		printBitImage(bais, 116, 15, 4);
		
		// Bitmap 3
		
		bitmap = resources.get(2);
		bais = new ByteArrayInputStream(bitmap.getData());
		
		sentinel = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		assertEquals(0x0C11EE5E, sentinel);
		
		size = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());		
		// 39 = 13 fixed bytes + 4 palette entries * 4 + 2 * 5 pixel bytes (stride 2, height 5).
		assertEquals(39, size);
		
		x = bais.read() << 8 | bais.read();
		assertEquals(5, x);
		
		y = bais.read() << 8 | bais.read();
		assertEquals(5, y);
		
		width = bais.read() << 8 | bais.read();
		assertEquals(8, width);
		
		height = bais.read() << 8 | bais.read();
		assertEquals(5, height);
		
		stride = bais.read() << 8 | bais.read();
		// 8 pixels at 2 bits each is 16 bits, so the stride is 2 bytes.
		assertEquals(2, stride);
		
		bpp = bais.read();
		assertEquals(2, bpp);
		
		paletteSize = bais.read() << 8 | bais.read();
		assertEquals(4, paletteSize);
		
		pal0 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		pal1 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		pal2 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		pal3 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		
		assertEquals(0x030, pal0);
		assertEquals(0x03c, pal1);
		assertEquals(0x00b, pal2);
		assertEquals(0xffffffff, pal3);
		
		// With 2 bpp the mask is 0x3 and 3 is printed as '.', so each byte gives four pixels.
		printBitImage(bais, 8, 3, 2);
		
		// Bitmap 4
		
		bitmap = resources.get(3);
		bais = new ByteArrayInputStream(bitmap.getData());

		sentinel = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		assertEquals(0x0C11EE5E, sentinel);
		
		size = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());		
		assertEquals(385, size);
		
		x = bais.read() << 8 | bais.read();
		assertEquals(50, x);
		
		y = bais.read() << 8 | bais.read();
		assertEquals(56, y);
		
		width = bais.read() << 8 | bais.read();
		assertEquals(52, width);
		
		height = bais.read() << 8 | bais.read();
		assertEquals(56, height);
		
		stride = bais.read() << 8 | bais.read();
		// 52 pixels at 1 bit need 6.5 bytes, and the stored stride of 7 rounds that up to whole
		// bytes.
		assertEquals(7, stride);
		
		bpp = bais.read();
		assertEquals(1, bpp);

		paletteSize = bais.read() << 8 | bais.read();
		assertEquals(2, paletteSize);
		
		// Only two palette entries are read here, matching the palette count of 2. The variable
		// names are reused from the earlier bitmaps.
		pal2 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		pal3 = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		
		assertEquals(0x00b, pal2);
		assertEquals(0xffffffff, pal3);
		
		// At 1 bpp the mask is 0x1 and 1 is printed as '.'. A row of 52 pixels ends four bits into
		// its seventh byte.
		printBitImage(bais, 52, 1, 1);	
  }
	
	/**
	 * Compiles the same bitmap_palette.xml with the three-argument DocumentParser constructor,
	 * given "id_logo" and null. It still expects four resources and checks only the first bitmap's
	 * header, which must equal the one in testImage.
	 */
	@Test
  public void testIconImage() throws Exception
  {
		File devicesXml = new File(getClass().getResource("devices.xml").toURI());
		DocumentParser parser = new DocumentParser(devicesXml, "id_logo", null);
		URL url = getClass().getResource("bitmap_palette.xml");
		File file = new File(url.toURI());
		  
		Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
		parser.parse(file, device);
		if (parser.getErrors().size() > 0)
		{
			for(String err : parser.getErrors())
			{
				System.err.println(err);
			}
			fail("Resource compiler errors");
		}

		List<Resource> resources = parser.getResources(device);
		assertEquals("Making sure both bitmaps compiled.", 4, resources.size());
		
		// Bitmap 1
		
		Resource bitmap = resources.get(0);
		ByteArrayInputStream bais = new ByteArrayInputStream(bitmap.getData());
		
		int sentinel = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		assertEquals(0x0C11EE5E, sentinel);
		
		int size = (bais.read() << 24) | (bais.read() << 16) | (bais.read() << 8) | (bais.read());
		assertEquals(973, size);
		
		int x = bais.read() << 8 | bais.read();
		assertEquals(30, x);
		
		int y = bais.read() << 8 | bais.read();
		assertEquals(30, y);
		
		int width = bais.read() << 8 | bais.read();
		assertEquals(32, width);
		
		int height = bais.read() << 8 | bais.read();
		assertEquals(30, height);
		
		int stride = bais.read() << 8 | bais.read();
		assertEquals(32, stride);
		
		int bpp = bais.read();
		assertEquals(8, bpp);
		
		int paletteSize = bais.read() << 8 | bais.read();
		assertEquals(0, paletteSize);
		
		printBitImage(bais, 32, 255, 8);
  }
	
	/**
	 * Prints pixel data as a text grid: one line per width pixels, each pixel as two hex digits,
	 * or " . " when it equals transparent. Pixels are taken from the least significant bits of
	 * each byte first.
	 */
	private void printBitImage(ByteArrayInputStream bais, int width, int transparent, int bpp)
	{
		// available() on a ByteArrayInputStream gives the exact number of bytes left after the
		// header and palette reads, so the loop covers only pixel data.
		final int count = bais.available();
		int pixelCount = 0;
		int mask = 0;
		// Builds a mask of bpp low bits, for example bpp 4 gives 0b1111 = 0xF. This extracts one
		// pixel after the byte is shifted.
		for(int j = 0; j < bpp; j++)
			mask |= (1 << j); 
		
		for(int i = 0; i < count; i++)
		{
			int b = bais.read();
			// Steps through the byte bpp bits at a time from bit 0 upward. For byte 0xA3 at 4 bpp,
			// j = 0 yields 0x3 and j = 4 yields 0xA.
			for(int j = 0; j < 8; j += bpp)
			{
				int bt = (b >> j) & mask;
				if (bt == transparent)
				{
					System.out.print(" . ");
				}
				else
				{
					System.out.print(String.format("%02x ", bt));
				}
				pixelCount++;
				// At the end of a row the count resets and the inner loop breaks, dropping any
				// bits left in the byte so the next row starts on a fresh byte. For example, width
				// 3 at 4 bpp uses both nibbles of the first byte and only the low nibble of the
				// second.
				if (pixelCount == width)
				{
					pixelCount = 0;
					System.out.println();
					break;
				}
			}
		}
	}

	/**
	 * Parses bitmap_exceptions.xml and expects no resources and exactly one error, whose text must
	 * contain the transparency message.
	 */
	@Test
	public void testImageExcpetions() throws Exception
	{
		File devicesXml = new File(getClass().getResource("devices.xml").toURI());
		DocumentParser parser = new DocumentParser(devicesXml);
		URL url = getClass().getResource("bitmap_exceptions.xml");
		File file = new File(url.toURI());
		  
		Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
		parser.parse(file, device);
		// Unlike most tests here, errors from parse are not fatal before this call, because an
		// error is the expected outcome.
		List<Resource> resources = parser.getResources(device);
		assertEquals("Making sure the image wasn't compiled.", 0, resources.size());
		assertEquals("Checking the resource compiler error count.", 1, parser.getErrors().size());
		// The text is used as a regular expression, so its '.' characters match any character.
		// find() succeeds if the phrase appears anywhere in the error string.
		Pattern p = Pattern.compile("Transparency detected in image while transparency is disabled.");
		Matcher m = p.matcher(parser.getErrors().get(0));
		assertTrue(m.find());
	}

	/**
	 * Runs the full pipeline: compiles has.mc against the API database, adds the resources parsed
	 * from bitmap-and-font.xml, and writes the compiler output to standard out. The test fails on
	 * parse errors, on compiler errors, or on any exception.
	 */
	@Test
  public void testCompilerOutput()
  {
	  try
	  {
		File devicesXml = new File(getClass().getResource("devices.xml").toURI());
		Compiler c = new Compiler(true);
		// api.db and has.mc are loaded relative to CompilerTestCases, so they come from that
		// class's package on the classpath, not this one.
		InputStream apidb = CompilerTestCases.class.getResourceAsStream("api.db");
		c.readApiDb(apidb, false);
		InputStream f = CompilerTestCases.class.getResourceAsStream("has.mc");
		// This overload takes a name and an open stream. Other tests here pass a file path
		// instead.
		c.processFile("has.mc", f, false);

		
		DocumentParser parser = new DocumentParser(devicesXml);
		URL url = getClass().getResource("bitmap-and-font.xml");
		File file = new File(url.toURI());
		  
		Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
		parser.parse(file, device);
		if (parser.getErrors().size() > 0)
		{
			for(String err : parser.getErrors())
			{
				System.err.println(err);
			}
			fail("Resource compiler errors");
		}
		  
		// Resources are added only after the source file is processed and the parse is error-free.
		// Compiler errors are checked only after output has run.
		c.addResources(parser.getResources(device));
		  
		c.output(System.out);
		if (c.getErrors().size() > 0)
		{
			for(String err : c.getErrors())
			{
				System.err.println(err);
			}
			fail("Compiler Errors > 0");
		}  
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace(System.err);
		  fail("Exception " + e.getMessage());
	  }
  }

	/**
	 * Parses a base strings.xml and six qualified variants into one parser for "square_watch". It
	 * then prints every StringResource returned, followed by the parser's warnings.
	 */
	@Test
	public void testStrings()
	{
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			DocumentParser parser = new DocumentParser(devicesXml);
			
			// Folder suffixes distinguish the variants: the plain "resources" folder,
			// language-suffixed folders, and one suffixed with the device id "square_watch".
			String testFiles[] = {
				"resources/strings.xml",
				"resources-eng_AUS/strings.xml",
				"resources-fre/strings.xml",
				"resources-spa/strings.xml",
				"resources-square_watch/strings.xml",
				"resources-nob/strings.xml",
				"resources-jpn/strings.xml"
			};
			
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch");
			for(String filename : testFiles)
			{
				URL url = getClass().getResource(filename);
				File file = new File(url.toURI());
				
				// All files feed the same parser instance, so getResources later works on
				// everything parsed from all seven files.
				parser.parse(file, device);
				// Checked after each file, so a failure points at the file that was just parsed.
				if (parser.getErrors().size() > 0)
				{
					for(String err : parser.getErrors())
					{
						System.err.println(err);
					}
					fail("Resource compiler errors");
				}
			}
			
			List<Resource> venuResources = parser.getResources(device);
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Errors in document");
			}
		
			if (!venuResources.isEmpty())
			{
				for(Resource resource : venuResources)
				{
					// instanceof selects string resources. Other tests select bitmaps by comparing
					// getType() instead.
					if (resource instanceof StringResource)
					{
						System.out.println("Resource ID: " + resource.getId());
						System.out.println();
						// print writes to the PrintStream it is given. Wrapping System.out directs
						// that output to the console.
						resource.print(new PrintStream(System.out));
						System.out.println();
						System.out.println();
					}
				}
			}
			else
			{
				System.out.println("No resources found.");
			}
			
			System.out.println("Build Warnings");
			System.out.println();
			// Warnings are only printed, so a warning never fails this test.
			for(String warning : parser.getWarnings())
			{
				System.out.println(warning);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			fail("Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Parses a base bitmaps.xml and the "square_watch" variant into one parser, then lists the ids
	 * of the BITMAP resources returned for that device.
	 */
	@Test
	public void testBitmapOverriding()
	{
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			DocumentParser parser = new DocumentParser(devicesXml);
			
			String testFiles[] = 
			{
				"resources/bitmaps.xml",
				"resources-square_watch/bitmaps.xml"
			};
			
			// The device id matches the folder suffix of the second file in the list.
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch");
			
			for(String filename : testFiles)
			{
				URL url = getClass().getResource(filename);
				File file = new File(url.toURI());
				
				parser.parse(file, device);
				if (parser.getErrors().size() > 0)
				{
					for(String err : parser.getErrors())
					{
						System.err.println(err);
					}
					fail("Resource compiler errors");
				}
			}
			
			List<Resource> venuResources = parser.getResources(device);
			
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Errors in document");
			}
		
			if (!venuResources.isEmpty())
			{
				for(Resource resource : venuResources)
				{
					if (resource.getType() == Resource.Type.BITMAP)
					{
						System.out.println("Bitmap resource: " + resource.getId());
					}
				}
			}
			else
			{
				System.out.println("No resources found.");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			fail("Exception: " + e.getMessage());
		}
	}
	
	/**
	 * For each of three devices, parses nine string and bitmap files into the same parser and
	 * prints that device's resources by type. Any parse error or getResources error fails the
	 * test.
	 */
	@Test
	public void testStringsAndBitmaps()
	{
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			// One parser serves all three devices, so each later device sees a parser that already
			// holds the earlier devices' parses.
			DocumentParser parser = new DocumentParser(devicesXml);
			
			String devices[] = {
				"square_watch",
				"round_watch",
				"square_watch_sim",
			};
			
			String testFiles[] = {
				"resources/strings.xml",
				"resources-eng_AUS/strings.xml",
				"resources-fre/strings.xml",
				"resources-spa/strings.xml",
				"resources-square_watch/strings.xml",
				"resources-nob/strings.xml",
				"resources-jpn/strings.xml",					
				"resources/bitmaps.xml",
				"resources-square_watch/bitmaps.xml",
			};
			
			for(String deviceName : devices)
			{
				Device device = DeviceManager.instance(devicesXml).getDevice(deviceName);
				for(String filename : testFiles)
				{
					URL url = getClass().getResource(filename);
					File file = new File(url.toURI());
					
					parser.parse(file, device);
					if (parser.getErrors().size() > 0)
					{
						for(String err : parser.getErrors())
						{
							System.err.println(err);
						}
						fail("Resource compiler errors");
					}
				}
						
				List<Resource> deviceResources = parser.getResources(device);
				// The banner is printed before the error check below, so a failing device can
				// still be identified in the output.
				System.out.println("==============================================");
				System.out.println("Testing device: " + device.getId());
				System.out.println("==============================================");
				System.out.println();
				
				if (parser.getErrors().size() > 0)
				{
					for(String err : parser.getErrors())
					{
						System.err.println(err);
					}
					fail("Errors in document");
				}
			
				if (!deviceResources.isEmpty())
				{
					for(Resource resource : deviceResources)
					{
						// The switch covers STRING and BITMAP. Any other type only prints a notice
						// and does not fail the test.
						switch(resource.getType())
						{
						case STRING:
							System.out.println("Resource ID (string): " + resource.getId());
							System.out.println();
							resource.print(new PrintStream(System.out));
							System.out.println();
							System.out.println();
							break;
						case BITMAP:
							System.out.println("Resource ID (bitmap): " + resource.getId());
							// For bitmaps only the byte length of the compiled data is shown, not
							// its contents.
							System.out.println("\tsize: " + resource.getData().length);
							System.out.println();
							break;
						default:
							System.out.println("Unrecognized resource");
						}
					}
				}
				else
				{
					System.out.println("No resources found.");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			fail("Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Processes test.mc with the API database loaded, adds the resources parsed from
	 * test_menu.xml, and writes the compiler output. Parse errors fail the test before the
	 * resources are added; compiler errors fail it after output.
	 */
	@Test
  public void testMenuCompiler()
  {
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			// Compiler is built with false here and with true in testCompilerOutput, and that flag
			// is the only difference in their setup.
			Compiler c = new Compiler(false);
			InputStream apidb = CompilerTestCases.class.getResourceAsStream("api.db");
			c.readApiDb(apidb, false);
			File f = new File(getClass().getResource("test.mc").toURI());
			// This overload takes an absolute file path resolved from the classpath resource URL.
			c.processFile(f.getAbsolutePath(), false);

			
			DocumentParser parser = new DocumentParser(devicesXml);
			URL url = getClass().getResource("test_menu.xml");
			File file = new File(url.toURI());
			  
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
			parser.parse(file, device);
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Resource compiler errors");
			}
			  
			c.addResources(parser.getResources(device));
			  
			c.output(System.out);
			if (c.getErrors().size() > 0)
			{
				for(String err : c.getErrors())
				{
					System.err.println(err);
				}
				fail("Compiler Errors > 0");
			}  
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace(System.err);
			  fail("Exception " + e.getMessage());
		  }
  }
	
	/**
	 * Same pipeline as testMenuCompiler, with the resources taken from ne_n.xml.
	 */
	@Test
	public void testDrawableCompiler()
	{
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			Compiler c = new Compiler(false);
			InputStream apidb = CompilerTestCases.class.getResourceAsStream("api.db");
			c.readApiDb(apidb, false);
			File f = new File(getClass().getResource("test.mc").toURI());
			c.processFile(f.getAbsolutePath(), false);

			
			DocumentParser parser = new DocumentParser(devicesXml);
			URL url = getClass().getResource("ne_n.xml");
			File file = new File(url.toURI());
			  
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
			parser.parse(file, device);
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Resource compiler errors");
			}
			  
			c.addResources(parser.getResources(device));
			  
			c.output(System.out);
			if (c.getErrors().size() > 0)
			{
				for(String err : c.getErrors())
				{
					System.err.println(err);
				}
				fail("Compiler Errors > 0");
			}  
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace(System.err);
			  fail("Exception " + e.getMessage());
		  }
	}
	
	/**
	 * Same pipeline as testDrawableCompiler, with train.xml as the resource file.
	 */
	@Test
	public void testDrawableCompilerComplex()
	{
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			Compiler c = new Compiler(false);
			InputStream apidb = CompilerTestCases.class.getResourceAsStream("api.db");
			c.readApiDb(apidb, false);
			File f = new File(getClass().getResource("test.mc").toURI());
			c.processFile(f.getAbsolutePath(), false);

			
			DocumentParser parser = new DocumentParser(devicesXml);
			URL url = getClass().getResource("train.xml");
			File file = new File(url.toURI());
			  
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
			parser.parse(file, device);
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Resource compiler errors");
			}
			  
			c.addResources(parser.getResources(device));
			  
			c.output(System.out);
			if (c.getErrors().size() > 0)
			{
				for(String err : c.getErrors())
				{
					System.err.println(err);
				}
				fail("Compiler Errors > 0");
			}  
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace(System.err);
			  fail("Exception " + e.getMessage());
		  }
	}
	
	/**
	 * Parses layout.xml for "square_watch_sim" and prints each LayoutResource as text via
	 * toRezEntry. Other resource types are skipped.
	 */
	@Test
	public void testLayoutCompiler()
	{
		try
		{
			File devicesXml = new File(getClass().getResource("devices.xml").toURI());
			Compiler c = new Compiler(false);
			InputStream apidb = CompilerTestCases.class.getResourceAsStream("api.db");
			c.readApiDb(apidb, false);
			File f = new File(getClass().getResource("test.mc").toURI());
			c.processFile(f.getAbsolutePath(), false);

			DocumentParser parser = new DocumentParser(devicesXml);
			URL url = getClass().getResource("layout.xml");
			File file = new File(url.toURI());
			  
			Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
			parser.parse(file, device);
			if (parser.getErrors().size() > 0)
			{
				for(String err : parser.getErrors())
				{
					System.err.println(err);
				}
				fail("Resource compiler errors");
			}
			  
			List<Resource> resources = parser.getResources(device);
			for(Resource resource : resources)
			{
				// The cast below needs this instanceof check, because getResources returns the
				// general Resource type.
				if (resource instanceof LayoutResource)
				{
					StringBuilder sb = new StringBuilder();
					LayoutResource resource2 = (LayoutResource)resource;
					// toRezEntry appends into the supplied StringBuilder, and a new builder per
					// layout keeps each printed entry separate.
					resource2.toRezEntry(sb);
					System.out.println(sb.toString());
				}
			}
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace(System.err);
			  fail("Exception " + e.getMessage());
		  }
	}
}
