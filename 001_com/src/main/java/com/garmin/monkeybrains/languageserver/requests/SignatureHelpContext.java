package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.completion.CompletionBuilder;
import com.garmin.monkeybrains.languageserver.project.FileContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;

/**
 * This class encapsulates everything to implement a signature help request.
 */
public class SignatureHelpContext {
   /** The signature help. */
   private final SignatureHelp mSignatureHelp;
  
   /**
    * Creates a new signature help context.
    * @param fileManager The FileManager.
    * @param params The signature help parameters.
    * @param requestCtx Information about the request.
    */
   public SignatureHelpContext(FileManager fileManager, SignatureHelpParams params, RequestContext requestCtx) {
      // The help is computed once, here. getSignatureHelp returns null when no file context is
      // found or when no signature can be built.
      mSignatureHelp = buildSignatureHelp(fileManager, params, requestCtx);
   }
  
   /**
    * Gets the signature help.
    * @return The signature help.
    */
   public SignatureHelp getSignatureHelp() {
      return mSignatureHelp;
   }
  
   /**
    * Builds the signature help.
    * @param fileManager The FileManager.
    * @param params The signature help parameters.
    * @param requestCtx Information about the request.
    * @return The signature help.
    */
   private SignatureHelp buildSignatureHelp(FileManager fileManager, SignatureHelpParams params, RequestContext requestCtx) {
      File file = requestCtx.getFile();
      final FileContext fileCtx = fileManager.getContextForFile(file);
      if (fileCtx == null) {
         LSClientLogger.getInstance().logError(String.format("Unable to build signature help for file '%s'. Could not find file context.", file.getAbsolutePath()));
         return null;
      }
      Position position = params.getPosition();
      // The signature help context is optional; without it there is no trigger character and
      // the request is not treated as a retrigger.
      org.eclipse.lsp4j.SignatureHelpContext ctx = params.getContext();
      WorkspaceContext workspaceContext = requestCtx.getWorkspaceContext();
      CompletionBuilder.CompletionBuilderContext context = new CompletionBuilder.CompletionBuilderContext(fileCtx, position, ctx != null ? ctx.getTriggerCharacter() : null, workspaceContext, fileManager);
      SignatureHelp signature = CompletionBuilder.buildSignatureHelp(context, ctx != null && ctx.isRetrigger());
      if (signature == null) {
         // On failure, the workspace's stored last signature help is also cleared. That way,
         // nothing from an earlier request stays stored after a failed build.
         workspaceContext.setLastSignatureHelp(null);
         LSClientLogger.getInstance().logError(String.format("Unable to build signature help for file '%s'.", file.getAbsolutePath()));
         return null;
      }
      return signature;
   }
}
