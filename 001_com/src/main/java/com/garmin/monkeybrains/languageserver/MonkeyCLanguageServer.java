package com.garmin.monkeybrains.languageserver;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsPublisher;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceManager;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CallHierarchyRegistrationOptions;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.CompletionRegistrationOptions;
import org.eclipse.lsp4j.ConfigurationItem;
import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.DeclarationRegistrationOptions;
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions;
import org.eclipse.lsp4j.DocumentFilter;
import org.eclipse.lsp4j.FileSystemWatcher;
import org.eclipse.lsp4j.FoldingRangeProviderOptions;
import org.eclipse.lsp4j.ImplementationRegistrationOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.Registration;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.RenameOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.SignatureHelpOptions;
import org.eclipse.lsp4j.SignatureHelpRegistrationOptions;
import org.eclipse.lsp4j.TextDocumentChangeRegistrationOptions;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentRegistrationOptions;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.TypeDefinitionRegistrationOptions;
import org.eclipse.lsp4j.TypeHierarchyRegistrationOptions;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceFoldersOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolOptions;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Implementation of a language server for Monkey C projects.
 *
 * It also exposes the Monkey C custom service to the client.
 */
public class MonkeyCLanguageServer implements LanguageServer, LanguageClientAware
{
	private final TextDocumentService mTextDocumentService;
	private final WorkspaceService mWorkspaceService;
	private final CustomService mCustomService;
	private final PrintStream mErrorStream;

	/**
	 * The language server protocol client
	 */
	private LanguageClient mClient;

	/**
	 * Language server context object, which holds on to frequently used data
	 */
	private LSContext mLanguageServerContext;

	/**
	 * Keeps track of each opened workspace
	 */
	private WorkspaceManager mWorkspaceManager;

	/**
	 * Value used when exiting. 0 if shutdown is called prior to exit.
	 */
	private int mExitCode;

	/**
	 * Path specifications used for registration capabilities on project file
	 * changes.
	 */
	private static final String[] PATTERN_PROJECT_FILES = { "**/*.{mc,mcgen,jungle,mss,xml}", "**/resources*/**" };
	/**
	 * api.mir is included so hierarchy requests are also accepted from the SDK API file.
	 */
	private static final String[] PATTERN_TYPE_HIERARCHY_FILES = { "**/*.{mc,mcgen}", "**/api.mir" };
	private static final String PATTERN_MONKEYC_FILES = "**/*.{mc,mcgen}";
	private static final String PATTERN_CIQ_FILES = "**/*.{mc,mcgen,mss,jungle}";
	


	/**
	 * Language Service Constructor
	 * 
	 * @param outStream
	 *            -> Provides access to the standard output stream
	 * @param errorStream
	 *            -> Provides access to the standard error stream
	 */
	public MonkeyCLanguageServer(PrintStream outStream, PrintStream errorStream)
	{
		// Register various services used by the language server
		mTextDocumentService = new MonkeyCTextDocumentService(this);
		// The services receive this before mErrorStream and the other fields are set, so they must
		// not call back into the server while they are being constructed.
		mWorkspaceService = new MonkeyCWorkspaceService(this);
		mCustomService = new MonkeyCCustomService(this);
		mErrorStream = errorStream;

		mClient = null;

		// This stays 1 unless shutdown runs first, so an exit without a prior shutdown request
		// ends the process with status 1.
		mExitCode = 1;
	}

