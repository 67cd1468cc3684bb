package com.garmin.monkeybrains.speaknoevil.model.types;

import java.util.List;

/**
 * Provides support for the type of object that is known as a "tuple". Tuples
 * are just ordered collections of types, in essence.
 *
 */
public class TupleType implements MonkeyType
{
    private final List<MonkeyType> mTypes;

    /**
     * Constructor for this type.
     *
     * @param aTypes the list of types that make up this tuple.
     */
    public TupleType(List<MonkeyType> aTypes)
    {
        // Stored as given, not copied. The order of the list is the order of the tuple.
        mTypes = aTypes;
    }

    /**
     * Returns the list of types that makes up this tuple.
     *
     * @return The list of types associated with this tuple.
     */
    public List<MonkeyType> getTypes()
    {
        return mTypes;
    }

}
