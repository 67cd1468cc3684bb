/*
 * Holds one watch-face style's id and optional label name. resolve() turns the label into a string
 * resource id, and build() puts both into the style message that WatchfaceConfig serializes, so
 * size() and write() contribute no bytes.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Contains information related to a style within the watchface config resource.
 */
public class Style implements AssemblerEntry {
    private final Integer mId;
    private final String mLabel;
    private Integer mLabelSymbol;

    public Style(Integer id, String label) {
        mId = id;
        mLabel = label;
        mLabelSymbol = null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void write(DataOutput aDis) throws AssemblerException, IOException {
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap,
                        int offset) throws AssemblerException {
        if (mLabel != null && !mLabel.isEmpty()) {
            // Keeps only the text after the last dot, so "Rez.Strings.Night" looks up "Night"; a
            // name without a dot is used whole, since lastIndexOf gives -1.
            String label = mLabel.substring(mLabel.lastIndexOf(".") + 1);

            if (symbolMap.hasEntry(label)) {
                mLabelSymbol = symbolMap.getEntry(label);
            } else {
                throw new AssemblerException("Cannot resolve symbol " + mLabel);
            }
        }
    }

    public PRG.WatchFaceConfig.Style.Builder build() {
        PRG.WatchFaceConfig.Style.Builder b = PRG.WatchFaceConfig.Style.newBuilder();
        b.setId(mId);
        // This stays unset when the label was null or empty, or when resolve() has not run.
        if (mLabelSymbol != null) {
            b.setLabelStrRezId(mLabelSymbol);
        }
        return b;
    }
}