	/**
	 * Loads the supplementary files used by the language server from the current SDK,
	 * along with the permission manager and the device manager.
	 * 
	 * @return true if the supplementary files were successfully loaded without error. false otherwise.
	 */
	public boolean load()
	{
		// Any exception thrown while loading, including runtime ones, is reported on the error
		// stream and turned into a false return.
		try
		{
			// Read the SDK path
			File sdkPath = LSUtils.getSdkPath(mClient);
			if (sdkPath == null || !sdkPath.exists() || !sdkPath.isDirectory())
			{
				mErrorStream.println("Unable to determine the current SDK. Use the SDK Manager to set the current SDK.");
				return false;
			}

			// With an SDK at "/sdk" this yields "/sdk/bin", the folder from which all later SDK
			// files are read.
			File sdkBinPath = new File (sdkPath.getAbsolutePath() + File.separator + "bin");
			
			// Read the SDK version
			ConnectIQVersion sdkVersion = LSUtils.getSdkVersion(sdkBinPath);
			if (sdkVersion == null)
			{
				mErrorStream.println("Unable to load the SDK version from compilerInfo.xml file in the current SDK bin folder.");
				return false;
			}

			// Read the api.db file
			ApiDb apiDb = LSUtils.getApiDb(sdkBinPath);
			if (apiDb == null)
			{
				mErrorStream.println("Unable to load the api.db from the current SDK bin folder.");
				return false;
			}
			
			// Read the api.debug.xml debug file
			DebugXml apiDebugXml = LSUtils.getApiDebugXml(sdkBinPath);
			if (apiDebugXml == null)
			{
				mErrorStream.println("Unable to load the api.debug.xml from the current SDK bin folder.");
				return false;
			}

			// Read the api.mir file
			File apiMir = LSUtils.getApiMir(sdkBinPath);
			if (!apiMir.exists())
			{
				mErrorStream.println("Unable to load the api.mir from the current SDK bin folder.");
				return false;
			}

			// Load the permission manager
			PermissionManager permissionManager = LSUtils.loadPermissionManager(sdkBinPath);
			if (permissionManager == null)
			{
				mErrorStream.println("Unable to load the permission manager from the current SDK bin folder.");
				return false;
			}

			// Load the device manager
			DeviceManager deviceManager = LSUtils.loadDeviceManager(null);
			if (deviceManager == null)
			{
				mErrorStream.println("Unable to load the device manager.");
				return false;
			}

			// If we've successfully loaded the required files, lets build from the api.mir as well
			synchronized (this)
			{
				// Create the language server lsContext that stores frequently used variables
				mLanguageServerContext = new LSContext(sdkBinPath, apiDb, apiDebugXml, apiMir,
						sdkVersion, deviceManager, permissionManager);

				// We'll need the api namespace and builder for each workspace, so lets verify they're built
				if (mLanguageServerContext.getApiNamespace() == null
						|| mLanguageServerContext.getApiNamespaceBuilder() == null)
				{
					String msg = String.format("Unable to build API namespace using '%s'.", apiMir.getAbsolutePath());
					mErrorStream.println(msg);
					return false;
				}
			}
		}
		catch (Exception ex)
		{
			// getMessage() may return null, which String.format prints as "null".
			mErrorStream.println(String.format("Failed to load SDK supplementary files: %s.", ex.getMessage()));
			return false;
		}

		return true;
	}

	/**
	 * Connect the client to the language server. This method is called first
	 * before initialize is called. Sets up the LSClientLogger and
	 * DiagnosticsPublisher to facilitate outputting messages to the user, and
	 * publishing diagnostics for workspaces.
	 * 
	 * @param client
	 *            The handle to client that created the server
	 */
	@Override
	public void connect(LanguageClient client)
	{
		// Set up output and diagnostics for the client
		mClient = client;
		LSClientLogger.getInstance().initialize(mClient);
		DiagnosticsPublisher.getInstance().initialize(mClient);
	}

