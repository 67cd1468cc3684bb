/*
 * Parses one complication record from a PRG byte buffer, later swaps its numeric label, units and
 * value ids for symbol names, and prints it as text. The constructor reads the fields in a fixed
 * order from the buffer's current position and uses readValue for the typed value and the range
 * values. resolve must then be called with a PrgContext to fill the *Symbol fields. Until then,
 * write and the string getters fall back to placeholders such as "sym_<12>" for any id that is
 * still unresolved. The numeric ids stay in final fields, and only the resolved names change after
 * construction.
 */
package com.garmin.connectiq.common.prgreader.complications;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.Utils;
import com.garmin.connectiq.common.prgreader.data.Fielddef;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Complication.
 */

public class Complication {

    /**
     * Complication access enum
     */

    public enum Access {
        /**
         * Stored 1-based in the PRG, so an access byte of 1 maps to PRIVATE and 3 maps to PUBLIC.
         */
        PRIVATE,
        PROTECTED,
        PUBLIC
    }

    /**
     * Complication units enum
     */
    public enum Unit {
        /**
         * Ordinals matter here: an INT units word is used as an index into this order, and
         * UNIT_INVALID at ordinal 0 is the fallback for any index outside it.
         */
        UNIT_INVALID,
        UNIT_DISTANCE,
        UNIT_ELEVATION,
        UNIT_HEIGHT,
        UNIT_SPEED,
        UNIT_TEMPERATURE,
        UNIT_WEIGHT;

        /**
         * Gives the qualified name printed for INT units, so UNIT_SPEED becomes
         * "Toybox.Complications.UNIT_SPEED".
         */
        public String getTvmComplicationsEnum() {
            StringBuilder sb = new StringBuilder("Toybox.Complications.");
            sb.append(this.name());
            return sb.toString();
        }
    }

    /**
     * Field lines are indented four spaces under the two-space COMPLICATION header, and range
     * values sit six spaces deep beneath their own heading.
     */
    private static final String COMPLICATION_FIELD_FORMAT = "    %s: %s";
    private static final String RANGE_VALUE_FIELD_FORMAT = "      %s";

    // Output strings
    private static String ID                        = "Identifier";
    private static String ACCESS                    = "Access";
    private static String ICON_LABEL                = "Icon Label";
    private static String SHORT_LABEL               = "Short Label";
    private static String LONG_LABEL                = "Long Label";
    private static String GLANCE_PREVIEW_INDICATOR  = "Glance Preview Indicator";
    private static String UNITS                     = "Units";
    private static String VALUE                     = "Value";
    private static String RANGE_VALUES              = "Range Values";


    private final int mId;
    private final Access mAccess;
    private final int mIconLabel;
    private final int mShortLabel;
    private final int mLongLabel;
    private final boolean mGlancePreview;
    private final Fielddef.ValueType mUnitsType;
    /**
     * Its meaning depends on mUnitsType: a symbol id for STRING, a Unit ordinal for INT, and null
     * for NULL.
     */
    private final Integer mUnits;
    private final Fielddef.ValueType mValueType;
    /**
     * Null when the flags byte marks no value or the value type is NULL; for STRING it holds a
     * symbol id rather than text.
     */
    private final Number mValueNum;
    /**
     * Each entry is decoded with the value's type, even when no value itself is present.
     */
    private final List<Number> mRangeValues;

    /**
     * Filled only by resolve; while a field is null, its getter builds a placeholder from the
     * numeric id.
     */
    private String mIconLabelSymbol;
    private String mShortLabelSymbol;
    private String mLongLabelSymbol;
    private String mUnitsLabelSymbol;
    private String mValueLabelSymbol;

    /**
     * Reads 4 bytes for INT, STRING and FLOAT and 8 bytes for LONG and DOUBLE, advancing the
     * buffer; any other type, NULL included, throws. Unsigned 32-bit reads are narrowed to int, so
     * a stored 0xFFFFFFFF becomes -1, and FLOAT and DOUBLE reinterpret the raw bits.
     */
    private static Number readValue(Fielddef.ValueType type, ByteBuffer data) throws PrgReaderException {
        Number val;
        switch (type) {
            case INT:
            case STRING:
                // String values are stored as a symbol id.
                val = Long.valueOf(Utils.getUnsignedInt(data)).intValue();
                break;
            case FLOAT:
                val = Float.intBitsToFloat(Long.valueOf(Utils.getUnsignedInt(data)).intValue());
                break;
            case LONG:
                val = Utils.getUnsignedLong(data).longValue();
                break;
            case DOUBLE:
                val = Double.longBitsToDouble(Utils.getUnsignedLong(data).longValue());
                break;
            default:
                String format = "Unsupported Complication value type: '%d'";
                String msg = String.format(format, type.ordinal());
                throw new PrgReaderException(msg);
        }

        return val;
    }

