package com.garmin.connectiq.common.communication.channels.app.debug;

import com.garmin.connectiq.common.communication.channels.app.AppChannelManager;
import com.garmin.connectiq.common.communication.channels.app.IAppChannelListener;
import com.garmin.connectiq.common.communication.channels.app.IAppChannelWriter;
import com.garmin.connectiq.common.communication.channels.app.IAppSubChannel;
import com.garmin.connectiq.common.communication.channels.app.IAppSubChannelListener;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.Command;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The Async Debug Protocol.
 * 
 * The debug class takes no responsibility for the underlying process talking to the device, so in 
 * order to connect to the device, simply pass this debug class to the app channel manager's tune
 * method.
 */
public class AsyncDebugProtocol implements IAppSubChannel, IAppChannelListener, IAppChannelWriter,
                                           IDebugProtocol {
    
    ///////////////////////////////// Variables ///////////////////////////////////////////////////
    
    private IDebugClient mDebugClient;
    
    
    ///////////////////////////////// Internal Classes ////////////////////////////////////////////
        
    /**
     * Container for queued commands.
     */
    private class QueuedCommand {
        
        /**
         * Keeps the app id with the command so a later response or send failure can be matched to
         * it.
         */
        private final UUID mAppId;
        private final Command mCommand;
        
        private QueuedCommand(UUID appId, Command command) {
            mAppId = appId;
            mCommand = command;
        }
        
        private UUID getAppId() {
            return mAppId;
        }
        
        private Command getCommand() {
            return mCommand;
        }
    }
    

    ///////////////////////////////// Instance Variables //////////////////////////////////////////
    
    private final List<IAppSubChannelListener> mParentListeners = 
            new ArrayList<IAppSubChannelListener>();
    
    private final List<IDebugProtocolListener> mListeners = new ArrayList<IDebugProtocolListener>();
    
    /**
     * Makes detached fire only once per attach. attach resets it.
     */
    private boolean mNotifiedTermination;

    /**
     * Commands not yet sent. Access is guarded by synchronizing on this list.
     */
    private final LinkedList<QueuedCommand> mCommandQueue = new LinkedList<QueuedCommand>();

    /**
     * The most recently dequeued command. A send failure is reported only if its text matches this
     * command.
     */
    private QueuedCommand mLastCommand;

    /**
     * Sent commands that await a reply, in send order. Replies are matched first-in, first-out.
     */
    private final LinkedList<QueuedCommand> mResponseQueue = new LinkedList<QueuedCommand>();
    
    
    ///////////////////////////////// Private Methods /////////////////////////////////////////////
    
    /**
     * Adds a debug protocol listener.
     * 
     * @param listener the listener
     */
    private void addDebugProtocolListener(IDebugProtocolListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
    
    /**
     * Removes a debug protocol listener.
     * 
     * @param listener the listener
     * @return true if a listener instance was removed successfully, else false
     */
    private boolean removeDebugProtocolListener(IDebugProtocolListener listener) {
        return mListeners.remove(listener);
    }
    
    /**
     * Determines if the parent channel listeners are connected.
     * 
     * @return true if parent channel listeners are registered, else false.
     */
    private boolean connected() {
        // True once tune has made an AppChannelManager a parent listener.
        return !mParentListeners.isEmpty();
    }
    
    /**
     * Processes a response from the shell.
     *
     * @param appId the identifier associated with the app
     * @param message the message
     */
    private void processShellResponse(UUID appId, String message) {
        // Routing is by prefix. "(" + 1–8 hex digits + ")>" means suspension, for example
        // "(1A2B)>" gives pc "1A2B". "\" means a command response, "/" means an app message, and
        // anything else is unknown.
        if (message.matches("\\([0-9A-Fa-f]{1,8}\\)>")) {
            //Suspension event: the hex program counter between the parentheses
            processSuspensionEvent(appId, message.substring(1, message.length() - 2));
        } else if (message.startsWith("\\")) {
            processCommandResponse(appId, message.substring(1));
        } else if (message.startsWith("/")) {
            processMessage(appId, message.substring(1));
        } else {
            notifyUnknownMessageReceived(appId, message);
        }
    }
    
    /**
     * Processes a suspension event.
     *
     * @param appId the identifier associated with the app
     * @param pcValue the program counter value
     */
    private void processSuspensionEvent(UUID appId, String pcValue) {
        // Hex is parsed as an int. Up to 7FFFFFFF fits; eight digits starting with 8–F overflow
        // and throw NumberFormatException.
        int pc = Integer.parseInt(pcValue, 16);
        for (IDebugProtocolListener listener : mListeners) {
            listener.suspended(appId, pc);
        }
        
        //Check to see if any commands were queued while waiting for the suspension
        checkCommandQueue();
    }
    
    /**
     * Checks the command queue to see if there are any commands that need to be sent over the app
     * channel. The next command in the queue will be processed.
     * 
     * If commands are queued yet the debug protocol is not connected, the command will finish as
     * though a message failed to send.
     * 
     * If commands listed in the command queue are not sent to the device successfully, the client
     * remains unaware, assumes that the command was sent off successfully, and waits on a 
     * response that is never to return.
     */
    private void checkCommandQueue() {
        // The lock covers taking from the queue and sending, so mLastCommand stays the command
        // being sent.
        synchronized (mCommandQueue) {
            // With no client attached, all pending commands are discarded without any
            // notification.
            if ((mDebugClient == null) && !mCommandQueue.isEmpty()) {
                mCommandQueue.clear();
                return;
            }
            if (mCommandQueue.isEmpty()) {
                return;
            }
            // At most one command is sent per call. The rest wait for the next queueCommand or
            // suspension.
            mLastCommand = mCommandQueue.remove(0);
            // Goes through messageFailedToSend, which matches mLastCommand, so listeners get
            // commandFailed with a null response.
            if (!connected()) {
                messageFailedToSend(mLastCommand.getCommand().toString(), 
                                    new DebugProtocolException("Debug protocol not connected."));
                return;
            }
            // Added to the response queue before sending, so a reply arriving during or right
            // after the send finds its command.
            if (mLastCommand.getCommand().expectsResponse()) {
                synchronized (mResponseQueue) {
                    mResponseQueue.add(mLastCommand);
                }
            }
            sendMessageToAppChannel(mLastCommand.getAppId(), mLastCommand.getCommand().toString());
        }
    }
    
    /**
     * Processes a response for a command other than the initial handshake and shell attach prompt.
     *
     * @param appId the identifier associated with the app
     * @param response the command response
     */
    private void processCommandResponse(UUID appId, String response) {
        // Takes the oldest awaiting command. This assumes replies arrive in the order commands
        // were sent.
        QueuedCommand lastCommand;
        synchronized (mResponseQueue) {
            lastCommand = mResponseQueue.poll();
        }
        // If the app id does not match, the polled command and this response are both discarded.
        if ((lastCommand != null) && appId.equals(lastCommand.getAppId())) {
            handleCommandResponse(appId, lastCommand.getCommand(), response);
        }
    }
    
    private void handleCommandResponse(UUID appId, Command lastCommand, String response) {
        // The command parses its own reply. An invalid parse goes to commandFailed, otherwise to
        // commandResponse.
        Response cmdResponse = lastCommand.getResponse(response);
        if (!cmdResponse.isValid()) {
            notifyCommandFailed(appId, lastCommand, response);
        } else {
            notifyCommandResponse(appId, lastCommand, response);
        }
    }

    /**
     * Processes a message received from the application.
     *
     * @param appId the identifier associated with the app
     * @param message the message to process
     */
    private void processMessage(UUID appId, String message) {
        for (IDebugProtocolListener listener : mListeners) {
            listener.message(appId, message);
        }
    }
    
    /**
     * Notifies all listeners that the debugger was attached.
     */
    private void notifyDebuggerAttached() {
        for (IDebugProtocolListener listener : mListeners) {
            listener.attached();
        }
    }

    /**
     * Notifies all listeners of detach, but only once per detach event.
     */
    private void notifyDebuggerDetached() {
        // A second detach or process exit before the next attach notifies no one.
        if (!mNotifiedTermination) {
            for (IDebugProtocolListener listener : mListeners) {
                listener.detached();
            }
            mNotifiedTermination = true;
        }
    }
    
    /**
     * Lets listeners know a command response came in that was processed correctly. The response 
     * may not necessarily indicate success.
     * 
     * @param command the command that had a response
     * @param response the response received
     */
    private void notifyCommandResponse(UUID appId, Command command, String response) {
        for (IDebugProtocolListener listener : mListeners) {
            // getResponse is called again for each listener instead of reusing the response
            // checked in handleCommandResponse.
            listener.commandResponse(appId, command, command.getResponse(response));
        }
    }
    
    /**
     * Let's listeners know that a response was parsed from the message, but invalid results were 
     * discovered.
     * 
     * This should not be triggered by responses from the device that do not match up (i.e. failure
     * of "success text" to match), but instead should only be called if a portion of the response
     * is invalid (i.e. an invalid path when posting trace breakpoints)
     * 
     * @param command the command that attempted to process the response
     * @param badResponse the response is passed as a raw string
     */
    private void notifyCommandFailed(UUID appId, Command command, String badResponse) {
        for (IDebugProtocolListener listener : mListeners) {
            listener.commandFailed(appId, command, badResponse);
        }
    }
    
    /**
     * Lets listeners know that a message was received from the device that was not part of the 
     * protocol.
     * 
     * @param message the message that was received
     */
    private void notifyUnknownMessageReceived(UUID appId, String message) {
        for (IDebugProtocolListener listener : mListeners) {
            listener.logUnknown(appId, message);
        }
    }

    
    ///////////////////////////////// Shell Channel Listener Methods //////////////////////////////
    
    @Override
    public void messageReceived(String message) {
        //No implementation since all messages sent to this channel are with the UUID
    }
    
    @Override
    public void messageReceived(UUID appId, String message) {
        // Only messages for app ids the attached client claims are handled. With no client, all
        // are ignored.
        if ((mDebugClient != null) && mDebugClient.getAppUUID().contains(appId)) {
            processShellResponse(appId, message);
        }
    }


    @Override
    public void messageSent(String message) {
        //no implementation - catching messages before they are 'sent'
    }


    @Override
    public void messageFailedToSend(String message, Exception cause) {
        // Compared by command text. A null badResponse marks a send failure rather than a reply
        // from the device.
        if ((mLastCommand != null) && message.equals(mLastCommand.getCommand().toString())) {
            synchronized (mResponseQueue) {
                mResponseQueue.remove(mLastCommand);
            }
            notifyCommandFailed(mLastCommand.getAppId(), mLastCommand.getCommand(), null);
        }
    }


    @Override
    public void processExited(int exitCode) {
        // A process exit is reported as a detach.
        notifyDebuggerDetached();
    }


    @Override
    public void exceptionOccurred(Exception ex) {
        //no implementation - no simulator specific output
    }

    
    ///////////////////////////////// App Channel Methods /////////////////////////////////////////
    
    @Override
    public void addAppSubChannelListener(IAppSubChannelListener listener) {
        if (!mParentListeners.contains(listener)) {
            mParentListeners.add(listener);
        }
    }
    
    @Override
    public void sendMessageToAppChannel(UUID appId, String message) {
        for (IAppSubChannelListener listener : mParentListeners) {
            // Passing this lets the manager tag the message with the DEBUGGING channel.
            listener.messageReceivedFromSubChannel(this, appId, message);
        }
    }

    
    ///////////////////////////////// Debug Protocol Listener /////////////////////////////////////
    
    @Override
    public AppChannelManager.AppChannel getAppChannel() {
        return AppChannelManager.AppChannel.DEBUGGING;
    }


    @Override
    public void attach(IDebugClient client) throws DebugProtocolException {
        // tune must have run first, so that a parent listener exists.
        if (!connected()) {
            throw new DebugProtocolException("Debug protocol isn't attached to shell.");
        }
        mDebugClient = client;
        // The client also receives protocol events. Clearing the flag lets detached fire again for
        // this session.
        addDebugProtocolListener(client);
        mNotifiedTermination = false;
        notifyDebuggerAttached();
    }


    @Override
    public void detach() {
        // Listeners are notified before the client is removed, so the client itself still gets
        // detached.
        notifyDebuggerDetached();
        removeDebugProtocolListener(mDebugClient);
        // With no client, pending commands are discarded and incoming messages are ignored.
        mDebugClient = null;
    }
        
    @Override
    public void queueCommand(UUID appId, Command command) {        
        // The command is queued under the lock. The call below then sends the oldest queued
        // command, which may not be this one.
        synchronized (mCommandQueue) {
            mCommandQueue.add(new QueuedCommand(appId, command));
        }
        checkCommandQueue();
    }
}
