package com.garmin.monkeybrains.speaknoevil.model.types;

/**
 * Support for Monkey C's void type as a return type.
 *
 */
public class VoidType implements MonkeyType
{
    // Nothing to do here
}
