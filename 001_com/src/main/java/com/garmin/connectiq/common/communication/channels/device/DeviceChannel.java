/*
 * Turns app-control requests (start, debug, close, run tests) into text commands on shell
 * subchannel 0, and turns subchannel-0 replies from the shell into app lifecycle callbacks.
 * Outgoing commands look like "[0]startApp <32 hex digits>": the UUID is written with its hyphens
 * stripped, and the string goes through sendMessageToShellChannel to every registered
 * IShellSubChannelListener, with this object as the source. Incoming text arrives in
 * messageReceived. It drops other subchannels, splits the text after the first "]" on spaces,
 * picks the event from the first token, rebuilds the UUID from the second token, and calls every
 * IDeviceChannelListener. Both listener lists are synchronized lists, and each dispatch runs over
 * a snapshot copy.
 */
package com.garmin.connectiq.common.communication.channels.device;

import com.garmin.connectiq.common.communication.channels.shell.IShellChannelListener;
import com.garmin.connectiq.common.communication.channels.shell.IShellChannelWriter;
import com.garmin.connectiq.common.communication.channels.shell.IShellSubChannel;
import com.garmin.connectiq.common.communication.channels.shell.IShellSubChannelListener;
import com.garmin.connectiq.common.communication.channels.shell.ShellChannelManager;
import com.garmin.connectiq.common.communication.channels.utils.MessageUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class DeviceChannel implements IShellSubChannel, IShellChannelListener, IShellChannelWriter {
	
	/**
	 * Serves two purposes: it prefixes every outgoing command and filters incoming messages, so
	 * only "[0]..." traffic is handled here.
	 */
	private final int GENERIC_SUBCHANNEL = 0;

	/**
	 * Receives decoded app events; a second list, mParentListeners, receives the outgoing command
	 * strings.
	 */
	private final List<IDeviceChannelListener> mListeners;
	private final List<IShellSubChannelListener> mParentListeners;
	
	public DeviceChannel() {
		mListeners = Collections.synchronizedList(new ArrayList<IDeviceChannelListener>());
		mParentListeners = Collections.synchronizedList(new ArrayList<IShellSubChannelListener>());
	}
	
	public void addDeviceChannelListener(IDeviceChannelListener listener) {
		// sync on the list with a synchronized lock first
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}
	
	/**
	 * Removes every element equal to the listener, not just the first, and returns true if at
	 * least one was removed.
	 */
	public boolean removeDeviceChannelListener(IDeviceChannelListener listener) {
		
		boolean removed = false;
		// sync on the list with a synchronized lock first
		synchronized (mListeners) {
			Iterator<IDeviceChannelListener> i = mListeners.iterator();
			while (i.hasNext()) {
				if (i.next().equals(listener)) {
					i.remove();
					removed = true;
				}
			}
		}
		return removed;
	}
	
	public void openApp(UUID appId) {
		
		openApp(appId, false);
	}
	
	/**
	 * With runNativePairing the command gains a trailing token, for example "[0]startApp
	 * 123e4567e89b12d3a456426614174000 runNativePairing".
	 */
	public void openApp(UUID appId, boolean runNativePairing) {
		if (runNativePairing) {
			sendMessageToShellChannel("[" + GENERIC_SUBCHANNEL + "]startApp " + appId.toString().replaceAll("-", "") + " runNativePairing");
		} else {
			sendMessageToShellChannel("[" + GENERIC_SUBCHANNEL + "]startApp " + appId.toString().replaceAll("-", ""));
		}
	}
	
	public void debugApp(UUID appId) {
		
		debugApp(appId, false);
	}
	
	public void debugApp(UUID appId, boolean runNativePairing) {
		if (runNativePairing) {
			sendMessageToShellChannel("[" + GENERIC_SUBCHANNEL + "]debugApp " + appId.toString().replaceAll("-", "") + " runNativePairing");
		} else {
			sendMessageToShellChannel("[" + GENERIC_SUBCHANNEL + "]debugApp " + appId.toString().replaceAll("-", ""));
		}
	}
	
	public void closeApp(UUID appId) {
		sendMessageToShellChannel("[" + GENERIC_SUBCHANNEL + "]closeApp " + appId.toString().replaceAll("-", ""));
	}
	
	/**
	 * A null list sends runAllTests; otherwise the names are joined with single spaces, so
	 * ["a","b"] gives "[0]runTests <id> a b". An empty list still sends runTests, with nothing
	 * after the id's trailing space.
	 */
	public void runTests(UUID appId, List<String> testNames) {
		
		if (null == testNames) {
			sendMessageToShellChannel("[" + GENERIC_SUBCHANNEL + "]runAllTests " + appId.toString().replaceAll("-", ""));
		} else {
			StringBuilder testBuilder = new StringBuilder();
			for (String test : testNames) {
				if (testBuilder.length() > 0) {
					testBuilder.append(" ");
				}
				
				testBuilder.append(test);
			}
			
			sendMessageToShellChannel("[" + GENERIC_SUBCHANNEL + "]runTests " + appId.toString().replaceAll("-", "") + 
					" " + testBuilder.toString());
		}
	}

	/**
	 * A hyphenless id is split into groups of 8, 4, 4, 4 and the rest, so
	 * "123e4567e89b12d3a456426614174000" becomes "123e4567-e89b-12d3-a456-426614174000". Text that
	 * UUID.fromString cannot parse makes it throw IllegalArgumentException.
	 */
	private UUID getUuid(String fromShell) {

		// the shell may send the UUID without hyphens; put them back
		// so that UUID.fromString can parse it
		if (!fromShell.contains("-")) {
			fromShell = fromShell.replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]+)",
					"$1-$2-$3-$4-$5");
		}
		
		return UUID.fromString(fromShell);
	}
	
	@Override
	public void messageReceived(String message) {
		
		int channel = MessageUtilities.getChannelFromMessage(message);
		if (channel != GENERIC_SUBCHANNEL) {
			return;
		}
		
		// If there is no "]", indexOf returns -1 and the whole message is kept. "[0]appTerminated
		// 123e...4000 bkgdEvts:1" splits into the event name, the id and the info token.
		String subMessage = message.substring(message.indexOf("]") + 1);
		String[] splitMessage = subMessage.split(" ");
		
		// copy the listeners so we can iterate without holding the lock
		// (in case listeners get added/removed)
		List<IDeviceChannelListener> copyOfListeners = new ArrayList<IDeviceChannelListener>();
		synchronized (mListeners) {
			copyOfListeners.addAll(mListeners);
		}
		
		// Every recognised event expects the app id as the second space-separated token.
		if (splitMessage[0].equals("appStarted")) {
			UUID appId = getUuid(splitMessage[1]);
			for (Iterator<IDeviceChannelListener> i = copyOfListeners.iterator(); i.hasNext();) {
				i.next().appStarted(appId);
			}
		} else if (splitMessage[0].equals("appSignatureCheckFailed")) {
			UUID appId = getUuid(splitMessage[1]);
			for (Iterator<IDeviceChannelListener> i = copyOfListeners.iterator(); i.hasNext();) {
				i.next().appSignatureCheckFailed(appId);
			}
		} else if (splitMessage[0].equals("appLaunchedFailed")) {
			UUID appId = getUuid(splitMessage[1]);
			for (Iterator<IDeviceChannelListener> i = copyOfListeners.iterator(); i.hasNext();) {
				i.next().appLaunchFailed(appId);
			}
		} else if (splitMessage[0].equals("appTerminated")) {
			IDeviceChannelListener.AppInfo appInfo = null;
			UUID appId = getUuid(splitMessage[1]);
			// The info token is optional, so listeners get a null AppInfo when the shell sends
			// only the id.
			if (splitMessage.length > 2) {
				appInfo = new IDeviceChannelListener.AppInfo(splitMessage[2]);
			}
			for (Iterator<IDeviceChannelListener> i = copyOfListeners.iterator(); i.hasNext();) {
				i.next().appTerminated(appId, appInfo);
			}
		} else if (splitMessage[0].equals("appCrashed")) {
			UUID appId = getUuid(splitMessage[1]);
			for (Iterator<IDeviceChannelListener> i = copyOfListeners.iterator(); i.hasNext();) {
				i.next().appCrashed(appId);
			}
		} else if (splitMessage[0].equals("appLaunching")) {
			UUID appId = getUuid(splitMessage[1]);
			for (Iterator<IDeviceChannelListener> i = copyOfListeners.iterator(); i.hasNext();) {
				i.next().appLaunching(appId);
			}
		} else if (splitMessage[0].equals("restartRequested")) {
			UUID appId = getUuid(splitMessage[1]);
			for (Iterator<IDeviceChannelListener> i = copyOfListeners.iterator(); i.hasNext();) {
				i.next().restartRequested(appId);
			}
		} else {
			// Unrecognised event names are only printed to standard output; no listener is told.
			System.out.println("unknown device message: " + message);
		}
	}

	@Override
	public void messageSent(String message) {
		
		// do nothing for now
	}

	@Override
	public void messageFailedToSend(String message, Exception cause) {
		
		// do nothing for now
	}

	@Override
	public void processExited(int exitCode) {
		
		// do nothing for now
	}

	@Override
	public void exceptionOccurred(Exception ex) {
		
		// do nothing for now
	}

	/**
	 * Ignores a listener that is already registered.
	 */
	@Override
	public void addShellSubChannelListener(IShellSubChannelListener listener) {
		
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
		
		// The copy is taken under the lock, then the calls run outside it, so a listener that adds
		// or removes itself during the callback cannot disturb the loop.
		List<IShellSubChannelListener> copyOfParentListeners = new ArrayList<IShellSubChannelListener>();
		synchronized (mParentListeners) {
			copyOfParentListeners.addAll(mParentListeners);
		}
		for (IShellSubChannelListener listener : copyOfParentListeners) {
			listener.messageReceivedFromSubChannel(this, message);
		}
	}
	
	@Override
	public ShellChannelManager.ShellChannel getShellChannel() {
		
		return ShellChannelManager.ShellChannel.DEVICE;
	}
}
