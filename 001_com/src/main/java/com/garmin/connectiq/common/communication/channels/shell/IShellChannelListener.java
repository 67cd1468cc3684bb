package com.garmin.connectiq.common.communication.channels.shell;

import com.garmin.connectiq.common.communication.shell.IShellProcessListener;

/**
 * Interface for all the channel listeners.
 */
public interface IShellChannelListener extends IShellProcessListener {
}
