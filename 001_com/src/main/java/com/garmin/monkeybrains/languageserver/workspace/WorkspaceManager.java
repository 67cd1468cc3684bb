package com.garmin.monkeybrains.languageserver.workspace;

import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.LSContext;
import com.garmin.monkeybrains.languageserver.LSUtils;
import com.garmin.monkeybrains.languageserver.WorkspaceSettingsParams;
import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsPublisher;
import com.garmin.monkeybrains.languageserver.project.FileContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.JungleFileContext;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;
import com.garmin.monkeybrains.languageserver.project.ProjectManager;
import com.garmin.monkeybrains.languageserver.project.ValidationManager;
import com.garmin.monkeybrains.languageserver.project.ValidationManager.BuildContext;
import com.garmin.monkeybrains.languageserver.project.ValidationManager.ValidationType;
import com.garmin.monkeybrains.languageserver.requests.RequestContext;
import com.garmin.monkeybrains.mss.MssManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentSaveReason;
import org.eclipse.lsp4j.WillSaveTextDocumentParams;
import org.eclipse.lsp4j.WorkspaceFolder;

/**
 * Class for managing all workspaces and files.
 * - Each workspace is grouped by a root directory.
 * - Top-level files are organized by workspace and stored in a FileManager.
 */
public class WorkspaceManager {
    private final FileManager mFileManager;
    /**
     * Workspaces keyed by root directory. A root maps to at most one context.
     */
    private final Map<File, WorkspaceContext> mWorkspaces;
    private final LSContext mLanguageServerContext;
    private final ProjectManager mProjectManager;
    private final ValidationManager mValidationManager;
    /**
     * Files with a willSave of any reason except AfterDelay. Entries are consumed by didSave.
     */
    private final Set<File> mCurSavingFiles;
    /**
     * Files with an AfterDelay willSave. Entries are consumed by didRequest.
     */
    private final Set<File> mCurAfterDelaySavingFiles;
    /**
     * Files open in the editor, keyed by the File built from the URI. Used to filter watcher
     * events.
     */
    private final Set<File> mOpenFiles;
    /**
     * Workspace returned for the API mir file. Set by setHierarchyWorkspaceCtx and null until
     * then.
     */
    private WorkspaceContext mCurHierarchyWorkspace;

    /**
     * Converts a path URI to its file path.
     *
     * @param pathUri Path URI.
     *
     * @return The file path, otherwise null.
     */
    public static File convertUriToFile(final String pathUri) {
        File file = null;
        try {
            // URI.create rejects malformed syntax, and Paths.get rejects URIs that no installed
            // file system provider handles. Both cases are caught, logged and return null.
            final URI uri = URI.create(pathUri);
            file = Paths.get(uri).toFile();
        } catch (final Exception ex) {
            LSClientLogger.getInstance().logError(String.format(
                "Unable to convert URI '%s' to path.", pathUri));
        }

        return file;
    }

    /**
     * Class constructor.
     *
     * @param languageServerContext LSContext reference.
     */
    public WorkspaceManager(final LSContext languageServerContext) {
        mFileManager = new FileManager();
        mWorkspaces = new HashMap<>();

        mLanguageServerContext = languageServerContext;
        mProjectManager = new ProjectManager(mLanguageServerContext);
        mValidationManager = new ValidationManager(mFileManager, mProjectManager);

        mCurSavingFiles = new HashSet<>();
        mCurAfterDelaySavingFiles = new HashSet<>();
        mOpenFiles = new HashSet<>();
        mCurHierarchyWorkspace = null;
    }

    /**
     * Gets the workspace's ProjectManager reference.
     *
     * @return The workspace's ProjectManager reference.
     */
    public ProjectManager getProjectManager() {
        return mProjectManager;
    }

    /**
     * Gets the workspace's LSContext reference.
     *
     * @return The workspace's LSContext reference.
     */
    public LSContext getLanguageServerContext() {
        return mLanguageServerContext;
    }

    /**
     * Creates a workspace context.
     *
     * @param settings Workspace settings.
     */
    public void createWorkspace(final WorkspaceSettingsParams settings) {
        final File root = new File(settings.getPath());

        final WorkspaceContext ctx = mProjectManager.createWorkspace(
            root,
            settings.getJungleFiles(),
            settings.getTargetDevice(),
            settings.getTypeCheckLevel(),
            settings.getDebugLogLevel()
        );

        // A null context is not registered. Files under that root then resolve to no workspace
        // unless another root prefixes it.
        if (ctx != null) {
            // A second create for the same root replaces the earlier context.
            mWorkspaces.put(root, ctx);
        }
    }

    /**
     * Updates a workspace via changed settings.
     *
     * @param settings Workspace settings.
     */
    public void updateWorkspaceSettings(final WorkspaceSettingsParams settings) {
        // Get workspace context.
        final File workspaceFolder = new File(settings.getPath());
        final WorkspaceContext ctx = mWorkspaces.get(workspaceFolder);

        // Verify workspace has been opened.
        if (ctx != null && ctx.didOpenWorkspace()) {
            // Verify that validation should be performed.
            final ValidationManager.BuildContext buildContext =
                mValidationManager.getValidationForSetting(ctx, settings);

            validate(buildContext);

        // Create workspace.
        } else {
            createWorkspace(settings);
        }
    }

