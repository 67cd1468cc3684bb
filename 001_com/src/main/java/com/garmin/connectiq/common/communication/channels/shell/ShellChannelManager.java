package com.garmin.connectiq.common.communication.channels.shell;

import com.garmin.connectiq.common.communication.shell.IShellProcess;
import com.garmin.connectiq.common.communication.shell.IShellProcessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ShellChannelManager implements a tuning interface for listening to shell
 * channels which users of the Shell APIs can implement. Specifically, the
 * tune() and detune() methods are used to tune-in and detune an implementation
 * of a listener as follows:
 *  1. Implementations must first implement an interface that implements
 *     an IShellChannelListener and extend IShellSubChannel (in order to specify
 *     which Shell Channel type it wants to listen to).
 *  2. They must then call tune() passing themselves so that
 *     this class can add them to the appropriate list of listeners.
 *  3. Detuning is then accomplished by calling detune() upon disposal.
 *  4. If this implementation must write to the Shell, they must implement
 *     IShellChannelWriter interface.
 */
public class ShellChannelManager implements IShellProcessListener, IShellSubChannelListener {
	/**
	 * List of supported ShellChannels.
	 */
	public enum ShellChannel {
		DEFAULT(0),
		SIM(1),
		DEVICE(2),
		APP(3),
		RUN_NO_EVIL(4);
		
		private final int mChannel;
		
		private ShellChannel(int channel) {
			mChannel = channel;
		}
		
