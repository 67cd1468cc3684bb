package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetItemInArrayResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Unlike the "DO" commands, the caller supplies both type codes, and they are sent as given with
 * no check against MonkeyCValue.Type.
 */
public class GetItemInArray extends Command {
    private byte mValueType;
    private int mValue;
    private byte mIndexType;
    /**
     * These fields are not final, but nothing here assigns them outside the constructor.
     */
    private int mIndex;

    /**
     * Constructor for a GetItemInArray object which contains the
     * array ValueType, the array value(memHandle), the index Type
     * and the index
     *
     * @param valueType type of the container value
     * @param value     Memory handle
     * @param indexType type of the index
     * @param index     index value
     */
    public GetItemInArray(byte valueType, int value, byte indexType,
                          int index, HashMap<Integer, Object> context) {
        super("GA", context);
        mValueType = valueType;
        mValue = value;
        mIndexType = indexType;
        mIndex = index;
    }

    /**
     * This overrides the toString method where the actual command
     * is defined and sent to the mDevice to execute the action
     *
     * @return the command string
     */
    @Override
    public String toString() {
        // The two type bytes are widened to int with sign extension, so a byte of -1 is sent as
        // "ffffffff" rather than "ff". Values from 0 to 127 come out as one or two digits, e.g. 10
        // as "a".
        return mCommand + " " + Integer.toHexString(mValueType) + " " +
                        Integer.toHexString(mValue) + " " +
                        Integer.toHexString(mIndexType) + " " +
                        Integer.toHexString(mIndex);
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetItemInArrayResponse
     */
    @Override
    public Response getResponse(String response) {
        return new GetItemInArrayResponse(response);
    }
}