    /**
     * Republishes diagnostics.
     */
    public void republishDiagnostics() {
        // Publish diagnostics for every workspace.
        for (final WorkspaceContext ctx : mWorkspaces.values()) {
            DiagnosticsPublisher.getInstance().publishDiagnostics(ctx);
        }
    }

    /**
     * Updates compiler options.
     *
     * @param options Compiler options.
     */
    public void updateCompilerOptions(final LSUtils.CompilerOptions options) {
        // Update options.
        final boolean updatedOptions = mLanguageServerContext.setCompilerOptions(options);

        // Validation is skipped when setCompilerOptions reports that nothing changed. Only
        // initialized workspaces are rebuilt.
        if (updatedOptions) {
            // Perform full validation where needed.
            for (final WorkspaceContext ctx : mWorkspaces.values()) {
                if (ctx.didInitializeWorkspace()) {
                    final ValidationManager.BuildContext buildCtx = new ValidationManager.BuildContext(
                        ctx,
                        ValidationType.FULL_WORKSPACE
                    );

                    validate(buildCtx);
                }
            }
        }
    }

    /**
     * Sets the workspace context that relates to the type hierarchy request.
     *
     * @param ctx Workspace context causing the request.
     */
    public void setHierarchyWorkspaceCtx(final WorkspaceContext ctx) {
        // This context also answers getWorkspace lookups for the API mir file.
        mCurHierarchyWorkspace = ctx;
    }

    /**
     * Called when a file is opened.
     *
     * @param params Open params.
     */
    public void didOpen(final DidOpenTextDocumentParams params) {
        // Get file.
        final String uri = params.getTextDocument().getUri();
        final File file = convertUriToFile(uri);

        if (file == null) {
            LSClientLogger.getInstance().logError(String.format(
                "Unable to handle textDocument/didOpen notification for URI '%s'.",
                uri
            ));
            return;
        }

        // Track opened file.
        mOpenFiles.add(file);

        // Get workspace context.
        final WorkspaceContext ctx = getWorkspace(file);
        if (ctx == null) {
            LSClientLogger.getInstance().logError(String.format(
                "Unable to handle textDocument/didOpen notification for file '%s'.",
                file.getAbsolutePath()
            ));
            return;
        }

        // Verify project has not been opened.
        if (!ctx.didOpenWorkspace()) {
            // Mark project as being opened.
            ctx.setWorkspaceOpened();

            // Perform full validation.
            mProjectManager.validate(ValidationType.FULL_WORKSPACE, ctx, mFileManager);
        } else {
            final String message = String.format(
                "Workspace already opened for root folder '%s'.",
                ctx.getRootFolder().getAbsolutePath()
            );
            LSClientLogger.getInstance().logInfoMessage(message);
        }
    }

    /**
     * Called when a file is closed.
     *
     * @param params Close params.
     */
    public void didClose(final DidCloseTextDocumentParams params) {
        // Get file.
        final File file = convertUriToFile(params.getTextDocument().getUri());

        if (file != null) {
            // Remove file.
            mOpenFiles.remove(file);
        }
    }

