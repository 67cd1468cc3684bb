package com.garmin.monkeybrains.resourcecompiler.fit;

import com.garmin.monkeybrains.compiler.errors.Warning;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

/**
 * Class used to track strings referenced from within a FIT chart definition.
 */
public class FitStringReference {
    //
    // Enums
    //
    enum Type {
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
    }

    //
    // Fields
    //
    private final Type mType;
    private final String mId;

    //
    // Methods
    //
    public FitStringReference(Type type, String id) {
        mType = type;
        mId = id;
    }

    /**
     * Values at or below the type's limit are returned unchanged.
     */
    public String truncateValue(String value) {
        // If the specified value is too long, truncate it and add an ellipsis.
        if (value.length() > mType.getMaxLength()) {
            // The result is exactly the limit: for UNIT_LABEL (15), a 20-character value keeps 12
            // characters plus "..." for 15.
            return value.substring(0, mType.getMaxLength() - 3) + "...";
        }
        return value;
    }

    public Warning buildWarning(String languageCode, String value) {
        // If the specified value is too long, return a warning explaining that the string will be truncated.
        if (value.length() > mType.getMaxLength()) {
        	String message = String.format("'%s' references a string ('%s'=>'%s') in the language '%s' which is longer than the allowed length of '%d'. The value will be truncated.",
        	                               getFieldName(),
        	                               mId,
        	                               value,
        	                               StringResource.getDisplayLanguage(languageCode),
        	                               mType.getMaxLength());
            return new Warning(message);
        }
        // Null means no warning is needed, so callers must check for it.
        return null;
    }

    private String getFieldName() {
        switch (mType) {
            case DATA_LABEL:
                return "dataLabel";
            case UNIT_LABEL:
                return "unitLabel";
            default:
                return "chartTitle";
        }
    }

    public String getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        // Only the id takes part, matching equals, so references with the same id but different
        // types are treated as equal.
        return mId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        //
        // Check for "instance of".
        //
        if (!(obj instanceof FitStringReference)) {
            return false;
        }

        //
        // Check for same instance.
        //
        if (obj == this) {
            return true;
        }

        //
        // Check for IDs.
        //
        if (mId == null) {
            return false;
        }

        //
        // Check for equal IDs.
        //
        FitStringReference rhs = (FitStringReference) obj;
        return mId.equals(rhs.getId());
    }
}
