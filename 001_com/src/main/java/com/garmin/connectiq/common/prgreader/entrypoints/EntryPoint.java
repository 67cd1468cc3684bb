package com.garmin.connectiq.common.prgreader.entrypoints;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Class to hold and parse an EntryPoint.
 */
public class EntryPoint {
    /**
     * Each entry point record is this 16-byte ID followed by five 4-byte ints, 36 bytes in all,
     * read and written in the same order.
     */
    private final byte[] mId = new byte[16];
    private static char[] HEX_DIGITS =
            new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F'};
    private static String UUID = "UUID";
    private static String MODULE = "Module";
    private static String CLASS = "Class";
    private static String LABEL = "Label";
    private static String ICON_LABEL = "Icon Label";
    private static String APP_TYPE = "App Type";
    private static final String ENTRY_POINT_FIELD_FORMAT = "    %s: %s";

    private final String mUuid;
    // Offsets
    private final int mModuleId;
    private final int mClassId;
    private final int mLabelId;
    private int mIconLabelId;
    // Symbols
    private String mModuleSymbol;
    private String mClassSymbol;
    private String mLabelSymbol;
    private String mIconLabelSymbol;
    // Other things
    private final int mFlags;
    private final AppTypeManager.AppType mAppType;

    /**
     * Constructor: Read the APP ID and symbol offsets
     * @param data The ENTRY_POINT section data, positioned at the start of this entry point.
     * @param context Context of all things PRG.
     * @throws PrgReaderException Thrown if an invalid app type is seen.
     */
    EntryPoint(ByteBuffer data, PrgContext context) throws PrgReaderException {
        // Read the unique application ID
        data.get(mId);
        // Uppercase hex with no separators, so 16 bytes give 32 characters.
        mUuid = printHexBinary(mId);
        // Read the offsets into the respective data section for the entry point symbols.
        mModuleId = data.getInt();
        mClassId = data.getInt();
        mLabelId = data.getInt();
        // This field is not final because setIconOffset may replace it. writeBytes emits the
        // current value.
        mIconLabelId = data.getInt();
        // And read the flags/app type
        mFlags = data.getInt();
        try {
            // Only the low 8 bits of the flags select the app type. The full flags value is kept
            // and written back, so the upper bits round-trip unchanged.
            mAppType = AppTypeManager.AppType.getAppTypeFromId(mFlags & 0xFF);
        } catch (AppTypeManager.AppTypeException e) {
            throw new PrgReaderException("Parsed invalid app type: " + e.getMessage());
        }
        // Symbols stay unresolved until resolve() is called.
        mModuleSymbol = null;
        mClassSymbol = null;
        mLabelSymbol = null;
        mIconLabelSymbol = null;
    }

    /**
     * Resolve the symbols for the entry point.
     *
     * @param context PrgContext for the project.
     * @throws PrgReaderException Thrown if any of the offsets fail to resolve.
     */
    public void resolve(PrgContext context) throws PrgReaderException {
        // Resolve Module, Class, and Label, via the Debug.xml file.
        DebugXml debugXml = context.getDebugXml();
        // Without a DebugXml the symbols stay null, and the module check below throws.
        if (debugXml != null) {
            // Resolve symbol names
            mModuleSymbol = debugXml.getSymbol(mModuleId);
            mClassSymbol = debugXml.getSymbol(mClassId);
            mLabelSymbol = debugXml.getSymbol(mLabelId);
        }
        // Module, class and label symbols must resolve.
        if (mModuleSymbol == null) {
            // The symbol is null here, so the message shows the placeholder "sym_<offset>".
            throw new PrgReaderException(
                    "Could not resolve entry point's module: '" + getModuleSymbol() + "'.");
        }
        if (mClassSymbol == null) {
            throw new PrgReaderException(
                    "Could not resolve entry point's class: '" + getClassSymbol() + "'.");
        }
        if (mLabelSymbol == null) {
            throw new PrgReaderException(
                    "Could not resolve entry point's string resource label: '"
                    + getLabelSymbol() + "'.");
        }
        // Resolve the icon label.
        mIconLabelSymbol = context.getResourceLabel(mIconLabelId);
        if (mIconLabelSymbol == null) {
            throw new PrgReaderException(
                "Could not resolve entry point's icon label: '" + getIconLabelSymbol() + "'.");
        }
    }

