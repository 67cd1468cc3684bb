package com.garmin.connectiq.common.communication.channels.runnoevil;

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
 * RunNoEvilChannelManager handles Run No Evil messages.
 * This is an implementation of a ShellSubChannel that manages sub-channels of
 * the ShellChannel Run No Evil. These sub-channels are particular to a given
 * application and are defined by their application id and specific channel
 * for that application.
 */
public class RunNoEvilChannelManager implements IShellSubChannel, IShellChannelListener, IShellChannelWriter,
		IRunNoEvilSubChannelListener {
	/**
	 * Enumeration of specific RunNoEvil sub channels.
	 */
	public enum RunNoEvilChannel {
		DEFAULT(0);
		
		private final int mChannel;
		
		private RunNoEvilChannel(int channel) {
			mChannel = channel;
		}
		
		/**
		 * Unknown values fall back to DEFAULT, so a message tagged with an unlisted channel still
		 * reaches the DEFAULT listeners.
		 */
		public static RunNoEvilChannel getFromInt(int channel) {
			for (RunNoEvilChannel c : RunNoEvilChannel.values()) {
                if (c.mChannel == channel) {
                	return c;
                }
            }
			return DEFAULT;
		}
		
		public int channelValue() {
			return mChannel;
		}
	}
	
	/**
	 * One list per sub-channel. A listener appears at most once in its list, so it gets one
	 * callback per message.
	 */
	private final Map<RunNoEvilChannel, List<IRunNoEvilChannelListener>> mListeners =
			new HashMap<RunNoEvilChannel, List<IRunNoEvilChannelListener>>();
	
 	private final List<IShellSubChannelListener> mParentListeners =
 			new ArrayList<IShellSubChannelListener>();
 	
 	/**
 	 * Tunes-in a new RunNoEvilSubChannel.
 	 * 
 	 * @param subChannelImplementation must implement IRunNoEvilChannelListener
 	 */
	public void tune(IRunNoEvilSubChannel subChannelImplementation) {
		// Sub-channels that do not implement IRunNoEvilChannelListener are ignored without error.
		if (subChannelImplementation instanceof IRunNoEvilChannelListener) {
			addRunNoEvilChannelListener(
					subChannelImplementation.getRunNoEvilChannel(),
					(IRunNoEvilChannelListener)subChannelImplementation);
		}
	}
	
	/**
	 * Adds a new RunNoEvilChannelListener.
	 * 
	 * @param channel to observe
	 * @param listener to add
	 */
	private void addRunNoEvilChannelListener(RunNoEvilChannel channel, IRunNoEvilChannelListener listener) {
		if (mListeners.get(channel) == null) {
			mListeners.put(channel, new ArrayList<IRunNoEvilChannelListener>());
		}
		if (!mListeners.get(channel).contains(listener)) {
			mListeners.get(channel).add(listener);
		}
	}
	
	/**
	 * Implements the IShellChannelListener messageReceived method.
	 * 
	 * This is the first step of the process of receiving a message and moving
	 * it in the direction of a RunNoEvil subchannel. What this method must do
	 * is extract the appId and Run No Evil channel and notify all listeners.
	 */
	@Override
	public void messageReceived(String message) {
		// The parser strips the app id and channel prefixes. Listeners get the app id separately
		// and only the remaining text. When no app id could be read, the app id is null and the
		// whole string goes to DEFAULT.
		RunNoEvilChannelMessage appMessage = new RunNoEvilChannelMessage(message);
		List<IRunNoEvilChannelListener> listeners =
				mListeners.get(appMessage.getChannel());
		
		// Check to make sure the indicated channel is supported.
		// Note, there is *always* a default channel so non-zero channels
		// can be ignored.
		if (listeners == null || mListeners.isEmpty()) {
			return;
		}

		for (IRunNoEvilChannelListener listener : mListeners.get(appMessage.getChannel())) {
			listener.messageReceived(appMessage.getAppId(), appMessage.getMessage());
		}
	}
	
	/**
	 * Implements the IShellChannelListener messageSent method.
	 */
	@Override
	public void messageSent(String message) {
		// Sent messages are routed the same way as received ones, but listeners get only the inner
		// text, not the app id.
		RunNoEvilChannelMessage appMessage = new RunNoEvilChannelMessage(message);
		List<IRunNoEvilChannelListener> listeners =
				mListeners.get(appMessage.getChannel());
		
		// Check to make sure the indicated channel is supported.
		// Note, there is *always* a default channel so non-zero channels
		// can be ignored.
		if (listeners == null || mListeners.isEmpty()) {
			return;
		}
		
		for (IRunNoEvilChannelListener listener : mListeners.get(appMessage.getChannel())) {
			listener.messageSent(appMessage.getMessage());
		}
	}
	
	/**
	 * Implements the IShellChannelListener messageFailedToSend method.
	 */
	@Override
	public void messageFailedToSend(String message, Exception cause) {
		RunNoEvilChannelMessage appMessage = new RunNoEvilChannelMessage(message);
		List<IRunNoEvilChannelListener> listeners =
				mListeners.get(appMessage.getChannel());
		
		// Check to make sure the indicated channel is supported.
		// Note, there is *always* a default channel so non-zero channels
		// can be ignored.
		if (listeners == null || mListeners.isEmpty()) {
			return;
		}
		
		for (IRunNoEvilChannelListener listener : mListeners.get(appMessage.getChannel())) {
			listener.messageFailedToSend(appMessage.getMessage(), cause);
		}
	}
	
	/**
	 * Implements the IShellProcessListener processExited method for all listeners.
	 */
	@Override
	public void processExited(int exitCode) {
		// Process-level events carry no channel, so every listener on every sub-channel is told.
		for (Map.Entry<RunNoEvilChannel, List<IRunNoEvilChannelListener>> app : mListeners.entrySet()) {
			for (IRunNoEvilChannelListener l : app.getValue()) {
				l.processExited(exitCode);
			}
		}
	}
	
	/**
	 * Implements the IShellProcessListener exceptionOccured method for all listeners.
	 */
	@Override
	public void exceptionOccurred(Exception ex) {
		for (Map.Entry<RunNoEvilChannel, List<IRunNoEvilChannelListener>> app : mListeners.entrySet()) {
			for (IRunNoEvilChannelListener l : app.getValue()) {
				l.exceptionOccurred(ex);
			}
		}
	}
	
	// IShellChannelWriter implementations.
	
	/**
	 * The IShellChannelWriter implementation that adds a parent listener. In this
	 * place, the parent would likely be a ShellChannelManager.
	 */
	@Override
	public void addShellSubChannelListener(IShellSubChannelListener listener) {
		// Duplicates are ignored so that each parent forwards an outgoing message once.
		if (!mParentListeners.contains(listener)) {
			mParentListeners.add(listener);
		}
	}
	
	@Override
	public void removeShellSubChannelListener(IShellSubChannelListener listener) {
		mParentListeners.remove(listener);
	}
	
	/**
	 * When there is a message received from a RunNoEvil sub-channel, notify parents
	 * of the message.
	 */
	@Override
	public void sendMessageToShellChannel(String message) {
		// Passing this lets the parent call getShellChannel and prefix the message with the
		// RUN_NO_EVIL channel.
		for (IShellSubChannelListener l : mParentListeners) {
			l.messageReceivedFromSubChannel(this, message);
		}
	}
	
	// IShellSubChannel methods.
	
	/**
	 * Returns the type of shell channel this listener is tuned to. By itself,
	 * this means nothing because, while this class could technically only be
	 * tuned to the RunNoEvil channel, it could contain many sub-channels.
	 */
	@Override
	public ShellChannelManager.ShellChannel getShellChannel() {
		// ShellChannelManager.tune files this object under this value, so inbound shell messages
		// tagged [4] arrive here with that prefix already removed. It must stay the same between
		// tune and detune.
		return ShellChannelManager.ShellChannel.RUN_NO_EVIL;
	}
	
	// IRunNoEvilSubChannelListener method.
	
	/**
	 * Forwards a message received from a RunNoEvil subchannel to the shell
	 * channel, tagged with the app id and the sub-channel.
	 */
	@Override
	public void messageReceivedFromSubChannel(IRunNoEvilSubChannel subChannel,
			UUID appId, String message) {
		// appId must not be null, since the message's toString dereferences it. With the DEFAULT
		// sub-channel, "hi" becomes "[<32 hex digits>][0]hi" here, and "[4][<32 hex digits>][0]hi"
		// once the shell manager adds its prefix.
		sendMessageToShellChannel(new RunNoEvilChannelMessage(appId,
				subChannel.getRunNoEvilChannel(), message).toString());
	}
}
