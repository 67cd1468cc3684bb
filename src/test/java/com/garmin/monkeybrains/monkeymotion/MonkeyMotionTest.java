/*
 * Runs the MonkeyMotion command line and the Experiment encoder end to end on small inputs
 * generated in a JUnit temporary folder. Each input is an animated GIF built with
 * AnimatedGifEncoder or a raw YUV4MPEG2 file. The tool runs through simpleMain against a fixed
 * devices folder. The tests then read back the encoded file's little-endian header, the manifest
 * and the resource XML. Experiment writes into its working folder, so it is started as a child JVM
 * there, and its exit code and output files are checked.
 */
package com.garmin.monkeybrains.monkeymotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonkeyMotionTest {

	/** The stand-in SDK's devices: one 240x240 RGB565 device, "standin". */
	private static final File DEVICES = new File("stubs/sdk/devices");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects each run's standard error and serves as the message of the exit-code assertions, so
	 * a failing run shows what the tool printed; JUnit builds a new test instance per method, so
	 * this buffer starts empty for every test.
	 */
	private final ByteArrayOutputStream mErr = new ByteArrayOutputStream();

	private int run(String... args) {
		// Standard output goes to a throwaway buffer; the result is simpleMain's exit code, 0 on
		// success and 2 for invalid arguments as aMissingManifestIsReported expects.
		return MonkeyMotion.simpleMain(args, new PrintStream(new ByteArrayOutputStream()), new PrintStream(mErr), DEVICES);
	}

	@Test
	public void encodesAGifAndAY4mWithAnAnimationResource() throws Exception {
		File gif = gif();

		// YUV4MPEG2 4:2:0, 16x16: a header line, then per frame a FRAME line and the Y, Cb, Cr planes.
		File y4m = tmp.newFile("fade.y4m");
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		video.writeBytes("YUV4MPEG2 W16 H16 F10:1 Ip A1:1 C420jpeg\n".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < 2; ++i) {
			video.writeBytes("FRAME\n".getBytes(StandardCharsets.US_ASCII));
			// A 4:2:0 frame holds the full 16x16 luma plane (256 bytes) plus Cb and Cr at 8x8 (64
			// bytes each), 384 bytes in all, which is 16*16*3/2.
			byte[] planes = new byte[16 * 16 * 3 / 2];
			for (int p = 0; p < planes.length; ++p) {
				// The first 256 bytes are luma, ramping by row since p / 16 is the row: frame 0
				// runs 40 to 55, frame 1 runs 140 to 155; every chroma byte is 128 in frame 0 and
				// 148 in frame 1, so the two frames differ in both.
				planes[p] = (byte) (p < 256 ? 40 + 100 * i + p / 16 : 128 + 20 * i);
			}
			video.writeBytes(planes);
		}
		Files.write(y4m.toPath(), video.toByteArray());

		for (File input : new File[] { gif, y4m }) {
			File out = tmp.newFolder(input.getName() + ".out");
			// Options: -v the input, -d the device id, -e the animation resource id, -o the output
			// folder.
			assertEquals(mErr.toString(), 0, run("-v", input.getPath(), "-d", "standin", "-e", "anim", "-o", out.getPath()));
			// The base name is everything before the first dot, so "spin.gif" gives "spin" and
			// "fade.y4m" gives "fade"; every output file is named from it.
			String name = input.getName().substring(0, input.getName().indexOf('.'));
			// The encoded file's name adds the device's size and format to the base name, e.g.
			// "spin_240x240_16_RGB565.mm".
			String mm = name + "_240x240_16_RGB565.mm";
			byte[] encoded = Files.readAllBytes(new File(out, mm).toPath());
			ByteBuffer header = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
			assertArrayEquals(new byte[] { 0x20, 0x01, 0x60, 0x0D }, new byte[] { header.get(), header.get(), header.get(), header.get() });
			// The frame count sits at byte offset 4: 3 for the three-frame GIF, 2 for the
			// two-frame video.
			assertEquals("frames", input == gif ? 3 : 2, header.getInt(4));
			// Offset 24 holds the whole file's length, which must equal the bytes actually
			// written.
			assertEquals("file length", encoded.length, header.getInt(24));
			String manifest = new String(Files.readAllBytes(new File(out, name + ".mmm").toPath()), StandardCharsets.UTF_8);
			// The .mmm manifest must hold a line ending in "=" followed by the encoded file's
			// name.
			assertTrue(manifest, manifest.contains("=" + mm + "\n"));
			String resource = new String(Files.readAllBytes(new File(out, name + ".xml").toPath()), StandardCharsets.UTF_8);
			// The resource XML points at the .mmm file under the id given with -e.
			assertTrue(resource, resource.contains("<animation filename=\"" + name + ".mmm\" id=\"anim\"/>"));
		}
	}

	@Test
	public void encodesAVideoWhoseNameHasNoExtension() throws Exception {
		// The input name has no dot, so the output must still be named from the whole name,
		// "grey".
		File video = tmp.newFile("grey");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.writeBytes("YUV4MPEG2 W16 H16 F10:1 Ip A1:1 C420jpeg\nFRAME\n".getBytes(StandardCharsets.US_ASCII));
		// A single frame of 384 zero bytes.
		bytes.writeBytes(new byte[16 * 16 * 3 / 2]);
		Files.write(video.toPath(), bytes.toByteArray());
		File out = tmp.newFolder("out");
		// No -e option here, and the run must still succeed.
		assertEquals(mErr.toString(), 0, run("-v", video.getPath(), "-d", "standin", "-o", out.getPath()));
		assertTrue(new File(out, "grey.mmm").isFile());
	}

	@Test
	public void aMissingManifestIsReported() throws Exception {
		// This manifest path is never created.
		File manifest = new File(tmp.getRoot(), "manifest.xml");
		// The GIF exists but is empty; the run must still exit with 2, and the reported error is
		// about the manifest, quoting its absolute path.
		assertEquals(2, run("-v", tmp.newFile("spin.gif").getPath(), "-m", manifest.getPath()));
		assertTrue(mErr.toString(), mErr.toString().startsWith(
				"ERROR: Invalid arguments provided: Manifest file '" + manifest.getAbsolutePath() + "' does not exist."));
	}

	@Test
	public void experimentEncodesAGifIntoVideoBin() throws Exception {
		gif();
		assertEquals(0, experiment("spin.gif", "1"));
		byte[] encoded = Files.readAllBytes(new File(tmp.getRoot(), "video.bin").toPath());
		ByteBuffer header = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
		// With loopVideo "1" the three GIF frames come out as 4, the first one repeated, as the
		// assertion message states.
		assertEquals("frames, the first one repeated", 4, header.getInt(4));
		assertEquals("width", 32, header.getShort(8));
		assertEquals("file length", encoded.length, header.getInt(24));
		// The first frame carries (marker -1) the palette made from the GIF's frames, with their blue in RGB565.
		int frame = 30 + header.getShort(28);
		// The first frame begins after the 30-byte header plus the number of bytes stored as a
		// short at offset 28, and it must open with the int -1.
		assertEquals(-1, header.getInt(frame));
		boolean blue = false;
		for (int i = 0; i < 256; ++i) {
			// 256 two-byte palette entries follow the 4-byte marker; 0x001F is pure blue in
			// RGB565, with the 5 blue bits set and red and green zero.
			blue |= header.getShort(frame + 4 + 2 * i) == 0x001F;
		}
		assertTrue("blue in the palette", blue);
	}

	@Test
	public void experimentKeepsTheRowsOfANarrowEdgeBlock() throws Exception {
		// 30 wide, so the last 4x4 blocks are 2 wide; a yellow line on row 1 over blue
		BufferedImage image = new BufferedImage(30, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 30, 32);
		g.setColor(Color.YELLOW);
		g.fillRect(0, 1, 30, 1);
		g.dispose();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(new File(tmp.getRoot(), "line.gif").getPath());
		encoder.addFrame(image);
		encoder.finish();
		// With loopVideo "0", Experiment must still exit with 0 and leave output_orig0.png, the
		// frame it read from line.gif.
		assertEquals(0, experiment("line.gif", "0"));
		// the frame as the encoder read it
		BufferedImage read = ImageIO.read(new File(tmp.getRoot(), "output_orig0.png"));
		// With 30 columns, 4-wide blocks cover columns 0 to 27 fully, so 27 is the last column of
		// a full block, and 28 and 29 form the 2-wide edge block.
		for (int x : new int[] { 27, 28, 29 }) {
			// Yellow has full red and blue has none, so the red byte alone tells the yellow row 1
			// from the blue row 2.
			assertTrue("yellow at " + x + ",1", (read.getRGB(x, 1) & 0xFF0000) > 0x800000);
			assertTrue("blue at " + x + ",2", (read.getRGB(x, 2) & 0xFF0000) < 0x800000);
		}
	}

	// Experiment writes its output in the current folder, so it runs in a JVM of its own there.
	private int experiment(String gif, String loopVideo) throws Exception {
		// The child uses the same Java home and class path. Its error output is merged into
		// out.txt in the temporary folder, and waitFor gives its exit code.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.garmin.connectiq.common.video.Experiment", gif, "16", loopVideo, "10", "5", "2", "2")
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start().waitFor();
	}

	/**
	 * Writes spin.gif into the folder root, where experiment() looks for it by that name; it has
	 * three 32x32 frames with a delay of 100 ms.
	 */
	private File gif() {
		File gif = new File(tmp.getRoot(), "spin.gif");
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(gif.getPath());
		encoder.setDelay(100);
		for (int i = 0; i < 3; ++i) {
			encoder.addFrame(frame(i));
		}
		encoder.finish();
		return gif;
	}

	private static BufferedImage frame(int i) {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 32, 32);
		g.setColor(Color.YELLOW);
		// A 12-pixel yellow circle at y 8 moves 8 pixels right per frame (x = 0, 8, 16) over blue,
		// so every frame differs.
		g.fillOval(8 * i, 8, 12, 12);
		g.dispose();
		return image;
	}
}
