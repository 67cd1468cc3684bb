package com.garmin.monkeybrains.languageserver.diagnostics;

import com.garmin.monkeybrains.compiler2.errors.CompilerMessage;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * DiagnosticsCache 
 * 
 * This class manages the caching of diagnostics at different phases of project
 * initialization and analysis.
 */
public class DiagnosticsCache {
    
    /**
     * The different phases of diagnostics. 
     */
    public enum DiagnosticsType {
        /**
         * The initialization phase where jungles are discovered.
         */
        JUNGLES_INIT,
        /**
         * The initialization phase where the manifest files are found and parsed.
         */
        MANIFEST_INIT,
        /**
         * The initialization phase where the project, library type checking is performed.
         */
        TYPE_CHECK_INIT,
        /**
         * Project build.
         */
        PROJECT_BUILD,
        /**
         * Document analysis - syntax analysis.
         */
        SYNTAX_ANALYSIS,
        /**
         * Document analysis - semantic analysis.
         */
        SEMANTIC_ANALYSIS,
        /**
         * Document analysis - type checking.
         */
        TYPE_CHECK,
        /**
         * Value to encompass all diagnostic cache.
         */
        ALL;
    }
    
    /**
     * Inner class that encapsulates the diagnostics at each phase of analysis.
     */
    public static class Diagnostics {

        /**
         * A map of diagnostics at a file URI level. 
         */
        private final Map<File, List<Diagnostic>> mDiagnostics;
        
        /**
         * A set of File (URIs) which have errors.
         */
        private final Set<File> mErrorFiles;
        
        /**
         * A constructor.
         */
        public Diagnostics() {
            // Mutable containers are needed because setDiagnostics and setErrorFiles clear and
            // refill them in place.
            mDiagnostics = new HashMap<>();
            mErrorFiles = new HashSet<>();
        }
        
        /**
         * A constructor.
         * 
         * @param diagnostics A map of File (URI) to a list of diagnostics.
         * @param errorFiles A set of File (URI) that have errors.
         */
        public Diagnostics(Map<File, List<Diagnostic>> diagnostics, Set<File> errorFiles) {
            // The map and set are stored as given, without copying, so later changes by the caller
            // show up here. getDiagnostics below always passes freshly built containers.
            mDiagnostics = diagnostics;
            mErrorFiles = errorFiles;
        }
        
        /**
         * Set the diagnostics.
         * 
         * @param diagnostics A map of file URI to a list of Diagnostic objects.
         */
        public void setDiagnostics(Map<File, List<Diagnostic>> diagnostics) {
            // Entries are copied into the owned map, but the lists are shared with the argument.
            // Never pass this object's own map: clear() would empty it before putAll runs.
            mDiagnostics.clear();
            mDiagnostics.putAll(diagnostics);
        }
        
        /**
         * Get the diagnostics.
         * 
         * @return A map of file URI to a list of Diagnostic objects.
         */
        public Map<File, List<Diagnostic>> getDiagnostics() {
            // This is the live map, not a copy. cachePartialDiagnostics edits it directly before
            // merging.
            return mDiagnostics;
        }
        
        /**
         * Set the error files.
         * 
         * @param errorFiles A set of File (URI) objects that have errors.
         */
        public void setErrorFiles(Set<File> errorFiles) {
            mErrorFiles.clear();
            mErrorFiles.addAll(errorFiles);
        }
        
        /**
         * Get the error files.
         * 
         * @return A set of File (URI) objects that have errors.
         */
        public Set<File> getErrorFiles() {
            // This is the live set, not a copy. cachePartialDiagnostics removes from it directly.
            return mErrorFiles;
        }
    }
    
    /**
     * The diagnostics that are produced during the "jungle" discovery phase.
     */
    private final Diagnostics mJunglesInitDiagnosticsCache;
    
    /**
     * The diagnostics that are produced during the "manifest" discovery phase
     * where manifest files are parsed.
     */
    private final Diagnostics mManifestInitDiagnosticsCache;
    
    /**
     * The diagnostics that are produced during the "type check" phase of the
     * project initialization.
     */
    private final Diagnostics mTypeCheckInitDiagnosticsCache;
    
    /**
     * The diagnostics that are created during the project build (compile) step.
     */
    private final Diagnostics mProjectBuildDiagnosticsCache;
    
