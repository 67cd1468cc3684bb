/*
 * Supplies the folding ranges for one file by asking the file manager for that file's context. It
 * uses getContextForFile, so the context may be of any kind that method returns, not only the
 * parsed-source kind used by the other requests.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.FoldingRange;

public class FoldingRangeContext {
    private final List<FoldingRange> mFoldingRanges;

    public FoldingRangeContext(FileManager fileManager, File file) {
        mFoldingRanges = buildFoldingRanges(fileManager, file);
    }

    public List<FoldingRange> getFoldingRanges() {
        return mFoldingRanges;
    }

    private List<FoldingRange> buildFoldingRanges(FileManager fileManager, File file) {
        // A null file, or one the manager has no context for, falls through to the log and an
        // empty list; for a null file the log prints null as the path.
        if (file != null) {    
            FileContext fileContext = fileManager.getContextForFile(file);
            if (fileContext != null) {
                return fileContext.getFoldingRanges();
            }
        }

        LSClientLogger.getInstance().logError(
            String.format("Unable to build folding ranges for file '%s'.", file == null ? null : file.getAbsolutePath())
        );

        return new ArrayList<FoldingRange>();
    }
}
