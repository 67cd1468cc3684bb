/*
 * Objects that can produce a copy of themselves with one register value substituted for another.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

public interface Replaceable
{
   Replaceable cloneWithReplacement( RegisterValue fromValue, RegisterValue toValue );
}
