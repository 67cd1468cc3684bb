/*
 * Handles the language-server text-document requests and notifications by handing each one to the
 * workspace manager owned by the language server. Every access to the workspace runs inside a lock
 * on the language server object. Most query requests run through supplyAsync in the same pattern:
 * they build a RequestContext for the URI, report it with didRequest, build a feature context with
 * ContextBuilder and return that context's result, or fall back to null or an empty list. Document
 * notifications run on the caller's thread under the same lock. The rename preparation asks the
 * client to save all workspace files, parses the reply in buildWorkspace, rebuilds, and only then
 * computes the rename range. While that save is in flight, mCurSaving and mSavedFiles keep
 * willSave and didSave from starting a rebuild for each file.
 */
package com.garmin.monkeybrains.languageserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.garmin.monkeybrains.languageserver.requests.CallHierarchyContext;
import com.garmin.monkeybrains.languageserver.requests.CompletionContext;
import com.garmin.monkeybrains.languageserver.requests.ContextBuilder;
import com.garmin.monkeybrains.languageserver.requests.DefinitionContext;
import com.garmin.monkeybrains.languageserver.requests.DocumentSymbolContext;
import com.garmin.monkeybrains.languageserver.requests.FoldingRangeContext;
import com.garmin.monkeybrains.languageserver.requests.HoverContext;
import com.garmin.monkeybrains.languageserver.requests.PrepareRenameContext;
import com.garmin.monkeybrains.languageserver.requests.ReferenceContext;
import com.garmin.monkeybrains.languageserver.requests.RenameContext;
import com.garmin.monkeybrains.languageserver.requests.RequestContext;
import com.garmin.monkeybrains.languageserver.requests.SignatureHelpContext;
import com.garmin.monkeybrains.languageserver.requests.TypeDefinitionContext;
import com.garmin.monkeybrains.languageserver.requests.TypeHierarchyContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CallHierarchyIncomingCall;
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams;
import org.eclipse.lsp4j.CallHierarchyItem;
import org.eclipse.lsp4j.CallHierarchyOutgoingCall;
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams;
import org.eclipse.lsp4j.CallHierarchyPrepareParams;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DeclarationParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.ImplementationParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TypeDefinitionParams;
import org.eclipse.lsp4j.TypeHierarchyItem;
import org.eclipse.lsp4j.TypeHierarchyPrepareParams;
import org.eclipse.lsp4j.TypeHierarchySubtypesParams;
import org.eclipse.lsp4j.TypeHierarchySupertypesParams;
import org.eclipse.lsp4j.WillSaveTextDocumentParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Either3;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.TextDocumentService;

public class MonkeyCTextDocumentService implements TextDocumentService
{
    /**
     * Its monitor is the lock that every method here takes before touching the workspace manager.
     * It also provides the manager itself and the workspace-wide save request used by
     * prepareRename.
     */
    private final MonkeyCLanguageServer mLanguageServer;
    private final LSClientLogger mClientLogger;
    /**
     * Files whose didSave notification must not start a build. Both buildWorkspace and didSave
     * toggle membership: a file is added if absent and removed if present. A file seen once by
     * each of them therefore ends up out of the set, whichever of the two runs first.
     */
    private Set<File> mSavedFiles;
    /**
     * True from just before prepareRename sends its save request until the build continuation
     * finishes or the request fails. While it is true, willSave returns at once and didSave only
     * toggles mSavedFiles.
     */
    private boolean mCurSaving;

    /**
     * Starts with no files pending and no save in progress. prepareRename clears the set again
     * before each workspace-wide save.
     */
    public MonkeyCTextDocumentService(MonkeyCLanguageServer languageServer)
    {
        mLanguageServer = languageServer;
        mClientLogger = LSClientLogger.getInstance();
        mSavedFiles = new HashSet<File>();
        mCurSaving = false;
    }

