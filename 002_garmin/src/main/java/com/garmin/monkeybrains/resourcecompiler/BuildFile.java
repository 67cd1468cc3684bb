/*
 * Collects excluded files, directories and annotation strings, then filters source paths by
 * comparing canonical paths against the excluded entries. An excluded directory matches any path
 * below it, while an excluded file needs an exact canonical match. The annotations are only stored
 * and handed back as an array, in the order they were added.
 */
package com.garmin.monkeybrains.resourcecompiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Tracks excluded files, directories and annotations and filters source files against them.
 */
public class BuildFile {
    private final ArrayList<File> mExcludedFiles = new ArrayList<File>();
    private final ArrayList<File> mExcludedDirs = new ArrayList<File>();
    private final ArrayList<String> mExcludedAnnotations = new ArrayList<String>();

    public void addExcludedFile(File excludedFile) {
        mExcludedFiles.add(excludedFile);
    }

    public void addExcludedDir(File excludedDir) {
        mExcludedDirs.add(excludedDir);
    }

    public void addExcludedAnnotation(String annotation) {
        mExcludedAnnotations.add(annotation);
    }

    public String[] getExcludedAnnotationsAsArray() {
        return mExcludedAnnotations.toArray(new String[mExcludedAnnotations.size()]);
    }

    public boolean isFileExcluded(File file) throws IOException {
        File fileCanonicalFile = file.getCanonicalFile();
        for (File excludedDirectory : mExcludedDirs) {
            // Adding the separator stops a sibling such as "src2" from matching an excluded "src",
            // and it also means the directory's own path is not excluded by this loop.
            if (fileCanonicalFile.getCanonicalPath().startsWith(excludedDirectory.getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        for (File excludedFile : mExcludedFiles) {
            if (fileCanonicalFile.getCanonicalPath().equals(excludedFile.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kept entries are the original strings, in input order; an IOException from canonicalizing
     * any path aborts the whole call.
     */
    public String[] trimSourceFiles(String[] sourceFiles) throws IOException {
        ArrayList<String> trimmedSourceFiles = new ArrayList<String>();
        for (String sourceFile : sourceFiles) {
            if (!isFileExcluded(new File(sourceFile))) {
                trimmedSourceFiles.add(sourceFile);
            }
        }
        return trimmedSourceFiles.toArray(new String[trimmedSourceFiles.size()]);
    }
}
