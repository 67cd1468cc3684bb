package com.garmin.monkeybrains.speaknoevil.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A class designed to capture a set of information about things that appear
 * to be functions. In Monkey C, this could be either a function or a callback.
 * As such, they have the same capabilities and this intermediate class was added.
 */
public class Functionesque
{
    /**
     * A class designed to hold the information associated with a parameter.
     * Parameters include a name and an associated Monkey Type.
     */
    public static class Parameter
    {
        private final String mName;
        private final MonkeyType mType;

        /**
         * Constructor taking the name and type of the parameter.
         *
         * @param aName The name of the parameter.
         * @param aType The type of the parameter.
         */
        public Parameter(String aName, MonkeyType aType)
        {
            mName = aName;
            mType = aType;
        }

        /**
         * @return The name of the parameter.
         */
        public String getName()
        {
            return mName;
        }

        /**
         * @return The type of the parameter.
         */
        public MonkeyType getType()
        {
            return mType;
        }
    }

    /**
     * Starts empty, so getParameters returns a list until setParameters replaces it.
     */
    private List<Parameter> mParameters = new ArrayList<Parameter>();
    /**
     * Defaults to AnyType, so a function with no stated return type reads as returning any rather
     * than null.
     */
    private MonkeyType mReturnType = new AnyType();

    /**
     * Sets the parameters for this function
     *
     * @param aParameters the parameters
     */
    public void setParameters(List<Parameter> aParameters)
    {
        // The given list is stored, not copied. Later changes by the caller show through, and null
        // is kept as null.
        mParameters = aParameters;
    }

    /**
     * Sets the monkey type that described what this function returns.
     *
     * @param aReturnType The return type.
     */
    public void setReturnType(MonkeyType aReturnType)
    {
        // Passing null replaces the AnyType default with null.
        mReturnType = aReturnType;
    }

    /**
     * Returns a list of parameters that are defined for this function.
     *
     * @return The parameters to this function.
     */
    public List<Parameter> getParameters()
    {
        // Returns the live list, so the caller's changes alter this function.
        return mParameters;
    }

    /**
     * Gets the return type for this function.
     *
     * @return The return type.
     */
    public MonkeyType getReturnType()
    {
        return mReturnType;
    }
}
