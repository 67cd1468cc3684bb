/*
 * Turns incoming language-server request parameters into the per-request context objects that
 * compute answers, and ties each request to a workspace. A caller first resolves the document URI
 * with buildRequestContext, which yields the file and its workspace. Most other builders take that
 * RequestContext and the WorkspaceManager's file manager, then pass the request position or params
 * into a context constructor, which does the work at construction. Hierarchy follow-up requests
 * instead carry a client-side item whose data string holds a name or id and a root folder, split
 * by HierarchyContext.DATA_SEPARATOR. Those builders pick the workspace from that folder and
 * record it on the manager with setHierarchyWorkspaceCtx.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.lsp4j.CallHierarchyItem;
import org.eclipse.lsp4j.CallHierarchyPrepareParams;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DeclarationParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.ImplementationParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TypeDefinitionParams;
import org.eclipse.lsp4j.TypeHierarchyItem;
import org.eclipse.lsp4j.TypeHierarchyPrepareParams;
import org.eclipse.lsp4j.TypeHierarchySubtypesParams;
import org.eclipse.lsp4j.TypeHierarchySupertypesParams;

/**
 * Holds no state of its own; all its members are static.
 */
public class ContextBuilder {

    /**
     * Returns null, after logging, when the URI cannot be turned into a file or no workspace holds
     * that file. Callers must check the result before building any other context, since the
     * builders here pass the RequestContext on without testing it.
     */
    public static RequestContext buildRequestContext(
            WorkspaceManager workspaceManager,
            String uri
    ) {
        File file = WorkspaceManager.convertUriToFile(uri);
        if (file == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to create file for URI '%s'.", uri)
            );
            return null;
        }

