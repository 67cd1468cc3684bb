package com.garmin.monkeybrains.languageserver.diagnostics;

import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsCache.DiagnosticsType;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * This is a single shared publisher that merges the per-phase caches of a WorkspaceContext and
 * sends them to one LanguageClient.
 */
public class DiagnosticsPublisher {

    private static DiagnosticsPublisher mInstance;
    
    private LanguageClient mClient;
    
    private Boolean mPublishWarnings;
    
    private boolean mIsInitialized;
    
    public static DiagnosticsPublisher getInstance() {
        if (mInstance == null) {
            mInstance = new DiagnosticsPublisher();
        }
        return mInstance;
    }
    
    /**
     * The next getInstance creates a fresh instance, which publishes nothing until initialize is
     * called.
     */
    public static void retireInstance() {
        mInstance = null;
    }
    
    /**
     * Initialize the state.
     * 
     * @param languageClient The language client to send diagnostics to.
     */
    public void initialize(LanguageClient languageClient) {
        // Only the first call stores the client; later calls keep the original client.
        if (!Boolean.TRUE.equals(mIsInitialized)) {
            mClient = languageClient;
            // The default is true unless setPublishWarnings was called before initialize. After
            // this, mPublishWarnings is never null.
            if (mPublishWarnings == null) {
                mPublishWarnings = true;
            }
        }
        mIsInitialized = true;
    }
    
    /**
     * A function to set whether the publisher should
     * pass over warnings to the client to display.
     * This defaults to true so call this function if
     * you need to deviate!
     * 
     * @param publishWarnings False if warnings shouldn't 
     *     be passed over to the client
     */
    public void setPublishWarnings(boolean publishWarnings) {
        mPublishWarnings = publishWarnings;
    }
    
    /**
     * Takes the diagnostics cache for the current workspace send the
     * diagnostics to the client.
     * 
     * @param context The workspace context.
     */
    public void publishDiagnostics(WorkspaceContext context) {
        // Nothing is sent before initialize, since mClient would be unset.
        if (!mIsInitialized) {
            return;
        }
        
        // The diagnostics will be in a cache that is keyed by
        // file URI with a list of diagnostic messages. We need to merge all
        // of the caches to get a combined list of diagnostics.
        Map<File, List<Diagnostic>> diagnostics = new HashMap<>();
        for (DiagnosticsType type : DiagnosticsType.values()) {
            // ALL is skipped because it is the last published map, not a phase. Any constant
            // declared after ALL would be skipped too.
            if (type.ordinal() >= DiagnosticsType.ALL.ordinal()) {
                continue;
            }
            Map<File, List<Diagnostic>> diagnosticsCache = context.getDiagnosticsCache(type);
            for (Entry<File, List<Diagnostic>> entry : diagnosticsCache.entrySet()) {
                File f = entry.getKey();
                List<Diagnostic> diags = entry.getValue();
                if (diagnostics.containsKey(f)) {
                    List<Diagnostic> cachedDiagnostics = diagnostics.get(f);
                    for (Diagnostic d : diags) {
                        if (!cachedDiagnostics.contains(d)) {
                            cachedDiagnostics.add(d);
                        }
                    }
                }
                else {
                    // The list is copied so entries added from later phases do not alter the phase
                    // cache's own list.
                    diagnostics.put(f, new ArrayList<>(diags));
                }
            }
        }
        
        // There may be files that weren't included because they
        // didn't have any errors, etc so we'll fetch a list
        // of all of the files and add any in that doesn't exist.
        Map<File, List<Diagnostic>> diagnosticsCache = context.getDiagnosticsCache(DiagnosticsType.ALL);
        // Files published last time but now without diagnostics get an empty list, which clears
        // their markers on the client.
        for (File f : diagnosticsCache.keySet()) {
            if (!diagnostics.containsKey(f)) {
                diagnostics.put(f, new ArrayList<>());
            }
        }
        
        // Finally send the diagnostics to the client.
        for (Entry<File, List<Diagnostic>> entry : diagnostics.entrySet()) {
            PublishDiagnosticsParams params = new PublishDiagnosticsParams();
            URI uri = entry.getKey().toURI();
            params.setUri(uri.toString());
            List<Diagnostic> fileDiagnostics = entry.getValue();
            // Filtering happens on the merged copies, so the phase caches keep their warnings.
            if (!mPublishWarnings) {
                fileDiagnostics.removeIf(d -> d.getSeverity() == DiagnosticSeverity.Warning);
            }
            params.setDiagnostics(fileDiagnostics);
            mClient.publishDiagnostics(params);
        }
        
        // After publishing, just cache the diagnostics.
        context.cacheDiagnostics(diagnostics);
    }
}
