package com.garmin.monkeybrains.speaknoevil.model.types;

/**
 * Simple class that represents the "any" type in Monkey C.
 *
 */
public class AnyType implements MonkeyType
{
    // no contents to speak of
}
