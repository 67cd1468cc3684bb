/*
 * Tests the documentation generator end to end through SpeakNoEvil.simpleMain. Each test writes
 * source files with //! doc comments into a temporary folder and runs the tool on them with an
 * output folder. It then checks what the tool printed, the code it returned, or the HTML pages,
 * lists, ditamaps and asset folders it wrote. Standard output or error is swapped for an in-memory
 * stream around the run and restored in a finally block, so later tests print normally.
 */
package com.garmin.monkeybrains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpeakNoEvilTest {

	/**
	 * A fresh folder is made for each test and removed after it, so tests in this class can reuse
	 * file names such as Shapes.mc.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TemporaryFolder.newFile throws if the name already exists in the folder, so each file name
	 * is written at most once per test.
	 */
	private File source(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesPagesListsAndDitamapsFromDocComments() throws Exception {
		// Every declaration kind gets a //! comment so its text can be found on a page later. The
		// function nothing documents a parameter it does not declare, which produces the warning
		// checked below.
		File shapes = source("Shapes.mc", String.join("\n",
				"//! Shapes and their areas.",
				"module Shapes {",
				"    //! The number of sides of a square.",
				"    const SQUARE_SIDES = 4;",
				"    //! Kinds of shape.",
				"    enum { KIND_CIRCLE, KIND_SQUARE }",
				"    //! A size in pixels.",
				"    typedef Size as Number;",
				"    //! A square with a side length.",
				"    class Square {",
				"        var side as Number = 1;",
				"        //! Gives the area of the square.",
				"        //! @param scale [Number] The factor the side is multiplied by",
				"        //! @return [Number] The area",
				"        //! @example",
				"        //!   var area = new Square().area(2);",
				"        function area(scale as Number) as Number { return side * side * scale * scale; }",
				"        //! Gives nothing.",
				"        //! @param missing [Number] Names no parameter",
				"        function nothing() as Void { }",
				"    }",
				"}"));
		// A second module, so the index must list more than one page.
		File colors = source("Colors.mc", "//! Colour helpers.\nmodule Colors {\n    //! Red.\n    const RED = 0xFF0000;\n}\n");
		File out = new File(tmp.getRoot(), "doc");

		// The warning goes to standard output, so it is captured here. The finally block restores
		// System.out even if simpleMain throws.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SpeakNoEvil.simpleMain(new String[] { "-a", "-o", out.getPath(), shapes.getPath(), colors.getPath() });
		} finally {
			System.setOut(stdout);
		}

		// The warning names both the undeclared parameter and its function.
		assertTrue(printed.toString("UTF-8").contains("Parameter 'missing' is not declared for function 'nothing'"));
		assertTrue(read(new File(out, "index.html")).contains("Colors.html"));
		// The class page sits under Toybox/ followed by its module name.
		String square = read(new File(out, "Toybox/Shapes/Square.html"));
		assertTrue(square.contains("Gives the area of the square."));
		assertTrue(square.contains("The factor the side is multiplied by"));
		assertTrue(square.contains("var area = new Square().area(2);"));
		String module = read(new File(out, "Toybox/Shapes.html"));
		// Constants, enum values and typedefs are all documented on their module's page, not on
		// pages of their own.
		assertTrue(module.contains("SQUARE_SIDES") && module.contains("KIND_SQUARE") && module.contains("A size in pixels."));
		assertTrue(read(new File(out, "class_list.html")).contains("Square"));
		assertTrue(read(new File(out, "method_list.html")).contains("area"));
		assertTrue(new File(out, "class_list.ditamap").exists());
		assertTrue(new File(out, "internal_class_list.ditamap").exists());
		// Only the number of files in css and js together is checked, not their names.
		assertEquals(6, new File(out, "css").list().length + new File(out, "js").list().length);
	}

	@Test
	public void linksMidSentenceReferencesKeepsDefinitionTextAndTakesAnEmptyOption() throws Exception {
		// The reference appears once bare in mid-sentence and once in braces. It is followed by a
		// paragraph starting with a bracketed word and an @option tag with no text.
		File shapes = source("Shapes.mc", String.join("\n",
				"//! Shapes.",
				"module Shapes {",
				"    //! A square.",
				"    class Square {",
				"    }",
				"    //! Makes one like Shapes.Square; see {Shapes.Square}.",
				"    //!",
				"    //! [small] A small square, in [px].",
				"    //! @param size [Number] The size",
				"    //! @option",
				"    function make(size as Number) as Square { return new Square(); }",
				"}"));
		File out = new File(tmp.getRoot(), "doc");

		// A return of 0 shows the empty @option tag does not fail the run.
		assertEquals(0, SpeakNoEvil.simpleMain(new String[] { "-a", "-o", out.getPath(), shapes.getPath() }));
		String module = read(new File(out, "Toybox/Shapes.html"));
		// The link is relative to the module page, so it climbs one folder with ../ before
		// Toybox/. The semicolon stays outside the link.
		assertTrue(module, module.contains("like <a href='../Toybox/Shapes/Square.html'>Shapes.Square</a>;"));
		assertTrue(module, module.contains("see <a href='../Toybox/Shapes/Square.html'>Shapes.Square</a>."));
		assertTrue(module, module.contains("A small square, in [px]."));
	}

	@Test
	public void reportsDevicesItCannotLoadForAJungle() throws Exception {
		// The jungle names a manifest, and the devices override path below points at a folder that
		// is never created.
		File jungle = source("monkey.jungle", "project.manifest = manifest.xml\n");
		File colors = source("Colors.mc", "//! Colour helpers.\nmodule Colors {\n}\n");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			// The unloadable devices folder makes simpleMain return 1 rather than throw.
			assertEquals(1, SpeakNoEvil.simpleMain(new String[] { "-o", new File(tmp.getRoot(), "doc").getPath(), "-j", jungle.getPath(),
					"--override-devices-json", new File(tmp.getRoot(), "devices").getPath(), colors.getPath() }));
		} finally {
			System.setErr(stderr);
		}
		// The message carries the fixed prefix and then the missing folder.
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("ERROR: Unable to load devices: Devices folder not found: "));
	}
}
