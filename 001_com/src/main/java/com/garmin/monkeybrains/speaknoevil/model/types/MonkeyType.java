package com.garmin.monkeybrains.speaknoevil.model.types;

/**
 * Describes the types of things that we deal with in Monkey C. It is an empty interface
 * which is used to gather items that are subclasses of Monkey Types.
 *
 */
public interface MonkeyType
{
    // empty interface
}
