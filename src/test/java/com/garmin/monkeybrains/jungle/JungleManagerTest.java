/*
 * Checks how JungleManager reads a project jungle file against the devices of a temporary SDK.
 * setUp points the SDK system property at a fresh folder, writes the default jungle there, and
 * creates empty project files that the jungle's paths can match; tearDown puts the property back.
 * Each test writes a monkey.jungle and builds a manager over it. It then checks the project
 * settings, a device's evaluated paths or the recorded errors. The paths helper turns evaluated
 * values into sorted, app-relative strings, so the assertions depend neither on the temporary
 * folder nor on evaluation order.
 */
package com.garmin.monkeybrains.jungle;

import static org.junit.Assert.assertEquals;

import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JungleManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The SDK property's value before setUp, or null if it was unset, so tearDown can restore it
	 * for later tests in the same JVM.
	 */
	private String mSdkSetting;
	private DeviceManager mDevices;
	private File mApp;

	/** An SDK folder with the default jungle of the stand-in device, and an app folder. */
	@Before
	public void setUp() throws Exception {
		mSdkSetting = System.getProperty(Monkeybrains.SDK_PROPERTY);
		File sdk = tmp.newFolder("sdk");
		System.setProperty(Monkeybrains.SDK_PROPERTY, sdk.getPath());
		// The relative stubs path resolves against the working directory, so the test has to run
		// from the project root.
		mDevices = Monkeybrains.loadDeviceManager(new File("stubs/sdk/devices"));
		new DefaultJungleGenerator(mDevices, Monkeybrains.getSdkPath().getPath()).generate();
		mApp = tmp.newFolder("app");
		// Every file is empty, so the assertions rest on which paths exist under each configured
		// folder, e.g. resources-deu/strings.xml is expected only under the deu language.
		for (String path : new String[] { "manifest.xml", "source/App.mc", "source-extra/Extra.mc", "source-standin/Standin.mc", "resources/strings.xml",
				"resources-deu/strings.xml", "resources-standin/layout.xml", "barrels/A.barrel", "barrels/B/monkey.jungle",
				"barrels/B/extra.jungle" }) {
			write(path, "");
		}
	}

	@After
	public void tearDown() {
		if (mSdkSetting == null) {
			System.clearProperty(Monkeybrains.SDK_PROPERTY);
		} else {
			System.setProperty(Monkeybrains.SDK_PROPERTY, mSdkSetting);
		}
	}

	private File write(String path, String text) throws Exception {
		File file = new File(mApp, path);
		// Creates missing parent folders and overwrites any file already there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The paths of the values relative to the app folder; a group as "[a, b]". */
	private List<String> paths(List<StringValue> values) throws Exception {
		List<String> paths = new ArrayList<>();
		for (StringValue value : values) {
			// A group becomes one bracketed, sorted entry such as [barrels/B/extra.jungle,
			// barrels/B/monkey.jungle] instead of being flattened.
			if (value instanceof GroupValue) {
				paths.add(paths(((GroupValue) value).getGroupValues()).toString());
			} else {
				// Relativizes against the canonical app folder, since the manifest assertion
				// expects canonical paths; against a temporary folder under a symbolic link, a
				// non-canonical base would give ../ paths.
				paths.add(mApp.getCanonicalFile().toPath().relativize(new File(value.toString()).toPath()).toString());
			}
		}
		// Plain string order puts '[' before 'b' and '-' before '/', which is why the expected
		// lists start with the group string and list source-extra ahead of source/.
		Collections.sort(paths);
		return paths;
	}

	@Test
	public void evaluatesTheProjectJungleForTheDevice() throws Exception {
		// typecheck 2 is expected to give INFORMATIVE, and 1z with disable-constant-folding the
		// two optimization types asserted below; sources is a plain variable that base.sourcePath
		// reads as $(sources), and standin.sourcePath extends its own earlier value.
		File jungle = write("monkey.jungle", String.join("\n",
				"# The app",
				"project.manifest = manifest.xml",
				"project.typecheck = 2",
				"project.optimization = 1z,disable-constant-folding",
				"sources = source;source-extra",
				"base.sourcePath = $(sources)",
				"base.lang.deu = resources-deu",
				"standin.sourcePath = $(standin.sourcePath);source-standin",
				"base.barrelPath = barrels/A.barrel;[barrels/B/monkey.jungle;barrels/B/extra.jungle]",
				""));
		// The constructor only takes the device manager and the jungle files; evaluation results
		// are read after processJungles.
		JungleManager manager = new JungleManager(mDevices, Collections.singletonList(jungle));
		manager.processJungles();

		assertEquals(new File(mApp, "manifest.xml").getCanonicalFile(), manager.getManifestFile());
		assertEquals(Compiler2.TypeCheckLevel.INFORMATIVE, manager.getTypeCheckLevel());
		assertEquals(Set.of(Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS, Optimizer.OptimizationType.OPTIMIZATION_STATIC_MODULE_ELIMINATION),
				manager.getOptimizationConfig().getAll());
		Qualifier standin = manager.evaluateDevice("standin");
		assertEquals(List.of("source-extra/Extra.mc", "source-standin/Standin.mc", "source/App.mc"), paths(standin.getSourcePath()));
		assertEquals(List.of("resources-standin/layout.xml", "resources/strings.xml"), paths(standin.getResourcePath()));
		assertEquals(List.of("resources-deu/strings.xml"), paths(standin.getSingleLanguageResources("deu")));
		assertEquals(List.of("[barrels/B/extra.jungle, barrels/B/monkey.jungle]", "barrels/A.barrel"), paths(standin.getBarrelPath()));
		assertEquals(Collections.emptyList(), manager.getErrors());
	}

	@Test
	public void reportsALanguageLookupWithoutALanguageInItsOwnQualifier() throws Exception {
		File jungle = write("monkey.jungle", "project.manifest = manifest.xml\nbase.lang.deu = $(base.lang)\n");
		JungleManager manager = new JungleManager(mDevices, Collections.singletonList(jungle));
		manager.processJungles();

		assertEquals(2, manager.getErrors().get(0).getLine());
	}

	@Test
	public void reportsASyntaxErrorAtItsFileAndLine() throws Exception {
		File jungle = write("monkey.jungle", "project.manifest = manifest.xml\nbase.sourcePath = = source\n");
		JungleManager manager = new JungleManager(mDevices, Collections.singletonList(jungle));

		com.garmin.monkeybrains.compiler2.errors.Error error = manager.getErrors().get(0);
		assertEquals(jungle.getAbsolutePath(), error.getFile());
		assertEquals(2, error.getLine());
	}
}