    /**
     * The diagnostics of the last syntax analysis.
     */
    private final Diagnostics mSyntaxAnalysisDiagnosticsCache;
    
    /**
     * The diagnostics of the last semantic analysis.
     */
    private final Diagnostics mSemanticAnalysisDiagnosticsCache;
    
    /**
     * The diagnostics of the last type check.
     */
    private final Diagnostics mTypeCheckDiagnosticsCache;

    /**
     * The diagnostics cache maps file URIs to diagnostics.
     */
    private final Map<File, List<Diagnostic>> mDiagnosticsCache;
    
    /**
     * A constructor.
     */
    public DiagnosticsCache() {
        // There is one Diagnostics per phase. ALL has none; mDiagnosticsCache instead holds the
        // combined map from the last publish.
        mJunglesInitDiagnosticsCache = new Diagnostics();
        mManifestInitDiagnosticsCache = new Diagnostics();
        mTypeCheckInitDiagnosticsCache = new Diagnostics();
        mProjectBuildDiagnosticsCache = new Diagnostics();
        mSyntaxAnalysisDiagnosticsCache = new Diagnostics();
        mSemanticAnalysisDiagnosticsCache = new Diagnostics();
        mTypeCheckDiagnosticsCache = new Diagnostics();
        mDiagnosticsCache = new HashMap<>();
    }
    
    /**
     * Cache the diagnostics for the given type, replacing the previously
     * cached diagnostics of that type.
     * 
     * @param type The diagnostic type.
     * @param errors The list of compiler errors.
     * @param warnings The list of compiler warnings.
     * @param rootFolder The root folder of the project.
     */
    public void cacheDiagnostics(DiagnosticsType type, List<Error> errors, List<Warning> warnings, File rootFolder) {
        // Every phase replaces its whole cache, so files missing from the new results drop out of
        // that phase. ALL reaches the default branch and is ignored.
        Diagnostics diagnostics = null;
        switch (type) {
        case JUNGLES_INIT:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            mJunglesInitDiagnosticsCache.setDiagnostics(diagnostics.getDiagnostics());
            mJunglesInitDiagnosticsCache.setErrorFiles(diagnostics.getErrorFiles());
            break;
        case MANIFEST_INIT:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            mManifestInitDiagnosticsCache.setDiagnostics(diagnostics.getDiagnostics());
            mManifestInitDiagnosticsCache.setErrorFiles(diagnostics.getErrorFiles());
            break;
        case TYPE_CHECK_INIT:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            mTypeCheckInitDiagnosticsCache.setDiagnostics(diagnostics.getDiagnostics());
            mTypeCheckInitDiagnosticsCache.setErrorFiles(diagnostics.getErrorFiles());
            break;
        case PROJECT_BUILD:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            mProjectBuildDiagnosticsCache.setDiagnostics(diagnostics.getDiagnostics());
            mProjectBuildDiagnosticsCache.setErrorFiles(diagnostics.getErrorFiles());
            break;
        case SYNTAX_ANALYSIS:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            mSyntaxAnalysisDiagnosticsCache.setDiagnostics(diagnostics.getDiagnostics());
            mSyntaxAnalysisDiagnosticsCache.setErrorFiles(diagnostics.getErrorFiles());
            break;
        case SEMANTIC_ANALYSIS:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            mSemanticAnalysisDiagnosticsCache.setDiagnostics(diagnostics.getDiagnostics());
            mSemanticAnalysisDiagnosticsCache.setErrorFiles(diagnostics.getErrorFiles());
            break;
        case TYPE_CHECK:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            mTypeCheckDiagnosticsCache.setDiagnostics(diagnostics.getDiagnostics());
            mTypeCheckDiagnosticsCache.setErrorFiles(diagnostics.getErrorFiles());
            break;
        default:
            break;
        }
    }
    
