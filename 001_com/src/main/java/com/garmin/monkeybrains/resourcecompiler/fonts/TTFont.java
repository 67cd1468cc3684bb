/*
 * Checks a vector font reference of the form "#face,face:size" against the current device and
 * builds a TTFont from it. validateTTFont reports each failure through the context's error method
 * and returns null; it also returns null, with no error, when there is no device. getVectorFont
 * then turns the face list and size into a Graphics.getVectorFont call expression cast to
 * Graphics.VectorFont.
 */
package com.garmin.monkeybrains.resourcecompiler.fonts;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Convert a string formatted vector font to a TTFont object.
 *
 */
public class TTFont {

    private static final String TTF_FORMAT = "'#<font name>:<size>', '#<font name>,<font name>,...:<size>' for a list of font face names";
    /**
     * Used with String.matches, which must match the whole string, so the size must consist only
     * of digits: "24" passes, while "24px" and "" fail.
     */
    private static final String SIZE_REGEX = "\\d+$";
    private static final String SIZE_FORMAT = "a positive pixel value";

    private static final String GRAPHICS_GET_VECTOR_FONT = "Graphics.getVectorFont";
    private static final String CAST_GRAPHICS_VECTOR_FONT = "as Graphics.VectorFont";
    private static final String CAST_ARRAY_STRING = " as Array<String>";
    private static final String OPTION_FACE = ":face";
    private static final String OPTION_SIZE = ":size";

    private final List<String> mFontFaces;
    private final String mFontSize;

    /**
     * Checks run in order, and the first failure stops everything: device support, a colon
     * present, each face supported, then a digits-only size.
     */
    public static TTFont validateTTFont(String font, String attribute, ResourceCompilerContext.ReferenceType type, ResourceCompilerContext context) {
        Device device = context.getDevice();
        if (device != null) {
            String deviceId = device.getId();
            String partNumber = context.getPartNumber();
            String partNumberMessage = "";
            if (partNumber != null && !partNumber.isEmpty()) {
                partNumberMessage = String.format(" with part number '%s'", partNumber);
            }

            boolean hasTTFontSupport = false;
            try {
                hasTTFontSupport = context.hasTTFontSupport();
            } catch (IllegalArgumentException ex) {
                String message = String.format("Could not validate vector font support: '%s'.", ex.getMessage());
                context.error(message);
                return null;
            }

            if (!hasTTFontSupport) {
                String message = String.format("Vector fonts are not supported by device '%s'" + partNumberMessage + ".", deviceId);
                context.error(message);
                return null;
            }

            // The last colon separates faces from size, so earlier colons stay part of the face
            // text.
            int index = font.lastIndexOf(":");
            if (index == -1) {
                String format = "Invalid vector font reference '%s' in %s '%s'. Use formats: %s.";
                String message = String.format(format, font, type.getId(), attribute, TTF_FORMAT);
                context.error(message);
                return null;
            }

            // Skips the first character, the '#' in the expected format, without checking what it
            // is.
            String[] faces = font.substring(1, index).split(",");
            List<String> fontFaces = new ArrayList<>();
            for (String f : faces) {
                String face = f.trim();

                boolean supportsTTFont = false;
                try {
                    // Each trimmed face is checked, including an empty one, before empty faces are
                    // left out of the list.
                    supportsTTFont = device.supportsTTFont(partNumber, face);
                } catch (IllegalArgumentException ex) {
                    String message = String.format("Could not validate vector font support: '%s'.", ex.getMessage());
                    context.error(message);
                    return null;
                }

                if (!supportsTTFont) {
                    String message = String.format("Invalid vector font name '%s' for device '%s'" + partNumberMessage + ".", face, deviceId);
                    context.error(message);
                    return null;
                }
                if (!face.isEmpty()) {
                    fontFaces.add(face);
                }
            }

            String fontSize = font.substring(index + 1).trim();
            if (!fontSize.matches(SIZE_REGEX)) {
                String message = String.format("Invalid vector font size '%s'. Use formats: %s.", fontSize, SIZE_FORMAT);
                context.error(message);
                return null;
            }

            return new TTFont(fontFaces, fontSize);
        }
        return null;
    }

    public TTFont(List<String> fontFaces, String fontSize) {
        mFontFaces = fontFaces;
        mFontSize = fontSize;
    }

    public List<String> getFontFaces() {
        return mFontFaces;
    }

    public String getFontSize() {
        return mFontSize;
    }

    /**
     * E.g. faces "a" and "b" with size 24 give Graphics.getVectorFont({:face=>["a","b"] as
     * Array<String>, :size=>24}) as Graphics.VectorFont; face names are inserted between quotes
     * without escaping.
     */
    public String getVectorFont() {
        int fontFacesSize = mFontFaces.size();
        StringBuilder vectorFont = new StringBuilder();
        vectorFont.append(GRAPHICS_GET_VECTOR_FONT);
        vectorFont.append("(");
        vectorFont.append("{");
        vectorFont.append(OPTION_FACE);
        vectorFont.append("=>");
        vectorFont.append("[");
        for (int i = 0; i < fontFacesSize; i++) {
            vectorFont.append("\"");
            vectorFont.append(mFontFaces.get(i));
            vectorFont.append("\"");
            if (i + 1 < fontFacesSize) {
                vectorFont.append(",");
            }
        }
        vectorFont.append("]");
        vectorFont.append(CAST_ARRAY_STRING);
        vectorFont.append(", ");
        vectorFont.append(OPTION_SIZE);
        vectorFont.append("=>");
        vectorFont.append(mFontSize);
        vectorFont.append("}");
        vectorFont.append(") ");
        vectorFont.append(CAST_GRAPHICS_VECTOR_FONT);
        return vectorFont.toString();
    }
}
