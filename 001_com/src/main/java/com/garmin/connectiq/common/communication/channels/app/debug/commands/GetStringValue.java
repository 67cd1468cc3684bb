package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetStringValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Reads a string through the shared "DO" key; the STRING type code after it is what marks the
 * request.
 */
public class GetStringValue extends Command {
    private final int mStringHandle;

    /**
     * Constructor for a GetStringValue object which contains the
     * StringHandle
     * which will be used to tell the mDevice what string with the memHandle
     * has to be sent back to the application debugger
     *
     * @param stringHandle int value with the memHandle that identifies the string to receive
     */
    public GetStringValue(int stringHandle, HashMap<Integer, Object> context) {
        super("DO", context);
        mStringHandle = stringHandle;
    }

    /**
     * This overrides the toString method where the actual command
     * is defined and sent to the mDevice to execute the action
     *
     * @return the command string
     */
    @Override
    public String toString() {
        // Because the type code is an ordinal, it depends on the declaration order of
        // MonkeyCValue.Type. The handle is lowercase hex with no padding, so 255 becomes "ff".
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.STRING.ordinal()) + " " +
                         Integer.toHexString(mStringHandle);
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetStringValueResponse with the information of the string parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        return new GetStringValueResponse(response);
    }
}
