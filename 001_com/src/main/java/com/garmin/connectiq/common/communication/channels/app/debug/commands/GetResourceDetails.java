package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetResourceDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * A "DO" command like the other detail requests; only the RESOURCE type code distinguishes it.
 */
public class GetResourceDetails extends Command {
    private final int mMemHandle;

    /**
     * Constructor for a GetResourceDetails object which contains the
     * memHandle and the currentContext
     * which will be used to determine the command and who the application
     * has to get details.
     *
     * @param memHandle int memory handle of the resource
     */
    public GetResourceDetails(int memHandle, HashMap<Integer, Object> context) {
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
        // The type code is the ordinal of RESOURCE in MonkeyCValue.Type, so inserting or moving
        // constants there changes what is sent. Handle 4096 is sent as "1000".
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.RESOURCE.ordinal()) + " " +
                         Integer.toHexString(mMemHandle);
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetResourceDetailsResponse with the information of the resource parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        return new GetResourceDetailsResponse(response);
    }
}
