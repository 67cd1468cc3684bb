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

		final String[] args = new String[6];

		args[0] = "-m";
		args[1] = PackagerTests.class.getResource("manifest.xml").getPath();
		args[2] = "-o";
		// The output directory must already exist on the test classpath, or getResource returns
		// null.
		args[3] = PackagerTests.class.getResource("output").getPath();
		args[4] = PackagerTests.class.getResource("006-B1765-00.prg").getPath();
		args[5] = PackagerTests.class.getResource("006-B1907-00.prg").getPath();

		Packager.main(args);

		// Classpath resource names always use '/', regardless of the platform
		URI iqurl = PackagerTests.class.getResource(("output" + "/" + "PackageTest.iq")).toURI();
		File file = new File(iqurl);

		Assert.assertTrue(file.exists());

		// Deleting the package keeps a stale file from passing the existence check on a later run.
		file.delete();

	}

}
