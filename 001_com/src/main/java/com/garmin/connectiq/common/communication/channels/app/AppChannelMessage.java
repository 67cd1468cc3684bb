package com.garmin.connectiq.common.communication.channels.app;

import com.garmin.connectiq.common.communication.channels.utils.MessageUtilities;

import java.util.UUID;

/**
 * Message format for sending messages across the app channel.
 */
class AppChannelMessage {
    
    ///////////////////////////////// Instance Variables //////////////////////////////////////////

    private final UUID                 mAppId;
    private final AppChannelManager.AppChannel mChannel;
    private final String               mMessage;
    
    
    ///////////////////////////////// Constructors ////////////////////////////////////////////////
    
    /**
     * Parses a shell channel sub-channel message
     */
    public AppChannelMessage(String rawMessage) {
        // If no UUID is found, the whole raw text is kept as the body, with a null app id and the
        // DEFAULT channel.
        UUID parsedUuid = MessageUtilities.getUuidFromMessage(rawMessage);
        String shortenedMessage = rawMessage;
        AppChannelManager.AppChannel parsedChannel = AppChannelManager.AppChannel.DEFAULT;
        if (parsedUuid != null) {
            //Strip out the UUID block
            shortenedMessage = rawMessage.substring(rawMessage.indexOf("]") + 1);
            // The channel number is read from the now-leading block. Unknown numbers become
            // DEFAULT.
            parsedChannel = AppChannelManager.AppChannel.getFromInt(
                    MessageUtilities.getChannelFromMessage(shortenedMessage));
            //Strip out the Channel block
            shortenedMessage = shortenedMessage.substring(shortenedMessage.indexOf("]") + 1);
        }
        mAppId = parsedUuid;
        mChannel = parsedChannel;
        mMessage = shortenedMessage;
    }
    
    /**
     * Creates an app channel message with the appropriate UUID and channel.
     * 
     * @param appId the identifier associated with the app
     * @param channel the channel indicator associated with the sub-channel the message is meant to 
     *                be handled by
     * @param message the message itself
     */
    public AppChannelMessage(UUID appId, AppChannelManager.AppChannel channel, String message) {
        mAppId = appId;
        mChannel = channel;
        mMessage = message;
    }
    

    ///////////////////////////////// Public Methods //////////////////////////////////////////////

    @Override
    public String toString() {
        // Requires a non-null app id. Dashes are removed from the UUID, for example
        // "[0123…cdef][1]body" for DEBUGGING.
        return "[" + mAppId.toString().replaceAll("-","") + "]"
                + "[" + mChannel.channelValue() + "]" + mMessage;
    }
    
    /**
     * Gets the unique identifier associated with the app
     */
    public UUID getAppId() {
        return mAppId;
    }

    /**
     * Gets the channel associated with the message
     */
    public AppChannelManager.AppChannel getChannel() {
        return mChannel;
    }

    /**
     * Get the message associated with the application data.
     */
    public String getMessage() {
        return mMessage;
    }
}
