package com.garmin.monkeybrains.compiler2.project;

import com.garmin.monkeybrains.compiler2.Compiler2;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility to convert new style tests into a Monkey C test runner class
 * (RunNoEvil) and, for barrel tests, an application class hosting it.
 */
public class TestsGenerator {
    /**
     * Maximum number of tests handled by each generated populate/evaluate function.
     */
    private static final int TESTS_PER_BLOCK = 30;

    /**
     * This is the class name of the generated host application for barrel tests.
     */
    public static final String BARREL_TEST_APP_NAME = "RunNoEvilApp";

    /**
     * Generates the new style test application given a list of all of the test identifiers.
     *
     * @param paths         A list of test identifiers; each test identifier is the list of
     *                      its symbols, joined with ".". If the symbol "$" is the first
     *                      symbol, it is ignored.
     * @param testType      The type of test to generate
     * @return              The test application as a string
     */
    public static String generateTests(List<List<String>> paths, Compiler2.TestType testType) {
        final MonkeyCWriter writer = new MonkeyCWriter();
        boolean barrelTest = (testType == Compiler2.TestType.BARREL);

        // With no tests, no RunNoEvil class is generated. A barrel test still gets its imports and
        // the host app class below.
        if (paths == null || paths.isEmpty()) {
            if (barrelTest) {
                writer.emitLine("import Toybox.Lang;");
                writer.emitLine("import Toybox.WatchUi;");
            }
        } else {
            ArrayList<String> mcPaths = new ArrayList<>();
            for (List<String> path : paths) {
                String mcPath = "";
                // i counts the symbols already emitted, so "$" is dropped only in first position.
                // For example, ["$","A","b"] gives "A.b", while ["A","$"] gives "A.$".
                int i = 0;
                for (String symbol : path) {
                    if (i != 0) {
                        mcPath += ".";
                    }
                    else if (symbol.equals("$")) {
                        continue;
                    }
                    mcPath += symbol;
                    ++i;
                }
                mcPaths.add(mcPath);
            }

            writer.emit("import Toybox.Lang;");
            writer.emitLine("import Toybox.Test;");
            if (barrelTest) {
                writer.emitLine("import Toybox.WatchUi;");
            }
            writer.emitNewLine();

            // Type checking and code completion are disabled for the generated runner.
            writer.emitLine("(:typecheck(false) :languageServer(do_not_complete))");
            writer.emitLine("function getTestObject() as RunNoEvil {");
            writer.emitLine("return new RunNoEvil();");
            writer.emitLine("}");

            writer.emitLine("(:typecheck(false) :languageServer(do_not_complete))");
            writer.emitLine("class RunNoEvil extends Test.Test {");
            writer.emitLine("private var logger as Logger;");
            writer.emitLine("private var idToName as Array;");
            writer.emitNewLine();

            writer.emitLine("function initialize() {");
            writer.emitLine("Test.Test.initialize();");
            writer.emitLine("logger = new Test.Logger();");
            writer.emitLine(String.format("idToName = new [%d];", mcPaths.size()));

            // calculate the number of generated functions needed, each will
            // populate (or subsequently evaluate) up to TESTS_PER_BLOCK.
            int blocks_of_tests = (mcPaths.size() + TESTS_PER_BLOCK-1) / TESTS_PER_BLOCK;

            // the constructor of the RunNoEvil class calls the generated
            // population functions.
            for (int i = 0; i < blocks_of_tests; ++i) {
                // Blocks cover half-open ranges [bot, top) clamped to the test count. For example,
                // 65 tests give 0_to_30, 30_to_60 and 60_to_65. All three loops must compute
                // identical bounds because the generated function names depend on them.
                int bot = TESTS_PER_BLOCK * (i);
                int top = TESTS_PER_BLOCK * (i+1);
                if (mcPaths.size() < top) {
                    top = mcPaths.size();
                }
                writer.emitLine(String.format("populate_test_entries_%d_to_%d();", bot, top));
            }

            writer.emitLine("}");

            // Helpers to look up tests by name or index.
            writer.emitLine("function getIndexOf(name as String) as Number {");
            // The generated code falls back to a linear search on targets where Array lacks
            // indexOf.
            writer.emitLine("if (idToName has :indexOf) {");
            writer.emitLine("return idToName.indexOf(name);");
            writer.emitLine("}");
            writer.emitLine("var j = idToName.size();");
            writer.emitLine("for (var i = 0; i < j; ++i) {");
            writer.emitLine("if (idToName[i].equals(name)) {");
            writer.emitLine("return i;");
            writer.emitLine("}");
            writer.emitLine("}");
            writer.emitLine("return -1;");
            writer.emitLine("}");
            writer.emitLine("function getTestName(id as Number) as String {");
            writer.emitLine("return idToName[id];");
            writer.emitLine("}");
            writer.emitLine("function getNumberOfTests() as Number {");
            writer.emitLine("return idToName.size();");
            writer.emitLine("}");


            for (int i = 0; i < blocks_of_tests; ++i) {
                int bot = TESTS_PER_BLOCK * (i);
                int top = TESTS_PER_BLOCK * (i+1);
                if (mcPaths.size() < top) {
                    top = mcPaths.size();
                }

                // This function is responsible for populating the idToName in
                // block of up to TESTS_PER_BLOCK.
                writer.emitLine(String.format("function populate_test_entries_%d_to_%d() as Void {", bot, top));
                for (int j = bot; j < top; ++j) {
                    writer.emitLine(String.format("idToName[%d] = \"%s\";", j, mcPaths.get(j)));
                }
                writer.emitLine("}");

                // This function is responsible for evaluating the test given a test
                // identifier such as above.
                writer.emitLine(String.format("function evaluate_test_entries_%d_to_%d(id as Number, logger as Logger) {", bot, top));
                writer.emitLine("var result = false;");
                for (int j = bot; j < top; ++j) {
                    // Each block's function is one if/else-if chain. An id not in the block
                    // matches nothing and returns false.
                    String fmt = (j == bot) ? "if (id == %d) {" : "} else if (id == %d) {";
                    writer.emitLine(String.format(fmt, j));
                    // The "$." prefix is added here, which is why a leading "$" is stripped from
                    // each path above.
                    writer.emitLine(String.format("result = $.%s(logger);", mcPaths.get(j)));
                }
                writer.emitLine("}");
                writer.emitLine("return result;");
                writer.emitLine("}");

            }

            writer.emitLine("function runTest(test as String or Number) as Boolean {");
            writer.emitLine("var id = test;");
            writer.emitLine("if (test instanceof Lang.String) {");
            writer.emitLine("id = getIndexOf(test);");
            writer.emitLine("}");
            writer.emitLine("assertMessage(id >= 0, \"Could not find '\" + test + \"'\");");
            writer.emitLine("var result = false;");
            for (int i = 0; i < blocks_of_tests; ++i) {
                int bot = TESTS_PER_BLOCK * (i);
                int top = TESTS_PER_BLOCK * (i+1);
                if (mcPaths.size() < top) {
                    top = mcPaths.size();
                }
                // Branches test upper bounds in ascending order, so each id reaches its block. An
                // id at or past the test count matches no branch and yields false.
                String fmt = i == 0 ? "if (id < %d) {" : "else if (id < %d) {";
                writer.emitLine(String.format(fmt, top));
                writer.emitLine(String.format("result = self.evaluate_test_entries_%d_to_%d(id, logger);", bot, top));
                writer.emitLine("}");
            }
            // A test that returns something other than a Boolean counts as a failure.
            writer.emitLine("if (result instanceof Boolean) {");
            writer.emitLine("return result;");
            writer.emitLine("}");
            writer.emitLine("return false;");
            writer.emitLine("}");
            writer.emitLine("}");
        }
        // For barrel tests, the host app class is emitted whether or not any tests exist.
        if (barrelTest) {
            writer.emitLine(String.format("class %s extends Toybox.Application.AppBase {", BARREL_TEST_APP_NAME));
            writer.emitLine("function initialize() {");
            writer.emitLine("AppBase.initialize();");
            writer.emitLine("}");
            writer.emitLine("function getInitialView() {");
            writer.emitLine("return [ new WatchUi.View() ];");
            writer.emitLine("}");
            writer.emitLine("}");
        }
        return writer.toString();
    }

}
