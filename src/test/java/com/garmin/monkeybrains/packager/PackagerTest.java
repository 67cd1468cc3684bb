/*
 * Runs Packager.main on a manifest listing two products and one small program file per part
 * number. It then opens the resulting .iq zip to check which entries are present. A second run
 * shows that a program whose first four bytes are not 0xD000D000 leaves no .iq file.
 */
package com.garmin.monkeybrains.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File manifest() throws Exception {
		File manifest = tmp.newFile("manifest.xml");
		Files.write(manifest.toPath(), ("<iq:manifest xmlns:iq=\"http://www.garmin.com/xml/connectiq\"><iq:application id=\"a\">"
				+ "<iq:products><iq:product id=\"watch\" partNumber=\"006-B0001-00\"/><iq:product id=\"round_watch\" partNumber=\"006-B0002-00\"/></iq:products>"
				+ "</iq:application></iq:manifest>").getBytes(StandardCharsets.UTF_8));
		return manifest;
	}

	private File prg(String name, int sentinel) throws Exception {
		File prg = tmp.newFile(name);
		// The sentinel is written big-endian as the first four bytes, then 1, 2, 3, making each
		// file 7 bytes.
		Files.write(prg.toPath(), new byte[] { (byte) (sentinel >>> 24), (byte) (sentinel >>> 16), (byte) (sentinel >>> 8), (byte) sentinel, 1, 2, 3 });
		return prg;
	}

	@Test
	public void packagesTheProgramsOfTheManifestsProducts() throws Exception {
		File out = tmp.newFolder("out");
		Packager.main(new String[] { "-m", manifest().getPath(), "-o", out.getPath(), "-n", "app",
				prg("006-B0001-00.prg", 0xD000D000).getPath(), prg("006-B0002-00.prg", 0xD000D000).getPath() });

		try (ZipFile iq = new ZipFile(new File(out, "app.iq"))) {
			String manifest = new String(iq.getInputStream(iq.getEntry("manifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// The program is stored under its part number as a folder, renamed after the -n value.
			assertTrue(manifest.contains("filename=\"006-B0001-00/app.prg\""));
			assertFalse("the simulator product is dropped", manifest.contains("round_watch"));
			// 7 bytes, the same as the input file.
			assertEquals(7, iq.getEntry("006-B0001-00/app.prg").getSize());
			// Two programs were given, but the zip holds only the manifest and one program.
			assertEquals("the manifest and one program", 2, iq.size());
		}
	}

	@Test
	public void refusesAFileWithoutTheSentinel() throws Exception {
		File out = tmp.newFolder("out");
		Packager.main(new String[] { "-m", manifest().getPath(), "-o", out.getPath(), "-n", "app",
				prg("006-B0001-00.prg", 0x12345678).getPath(), prg("006-B0002-00.prg", 0xD000D000).getPath() });
		// Only the first program has the wrong sentinel, yet no .iq file is written at all.
		assertFalse(new File(out, "app.iq").exists());
	}
}
