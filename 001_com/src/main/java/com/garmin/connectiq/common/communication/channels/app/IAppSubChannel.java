package com.garmin.connectiq.common.communication.channels.app;

/**
 * Interface for a sub channel identifier
 */
public interface IAppSubChannel {
        
    /**
     * Decides the channel number this sub-channel's messages are tagged with and routed by.
     */
    public AppChannelManager.AppChannel getAppChannel();
}
