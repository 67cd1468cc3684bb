package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetWeakPointerDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Shares the "DO" key; the WEAK_POINTER type code is the only field that separates it from the
 * other detail commands.
 */
public class GetWeakPointerDetails extends Command {
    private final int mMemHandle;

    /**
     * Constructor for a GetWeakPointerDetails object which contains the
     * memHandle and the currentContext
     * which will be used to determine the command and who the application
     * has to get details.
     *
     * @param memHandle int memory handle of the weak pointer
     */
    public GetWeakPointerDetails(int memHandle, HashMap<Integer, Object> context) {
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
        // The type code is the ordinal of WEAK_POINTER, so reordering MonkeyCValue.Type changes
        // the request. Handle 4096 is sent as "1000", and a negative handle as eight hex digits.
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.WEAK_POINTER.ordinal()) + " " +
                Integer.toHexString(mMemHandle);
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetWeakPointerDetailsResponse with the information of the weak pointer parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        return new GetWeakPointerDetailsResponse(response);
    }
}