    /**
     * Called when a previously open file has changed.
     *
     * @param params The change params.
     */
    public void didChange(final DidChangeTextDocumentParams params) {
        // Get file.
        final String uri = params.getTextDocument().getUri();
        final File file = convertUriToFile(uri);

        if (file == null) {
            LSClientLogger.getInstance().logError(String.format(
                "Unable to handle textDocument/didChange notification for URI '%s'.",
                uri
            ));
            return;
        }

        // Get workspace context.
        final WorkspaceContext ctx = getWorkspace(file);
        if (ctx == null) {
            LSClientLogger.getInstance().logError(String.format(
                "Unable to handle textDocument/didChange notification for file '%s'.",
                file.getAbsolutePath()
            ));
            return;
        }

        // Validate project has been opened.
        if (!ctx.didOpenWorkspace()) {
            final String format = "Workspace unopened for root folder '%s'. "
                + "Unable to handle textDocument/didChange notification for file '%s'.";
            LSClientLogger.getInstance().logError(String.format(
                format,
                ctx.getRootFolder().getAbsolutePath(),
                file.getAbsolutePath()
            ));
            return;
        }

        // Get text changes.
        final List<TextDocumentContentChangeEvent> contentChanges = params.getContentChanges();
        String text = null;

        // Only the first change event is read, and its text is treated as the whole document: the
        // folding-range passes below parse it from the start. With an empty change list the text
        // stays null, so the workspace is re-registered below but nothing is validated.
        if (contentChanges.size() > 0) {
            final TextDocumentContentChangeEvent contentChangeEvent = contentChanges.get(0);
            text = contentChangeEvent.getText();
        }

        // Perform single file validation where needed.
        final BuildContext context =
            mValidationManager.getValidationForFile(ctx, ValidationManager.FileChangeType.CHANGE, file, text);

        // Update the work context.
        final WorkspaceContext workspace = context.getWorkspaceContext();

        // Make sure the workspace context reference is linked to the directory name
        mWorkspaces.put(workspace.getRootFolder(), workspace);

        // Verify that text was sent.
        if (text != null) {
            // Process file update.
            mProjectManager.validate(context.getValidationType(), workspace, mFileManager, file, text);

            // Get file context.
            final FileContext fileContext = mFileManager.getContextForFile(file);

            if (fileContext != null) {
                // Update fold ranges.
                final String filename = file.getName();

                if (fileContext instanceof JungleFileContext) {
                    final JungleFileContext jungleFileContext = (JungleFileContext)fileContext;
                    jungleFileContext.setLastNotificationWasChange(true);

                    // Update fold ranges.
                    try (InputStream stream = new ByteArrayInputStream(text.getBytes())) {
                        JungleManager.processFoldingRanges(file, stream, jungleFileContext);
                    } catch (final Exception ex) {
                        final String message = String.format(
                            "Unexpected exception encountered getting folding ranges on jungle file '%s'.",
                            filename
                        );
                        LSClientLogger.getInstance().logError(message);
                    }

                } else if (fileContext instanceof MssFileContext) {
                    final MssFileContext mssFileContext = (MssFileContext)fileContext;
                    mssFileContext.setLastNotificationWasChange(true);

                    // Update fold ranges.
                    try (InputStream stream = new ByteArrayInputStream(text.getBytes())) {
                        MssManager.processFoldingRanges(file, stream, mssFileContext);
                    } catch (final Exception ex) {
                        final String message = String.format(
                            "Unexpected exception encountered getting folding ranges on MSS file '%s'.",
                            filename
                        );
                        LSClientLogger.getInstance().logError(message);
                    }
                }
            }
        }
    }

    /**
     * Called before a file save is executed.
     *
     * @param params Save params.
     */
    public void willSave(final WillSaveTextDocumentParams params) {
        // Get files that are about to be saved.
        final File file = convertUriToFile(params.getTextDocument().getUri());

        if (file != null) {
            // Saves are split by reason. AfterDelay saves are deferred to didRequest. All other
            // reasons are validated when didSave arrives.
            if (params.getReason() != TextDocumentSaveReason.AfterDelay) {
                mCurSavingFiles.add(file);
            } else {
                mCurAfterDelaySavingFiles.add(file);
            }
        }
    }

    /**
     * Called after a file save has completed.
     *
     * @param file File that was saved.
     */
    public void didSave(final File file) {
        // Validate file that has been saved.
        if (mCurSavingFiles.remove(file)) {
            // Get workspace context.
            final WorkspaceContext ctx = getWorkspace(file);
            if (ctx == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle textDocument/didSave notification for file '%s'.",
                    file.getAbsolutePath()
                ));
                return;
            }

            // Validate project has been opened.
            if (!ctx.didOpenWorkspace()) {
                final String format = "Workspace unopened for root folder '%s'. "
                    + "Unable to handle textDocument/didSave notification for file '%s'.";
                LSClientLogger.getInstance().logError(String.format(
                    format,
                    ctx.getRootFolder().getAbsolutePath(),
                    file.getAbsolutePath()
                ));
                return;
            }

            // Perform single file validation where needed.
            final BuildContext buildCtx =
                mValidationManager.getValidationForFile(ctx, ValidationManager.FileChangeType.SAVE, file);

