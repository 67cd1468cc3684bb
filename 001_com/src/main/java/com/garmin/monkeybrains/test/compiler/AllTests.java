/*
 * Runs the compiler test cases as one JUnit suite.
 */
package com.garmin.monkeybrains.test.compiler;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({CompilerTestCases.class})
public class AllTests {

}