	/**
	 * Initialize the language server by parsing passed along InitializeParams.
	 * Specifically, it will create the workspaces and initialize the
	 * mLanguageServerContext with compiler settings. It will also determine the
	 * client support to fashion server capabilities.
	 * 
	 * @param initParams
	 *            Variety of information possibly provided by the client
	 * @return CompleteableFuture to allow for asynchronous return of
	 *         InitializeResult
	 */
	@Override
	public CompletableFuture<InitializeResult> initialize(final InitializeParams initParams)
	{
		// Capabilities of the client
		ClientCapabilities clientCapabilities = initParams.getCapabilities();
		// A missing block is read as an empty one, so none of its capabilities is dynamic.
		TextDocumentClientCapabilities textDocClientCapabilities = clientCapabilities.getTextDocument() != null ? clientCapabilities.getTextDocument() : new TextDocumentClientCapabilities();
		WorkspaceClientCapabilities workspaceClientCapabilities = clientCapabilities.getWorkspace() != null ? clientCapabilities.getWorkspace() : new WorkspaceClientCapabilities();

		// Read the initialization options sent by client
		LSClientUtils.InitializationOptions initOptions = LSClientUtils.getSettings(initParams.getInitializationOptions());
		DiagnosticsPublisher.getInstance().setPublishWarnings(initOptions.publishWarnings());
		LSClientLogger.getInstance().setTypeCheckMsgDisplayed(initOptions.getTypeCheckMsgDisplayed());
		List<WorkspaceSettingsParams> workspaceSettings = initOptions.getWorkspaceSettings();

		// Set the compiler options
		mLanguageServerContext.setCompilerOptions(initOptions.getCompilerOptions());

		// Create the workspace manager and workspace
		mWorkspaceManager = new WorkspaceManager(mLanguageServerContext);
		// With no workspace settings no workspace is created, but initialize still completes and
		// returns capabilities.
		if (workspaceSettings == null)
		{
			LSClientLogger.getInstance().logError("Error getting initialization options from client.");
		}
		else
		{
			for (WorkspaceSettingsParams wsSettingsParams : workspaceSettings)
			{
				// Null entries are skipped one at a time, and the remaining entries still get
				// workspaces.
				if (wsSettingsParams != null)
				{
					// Create the workspace
					mWorkspaceManager.createWorkspace(wsSettingsParams);
				}
				else
				{
					LSClientLogger.getInstance().logInfoMessage("Could not create workspace from client initialization options.");
				}
			}
		}

		// Set the trace value for logger
		String initialTraceValue = initParams.getTrace();
		// With no trace value the logger keeps its current setting.
		if (initialTraceValue != null)
		{
			LSClientLogger.getInstance().setTraceValue(initialTraceValue);
		}

		// Create the object to affirm the server capabilities to client
		ServerCapabilities serverCapabilities = new ServerCapabilities();
		// registerDynamicCapabilities later writes the workspace folder options into this object
		// without a null check, so it must be created here.
		serverCapabilities.setWorkspace(new WorkspaceServerCapabilities());
		// Register for file events if the client does not support dynamic registration
		if (!LSClientUtils.isDynamicTextDocumentSyncSupported(textDocClientCapabilities))
		{
			// Sync the full document contents on every change
			TextDocumentSyncOptions syncOptions = new TextDocumentSyncOptions();
			syncOptions.setChange(TextDocumentSyncKind.Full);
			syncOptions.setOpenClose(true);
			syncOptions.setSave(true);
			syncOptions.setWillSave(true);
			serverCapabilities.setTextDocumentSync(syncOptions);
		}

		if (!LSClientUtils.isDynamicFoldingRangeRegistrationSupported(textDocClientCapabilities))
		{
			 // Enable collapsing Monkey C file sections
			serverCapabilities.setFoldingRangeProvider(true);
		}
		
		if (!LSClientUtils.isDynamicHoverRegistrationSupported(textDocClientCapabilities))
		{
			// Enable IntelliSense rollover for Monkey C files
			serverCapabilities.setHoverProvider(true);
		}
		
		if (!LSClientUtils.isDynamicDeclarationRegistrationSupported(textDocClientCapabilities))
		{
			// Enable go to declaration of a symbol
			serverCapabilities.setDeclarationProvider(true);
		}
		
		if (!LSClientUtils.isDynamicDefinitionRegistrationSupported(textDocClientCapabilities))
		{
			// Enable go to definition of a symbol
			serverCapabilities.setDefinitionProvider(true);
		}
		
		if (!LSClientUtils.isDynamicImplementationRegistrationSupported(textDocClientCapabilities))
		{
			// Enable go to implementation of a definition
			serverCapabilities.setImplementationProvider(true);
		}
		
		if (!LSClientUtils.isDynamicTypeDefinitionRegistrationSupported(textDocClientCapabilities))
		{
			// Enable go to type definition
			serverCapabilities.setTypeDefinitionProvider(true);
		}

		if (!LSClientUtils.isDynamicReferencesRegistrationSupported(textDocClientCapabilities))
		{
			// Enables the languageclient to find every reference to a symbol
			serverCapabilities.setReferencesProvider(true);
		}
		
		if (!LSClientUtils.isDynamicTypeHierarchyRegistrationSupported(textDocClientCapabilities))
		{
			 // Enable the type hierarchy
			serverCapabilities.setTypeHierarchyProvider(true);
		}

		if (!LSClientUtils.isDynamicDocumentHighlightRegistrationSupported(textDocClientCapabilities))
		{
			 // For use in highlighting symbols in file
			serverCapabilities.setDocumentHighlightProvider(true);
		}

		if (!LSClientUtils.isDynamicDocumentSymbolRegistrationSupported(textDocClientCapabilities))
		{
			// Register the symbol provider
			serverCapabilities.setDocumentSymbolProvider(true);
		}

		if (!LSClientUtils.isDynamicCodeCompletionRegistrationSupported(textDocClientCapabilities))
		{
			// Register the auto completion provider
			List<String> triggerCharacters = Arrays.asList(".", ":", "(", ";", ",", "=", "@");
			// False means no completionItem/resolve support is advertised.
			CompletionOptions options = new CompletionOptions(false, triggerCharacters);
			serverCapabilities.setCompletionProvider(options);
		}
		
		if (!LSClientUtils.isDynamicRenamingRegistrationSupported(textDocClientCapabilities))
		{
			// Register renaming
			serverCapabilities.setRenameProvider(new RenameOptions(true));
		}

		if (!LSClientUtils.isDynamicCallHierarchyRegistrationSupported(textDocClientCapabilities))
		{
			// Enable the call hierarchy
			serverCapabilities.setCallHierarchyProvider(true);
		}
		
		if (!LSClientUtils.isDynamicWorkspaceSymbolsRegistrationSupported(workspaceClientCapabilities))
		{
			// Enable symbol search across the workspace
			serverCapabilities.setWorkspaceSymbolProvider(true);
		}

		if (!LSClientUtils.isDynamicSignatureHelpRegistrationSupported(textDocClientCapabilities))
		{
			// Enable signature help
			List<String> triggerCharacters = Arrays.asList("(", ",");
			SignatureHelpOptions options = new SignatureHelpOptions(triggerCharacters);
			serverCapabilities.setSignatureHelpProvider(options);
		}

		// Store the capabilities (both the client's and the server's)
		mLanguageServerContext.setClientCapabilities(clientCapabilities);
		mLanguageServerContext.setServerCapabilities(serverCapabilities);

		// Complete the task with the InitializeResult
		return CompletableFuture.supplyAsync(() -> new InitializeResult(serverCapabilities));
	}

