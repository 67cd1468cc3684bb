package com.garmin.connectiq.common.communication.channels.app.debug;

import java.util.Set;
import java.util.UUID;

/**
 * A listener that can be added to the Debugger class intending to attach to a program
 */
public interface IDebugClient extends IDebugProtocolListener {

    /**
     * Messages carrying any app id in this set are processed; all others are ignored.
     */
    public Set<UUID> getAppUUID();
}