    /**
     * Answers hover asynchronously. The result is null both when the URI yields no request context
     * and when no hover context can be built.
     */
    @Override
    public CompletableFuture<Hover> hover(HoverParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/hover request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<Hover> future = CompletableFuture.supplyAsync(() -> {
            // Locking on the language server makes this job wait for any notification or other
            // request that holds the same monitor, so a didChange is applied either wholly before
            // or wholly after this lookup.
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager,
                                                                               uri);
                // Returning here skips didRequest, so the manager hears only about requests whose
                // URI produced a context.
                if (requestCtx == null)
                    return null;

                // Runs before the feature context is built. Every file-based request in this class
                // makes this same call at this point.
                workspaceManager.didRequest(requestCtx);

                // The builder gets both the raw params, which carry the cursor position, and the
                // request context, which carries the file and the workspace.
                HoverContext context = ContextBuilder.buildHoverContext(workspaceManager, params, requestCtx);
                if (context != null)
                    return context.getHover();
                else
                    return null;
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>>
    declaration(DeclarationParams params)
    {
        // Handled the same way as definition()
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/declaration request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                // An unresolvable URI completes with null, while a URI that resolves but finds no
                // definition gets an empty list.
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                DefinitionContext context = ContextBuilder.buildDefinitionContext(workspaceManager, params,
                                                                                  requestCtx);
                // Answers are always given as Location lists, the left side of the Either, and
                // never as LocationLink.
                if (context != null)
                    return Either.forLeft(context.getDefinitions());
                else
                    return Either.forLeft(new ArrayList<Location>());
            }
        });