    /**
     * Caches diagnostics for the given type, merged with the previously
     * cached diagnostics. Cached diagnostics for the specified File are
     * cleared before merging.
     * 
     * @param type The diagnostic type.
     * @param errors The list of compiler errors.
     * @param warnings The list of compiler warnings.
     * @param sourceFile The file (URI) whose cached diagnostics are cleared.
     * @param rootFolder The root folder.
     */
    public void cachePartialDiagnostics(DiagnosticsType type, List<Error> errors, List<Warning> warnings,
            File sourceFile, File rootFolder) {
        // Only SYNTAX_ANALYSIS and TYPE_CHECK support partial updates; other types are ignored.
        Diagnostics diagnostics = null;
        Map<File, List<Diagnostic>> cachedDiagnostics = null;
        Set<File> cachedErrorFiles = null;
        Map<File, List<Diagnostic>> updatedDiagnostics = null;
        Set<File> updatedErrorFiles = null;
        switch (type) {
        case SYNTAX_ANALYSIS:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            cachedDiagnostics = mSyntaxAnalysisDiagnosticsCache.getDiagnostics();
            // The entry is replaced with an empty list rather than removed. If the new results say
            // nothing about sourceFile, the empty list survives the merge, so publishing clears
            // the file's old markers.
            if (cachedDiagnostics.containsKey(sourceFile)) {
                // Remove the cached file diagnostics.
                cachedDiagnostics.put(sourceFile, new ArrayList<Diagnostic>());
            }
            cachedErrorFiles = mSyntaxAnalysisDiagnosticsCache.getErrorFiles();
            // sourceFile stays an error file only if one of the new errors names it again.
            cachedErrorFiles.remove(sourceFile);
            // New results win for every file they mention, not only sourceFile. Cached entries are
            // kept only for files the new results omit. Example: cached {A:[a1], B:[b1]},
            // sourceFile A, new {A:[a2], C:[c1]} gives {A:[a2], B:[b1], C:[c1]}.
            updatedDiagnostics = updateDiagnostics(diagnostics.getDiagnostics(), cachedDiagnostics);
            updatedErrorFiles = updateErrorFiles(diagnostics.getErrorFiles(), cachedErrorFiles);
            // updatedDiagnostics is the freshly built map, not the cache's own map, so the
            // clear-then-putAll in setDiagnostics does not wipe it.
            mSyntaxAnalysisDiagnosticsCache.setDiagnostics(updatedDiagnostics);
            mSyntaxAnalysisDiagnosticsCache.setErrorFiles(updatedErrorFiles);
            break;
        case TYPE_CHECK:
            diagnostics = getDiagnostics(errors, warnings, rootFolder);
            cachedDiagnostics = mTypeCheckDiagnosticsCache.getDiagnostics();
            // As for syntax analysis, keep an empty entry so sourceFile's old type-check markers
            // get cleared on the next publish.
            if (cachedDiagnostics.containsKey(sourceFile)) {
                cachedDiagnostics.put(sourceFile, new ArrayList<Diagnostic>());
            }
            cachedErrorFiles = mTypeCheckDiagnosticsCache.getErrorFiles();
            cachedErrorFiles.remove(sourceFile);
            updatedDiagnostics = updateDiagnostics(diagnostics.getDiagnostics(), cachedDiagnostics);
            updatedErrorFiles = updateErrorFiles(diagnostics.getErrorFiles(), cachedErrorFiles);
            mTypeCheckDiagnosticsCache.setDiagnostics(updatedDiagnostics);
            mTypeCheckDiagnosticsCache.setErrorFiles(updatedErrorFiles);
            break;
        default:
            break;
        }
    }
    
    /**
     * Caches the diagnostics.
     * 
     * @param diagnostics The diagnostics mapped from file URI to a
     *         list of diagnostics.
     */
    public void cacheDiagnostics(Map<File, List<Diagnostic>> diagnostics) {
        // This holds the combined map from the last publish. It is returned for
        // DiagnosticsType.ALL.
        mDiagnosticsCache.clear();
        mDiagnosticsCache.putAll(diagnostics);
    }
    
