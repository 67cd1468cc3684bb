/*
 * Holds one watch face style option, its id and a label resource id from the protobuf message.
 * resolve replaces the id with a name from the debug XML, and write prints the style as a
 * sub-block of the watch face config dump.
 */
package com.garmin.connectiq.common.prgreader.watchfaceConfig;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.PrintWriter;

public class Style {

    private static final String LABEL_STYLE = "STYLE";

    private final Integer mId;
    private final Integer mLabelSymbol;
    private String mLabel;

    public Style(PRG.WatchFaceConfig.Style style)
    {
        mId = style.getId();
        mLabelSymbol = style.getLabelStrRezId();
    }

    public void resolve(PrgContext context) throws PrgReaderException
    {
        // A label id of zero or less means the style has no label, so both the lookup and the
        // failure check are skipped.
        boolean hasLabel = mLabelSymbol > 0;

        // Set the label of the style.
        DebugXml debugXml = context.getDebugXml();
        if (debugXml != null && hasLabel) {
            mLabel = debugXml.getSymbol(mLabelSymbol);
        }

        // With a positive id, a missing debug XML is an error just like a failed lookup.
        if (hasLabel && mLabel == null) {
            throw new PrgReaderException(String.format("Could not resolve style label: '%s'.", getLabelSymbol()));
        }
    }

    public void write(PrintWriter pw)
    {
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_HEADER, LABEL_STYLE));
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_FIELD, WatchfaceConfig.LABEL_ID, Integer.toString(mId)));
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_FIELD, WatchfaceConfig.LABEL_LABEL, getLabelSymbol()));
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_HEADER, "END"));
    }

    //- Getters and setters ----------------------------------------------------------------------------------------------------------------

    public String getLabelSymbol()
    {
        // Falls back to "sym_<id>" for an unresolved positive id, e.g. "sym_<5>", and to "null"
        // otherwise.
        if (mLabel == null) {
            if (mLabelSymbol > 0) {
                return String.format("%s<%d>", "sym_", mLabelSymbol);
            } else {
                return "null";
            }
        }

        return mLabel;
    }

}