        return future;
    }

    /**
     * Answers go-to-definition. The declaration and implementation handlers copy this method's
     * body and pass their own params to the same builder.
     */
    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>>
    definition(DefinitionParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/definition request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                DefinitionContext context = ContextBuilder.buildDefinitionContext(workspaceManager, params,
                                                                                  requestCtx);
                // A missing definition context becomes an empty list instead of null, so the
                // client gets an empty answer for a URI that did resolve.
                if (context != null)
                    return Either.forLeft(context.getDefinitions());
                else
                    return Either.forLeft(new ArrayList<Location>());
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>>
    implementation(ImplementationParams params)
    {
        // Handled the same way as definition()
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/implementation request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                // The ImplementationParams go to buildDefinitionContext, so this handler's answer
                // comes from the definition lookup.
                DefinitionContext context = ContextBuilder.buildDefinitionContext(workspaceManager, params,
                                                                                  requestCtx);
                if (context != null)
                    return Either.forLeft(context.getDefinitions());
                else
                    return Either.forLeft(new ArrayList<Location>());
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>>
    typeDefinition(TypeDefinitionParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/typeDefinition request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                // Uses its own builder and context type, unlike declaration and implementation,
                // but falls back to an empty Location list in the same way.
                TypeDefinitionContext context = ContextBuilder.buildTypeDefinitionContext(
                        workspaceManager, params, requestCtx);
                if (context != null)
                    return Either.forLeft(context.getTypeDefinitions());
                else
                    return Either.forLeft(new ArrayList<Location>());
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/references request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<? extends Location>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                // Resolves the symbol under the cursor and collects its uses through the reference
                // context. documentHighlight builds the same context with its own params.
                ReferenceContext context = ContextBuilder.buildReferenceContext(workspaceManager,
                                                                                params, requestCtx);
                if (context != null)
                    return context.getReferences();
                else
                    return new ArrayList<Location>();
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<List<? extends DocumentHighlight>>
    documentHighlight(DocumentHighlightParams params)
    {
        // Same lookup as references(), but returns document highlights instead of references
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/documentHighlight request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<? extends DocumentHighlight>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                ReferenceContext context = ContextBuilder.buildReferenceContext(workspaceManager,
                                                                                params, requestCtx);
                // The reference context gives highlights as a separate list, so both handlers
                // share one lookup but return different LSP types.
                if (context != null)
                    return context.getDocumentHighlights();
                else
                    return new ArrayList<DocumentHighlight>();
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>>
    documentSymbol(DocumentSymbolParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/documentSymbol request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();
                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager,
                                                                               uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                // No params are passed beyond the request context, because document symbols cover
                // the whole file rather than a cursor position.
                DocumentSymbolContext context = ContextBuilder.buildDocumentSymbolContext(
                        workspaceManager, requestCtx);
                if (context != null)
                    return context.getDocumentSymbols();
                else
                    return new ArrayList<Either<SymbolInformation, DocumentSymbol>>();
            }
        });

        return future;
    }

    /**
     * Runs synchronously on the caller's thread and blocks until the lock is free, so the manager
     * has recorded the opened document before this returns.
     */
    @Override
    public void didOpen(DidOpenTextDocumentParams params)
    {
        String message = String.format("Recieved textDocument/didOpen notification for URI '%s'.", params.getTextDocument()
                                                                                                         .getUri());
        mClientLogger.logInfoMessage(message);

        synchronized (mLanguageServer) {
            WorkspaceManager manager = mLanguageServer.getWorkspaceManager();
            manager.didOpen(params);
        }
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params)
    {
        String message = String.format("Received textDocument/didChange notification for URI '%s'.",
                           params.getTextDocument().getUri());
        mClientLogger.logInfoMessage(message);

        // Change events go to the manager as received; how they are applied to the stored text is
        // up to the manager.
        synchronized (mLanguageServer) {
            WorkspaceManager manager = mLanguageServer.getWorkspaceManager();
            manager.didChange(params);
        }
    }

    @Override
    public void willSave(WillSaveTextDocumentParams params)
    {
        String message = String.format("Recieved textDocument/willSave notification for URI '%s'.", params.getTextDocument().getUri());
        mClientLogger.logInfoMessage(message);

        if (mCurSaving) // Rebuild is handled as part of saving all workspace files
            return;

        // Reached only outside a workspace-wide save, so the manager is told only about saves the
        // user made directly.
        synchronized (mLanguageServer) {
            WorkspaceManager manager = mLanguageServer.getWorkspaceManager();
            manager.willSave(params);
        }
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Recieved textDocument/didSave notification for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        // A URI that cannot be mapped to a file is logged as an error and dropped, before any
        // bookkeeping happens.
        File file = WorkspaceManager.convertUriToFile(uri);
        if (file == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to handle textDocument/didSave notification for URI '%s'.", uri));
            return;
        }

        // If currently saving all open workspace files, keep track of the ones that were saved as part of that
        // process so that didSave() can be skipped and a build not triggered for each file
        if (mCurSaving) {
            // Toggles rather than adds. If buildWorkspace already recorded this file from the save
            // reply, the entry is removed here; if this notification comes first, buildWorkspace
            // removes the entry later.
            if (!mSavedFiles.remove(file))
                mSavedFiles.add(file);
            return;
        }
        else if (mSavedFiles.remove(file))  // Already handled as part of saving workspace files, so don't
            return;                         // trigger a rebuild for this file

        // Only saves made outside a workspace-wide save, and not already recorded in mSavedFiles,
        // reach the manager.
        synchronized (mLanguageServer) {
            WorkspaceManager manager = mLanguageServer.getWorkspaceManager();
            manager.didSave(file);
        }
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params)
    {
        String message = String.format("Recieved textDocument/didClose notification for URI '%s'.", params.getTextDocument()
                                                                                                         .getUri());
        mClientLogger.logInfoMessage(message);

        synchronized (mLanguageServer) {
            WorkspaceManager manager = mLanguageServer.getWorkspaceManager();
            // Runs under the lock like the other document notifications, so no request job is
            // reading the workspace while the document is closed.
            manager.didClose(params);
        }
    }

    /**
     * Unlike the other file requests, this still produces folding ranges when no request context
     * can be built. It falls back to the file from the URI, and only a URI that cannot be
     * converted gives null.
     */
    @Override
    public CompletableFuture<List<FoldingRange>>
    foldingRange(FoldingRangeRequestParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/foldingRange request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<FoldingRange>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                File file;
                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx != null) {
                    // didRequest is called only when a request context exists; the fallback path
                    // never reports the request to the manager.
                    workspaceManager.didRequest(requestCtx);
                    file = requestCtx.getFile();
                } else {
                    file = WorkspaceManager.convertUriToFile(uri);
                    if (file == null)
                        return null;
                }

                // Takes only the file, not the params or the request context, so the ranges depend
                // on the file alone.
                FoldingRangeContext context = ContextBuilder.buildFoldingRangeContext(workspaceManager, file);

                return context.getFoldingRanges();
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>>
    completion(CompletionParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/completion request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<Either<List<CompletionItem>, CompletionList>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                CompletionContext context = ContextBuilder.buildCompletionContext(workspaceManager,
                                                                                  params, requestCtx);
                // Always answers with the CompletionList side of the Either, and an empty list
                // when no completion context can be built.
                if (context != null)
                    return Either.forRight(context.getCompletionList());
                else
                    return Either.forRight(new CompletionList());
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<List<TypeHierarchyItem>>
    prepareTypeHierarchy(TypeHierarchyPrepareParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/prepareTypeHierarchy request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<TypeHierarchyItem>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager,
                                                                               uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                // Resolves the type under the cursor into hierarchy items, which the supertypes
                // and subtypes handlers receive back from the client later.
                TypeHierarchyContext context = ContextBuilder.buildTypeHierarchyContext(
                        workspaceManager, params, requestCtx);
                if (context != null)
                    return context.getTypeHierarchy();
                else
                    return null;
            }
        });

        return future;
    }

    /**
     * Works from a hierarchy item the client sends back, so there is no URI lookup and no
     * didRequest call. The symbol name is used only for the log line.
     */
    @Override
    public CompletableFuture<List<TypeHierarchyItem>>
    typeHierarchySupertypes(TypeHierarchySupertypesParams params)
    {
        String message = String.format("Received typeHierarchy/supertypes request for symbol '%s'.",
                           params.getItem().getName());
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<TypeHierarchyItem>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                // Built directly from the hierarchy item, without a request context for a specific file
                TypeHierarchyContext context = ContextBuilder.buildTypeHierarchyContext(
                        mLanguageServer.getWorkspaceManager(), params);
                if (context != null)
                    return context.getTypeHierarchy();
                else
                    return null;
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<List<TypeHierarchyItem>>
    typeHierarchySubtypes(TypeHierarchySubtypesParams params)
    {
        // See typeHierarchySupertypes(TypeHierarchySupertypesParams) for more details, this is the same but for
        // subtypes instead of supertypes
        String message = String.format("Received typeHierarchy/subtypes request for symbol '%s'.",
                           params.getItem().getName());
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<TypeHierarchyItem>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                // Same overload as in typeHierarchySupertypes; the params type selects the subtype
                // direction.
                TypeHierarchyContext context = ContextBuilder.buildTypeHierarchyContext(
                        mLanguageServer.getWorkspaceManager(), params);
                if (context != null)
                    return context.getTypeHierarchy();
                else
                    return null;
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<SignatureHelp>
    signatureHelp(SignatureHelpParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/signatureHelp request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<SignatureHelp> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager,
                                                                               uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                // A null context gives a null answer, which the client treats as no signature
                // help, rather than an empty SignatureHelp.
                SignatureHelpContext context = ContextBuilder.buildSignatureHelpContext(
                        workspaceManager, params, requestCtx);
                if (context != null)
                    return context.getSignatureHelp();
                else
                    return null;
            }
        });

        return future;
    }

    /**
     * Answers a rename with the edits from the rename context. A missing context gives a null
     * result, but a context that produces no edits ends the request with an InternalError.
     */
    @Override
    public CompletableFuture<WorkspaceEdit> rename(RenameParams params)
    {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/rename request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<WorkspaceEdit> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                RenameContext context = ContextBuilder.buildRenameContext(workspaceManager, params, requestCtx);
                if (context != null) {
                    WorkspaceEdit edits = context.getRenameEdits();

                    if (edits == null) {
                        ResponseError error = new ResponseError(ResponseErrorCode.InternalError,
                                                                "Unable to rename symbol.", null);
                        // Throwing inside supplyAsync completes the future exceptionally with this
                        // exception, and lsp4j sends its ResponseError to the client instead of a
                        // result.
                        throw new ResponseErrorException(error);
                    }

                    return edits;
                } else {
                    return null;
                }
            }
        });

        return future;
    }

    /**
     * Saves and rebuilds the whole workspace before checking whether the symbol can be renamed, so
     * the range comes from up-to-date build output. The returned future completes only after the
     * client answers the save request and the continuation has rebuilt the workspace.
     */
    @Override
    public CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>>
    prepareRename(PrepareRenameParams params) {

        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/prepareRename request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        // The setup below runs under the lock. The save-and-build continuation runs later,
        // when the client answers the 'custom/save' request, after this block has exited, and
        // takes the lock again itself.
        synchronized (mLanguageServer) {
            WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

            RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
            // With no request context, nothing is saved and the future completes with null.
            if (requestCtx == null)
                return CompletableFuture.supplyAsync(() -> null);

            // Save all workspace files and rebuild before preparing the rename
            WorkspaceContext workspaceCtx = requestCtx.getWorkspaceContext();
            // Starts the toggle bookkeeping from empty, so entries left over from an earlier save
            // cannot suppress later didSave notifications.
            mSavedFiles.clear();
            // Set before the request is sent, so willSave and didSave notifications the client
            // sends while saving are already held back.
            mCurSaving = true;
            CompletableFuture<?> savedFilesResult = mLanguageServer.saveWorkspaceFiles(workspaceCtx.getRootFolder());
            // Null means the save request could not be sent. No continuation will run, so the flag
            // is reset here and the rename fails with an InternalError.
            if (savedFilesResult == null) {
                mCurSaving = false;
                mClientLogger.logError("Unable to send 'custom/save' request.");
                return CompletableFuture.supplyAsync(() -> {
                    ResponseError error = new ResponseError(ResponseErrorCode.InternalError,
                                                            "Unable to save workspace files for rename.", null);
                    throw new ResponseErrorException(error);
                });
            }

            // exceptionally rethrows a ResponseErrorException, so a failed save skips the
            // thenApply stage and fails the rename. The flag is reset here because the
            // continuation never runs.
            return savedFilesResult.exceptionally(ex -> {
                mCurSaving = false;
                mClientLogger.logError("Error during 'custom/save' request: " + ex.getMessage());
                ResponseError error = new ResponseError(ResponseErrorCode.InternalError,
                                                        "Unable to save workspace files for rename.", null);
                throw new ResponseErrorException(error);
            }).thenApply(resultObj -> {
                // The continuation runs after the outer synchronized block has exited, so it takes
                // the lock again before building the workspace.
                synchronized (mLanguageServer) {
                boolean success = buildWorkspace(resultObj, workspaceManager, workspaceCtx);

                // Cleared on every path before any error is thrown, so a failed build does not
                // leave willSave and didSave suppressed.
                mCurSaving = false;

                // Send error response to client if saving or building the files failed
                if (!success) {
                    ResponseError error = new ResponseError(ResponseErrorCode.InternalError,
                                                            "Unable to save workspace files for rename.", null);
                    throw new ResponseErrorException(error);
                }

                // Send error response to client if build issues and do not return anything to highlight the current
                // symbol until build errors are fixed
                if (workspaceCtx.hasErrors()) {
                    ResponseError error = new ResponseError(ResponseErrorCode.InvalidRequest,
                                                            "Errors must be resolved before symbol can be renamed.",
                                                            null);
                    throw new ResponseErrorException(error);
                }

                // Built only after a successful rebuild with no errors, so the rename check sees
                // the freshly saved files.
                PrepareRenameContext context = ContextBuilder.buildPrepareRenameContext(workspaceManager, params,
                                                                                        requestCtx);
                if (context != null) {
                    PrepareRenameResult result = context.getPrepareRenameResult();
                    // Answers with the PrepareRenameResult side of Either3. A context without a
                    // result means the element cannot be renamed.
                    if (result != null)
                        return Either3.forSecond(result);
                    else {
                        ResponseError error = new ResponseError(ResponseErrorCode.InvalidRequest,
                                                                "Renaming this element is not supported.",
                                                                null);
                        throw new ResponseErrorException(error);
                    }
                } else
                    return null;
                }
            });
        }
    }

    /**
     * Turns the client's save reply into a list of saved files, records them in mSavedFiles and
     * rebuilds the project with them. For example, a reply with error false and a savedFiles array
     * holding one URI yields one File: it is toggled into the set and buildProject receives a
     * one-element list. Any parse failure, an error flag or a failed build returns false.
     */
    private boolean buildWorkspace(Object result, WorkspaceManager workspaceManager, WorkspaceContext workspaceCtx)
    {
        // The result holds an 'error' flag and an array of URIs of the files that were saved
        if (!(result instanceof Object)) {
            mClientLogger.logError("Unable to get result of 'custom/save' operation.");
            return false;
        }

        // Use Jackson object mapper to read/parse JSON result data
        ObjectMapper objectMapper = new ObjectMapper();

        // The reply is re-read from its string form, so its toString must yield JSON text. If
        // parsing fails, the raw string is logged and the method returns false.
        String resultString = result.toString();
        JsonNode node;
        try {
            node = objectMapper.readTree(resultString);
        } catch (Exception e) {
            String errorMsg = String.format("Unable to read result of 'custom/save' operation: '%s'", resultString);
            mClientLogger.logError(errorMsg);
            return false;
        }

        // If error then break early
        JsonNode warningsNode = node.get("error");
        // If the error flag reads as true, the method stops before the saved-files list is read or
        // any file is recorded.
        if (warningsNode.asBoolean()) {
            mClientLogger.logError("Error executing 'custom/save' operation.");
            return false;
        }

        JsonNode savedFilesNode = node.get("savedFiles");
        // The TypeReference makes Jackson read the savedFiles node as a list of strings. A node of
        // any other shape throws, which is logged and returns false.
        ObjectReader reader = objectMapper.readerFor(new TypeReference<List<String>>(){});
        List<String> settings;
        try {
            settings = reader.readValue(savedFilesNode);
        } catch (Exception e) {
            mClientLogger.logError("Error getting result of 'custom/save' operation: " + e.getMessage());
            return false;
        }

        List<File> savedFiles = new ArrayList<File>();
        // Toggles every reported file under the set's own monitor, so its matching didSave either
        // removes it here or is removed by it later.
        synchronized (mSavedFiles) {
            for (String setting : settings) {
                File file = WorkspaceManager.convertUriToFile(setting);
                savedFiles.add(file);

                // Toggle the file so that its matching didSave() notification doesn't trigger another build
                if (!mSavedFiles.remove(file))
                    mSavedFiles.add(file);
            }
        }

        // An empty savedFiles list skips the build and still returns true, so prepareRename then
        // checks the error state left by the previous build.
        if (!savedFiles.isEmpty()) {
            // Build project to find warnings and errors
            if (!workspaceManager.buildProject(workspaceCtx, savedFiles))
                return false;
        }

        return true;
    }

    /**
     * Follows the usual request pattern and returns the call hierarchy items at the cursor. The
     * incoming and outgoing handlers later receive these items back from the client.
     */
    @Override
    public CompletableFuture<List<CallHierarchyItem>> prepareCallHierarchy(CallHierarchyPrepareParams params) {
        String uri = params.getTextDocument().getUri();
        String message = String.format("Received textDocument/prepareCallHierarchy request for URI '%s'.", uri);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<CallHierarchyItem>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                RequestContext requestCtx = ContextBuilder.buildRequestContext(workspaceManager, uri);
                if (requestCtx == null)
                    return null;

                workspaceManager.didRequest(requestCtx);

                // The builder gets both the params and the request context, as the other
                // cursor-based builders do.
                CallHierarchyContext context = ContextBuilder.buildCallHierarchyContext(workspaceManager, params, requestCtx);
                if (context != null)
                    return context.getCallHierarchy();
                else
                    return null;
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<List<CallHierarchyIncomingCall>> callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams params) {
        String name = params.getItem().getName();
        String message = String.format("Received textDocument/callHierarchyIncomingCalls request for item '%s'.", name);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<CallHierarchyIncomingCall>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                // Built from the item alone with the INCOMING type, without a request context or a
                // didRequest call, like the type hierarchy follow-up requests.
                CallHierarchyContext context = ContextBuilder.buildCallHierarchyContext(workspaceManager, params.getItem(), CallHierarchyContext.CallHierarchyType.INCOMING);
                if (context != null)
                    return context.getIncomingCallHierarchy();
                else
                    return null;
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<List<CallHierarchyOutgoingCall>> callHierarchyOutgoingCalls(CallHierarchyOutgoingCallsParams params) {
        String name = params.getItem().getName();
        String message = String.format("Received textDocument/callHierarchyOutgoingCalls request for item '%s'.", name);
        mClientLogger.logInfoMessage(message);

        CompletableFuture<List<CallHierarchyOutgoingCall>> future = CompletableFuture.supplyAsync(() -> {
            synchronized (mLanguageServer) {
                WorkspaceManager workspaceManager = mLanguageServer.getWorkspaceManager();

                // Same builder as for incoming calls; the OUTGOING type selects which list the
                // context answers with.
                CallHierarchyContext context = ContextBuilder.buildCallHierarchyContext(workspaceManager, params.getItem(), CallHierarchyContext.CallHierarchyType.OUTGOING);
                if (context != null)
                    return context.getOutgoingCallHierarchy();
                else
                    return null;
            }
        });

        return future;
    }
}