    /**
     * Get the diagnostics mapped by File (URI).
     * 
     * @param type The type of diagnostics.
     * @return The diagnostics mapped by File (URI).
     */
    public Map<File, List<Diagnostic>> getDiagnosticsCache(DiagnosticsType type) {
        switch (type) {
        case JUNGLES_INIT:
            return mJunglesInitDiagnosticsCache.getDiagnostics();
        case MANIFEST_INIT:
            return mManifestInitDiagnosticsCache.getDiagnostics();
        case TYPE_CHECK_INIT:
            return mTypeCheckInitDiagnosticsCache.getDiagnostics();
        case PROJECT_BUILD:
            return mProjectBuildDiagnosticsCache.getDiagnostics();
        case SYNTAX_ANALYSIS:
            return mSyntaxAnalysisDiagnosticsCache.getDiagnostics();
        case SEMANTIC_ANALYSIS:
            return mSemanticAnalysisDiagnosticsCache.getDiagnostics();
        case TYPE_CHECK:
            return mTypeCheckDiagnosticsCache.getDiagnostics();
        // ALL lands here and returns the last published map, not a phase cache.
        default:
            return mDiagnosticsCache;
        }
    }
    
    /**
     * Query whether there are errors in any phase for the given file.
     * 
     * @param file A file in the workspace.
     * @return True if there are errors, false otherwise.
     */
    public boolean hasErrors(File file) {
        // A file counts as having errors if any phase's last results named it, even when later
        // phases did not.
        if (mJunglesInitDiagnosticsCache.getErrorFiles().contains(file)) {
            return true;
        }
        else if (mManifestInitDiagnosticsCache.getErrorFiles().contains(file)) {
            return true;
        }
        else if (mTypeCheckInitDiagnosticsCache.getErrorFiles().contains(file)) {
            return true;
        }
        else if (mProjectBuildDiagnosticsCache.getErrorFiles().contains(file)) {
            return true;
        }
        else if (mSyntaxAnalysisDiagnosticsCache.getErrorFiles().contains(file)) {
            return true;
        }
        else if (mSemanticAnalysisDiagnosticsCache.getErrorFiles().contains(file)) {
            return true;
        }
        else if (mTypeCheckDiagnosticsCache.getErrorFiles().contains(file)) {
            return true;
        }
        return false;
    }
    
