/*
 * Decodes one field record of a class definition from a PRG byte buffer and prints it as one text
 * line. The constructor reads the key, the optional type byte and the value, and gives CLASS,
 * MODULE and METHOD values placeholder labels built from the value's section. resolve must then
 * run with a context whose debug XML supplies the symbol name and real CLASS, MODULE or SYMBOL
 * values; it throws if any of these stays unresolved. write then looks up string and container
 * labels in the caller's tables, formats the line and stores the text it chose in mValue.
 */
package com.garmin.connectiq.common.prgreader.data;

import com.garmin.connectiq.common.debug.DataEntryOffsetTable;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.Utils;
import com.garmin.connectiq.common.prgreader.linktable.LinkTableEntry;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Fielddef is an internal structure used by the PRG to specify the value and type information
 * of variables within the source application.
 *
 * <pre>
 * typedef struct
 * {
 *     u32             key;    // symbol << 8 | flags << 4 | type
 *     u32             value;
 * } Fielddef;
 *
 * For classes with the extended sentinel the type is stored in its own byte:
 *
 * typedef struct
 * {
 *     u32             key;    // symbol << 8 | flags << 4
 *     u8              type;
 *     u32             value;
 * } Fielddef;
 * </pre>
 */
public class Fielddef {

    /**
     * Four-space indent, then the symbol, flags and value text, e.g. "    count 0 INT 5;".
     */
    private static final String FIELD_FORMAT = "    %s %s %s;";

    /**
     * Bits 8 to 31 of the key, masked to 24 bits; resolve looks this id up in the debug XML.
     */
    private final int mSymbolValue;
    /**
     * Bits 4 to 7 of the key; for MODULE, zero selects a label value and non-zero a symbol value.
     */
    private final int mFlags;
    private final ValueType mValueType;
    /**
     * Raw 32-bit value whose meaning depends on the type: a label offset with section bits, an
     * integer, float bits or a symbol id.
     */
    private final int mFieldValue;
    /**
     * Kept so that write can tell whether CHAR, LONG and DOUBLE values are printed.
     */
    private final int mClassSentinel;
    private String mSymbol;
    /**
     * Value text: set by the constructor, replaced by resolve and again by write, so getValue
     * reflects whichever of these ran last.
     */
    private String mValue;

    /**
     * ValueType is an enum representing the value type of the corresponding Fielddef value stored.
     */
    public enum ValueType {
        /**
         * Each constant carries its type number as stored in the PRG, which is not its Java
         * ordinal; numbers 12, 13 and 16 to 18 have no constant.
         */
        NULL( 0 ),
        INT( 1 ),
        FLOAT( 2 ),
        STRING( 3 ),
        OBJECT( 4 ),
        ARRAY( 5 ),
        METHOD( 6 ),
        CLASS( 7 ),
        SYMBOL( 8 ),
        BOOLEAN( 9 ),
        MODULE( 10 ),
        HASH( 11 ),
        LONG( 14 ),
        DOUBLE( 15 ),
        CHAR( 19 ),
        BYTEARRAY( 20 );

        /**
         * Filled in the static block below, once all constants exist, keyed by PRG type number.
         */
        private static final Map<Integer, ValueType> oridinalMap = new HashMap<>();

        static {
            for( ValueType t : ValueType.values() ) {
                oridinalMap.put( t.getOrdinal(), t );
            }
        }

        /**
         * Returns null for a number with no constant, e.g. 12.
         */
        public static ValueType getTypeFromOrdinal( int ordinal ) {
            return oridinalMap.get( ordinal );
        }

        private final int mTvmTypeOrdinal;

        ValueType( int ordinal ) {
            mTvmTypeOrdinal = ordinal;
        }

        private int getOrdinal() {
            return mTvmTypeOrdinal;
        }
    }

