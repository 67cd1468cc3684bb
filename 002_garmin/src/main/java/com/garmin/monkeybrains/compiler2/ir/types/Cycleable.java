/*
 * Lets a type print and compare itself relative to an enclosing PolyType.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

public interface Cycleable
{
    String toStringFromPolyType(PolyType parent);

    boolean equalsFromPolyType(Type type, PolyType parent);
}
