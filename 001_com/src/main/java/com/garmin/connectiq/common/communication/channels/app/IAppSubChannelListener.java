package com.garmin.connectiq.common.communication.channels.app;

import java.util.UUID;

/**
 * Interface for listeners written to by a IAppSubChannel
 */
public interface IAppSubChannelListener {

    /**
     * subChannel supplies the channel number used to tag the outgoing message.
     */
    public void messageReceivedFromSubChannel(IAppSubChannel subChannel, UUID appId, String message);
}
