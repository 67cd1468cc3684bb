package com.garmin.monkeybrains.languageserver;

import java.io.InputStream;
import java.io.PrintStream;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Class responsible for launching the language server.
 */
public class LSLauncher {

    /**
     * Entry point into the language server. The language server uses standard in and standard out
     * to exchange messages between the language client and language server.
     * 
     * @param args
     *            unused.
     */
    public static void main(String[] args) {
        // Standard out carries the protocol messages, so diagnostics are sent to standard err.
        startServer(System.in, System.out, System.err);
    }

    /**
     * The language server processes requests from the client and sends responses using two input /
     * output streams.
     * 
     * @param in
     *            receives input from the client.
     * @param out
     *            sends output to the client
     * @param err
     *            sends error messages from the server.
     */
    private static void startServer(InputStream in, PrintStream out, PrintStream err) {
        MonkeyCLanguageServer server = new MonkeyCLanguageServer(out, err);

        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, in, out);

        LanguageClient client = launcher.getRemoteProxy();
        // The client proxy is connected before load(), so it is already in place while loading
        // runs.
        server.connect(client);

        // If loading fails, the method returns without ever listening for client messages.
        if (!server.load()) {
            return;
        }

        // startListening reads messages on its own thread, so this thread has to block below to
        // keep the server alive.
        launcher.startListening();

        try {
            // wait() releases the server's monitor. Code that synchronizes on the server, such as
            // MonkeyCCustomService, can therefore run while this thread waits. The method returns
            // once the server object is notified.
            synchronized (server) {
                server.wait();
            }
        } catch (InterruptedException e) {
            // On interruption, the message is printed and startServer returns.
            err.println(e.getMessage());
        }
    }

}