    public Fielddef( ByteBuffer data, PrgContext context, int classSentinel ) throws PrgReaderException {
        int key = data.getInt();
        mClassSentinel = classSentinel;
        // With the extended sentinel the type byte sits between the key and the value, so the
        // reads must follow this order or the value is taken from the wrong bytes.
        if( mClassSentinel == 0xC2A55DEF) {
            // Extended format: the type is read from a separate byte
            int type = data.get();
            mValueType = ValueType.getTypeFromOrdinal( type );
        } else {
            // Older format: the type is packed into the low bits of the key
            mValueType = ValueType.getTypeFromOrdinal( key  & 0xf );
        }
        mFieldValue = data.getInt();
        // Example: key 0x00012345 gives symbol 0x123 (291), flags 4 and, in the older format, type
        // 5 (ARRAY); the mask drops sign bits copied in by the arithmetic shift.
        mSymbolValue = (key >> 8) & 0xffffff;
        mFlags = (key >> 4) & 0xf;
        mSymbol = null;
        mValue = null;

        // An unknown type number leaves mValueType null, and switching on null throws
        // NullPointerException; types not listed keep mValue null until resolve or write.
        switch( mValueType ) {

            case CLASS:
                mValue = getFieldValueToLabelSymbol();
                break;

            case MODULE:
                // Only modules without flags get a label
                if( mFlags == 0 ) {

                    mValue = getFieldValueToLabelSymbol();
                }
                break;

            case METHOD:
                // Each known section picks a label prefix; any other section aborts reading with
                // PrgReaderException.
                int section = Utils.getSectionOffset( mFieldValue );
                switch( section ) {
                    case 0x80000000:
                        // symbolTable label
                        setValueOffset( "symbolLabel_" );
                        break;

                    case 0x00000000:
                        setValueOffset( "dataLabel_" );
                        break;

                    case 0x20000000:
                        setValueOffset( "apiDataLabel_" );
                        break;

                    case 0x10000000:
                        setValueOffset( "codeLabel_" );
                        // setValueOffset has just set mValue, so the context records this
                        // placeholder code label under the full field value; the extended code
                        // section below does the same.
                        context.addMethodCodeLabel( mFieldValue, mValue );
                        break;

                    case 0x30000000:
                        setValueOffset( "apiCodeLabel_" );
                        break;

                    case 0x40000000:
                        setValueOffset( "nativeLabel_" );
                        break;

                    case 0x50000000:
                        setValueOffset( "extendedCodeLabel_" );
                        context.addMethodCodeLabel( mFieldValue, mValue );
                        break;

                    default:
                        throw new PrgReaderException( "Unrecognized PRG section: " + String.format( "0x%08X", section ) );
                }
                break;

            default:
                // No need to resolve anything
        }
    }

    /**
     * Without debug XML, mSymbol stays null and the method throws at once, so the later debugXml
     * calls never see null.
     */
    void resolve( PrgContext context ) throws PrgReaderException {
        // Get the symbol
        DebugXml debugXml = context.getDebugXml();
        if( debugXml != null ) {
            mSymbol = debugXml.getSymbol( mSymbolValue );
        }

        if( mSymbol == null ) {
            throw new PrgReaderException("Could not resolve Fielddef symbol: '" + getSymbol() + "'.");
        }

        boolean resolvedValue = true;
        switch( mValueType ) {

            case CLASS:
                mValue = getFieldValueToLabelSymbol( context );
                // With a context, symbol, code, API data and API code sections yield null, so a
                // CLASS value in them makes resolve throw.
                resolvedValue = mValue != null;
                break;

            case MODULE:
                // Only modules without flags get a label; others resolve to a symbol
                if( mFlags == 0 ) {
                    mValue = getFieldValueToLabelSymbol( context );
                }
                else {
                    // For a flagged module the field value is itself a symbol id.
                    mValue = debugXml.getSymbol( mFieldValue );
                }
                resolvedValue = mValue != null;
                break;

            case SYMBOL:
                mValue = debugXml.getSymbol( mFieldValue );
                resolvedValue = mValue != null;
                break;

            default:
                // No need to resolve anything.
                break;
        }

        if( !resolvedValue ) {
            throw new PrgReaderException("Could not resolve Fielddef value for symbol: '" + getSymbol() + ".");
        }
    }

    private String getFieldValueToLabelSymbol() throws PrgReaderException {
        return getFieldValueToLabelSymbol( null );
    }