            // Perform partial build.
            validate(buildCtx);
        } else {
            LSClientLogger.getInstance().logMessage(String.format(
                "Did not find textDocument/willSave notification with valid reason for file '%s'.",
                file.getAbsolutePath()
            ));
        }

        // Get file context.
        final FileContext fileContext = mFileManager.getContextForFile(file);

        if (fileContext != null) {
            // Clear state regarding last update.
            if (fileContext instanceof JungleFileContext) {
                final JungleFileContext jungleFileContext = (JungleFileContext)fileContext;
                jungleFileContext.setLastNotificationWasChange(false);

            } else if (fileContext instanceof MssFileContext) {
                final MssFileContext mssFileContext = (MssFileContext)fileContext;
                mssFileContext.setLastNotificationWasChange(false);
            }
        }
    }

    /**
     * Called when watched files are changed.
     *
     * @param params Changed files params.
     */
    public void didChangeWatchedFiles(final DidChangeWatchedFilesParams params) {
        // Maps of workspace root folder to compiling workspace.
        final Map<File, WorkspaceContext> fullWorkspaceContexts = new HashMap<>();
        final Map<File, WorkspaceContext> fullProjectContexts = new HashMap<>();
        final Map<File, WorkspaceContext> fullNamespaceContexts = new HashMap<>();
        final Map<File, WorkspaceContext> noneContexts = new HashMap<>();

        // Process all changes.
        for (final FileEvent event : params.getChanges()) {
            // Get file.
            final String uri = event.getUri();
            final FileChangeType type = event.getType();
            final File file = convertUriToFile(uri);

            if (file == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle workspace/didChangeWatchedFiles notification for URI '%s'.",
                    uri
                ));
                continue;
            }

            // Get workspace context.
            final WorkspaceContext ctx = getWorkspace(file);
            if (ctx == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle workspace/didChangeWatchedFiles notification for file '%s'.",
                    file.getAbsolutePath()
                ));
                continue;
            }

            // Validate project has been opened.
            if (!ctx.didOpenWorkspace()) {
                final String format = "Workspace unopened for root folder '%s'. "
                    + "Unable to handle workspace/didChangeWatchedFiles notification for file '%s'.";
                LSClientLogger.getInstance().logInfoMessage(String.format(
                    format,
                    ctx.getRootFolder().getAbsolutePath(),
                    file.getAbsolutePath()
                ));
                continue;
            }

            // Filter changes to files that are open in the editor.
            if (mOpenFiles.contains(file) && (type == FileChangeType.Changed)) {
                // Changes to open source files are ignored.
                if (file.getName().endsWith(".mc")) {
                    LSClientLogger.getInstance().logMessage(String.format(
                        "Ignoring workspace/didChangeWatchedFiles on open URI '%s'.",
                        uri
                    ));
                    continue;
                }

                // Get file context.
                final FileContext fileContext = mFileManager.getContextForFile(file);

                if (fileContext != null) {
                    if (fileContext instanceof JungleFileContext) {
                        final JungleFileContext jungleFileContext = (JungleFileContext)fileContext;

                        // Ignore unless the last notification was a change.
                        if (!jungleFileContext.lastNotificationWasChange()) {
                            LSClientLogger.getInstance().logMessage(String.format(
                                "Ignoring workspace/didChangeWatchedFiles on open URI '%s'.",
                                uri
                            ));
                            continue;
                        }
                    } else if (fileContext instanceof MssFileContext) {
                        final MssFileContext mssFileContext = (MssFileContext)fileContext;

                        // Ignore unless the last notification was a change.
                        if (!mssFileContext.lastNotificationWasChange()) {
                            LSClientLogger.getInstance().logMessage(String.format(
                                "Ignoring workspace/didChangeWatchedFiles on open URI '%s'.",
                                uri
                            ));
                            continue;
                        }
                    }
                }
            }

            // Get validation type.
            ValidationManager.BuildContext buildCtx = null;
            String message = null;
            final File rootFolder = ctx.getRootFolder();

            switch (type) {
                case Changed: {
                    // Get validation type.
                    buildCtx =
                        mValidationManager.getValidationForFile(ctx, ValidationManager.FileChangeType.SAVE, file);

                    // Store validation type.
                    switch (buildCtx.getValidationType()) {
                        // Each root is kept under the strongest type seen so far. Putting a type
                        // removes the root from the weaker maps only. For example, a
                        // FULL_NAMESPACE event followed by a FULL_PROJECT event for one root
                        // leaves it in fullProjectContexts alone. A later, weaker type does not
                        // remove a root already stored under a stronger one.
                        case FULL_WORKSPACE:
                            fullWorkspaceContexts.put(rootFolder, ctx);
                            fullProjectContexts.remove(rootFolder);
                            fullNamespaceContexts.remove(rootFolder);
                            noneContexts.remove(rootFolder);
                            break;
                        case FULL_PROJECT:
                            fullProjectContexts.put(rootFolder, ctx);
                            fullNamespaceContexts.remove(rootFolder);
                            noneContexts.remove(rootFolder);
                            break;
                        case FULL_NAMESPACE:
                            fullNamespaceContexts.put(rootFolder, ctx);
                            noneContexts.remove(rootFolder);
                            break;
                        case PARTIAL_NAMESPACE:
                            message = String.format(
                                "Unexpected validation type for root folder '%s'.",
                                ctx.getRootFolder()
                            );
                            LSClientLogger.getInstance().logError(message);
                            break;
                        case NONE:
                            noneContexts.put(rootFolder, ctx);
                            break;
                        default:
                            message = String.format(
                                "Unexpected validation type for root folder '%s'.",
                                ctx.getRootFolder()
                            );
                            LSClientLogger.getInstance().logError(message);
                            break;
                    }
                    break;
                }

                case Created: {
                    // Get validation type.
                    buildCtx =
                        mValidationManager.getValidationForFile(ctx, ValidationManager.FileChangeType.ADD, file);

                    // Store validation type.
                    switch (buildCtx.getValidationType()) {
                        // For created files, FULL_NAMESPACE is logged as unexpected, unlike for
                        // changed files, so it queues nothing for this root.
                        case FULL_WORKSPACE:
                            fullWorkspaceContexts.put(rootFolder, ctx);
                            fullProjectContexts.remove(rootFolder);
                            fullNamespaceContexts.remove(rootFolder);
                            noneContexts.remove(rootFolder);
                            break;
                        case FULL_PROJECT:
                            fullProjectContexts.put(rootFolder, ctx);
                            fullNamespaceContexts.remove(rootFolder);
                            noneContexts.remove(rootFolder);
                            break;
                        case FULL_NAMESPACE:
                        case PARTIAL_NAMESPACE:
                            message = String.format(
                                "Unexpected validation type for root folder '%s'.",
                                ctx.getRootFolder()
                            );
                            LSClientLogger.getInstance().logError(message);
                            break;
                        case NONE:
                            noneContexts.put(rootFolder, ctx);
                            break;
                        default:
                            message = String.format(
                                "Unexpected validation type for root folder '%s'.",
                                ctx.getRootFolder()
                            );
                            LSClientLogger.getInstance().logError(message);
                            break;
                    }
                    break;
                }

                case Deleted: {
                    // Get validation type.
                    buildCtx =
                        mValidationManager.getValidationForFile(ctx, ValidationManager.FileChangeType.REMOVE, file);

                    // Store validation type.
                    switch (buildCtx.getValidationType()) {
                        // For deleted files, FULL_NAMESPACE is logged as unexpected, as it is for
                        // created files.
                        case FULL_WORKSPACE:
                            fullWorkspaceContexts.put(rootFolder, ctx);
                            fullProjectContexts.remove(rootFolder);
                            fullNamespaceContexts.remove(rootFolder);
                            noneContexts.remove(rootFolder);
                            break;
                        case FULL_PROJECT:
                            fullProjectContexts.put(rootFolder, ctx);
                            fullNamespaceContexts.remove(rootFolder);
                            noneContexts.remove(rootFolder);
                            break;
                        case FULL_NAMESPACE:
                        case PARTIAL_NAMESPACE:
                            message = String.format(
                                "Unexpected validation type for root folder '%s'.",
                                ctx.getRootFolder()
                            );
                            LSClientLogger.getInstance().logError(message);
                            break;
                        case NONE:
                            noneContexts.put(rootFolder, ctx);
                            break;
                        default:
                            message = String.format(
                                "Unexpected validation type for root folder '%s'.",
                                ctx.getRootFolder()
                            );
                            LSClientLogger.getInstance().logError(message);
                            break;
                    }
                    break;
                }

                // Any other FileChangeType is ignored and adds no validation.
                default:
                    break;
            }
        }

        // Perform validation for all workspaces.
        validateWorkspaces(
            fullWorkspaceContexts,
            fullProjectContexts,
            fullNamespaceContexts,
            noneContexts
        );
    }

    /**
     * Called when workspace folders are changed.
     *
     * @param params Changed folder params.
     */
    public void didChangeWorkspaceFolders(final DidChangeWorkspaceFoldersParams params) {
        // Add new workspaces.
        for (final WorkspaceFolder folder : params.getEvent().getAdded()) {
            // Get workspace root path.
            final String uri = folder.getUri();
            final File file = convertUriToFile(uri);

            if (file == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle workspace/didChangeWorkspaceFolders notification for URI '%s'.",
                    uri
                ));
                continue;
            }

            // Get workspace context.
            final WorkspaceContext ctx = getWorkspace(file);
            if (ctx == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle workspace/didChangeWorkspaceFolders notification for file '%s'.",
                    file.getAbsolutePath()
                ));
                continue;
            }

            // Log added workspace folder.
            final String message = String.format(
                "Workspace added with root folder '%s'.",
                ctx.getRootFolder()
            );
            LSClientLogger.getInstance().logInfoMessage(message);
        }

        // Remove old workspaces.
        for (final WorkspaceFolder folder : params.getEvent().getRemoved()) {
            // Get workspace root path.
            final String uri = folder.getUri();
            final File file = convertUriToFile(uri);

            if (file == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle workspace/didChangeWorkspaceFolders notification for URI '%s'.",
                    uri
                ));
                continue;
            }

            // Get workspace context.
            final WorkspaceContext ctx = getWorkspace(file);
            if (ctx == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle workspace/didChangeWorkspaceFolders notification for file '%s'.",
                    file.getAbsolutePath()
                ));
                continue;
            }

            // Remove workspace folder.
            deleteWorkspace(file);

            // Remove dependencies on deleted workspace.
            removeUnusedFiles(ctx.getAllWorkspaceFiles());

            // Log removed workspace folder.
            final String message = String.format(
                "Workspace removed with root folder '%s'.",
                ctx.getRootFolder()
            );
            LSClientLogger.getInstance().logInfoMessage(message);
        }
    }

    /**
     * Called for a new request.
     *
     * @param requestCtx Request context.
     */
    public void didRequest(final RequestContext requestCtx) {
        // Maps of workspace root folder to compiling workspace.
        final Map<File, WorkspaceContext> fullWorkspaceContexts = new HashMap<>();
        final Map<File, WorkspaceContext> fullProjectContexts = new HashMap<>();
        final Map<File, WorkspaceContext> fullNamespaceContexts = new HashMap<>();
        final Map<File, WorkspaceContext> noneContexts = new HashMap<>();

        // Process file change events.
        WorkspaceContext requestWorkspace = null;
        final File requestFile = requestCtx.getFile();

        if (requestFile != null) {
            requestWorkspace = requestCtx.getWorkspaceContext();
        }

        final Set<File> validateFiles = new HashSet<>();

        // Saves with reason AfterDelay are not validated in didSave. They wait here until the next
        // request. A file stays in the pending set if it has no workspace, if its workspace is
        // unopened, or if it is the file of the current request, because those paths skip adding
        // it to validateFiles. Such a file is retried on every later request.
        for (final File file : mCurAfterDelaySavingFiles) {
            // Get workspace context.
            final WorkspaceContext ctx = getWorkspace(file);
            if (ctx == null) {
                LSClientLogger.getInstance().logError(String.format(
                    "Unable to handle textDocument/didSave (after delay) notification for file '%s'.",
                    file.getAbsolutePath()
                ));
                continue;
            }

            // Validate project has been opened.
            if (!ctx.didOpenWorkspace()) {
                final String format = "Workspace unopened for root folder '%s'. "
                    + "Unable to handle textDocument/didSave (after delay) notification for file '%s'.";
                LSClientLogger.getInstance().logInfoMessage(String.format(
                    format,
                    ctx.getRootFolder().getAbsolutePath(),
                    file.getAbsolutePath()
                ));
                continue;
            }

            // Get validation type.
            String message = null;
            final File rootFolder = ctx.getRootFolder();

            // Skip the file of the current request; it stays pending.
            if ((requestFile != null) && file.equals(requestFile)) {
                continue;
            }

            // Get validation type.
            final BuildContext buildCtx =
                mValidationManager.getValidationForFile(ctx, ValidationManager.FileChangeType.SAVE, file);

            // Store validation type.
            switch (buildCtx.getValidationType()) {
                case FULL_WORKSPACE:
                    fullWorkspaceContexts.put(rootFolder, ctx);
                    fullProjectContexts.remove(rootFolder);
                    fullNamespaceContexts.remove(rootFolder);
                    noneContexts.remove(rootFolder);
                    break;
                case FULL_PROJECT:
                    fullProjectContexts.put(rootFolder, ctx);
                    fullNamespaceContexts.remove(rootFolder);
                    noneContexts.remove(rootFolder);
                    break;
                case FULL_NAMESPACE:
                    fullNamespaceContexts.put(rootFolder, ctx);
                    noneContexts.remove(rootFolder);
                    break;
                case PARTIAL_NAMESPACE:
                    message = String.format(
                        "Unexpected validation type for root folder '%s'.",
                        ctx.getRootFolder()
                    );
                    LSClientLogger.getInstance().logError(message);
                    break;
                case NONE:
                    noneContexts.put(rootFolder, ctx);
                    break;
                default:
                    message = String.format(
                        "Unexpected validation type for root folder '%s'.",
                        ctx.getRootFolder()
                    );
                    LSClientLogger.getInstance().logError(message);
                    break;
            }

            // Mark file as handled.
            validateFiles.add(file);
        }

        // Remove all files that have already been added.
        mCurAfterDelaySavingFiles.removeAll(validateFiles);

        if (requestWorkspace != null) {
            // Validate project has been opened.
            if (requestWorkspace.didOpenWorkspace()) {
                // Perform partial where needed.
                final File cachedFile = requestWorkspace.getPartialBuildFileCache();

                // A partial build runs only when four things hold: a cached partial-build file
                // exists, it differs from the request file, it has no errors, and no full
                // workspace, project or namespace build is queued for this root. Entries in
                // noneContexts do not block it. requestFile is non-null here, because
                // requestWorkspace is only set when a request file exists.
                if ((cachedFile != null) && !requestFile.equals(cachedFile)
                    && !requestWorkspace.hasErrors(cachedFile)) {
                    // Get workspace root folder.
                    final File rootFolder = requestWorkspace.getRootFolder();

                    // Only validate specifically if a full workspace build is not being performed.
                    if (!fullWorkspaceContexts.containsKey(rootFolder)
                        && !fullProjectContexts.containsKey(rootFolder)
                        && !fullNamespaceContexts.containsKey(rootFolder)) {
                        // Perform partial build.
                        final BuildContext buildCtx = mValidationManager.getValidationForFile(
                            requestWorkspace,
                            ValidationManager.FileChangeType.CHANGE,
                            requestFile
                        );

                        // The partial build runs before validateWorkspaces, so it sees the state
                        // before any queued NONE validation for the same root.
                        validate(buildCtx, requestFile);
                    }
                }
            } else {
                final String message = String.format(
                    "Workspace has not been opened for root folder '%s'.",
                    requestWorkspace.getRootFolder()
                );
                LSClientLogger.getInstance().logInfoMessage(message);
            }
        }

        // Perform validation for all workspaces.
        validateWorkspaces(
            fullWorkspaceContexts,
            fullProjectContexts,
            fullNamespaceContexts,
            noneContexts
        );
    }

    /**
     * Gets the FileManager reference used for file versioning.
     *
     * @return The FileManager reference used for file versioning.
     */
    public FileManager getFileManager() {
        return mFileManager;
    }

    /**
     * Gets the workspace associated with the specified file.
     *
     * @param file File to search for.
     *
     * @return The workspace associated with the specified file, otherwise null.
     */
    public WorkspaceContext getWorkspace(final File file) {
        final String path = file.getAbsolutePath();

        // Source files are matched by membership in an initialized workspace's source list, not by
        // location, because one source file can belong to several workspaces.
        if (path.endsWith(".mc")) {
            // Find all matching workspaces.
            final List<WorkspaceContext> contexts = new ArrayList<>();

            for (final WorkspaceContext ctx : mWorkspaces.values()) {
                if (ctx.didInitializeWorkspace() && ctx.getAllWorkspaceSourceFiles().contains(file)) {
                    contexts.add(ctx);
                }
            }

            // Find best match.
            final int size = contexts.size();
            if (size > 0) {
                if (size == 1) {
                    // Only one workspace contains the source file.
                    final WorkspaceContext ctx = contexts.get(0);

                    LSClientLogger.getInstance().logInfoMessage(String.format(
                        "Found workspace with root folder '%s' for file '%s'.",
                        ctx.getRootFolder().getAbsolutePath(),
                        path
                    ));

                    return ctx;
                } else {
                    // Multiple workspaces could contain the source file. Cycle through all workspaces
                    // until finding one with the source file within its root directory.
                    for (final WorkspaceContext ctx : contexts) {
                        final String rootFolderPath = ctx.getRootFolder().getAbsolutePath();

                        if (Paths.get(path).startsWith(Paths.get(rootFolderPath))) {
                            LSClientLogger.getInstance().logInfoMessage(String.format(
                                "Found workspace with root folder '%s' for file '%s'.",
                                rootFolderPath,
                                path
                            ));

                            return ctx;
                        }
                    }
                }
            }
        } else if (mLanguageServerContext.getApiMir().equals(file)) {
            return mCurHierarchyWorkspace;
        }

        // Find the workspace that has a matching root path.
        for (final WorkspaceContext ctx : mWorkspaces.values()) {
            final String rootFolderPath = ctx.getRootFolder().getAbsolutePath();

            if (Paths.get(path).startsWith(Paths.get(rootFolderPath))) {
                LSClientLogger.getInstance().logInfoMessage(String.format(
                    "Found workspace with root folder '%s' for file '%s'.",
                    rootFolderPath,
                    path
                ));

                return ctx;
            }
        }

        LSClientLogger.getInstance().logError(String.format(
            "Unable to determine workspace for file '%s'.",
            path
        ));
        return null;
    }

    /**
     * Builds the project for the specified saved files.
     *
     * @param ctx Workspace context.
     * @param savedFiles Files saved to build.
     *
     * @return The result of the validation, false if the workspace is unopened.
     */
    public boolean buildProject(final WorkspaceContext ctx, final List<File> savedFiles) {
        // Validate project has been opened.
        if (!ctx.didOpenWorkspace()) {
            final String format = "Workspace unopened for root folder '%s'. "
                + "Unable to handle textDocument/prepareRename notification.";
            LSClientLogger.getInstance().logError(String.format(
                format,
                ctx.getRootFolder().getAbsolutePath()
            ));
            return false;
        }

        // Combine the validation types of all saved files.
        ValidationType validationType = ValidationType.NONE;

        for (final File file : savedFiles) {
            final BuildContext buildCtx =
                mValidationManager.getValidationForFile(ctx, ValidationManager.FileChangeType.SAVE, file);
            validationType = buildCtx.getValidationType().getInclusiveBuildType(validationType);
        }

        return mProjectManager.validate(validationType, ctx, mFileManager);
    }

    /**
     * Deletes workspace with the specified root directory.
     *
     * @param file Workspace root directory.
     */
    private void deleteWorkspace(final File file) {
        mWorkspaces.remove(file);
    }

    /**
     * Performs validation of a single workspace.
     *
     * @param buildCtx Combined build type and workspace context.
     */
    private void validate(final BuildContext buildCtx) {
        validate(buildCtx, null);
    }

    /**
     * Performs validation of a single workspace for a source file.
     *
     * @param buildCtx Combined build type and workspace context.
     * @param sourceFile File in workspace to validate, or null.
     */
    private void validate(final BuildContext buildCtx, final File sourceFile) {
        // Perform validation.
        final WorkspaceContext workspace = buildCtx.getWorkspaceContext();
        // No text is passed, so ProjectManager validates the file as it is currently held, not new
        // editor content.
        mProjectManager.validate(buildCtx.getValidationType(), workspace, mFileManager, sourceFile, null);

        // Remove any files no longer being used by any workspace.
        removeUnusedFiles(workspace.getRemovedFiles());
    }

    /**
     * Performs validation of multiple workspaces.
     *
     * @param fullWorkspaceContexts Workspaces requiring a full build.
     * @param fullProjectContexts Workspaces requiring a full project build.
     * @param fullNamespaceContexts Workspaces requiring a full namespace build.
     * @param noneContexts Workspaces requring no build.
     */
    private void validateWorkspaces(
        final Map<File, WorkspaceContext> fullWorkspaceContexts,
        final Map<File, WorkspaceContext> fullProjectContexts,
        final Map<File, WorkspaceContext> fullNamespaceContexts,
        final Map<File, WorkspaceContext> noneContexts)
    {
        // Perform full validation where needed.
        for (final Entry<File, WorkspaceContext> e : fullWorkspaceContexts.entrySet()) {
            // The order is workspace, then project, then namespace, then none. A root present in
            // several maps is validated once per map.
            final WorkspaceContext ctx = e.getValue();

            // Validate project has been opened.
            if (ctx.didOpenWorkspace()) {
                // Perform validation.
                mProjectManager.validate(ValidationType.FULL_WORKSPACE, ctx, mFileManager);

                // Remove any files no longer being used by any workspace.
                removeUnusedFiles(ctx.getRemovedFiles());
            } else {
                final String message = String.format(
                    "Workspace has not been opened for root folder '%s'.",
                    ctx.getRootFolder()
                );
                LSClientLogger.getInstance().logInfoMessage(message);
            }
        }

        // A workspace that is not yet initialized has no state for a project-level build, so it
        // falls back to a full workspace build.
        for (final Entry<File, WorkspaceContext> e : fullProjectContexts.entrySet()) {
            final WorkspaceContext ctx = e.getValue();

            // Validate project has been opened.
            if (ctx.didOpenWorkspace()) {
                // Perform validation.
                if (ctx.didInitializeWorkspace()) {
                    mProjectManager.validate(ValidationType.FULL_PROJECT, ctx, mFileManager);
                } else {
                    mProjectManager.validate(ValidationType.FULL_WORKSPACE, ctx, mFileManager);
                }

                // Remove any files no longer being used by any workspace.
                removeUnusedFiles(ctx.getRemovedFiles());
            } else {
                final String message = String.format(
                    "Workspace has not been opened for root folder '%s'.",
                    ctx.getRootFolder()
                );
                LSClientLogger.getInstance().logInfoMessage(message);
            }
        }

        // As with project builds, an uninitialized workspace gets a full workspace build instead
        // of a namespace build.
        for (final Entry<File, WorkspaceContext> e : fullNamespaceContexts.entrySet()) {
            final WorkspaceContext ctx = e.getValue();

            // Validate project has been opened.
            if (ctx.didOpenWorkspace()) {
                // Perform validation.
                if (ctx.didInitializeWorkspace()) {
                    mProjectManager.validate(ValidationType.FULL_NAMESPACE, ctx, mFileManager);
                } else {
                    mProjectManager.validate(ValidationType.FULL_WORKSPACE, ctx, mFileManager);
                }

                // Remove any files no longer being used by any workspace.
                removeUnusedFiles(ctx.getRemovedFiles());
            } else {
                final String message = String.format(
                    "Workspace has not been opened for root folder '%s'.",
                    ctx.getRootFolder()
                );
                LSClientLogger.getInstance().logInfoMessage(message);
            }
        }

        // NONE validation does not release removed files, unlike the other three build types.
        for (final Entry<File, WorkspaceContext> e : noneContexts.entrySet()) {
            final WorkspaceContext ctx = e.getValue();

            // Validate project has been opened.
            if (ctx.didOpenWorkspace()) {
                // Perform validation.
                mProjectManager.validate(ValidationType.NONE, ctx, mFileManager);
            } else {
                final String message = String.format(
                    "Workspace has not been opened for root folder '%s'.",
                    ctx.getRootFolder()
                );
                LSClientLogger.getInstance().logInfoMessage(message);
            }
        }
    }

    /**
     * Remove all unused files by caching files that are still being used by another workspace.
     *
     * @param removedFiles Set of removed files.
     */
    private void removeUnusedFiles(final Set<File> removedFiles) {
        // Verify files need to be removed.
        if (removedFiles.isEmpty()) {
            return;
        }

        // Remove files that are still in use from a different workspace.
        for (final WorkspaceContext curCtx : mWorkspaces.values()) {
            // Remove files found in current workspace.
            removedFiles.removeAll(curCtx.getAllWorkspaceFiles());

            // Verify files need to be removed.
            if (removedFiles.isEmpty()) {
                return;
            }
        }

        // Remove all context and data for remaining files.
        for (final File file : removedFiles) {
            // Remove file context.
            if (mFileManager.removeContextForFile(file)) {
                final String message = String.format(
                    "Removed unused file '%s'.",
                    file.getAbsolutePath()
                );
                LSClientLogger.getInstance().logInfoMessage(message);
            }
        }

        // The passed set is modified by this method and is always empty on return: either it was
        // empty, it was emptied by removeAll, or it is cleared here.
        removedFiles.clear();
    }
}
