/*
 * Runs the packager's command-line entry point on classpath test resources, then checks that it
 * wrote a .iq package into the output resource folder and deletes it.
 */
package com.garmin.monkeybrains.packager.test;

import com.garmin.monkeybrains.packager.Packager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.junit.Assert;
import org.junit.Test;

public class PackagerTests {

	@Test
	public void testPackageOutput() throws URISyntaxException {

		// The manifest and output options come first, and the two trailing paths are the .prg
		// inputs.
		final String[] args = new String[6];

		args[0] = "-m";
		args[1] = new File(PackagerTests.class.getResource("manifest.xml").toURI()).getPath();
		args[2] = "-o";
		args[3] = new File(PackagerTests.class.getResource("output").toURI()).getPath();
		args[4] = new File(PackagerTests.class.getResource("006-B1765-00.prg").toURI()).getPath();
		args[5] = new File(PackagerTests.class.getResource("006-B1907-00.prg").toURI()).getPath();

		Packager.main(args);

		// Classpath resource names always use '/', regardless of the platform
		URI iqurl = PackagerTests.class.getResource(("output" + "/" + "PackageTest.iq")).toURI();
		File file = new File(iqurl);

		Assert.assertTrue(file.exists());

		// Removing the package keeps a leftover file from letting a later run pass without a fresh
		// write.
		file.delete();

	}

}
