package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetArrayDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Shares the "DO" key with the other detail and value commands; only the type code that follows
 * tells them apart.
 */
public class GetArrayDetails extends Command {
    private final int mMemHandle;

    /**
     * Constructor for a GetArrayDetails object which contains the
     * memHandle and the currentContext
     * which will be used to determine the command and who the application
     * has to get details.
     *
     * @param memHandle int memory handle of the array
     */
    public GetArrayDetails(int memHandle, HashMap<Integer, Object> context) {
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
        // The type code is the ordinal of ARRAY in MonkeyCValue.Type, so reordering or inserting
        // constants there changes what is sent. The handle is lowercase hex, so 4096 goes out as
        // "1000".
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.ARRAY.ordinal()) + " " +
        Integer.toHexString(mMemHandle);
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetArrayDetailsResponse with the information of the array parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        return new GetArrayDetailsResponse(response);
    }
}