	/**
	 * Called to let the server know that the client has received the
	 * initialize result. Registers the dynamic capabilities and file watchers.
	 */
	@Override
	public void initialized(InitializedParams params)
	{
		// Tell the client what section we intend to use for configuration, so that
		// we can later get updates.
		ConfigurationItem configItem = new ConfigurationItem();
		configItem.setSection("monkeyC");
		// The reply to this configuration request is discarded.
		mClient.configuration(new ConfigurationParams(Collections.singletonList(configItem)));

		// Dynamic registration is sent only here, after the client has the initialize result. It
		// reads the capabilities that initialize stored in the context.
		registerDynamicCapabilities();
		
		// Start monitoring project files for changes
		startListeningForFileChanges();
	}

	/**
	 * Called by the client prior to exit. Sets the exit code to 0.
	 */
	@Override
	public CompletableFuture<Object> shutdown()
	{
		mExitCode = 0;
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Called by the client after sending the shutdown request. Terminates the
	 * JVM with the current exit code.
	 */
	@Override
	public void exit()
	{
		// This ends the whole JVM, not just this server, with status 0 after shutdown or 1
		// otherwise.
		System.exit(mExitCode);
	}

	/**
	 * Used for notifications from the client that are tied to monkey c files.
	 * The text document service implementation can be found in the
	 * MonkeyCTextDocumentService class.
	 */
	@Override
	public TextDocumentService getTextDocumentService()
	{
		return mTextDocumentService;
	}

	/**
	 * Used for general notifications from the client that are tied to the
	 * workspace as a whole (folder structure, file changes). The workspace
	 * service implementation can be found in the MonkeyCWorkspaceService class.
	 */
	@Override
	public WorkspaceService getWorkspaceService()
	{
		return mWorkspaceService;
	}

	/**
	 * Used for custom notifications from the client.
	 */
	@JsonDelegate
	public CustomService getCustomService()
	{
		return mCustomService;
	}

	/** 
	 * Returns the WorkspaceManager for this language server instance.
	 */
	public WorkspaceManager getWorkspaceManager()
	{
		return mWorkspaceManager;
	}
	
	/**
	 * Called by the client to change the logging level
	 */
	@Override
	public void setTrace(SetTraceParams params)
	{
		LSClientLogger.getInstance().setTraceValue(params.getValue());
	}

	/**
	 * Asks the client to save the files under the given folder
	 * @param rootFolder
	 *	Folder whose files should be saved
	 * @return 
	 *	Future of the client request, or null if the client is not an Endpoint
	 */
	public CompletableFuture<?> saveWorkspaceFiles(File rootFolder)
	{
		// Only an Endpoint can send the custom request, so callers must handle a null return.
		if (mClient instanceof Endpoint)
		{
			// The folder is sent as its absolute path string.
			return ((Endpoint)mClient).request("custom/save", rootFolder.getAbsolutePath());
		}
		return null;
	}

	/**
	 * This is used to dynamically register the capabilities supported by the language server
	 * that were not already set statically during initialize.
	 */
	private void registerDynamicCapabilities()
	{
		ServerCapabilities serverCapabilities = mLanguageServerContext.getServerCapabilities();

		// initialize sets text sync statically only when the client lacks dynamic sync support.
		// Otherwise it is registered here.
		if (serverCapabilities.getTextDocumentSync() == null)
		{
			registerTextDocumentSyncOptions(serverCapabilities);
		}
		
		// Create a document filter for all CIQ files (".mc", ".mcgen", ".jungle" and ".mss")
		DocumentFilter ciqFilter = new DocumentFilter();
		ciqFilter.setPattern(PATTERN_CIQ_FILES);
		TextDocumentRegistrationOptions ciqFileRegistrationOpt = new TextDocumentRegistrationOptions(Collections.singletonList(ciqFilter));
		
		if (serverCapabilities.getFoldingRangeProvider() == null)
		{
			String id = registerCapability("textDocument/foldingRange", ciqFileRegistrationOpt);
			// The returned registration id is kept in the capability for folding, declaration,
			// implementation, type definition and type hierarchy. The other capabilities are
			// recorded as plain true.
			serverCapabilities.setFoldingRangeProvider(new FoldingRangeProviderOptions(id));
		}
			
		// Create a document filter for Monkey C files (".mc" and ".mcgen")
		DocumentFilter monkeyCFilter = new DocumentFilter();
		monkeyCFilter.setPattern(PATTERN_MONKEYC_FILES);
		TextDocumentRegistrationOptions monkeyCRegistrationOpt = new TextDocumentRegistrationOptions(Collections.singletonList(monkeyCFilter));
		
		if (serverCapabilities.getHoverProvider() == null)
		{
			registerCapability("textDocument/hover", monkeyCRegistrationOpt);
			serverCapabilities.setHoverProvider(true);
		}

		if (serverCapabilities.getDeclarationProvider() == null)
		{
			String id = registerCapability("textDocument/declaration", monkeyCRegistrationOpt);
			serverCapabilities.setDeclarationProvider(new DeclarationRegistrationOptions(id));
		}
			
		if (serverCapabilities.getDefinitionProvider() == null)
		{
			registerCapability("textDocument/definition", monkeyCRegistrationOpt);
			serverCapabilities.setDefinitionProvider(true);
		}

		if (serverCapabilities.getImplementationProvider() == null)
		{
			String id = registerCapability("textDocument/implementation", monkeyCRegistrationOpt);
			serverCapabilities.setImplementationProvider(new ImplementationRegistrationOptions(id));
		}
		
		if (serverCapabilities.getTypeDefinitionProvider() == null)
		{
			String id = registerCapability("textDocument/typeDefinition", monkeyCRegistrationOpt);
			serverCapabilities.setTypeDefinitionProvider(new TypeDefinitionRegistrationOptions(id));
		}

		if (serverCapabilities.getReferencesProvider() == null)
		{
			// References are registered for all CIQ files, including jungle and style sheets,
			// while hover, definition and the like cover Monkey C sources only.
			registerCapability("textDocument/references", ciqFileRegistrationOpt);
			serverCapabilities.setReferencesProvider(true);
		}
		
		// The type and call hierarchies also cover the api.mir file
		List<DocumentFilter> hierarchyFilters = new ArrayList<>();
		// These filters include api.mir, so type and call hierarchy requests are accepted from
		// that SDK file as well as from Monkey C sources.
		for (String filter : PATTERN_TYPE_HIERARCHY_FILES)
		{
			DocumentFilter df = new DocumentFilter();
			df.setPattern(filter);
			hierarchyFilters.add(df);
		}

		if (serverCapabilities.getTypeHierarchyProvider() == null)
		{
			// Register for type hierarchy
			TextDocumentRegistrationOptions typeHierarchyOptions = new TextDocumentRegistrationOptions(hierarchyFilters);
			String id = registerCapability("textDocument/prepareTypeHierarchy", typeHierarchyOptions);
			serverCapabilities.setTypeHierarchyProvider(new TypeHierarchyRegistrationOptions(id));
		}

		if (serverCapabilities.getDocumentHighlightProvider() == null)
		{
			registerCapability("textDocument/documentHighlight", monkeyCRegistrationOpt);
			serverCapabilities.setDocumentHighlightProvider(true);
		}

		if (serverCapabilities.getDocumentSymbolProvider() == null)
		{
			registerCapability("textDocument/documentSymbol", monkeyCRegistrationOpt);
			serverCapabilities.setDocumentSymbolProvider(true);
		}

		if (serverCapabilities.getCompletionProvider() == null)
		{
			registerCompletionProvider(serverCapabilities);
		}

		if (serverCapabilities.getWorkspaceSymbolProvider() == null)
		{
			registerCapability("workspace/symbol", new WorkspaceSymbolOptions(false));
			serverCapabilities.setWorkspaceSymbolProvider(true);
		}
		
		if (serverCapabilities.getSignatureHelpProvider() == null)
		{
			List<String> triggerCharacters = Arrays.asList("(", ",");
			serverCapabilities.setSignatureHelpProvider(new SignatureHelpOptions(triggerCharacters));
			// No document selector is set on these registration options.
			registerCapability("textDocument/signatureHelp", new SignatureHelpRegistrationOptions(triggerCharacters));
		}

		if (serverCapabilities.getRenameProvider() == null)
		{
			// True advertises prepareRename support, and the rename selector below covers all CIQ
			// files.
			RenameOptions renameOpts = new RenameOptions(true);
			renameOpts.setDocumentSelector(Collections.singletonList(ciqFilter));

			registerCapability("textDocument/rename", renameOpts);
			serverCapabilities.setRenameProvider(renameOpts);
		}
		
		if (serverCapabilities.getCallHierarchyProvider() == null)
		{
			// Register for call hierarchy
			CallHierarchyRegistrationOptions callHierarchyOpts = new CallHierarchyRegistrationOptions();
			callHierarchyOpts.setDocumentSelector(hierarchyFilters);
			
			registerCapability("textDocument/prepareCallHierarchy", callHierarchyOpts);
			serverCapabilities.setCallHierarchyProvider(callHierarchyOpts);
		}
		
		// This is registered on every call, whatever the client reported about dynamic
		// registration. The id becomes the workspace folder change-notification id.
		String id = registerCapability("workspace/didChangeWorkspaceFolders", null);
		WorkspaceFoldersOptions opt = new WorkspaceFoldersOptions();
		opt.setSupported(true);
		opt.setChangeNotifications(id);
		serverCapabilities.getWorkspace().setWorkspaceFolders(opt);
	}

	/**
	 * Uses the command /workspace/didChangeWatchedFiles/ to register
	 * watching of the project files.
	 */
	private void startListeningForFileChanges()
	{
		// Create the list of file system watchers for the file extensions
		List<FileSystemWatcher> watchers = new ArrayList<>();
		for (String filePattern : PATTERN_PROJECT_FILES)
		{
			FileSystemWatcher watcher = new FileSystemWatcher();
			watcher.setGlobPattern(filePattern);
			watchers.add(watcher);
		}

		// Use the watchers to set up the options and the command
		DidChangeWatchedFilesRegistrationOptions opts = new DidChangeWatchedFilesRegistrationOptions(watchers);
		// This is always registered, whatever the client reported about dynamic registration.
		registerCapability("workspace/didChangeWatchedFiles", opts);
	}
	
	/**
	 * Creates and registers all the document change capabilities for Monkey C source files and resources.
	 */
	private void registerTextDocumentSyncOptions(ServerCapabilities serverCapabilities)
	{
		List<Registration> registrations = new ArrayList<>();

		// Register for changes to source when a document is changed
		TextDocumentChangeRegistrationOptions registrationOptions = new TextDocumentChangeRegistrationOptions();

		// Make the change recognized file types
		DocumentFilter monkeyCFilter = new DocumentFilter();
		// didChange covers only .mc, .mcgen, .mss and .jungle files. Open, save and close below
		// use the wider project patterns, which also include .xml files and resources folders.
		monkeyCFilter.setPattern(PATTERN_CIQ_FILES);
		registrationOptions.setDocumentSelector(Collections.singletonList(monkeyCFilter));

		// With full sync the client sends the entire document text on every change.
		registrationOptions.setSyncKind(TextDocumentSyncKind.Full);

		Registration didChangeRegistration = new Registration(UUID.randomUUID().toString(),
				"textDocument/didChange", registrationOptions);
		registrations.add(didChangeRegistration);

		// Create options for the rest of the capabilities supported by this language server
		String[] capabilities = {
				"textDocument/didOpen",
				"textDocument/willSave",
				"textDocument/didSave",
				"textDocument/didClose"
		};

		List<DocumentFilter> filters = new ArrayList<>();
		for (String filter : PATTERN_PROJECT_FILES)
		{
			DocumentFilter df = new DocumentFilter();
			df.setPattern(filter);
			filters.add(df);
		}

		// One options object is shared by all four registrations below.
		registrationOptions = new TextDocumentChangeRegistrationOptions();
		registrationOptions.setDocumentSelector(filters);
		registrationOptions.setSyncKind(TextDocumentSyncKind.Full);

		for (String capability: capabilities)
		{
			Registration registration = new Registration(UUID.randomUUID().toString(),
					capability, registrationOptions);
			registrations.add(registration);
		}

		// Make the call to the client
		RegistrationParams registrationParams = new RegistrationParams(registrations);
		mClient.registerCapability(registrationParams);
		
		// Add these to the server capabilities
		TextDocumentSyncOptions syncOptions = new TextDocumentSyncOptions();
		syncOptions.setChange(TextDocumentSyncKind.Full);
		syncOptions.setOpenClose(true);
		syncOptions.setSave(true);
		syncOptions.setWillSave(true);
		// Setting this marks text sync as provided, so the null check in
		// registerDynamicCapabilities skips it on a later call.
		serverCapabilities.setTextDocumentSync(syncOptions);
	}

	/**
	 * Register the completion provider for Monkey C, jungle and style sheet files
	 */
	private void registerCompletionProvider(ServerCapabilities serverCapabilities)
	{
		// Filter for the monkey files
		DocumentFilter filter = new DocumentFilter();
		filter.setPattern(PATTERN_MONKEYC_FILES);

		// Register a handler for Monkey
		List<String> monkeyCTriggers = Arrays.asList(".", ":");
		// Each file type gets its own registration under the same method, so trigger characters
		// differ per language. False means no completion resolve support is advertised.
		CompletionRegistrationOptions regOpts = new CompletionRegistrationOptions(monkeyCTriggers, false);
		regOpts.setDocumentSelector(Collections.singletonList(filter));
		registerCapability("textDocument/completion", regOpts);
		
		// Register for jungles
		List<String> jungleTriggers = Arrays.asList(".", "(", ";", ",", "=");
		filter = new DocumentFilter();
		filter.setPattern("**/*.jungle");
		regOpts = new CompletionRegistrationOptions(jungleTriggers, false);
		regOpts.setDocumentSelector(Collections.singletonList(filter));
		registerCapability("textDocument/completion", regOpts);

		// Register for style sheets
		List<String> mssTriggers = Arrays.asList(".", ":", "@");
		filter = new DocumentFilter();
		filter.setPattern("**/*.mss");
		regOpts = new CompletionRegistrationOptions(mssTriggers, false);
		regOpts.setDocumentSelector(Collections.singletonList(filter));
		registerCapability("textDocument/completion", regOpts);
		
		
		// Add to the server capabilities
		CompletionOptions provider = new CompletionOptions();
		// This is an empty options object, set only so the completion field is no longer null.
		serverCapabilities.setCompletionProvider(provider);
	}
	
	/**
	* Used to dynamically register capabilities.
	* @param capabilityName - capability to be registered
	* @param options        - options to be set
	* @return registration id
	*/
	private String registerCapability(String capabilityName, Object options)
	{
		// Each call gets a fresh random id. The registration request is sent without waiting for
		// the client's answer, so the id is returned before the client has accepted it.
		String id = UUID.randomUUID().toString();
		Registration registration = new Registration(id, capabilityName, options);
		List<Registration> registrations = Collections.singletonList(registration);
		// mClient must already have been set by connect.
		mClient.registerCapability(new RegistrationParams(registrations));

		return id;
	}
}
