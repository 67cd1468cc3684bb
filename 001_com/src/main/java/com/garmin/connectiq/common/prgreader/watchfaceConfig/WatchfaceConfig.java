/*
 * Decodes the watch face config section, stored as a protobuf Table, into styles, data fields and
 * two color lists, and prints them as an indented text block. parse fills the lists and defaults,
 * resolve then asks each style and color to look up its label, and write prints them all; calling
 * write before resolve shows the sym_<id> fallbacks. writeBytes does not use the parsed values and
 * writes the kept bytes back with a fixed int and their length in front.
 */
package com.garmin.connectiq.common.prgreader.watchfaceConfig;

import PRG.WatchFaceConfig.Colors;
import PRG.WatchFaceConfig.Data;
import PRG.WatchFaceConfig.Styles;
import PRG.WatchFaceConfig.Table;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Container class for a WatchfaceConfig section contained in a PRG file.
 */
public class WatchfaceConfig extends PrgSection {

    private static final String LABEL_STYLES = "STYLES";
    private static final String LABEL_DATA = "DATA";
    private static final String LABEL_ACCENT_COLORS = "ACCENT COLORS";
    private static final String LABEL_DATA_COLORS = "DATA COLORS";

    /**
     * There are four indent levels: sections at 2 spaces, their fields and the sub-block headers
     * at 4, and sub-block fields at 6.
     */
    private static final String FORMAT_SECTION_HEADER = "  %s";
    private static final String FORMAT_SECTION_FIELD = "    %s: %s";
    public static final String FORMAT_SUB_SECTION_HEADER = "    %s";
    public static final String FORMAT_SUB_SECTION_FIELD = "      %s: %s";

    /**
     * Shared with Style, Color and ComplicationTypes so all sub-blocks use the same field names.
     */
    public static final String LABEL_ALLOW_ANY = "Allow any";
    public static final String LABEL_DEFAULT_INDEX = "Default index";
    public static final String LABEL_ID = "Identifier";
    public static final String LABEL_LABEL = "Label";

    private final List<Style> mStyles;
    private final List<ComplicationTypes> mData;
    private final List<Color> mAccentColors;
    private final List<Color> mDataColors;

    /**
     * These stay null when the matching message is absent, and write then prints the default index
     * as "null".
     */
    private Integer mDefaultStyle;
    private Integer mDefaultAccentColor;
    private Integer mDefaultDataColor;

    /**
     * Set only when a colors message is present with an empty custom list; an absent message
     * leaves them false.
     */
    private boolean mAllowAnyAccentColor;
    private boolean mAllowAnyDataColor;

    public WatchfaceConfig()
    {
        mStyles = new ArrayList<>();
        mData = new ArrayList<>();
        mAccentColors = new ArrayList<>();
        mDataColors = new ArrayList<>();
        mDefaultStyle = null;
        mDefaultAccentColor = null;
        mDefaultDataColor = null;
        mAllowAnyAccentColor = false;
        mAllowAnyDataColor = false;
    }