    /**
     * The reads below must keep this order, because each one consumes bytes at the buffer's
     * position. The order is: id byte, access byte, three 4-byte label ids, flags byte, units type
     * byte with its units word (none for NULL), value type byte, the optional value, a range count
     * byte and that many values.
     */
    public Complication(ByteBuffer data) throws PrgReaderException {
        // Read identifier
        this.mId = Utils.getUnsignedByte(data);

        // Read access
        int access = Utils.getUnsignedByte(data);
        try {
            // An access byte of 0 gives index -1, and 4 or more runs past PUBLIC; both end in the
            // PrgReaderException below.
            this.mAccess = Access.values()[access - 1]; // Access is 1 based in the PRG
        } catch(java.lang.ArrayIndexOutOfBoundsException ex) {
            throw new PrgReaderException(String.format("Unsupported Complication access: '%d'.", access));
        }

        // Read labels
        this.mIconLabel = Long.valueOf(Utils.getUnsignedInt(data)).intValue();
        this.mShortLabel = Long.valueOf(Utils.getUnsignedInt(data)).intValue();
        this.mLongLabel = Long.valueOf(Utils.getUnsignedInt(data)).intValue();

        // Read flags: bit 0 is the glance preview indicator, bit 1 marks a present value
        int glanceByte = Utils.getUnsignedByte(data);
        // For example, a flags byte of 0x2 means a value follows but there is no glance preview,
        // while 0x3 sets both.
        boolean hasValue = ((glanceByte >> 1) & 0x1) == 0x1;
        this.mGlancePreview = (glanceByte & 0x1) == 0x1;

        // Read units
        int unitsType = Utils.getUnsignedByte(data);
        this.mUnitsType = Fielddef.ValueType.getTypeFromOrdinal(unitsType);
        // A type of NULL is possible if there are no units
        if (this.mUnitsType == null) {
            throw new PrgReaderException(String.format("Unsupported Complication units type: '%d'.", unitsType));
        }

        switch (this.mUnitsType) {
            case STRING:
                this.mUnits = Long.valueOf(Utils.getUnsignedInt(data)).intValue();
                break;
            case INT:
                Unit unit = Unit.UNIT_INVALID;
                int val = Long.valueOf(Utils.getUnsignedInt(data)).intValue();
                try {
                    // Out-of-range indexes keep UNIT_INVALID, including words above 2^31-1 that
                    // narrowed to negative ints. So 9 is stored as ordinal 0, while 4 is stored as
                    // UNIT_SPEED's ordinal 4.
                    unit =  Unit.values()[val];
                } catch (java.lang.ArrayIndexOutOfBoundsException ex) {
                }
                this.mUnits = unit.ordinal();
                break;
            // No units word is read for NULL, so the next byte is the value type.
            case NULL:
                this.mUnits = null;
                break;
            default:
                throw new PrgReaderException(String.format("Unsupported Complication units type: '%d'.", this.mUnitsType.ordinal()));
        }

        // Read value type.
        int valueType = Utils.getUnsignedByte(data);
        this.mValueType = Fielddef.ValueType.getTypeFromOrdinal(valueType);
        if (this.mValueType == null) {
            throw new PrgReaderException(String.format("Unsupported Complication value type: '%d'.", valueType));
        }

        // Read value
        if (hasValue && this.mValueType != Fielddef.ValueType.NULL) {
            this.mValueNum = readValue(this.mValueType, data);
        } else {
            this.mValueNum = null;
        }

        // Read range values and add to array.
        this.mRangeValues = new ArrayList<>();
        int rangeValueCount = Utils.getUnsignedByte(data);
        // With a NULL or STRING-less unreadable value type, any nonzero count throws in readValue,
        // so such records must carry a count of 0.
        for (int range=0; range<rangeValueCount; range++) {
            this.mRangeValues.add(readValue(this.mValueType, data));
        }
    }

