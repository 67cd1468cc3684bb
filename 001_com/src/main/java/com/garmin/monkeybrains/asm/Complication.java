/*
 * Holds one watch-face complication definition and turns it into a fixed binary record for the
 * assembler. The constructor stores names and literal values, and `resolveWithNamespace` and
 * `resolve` then look up numeric symbols for the icon, the labels, the units and the value.
 * `write` can only run after `resolve`, because it unboxes the resolved icon and label symbols.
 * `size` predicts the record length from the same fields that `write` uses. `addIcons` attaches
 * the icon image and file that the getters hand out later.
 */
package com.garmin.monkeybrains.asm;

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
     * Fixed part of the record: id, access, key, units type, value type and range count (one byte
     * each), plus the icon, short label and long label symbols (four bytes each), for 18 bytes.
     */
    private static final int INITIAL_BYTE_SIZE = 18;

    //Constructor Params
    private final int mId;
    /**
     * Written as a single byte by `write` through `getValue()`.
     */
    private final ComplicationProcessor.Access mAccess;
    private final String mIcon;
    private final String mShortLabel;
    private final String mLongLabel;
    /**
     * Stored as 0 or 1 so it can be ORed straight into bit 0 of the key byte.
     */
    private final int mGlancePreview;
    private final String mUnits;
    /**
     * When set, the units come from a namespace constant rather than a string resource, and the
     * record tags them as INT instead of STRING.
     */
    private final NamespaceId mUnitId;
    /**
     * Picks the width of the value and of each range entry in `size`: LONG and DOUBLE count 8
     * bytes, every other type counts 4.
     */
    private final Value.Type mValueType;
    /**
     * Holds a symbol reference to a value; when not empty, `resolve` replaces `mValueNum` with the
     * symbol number looked up from it.
     */
    private final String mValue;
    private final List<Number> mRange;
    private final String mFaceItText;
    private final FileInfo mFileInfo;

    //Symbol Resolving
    private ConnectIQBufferedImage mIconThumbnail;
    /**
     * Set only through `addIcons`; `getIconName` derives its result from this file's path.
     */
    private File mIconContent;
    /**
     * Boxed, so that until `resolve` runs these symbols stay null and `write` would fail on
     * unboxing.
     */
    private Integer mIconSymbol;
    private Integer mShortLabelSymbol;
    private Integer mLongLabelSymbol;
    /**
     * Can be filled by either `resolveWithNamespace` (namespace constant) or `resolve` (string
     * symbol starting with "@"); `resolve` leaves it alone once it is set.
     */
    private Integer mUnitsSymbol;
    private Number mValueNum;

    public Complication(int id, ComplicationProcessor.Access access, String icon, String shortLabel, String longLabel, boolean glancePreview,
                        String units, NamespaceId unitId, Value.Type valueType, String value,
                        Number valueNum, List<Number> range, String faceItText, FileInfo fileInfo) {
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
        // Worked example: an INT value, a "@" units reference and a two-entry range give 18 + 4 +
        // 4 + 2 × 4 = 34 bytes.
        int size = INITIAL_BYTE_SIZE;
        // The units symbol adds four bytes only in these cases; otherwise `write` emits just the
        // NULL type tag.
        if (mUnits.startsWith("@") || mUnitId != null) {
            size += 4;
        }

        int valueSize = (mValueType != Value.Type.LONG && mValueType != Value.Type.DOUBLE) ? 4 : 8;
        // A value takes space if it is either a literal number or a symbol reference that
        // `resolve` will turn into a number.
        if (!mValue.isEmpty() || mValueNum != null) {
            size += valueSize;
        }
        // Range entries use the same width as the value itself.
        size += (valueSize * mRange.size());
        return size;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // Field order here must match the byte counts in `size`.
        output.writeByte(mId);
        output.writeByte(mAccess.getValue());
        output.writeInt(mIconSymbol);
        output.writeInt(mShortLabelSymbol);
        output.writeInt(mLongLabelSymbol);
        // Bit 0 of the key is the glance-preview flag and bit 1 is whether a value follows. For
        // example, with a preview and a value the key is 1 | 1 << 1 = 3.
        int hasValue = (mValueNum != null) ? 1 : 0;
        int key = mGlancePreview | hasValue << 1;
        output.writeByte(key);
        // The units type tag tells the reader whether a four-byte units symbol follows.
        if (mUnitsSymbol == null) {
            output.writeByte(Value.Type.NULL.getTvmValue());
        } else {
            if (mUnitId != null) {
                output.writeByte(Value.Type.INT.getTvmValue());
            } else {
                output.writeByte(Value.Type.STRING.getTvmValue());
            }
            output.writeInt(mUnitsSymbol);
        }
        // The value type tag is written even when no value follows.
        output.writeByte(mValueType.getTvmValue());
        if (mValueNum != null) {
            writeNumber(output, mValueNum);
        }
        // Only the low eight bits of the range count fit in this byte.
        output.writeByte(mRange.size());

        for (Number num : mRange) {
            writeNumber(output, num);
        }
    }

    /**
     * Number width follows the boxed class: Long and Double take eight bytes, Float and Integer
     * take four, and any other Number class writes nothing.
     */
    private void writeNumber(DataOutput output, Number number) throws IOException {
        if (number instanceof Long) {
            output.writeLong((long) number);
        } else if (number instanceof Double) {
            output.writeDouble((double) number);
        } else if (number instanceof Float) {
            output.writeFloat((float) number);
        } else if (number instanceof Integer) {
            output.writeInt((int) number);
        }
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap, int offset) throws AssemblerException {
        // Only the text after the last dot is used for all lookups. For example,
        // "Rez.Drawables.Sun" becomes the label "resource_cmp_Sun". A name with no dot is used
        // whole, because lastIndexOf returns -1.
        String icon = "resource_cmp_" + mIcon.substring(mIcon.lastIndexOf(".") + 1);
        // Icons are looked up in the label table, and the text labels, units and value are looked
        // up in the symbol table.
        if (labelMap.hasEntry(icon)) {
            mIconSymbol = labelMap.getEntry(icon);
        } else {
            throw new AssemblerException("Can't resolve symbol " + mIcon);
        }

        String longLabel = mLongLabel.substring(mLongLabel.lastIndexOf(".") + 1);
        if (symbolMap.hasEntry(longLabel)) {
            mLongLabelSymbol = symbolMap.getEntry(longLabel);
        } else {
            throw new AssemblerException("Can't resolve symbol " + mLongLabel);
        }
        // A missing short label is encoded as symbol 0 instead of failing.
        if (mShortLabel.isEmpty()) {
            mShortLabelSymbol = 0;
        } else {
            String label = mShortLabel.substring(mShortLabel.lastIndexOf(".") + 1);
            if (symbolMap.hasEntry(label)) {
                mShortLabelSymbol = symbolMap.getEntry(label);
            } else {
                throw new AssemblerException("Can't resolve symbol " + mShortLabel);
            }
        }
        // Skipped when `resolveWithNamespace` has already supplied a units constant. Plain units
        // text without "@" stays unresolved, and it then writes the NULL tag.
        if (mUnitsSymbol == null && mUnits.startsWith("@")) {
            String label = mUnits.substring(mUnits.lastIndexOf(".") + 1);
            if (symbolMap.hasEntry(label)) {
                mUnitsSymbol = symbolMap.getEntry(label);
            } else {
                throw new AssemblerException("Can't resolve symbol " + mUnits);
            }
        }

        if (!mValue.isEmpty()) {
            String label = mValue.substring(mValue.lastIndexOf(".") + 1);
            if (symbolMap.hasEntry(label)) {
                // The symbol number becomes the value, so after this a symbol reference is treated
                // the same as a literal number in `write`.
                mValueNum = symbolMap.getEntry(label);
            } else {
                throw new AssemblerException("Can't resolve symbol " + mValue);
            }
        }
    }

    @Override
    public void resolveWithNamespace(Compiler2Context context, Namespace namespace) {
        // Only units given as a namespace id are resolved here. A lookup that is not a variable
        // with a numeric constant is reported through the context instead of thrown, which leaves
        // `mUnitsSymbol` null.
        if (mUnitId != null) {
            Type result = namespace.find(mUnitId);

            if (result instanceof Variabledef) {
                mUnitsSymbol = ((Variabledef) result).getNumericConstantValue();
                if (mUnitsSymbol != null) {
                    return;
                }
            }

            String message = String.format("Invalid value '%s' found for attribute '%s' in complication with id '%s'.",
                    mUnitId, "units", mId);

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
        this.mIconThumbnail = iconThumbnail;
        this.mIconContent = iconContent;
    }

    public String getFaceItText() {
        return mFaceItText;
    }

    public String getLongLabel() {
        return mLongLabel;
    }

    /**
     * Returns the hex hash of the icon file's absolute path as a name, or an empty string when no
     * icon content has been attached.
     */
    public String getIconName() {
        String iconName = "";
        if (mIconContent != null) {
            iconName = Integer.toHexString(mIconContent.getAbsolutePath().hashCode());
        }
        return iconName;
    }

    public File getIconContent() {
        return mIconContent;
    }

    public ConnectIQBufferedImage getIconThumbnail() {
        return mIconThumbnail;
    }
}