    /**
     * Query whether there are errors in any phases.
     * 
     * @return True if there are errors, false otherwise.
     */
    public boolean hasErrors() {
        if (!mJunglesInitDiagnosticsCache.getErrorFiles().isEmpty()) {
            return true;
        }
        else if (!mManifestInitDiagnosticsCache.getErrorFiles().isEmpty()) {
            return true;
        }
        else if (!mTypeCheckInitDiagnosticsCache.getErrorFiles().isEmpty()) {
            return true;
        }
        else if (!mProjectBuildDiagnosticsCache.getErrorFiles().isEmpty()) {
            return true;
        }
        else if (!mSyntaxAnalysisDiagnosticsCache.getErrorFiles().isEmpty()) {
            return true;
        }
        else if (!mSemanticAnalysisDiagnosticsCache.getErrorFiles().isEmpty()) {
            return true;
        }
        else if (!mTypeCheckDiagnosticsCache.getErrorFiles().isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Translate the compiler message to a diagnostic. It includes both 
     * the message and the range information.
     * 
     * @param message The compiler message.
     * @return A Diagnostic object with error range information.
     */
    private Diagnostic getDiagnostic(CompilerMessage message) {
        // Compiler lines are 1-based and positions here are 0-based, so the line is shifted down
        // by one. For example, compiler line 12 becomes 11, and line 0 or below is clamped to 0.
        Diagnostic diagnostic = new Diagnostic();
        
        // Set the message.
        String diagnosticMessage = CompilerMessage.buildLanguageServerMessage(message.getMessage(),
                message.getDeviceId());
        diagnostic.setMessage(diagnosticMessage);
        
        // Set the range.
        int line = message.getLine() - 1;
        // We don't expect this to be below zero but just in case.
        int diagnosticLine = (line < 0) ? 0 : line;
        
        // The character offset is used without shifting and only clamped at 0.
        int character = message.getPosition();
        int diagnosticChar = (character < 0) ? 0 : character;
        
        // The range needs to match how the language server defines a position.
        // It will look odd but we want to cover the whole line since we
        // don't have the detailed character ranges.
        Position start = new Position(diagnosticLine, diagnosticChar);
        // The end character is past any real line length; clients treat that as the end of the
        // line.
        Position end = new Position(diagnosticLine, Integer.MAX_VALUE);
        Range range = new Range(start, end);
        diagnostic.setRange(range);
        // Any message that is not a Warning is reported with Error severity.
        if (message instanceof Warning) {
            diagnostic.setSeverity(DiagnosticSeverity.Warning);
        }
        else {
            diagnostic.setSeverity(DiagnosticSeverity.Error);
        }
        
        return diagnostic;
    }
    
    /**
     * Get the diagnostics (Diagnostic object), keyed by file URI. Also returns
     * a set of file URIs which contain errors.
     * 
     * @param errors The list of errors.
     * @param warnings The list of warnings.
     * @param rootFolder The root folder.
     * @return A Diagnostics object.
     */
    private Diagnostics getDiagnostics(List<Error> errors, List<Warning> warnings, File rootFolder) {
        Map<File, List<Diagnostic>> diagnostics = new HashMap<>();
        Set<File> errorFiles = new HashSet<>();
        // Messages without a file are filed under rootFolder.
        for (Error e : errors) {
            String fileStr = e.getFile();
            File f = rootFolder;
            if (fileStr != null) {
                f = new File(fileStr);
            }
            Diagnostic diagnostic = getDiagnostic(e);
            // Duplicates are detected with Diagnostic.equals. An identical message, range and
            // severity in the same file is kept once, and the first occurrence keeps its place.
            if (diagnostics.containsKey(f)) {
                List<Diagnostic> fileDiagnostics = diagnostics.get(f);
                // Don't duplicate the message.
                if (!fileDiagnostics.contains(diagnostic)) {
                    fileDiagnostics.add(diagnostic);
                    diagnostics.put(f, fileDiagnostics);
                }
            }
            else {
                List<Diagnostic> fileDiagnostics = new ArrayList<>();
                fileDiagnostics.add(diagnostic);
                diagnostics.put(f, fileDiagnostics);
            }
            // The file is recorded as an error file even when its diagnostic was a duplicate.
            errorFiles.add(f);
        }
        
        // Warnings are added after errors, so errors come first in each file's list. A warning is
        // never deduplicated against an error, because severity differs. Warnings never mark a
        // file as an error file.
        for (Warning w : warnings) {
            String fileStr = w.getFile();
            File f = rootFolder;
            if (fileStr != null) {
                f = new File(fileStr);
            }
            Diagnostic diagnostic = getDiagnostic(w);
            if (diagnostics.containsKey(f)) {
                List<Diagnostic> fileDiagnostics = diagnostics.get(f);
                if (!fileDiagnostics.contains(diagnostic)) {
                    fileDiagnostics.add(diagnostic);
                    diagnostics.put(f, fileDiagnostics);
                }
            }
            else {
                List<Diagnostic> fileDiagnostics = new ArrayList<>();
                fileDiagnostics.add(diagnostic);
                diagnostics.put(f, fileDiagnostics);
            }
        }
        
        return new Diagnostics(diagnostics, errorFiles);
    }
    
    /**
     * Updates the diagnostics by merging cached diagnostics for files
     * that are not already present.
     * 
     * @param diagnostics The diagnostics for the current cache type.
     * @param cachedDiagnostics The cached diagnostics.
     * @return The updated diagnostics.
     */
    private Map<File, List<Diagnostic>> updateDiagnostics(Map<File, List<Diagnostic>> diagnostics,
            Map<File, List<Diagnostic>> cachedDiagnostics) {
        // The passed-in map is modified and returned. Cached lists are shared with it, not copied.
        for (Entry<File, List<Diagnostic>> entry : cachedDiagnostics.entrySet()) {
            File f = entry.getKey();
            if (!diagnostics.containsKey(f)) {
                // Add them to the recently discovered diagnostics
                diagnostics.put(f, entry.getValue());
            }
        }
        return diagnostics;
    }
    
    /**
     * Check for the existence of files in the set and insert them if needed.
     * 
     * @param errorFiles The discovered error files.
     * @param cachedErrorFiles The cached error files.
     * @return The updated set of error files.
     */
    private Set<File> updateErrorFiles(Set<File> errorFiles, Set<File> cachedErrorFiles) {
        // The result is the union of both sets, built by modifying errorFiles.
        for (File f : cachedErrorFiles) {
            if (!errorFiles.contains(f)) {
                errorFiles.add(f);
            }
        }
        return errorFiles;
    }
}