    /**
     * Resolves any symbol strings for labels
     * @param context
     * @throws PrgReaderException
     */
    public void resolve(PrgContext context) throws PrgReaderException {

        // Get debugXml if it exists.
        DebugXml debugXml = context.getDebugXml();

        // The icon label is required - All others are optional.
        this.mIconLabelSymbol = context.getResourceLabel(this.mIconLabel);
        // The icon is looked up through the context's resource labels, while the other labels use
        // debug XML symbols. The exception message calls getIconLabelSymbol, which at this point
        // yields the placeholder, for example "resource_cmp_<5>".
        if (this.mIconLabelSymbol == null) {
            throw new PrgReaderException(String.format("Could not resolve Complication icon label: '%s'.", getIconLabelSymbol()));
        }

        // An id of 0, or one that narrowed to a negative int, counts as absent. Units and value
        // are looked up only when they are STRING symbol ids, and the value only if one was read.
        boolean shortPresent = this.mShortLabel > 0;
        boolean longPresent = this.mLongLabel > 0;
        boolean unitsPresent = this.mUnitsType == Fielddef.ValueType.STRING;
        boolean valuePresent = this.mValueType == Fielddef.ValueType.STRING && this.mValueNum != null;

        // If we have a more usable debugXml, grab the labels.
        if (debugXml != null) {
            if (shortPresent) {
                this.mShortLabelSymbol = debugXml.getSymbol(this.mShortLabel);
            }

            if (longPresent) {
                this.mLongLabelSymbol = debugXml.getSymbol(this.mLongLabel);
            }

            if (unitsPresent) {
                this.mUnitsLabelSymbol = debugXml.getSymbol(this.mUnits);
            }

            if (valuePresent) {
                this.mValueLabelSymbol = debugXml.getSymbol(this.mValueNum.intValue());
            }
        }

        // Verify each label id was found if it was present
        if (shortPresent && this.mShortLabelSymbol == null) {
            // Reached with a null symbol whenever the debug XML was missing or lacked the id.
            // Without debug XML, any present short, long, string units or string value label fails
            // here or in the checks below, and the message shows the placeholder, for example
            // "sym_<7>".
            throw new PrgReaderException(String.format("Could not resolve Complication short label: '%s'.", getShortLabelSymbol()));
        }

        if (longPresent && this.mLongLabelSymbol == null) {
            throw new PrgReaderException(String.format("Could not resolve Complication long label: '%s'.", getLongLabelSymbol()));
        }

        if (unitsPresent && this.mUnitsLabelSymbol == null) {
            throw new PrgReaderException(String.format("Could not resolve Complication units label: '%s'.", getUnitsString()));
        }

        if (valuePresent && this.mValueLabelSymbol == null) {
            throw new PrgReaderException(String.format("Could not resolve Complication value label: '%s'.", getValueString()));
        }
    }

