/*
 * Common abstract parent of the array, local and object-member store nodes; adds no members.
 */
package com.garmin.monkeybrains.compiler2.ir.assignment;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;

public abstract class MemoryAssignment extends BaseNode implements Replaceable
{

}
