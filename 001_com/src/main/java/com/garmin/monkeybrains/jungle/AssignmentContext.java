/*
 * Immutable pair of a jungle file and a line number within it.
 */
package com.garmin.monkeybrains.jungle;

import java.io.File;

public class AssignmentContext {
    private final File mJungleFile;
    private final int mLine;
    
    public AssignmentContext(File file, int line) {
        mJungleFile = file;
        mLine = line;
    }
    
    public File getFile() {
        return mJungleFile;
    }
    
    public int getLine() {
        return mLine;
    }
}
