/*
 * Sends device-open and client-capability commands to the shell, and turns its generic-subchannel
 * replies into device and shell-connection callbacks. Each outgoing string carries a "[n]" prefix:
 * 0 for generic commands and 1 for capabilities. Every registered IShellSubChannelListener
 * receives it, with this object as the source. messageReceived acts only on subchannel 0: it
 * splits the text after the first "]" on spaces and picks a callback from the first token.
 * Messages with unknown names are ignored without any output.
 */
package com.garmin.connectiq.common.communication.channels.platform;

import com.garmin.connectiq.common.communication.channels.shell.IShellChannelListener;
import com.garmin.connectiq.common.communication.channels.shell.IShellChannelWriter;
import com.garmin.connectiq.common.communication.channels.shell.IShellSubChannel;
import com.garmin.connectiq.common.communication.channels.shell.IShellSubChannelListener;
import com.garmin.connectiq.common.communication.channels.shell.ShellChannelManager;
import com.garmin.connectiq.common.communication.channels.utils.MessageUtilities;

import java.util.ArrayList;
import java.util.List;

public class PlatformChannel implements IShellSubChannel, IShellChannelListener, IShellChannelWriter {

	/**
	 * Sets the numbers used in the "[n]" prefix. Incoming messages are only accepted on
	 * GENERIC_SUBCHANNEL, so shell text on subchannel 1 is ignored.
	 */
	private enum Channel {
		
		GENERIC_SUBCHANNEL(0),
		CAPABILITIES_SUBCHANNEL(1);
		
		private final int mChannel;
		
		Channel(int channel) {
			mChannel = channel;
		}
		
		private int getChannel() {
			return mChannel;
		}
	}
	
	/**
	 * Each constant holds the exact text sent after the "[1]" prefix.
	 */
	public enum ClientCapability {
		
		REQUEST_RESTART("requestRestart");
		
		private final String mCapability;
		
		ClientCapability(String capability) {
			
			mCapability = capability;
		}
		
		public String getCapability() {
			return mCapability;
		}
	}
	
	private final List<IPlatformChannelListener> mListeners = new ArrayList<IPlatformChannelListener>();
	private final List<IShellSubChannelListener> mParentListeners = new ArrayList<IShellSubChannelListener>();
	
	/**
	 * Ignores a listener that is already registered, so removal below finds at most one entry.
	 */
	public void addPlatformChannelListener(IPlatformChannelListener listener) {
		
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public boolean removePlatformChannelListener(IPlatformChannelListener listener) {
		
		return mListeners.remove(listener);
	}
	
	/**
	 * Builds a command such as "[0]openDevice abc" and sends the device id exactly as given.
	 */
	public void openDevice(String deviceId) {
		
		for (IShellSubChannelListener listener : mParentListeners) {
			listener.messageReceivedFromSubChannel(this, "[" + Channel.GENERIC_SUBCHANNEL.getChannel() + "]openDevice " + deviceId);			
		}	
	}
	
	/**
	 * Sends one message per capability to each listener, so two listeners and one REQUEST_RESTART
	 * produce two "[1]requestRestart" messages. An empty list sends nothing.
	 */
	public void sendClientCapabilities(List<ClientCapability> capabilities) {
	    
	    for (IShellSubChannelListener listener : mParentListeners) {
	        for (ClientCapability capability : capabilities) {
	            listener.messageReceivedFromSubChannel(this, "[" + Channel.CAPABILITIES_SUBCHANNEL.getChannel() + "]" + capability.getCapability());            
	        }           
	    }   
	}
	
	@Override
	public void messageReceived(String message) {
		
		int channel = MessageUtilities.getChannelFromMessage(message);
		if (channel != Channel.GENERIC_SUBCHANNEL.getChannel()) {
			return;
		}
		
		// Without a "]", indexOf returns -1 and the whole message is parsed.
		String subMessage = message.substring(message.indexOf("]") + 1);
		String[] splitMessage = subMessage.split(" ");
		
		// deviceStarted and deviceTerminated expect the device id as the second space-separated
		// token; the shell-connection events take no arguments.
		if (splitMessage[0].equals("deviceStarted")) {
			for (IPlatformChannelListener listener : mListeners) {
				listener.deviceStarted(splitMessage[1]);
			}
		} else if (splitMessage[0].equals("deviceTerminated")) {
			for (IPlatformChannelListener listener : mListeners) {
				listener.deviceTerminated(splitMessage[1]);
			}
		} else if (splitMessage[0].equals("shellDisconnected")) {
			for (IPlatformChannelListener listener : mListeners) {
				listener.shellDisconnected();
			}
		} else if (splitMessage[0].equals("shellConnected")) {
			for (IPlatformChannelListener listener : mListeners) {
				listener.shellConnected();
			}
		}
	}

	@Override
	public void messageSent(String message) {

		// null implementation
	}

	@Override
	public void messageFailedToSend(String message, Exception cause) {

		// null implementation
	}

	@Override
	public void processExited(int exitCode) {

		// null implementation
	}

	@Override
	public void exceptionOccurred(Exception ex) {

		// null implementation		
	}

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
		
		for (IShellSubChannelListener listener : mParentListeners) {
			listener.messageReceivedFromSubChannel(this, message);
		}
	}

	@Override
	public ShellChannelManager.ShellChannel getShellChannel() {
		
		return ShellChannelManager.ShellChannel.SIM;
	}
}
