package com.garmin.monkeybrains.speaknoevil.model.types;

/**
 * A class to describe the type of a collection, i.e. an array or dictionary.
 *
 */
public class CollectionType implements MonkeyType
{
    /**
     * Enum indicating the type of collection: array or dictionary.
     */
    public enum Collection
    {
        Array,
        Dictionary
    }

    /**
     * Set once by the constructor used: Array for one argument, Dictionary for two.
     */
    private Collection mCollectionType;
    private MonkeyType mKeyType;
    private MonkeyType mValueType;

    /**
     * Constructor used to create an array type.
     *
     * @param aValueType The value type for the array.
     */
    public CollectionType(MonkeyType aValueType)
    {
        mCollectionType = Collection.Array;
        mValueType = aValueType;
        // Arrays have no key type, so getKeyType returns null for them.
        mKeyType = null;
    }

    /**
     * Constructor used to create a dictionary.
     *
     * @param aKeyType   The key type for the dictionary.
     * @param aValueType The value type for the dictionary.
     */
    public CollectionType(MonkeyType aKeyType, MonkeyType aValueType)
    {
        mCollectionType = Collection.Dictionary;
        mKeyType = aKeyType;
        // Both types are stored as given, and null is not rejected.
        mValueType = aValueType;
    }

    /**
     * Returns the kind of collection this is.
     *
     * @return An enum value indicating what kind of collection it is.
     */
    public Collection getCollectionType()
    {
        return mCollectionType;
    }

    /**
     * Returns the value type for the collection.
     *
     * @return The value type associated with this collection.
     */
    public MonkeyType getValueType()
    {
        return mValueType;
    }

    /**
     * Returns the key type for the collection if it's a dictionary and null otherwise.
     *
     * @return The key type for the collection if it's dictionary and null otherwise.
     */
    public MonkeyType getKeyType()
    {
        // Check getCollectionType before relying on a non-null key type.
        return mKeyType;
    }
}
