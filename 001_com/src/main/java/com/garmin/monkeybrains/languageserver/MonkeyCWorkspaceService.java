/*
 * Routes LSP workspace requests and notifications from the client to the language server's
 * WorkspaceManager. The symbol request runs asynchronously through CompletableFuture.supplyAsync.
 * The two notifications first log the affected URIs to the client and then delegate synchronously.
 * Every access to the manager holds the language server object's monitor, so these calls run one
 * at a time with any other code that locks the same server object.
 */
package com.garmin.monkeybrains.languageserver;

import com.garmin.monkeybrains.languageserver.requests.ContextBuilder;
import com.garmin.monkeybrains.languageserver.requests.WorkspaceSymbolContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The WorkspaceService implementation for the MonkeyCLanguageServer.  This class handles
 * "workspace/" requests from the client, as well as workspace related notifications from the
 * client.
 */
public class MonkeyCWorkspaceService implements WorkspaceService {

	/**
	 * Supplies the WorkspaceManager and also serves as the lock that each method here takes before
	 * using that manager.
	 */
	private final MonkeyCLanguageServer mLanguageServer;

	/** For logging to client. */
	private final LSClientLogger mClientLogger;

	/**
	 * Constructor.
	 * 
	 * @param languageServer The language server with which this workspace service is associated.
	 */
	public MonkeyCWorkspaceService(MonkeyCLanguageServer languageServer) {
		mLanguageServer = languageServer;
		mClientLogger = LSClientLogger.getInstance();
	}

	@Override
	public CompletableFuture<Either<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>> symbol(WorkspaceSymbolParams params) {
		mClientLogger.logInfoMessage("Received workspace/symbol request.");

		// The lookup runs off the caller's thread, and the future always completes with the Right
		// (WorkspaceSymbol) form, never Left.
		CompletableFuture<Either<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>> future = CompletableFuture.supplyAsync(() -> {
			synchronized (mLanguageServer) {
				WorkspaceSymbolContext context = ContextBuilder.buildWorkspaceSymbolContext(mLanguageServer.getWorkspaceManager());
				if (context != null) {
					return Either.forRight(context.getWorkspaceSymbols());
				}
				// When no context can be built, an empty list is returned instead of null, so the
				// client still gets a valid empty result.
				return Either.forRight(new ArrayList<>());
			}
		});
		return future;
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		// Builds a bracketed list: two events give " [\n  'a',\n  'b'\n ]", and no events give "
		// [\n ]".
		StringBuilder uris = new StringBuilder();
		uris.append(" [");
		boolean first = true;
		for (FileEvent event : params.getChanges()) {
			if (first) {
				first = false;
				uris.append("\n");
			} else {
				uris.append(",\n");
			}
			uris.append(String.format("  '%s'", event.getUri()));
		}
		uris.append("\n ]");
		String message = String.format("Received workspace/didChangeWatchedFiles notification for URIs:%n%s", uris.toString());
		mClientLogger.logInfoMessage(message);

		// The manager is fetched and updated under the same monitor that symbol() holds, so a
		// change never interleaves with a symbol lookup.
		synchronized (mLanguageServer) {
			WorkspaceManager manager = mLanguageServer.getWorkspaceManager();
			manager.didChangeWatchedFiles(params);
		}
	}

	@Override
	public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
		StringBuilder uris = new StringBuilder();
		uris.append(" [");
		boolean first = true;
		for (WorkspaceFolder folder : params.getEvent().getAdded()) {
			if (first) {
				first = false;
				uris.append("\n");
			} else {
				uris.append(",\n");
			}
			uris.append(String.format("  '%s'", folder.getUri()));
		}
		// Removed folders continue the same list after the added ones because they share the first
		// flag, so the log does not tell added folders from removed ones.
		for (WorkspaceFolder folder : params.getEvent().getRemoved()) {
			if (first) {
				first = false;
				uris.append("\n");
			} else {
				uris.append(",\n");
			}
			uris.append(String.format("  '%s'", folder.getUri()));
		}
		uris.append("\n ]");
		String message = String.format("Received workspace/didChangeWorkspaceFolders notification for URIs:%n%s", uris.toString());
		mClientLogger.logInfoMessage(message);

		synchronized (mLanguageServer) {
			WorkspaceManager manager = mLanguageServer.getWorkspaceManager();
			manager.didChangeWorkspaceFolders(params);
		}
	}
}