    /**
     * Prints a fixed block of field lines between COMPLICATION and END. Before resolve, or for
     * absent labels, the getters supply placeholders or "null".
     */
    public void write(PrintWriter pw) {
        pw.println("  COMPLICATION");
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, ID, Integer.toString(getId())));
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, ACCESS, getAccess().name().toLowerCase()));
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, ICON_LABEL, getIconLabelSymbol()));
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, SHORT_LABEL, getShortLabelSymbol()));
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, LONG_LABEL, getLongLabelSymbol()));
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, GLANCE_PREVIEW_INDICATOR, Boolean.toString(getGlancePreview())));
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, UNITS, getUnitsString()));
        pw.println(String.format(COMPLICATION_FIELD_FORMAT, VALUE, getValueString()));
        writeRangeValues(pw);

        pw.println("  END");
    }

    /**
     * An empty list prints "null" on the heading. Otherwise the heading value is left blank and
     * each value goes on its own line with a type suffix, so a float 2.5 prints as 2.5f, while
     * STRING range values, which hold symbol ids, print "null".
     */
    private void writeRangeValues(PrintWriter pw) {
        int size = this.mRangeValues.size();
        if (size == 0) {
            pw.println(String.format(COMPLICATION_FIELD_FORMAT, RANGE_VALUES, "null"));
        } else {
            pw.println(String.format(COMPLICATION_FIELD_FORMAT, RANGE_VALUES, ""));
            for (int i=0; i<size; i++) {
                switch (this.mValueType) {
                    case INT:
                        pw.println(String.format(RANGE_VALUE_FIELD_FORMAT, this.mRangeValues.get(i).intValue()));
                        break;
                    case FLOAT:
                        pw.println(String.format(RANGE_VALUE_FIELD_FORMAT, this.mRangeValues.get(i).floatValue() + "f"));
                        break;
                    case LONG:
                        pw.println(String.format(RANGE_VALUE_FIELD_FORMAT, this.mRangeValues.get(i).longValue() + "l"));
                        break;
                    case DOUBLE:
                        pw.println(String.format(RANGE_VALUE_FIELD_FORMAT, this.mRangeValues.get(i).doubleValue() + "d"));
                        break;
                    default: // All other types are invalid
                        pw.println(String.format(RANGE_VALUE_FIELD_FORMAT, "null"));
                        break;
                }
            }
        }
    }

    public int getId() {
        return mId;
    }

    public Access getAccess() {
        return mAccess;
    }

    /**
     * Keeps the raw id visible when resolve has not set a name, for example "resource_cmp_<5>".
     */
    public String getIconLabelSymbol() {
        if (this.mIconLabelSymbol == null) {
            return String.format("%s<%d>", "resource_cmp_", this.mIconLabel);
        } else {
            return this.mIconLabelSymbol;
        }
    }

    /**
     * Returns the resolved name, else "sym_<id>" for a positive id, else the literal "null";
     * getLongLabelSymbol follows the same rule.
     */
    public String getShortLabelSymbol() {
        if (this.mShortLabelSymbol == null) {
            if (this.mShortLabel > 0) {
                return String.format("%s<%d>", "sym_", this.mShortLabel);
            } else {
                return "null";
            }
        } else {
            return this.mShortLabelSymbol;
        }
    }

    public String getLongLabelSymbol() {
        if (this.mLongLabelSymbol == null) {
            if (this.mLongLabel > 0) {
                return String.format("%s<%d>", "sym_", this.mLongLabel);
            } else {
                return "null";
            }
        } else {
            return this.mLongLabelSymbol;
        }
    }

    public boolean getGlancePreview() {
        return this.mGlancePreview;
    }

    public Integer getUnitsNumber() {
        return this.mUnits;
    }

    /**
     * For INT, the constructor already clamped the ordinal to a valid Unit, so the array lookup
     * stays in range; for example, 4 gives "Toybox.Complications.UNIT_SPEED". NULL units give
     * "null".
     */
    public String getUnitsString() {
        String val;
        switch (this.mUnitsType) {
            case STRING:
                if (this.mUnitsLabelSymbol == null) {
                    val = String.format("%s<%d>", "sym_", this.mUnits);
                } else {
                    val = this.mUnitsLabelSymbol;
                }
                break;
            case INT:
                val = Unit.values()[this.mUnits].getTvmComplicationsEnum();
                break;
            default: // All other types are invalid
                val = "null";
                break;
        }
        return val;
    }

    public Number getValueNumber() {
        return this.mValueNum;
    }

    /**
     * Returns "null" when no value was read. Otherwise it formats by type with a suffix for FLOAT,
     * LONG and DOUBLE, so a LONG 7 prints "7l", and a STRING id shows its symbol or "sym_<id>".
     */
    public String getValueString() {
        String val;
        if (this.mValueNum == null) {
            return "null";
        }
        switch (this.mValueType) {
            case STRING:
                if (this.mValueLabelSymbol == null) {
                    val = String.format("%s<%d>", "sym_", this.mValueNum.intValue());
                } else {
                    val = this.mValueLabelSymbol;
                }
                break;
            case INT:
                val = Integer.toString(this.mValueNum.intValue());
                break;
            case FLOAT:
                val = Float.toString(this.mValueNum.floatValue()) + "f";
                break;
            case LONG:
                val = Long.toString(this.mValueNum.longValue()) + "l";
                break;
            case DOUBLE:
                val = Double.toString(this.mValueNum.doubleValue()) + "d";
                break;
            default: // All other types are invalid
                val = "null";
                break;
        }
        return val;
    }

    /**
     * Returns the field's own list, so changes made by callers alter what writeRangeValues prints.
     */
    public List<Number> getRangeValues() {
        return this.mRangeValues;
    }
}
