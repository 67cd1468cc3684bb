package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetByteArrayValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Uses the shared "DO" key; only the type code sent after it marks this handle as a byte array.
 */
public class GetByteArrayValue extends Command {
    private final int mByteArrayHandle;

    /**
     * Constructor for a GetByteArrayValue object which contains the
     * ByteArrayHandle
     * which will be used to tell the mDevice what array with the memHandle
     * has to be sent back to the application debugger
     *
     * @param byteArrayHandle int value with the memHandle that identifies the array to receive
     */
    public GetByteArrayValue(int byteArrayHandle, HashMap<Integer, Object> context) {
        super("DO", context);
        mByteArrayHandle = byteArrayHandle;
    }

    /**
     * This overrides the toString method where the actual command
     * is defined and sent to the mDevice to execute the action
     *
     * @return the command string
     */
    @Override
    public String toString() {
        // The type code is the ordinal of BYTE_ARRAY in MonkeyCValue.Type, so reordering that enum
        // changes the request. Both fields are lowercase hex without leading zeros; handle 255 is
        // sent as "ff".
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.BYTE_ARRAY.ordinal()) + " "
                + Integer.toHexString(mByteArrayHandle);
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetByteArrayValueResponse with the information of the array parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        return new GetByteArrayValueResponse(response);
    }
}
