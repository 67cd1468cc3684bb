package com.garmin.monkeybrains.jungle;

/** Represents a string value together with the context of where it was declared.
 *  Equality, hashing and ordering are based on the string content only.
*/
public class StringValue implements Comparable<StringValue> {


    private final String mValue;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private AssignmentContext mContext;

    /** Constructor takes in the string content of the stringvalue.
    */
    public StringValue(String value) {
        mValue = value;
    }

    /** Constructor takes in the string content and context of the string value
    */
    public StringValue(String value, AssignmentContext context) {
        mValue = value;
        mContext = context;
    }

    @Override
    public String toString() {
        return mValue;
    }

    /** Sets the context of the string value.
    */
    public void setContext(AssignmentContext context) {
        mContext = context;
    }

    /** Get the context of the string value.
    */
    public AssignmentContext getContext() {
        return mContext;
    }
    
    /** Overrides the equals definition. Ensures its also a stringvalue and compares the content of the strvalue instead of a direct object compare.
    */
    @Override 
    public boolean equals(Object o) {
        // Only the string content is compared, so values from different contexts are equal.
        if (o != null && o instanceof StringValue) {
            return ((StringValue) o).toString().equals(mValue);
        }
        return false;
    }
    
    /** Hash code consistent with equals, based on the string content.
    */
    @Override
    public int hashCode() {
        // For "a" the hash is 53 * 3 + 97 = 256. A null value gives 159.
        int hash = 3;
        hash = 53 * hash + (this.mValue != null ? this.mValue.hashCode() : 0);
        return hash;
    }
    
    /** Comparator based on the string value which is a string.
    */
    @Override 
    public int compareTo(StringValue other) {
        // Orders by String.compareTo, which is lexicographic by UTF-16 code unit. Context plays no
        // part.
        return mValue.compareTo(other.toString());
    }
}
