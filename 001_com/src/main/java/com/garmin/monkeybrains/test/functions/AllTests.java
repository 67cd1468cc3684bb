/*
 * JUnit suite that runs the function test cases as one group.
 */
package com.garmin.monkeybrains.test.functions;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	FunctionTestCases.class
})
public class AllTests {
	
}
