/*
 * Holds one settings property read from an XML property element. The id comes from an attribute,
 * the type attribute is parsed into Type, and the element's text is converted by getValueForType
 * into a typed Java value. Parse failures of numeric text are reported to the compiler context and
 * leave the value null instead of throwing. Equality and hashing use only the id, so two
 * properties with the same id count as duplicates in sets and maps.
 */
package com.garmin.monkeybrains.resourcecompiler.settings;

import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import org.w3c.dom.Element;

/**
 * A class representing a simple property.
 */
public class Property {
    public static final String TAG_PROPERTIES = "properties";
    public static final String TAG_PROPERTY = "property";
    public static final String ATTR_PROPERTY_ID = "id";
    public static final String ATTR_PROPERTY_TYPE = "type";

    public enum Type {

        STRING("string"),
        NUMBER("number"),
        LONG("long"),
        FLOAT("float"),
        DOUBLE("double"),
        BOOLEAN("boolean"),
        ARRAY("array");

        /**
         * Lowercase type name, used in error messages.
         */
        private final String mJsonValue;

        private Type(String label) {
          mJsonValue = label;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        /**
         * Uppercases the input, so "number" maps to NUMBER. Null is rejected explicitly, and an
         * unknown or empty name makes valueOf throw IllegalArgumentException.
         */
        public static Type fromString(String value) throws IllegalArgumentException {
            if (value == null) {
                throw new IllegalArgumentException("Property type can't be null");
            }

            return Type.valueOf(value.toUpperCase());
        }
    }

    private final String mId;
    private final Type mType;
    /**
     * Null for an ARRAY property and after a reported parse failure.
     */
    private final Object mValue;

    /*
     * package accessible methods
     */

    static Object getValueForType(ResourceCompilerContext context, Type type, String value)
            throws IllegalArgumentException {
        try {
            switch(type) {
                case NUMBER: {
                    // Long.decode accepts signed decimal, "0x"/"#" hex and leading-zero octal. The
                    // cast keeps the low 32 bits, so "0xFFFFFFFF" decodes to 4294967295 and
                    // becomes -1.
                    long i = Long.decode(value);
                    return (int) i;
                }
                case LONG: {
                    return Long.decode(value);
                }
                case FLOAT: {
                    return Float.valueOf(value);
                }
                case DOUBLE: {
                    return Double.valueOf(value);
                }
                case BOOLEAN: {
                    // Never fails: any text other than a case-insensitive "true" gives false.
                    return Boolean.parseBoolean(value);
                }
                case STRING: {
                    return value;
                }
                case ARRAY: {
                    // An array property may carry no default text, and its value is null. Any text
                    // throws instead of being reported to the context.
                    if (!value.isEmpty()) {
                        String msg = String.format("Invalid value '%s' specified for property type '%s'.", value, type.getJsonValue());
                        throw new IllegalArgumentException(msg);
                    }
                    return null;
                }
                default: {
                    // This should really never happen
                    throw new IllegalArgumentException(String.format("Invalid property type '%s' specified.", type.getJsonValue()));
                }
            }
        } catch (NumberFormatException ex) {
            // A NumberFormatException means the specified value isn't valid for the given type.
            String message;
            // Empty text reaches here because Long.decode, Float.valueOf and Double.valueOf all
            // reject "", so it is reported as a missing default.
            if (value.isEmpty()) {
                message = String.format("A default value must be specified for property type '%s'.", type.getJsonValue());
            } else {
                message = String.format("Invalid value '%s' specified for property type '%s'.", value, type.getJsonValue());

            }
            // The error goes to the context and execution falls through to return null, so the
            // caller still gets a Property object.
            context.error(message);
        }
        return null;
    }

    /*
     * public interface
     */

    /**
     * Constructor
     * @param context The resource compiler context.
     * @param propertyElement   The XML element for the property element.
     * @throws IllegalArgumentException thrown when there is a problem with the specified property information.
     */
    public Property(ResourceCompilerContext context, Element propertyElement)
            throws IllegalArgumentException {
        // DOM getAttribute returns "" for a missing attribute, so a missing type fails in
        // fromString with IllegalArgumentException.
        mId = propertyElement.getAttribute(ATTR_PROPERTY_ID);
        mType = Type.fromString(propertyElement.getAttribute(ATTR_PROPERTY_TYPE));
        mValue = getValueForType(context, mType, propertyElement.getTextContent());
    }

    @Override
    public int hashCode() {
        // Derived only from the id, which keeps it consistent with equals.
        int hash = 5;
        hash = 89 * hash + (this.mId != null ? this.mId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Property) {
            Property otherProperty = (Property)other;
            // mId comes from getAttribute, so it is non-null, and the comparison only checks the
            // ids.
            return this.mId.equals(otherProperty.getId());
        }
        return false;
    }

    /**
     * @return The property id.
     */
    public String getId() {
        return mId;
    }

    /**
     * @return The property type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * @return The value of the setting.
     */
    public Object getValue() {
        return mValue;
    }
}
