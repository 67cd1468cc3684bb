/*
 * Describes a font resource by its handle and three metrics passed to the constructor. The metrics
 * are kept as plain fields, which getChildrenString prints directly. They are also kept as
 * ShadowVariable children, built once in the constructor, for callers of getChildren.
 * printSettings has no effect here, so all three lines are printed at any depth.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.ShadowVariable;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Monkey C FontResource.
 */
public class FontResourceValue extends Value {
    private final int mHeight;
    private final int mAscent;
    private final int mDecent;
    /**
     * Fixed order height, ascent, decent; each wraps an INT MonkeyCValue built from the
     * constructor argument.
     */
    private final List<Variable> mChildren;

    public FontResourceValue(MonkeyCValue value, int height, int ascent, int decent) {
        super(value);
        mHeight = height;
        mAscent = ascent;
        mDecent = decent;
        mChildren = new ArrayList<>();
        mChildren.add(new ShadowVariable(new MonkeyCVariable("height",
                new MonkeyCValue(MonkeyCValue.Type.INT, mHeight))));
        mChildren.add(new ShadowVariable(new MonkeyCVariable("ascent",
                new MonkeyCValue(MonkeyCValue.Type.INT, mAscent))));
        mChildren.add(new ShadowVariable(new MonkeyCVariable("decent",
                new MonkeyCValue(MonkeyCValue.Type.INT, mDecent))));
    }

    public List<Variable> getChildren() {
        return mChildren;
    }

    @Override
    public String getTypeString() {
        return "WatchUi.FontResource";
    }

    @Override
    public String getValueString() {
        // Raw integer in hex, e.g. 4096 gives <0x1000>.
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
        final StringBuilder children = new StringBuilder();

        int indentSpaces = depth * 4;
        // Unlike the other containers, every line here ends with %n, the platform line separator,
        // the last included; at depth 1 the format is "%2s%s = %s%n".
        String detailsIndentFormatString = "%" + (indentSpaces-2) + "s%s = %s%n";

        // With height 20 at depth 1 this writes "  height = 20" followed by a line separator.
        children.append(String.format(detailsIndentFormatString, "", "height", mHeight));
        children.append(String.format(detailsIndentFormatString, "", "ascent", mAscent));
        children.append(String.format(detailsIndentFormatString, "", "decent", mDecent));

        return children.toString();
    }
}
