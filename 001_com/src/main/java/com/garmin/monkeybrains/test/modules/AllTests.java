/*
 * JUnit suite that runs the module test cases as one group.
 */
package com.garmin.monkeybrains.test.modules;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	ModuleTestCases.class
})
public class AllTests {

}
