package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * This class encapsulates everything to implement a rename request.
 */
public class RenameContext extends ReferenceContext {
   /** The rename edits. */
   private final WorkspaceEdit mRenameEdits;
  
   /**
    * Creates a new rename context.
    * @param fileManager The FileManager.
    * @param params The rename parameters.
    * @param requestCtx Information about the request.
    */
   public RenameContext(FileManager fileManager, RenameParams params, RequestContext requestCtx) {
      // super() runs first, so buildRenameEdits can read the references that ReferenceContext
      // finds for the cursor position across all file reference types.
      super(fileManager, requestCtx, params.getPosition(), FileReferenceType.ALL);
      mRenameEdits = buildRenameEdits(params.getNewName());
   }
  
   /**
    * Gets the rename edits.
    * @return The rename edits.
    */
   public WorkspaceEdit getRenameEdits() {
      return mRenameEdits;
   }
  
   /**
    * Builds the rename edits.
    * @param newName The new name.
    * @return The rename edits.
    */
   private WorkspaceEdit buildRenameEdits(final String newName) {
      final List<Location> locations = getReferences();
      // A null reference list gives a null WorkspaceEdit rather than an empty one, so callers of
      // getRenameEdits must handle null.
      if (locations == null) {
         return null;
      }
      
      // Edits are grouped by document URI, which is the shape the WorkspaceEdit changes map takes.
      // For example, three references in one file and one in another give two entries holding 3
      // and 1 edits.
      final Map<String, List<TextEdit>> changes = new HashMap<>();
      
      for (final Location location : locations) {
         final String uri = location.getUri();
         // Every reference range is replaced by the same new name, and nothing checks that the
         // name is valid.
         final TextEdit edit = new TextEdit(location.getRange(), newName);
         if (changes.containsKey(uri)) {
            changes.get(uri).add(edit);
         } else {
            final List<TextEdit> edits = new ArrayList<>();
            edits.add(edit);
            changes.put(uri, edits);
         }
      }
      
      return new WorkspaceEdit(changes);
   }
}
