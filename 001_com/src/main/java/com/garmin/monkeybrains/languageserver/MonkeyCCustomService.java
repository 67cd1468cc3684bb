/*
 * Passes custom client notifications on to the language server. Settings changes reach the
 * workspace manager while holding the server's monitor, the same object the launcher waits on. The
 * typeCheckMsgDisplayed request is answered asynchronously from the client logger.
 */
package com.garmin.monkeybrains.languageserver;

import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsPublisher;

import java.util.concurrent.CompletableFuture;

public class MonkeyCCustomService implements CustomService {
    private MonkeyCLanguageServer mLanguageServer;

    public MonkeyCCustomService(MonkeyCLanguageServer languageServer) {
        this.mLanguageServer = languageServer;
    }

    @Override
    public void updateWorkspaceSettings(WorkspaceSettingsParams param) {
        synchronized (mLanguageServer) {
            mLanguageServer.getWorkspaceManager().updateWorkspaceSettings(param);
        }
    }

    @Override
    public void updatePublishWarningsSetting(boolean[] setting) {
        // Only the first array element is read, and the flag is set before republishing so that
        // the republished diagnostics use the new setting.
        DiagnosticsPublisher.getInstance().setPublishWarnings(setting[0]);
        
        synchronized (mLanguageServer) {
            mLanguageServer.getWorkspaceManager().republishDiagnostics();
        }
    }
    
    @Override
    public void updateCompilerOptionsSetting(String[] options) {
        // Parsing happens outside the lock; bad options are kept as an error message in the result
        // rather than thrown.
        LSUtils.CompilerOptions opts = LSUtils.getCompilerOptions(options[0]);
        
        synchronized (mLanguageServer) {
            mLanguageServer.getWorkspaceManager().updateCompilerOptions(opts);
        }
    }

    @Override
    public CompletableFuture<Boolean> typeCheckMsgDisplayed() {
        String message = String.format("Received 'custom/typeCheckMsgDisplayed' request.");
        LSClientLogger.getInstance().logInfoMessage(message);
        // The flag is read later on the common pool thread, not at call time.
        CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> LSClientLogger.getInstance().getTypeCheckMsgDisplayed());
        return future;
    }

}
