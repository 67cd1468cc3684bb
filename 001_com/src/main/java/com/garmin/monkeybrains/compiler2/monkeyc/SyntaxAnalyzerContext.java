/*
 * Bundles the compiler context, project and output directories, the flag that disables version-2
 * opcodes, and an optional file manager. All values are set once in the constructor and exposed
 * through getters.
 */
package com.garmin.monkeybrains.compiler2.monkeyc;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;

import java.io.File;

public class SyntaxAnalyzerContext {
    private final CompilerContext mCompilerContext;
    private final File mProjectDir;
    private final File mOutputDir;
    private final boolean mDisableV2Opcodes;
    private final FileManager mFileManager;

    public SyntaxAnalyzerContext(CompilerContext context, File projectDir, File outputDir, boolean disableV2Opcodes) {
        // Leaves the file manager null, so getFileManager can return null for contexts built this
        // way.
        this(context, projectDir, outputDir, disableV2Opcodes, null);
    }
    public SyntaxAnalyzerContext(CompilerContext context, File projectDir, File outputDir, boolean disableV2Opcodes,
                                 FileManager fileManager) {
        this.mCompilerContext = context;
        this.mProjectDir = projectDir;
        this.mOutputDir = outputDir;
        this.mDisableV2Opcodes = disableV2Opcodes;
        this.mFileManager = fileManager;
    }

    public CompilerContext getCompilerContext() {
        return mCompilerContext;
    }

    public File getProjectDir() {
        return mProjectDir;
    }

    public File getOutputDir() {
        return mOutputDir;
    }

    /**
     * Returns the constructor flag unchanged; true means version-2 opcodes are disabled.
     */
    public boolean disableV2Opcodes() {
        return mDisableV2Opcodes;
    }

    public FileManager getFileManager() {
        return mFileManager;
    }
}