        WorkspaceContext workspaceCtx = workspaceManager.getWorkspace(file);
        if (workspaceCtx == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to find workspace context for file '%s'.", file.getAbsolutePath())
            );
            return null;
        }

        return new RequestContext(file, workspaceCtx);
    }

    /**
     * Declaration, definition and implementation requests share one lookup. Each overload only
     * unpacks the document and position and defers to the private builder, so all three return the
     * same locations for the same position.
     */
    public static DefinitionContext buildDefinitionContext(
            WorkspaceManager workspaceManager,
            DeclarationParams params,
            RequestContext requestCtx
    ) {
        return buildDefinitionContext(
            workspaceManager,
            params.getTextDocument(),
            params.getPosition(),
            requestCtx
        );
    }

    public static DefinitionContext buildDefinitionContext(
            WorkspaceManager workspaceManager,
            DefinitionParams params,
            RequestContext requestCtx
    ) {
        return buildDefinitionContext(
            workspaceManager,
            params.getTextDocument(),
            params.getPosition(),
            requestCtx
        );
    }

    public static DefinitionContext buildDefinitionContext(
            WorkspaceManager workspaceManager,
            ImplementationParams params,
            RequestContext requestCtx
    ) {
        return buildDefinitionContext(
            workspaceManager,
            params.getTextDocument(),
            params.getPosition(),
            requestCtx
        );
    }

    public static DocumentSymbolContext buildDocumentSymbolContext(
            WorkspaceManager workspaceManager,
            RequestContext requestCtx
    ) {
        return new DocumentSymbolContext(workspaceManager.getFileManager(), requestCtx);
    }

    public static FoldingRangeContext buildFoldingRangeContext(
            WorkspaceManager workspaceManager,
            File file
    ) {
        return new FoldingRangeContext(workspaceManager.getFileManager(), file);
    }

    /**
     * The completion context in the params is optional, so the trigger character stays null when
     * the context is absent as well as when it carries no trigger character.
     */
    public static CompletionContext buildCompletionContext(
            WorkspaceManager workspaceManager,
            CompletionParams params,
            RequestContext requestCtx
    ) {
        String triggerChar = null;
        if (params.getContext() != null) {
            triggerChar = params.getContext().getTriggerCharacter();
        }

        return new CompletionContext(
            workspaceManager.getFileManager(),
            requestCtx,
            params.getPosition(),
            triggerChar
        );
    }

    public static HoverContext buildHoverContext(
            WorkspaceManager workspaceManager,
            HoverParams params,
            RequestContext requestCtx
    ) {
        return new HoverContext(
            workspaceManager.getFileManager(),
            requestCtx,
            params.getPosition()
        );
    }

    /**
     * Find-references searches with FileReferenceType.ALL, while the document-highlight overload
     * below uses SINGLE; otherwise both go through the same private builder.
     */
    public static ReferenceContext buildReferenceContext(
            WorkspaceManager workspaceManager,
            ReferenceParams params,
            RequestContext requestCtx
    ) {
        return buildReferenceContext(
            workspaceManager,
            params.getTextDocument(),
            params.getPosition(),
            ReferenceContext.FileReferenceType.ALL,
            requestCtx
        );
    }

    public static ReferenceContext buildReferenceContext(
            WorkspaceManager workspaceManager,
            DocumentHighlightParams params,
            RequestContext requestCtx
    ) {
        return buildReferenceContext(
            workspaceManager,
            params.getTextDocument(),
            params.getPosition(),
            ReferenceContext.FileReferenceType.SINGLE,
            requestCtx
        );
    }

    public static TypeDefinitionContext buildTypeDefinitionContext(
            WorkspaceManager workspaceManager,
            TypeDefinitionParams params,
            RequestContext requestCtx
    ) {
        return new TypeDefinitionContext(
            workspaceManager.getFileManager(),
            requestCtx,
            params.getPosition()
        );
    }

    /**
     * Prepares a type hierarchy from a cursor position; unlike the item-based overloads, it also
     * takes the language-server context and the request's workspace.
     */
    public static TypeHierarchyContext buildTypeHierarchyContext(
            WorkspaceManager workspaceManager,
            TypeHierarchyPrepareParams params,
            RequestContext requestCtx
    ) {
        return new TypeHierarchyContext(
            workspaceManager.getFileManager(),
            workspaceManager.getLanguageServerContext(),
            requestCtx,
            params.getPosition()
        );
    }

    /**
     * The supertype and subtype overloads differ only in the HierarchyType they pass, with the
     * item, to the item-based builder.
     */
    public static TypeHierarchyContext buildTypeHierarchyContext(
            WorkspaceManager workspaceManager,
            TypeHierarchySupertypesParams params
    ) {
        return buildTypeHierarchyContext(
            workspaceManager,
            params.getItem(),
            TypeHierarchyContext.HierarchyType.SUPERTYPE
        );
    }

    public static TypeHierarchyContext buildTypeHierarchyContext(
            WorkspaceManager workspaceManager,
            TypeHierarchySubtypesParams params
    ) {
        return buildTypeHierarchyContext(
            workspaceManager,
            params.getItem(),
            TypeHierarchyContext.HierarchyType.SUBTYPE
        );
    }

    /**
     * Signature help and both rename contexts receive the whole params object rather than just a
     * position.
     */
    public static SignatureHelpContext buildSignatureHelpContext(
            WorkspaceManager workspaceManager,
            SignatureHelpParams params,
            RequestContext requestCtx
    ) {
        return new SignatureHelpContext(
            workspaceManager.getFileManager(),
            params,
            requestCtx
        );
    }

    public static RenameContext buildRenameContext(
            WorkspaceManager workspaceManager,
            RenameParams params,
            RequestContext requestCtx
    ) {
		return new RenameContext(
            workspaceManager.getFileManager(),
            params,
            requestCtx
        );
    }

	public static PrepareRenameContext buildPrepareRenameContext(
            WorkspaceManager workspaceManager,
            PrepareRenameParams params,
            RequestContext requestCtx
    ) {
		return new PrepareRenameContext(
            workspaceManager.getFileManager(),
            params,
            requestCtx
        );
    }

    /**
     * Decodes the item data written for a prepared type hierarchy. With data "draw;/work/app", the
     * quotes are stripped, the separator is found at index 4, functionName becomes draw and
     * rootFolder becomes /work/app. A separator at index 0 leaves functionName null but still
     * takes the rest as the folder. With no separator (index -1), the whole string becomes the
     * folder. Unquoted data leaves both values null.
     */
    public static TypeHierarchyContext buildTypeHierarchyContext(
            WorkspaceManager workspaceManager,
            TypeHierarchyItem item,
            TypeHierarchyContext.HierarchyType type
    ) {
        String functionName = null;
        String rootFolder = null;
        String data = item.getData().toString();
        if (data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, data.length() - 1);
            int index = data.indexOf(HierarchyContext.DATA_SEPARATOR);
            if (index > 0) {
                functionName = data.substring(0, index);
            }
            rootFolder = data.substring(index + 1);
        }

        // The workspace is recorded on the manager as the hierarchy workspace before the context
        // is built, and the context receives the same workspace.
        WorkspaceContext workspaceCtx = workspaceManager.getWorkspace(new File(rootFolder));
        workspaceManager.setHierarchyWorkspaceCtx(workspaceCtx);
        
        return new TypeHierarchyContext(
            workspaceManager.getFileManager(),
            workspaceManager.getLanguageServerContext(),
            workspaceCtx,
            functionName,
            item,
            type
        );
    }

    /**
     * Workspace symbol search needs neither a file nor a workspace, only the file manager.
     */
    public static WorkspaceSymbolContext buildWorkspaceSymbolContext(
        WorkspaceManager workspaceManager
    ) {
       return new WorkspaceSymbolContext(
            workspaceManager.getFileManager()
        );
    }

    private static ReferenceContext buildReferenceContext(
            WorkspaceManager workspaceManager,
            TextDocumentIdentifier document,
            Position position,
            ReferenceContext.FileReferenceType referenceType,
            RequestContext requestCtx
    ) {
        return new ReferenceContext(
            workspaceManager.getFileManager(),
            requestCtx,
            position,
            referenceType
        );
    }

    private static DefinitionContext buildDefinitionContext(
            WorkspaceManager workspaceManager,
            TextDocumentIdentifier document,
            Position position,
            RequestContext requestCtx
    ) {
        return new DefinitionContext(
            workspaceManager.getFileManager(),
            requestCtx,
            position
        );
    }

    /**
     * Prepares a call hierarchy from a position, built like the type hierarchy one, with the
     * language-server context and the request workspace.
     */
    public static CallHierarchyContext buildCallHierarchyContext(
            WorkspaceManager workspaceManager,
            CallHierarchyPrepareParams params,
            RequestContext requestCtx
    ) {
        return new CallHierarchyContext(
            workspaceManager.getFileManager(),
            workspaceManager.getLanguageServerContext(),
            requestCtx,
            params.getPosition()
        );
    }

    /**
     * Decodes a call hierarchy item. The id defaults to the item's detail and is replaced by the
     * text before the separator when the separator appears after the first character. Unlike the
     * type builder, the split happens whether or not the data was quoted, so unquoted data still
     * yields a folder. For example, data "a.b.c;/work/app" gives id a.b.c and folder /work/app.
     * Data /work/app with no separator keeps the detail as the id and uses the whole string as the
     * folder.
     */
    public static CallHierarchyContext buildCallHierarchyContext(
            WorkspaceManager workspaceManager,
            CallHierarchyItem item,
            CallHierarchyContext.CallHierarchyType type
    ) {
        String stringId = item.getDetail();
        String rootFolder = null;
        String data = item.getData().toString();

        if (data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, data.length() - 1);
        }
        
        int index = data.indexOf(HierarchyContext.DATA_SEPARATOR);
        if (index > 0) {
            stringId = data.substring(0, index);
        }
        rootFolder = data.substring(index + 1);

        WorkspaceContext workspaceCtx = workspaceManager.getWorkspace(new File(rootFolder));
        // The hierarchy workspace is recorded before the id is checked, so it is set on the
        // manager even when this method returns null.
        workspaceManager.setHierarchyWorkspaceCtx(workspaceCtx);

        // Without an id from either the data or the detail, there is nothing to parse, so the
        // request yields null after logging the item's name.
        if ((stringId == null) || stringId.isEmpty()) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to find id for item '%s'.", item.getName())
            );

            return null;
        }

        // The parsed NamespaceId takes the place of a cursor position for the call hierarchy
        // context.
        NamespaceId id = NamespaceId.parse(stringId);
        return new CallHierarchyContext(
            workspaceManager.getFileManager(),
            workspaceManager.getLanguageServerContext(),
            workspaceCtx,
            id,
            type
        );
    }
}
