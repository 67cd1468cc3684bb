package com.garmin.connectiq.common.antlr.monkeybrains;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.junit.Test;

public class MonkeyC2020ParserTest {

	/** Every construct the compiler's front end reads. */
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
			"  native function nat() as Void;",
			"}",
			"");

	private static List<String> errors(String source) {
		MonkeyC2020Parser parser = new MonkeyC2020Parser(new CommonTokenStream(new MonkeyC2020Lexer(CharStreams.fromString(source))));
		List<String> errors = new ArrayList<>();
		parser.removeErrorListeners();
		parser.addErrorListener(new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
					String msg, RecognitionException e) {
				errors.add(line + ": " + msg);
			}
		});
		parser.program();
		return errors;
	}

	@Test
	public void parsesEveryConstruct() {
		assertEquals(new ArrayList<String>(), errors(ALL));
	}

	@Test
	public void reportsAMissingBraceAtItsLine() {
		List<String> errors = errors("class A {\n  function f() {\n    x = 1;\n\n  function g() {\n  }\n}\n");
		assertEquals(1, errors.size());
		assertEquals("5", errors.get(0).split(":")[0]);
	}
}
