package com.garmin.monkeybrains.speaknoevil.model.types;

/**
 * This class exists to support the "Null" type that is used. It's not
 * something like void or any, but seriously a null indicates that the
 * implied variable is not a valid instance.
 *
 */
public class NullType implements MonkeyType
{
}
