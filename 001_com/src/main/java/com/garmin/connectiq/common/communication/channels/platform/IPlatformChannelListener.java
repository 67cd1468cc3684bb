/*
 * Callbacks for device start and stop and for shell connect and disconnect events.
 */
package com.garmin.connectiq.common.communication.channels.platform;

public interface IPlatformChannelListener {

	public void deviceStarted(String deviceId);
	public void deviceTerminated(String deviceId);
	public void shellConnected();
	public void shellDisconnected();
}
