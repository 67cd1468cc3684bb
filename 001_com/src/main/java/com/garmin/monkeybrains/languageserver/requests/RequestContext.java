package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;

/**
 * This class encapsulates information that is relevant to every kind of request.
 */
public class RequestContext {
   /** The associated file. */
   private final File mFile;
   /** The WorkspaceContext. */
   private final WorkspaceContext mWorkspaceContext;
  
   /**
    * Creates a new request context.
    * @param file The associated file.
    * @param workspaceContext The WorkspaceContext.
    */
   public RequestContext(File file, WorkspaceContext workspaceContext) {
      // Both values are stored as given, with no null check. The request contexts read the file
      // for lookups and logging, and they use the workspace context directly.
      mFile = file;
      mWorkspaceContext = workspaceContext;
   }
  
   /**
    * Gets the associated file.
    * @return The file.
    */
   public File getFile() {
      return mFile;
   }
  
   /**
    * Gets the WorkspaceContext.
    * @return The WorkspaceContext.
    */
   public WorkspaceContext getWorkspaceContext() {
      return mWorkspaceContext;
   }
}
