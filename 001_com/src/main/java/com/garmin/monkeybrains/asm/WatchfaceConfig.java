/*
 * Collects a watch face's styles, complication data types and accent and data color choices, then
 * serializes them as one protobuf Table. Callers fill it with addStyles, addData and addColors.
 * resolve() resolves style and color labels against the symbol table, and resolveWithNamespace()
 * resolves complication types and colors against a namespace. write() builds the message from the
 * gathered lists and records its byte length. Resolution must finish before write(), since
 * Style.build() reads the label id that resolve() sets.
 */
package com.garmin.monkeybrains.asm;

import PRG.WatchFaceConfig.Colors;
import PRG.WatchFaceConfig.Styles;
import PRG.WatchFaceConfig.Table;

import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.resourcecompiler.watchfaceConfig.WatchfaceConfigProcessor;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains information/configuration related to the watchface style resources and properties.
 */
public class WatchfaceConfig implements AssemblerEntry {

    private final List<Style> mStyles;
    private final List<ComplicationTypes> mData;
    private final List<Color> mAccentColors;
    private final List<Color> mDataColors;
    /**
     * Holds an index into the matching list, or null to leave that default field unset.
     */
    private Integer mDefaultStyle;
    private Integer mDefaultAccentColor;
    private Integer mDefaultDataColor;
    /**
     * Only consulted when the matching color list is empty.
     */
    private boolean mAllowAnyAccentColor;
    private boolean mAllowAnyDataColor;
    /**
     * Zero until write() runs, then the length of the last serialized table.
     */
    private int mSize;

    public WatchfaceConfig() {
        mStyles = new ArrayList<>();
        mData = new ArrayList<>();
        mAccentColors = new ArrayList<>();
        mDataColors = new ArrayList<>();
        mDefaultStyle = null;
        mDefaultAccentColor = null;
        mDefaultDataColor = null;
        mAllowAnyAccentColor = false;
        mAllowAnyDataColor = false;
        mSize = 0;
    }

    /**
     * Styles accumulate across calls, but each call replaces the default index.
     */
    public void addStyles(List<Style> styles, Integer defaultIndex) {
        mStyles.addAll(styles);
        mDefaultStyle = defaultIndex;
    }

    public void addData(List<ComplicationTypes> complicationTypes) {
        mData.addAll(complicationTypes);
    }

    public void addColors(WatchfaceConfigProcessor.ColorType colorType, List<Color> colors, Integer defaultIndex, boolean allowAny) {
        if (colorType == WatchfaceConfigProcessor.ColorType.COLOR_ACCENT) {
            mAccentColors.addAll(colors);
            mDefaultAccentColor = defaultIndex;
            mAllowAnyAccentColor = allowAny;
        } else {
            mDataColors.addAll(colors);
            mDefaultDataColor = defaultIndex;
            mAllowAnyDataColor = allowAny;
        }
    }

    // Size of the serialized table; only known after write().
    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void write(DataOutput output) throws AssemblerException, IOException {
        Table.Builder b = Table.newBuilder();

        if (!mStyles.isEmpty()) {
            // Taking the builder marks the styles field as present in the table.
            Styles.Builder sb = b.getStylesBuilder();
            if (mDefaultStyle != null) {
                sb.setDefaultStyleIdx(mDefaultStyle);
            }
            for (Style style : mStyles) {
                sb.addStyles(style.build());
            }
        }

        for (int i = 0; i < mData.size(); i++) {
            // Data fields are added by index in list order, so their positions match mData.
            b.addDataFields(i, mData.get(i).build());
        }

        if (!mAccentColors.isEmpty()) {
            Colors.Builder cb = b.getAccentColorsBuilder();
            if (mDefaultAccentColor != null) {
                cb.setDefaultColorIdx(mDefaultAccentColor);
            }
            for (Color accentColor: mAccentColors) {
                cb.addCustomColors(accentColor.build());
            }
        } else if (mAllowAnyAccentColor){
            b.getAccentColorsBuilder();
        }

        if (!mDataColors.isEmpty()) {
            Colors.Builder db = b.getDataColorsBuilder();
            if (mDefaultDataColor != null) {
                db.setDefaultColorIdx(mDefaultDataColor);
            }
            for (Color dataColor: mDataColors) {
                db.addCustomColors(dataColor.build());
            }
        } else if (mAllowAnyDataColor){
            b.getDataColorsBuilder();
        }

        byte[] bytes = b.build().toByteArray();
        mSize = bytes.length;
        output.write(bytes);
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap, int offset) throws AssemblerException {
        // Only styles and colors are resolved here; complication types are handled by
        // resolveWithNamespace.
        for (Style style : mStyles) {
            style.resolve(assembler, symbolMap, labelMap, offset);
        }

        for (Color accentColor : mAccentColors) {
            accentColor.resolve(assembler, symbolMap, labelMap, offset);
        }

        for (Color dataColor : mDataColors) {
            dataColor.resolve(assembler, symbolMap, labelMap, offset);
        }
    }

    @Override
    public void resolveWithNamespace(Compiler2Context context, Namespace namespace) {
        for (ComplicationTypes type : mData) {
            type.resolveWithNamespace(context, namespace);
        }

        for (Color accentColor : mAccentColors) {
            accentColor.resolveWithNamespace(context, namespace);
        }

        for (Color dataColor : mDataColors) {
            dataColor.resolveWithNamespace(context, namespace);
        }
    }
}
