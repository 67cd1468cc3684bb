package com.garmin.monkeybrains.speaknoevil.model.types;

import java.util.List;

/**
 * This is a type of type that describes something that can take on multiple
 * different types.
 *
 */
public class PolyType implements MonkeyType
{
    /** The list of monkey types that this class represents. */
    private List<MonkeyType> mTypes;

    /**
     * Constructor for the PolyType class.
     *
     * @param aTypes the types to be bundled into this one instance.
     */
    public PolyType(List<MonkeyType> aTypes)
    {
        // The list is stored as given, not copied, so later changes to it change this type.
        mTypes = aTypes;
    }

    /**
     * Returns a list of the polymorphic typed objects.
     *
     * @return The list of types.
     */
    public List<MonkeyType> getTypes()
    {
        return mTypes;
    }
}
