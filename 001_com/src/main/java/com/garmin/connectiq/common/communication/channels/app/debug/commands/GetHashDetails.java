package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetHashDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Another "DO" command; the HASH type code after the key is the only thing that differs from the
 * other detail requests.
 */
public class GetHashDetails extends Command {
    private final int mMemHandle;

    /**
     * Constructor for a GetHashDetails object which contains the
     * memHandle and the currentContext
     * which will be used to determine the command and who the application
     * has to get details.
     *
     * @param memHandle int memory handle of the hash
     */
    public GetHashDetails(int memHandle, HashMap<Integer, Object> context) {
        super("DO", context);
        mMemHandle = memHandle;
    }

    /**
     * This overrides the toString method where the actual command
     * is defined and sent to the mDevice to execute the action
     *
     * @return the command string
     */
    @Override
    public String toString() {
        // The type code follows the declaration order of MonkeyCValue.Type, since it is an
        // ordinal. The handle is plain lowercase hex, so 4096 is sent as "1000".
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.HASH.ordinal()) + " " +
                         Integer.toHexString(mMemHandle);
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetHashDetailsResponse with the information of the hash parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        return new GetHashDetailsResponse(response);
    }
}
