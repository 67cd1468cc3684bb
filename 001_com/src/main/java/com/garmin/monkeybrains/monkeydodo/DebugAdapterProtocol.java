/*
 * Starts the debug server as a Debug Adapter Protocol endpoint over stdin and stdout, stopping
 * early if load fails. After listening starts, the main thread blocks on the server's monitor.
 */
package com.garmin.monkeybrains.monkeydodo;

import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.jsonrpc.Launcher;

public class DebugAdapterProtocol
{
    public static void main(String[] args)
    {
        DebugServer server = new DebugServer(System.out, System.err);
        Launcher<IDebugProtocolClient> debugServer = DSPLauncher.createServerLauncher(
            server, System.in, System.out);
        
        server.connect(debugServer.getRemoteProxy());

        if( !server.load() )
        {
            return;
        }
        
        debugServer.startListening();

        try
        {
            // Returns once the server object is notified, or prints the message if interrupted.
            synchronized(server)
            {
                server.wait();
            }
        }
        catch( InterruptedException e )
        {
            System.err.println( e.getMessage() );
        }
    }
}
