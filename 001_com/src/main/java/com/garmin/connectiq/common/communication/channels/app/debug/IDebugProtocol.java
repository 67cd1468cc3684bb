package com.garmin.connectiq.common.communication.channels.app.debug;

import com.garmin.connectiq.common.communication.channels.app.debug.commands.Command;

import java.util.UUID;

/**
 * Interface for a class that attaches a client to the main app channel and sustains the connection 
 * with the device appropriately
 */
public interface IDebugProtocol {

    /**
     * AsyncDebugProtocol throws here until tune has registered a parent listener.
     */
    public void attach(IDebugClient client) throws DebugProtocolException;
    
    public void detach();
    
    /**
     * Commands are kept in queue order; the app id picks which app receives the command.
     */
    public void queueCommand(UUID appId, Command command);
}