		/**
		 * Unknown values fall back to DEFAULT, so a message with an unlisted channel number goes
		 * to DEFAULT listeners.
		 */
		public static ShellChannel getFromInt(int channel) {
			for (ShellChannel c : ShellChannel.values()) {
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
	
	// Synchronize the map to ensure consistency across threads.
	private final Map<ShellChannel, List<IShellChannelListener>> mListeners =
			Collections.synchronizedMap(new HashMap<ShellChannel, List<IShellChannelListener>>());
	
	private IShellProcess mShellProcess;
	
	/**
	 * A null process detaches from the current one. A null call with nothing attached does
	 * nothing.
	 */
	public void setShellProcess(IShellProcess process) {
		if (process != null) {
			if (mShellProcess != null && mShellProcess != process) {
				mShellProcess.removeShellProcessListener(this);
			}
			mShellProcess = process;
			process.addShellProcessListener(this);
		}
		else if (mShellProcess != null) {
			mShellProcess.removeShellProcessListener(this);
			mShellProcess = null;
		}
	}
	
	/**
	 * An implementation may be a listener, a writer, or both, and each role is registered on its
	 * own. An object that is neither is ignored.
	 */
	public void tune(IShellSubChannel subChannelImplementation) {
		if (subChannelImplementation instanceof IShellChannelListener) {
			addShellChannelListener(
					subChannelImplementation.getShellChannel(),
					(IShellChannelListener)subChannelImplementation);
		}
		
		if (subChannelImplementation instanceof IShellChannelWriter) {
			((IShellChannelWriter)subChannelImplementation).addShellSubChannelListener(this);
		}
	}
	
	/**
	 * getShellChannel must return the same value as it did at tune. Otherwise the listener is
	 * looked up in the wrong list and stays registered.
	 */
	public void detune(IShellSubChannel subChannelImplementation) {
		if (subChannelImplementation instanceof IShellChannelListener) {
			removeShellChannelListener(
					subChannelImplementation.getShellChannel(),
					(IShellChannelListener)subChannelImplementation);
		}
		
		if (subChannelImplementation instanceof IShellChannelWriter) {
			((IShellChannelWriter)subChannelImplementation).removeShellSubChannelListener(this);
		}
	}
	
	/**
	 * Adds a new ShellChannelListener.
	 * 
	 * @param channel to observe
	 * @param listener to add
	 */
	private void addShellChannelListener(ShellChannel channel, IShellChannelListener listener) {
		// Lists are created on first use, so a channel that was never tuned has no entry. Removing
		// its last listener leaves an empty list.
		synchronized (mListeners) {
			if (mListeners.get(channel) == null) {
				mListeners.put(channel, new ArrayList<IShellChannelListener>());
			}
			if (!mListeners.get(channel).contains(listener)) {
				mListeners.get(channel).add(listener);
			}
		}
	}
	
	/**
	 * Removes a ShellChannelListener.
	 * 
	 * @param channel to stop observing
	 * @param listener to remove
	 */
	private void removeShellChannelListener(ShellChannel channel, IShellChannelListener listener) {
		synchronized (mListeners) {
			if (mListeners.get(channel) == null) {
				return;
			}
			
			mListeners.get(channel).remove(listener);
		}
	}
	
	private interface INotifier {
		public void sendNotifiction(IShellChannelListener listener);
	}
	
	/**
	 * Takes an INotifier to notify all listeners on a given channel.
	 * 
	 * @param channel
	 * @param notifier
	 */
	private void notifyChannel(ShellChannel channel, INotifier notifier) {
		ArrayList<IShellChannelListener> listeners = null;
		
		// copy the list of listeners in order to avoid a
		// ConcurrentModificationException while notifying them.
		synchronized (mListeners) {
			if (!mListeners.containsKey(channel)) {
				return;
			}
			listeners = new ArrayList<IShellChannelListener>(mListeners.get(channel));
		}
		
		if (listeners != null) {
			// Callbacks run outside the lock, so a listener may tune or detune during a
			// notification. The change takes effect from the next notification.
			for (IShellChannelListener l : listeners) {
				notifier.sendNotifiction(l);
			}
		}
	}
	
	private void notifyAllChannels(INotifier notifier) {
		// Each channel is visited once, so a listener receives one call per event for each channel
		// it is tuned to.
		for (ShellChannel channel : ShellChannel.values()) {
			notifyChannel(channel, notifier);
		}
	}
	
	
	/**
	 * Implements the IShellProcessListener messageReceived method.
	 */
	@Override
	public void messageReceived(final String message) {
		// The leading "[hex]" channel tag is stripped and listeners see only the rest. For
		// example, "[4]abc" reaches RUN_NO_EVIL listeners as "abc".
		final ShellChannelMessage shellMessage = new ShellChannelMessage(message);

		notifyChannel(shellMessage.getChannel(), new INotifier() {
			@Override
			public void sendNotifiction(IShellChannelListener listener) {
				listener.messageReceived(shellMessage.getMessage());
			}
		});
	}
	
	/**
	 * Implements the IShellProcessListener messageSent method.
	 */
	@Override
	public void messageSent(final String message) {
		final ShellChannelMessage shellMessage = new ShellChannelMessage(message);

		notifyChannel(shellMessage.getChannel(), new INotifier() {
			@Override
			public void sendNotifiction(IShellChannelListener listener) {
				listener.messageSent(shellMessage.getMessage());
			}
		});
	}
	
	/**
	 * Implements the IShellProcessListener messageFailedToSend method.
	 */
	@Override
	public void messageFailedToSend(final String message, final Exception cause) {
		final ShellChannelMessage shellMessage = new ShellChannelMessage(message);

		notifyChannel(shellMessage.getChannel(), new INotifier() {
			@Override
			public void sendNotifiction(IShellChannelListener listener) {
				listener.messageFailedToSend(shellMessage.getMessage(), cause);
			}
		});
	}
	
	/**
	 * Implements the IShellProcessListener processExited method for all listeners.
	 */
	@Override
	public void processExited(final int exitCode) {
		notifyAllChannels(new INotifier() {
			@Override
			public void sendNotifiction(IShellChannelListener listener) {
				listener.processExited(exitCode);
			}
		});
	}
	
	/**
	 * Implements the IShellProcessListener exceptionOccured method for all listeners.
	 */
	@Override
	public void exceptionOccurred(final Exception ex) {
		notifyAllChannels(new INotifier() {
			@Override
			public void sendNotifiction(IShellChannelListener listener) {
				listener.exceptionOccurred(ex);
			}
		});
	}
	
	/**
	 * Implementation of IShellSubChannelListener messages, coming from various
	 * IShellChannelWriters.
	 */
	@Override
	public void messageReceivedFromSubChannel(IShellSubChannel subChannel, String message) {
		// Messages are dropped silently while no process is set. The sub-channel's own channel
		// becomes the prefix, so a RunNoEvil writer's text goes out as "[4]text".
		if (mShellProcess != null) {
			ShellChannelMessage channelMessage = new ShellChannelMessage(
					subChannel.getShellChannel(), message);
			mShellProcess.sendMessage(channelMessage.toString());
		}
	}
}
