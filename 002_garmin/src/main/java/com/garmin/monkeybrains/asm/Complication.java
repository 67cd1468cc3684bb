/*
 * Holds one complication definition and encodes it as a fixed-layout binary record. The
 * constructor stores raw reference strings. resolveWithNamespace can fill the units symbol from a
 * numeric constant, and resolve must then turn the icon, labels, units and value references into
 * numbers before write runs. size predicts the record length from the same fields that write
 * emits. addIcons stores a thumbnail and file, which the icon getters expose.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.resourcecompiler.complications.ComplicationProcessor;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.ConnectIQBufferedImage;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class Complication implements AssemblerEntry {
    /**
     * 18 bytes are the id and access bytes, three 4-byte symbols, then the flags, units type,
     * value type and range count bytes: 1+1+12+1+1+1+1.
     */
    private static final int INITIAL_BYTE_SIZE = 18;
    private final int mId;
    private final ComplicationProcessor.Access mAccess;
    private final String mIcon;
    private final String mShortLabel;
    private final String mLongLabel;
    private final int mGlancePreview;
    private final String mUnits;
    private final NamespaceId mUnitId;
    private final Value.Type mValueType;
    private final String mValue;
    private final List<Number> mRange;
    private final String mFaceItText;
    private Number mValueNum;

    private ConnectIQBufferedImage mIconThumbnail;
    private File mIconContent;

    private Integer mIconSymbol;
    private Integer mShortLabelSymbol;
    private Integer mLongLabelSymbol;
    private Integer mUnitsSymbol;

    private final FileInfo mFileInfo;

    public Complication(int id, ComplicationProcessor.Access access, String icon, String shortLabel, String longLabel, boolean glancePreview, String units,
            NamespaceId unitId, Value.Type valueType, String value, Number valueNum, List<Number> range, String faceItText, FileInfo fileInfo) {
        mId = id;
        mAccess = access;
        mIcon = icon;
        mShortLabel = shortLabel;
        mLongLabel = longLabel;
        mGlancePreview = glancePreview ? 1 : 0;
        mUnits = units;
        mUnitId = unitId;
        mValueType = valueType;
        mValue = value;
        mValueNum = valueNum;
        mRange = range;
        mFaceItText = faceItText;
        mFileInfo = fileInfo;
    }

    @Override
    public int size() {
        int size = INITIAL_BYTE_SIZE;
        // if there are units or units symbol, add 4
        if (!mUnits.isEmpty() || mUnitId != null) {
            size += 4;
        }

        // add 8 bytes if valueType is long or double, otherwise add 4 (int, float, string)
        int valueSize = (mValueType == Value.Type.LONG || mValueType == Value.Type.DOUBLE) ? 8 : 4;
        // write emits the value only when mValueNum is set, which resolve does when mValue names a
        // symbol.
        if (!mValue.isEmpty() || mValueNum != null) {
            size += valueSize;
        }

        // add the size of the value times the number of entries in the range
        size += valueSize * mRange.size();

        return size;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // write the id
        output.writeByte(mId);

        // write access
        output.writeByte(mAccess.getValue());

        // write the icon symbol
        output.writeInt(mIconSymbol);

        // write the short label
        output.writeInt(mShortLabelSymbol);

        // write the long label
        output.writeInt(mLongLabelSymbol);

        int hasValue = mValueNum != null ? 1 : 0;
        // Bit 0 is glance preview and bit 1 is value present; preview on with a value gives 1 | 2
        // = 3.
        int key = mGlancePreview | (hasValue << 1);
        output.writeByte(key);

        // write the units
        if (mUnitsSymbol == null) {
            // write null
            output.writeByte(Value.Type.NULL.getTvmValue());
        } else {
            // units resolved from a constant are written as an int
            if (mUnitId != null) {
                // A units constant found through resolveWithNamespace is tagged as an int rather
                // than a string symbol.
                output.writeByte(Value.Type.INT.getTvmValue());
            } else {
                // otherwise the units are a string symbol
                output.writeByte(Value.Type.STRING.getTvmValue());
            }

            output.writeInt(mUnitsSymbol);
        }

        // write the value type
        output.writeByte(mValueType.getTvmValue());

        // write the value
        if (mValueNum != null) {
            writeNumber(output, mValueNum);
        }

        // write the range size
        output.writeByte(mRange.size());

        // write range
        for (Number number : mRange) {
            writeNumber(output, number);
        }
    }

    /**
     * Long and Double take 8 bytes, Float and Integer take 4; any other Number subtype writes
     * nothing.
     */
    private void writeNumber(DataOutput output, Number number) throws IOException {
        if (number instanceof Long) {
            output.writeLong((Long) number);
        } else if (number instanceof Double) {
            output.writeDouble((Double) number);
        } else if (number instanceof Float) {
            output.writeFloat((Float) number);
        } else if (number instanceof Integer) {
            output.writeInt((Integer) number);
        }
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap, int offset) throws AssemblerException {
        // resolve the icon symbol
        String iconLabel = String.format("%s<%s>_%s", "resource_cmp_", ResourceType.BITMAP.toString().toLowerCase(),
                mIcon.substring(mIcon.lastIndexOf(".") + 1));
        // The icon resolves through the label map and the other names through the symbol map. The
        // nesting reports the first failure in the order icon, long label, short label, units,
        // value.
        if (labelMap.hasEntry(iconLabel)) {
            mIconSymbol = labelMap.getEntry(iconLabel);

            String longLabel = mLongLabel.substring(mLongLabel.lastIndexOf(".") + 1);
            if (symbolMap.hasEntry(longLabel)) {
                // resolve the long label symbol
                mLongLabelSymbol = symbolMap.getEntry(longLabel);

                // resolve the short label symbol
                if (mShortLabel.isEmpty()) {
                    // An empty short label is written as symbol 0.
                    mShortLabelSymbol = 0;
                } else {
                    String label = mShortLabel.substring(mShortLabel.lastIndexOf(".") + 1);
                    if (symbolMap.hasEntry(label)) {
                        mShortLabelSymbol = symbolMap.getEntry(label);
                    } else {
                        throw new AssemblerException("Can't resolve symbol " + mShortLabel);
                    }
                }

                // resolve the units symbol if needed
                if (mUnitsSymbol == null && mUnits.startsWith("@")) {
                    String label = mUnits.substring(mUnits.lastIndexOf(".") + 1);
                    if (symbolMap.hasEntry(label)) {
                        mUnitsSymbol = symbolMap.getEntry(label);
                    } else {
                        throw new AssemblerException("Can't resolve symbol " + mUnits);
                    }
                }

                // resolve the value symbol
                if (!mValue.isEmpty()) {
                    String label = mValue.substring(mValue.lastIndexOf(".") + 1);
                    if (symbolMap.hasEntry(label)) {
                        // The resolved symbol number becomes the written value and sets the
                        // value-present flag.
                        mValueNum = symbolMap.getEntry(label);
                    } else {
                        throw new AssemblerException("Can't resolve symbol " + mValue);
                    }
                }
            } else {
                throw new AssemblerException("Can't resolve symbol " + mLongLabel);
            }
        } else {
            throw new AssemblerException("Can't resolve symbol " + mIcon);
        }
    }

    @Override
    public void resolveWithNamespace(Compiler2Context context, Namespace namespace) {
        // Runs only when a unit id was given. If the id does not resolve to a Variabledef with a
        // numeric constant, an error is added and mUnitsSymbol stays null.
        if (mUnitId != null) {
            Type result = namespace.find(mUnitId);
            if (result instanceof Variabledef) {
                mUnitsSymbol = ((Variabledef) result).getNumericConstantValue();
                if (mUnitsSymbol != null) {
                    return;
                }
            }

            String message = String.format("Invalid value '%s' found for attribute '%s' in complication with id '%s'.", mUnitId,
                    "units", mId);
            context.addError(mFileInfo, message);
        }
    }

    public Number getValueNum() {
        return mValueNum;
    }

    public List<Number> getRange() {
        return mRange;
    }

    public int getId() {
        return mId;
    }

    public void addIcons(ConnectIQBufferedImage iconThumbnail, File iconContent) {
        mIconThumbnail = iconThumbnail;
        mIconContent = iconContent;

    }

    public String getFaceItText() {
        return mFaceItText;
    }

    public String getLongLabel() {
        return mLongLabel;
    }

    /**
     * Names the icon by the hex hash of its absolute path, for example a hash of 255 gives "ff";
     * returns an empty string when there is no icon file.
     */
    public String getIconName() {
        if (mIconContent != null) {
            return Integer.toHexString(mIconContent.getAbsolutePath().hashCode());
        }

        return "";
    }

    public File getIconContent() {
        return mIconContent;
    }

    public ConnectIQBufferedImage getIconThumbnail() {
        return mIconThumbnail;
    }
}
