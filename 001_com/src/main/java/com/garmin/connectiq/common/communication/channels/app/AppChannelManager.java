/*
 * Acts as the APP sub-channel of the shell channel and carries several app sub-channels over it.
 * Inbound shell strings are parsed into an AppChannelMessage and handed to the listeners tuned to
 * that message's channel. Outbound text from a tuned writer comes back through
 * messageReceivedFromSubChannel, gets an app id and channel prefix, and is passed to every parent
 * shell listener. Process-exit and exception events go to all listeners on all channels, and the
 * listener map and parent list are plain collections with no locking.
 */
package com.garmin.connectiq.common.communication.channels.app;

import com.garmin.connectiq.common.communication.channels.shell.IShellChannelListener;
import com.garmin.connectiq.common.communication.channels.shell.IShellChannelWriter;
import com.garmin.connectiq.common.communication.channels.shell.IShellSubChannel;
import com.garmin.connectiq.common.communication.channels.shell.IShellSubChannelListener;
import com.garmin.connectiq.common.communication.channels.shell.ShellChannelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Channel for routing communication to the correct sub-channel based on a channel identifier.
 */
public class AppChannelManager implements IShellSubChannel, IShellChannelListener,
                                          IShellChannelWriter, IAppSubChannelListener {

    ///////////////////////////////// Internal Classes ////////////////////////////////////////////

    /**
     * Enum for different sub-channels under the shell channel
     */
    public enum AppChannel {
        /**
         * Each constant's integer is what appears in the second bracket block of the wire format,
         * so DEFAULT is written as [0] and DEBUGGING as [1].
         */
        DEFAULT(0),
        DEBUGGING(1);
        
        private final int mChannel;
        
        private AppChannel(int channel) {
            mChannel = channel;
        }        
        
        /**
         * Maps an integer to a shell sub-channel.
         * 
         * @param channel the channel indicator
         * @return the shell channel identifier
         */
        public static AppChannel getFromInt(int channel) {
            // Linear search over the constants; an integer that matches none, such as 5, falls
            // back to DEFAULT instead of failing, so such messages reach the default listeners.
            for (AppChannel c : AppChannel.values()) {
                if (c.mChannel == channel) {
                    return c;
                }
            }
            return AppChannel.DEFAULT;
        }
        
        /**
         * Retrieves the integer associated with the sub-channel.
         * @return the integer associated with the channel
         */
        public int channelValue() {
            return mChannel;
        }
    }    

    
    ///////////////////////////////// Instance Variables ////////////////////////////////////////// 
    
    private final Map<AppChannel,List<IAppChannelListener>> mListeners =
            new HashMap<AppChannel,List<IAppChannelListener>>();

    /**
     * Shell-level receivers of outgoing messages, kept in registration order without duplicates.
     */
    private final List<IShellSubChannelListener> mParentListeners = 
            new ArrayList<IShellSubChannelListener>();
    
    
    ///////////////////////////////// Public Methods //////////////////////////////////////////////

    /**
     * Tune the channel manager to relay messages to a certain sub-channel
     * 
     * @param subChannelImplementation The sub-channel implementation to add a listener for.
     */
    public void tune(IAppSubChannel subChannelImplementation) {        
        // An implementation may be a listener, a writer or both, and one that is neither is
        // ignored. A listener is filed under the channel it reports, and a writer gets this
        // manager as its upstream, so its sends return through messageReceivedFromSubChannel.
        if (subChannelImplementation instanceof IAppChannelListener) {
            addAppChannelListener(subChannelImplementation.getAppChannel(), 
                                  (IAppChannelListener)subChannelImplementation);
        }
        if (subChannelImplementation instanceof IAppChannelWriter) {
            ((IAppChannelWriter)subChannelImplementation).addAppSubChannelListener(this);
        }
    }
    
    /**
     * Adds a listener to the manager for a channel.
     * 
     * @param channel the channel to add a listener for
     * @param listener the class implementing the channel.
     */
    private void addAppChannelListener(AppChannel channel, IAppChannelListener listener) {
        
        // The list for a channel is created on first registration, and a listener already present
        // is not added again, so tuning the same object twice does not double its deliveries.
        if (mListeners.get(channel) == null) {
            mListeners.put(channel, new ArrayList<IAppChannelListener>());
        }
        if (!mListeners.get(channel).contains(listener)) {
            mListeners.get(channel).add(listener);
        }
    }
    

    ///////////////////////////////// Channel Methods /////////////////////////////////////////////
    
    @Override
    public void messageReceived(String message) {
        // When no app id block can be parsed, the whole raw string becomes the message with a null
        // app id on DEFAULT, so it reaches only DEFAULT listeners. A channel nobody tuned to has
        // no list, and its message is dropped.
        AppChannelMessage appMessage = new AppChannelMessage(message);
        List<IAppChannelListener> listeners = mListeners.get(appMessage.getChannel());
        if ((listeners != null) && !mListeners.isEmpty()) {
            for (IAppChannelListener listener : mListeners.get(appMessage.getChannel())) { 
                listener.messageReceived(appMessage.getAppId(), appMessage.getMessage());
            }
        }
    }

    @Override
    public void messageSent(String message) {
        // Only the payload text is forwarded; the parsed app id is not passed to listeners for
        // sent or failed messages.
        AppChannelMessage appMessage = new AppChannelMessage(message);
        List<IAppChannelListener> listeners = mListeners.get(appMessage.getChannel());
        if ((listeners != null) && !mListeners.isEmpty()) {
            for (IAppChannelListener listener : mListeners.get(appMessage.getChannel())) {                
                listener.messageSent(appMessage.getMessage());
            }
        }        
    }

    @Override
    public void messageFailedToSend(String message, Exception cause) {
        AppChannelMessage appMessage = new AppChannelMessage(message);
        List<IAppChannelListener> listeners = mListeners.get(appMessage.getChannel());
        if ((listeners != null) && !mListeners.isEmpty()) {
            for (IAppChannelListener listener : mListeners.get(appMessage.getChannel())) {                
                listener.messageFailedToSend(appMessage.getMessage(), cause);
            }
        }        
    }

    @Override
    public void processExited(int exitCode) {
        // Broadcast to the listeners of every channel, whichever channel they were tuned to.
        for (Map.Entry<AppChannel,List<IAppChannelListener>> entry : mListeners.entrySet()) {            
            for (IAppChannelListener listener : entry.getValue()) {                
                listener.processExited(exitCode);
            }            
        }
    }

    @Override
    public void exceptionOccurred(Exception ex) {
        for (Map.Entry<AppChannel,List<IAppChannelListener>> entry : mListeners.entrySet()) {                        
            for (IAppChannelListener listener : entry.getValue()) {                
                listener.exceptionOccurred(ex);
            }            
        }        
    }
    

    ///////////////////////////////// Parent Channel Methods //////////////////////////////////////
        
    @Override
    public void addShellSubChannelListener(IShellSubChannelListener listener) {
        // Duplicate registrations are ignored, and removing a listener that was never added leaves
        // the list unchanged.
        if (!mParentListeners.contains(listener)) {
            mParentListeners.add(listener);
        }
    }

    @Override
    public void removeShellSubChannelListener(IShellSubChannelListener listener) {
        mParentListeners.remove(listener);
    }

    @Override
    public void sendMessageToShellChannel(String message) {
        // Passes this manager as the source sub-channel along with the fully prefixed text.
        for (IShellSubChannelListener listener : mParentListeners) {
            listener.messageReceivedFromSubChannel(this, message);
        }
    }

    @Override
    public ShellChannelManager.ShellChannel getShellChannel() {
        return ShellChannelManager.ShellChannel.APP;
    }

    @Override
    public void messageReceivedFromSubChannel(IAppSubChannel subChannel, UUID appId, String message) {
        // The appId must be non-null, since toString calls appId.toString(). For example, text
        // from the debugging sub-channel becomes "[" + the app id without hyphens + "][1]" + the
        // text before it reaches the shell listeners.
        AppChannelMessage appChannelMessage = new AppChannelMessage(appId, subChannel.getAppChannel(),
                                                                    message);
        sendMessageToShellChannel(appChannelMessage.toString());
    }
}
