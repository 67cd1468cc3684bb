package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetDoubleValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Shares the "DO" key with the other value commands; the DOUBLE type code is what separates this
 * request from them.
 */
public class GetDoubleValue extends Command {
    private final int mDoubleHandle;

    /**
     * Constructor for a GetDoubleValue object which contains the
     * DoubleHandle
     * which will be used to tell the mDevice what double with the memHandle
     * has to be sent back to the application debugger
     *
     * @param doubleHandle int value with the memHandle that identifies the double to receive
     * @param context      HashMap<Integer, Object> containing all useful info to know what the object the values unpack to
     */
    public GetDoubleValue(int doubleHandle, HashMap<Integer, Object> context) {
        super("DO", context);
        mDoubleHandle = doubleHandle;
    }

    /**
     * This overrides the toString method where the actual command
     * is defined and sent to the mDevice to execute the action
     *
     * @return the command string
     */
    @Override
    public String toString() {
        // The type code is the ordinal of DOUBLE, so it shifts if constants are added or moved in
        // MonkeyCValue.Type. A negative handle is sent as eight hex digits, e.g. -2 as "fffffffe".
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.DOUBLE.ordinal()) + " " +
                         Integer.toHexString(mDoubleHandle);
    }

    /**
     * Returns the corresponding response for this command.
     *
     * @param response String representing the corresponding response from the mDevice
     * @return GetDoubleValueResponse with the information of the double parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        return new GetDoubleValueResponse(response);
    }
}
