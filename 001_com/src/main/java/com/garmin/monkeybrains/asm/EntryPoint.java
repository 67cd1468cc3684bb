/*
 * Builds the 36-byte application entry-point record: a 16-byte id followed by module, class, label
 * and icon symbols and the app type. The constructor packs the hex id and splits the entry class
 * path into module and class names. `resolve` then looks up their numbers in the symbol and label
 * tables before `write` emits them.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public class EntryPoint implements AssemblerEntry {

    private static final int BASE_16 = 16;

    private final NamespaceId mEntryNamespaceId;
    private final String mEntryModuleId;
    private final String mEntryClassId;
    private final String mEntryLabel;
    private final String mEntryIcon;
    /**
     * Not final, so `setAppType` can change it after construction; `write` emits whatever value it
     * holds then.
     */
    private int mAppType;
    private final boolean mTestBuild;

    /**
     * These stay 0 until `resolve` fills them, and an unresolved label or icon is written as 0.
     */
    private int mEntryModuleSymbol;
    private int mEntryClassSymbol;
    private int mEntryLabelSymbol;
    private int mEntryIconLabel;

    private final byte[] mId;

    public EntryPoint(String id, String entryClassId, int appType, String entryLabel, String entryIcon) {
        this(id, entryClassId, appType, entryLabel, entryIcon, false);
    }

    public EntryPoint(String id, String entryClassId, int appType, String entryLabel, String entryIcon, boolean testBuild) {
        // Whitespace and hyphens are removed, and the first 16 hex digits become the high long and
        // the rest the low long. For example, a 36-character dashed id reduces to 32 digits,
        // giving 16 bytes. `longValue` keeps the low 64 bits, so digits with the top bit set still
        // fit.
        String trimmedId = id.replaceAll("[\\s\\-]", "");
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.putLong(new BigInteger(trimmedId.substring(0, 16), BASE_16).longValue());
        buf.putLong(new BigInteger(trimmedId.substring(16), BASE_16).longValue());
        this.mId = buf.array();
        this.mTestBuild = testBuild;
        this.mAppType = appType;
        this.mEntryLabel = entryLabel;
        this.mEntryIcon = entryIcon;

        NamespaceId entryClass = NamespaceId.parse(entryClassId);
        // A class path that does not already begin with "$" is parsed again with "$" as its first
        // part.
        if (!entryClass.toString().startsWith("$")) {
            entryClass = NamespaceId.parse("$", entryClassId);
        }

        mEntryNamespaceId = entryClass;
        // The module is the label of the class's parent, and the class is the last path element.
        mEntryModuleId = entryClass.getParent().getLabel(false);
        mEntryClassId = entryClass.getLastModule();
    }

    @Override
    public int size() {
        // 16 id bytes plus five four-byte ints.
        return 36;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // Write raw 16 bytes
        output.write(mId);
        output.writeInt(mEntryModuleSymbol);
        output.writeInt(mEntryClassSymbol);
        output.writeInt(mEntryLabelSymbol);
        output.writeInt(mEntryIconLabel);
        output.writeInt(mAppType);
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap, int offset) throws AssemblerException {
        try {
            // A name missing from the symbol table ends up as a NullPointerException here, which
            // is turned into an assembler error pointing at the manifest.
            mEntryModuleSymbol = symbolMap.getEntry(mEntryModuleId);
            mEntryClassSymbol = symbolMap.getEntry(mEntryClassId);
        } catch (NullPointerException e) {
            throw(new AssemblerException("Unable to resolve entry class. Check the manifest file."));
        }
        // A missing app name is tolerated in test builds and otherwise reported without stopping
        // resolution.
        if (symbolMap.hasEntry(mEntryLabel)) {
            mEntryLabelSymbol = symbolMap.getEntry(mEntryLabel);
        } else if (!mTestBuild) {
            assembler.error("Unable to resolve app name. Check the manifest file.");
        }

        // The icon is optional; it is only looked up when one was given, and then in the label
        // table.
        if (mEntryIcon != null) {
            if(mEntryIcon != null && labelMap.hasEntry(mEntryIcon)) {
                mEntryIconLabel = labelMap.getEntry(mEntryIcon);
            } else {
                assembler.error("Unable to resolve launcher icon. Check the manifest file.");
            }
        }
    }

    public NamespaceId getNamespaceId() {
        return mEntryNamespaceId;
    }

    public String getModuleId() {
        return mEntryModuleId;
    }

    public String getClassId() {
        return mEntryClassId;
    }

    public void setAppType(int appType) {
        mAppType = appType;
    }

    public int getAppType() {
        return mAppType;
    }
}
