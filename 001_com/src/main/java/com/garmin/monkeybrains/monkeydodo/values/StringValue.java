/*
 * Renders a Monkey C String whose text arrives later through setStringValue. Until then it prints
 * as the raw value in hex. Once the text is set, the children block and the previews show its
 * length and a quoted prefix cut to an element limit.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;

/**
 * Represents a Monkey C String.
 */
public class StringValue extends Value {
    /**
     * Default number of characters shown by getPreviewValueString().
     */
    public static final int PREVIEW_ELEMENTS = 10;
    /**
     * Stays 0 until a non-null string is set.
     */
    private int mSize = 0; // String size, will be number of characters.
    private String mStringValue = null;
    public StringValue(MonkeyCValue value) {
        super(value);
    }

    /**
     * Stores the text and records its length in mSize for the size line.
     */
    public void setStringValue(String string) {
        mStringValue = string;
        if (mStringValue != null) {
            mSize = mStringValue.length();
        }
    }

    public String getPreviewValueString() {
        return getPreviewValueString(PREVIEW_ELEMENTS);
    }

    /**
     * Strings of up to length characters are quoted whole; longer ones are cut, e.g. "hello
     * world!" with length 10 gives "hello worl"... .
     */
    private String getPreviewValueString(int length) {
        if (mStringValue != null) {
            if (mStringValue.length() <= length) {
                return "\"" + mStringValue + '"';
            }
            return "\"" + mStringValue.substring(0, length) + "\"...";
        }
        // No text set, so the hex form is shown instead of a quoted string.
        return getValueString();
    }

    @Override
    public String getTypeString() {
        return "Lang.String";
    }

    @Override
    public String getValueString() {
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
        final StringBuilder children = new StringBuilder();

        // Since there are no children to print, we'll print size and the preview of the string value
        int indentSpaces = depth * 4;
        String detailsIndentFormatString = "%" + (indentSpaces-2)+ "s%s";
        // The element limit counts characters here: with 12 characters and a limit of 5, the
        // preview shows 5 while the size line still says 12.
        int printableElems = mSize;
        if (!printSettings.printUnlimitedElements()) {
            int maxPrintElems = printSettings.getPrintElements();
            printableElems = maxPrintElems < printableElems ? maxPrintElems : printableElems;
        }
        children.append(String.format(detailsIndentFormatString, "", "size = " + mSize + '\n'));
        // At depth 1 both lines get 2 leading spaces; the preview line has no trailing line break.
        children.append(String.format(detailsIndentFormatString, "", getPreviewValueString(printableElems)));
        return children.toString();
    }

    @Override
    public String getValueJsonString(boolean shownInHex) {
        // Without text, falls back to the hex form with the type; with text, the full string is
        // quoted with no length limit.
        if (mStringValue == null) {
            return getValueWithTypeString();
        }
        return "\"" + mStringValue + "\" (" + getTypeString() + ")";
    }

}