    /**
     * Write the entry point block to string.
     */
    public void write(PrintWriter pw) {
        // Write out the parts of the entry point to a string
        pw.println("  ENTRY POINT");
        pw.println(String.format(ENTRY_POINT_FIELD_FORMAT, UUID, getUuid()));
        pw.println(String.format(ENTRY_POINT_FIELD_FORMAT, MODULE, getModuleSymbol()));
        pw.println(String.format(ENTRY_POINT_FIELD_FORMAT, CLASS, getClassSymbol()));
        pw.println(String.format(ENTRY_POINT_FIELD_FORMAT, LABEL, getLabelSymbol()));
        pw.println(String.format(ENTRY_POINT_FIELD_FORMAT, ICON_LABEL, getIconLabelSymbol()));
        pw.println(String.format(ENTRY_POINT_FIELD_FORMAT, APP_TYPE, mAppType.getAppTypeName()));
        pw.println("  END");
    }

    /**
     * Write the entry point to an output stream.
     */
    public void writeBytes(DataOutputStream outputStream) throws IOException {
        outputStream.write(mId);
        outputStream.writeInt(mModuleId);
        outputStream.writeInt(mClassId);
        outputStream.writeInt(mLabelId);
        outputStream.writeInt(mIconLabelId);
        outputStream.writeInt(mFlags);
    }

    /**
     * @return the unique app/wf/ws ID for the application.
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * @return the symbolic name for the module.
     */
    public String getModuleSymbol() {
        return getSymbol(mModuleId, mModuleSymbol);
    }

    /**
     * @return the symbol/class name for the class.
     */
    public String getClassSymbol() {
        return getSymbol(mClassId, mClassSymbol);
    }

    /**
     * @return the string var name for the user-presented label this entry point has.
     */
    public String getLabelSymbol() {
        return getSymbol(mLabelId, mLabelSymbol);
    }

    /**
     * @return the image var name for the user-presented icon this entry point has.
     */
    public String getIconLabelSymbol() {
        if (mIconLabelSymbol == null) {
            // This placeholder is returned before resolve has run, or when it failed at an earlier
            // check.
            return "resource_cmp_<" + Integer.toString(mIconLabelId) + ">";
        }
        return mIconLabelSymbol;
    }

    /**
     * @return the offset value for a given icon
     */
    public int getIconOffset() {
        return mIconLabelId;
    }

    /**
     * set the offset value for an icon
     */
    public void setIconOffset(int offset) {
        // This does not clear mIconLabelSymbol, so the old name stays until resolve runs again.
        // The section bytes change only after EntryPoints.updateEntryPoints.
        mIconLabelId = offset;
    }

    /**
     * @return the application type.
     */
    public AppTypeManager.AppType getAppType() {
        return mAppType;
    }

    /**
     * Generic utility function to return the symbol given the resolved symbol
     * and default to just the raw offset if unresolved.
     * @return The resolved symbol, defaults to offset if unresolved.
     */
    private String getSymbol(int symbolId, String symbol) {
        if (symbol == null) {
            return "sym_<" + Integer.toString(symbolId) + ">";
        }
        return symbol;
    }

    /**
     * Converts a byte array to an uppercase hex string.
     * @param byteArray - byte array to convert to string of hex binary
     * @return String containing hex binary equivalent of byte array
     */
    private String printHexBinary(byte[] byteArray) {
        char[] value = new char[byteArray.length * 2];

        int i = 0;
        for (byte b : byteArray) {
            // b is signed, so the shift sign-extends and the mask keeps just the high nibble. For
            // example, byte 0xA7 (-89) gives 'A' then '7'.
            value[i++] = HEX_DIGITS[(b >> 4) & 0xF];
            value[i++] = HEX_DIGITS[b & 0xF];
        }

        return new String(value);
    }
}
