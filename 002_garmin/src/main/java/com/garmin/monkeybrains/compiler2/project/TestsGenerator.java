/*
 * Builds the MonkeyC source text for a test runner from a list of test function paths. Each path
 * is joined into a dotted name, and the names are stored in a generated RunNoEvil class that maps
 * numeric ids to tests. The ids are split into blocks of TESTS_PER_BLOCK, and each block gets its
 * own populate and evaluate function. The generated runTest picks a block by id range and returns
 * the test's Boolean result. Barrel test runs also get an empty application class appended.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.garmin.monkeybrains.compiler2.Compiler2;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the MonkeyC source that runs the tests.
 * 
 */
public class TestsGenerator {

    /**
     * Used as the class name of the generated application that is emitted for barrel tests.
     */
    public static final String BARREL_TEST_APP_NAME = "RunNoEvilApp";

    public static String generateTests(List<List<String>> fully_qualified_paths, Compiler2.TestType testType) {
        MonkeyCWriter result = new MonkeyCWriter();
        boolean barrel = testType == Compiler2.TestType.BARREL;

        // With a null or empty list, no test class is generated at all, and only the barrel
        // imports are written.
        if ((fully_qualified_paths == null) || fully_qualified_paths.isEmpty()) {
            // will produce no tests
            // Add imports for the barrel app
            if (barrel) {
                result.emitLine("import Toybox.Lang;");
                result.emitLine("import Toybox.WatchUi;");
            }
        } else {
            // Convert paths to MonkeyC form
            List<String> mcPaths = new ArrayList<String>();
            for (List<String> path : fully_qualified_paths) {
                int i = 0;
                String mcPath = "";
                // The counter i counts the symbols already appended, so a "$" is dropped only when
                // it comes first. For example, ["$","Foo","testBar"] becomes "Foo.testBar", while
                // ["Foo","$"] becomes "Foo.$".
                for (String symbol : path) {
                    if (i != 0) {
                        mcPath += ".";
                    } else if (symbol.equals("$")) {
                        continue;
                    }
                    mcPath += symbol;
                    ++i;
                }
                mcPaths.add(mcPath);
            }

            // Add imports for tests
            result.emit("import Toybox.Lang;");
            result.emitLine("import Toybox.Test;");
            if (barrel) {
                result.emitLine("import Toybox.WatchUi;");
            }
            result.emitNewLine();

            // Generate RunNoEvil test-helper class
            result.emitLine("(:typecheck(false) :languageServer(do_not_complete))");
            result.emitLine("function getTestObject() as RunNoEvil {");
            result.emitLine("return new RunNoEvil();");
            result.emitLine("}");

            result.emitLine("(:typecheck(false) :languageServer(do_not_complete))");
            result.emitLine("class RunNoEvil extends Test.Test {");

            result.emitLine("private var logger as Logger;");
            result.emitLine("private var idToName as Array;");
            result.emitNewLine();

            result.emitLine("function initialize() {");
            result.emitLine("Test.Test.initialize();");
            result.emitLine("logger = new Test.Logger();");
            // The generated array has one slot per test, and the array index is the test id; the
            // populate functions below fill each slot.
            result.emitLine(String.format("idToName = new [%d];", mcPaths.size()));

            // This is ceiling division, so any leftover tests get a block of their own. For
            // example, 65 tests give (65+29)/30 = 3 blocks covering [0,30), [30,60) and [60,65),
            // where top is exclusive.
            int blocks_of_tests = (mcPaths.size() + (TESTS_PER_BLOCK - 1)) / TESTS_PER_BLOCK;
            for (int i = 0; i < blocks_of_tests; ++i) {
                int bot = TESTS_PER_BLOCK * (i);
                int top = TESTS_PER_BLOCK * (i + 1);
                if (mcPaths.size() < top) {
                    top = mcPaths.size();
                }
                // These calls must match the function names emitted further down, so the bot/top
                // calculation, which appears three times, has to stay identical in every place.
                result.emitLine(String.format("populate_test_entries_%d_to_%d();", bot, top));
            }
            result.emitLine("}");

            result.emitLine("function getIndexOf(name as String) as Number {");
            // The generated lookup uses the array's indexOf when the runtime has it, and otherwise
            // scans the array linearly; in both cases it gives -1 for an unknown name.
            result.emitLine("if (idToName has :indexOf) {");
            result.emitLine("return idToName.indexOf(name);");
            result.emitLine("}");
            result.emitLine("var j = idToName.size();");
            result.emitLine("for (var i = 0; i < j; ++i) {");
            result.emitLine("if (idToName[i].equals(name)) {");
            result.emitLine("return i;");
            result.emitLine("}");
            result.emitLine("}");
            result.emitLine("return -1;");
            result.emitLine("}");

            result.emitLine("function getTestName(id as Number) as String {");
            result.emitLine("return idToName[id];");
            result.emitLine("}");

            result.emitLine("function getNumberOfTests() as Number {");
            result.emitLine("return idToName.size();");
            result.emitLine("}");

            for (int i = 0; i < blocks_of_tests; ++i) {
                int bot = TESTS_PER_BLOCK * (i);
                int top = TESTS_PER_BLOCK * (i + 1);
                if (mcPaths.size() < top) {
                    top = mcPaths.size();
                }
                result.emitLine(String.format("function populate_test_entries_%d_to_%d() as Void {", bot, top));
                for (int j = bot; j < top; ++j) {
                    result.emitLine(String.format("idToName[%d] = \"%s\";", j, mcPaths.get(j)));
                }

                result.emitLine("}");

                result.emitLine(String.format("function evaluate_test_entries_%d_to_%d(id as Number, logger as Logger) {", bot, top));
                result.emitLine("var result = false;");

                for (int j = bot; j < top; ++j) {
                    // Produces an if/else-if chain with one branch per id in the block. The single
                    // closing brace emitted after the loop closes the last branch, which works
                    // because every block holds at least one test.
                    result.emitLine(String.format((j == bot) ? "if (id == %d) {" : "} else if (id == %d) {", j));
                    // The "$." prefix resolves the test from the global module. Each test function
                    // receives the logger, and its return value becomes the result.
                    result.emitLine(String.format("result = $.%s(logger);", mcPaths.get(j)));
                }
                result.emitLine("}");

                result.emitLine("return result;");
                result.emitLine("}");
            }

            result.emitLine("function runTest(test as String or Number) as Boolean {");
            result.emitLine("var id = test;");
            result.emitLine("if (test instanceof Lang.String) {");
            result.emitLine("id = getIndexOf(test);");
            result.emitLine("}");
            result.emitLine("assertMessage(id >= 0, \"Could not find '\" + test + \"'\");");
            result.emitLine("var result = false;");

            for (int i = 0; i < blocks_of_tests; ++i) {
                int bot = TESTS_PER_BLOCK * (i);
                int top = TESTS_PER_BLOCK * (i + 1);
                if (mcPaths.size() < top) {
                    top = mcPaths.size();
                }
                // Blocks are tested in ascending order, so the first exclusive top that is greater
                // than id selects the block. For example, with 65 tests, id 45 fails "id < 30" and
                // matches "id < 60". An id at or beyond the last top matches no block and leaves
                // result false.
                result.emitLine((i == 0) ? String.format("if (id < %d) {", top) : String.format("else if (id < %d) {", top));
                result.emitLine(String.format("result = self.evaluate_test_entries_%d_to_%d(id, logger);", bot, top));
                result.emitLine("}");
            }

            // A test that returns anything other than a Boolean, such as null, is reported as
            // false.
            result.emitLine("if (result instanceof Boolean) {");
            result.emitLine("return result;");
            result.emitLine("}");
            result.emitLine("return false;");
            result.emitLine("}");

            result.emitLine("}");
        }

        // The application class is emitted even when there are no tests, so a barrel build still
        // gets an app with a single empty view.
        if (barrel) {
            // Generate an empty application for barrel tests
            result.emitLine("(:typecheck(false) :languageServer(do_not_complete))");
            result.emitLine(String.format("class %s extends Toybox.Application.AppBase {", BARREL_TEST_APP_NAME));
            result.emitLine("function initialize() {");
            result.emitLine("AppBase.initialize();");
            result.emitLine("}");
            result.emitLine("function getInitialView() {");
            result.emitLine("return [ new WatchUi.View() ];");
            result.emitLine("}");
            result.emitLine("}");
        }

        return result.toString();
    }

    // Number of tests handled by each generated function block.
    private static final int TESTS_PER_BLOCK = 30;
}
