package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetLocalValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * GetLocalValue represents the command that is used to get the actual value
 * of a variable at a specific frame index and position in the variable list.
 *
 * Example:
 *
 * (app -> mDevice):
 *
 * GL 00 00 <CR>
 *
 * (mDevice -> app):
 *
 * *GL <DATA>\0
 *
 */
public class GetLocalValue extends Command {
    /**
     * Each index is limited to a byte, so neither can hold a positive value above 127.
     */
    private final byte mStackFrame;
    private final byte mLocalValue;

    /**
     * GetLocalValue Constructor
     * @param stackFrame  stack frame index from where the command should get the value
     * @param localValue  local variable index from where the command should get the value
     */
    public GetLocalValue(byte stackFrame, byte localValue, HashMap<Integer,
            Object> context) {
        super("GL", context);

        mStackFrame = stackFrame;
        mLocalValue = localValue;
    }

    /**
     * Returns the mCommand and the stackFrame and localValue converted to hex
     * to be sent to the device
     */
    @Override
    public String toString() {
        // Bytes are widened with sign extension, so (byte) 200 is sent as "ffffffc8". Frame 0 and
        // local 0 give "GL 0 0", with no zero padding.
        return mCommand + " " + Integer.toHexString(mStackFrame) + " " +
                        Integer.toHexString(mLocalValue);
    }

    /**
     * Receive the response from the simulator as a String being '*GL' + memory handle
     * followed by the data
     * @param response String response from the mDevice
     * @return GetLocalValueResponse with the result from the command (if the command was
     * executed or not, memory handle, and data that contains the value)
     */
    @Override
    public Response getResponse(String response) {
        // The memory handle and the data are extracted by GetLocalValueResponse, not here.
        return new GetLocalValueResponse(response);
    }
}
