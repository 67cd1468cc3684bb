package com.garmin.monkeybrains.fontbuilder;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.fonts.BMFont;
import com.garmin.monkeybrains.resourcecompiler.fonts.GarminFontObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generate a byte array from a BMFont and save it to a file.
 *
 */
public class FontWriter {
    public static final String FONT_PREFIX = "FNT_";
    public static final String FONT_POSTFIX = ".monkeyface";
    
    private List<BMFont> mFontFiles;
    
    public FontWriter() {
        mFontFiles = new ArrayList<BMFont>();
    }
    
    /**
     * Adds a font to generate a file for.
     * 
     * @param font  The font to add to the list.
     */
    public void addFont(BMFont font) {
        mFontFiles.add(font);
    }
    
    /**
     * Generates monkeyface files. These are binary versions of BMFont files, processed through
     * GarminFontObject.
     * 
     * @param context The resource builder context 
     * @param outPath The path to output fonts to.
     * @param bitDepth The bit depth to render the font with.
     * @param rleCompress If true, the font should be RLE compressed.
     * @param gpuFonts If true, the fonts are built for the GPU.
     * @return True on success, false on failure.
     * @throws IOException If writing a font file fails
     */
    public boolean generateFiles(ResourceCompilerContext context, String outPath, int bitDepth, boolean rleCompress, boolean gpuFonts) 
            throws IOException {
        // Fonts are written in the order they were added. A read failure returns false at that
        // font, and files already written for earlier fonts stay on disk.
        for (BMFont bmFont : mFontFiles) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // A fresh GarminFontObject is built for each font, and every font is read at
            // orientation GFX_ORNTN_0.
            GarminFontObject garminFont = new GarminFontObject(null, gpuFonts);
            try {
                garminFont.readFont(context, bmFont, bitDepth, Device.Orientation.GFX_ORNTN_0, rleCompress);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
            // The binary is built in memory first, so the output file is only created after the
            // font has been read and encoded.
            garminFont.writeFontBinary(dos);
        
            // A font named "small" is written as "FNT_SMALL.monkeyface". toUpperCase uses the
            // default locale. A write failure here throws IOException instead of returning false.
            FileOutputStream fos = new FileOutputStream(new File(outPath, FONT_PREFIX + bmFont.getName().toUpperCase() + FONT_POSTFIX));
            try {
                fos.write(baos.toByteArray());
            } finally {
                fos.close();
            }
        }
        
        return true;
    }
}
