/*
 * The common type of every IR operand value. It adds nothing to BaseNode.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;

public abstract class PrimitiveValue extends BaseNode {

}