    /**
     * With a context, returns a name from the debug tables or null and leaves mValue untouched;
     * without one, setValueOffset writes a placeholder into mValue and that placeholder is
     * returned.
     */
    private String getFieldValueToLabelSymbol( PrgContext context ) throws PrgReaderException {
        String value = null;

        int section = Utils.getSectionOffset( mFieldValue );
        // With a context, look up the labels already known from the debugXml.
        if( context != null ) {

            DebugXml debugXml = context.getDebugXml();
            DataEntryOffsetTable dataOffsetTable = debugXml.getDataOffsetTable();

            switch( section ) {
                case 0x80000000:
                case 0x10000000:
                case 0x20000000:
                case 0x30000000:
                    break;

                case 0x00000000:
                    if( dataOffsetTable != null ) {
                        // The lookup key is the whole field value, section bits included.
                        DataEntryOffsetTableEntry dataOffsetTableEntry = dataOffsetTable.get( mFieldValue );
                        if( dataOffsetTableEntry != null ) {
                            value = dataOffsetTableEntry.getLabel();
                        }
                    }
                    break;

                case 0x40000000:
                    // The low 24 bits index the link table, and the label joins the module and
                    // class symbol names, e.g. M and C give "M_C".
                    LinkTableEntry linkTableEntry = context.getLinkTableEntry( mFieldValue & 0xffffff );
                    if( linkTableEntry != null ) {
                        String moduleSym = debugXml.getSymbol( linkTableEntry.getModuleId() );
                        String classSym = debugXml.getSymbol( linkTableEntry.getClassId() );
                        value = moduleSym + "_" + classSym;
                    }
                    break;

                default:
                    throw new PrgReaderException( "Unrecognized PRG section: " + String.format( "0x%08X", section ) );
            }
        }
        else {
            switch( section ) {
                case 0x80000000:
                    setValueOffset( "symbolLabel_" );
                    break;

                case 0x10000000:
                    setValueOffset( "codeLabel_" );
                    break;

                case 0x00000000:
                    setValueOffset( "dataLabel_" );
                    break;

                case 0x20000000:
                    setValueOffset( "apiDataLabel_" );
                    break;

                case 0x30000000:
                    setValueOffset( "apiCodeLabel_" );
                    break;

                case 0x40000000:
                    setValueOffset( "linkTable_" );
                    break;

                case 0x50000000:
                    setValueOffset( "extendedCodeLabel_" );
                    break;

                default:
                    throw new PrgReaderException( "Unrecognized PRG section: " + String.format( "0x%08X", section ) );
            }
            value = mValue;
        }
        return value;
    }

    /**
     * The two tables map raw field values to string and container labels; a missing key leaves
     * mValue null, so only the type name and any "@" are printed. "@" marks values that are
     * labels.
     */
    void write( PrintWriter pw, HashMap<Integer, String> stringdefLabelTable, HashMap<Integer, String> containerdefLabelTable ) {
        StringBuilder value = new StringBuilder( mValueType.toString() + " " );
        // The extended format also supports the CHAR, LONG and DOUBLE types
        boolean allowsAdditionalTypes = mClassSentinel == 0xC2A55DEF;
        switch( mValueType ) {
            case CLASS:
            case METHOD:
                value.append( "@" );
                break;

            case MODULE:
                if( mFlags == 0 ) {
                    value.append( "@" );
                    break;
                }
                // Flagged modules print the resolved symbol, or "sym_<n>" when none was resolved.
                mValue = getValue();
                break;

            case SYMBOL:
                mValue = getValue();
                break;

            case ARRAY:
            case BYTEARRAY:
            case HASH:
                value.append( "@" );
                mValue = containerdefLabelTable.get( mFieldValue );
                break;

            case STRING:
                value.append( "@" );
                mValue = stringdefLabelTable.get( mFieldValue );
                break;

            case BOOLEAN:
                mValue = Integer.toString( mFieldValue );
                break;

            case CHAR:
            case LONG:
            case DOUBLE:
                // Written as the raw decimal field value, like INT
                if( !allowsAdditionalTypes )  break;
            case INT:
                mValue = Integer.toString( mFieldValue );
                break;

            case FLOAT:
                // The value bits are read as an IEEE float, e.g. 0x3F800000 prints as 1.0.
                mValue = Float.toString( Float.intBitsToFloat( mFieldValue ) );
                break;

            default:
                break;
        }
        if( mValue != null ) {
            value.append( mValue );
        }
        pw.println( String.format( FIELD_FORMAT, getSymbol(), Integer.toString( mFlags ), value.toString() ) );
    }

    public String getSymbol() {
        return getFieldefSymbol( mSymbolValue, mSymbol );
    }

    public int getSymbolValue() {
        return mSymbolValue;
    }

    public String getValue() {
        return getFieldefSymbol( mFieldValue, mValue );
    }

    public int getFieldValue() {
        return mFieldValue;
    }

    public int getFlags() {
        return mFlags;
    }

    public ValueType getValueType() {
        return mValueType;
    }

    /**
     * Example: id 291 with no name gives "sym_<291>".
     */
    private String getFieldefSymbol( int symbolId, String symbol ) {
        if( symbol == null ) {
            return "sym_" + "<"
                    + Integer.toString( symbolId )
                    + ">";
        }
        return symbol;
    }

    /**
     * Keeps only the low 24 bits, dropping the section: 0x10000040 gives offset 64 and, with
     * "codeLabel_", the value "codeLabel_<64>"; the callers shown ignore the returned offset.
     */
    private int setValueOffset( String labelPrefix ) {
        int offset = mFieldValue & 0xffffff;
        mValue = labelPrefix
                + "<"
                + Integer.toString( offset )
                + ">";
        return offset;
    }
}
