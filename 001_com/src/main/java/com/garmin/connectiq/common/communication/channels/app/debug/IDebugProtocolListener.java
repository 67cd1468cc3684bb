package com.garmin.connectiq.common.communication.channels.app.debug;

import com.garmin.connectiq.common.communication.channels.app.debug.commands.Command;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.UUID;

/**
 * Interface for a listener to the debug protocol.
 * 
 * Listeners must be registered with the debug protocol prior to signing on with the device.
 */
public interface IDebugProtocolListener {
    
    /**
     * Listeners to the connection are notified when the connection is established
     */
    public void attached();
        
    /**
     * Listeners to the connection are notified when the connection is broken
     */
    public void detached();
    
    /**
     * Reports that the connected device has been suspended. An Integer is parsed from the returned
     * value if possible and provided to the client.
     * 
     * @param appId the identifier associated with the app
     * @param programCounter the location the app has suspended execution at
     */
    public void suspended(UUID appId, int programCounter);

    /**
     * Lets listeners know a command was issued and the response was understandable.
     * 
     * @param appId the identifier associated with the app
     * @param command the command issued to the device
     * @param response the response from the device
     */
    public void commandResponse(UUID appId, Command command, Response response);

    /**
     * Lets listeners know a message was received from the device. Messages passed must not be 
     * tokenized.
     * 
     * @param appId the identifier associated with the app
     * @param message the message that was received over the shell at the app's request
     */
    public void message(UUID appId, String message);
    
    /**
     * Lets listeners know a command response was sent from the device, but was marked as an invalid
     * command. This means that the command failed at the device rather than the transmission failing.
     *  
     * @param appId the identifier associated with the app
     * @param command the command that attempted to process the response
     * @param badResponse the response is passed as a raw string
     */
    public void commandFailed(UUID appId, Command command, String badResponse);
    
    /**
     * Lets listeners know a message was received from the device that was not part of the protocol.
     * 
     * @param appId the identifier associated with the app
     * @param message the message that was received and not parsed
     */
    public void logUnknown(UUID appId, String message);
}
