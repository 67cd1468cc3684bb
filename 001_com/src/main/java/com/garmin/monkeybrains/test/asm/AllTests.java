/*
 * Runs the assembler test class as one JUnit suite.
 */
package com.garmin.monkeybrains.test.asm;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({AssemblerTests.class})
public class AllTests {
}