    @Override
    public void parse(ByteBuffer reader, PrgContext prgContext) throws PrgReaderException
    {
        // The protobuf parser gets the whole backing array, not just the bytes between the
        // reader's position and limit.
        mBytes = reader.array();

        try {
            Table table = Table.parseFrom(mBytes);

            // Styles
            if (table.hasStyles()) {
                Styles styles = table.getStyles();
                mDefaultStyle = styles.getDefaultStyleIdx();
                for (PRG.WatchFaceConfig.Style style : styles.getStylesList()) {
                    mStyles.add(new Style(style));
                }
            }

            // Data
            for (Data dataField : table.getDataFieldsList()) {
                // Data fields have no labels, so resolve never visits the ComplicationTypes
                // objects.
                mData.add(new ComplicationTypes(dataField));
            }

            // Accent Colors
            if (table.hasAccentColors()) {
                Colors accentColors = table.getAccentColors();
                mDefaultAccentColor = accentColors.getDefaultColorIdx();

                List<PRG.WatchFaceConfig.Color> colors = accentColors.getCustomColorsList();
                // An empty custom list means any accent color is allowed and no Color objects are
                // created, so nothing is resolved or printed for them.
                if (colors.isEmpty()) {
                    mAllowAnyAccentColor = true;
                } else {
                    for (PRG.WatchFaceConfig.Color color : colors) {
                        mAccentColors.add(new Color(color));
                    }
                }
            }

            // Data Colors
            if (table.hasDataColors()) {
                Colors dataColors = table.getDataColors();
                mDefaultDataColor = dataColors.getDefaultColorIdx();

                List<PRG.WatchFaceConfig.Color> colors = dataColors.getCustomColorsList();
                if (colors.isEmpty()) {
                    mAllowAnyDataColor = true;
                } else {
                    for (PRG.WatchFaceConfig.Color color : colors) {
                        mDataColors.add(new Color(color));
                    }
                }
            }
        } catch (InvalidProtocolBufferException ex) {
            // Lists filled before the failure are kept, so a failed parse can leave partial
            // contents.
            throw new PrgReaderException(String.format("Could not read WATCHFACE_CONFIG section: %s", ex.getMessage()));
        }
    }

    /**
     * Resolves styles, then accent colors, then data colors. The first label that cannot be
     * resolved throws, and the remaining items keep their unresolved labels.
     */
    @Override
    public void resolve(PrgContext prgContext) throws PrgReaderException
    {
        for (Style style : mStyles) {
            style.resolve(prgContext);
        }

        for (Color color : mAccentColors) {
            color.resolve(prgContext);
        }

        for (Color color : mDataColors) {
            color.resolve(prgContext);
        }
    }

    @Override
    public void write(PrintWriter pw)
    {
        pw.println("WATCHFACECONFIG");
        pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_STYLES));
        // String.valueOf keeps a null default printable as "null".
        pw.println(String.format(FORMAT_SECTION_FIELD, LABEL_DEFAULT_INDEX, String.valueOf(mDefaultStyle)));
        for (Style style : mStyles) {
            style.write(pw);
        }
        pw.println(String.format(FORMAT_SECTION_HEADER, "END"));
        pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_DATA));
        for (ComplicationTypes types : mData) {
            types.write(pw);
        }
        pw.println(String.format(FORMAT_SECTION_HEADER, "END"));
        // Each color block prints its default index and allow-any flag before the individual
        // colors; for example, an empty custom list prints "Allow any: true" and no COLOR blocks.
        pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_ACCENT_COLORS));
        pw.println(String.format(FORMAT_SECTION_FIELD, LABEL_DEFAULT_INDEX, String.valueOf(mDefaultAccentColor)));
        pw.println(String.format(FORMAT_SECTION_FIELD, LABEL_ALLOW_ANY, Boolean.toString(mAllowAnyAccentColor)));
        for (Color color : mAccentColors) {
            color.write(pw);
        }
        pw.println(String.format(FORMAT_SECTION_HEADER, "END"));
        pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_DATA_COLORS));
        pw.println(String.format(FORMAT_SECTION_FIELD, LABEL_DEFAULT_INDEX, String.valueOf(mDefaultDataColor)));
        pw.println(String.format(FORMAT_SECTION_FIELD, LABEL_ALLOW_ANY, Boolean.toString(mAllowAnyDataColor)));
        for (Color color : mDataColors) {
            color.write(pw);
        }
        pw.println(String.format(FORMAT_SECTION_HEADER, "END"));
        pw.println("END");
    }

    /**
     * Write the WatchfaceConfig to an {@link DataOutputStream}.
     *
     * @param outputStream The {@link DataOutputStream} to write the WatchfaceConfig to.
     *
     * @throws PrgReaderException
     */
    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException
    {
        if (mBytes != null) {
            try {
                // Writes a fixed int, then the byte count, then the original bytes; the parsed
                // lists are not serialized back.
                outputStream.writeInt(-87162625);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.", "WATCHFACECONFIG", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

}
