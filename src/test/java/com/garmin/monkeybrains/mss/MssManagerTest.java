/*
 * Checks that MssManager reads a style sheet into named styles. The same manager instance, filled
 * once by readMSS, then serves getStyleProperties and writeStyleClasses. Parse errors are gathered
 * in the Compiler2Context rather than thrown, and the second test counts them there.
 */
package com.garmin.monkeybrains.mss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MssManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void givesTheStylesToTheResourcesThatNameThem() throws Exception {
		File styles = tmp.newFile("styles.mss");
		Files.write(styles.toPath(), String.join("\n",
				"/* Two styles */",
				"title {",
				"    text: @Strings.Title;",
				"    color: Graphics.COLOR_RED;",
				"}",
				"logo {",
				"    bitmap: @Drawables.Logo;",
				"    icon: @Lib.Drawables.Icon;",
				"    x: center;",
				"}",
				"").getBytes(StandardCharsets.UTF_8));
		Compiler2Context context = new Compiler2Context(Compiler2.BuildType.PRG, null);
		MssManager manager = new MssManager(context, null);
		manager.readMSS(null, styles, null);
		// No errors means the comment line, the two blocks and the references all parsed.
		assertEquals(Collections.emptyList(), context.getErrors());

		// A space-separated list of style names merges the properties of both styles into one map;
		// each value keeps its source text.
		Map<String, String> attributes = manager.getStyleProperties("title logo", new FileInfo("layout.xml"), null);
		assertEquals("@Strings.Title", attributes.get("text"));
		assertEquals("Graphics.COLOR_RED", attributes.get("color"));
		assertEquals("@Drawables.Logo", attributes.get("bitmap"));
		assertEquals("@Lib.Drawables.Icon", attributes.get("icon"));
		assertEquals("center", attributes.get("x"));

		MonkeyCWriter writer = new MonkeyCWriter();
		// Only resource references become constants in the generated code, typed as Symbol.
		manager.writeStyleClasses(null, writer, NamespaceId.REZ);
		String code = writer.toString();
		// A reference such as @Strings.Title becomes a symbol of its id alone, :Title.
		assertTrue(code, code.contains("const text as Symbol = :Title;"));
		assertTrue(code, code.contains("const bitmap as Symbol = :Logo;"));
	}

	/** A reference whose id is missing is one error, at the id; the reference stays whole. */
	@Test
	public void refusesAReferenceWithoutItsId() throws Exception {
		File styles = tmp.newFile("styles.mss");
		// "@Strings." ends at the dot, with no id before the semicolon.
		Files.write(styles.toPath(), "title {\n    text: @Strings.;\n}\n".getBytes(StandardCharsets.UTF_8));
		Compiler2Context context = new Compiler2Context(Compiler2.BuildType.PRG, null);
		new MssManager(context, null).readMSS(null, styles, null);
		assertEquals(1, context.getErrors().size());
		// Counting columns from zero, 2,19 is the second line at the column right after the dot,
		// where the missing id would start.
		assertTrue(context.getErrors().get(0).toString(), context.getErrors().get(0).toString().contains("2,19"));
	}
}
