package com.garmin.monkeybrains.speaknoevil.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to hold data associated with an interface.
 */
public class InterfaceType implements MonkeyType
{
    /**
     * Class to hold data associated with a function found in an interface. These will
     * be returned when someone asks for the interfaces like getFunctions().
     */
    public static class Function extends Functionesque
    {
        /**
         * Set only by the constructor, and there is no setter.
         */
        private String mName;

        /**
         * Constructor given the name of the function.
         *
         * @param aName the name of the function.
         */
        public Function(String aName)
        {
            mName = aName;
        }

        /**
         * Gets the name of the function.
         *
         * @return the name of the function.
         */
        public String getName()
        {
            return mName;
        }
    }

    /**
     * Class to hold data associated with a variable found in an interface. These instances
     * will be returned when someone asks for an interfaces like getVars().
     */
    public static class Var
    {
        /**
         * Name and type are set only by the constructor.
         */
        private String mName;
        private MonkeyType mType;

        /**
         * Constructor given the name and type of a variable.
         *
         * @param aName the name of the variable.
         * @param aType the type of the variable.
         */
        public Var(String aName, MonkeyType aType)
        {
            mName = aName;
            mType = aType;
        }

        /**
         * Returns the name associated with this class.
         *
         * @return The name of the variable.
         */
        public String getName()
        {
            return mName;
        }

        /**
         * Returns the MonkeyType associated with this class.
         *
         * @return The MonkeyType of the variable.
         */
        public MonkeyType getType()
        {
            return mType;
        }
    }

    /** List of functions associated with the interface. */
    private List<Function> mFunctions;

    /** List of variables associated with the interface. */
    private List<Var> mVars;

    /**
     * Constructor for InterfaceType.
     */
    public InterfaceType()
    {
        // Both lists start empty, so the getters never return null.
        mFunctions = new ArrayList<Function>();
        mVars = new ArrayList<Var>();
    }

    /**
     * Adds a function to the list of functions managed by this interface.
     *
     * @param aFunction the function to be added.
     */
    public void addFunction(Function aFunction)
    {
        // Functions keep insertion order. No check is made for duplicate names or null.
        mFunctions.add(aFunction);
    }

    /**
     * Adds a variable to the list of variables managed by this interface.
     *
     * @param aName the name of the variable.
     * @param aType the type of the variable.
     */
    public void addVar(String aName, MonkeyType aType)
    {
        // Each call adds a new Var, so adding the same name twice gives two entries.
        mVars.add(new Var(aName, aType));
    }

    /**
     * Returns a list of all functions associated with this interface.
     *
     * @return the list of functions.
     */
    public List<Function> getFunctions()
    {
        // Returns the live list, so changes by the caller alter this interface.
        return mFunctions;
    }

    /**
     * Returns a list of all variables associated with this interface.
     *
     * @return the list of variables
     */
    public List<Var> getVars()
    {
        // Also the live list, so changes by the caller alter this interface.
        return mVars;
    }
}
