package com.garmin.monkeybrains.speaknoevil.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a dictionary type like { :one => 1, :two => 2 };
 */
public class DictionaryType implements MonkeyType
{
    /**
     * A class to describe the name and type of an entry in the dictionary.
     */
    public class Entry
    {
        /**
         * Entry is an inner class. Each instance keeps a reference to its DictionaryType and can
         * only be created through one.
         */
        private final String mName;
        private final MonkeyType mType;

        /**
         * Constructor for an entry given a name and a type for the value.
         *
         * @param aName The name of the entry.
         * @param aType The type of the value of the entry.
         */
        public Entry(String aName, MonkeyType aType)
        {
            mName = aName;
            mType = aType;
        }

        /**
         * Returns the name of the entry.
         *
         * @return The name of the entry.
         */
        public String getName()
        {
            return mName;
        }

        /**
         * Gets the type of this dictionary entry.
         *
         * @return The type of this entry.
         */
        public MonkeyType getType()
        {
            return mType;
        }
    }

    // Entries of this dictionary, kept as a list so that entries with the same key
    // are all preserved.
    private List<Entry> mEntries = new ArrayList<Entry>();

    /**
     * Adds an entry to the dictionary.
     *
     * @param aLiteral The key for the entry.
     * @param aType    The type of the variable associated with this key.
     */
    public void addEntry(String aLiteral, MonkeyType aType)
    {
        // Entries keep insertion order. A repeated key adds a second entry rather than replacing
        // the first.
        mEntries.add(new Entry(aLiteral, aType));
    }

    /**
     * Gets the list of entries in this dictionary.
     *
     * @return The list of entries.
     */
    public List<Entry> getEntries()
    {
        // Returns the live list, so changes by the caller alter this dictionary.
        return mEntries;
    }
}
