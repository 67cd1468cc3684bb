package com.garmin.connectiq.common.communication.channels.app;

import com.garmin.connectiq.common.communication.channels.shell.IShellChannelListener;

import java.util.UUID;

/**
 * Interface definition external classes can implement to watch communication over the channel
 */
public interface IAppChannelListener extends IShellChannelListener {
    
    /**
     * Triggered when a message is parsed. The message is passed as a String.
     * 
     * @param appId the identifier associated with the app that the message should be sent to
     * @param message the message as a string
     */
    public void messageReceived(UUID appId, String message);
    
    /**
     * Triggered when a message is parsed. The message is passed as a String.
     * 
     * @param message the message as a string
     * @deprecated use {@link #messageReceived(UUID, String)}.
     */
    @Deprecated
    @Override
    public void messageReceived(String message);
}
