package com.garmin.monkeybrains.compiler2.ir.meta;

import com.garmin.monkeybrains.compiler2.Utils;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.languageserver.project.Location;

import java.io.File;

/**
 * This class serves as a pseudo IR node and carries source file information
 * (a file name, a line number and a column).
 */
public class FileInfo extends BaseNode {

    public static final String ATTRIBUTE_FILE = "@file";
    public static final String ATTRIBUTE_LINE = "@line";
    public static final String ATTRIBUTE_POSITION = "@position";

    private final String mFile;
    private final int mLine;
    private final int mPosition;

    /**
     * Constructor for file-level attribute.
     */
    public FileInfo(String file) {
        // -1 marks a line or position that was not given.
        this(file, -1, -1);
    }

    /**
     * Constructor for line-level attribute.
     */
    public FileInfo(String file, int line) {
        this(file, line, -1);
    }

    /**
     * Constructor for column-level attribute.
     */
    public FileInfo(String file, int line, int position) {
        this.mFile = file;
        this.mLine = line;
        this.mPosition = position;
    }

    public String getFile() {
        return mFile;
    }

    public int getLine() {
        return mLine;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getLabel() {
        // Unset values appear literally. Line 12 with no position gives a label ending in
        // "_12_-1".
        String sanitizedFileName = Utils.fileNameToLabel(mFile);
        return String.format("%s_%d_%d", sanitizedFileName, mLine, mPosition);
    }

    /**
     * Returns the source location of this node, with the line made zero-based.
     */
    public Location getLocation() {
        // Line 12 becomes 11. A file-level node with line -1 becomes -2.
        return new Location(new File(mFile), mLine - 1, mPosition);
    }

    @Override
    public Object clone() {
        return new FileInfo(mFile, mLine, mPosition);
    }

    @Override
    public String toString() {
        // Position is left out when it is 0 or below. Line 12 at position 5 prints "12:5", and at
        // position 0 or -1 prints "12".
        String position = Integer.toString(this.mLine)
                + ((this.mPosition <= 0) ? "" : ":" + Integer.toString(this.mPosition));
        return "[ \"" + mFile + "\" " + position + " ]";
    }

    @Override
    public boolean equals(Object other)
    {
        // Equality compares the printed form, so nodes that differ only by position 0 versus -1
        // are equal.
        if (other instanceof FileInfo) {
            return this.toString().equals(other.toString());
        } else {
            return false;
        }
    }
}
