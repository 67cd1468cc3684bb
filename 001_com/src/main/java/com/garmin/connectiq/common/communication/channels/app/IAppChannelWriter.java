package com.garmin.connectiq.common.communication.channels.app;

import java.util.UUID;

/**
 * Interface for a class that writes to the {@link IAppChannelListener}.
 */
public interface IAppChannelWriter {

    /**
     * Adds a listener for all of the debugging subchannel activity.
     * 
     * @param listener the listener for all subchannel activity
     */
    public void addAppSubChannelListener(IAppSubChannelListener listener);
    
    /**
     * Sends a message to the app channel manager.
     * 
     * @param appId the identifier associated with the app
     * @param message the message itself
     */
    public void sendMessageToAppChannel(UUID appId, String message);
}
