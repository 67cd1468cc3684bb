/*
 * Tests the syntax analyzer. analyze writes a source into a fresh project folder and runs the
 * analyzer, which writes IR under out/mir and reports errors into the returned context. ir reads
 * that IR back.
 */
package com.garmin.monkeybrains.compiler2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.monkeyc.SyntaxAnalyzerContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyntaxAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every construct the front end reads. */
	static final String ALL = String.join("\n",
			"//! The module",
			"import Toybox.Lang;",
			"using Toybox.System as Sys;",
			"typedef Pair as [Number, String?];",
			"(:glance :api(3) :typecheck([disableBackgroundCheck, disableGlanceCheck]))",
			"module M {",
			"  const K = -1;",
			"  var gD as Dictionary<String, Array<Number>> = {} as Dictionary<String, Array<Number>>;",
			"  enum Color { RED, GREEN = 5 }",
			"  class A extends Lang.Object {",
			"    private static var mCb as Method(a as Number) as Void or Null;",
			"    hidden var mI as interface { var size as Number; };",
			"    (:debug) public function f(x as Number, y) as Number or String {",
			"      var a = x * 2 + 1 - 3 / 1 % 2, b = (x & 0xF) | (x ^ 017) << 2 >> 1;",
			"      var c = !true && false || x and y or ~x != 1 == (x < 1) >= (x > 2) <= 3.5;",
			"      var d = x > 0 ? new A() : self instanceof A;",
			"      var e = [1, 2] as Array<Number>, g = new [4]b, h = [1]b, i = new Array<Number>[2];",
			"      var j = { \"k\" => 'c', :s => 2l }, k = $.M.K, l = x has :f, n = null;",
			"      e[0] += 1; b++; --b; self.mI = null; Sys.println((x as Number).toString());",
			"      if (x) { } else if (y) { } else { }",
			"      while (x < 2) { x++; continue; }",
			"      do { break; } while (false);",
			"      for (var p = 0, q = 1; p < q; p++, q--) { }",
			"      switch (x) { case 1: case instanceof A: break; default: x = 2; }",
			"      try { throw new Lang.Exception(); } catch (ex instanceof Lang.Exception) { } catch (ex2) { throw ex2; } finally { }",
			"      return x;",
			"    }",
			"  }",
			"}",
			"");

	/**
	 * newFolder throws if project already exists, so analyze can run once per test. The analyzer
	 * reads the in-memory bytes, while the path supplies the file name used for the IR.
	 */
	private Compiler2Context analyze(String source) throws Exception {
		File project = tmp.newFolder("project");
		File file = new File(project, "app.mc");
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
		Compiler2Context context = new Compiler2Context(BuildType.PRG, null);
		SyntaxAnalyzer analyzer = new SyntaxAnalyzer(new SyntaxAnalyzerContext(context, project, new File(tmp.getRoot(), "out"), false));
		analyzer.runSyntaxAnalysis(file.getPath(), new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
		return context;
	}

	/**
	 * The IR file takes the source's base name, so app.mc becomes out/mir/app.mir.
	 */
	private String ir() throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "out/mir/app.mir").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesTheIrOfEveryConstruct() throws Exception {
		Compiler2Context context = analyze(ALL);
		// Comparing the list's text shows any errors in the failure message.
		assertEquals("[]", context.getErrors().toString());
		String ir = ir();
		assertTrue(ir, ir.contains("//! The module\n"));
		// The alias after as is written as a symbol, :Sys.
		assertTrue(ir, ir.contains("using Toybox.System as :Sys;"));
		// typedef is written as type, and the optional String? is written as String or Null.
		assertTrue(ir, ir.contains("type Pair as [Number, String or Null];"));
		assertTrue(ir, ir.contains("class A extends Lang.Object {"));
		assertTrue(ir, ir.contains("function f(x as Number, y) as Number or String {"));
		// Each of these checks that an IR opcode appears as the right-hand side of an assignment.
		assertTrue(ir, ir.contains("= newba "));
		assertTrue(ir, ir.contains("= newa Array<Number> "));
		assertTrue(ir, ir.contains("= canhazplz "));
		assertTrue(ir, ir.contains("= isa "));
		assertTrue(ir, ir.contains("try @"));
	}

	@Test
	public void reportsAMissingBraceAtItsLine() throws Exception {
		Compiler2Context context = analyze("class A {\n  function f() {\n    x = 1;\n\n  function g() {\n  }\n}\n");
		// Only one error is reported for the one missing brace.
		assertEquals(1, context.getErrors().size());
		assertEquals(5, context.getErrors().get(0).getLine());
		// The IR file is still written, but it is empty after the error.
		assertEquals("", ir());
	}
}
