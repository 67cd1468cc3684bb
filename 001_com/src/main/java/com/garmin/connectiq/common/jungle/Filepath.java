/*
 * Models one file path value in a jungle file. The path starts absolute, resolved from the
 * reader's file, and can be rewritten in place: first made relative to a base directory, then
 * prefixed with a directory name. It is written back with quotes whenever it contains a space.
 */
package com.garmin.connectiq.common.jungle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;

public class Filepath extends Value {

    /**
     * The resolved file. The relative and moved forms are always derived from it, never from the
     * current mFilepath.
     */
    private final File mFile;
    /**
     * The text that gets written. It starts as the absolute path and is replaced by
     * makeFilepathRelative and moveFilepathInto.
     */
    private String     mFilepath;

    public Filepath(String rawText, File file) {
        super(rawText);
        mFile = file;
        mFilepath = Paths.get(FilenameUtils.separatorsToUnix(mFile.getAbsolutePath())).toString();
    }

    @Override
    protected void write(PrintWriter writer) {
        String filepath = mFilepath.toString();
        // A space would otherwise split the path when the file is read again, so such paths are
        // wrapped in double quotes.
        if (filepath.contains(" ")) {
            filepath = "\"" + filepath + "\"";
        }
        writer.print(filepath);
    }

    protected void makeFilepathRelative(File relativeTo) throws IOException {
        // Both sides use canonical paths, so symlinks and ".." segments do not skew the result;
        // for base /proj and file /proj/src/a.mc the result is src/a.mc.
        Path basePath = Paths.get(FilenameUtils.separatorsToUnix(relativeTo.getCanonicalFile().getAbsolutePath()));
        Path thisPath = Paths.get(FilenameUtils.separatorsToUnix(mFile.getCanonicalFile().getAbsolutePath()));
        mFilepath = basePath.relativize(thisPath).toString();
    }

    protected void moveFilepathInto(String directoryName) {
        // Prepends only; calling this twice with "out" turns src into out/out/src.
        mFilepath = directoryName + File.separator + mFilepath;
    }

    public String getPath() {
        return mFilepath;
    }
}
