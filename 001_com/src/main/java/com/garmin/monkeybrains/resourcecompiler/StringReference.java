package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

/**
 * String references encapsulate a resource string id and optionally an enum which represents
 * the reference type. If this is provided then Type object is used to enforce a length limitation
 * on the string value.
 */
public class StringReference {
    private final Type mType;
    private final String mId;

    /**
     * Maximum character count allowed for each kind of referenced string.
     */
    public enum Type {
        CHART_TITLE(30),
        DATA_LABEL(30),
        UNIT_LABEL(15);

        private int mMaxLength;

        private Type(int maxLength) {
            mMaxLength = maxLength;
        }

        public int getMaxLength() {
            return mMaxLength;
        }
    };

    /**
     * No type means no length limit, so values are never truncated or warned about.
     */
    public StringReference(String id){
        this(null, id);
    }

    public StringReference(Type type, String id){
        mType = type;
        mId = id;
    }

    /**
     * @return True if this StringReference defines a maximum character length
     */
    public boolean hasLengthLimit() {
        return mType != null;
    }

    /**
     * If a string reference type is specified with this StringReference, then the value will be
     * truncated to the maximum character length if its longer.
     *
     * @param value String value to be truncated
     * @return Truncated string value
     */
    public String truncateValue(String value) {
        if(mType!=null) {
            if(value.length() > mType.getMaxLength()) {
                // return a string that is the size of the max length and append '...' to the value
                return value.substring(0, mType.getMaxLength() - 3) + "...";
            } else {
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * Creates a warning if a string reference type is specified with this StringReference
     * and its value is longer than the allowed length.
     *
     * @param languageCode The language code associated with the given string value that is being
     *                     evaluated for length.
     * @param value        The string value.
     * @return The warning or null if a warning isn't needed.
     */
    public Warning buildWarning(final String languageCode, final String value) {
        // A warning is built only when the value is strictly longer than the limit. A value of
        // exactly the maximum length passes.
        if (mType != null && value.length() > mType.getMaxLength()) {
            final String message = String
                    .format("'%s' references a string ('%s'=>'%s') in the language '%s' which is longer than the allowed length of '%d'. The value will be truncated.",
                            mType == Type.DATA_LABEL ? "dataLabel" : mType == Type.UNIT_LABEL ? "unitLabel" : "chartTitle",
                            mId,
                            value,
                            StringResource.getDisplayLanguage(languageCode),
                            mType.getMaxLength());
            return new Warning(message);
        }
        return null;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public boolean equals(final Object obj){
        // Equality uses the id alone and ignores the type. A null id equals only the same
        // instance.
        if(!(obj instanceof StringReference)){
            return false;
        }

        if(obj == this){
            return true;
        }

        if(mId == null){
            return false;
        }

        StringReference rhs = (StringReference)obj;

        return mId.equals(rhs.getId());
    }
}
