/*
 * Runs the language server as a separate Java process and drives it through its stdin and stdout
 * with an LSP client, as an editor does. startServer builds a temporary SDK, writes the
 * SDK-location file into a fresh home folder, launches LSLauncher and binds a Client to the
 * process streams. The SDK is made from classpath resources, device files from the stubs folder,
 * and an API compiled by a separate ApiBuildEntry process. Tests send initialize before anything
 * else and read published diagnostics from the Client's queue through nextFor. The After hook
 * destroys the process recorded in mServer.
 */
package com.garmin.monkeybrains.languageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LSLauncherTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Process of the latest startServer call; stopServer destroys it after each test, and the
	 * session test waits on it for a clean exit.
	 */
	private Process mServer;

	private static final String SOURCE = "using Toybox.Application;\n\n"
			+ "class Counter {\n    var mCount = 0;\n\n"
			+ "    //! Adds n to the count.\n    function add(n) {\n        mCount += n;\n        return mCount;\n    }\n}\n\n"
			+ "class App extends Application.AppBase {\n    function initialize() {\n        AppBase.initialize();\n    }\n\n"
			+ "    function getInitialView() {\n        var counter = new Counter();\n        counter.add(missing);\n        return [];\n    }\n}\n";

	/** Collects what the server publishes and answers its requests as an editor does. */
	private static class Client implements LanguageClient {
		/**
		 * Filled on the JSON-RPC listener thread and drained on the test thread, so the blocking
		 * queue hands diagnostics safely between them.
		 */
		final BlockingQueue<PublishDiagnosticsParams> mDiagnostics = new LinkedBlockingQueue<>();

		public void publishDiagnostics(PublishDiagnosticsParams params) {
			mDiagnostics.add(params);
		}

		public CompletableFuture<Void> registerCapability(RegistrationParams params) {
			return CompletableFuture.completedFuture(null);
		}

		/**
		 * Answers a configuration request with a one-element list holding null, whatever items
		 * were asked for.
		 */
		public CompletableFuture<List<Object>> configuration(ConfigurationParams params) {
			return CompletableFuture.completedFuture(Collections.singletonList(null));
		}

		public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
			return CompletableFuture.completedFuture(null);
		}

		public void notifyProgress(ProgressParams params) {
		}

		public void telemetryEvent(Object object) {
		}

		public void showMessage(MessageParams params) {
		}

		public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
			return CompletableFuture.completedFuture(null);
		}

		public void logMessage(MessageParams params) {
		}

		/**
		 * Skips diagnostics for other URIs by suffix match, e.g. "App.mc" or the project folder
		 * "app/"; returns null after 60 seconds without a match, so a caller's size() then throws
		 * instead of hanging.
		 */
		List<Diagnostic> nextFor(String fileName) throws InterruptedException {
			while (true) {
				PublishDiagnosticsParams params = mDiagnostics.poll(60, TimeUnit.SECONDS);
				if (params == null || params.getUri().endsWith(fileName)) {
					return params == null ? null : params.getDiagnostics();
				}
			}
		}
	}

	/**
	 * An editor session on a small project through the server's stdin and stdout: an error is
	 * published at its line and goes once fixed; completion after "Toybox." and after a local
	 * object's "." and in the jungle file, and after "@Strings." in a style sheet; signature help; hover,
	 * definition, document symbols; shutdown and exit.
	 */
	@Test
	public void servesAnEditorSession() throws Exception {
		File project = mTemp.newFolder("app");
		// The manifest lists only the standin product.
		FileUtils.writeStringToFile(new File(project, "manifest.xml"), "<iq:manifest version=\"3\" xmlns:iq=\"http://www.garmin.com/xml/connectiq\">"
				+ "<iq:application id=\"5e1a3b7c9d2f4a6b8c0d1e2f3a4b5c6d\" type=\"watch-app\" name=\"App\" entry=\"App\" minApiLevel=\"3.0.0\">"
				+ "<iq:products><iq:product id=\"standin\"/></iq:products></iq:application></iq:manifest>", StandardCharsets.UTF_8);
		File jungle = new File(project, "monkey.jungle");
		FileUtils.writeStringToFile(jungle, "project.manifest = manifest.xml\n", StandardCharsets.UTF_8);
		File source = new File(project, "source/App.mc");
		FileUtils.writeStringToFile(source, SOURCE, StandardCharsets.UTF_8);
		// Defines the Title string that the style sheet uses and that completion after @Strings.
		// is expected to offer.
		FileUtils.writeStringToFile(new File(project, "resources/strings.xml"), "<strings><string id=\"Title\">Title</string></strings>", StandardCharsets.UTF_8);
		File styles = new File(project, "resources/styles.mss");
		FileUtils.writeStringToFile(styles, "title {\n    text: @Strings.Title;\n}\n", StandardCharsets.UTF_8);

		Client client = new Client();
		LanguageServer server = startServer(client);

		InitializeParams init = new InitializeParams();
		String dynamic = "{\"dynamicRegistration\": true}";
		// The capabilities are written as JSON and parsed by Gson into ClientCapabilities, with
		// dynamicRegistration true for each listed feature; the closing braces of textDocument and
		// of the root object are appended when it is parsed.
		StringBuilder capabilities = new StringBuilder("{\"workspace\": {\"symbol\": " + dynamic + ", \"fileOperations\": " + dynamic + "}, \"textDocument\": {"
				+ "\"foldingRange\": {\"dynamicRegistration\": true, \"lineFoldingOnly\": true}, "
				+ "\"signatureHelp\": {\"dynamicRegistration\": true, \"contextSupport\": true}");
		for (String feature : new String[] { "synchronization", "hover", "declaration", "definition", "implementation", "typeDefinition", "references",
				"typeHierarchy", "documentHighlight", "documentSymbol", "completion", "rename", "callHierarchy" }) {
			capabilities.append(", \"" + feature + "\": " + dynamic);
		}
		init.setCapabilities(new Gson().fromJson(capabilities + "}}", ClientCapabilities.class));
		// Warnings off, no compiler options, and one workspace whose path and jungle file point at
		// the project.
		init.setInitializationOptions(Map.of("publishWarnings", false, "compilerOptions", "", "typeCheckMsgDisplayed", false,
				"workspaceSettings", List.of(Map.of("path", project.getPath(), "jungleFiles", List.of(jungle.getPath())))));
		// initialize has to be answered before initialized and before any document notification.
		server.initialize(init).get(60, TimeUnit.SECONDS);
		server.initialized(new InitializedParams());

		String uri = source.toURI().toString();
		// Opening version 1 starts a compile whose diagnostics arrive asynchronously; nextFor
		// waits for those of App.mc.
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "monkeyc", 1, SOURCE)));
		List<Diagnostic> diagnostics = client.nextFor("App.mc");
		assertEquals(1, diagnostics.size());
		assertEquals(19, diagnostics.get(0).getRange().getStart().getLine());
		assertTrue(diagnostics.get(0).getMessage(), diagnostics.get(0).getMessage().contains("missing"));

		String fixed = SOURCE.replace("missing", "1");
		// Each change carries the full text and a version one above the last; with missing
		// replaced by 1, App.mc is expected to get an empty diagnostics list.
		change(server, uri, 2, fixed);
		assertEquals(Collections.emptyList(), client.nextFor("App.mc"));

		change(server, uri, 3, fixed.replace("        return [];", "        Toybox.\n        return [];"));
		assertTrue(labels(server, uri, 20, 15).contains("Application"));
		change(server, uri, 4, fixed.replace("        return [];", "        counter.\n        return [];"));
		assertTrue(labels(server, uri, 20, 16).contains("add"));

		// Cursor at column 8 on a blank indented line, with no object before it; labels still
		// sends a "." trigger context here, and the keyword return is expected among the items.
		change(server, uri, 5, fixed.replace("        return [];", "        \n        return [];"));
		assertTrue(labels(server, uri, 20, 8).contains("return"));

		// Restores the text whose lines match SOURCE, so the positions below refer to
		// counter.add(1).
		change(server, uri, 6, fixed);
		TextDocumentIdentifier document = new TextDocumentIdentifier(uri);
		// counter spans columns 8 to 14 and the dot is at 15, so column 17 falls inside add; the
		// hover is read as markup content, the right side of its Either.
		Hover hover = server.getTextDocumentService().hover(new HoverParams(document, new Position(19, 17))).get(60, TimeUnit.SECONDS);
		assertTrue(hover.getContents().getRight().getValue(), hover.getContents().getRight().getValue().contains("Adds n to the count."));
		List<? extends Location> definition = server.getTextDocumentService().definition(new DefinitionParams(document, new Position(19, 17)))
				.get(60, TimeUnit.SECONDS).getLeft();
		assertEquals(6, definition.get(0).getRange().getStart().getLine());
		List<String> symbols = new ArrayList<>();
		// Names are taken from either answer form, flat SymbolInformation or DocumentSymbol, and
		// containsAll lets extra symbols pass.
		for (Either<SymbolInformation, DocumentSymbol> symbol : server.getTextDocumentService()
				.documentSymbol(new DocumentSymbolParams(document)).get(60, TimeUnit.SECONDS)) {
			symbols.add(symbol.isLeft() ? symbol.getLeft().getName() : symbol.getRight().getName());
		}
		assertTrue(symbols.toString(), symbols.containsAll(List.of("Counter", "App", "add", "getInitialView")));
		// Column 20 is just after the opening parenthesis of add(1); help is asked once with an
		// Invoked context and once with none, and both must give add(n).
		SignatureHelpParams signature = new SignatureHelpParams(document, new Position(19, 20));
		signature.setContext(new SignatureHelpContext(SignatureHelpTriggerKind.Invoked, false));
		assertEquals("add(n)", server.getTextDocumentService().signatureHelp(signature).get(60, TimeUnit.SECONDS).getSignatures().get(0).getLabel());
		signature.setContext(null);
		assertEquals("add(n)", server.getTextDocumentService().signatureHelp(signature).get(60, TimeUnit.SECONDS).getSignatures().get(0).getLabel());

		String jungleUri = jungle.toURI().toString();
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(jungleUri, "jungle", 1, "project.manifest = manifest.xml\n")));
		change(server, jungleUri, 2, "project.manifest = manifest.xml\nproject.");
		assertTrue(labels(server, jungleUri, 1, 8).contains("manifest"));

		String stylesUri = styles.toURI().toString();
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(stylesUri, "mss", 1, "title {\n    text: @Strings.Title;\n}\n")));
		// In "    text: @Strings.;" the dot is at column 18, so column 19 follows it, where the
		// Title string id is expected.
		change(server, stylesUri, 2, "title {\n    text: @Strings.;\n}\n");
		assertTrue(labels(server, stylesUri, 1, 19).contains("Title"));

		// shutdown must be answered before exit is sent; the process must then end within 60
		// seconds with status 0.
		server.shutdown().get(60, TimeUnit.SECONDS);
		server.exit();
		assertTrue(mServer.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, mServer.exitValue());
	}

	/** A client that leaves out capability fields and blocks is initialized, its capabilities registered statically. */
	@Test
	public void initializesAClientWithFewCapabilities() throws Exception {
		LanguageServer server = startServer(new Client());
		InitializeParams init = new InitializeParams();
		init.setCapabilities(new Gson().fromJson("{\"textDocument\": {\"foldingRange\": {}}}", ClientCapabilities.class));
		// No initialization options are set and initialized is never sent; only the initialize
		// reply is checked.
		ServerCapabilities capabilities = server.initialize(init).get(60, TimeUnit.SECONDS).getCapabilities();
		// getLeft reads the Boolean side of each provider's Either, the form used when a provider
		// is declared without options.
		assertEquals(Boolean.TRUE, capabilities.getFoldingRangeProvider().getLeft());
		assertEquals(Boolean.TRUE, capabilities.getWorkspaceSymbolProvider().getLeft());
	}

	/** Compiler options that do not split into arguments are published as an error on the project. */
	@Test
	public void publishesCompilerOptionsThatDoNotParse() throws Exception {
		File project = mTemp.newFolder("app");
		// Copies the example app from the working directory, so this test also runs from the
		// project root.
		FileUtils.copyDirectory(new File("examples/monkeyc/app"), project);
		Client client = new Client();
		LanguageServer server = startServer(client);
		InitializeParams init = new InitializeParams();
		// A capabilities object whose fields are all left unset.
		init.setCapabilities(new ClientCapabilities());
		// -r "x leaves a quote open, which is expected to come back as an Unbalanced quotes
		// diagnostic.
		init.setInitializationOptions(Map.of("publishWarnings", false, "compilerOptions", "-r \"x", "typeCheckMsgDisplayed", false,
				"workspaceSettings", List.of(Map.of("path", project.getPath(), "jungleFiles", List.of(new File(project, "monkey.jungle").getPath())))));
		server.initialize(init).get(60, TimeUnit.SECONDS);
		server.initialized(new InitializedParams());
		File source = new File(project, "source/App.mc");
		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(source.toURI().toString(), "monkeyc", 1,
				FileUtils.readFileToString(source, StandardCharsets.UTF_8))));
		// The error is published on the project rather than a file, so the URI is matched by the
		// folder suffix app/.
		List<Diagnostic> diagnostics = client.nextFor("app/");
		assertEquals(1, diagnostics.size());
		assertTrue(diagnostics.get(0).getMessage(), diagnostics.get(0).getMessage().contains("Unbalanced quotes"));
	}

	/** A failed session leaves no server waiting behind. */
	@After
	public void stopServer() {
		// mServer is null when startServer never ran, e.g. if SDK setup failed first.
		if (mServer != null) {
			mServer.destroy();
		}
	}

	/**
	 * A content change without a range replaces the whole document.
	 */
	private static void change(LanguageServer server, String uri, int version, String text) {
		server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, version),
				Collections.singletonList(new TextDocumentContentChangeEvent(text))));
	}

	/**
	 * Asks for completion at a zero-based line and character, always with a "." trigger context,
	 * and reads the CompletionList side of the answer; labels come back in the server's order.
	 */
	private static List<String> labels(LanguageServer server, String uri, int line, int character) throws Exception {
		CompletionParams params = new CompletionParams(new TextDocumentIdentifier(uri), new Position(line, character));
		params.setContext(new CompletionContext(CompletionTriggerKind.TriggerCharacter, "."));
		List<String> labels = new ArrayList<>();
		for (CompletionItem item : server.getTextDocumentService().completion(params).get(60, TimeUnit.SECONDS).getRight().getItems()) {
			labels.add(item.getLabel());
		}
		return labels;
	}

	/** Starts the server on the stand-in SDK, found through a home folder's current-sdk.cfg as an editor's install leaves it. */
	private LanguageServer startServer(Client client) throws Exception {
		// TemporaryFolder.newFolder refuses an existing name, so startServer can run only once per
		// test.
		File sdk = makeSdk();
		File home = mTemp.newFolder("home");
		// The SDK is named both by this one-line file in the home folder and by the
		// monkeybrains.sdk property below.
		FileUtils.writeStringToFile(new File(home, ".Garmin/ConnectIQ/current-sdk.cfg"), sdk.getPath() + "\n", StandardCharsets.UTF_8);
		// stderr goes to a file so an unread pipe cannot stall the server, while stdin and stdout
		// carry only JSON-RPC.
		mServer = java("-Duser.home=" + home, "-Dmonkeybrains.sdk=" + sdk, LSLauncher.class.getName())
				.redirectError(mTemp.newFile("stderr.txt")).start();
		// The server's stdout is the client's input and its stdin the client's output.
		Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(client, mServer.getInputStream(), mServer.getOutputStream());
		// Listening runs on a background thread; requests through the remote proxy are written to
		// the server's stdin.
		launcher.startListening();
		return launcher.getRemoteProxy();
	}

	private static ProcessBuilder java(String... args) {
		// The child uses the same Java binary and classpath as the test JVM, so it runs the same
		// compiled classes.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		return new ProcessBuilder(command);
	}

	/** The stand-in SDK as stubs/sdk/make-sdk.sh lays it out: product data, the device, the API built by apibuild. */
	private File makeSdk() throws Exception {
		File sdk = mTemp.newFolder("sdk");
		File bin = new File(sdk, "bin");
		bin.mkdirs();
		// Both XML files are copied from the classpath into bin under their bare file names.
		for (String resource : new String[] { "/com/garmin/monkeybrains/compilerInfo.xml", "/com/garmin/monkeybrains/manifest/projectInfo.xml" }) {
			try (InputStream in = getClass().getResourceAsStream(resource)) {
				Files.copy(in, new File(bin, new File(resource).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		FileUtils.copyDirectory(new File("stubs/sdk/devices"), new File(sdk, "devices"));
		File symbols = new File(sdk, "symbols.db");
		// A four-line symbols table that the API build reads through -s.
		FileUtils.writeStringToFile(symbols, "globals 1 1.0.0 p\n<valyrian> 2 1.0.0 p\n<eng> 3 1.0.0 p\n<deu> 4 1.0.0 p\n", StandardCharsets.UTF_8);
		// The API build runs in its own JVM with all its output in apibuild.txt and must exit with
		// 0 before the SDK is used.
		Process apibuild = java("-Dmonkeybrains.sdk=" + sdk, "com.garmin.monkeybrains.ApiBuildEntry", "-s", symbols.getPath(), "-y", "stubs/sdk/api/version.txt",
				"-o", bin.getPath(), "-k", "-l", "1", "-i", "stubs/sdk/api/Toybox.mc").redirectErrorStream(true).redirectOutput(mTemp.newFile("apibuild.txt")).start();
		assertEquals(0, apibuild.waitFor());
		return sdk;
	}
}
