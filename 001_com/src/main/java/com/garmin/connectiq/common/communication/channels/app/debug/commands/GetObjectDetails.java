package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.DebugProtocolException;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetObjectDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * GetObjectDetails represents the command to send the mDevice to get
 * the properties of an object
 */
public class GetObjectDetails extends Command {

    /**
     * Ptr of the memory chunk that the object being inspected is on
     */
    private final int mMemHandle;

    /**
     * Constructor for a GetObjectDetails object which contains the
     * memHandle and the currentContext
     * which will be used to determine the command and who the application
     * has to get details.
     *
     * @param memHandle int memory handle of the object
     * @param context   HashMap<Integer, Object> containing all useful info to know what the object the values unpack to
     */
    public GetObjectDetails(int memHandle, HashMap<Integer, Object> context) {
        // Shares the "DO" key with the other detail requests; the OBJECT type code selects object
        // details.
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
        // The type code is the ordinal of OBJECT, while GetObjectContent sends OBJECT.value; the
        // two differ whenever that field does not match the declaration order.
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.OBJECT.ordinal()) + " " + Integer
                .toHexString(mMemHandle);
    }

    /**
     * Returns the corresponding response for this command, or null if the
     * response could not be parsed.
     *
     * @param response String representing the corresponding response from the mDevice
     * @return GetObjectDetailsResponse with the information of the object parsed
     * from the response from the mDevice.
     */
    @Override
    public Response getResponse(String response) {
        // A reply that fails to parse yields null instead of an exception, so callers must check
        // for null before using the response. Only DebugProtocolException is caught; any other
        // exception still propagates.
        try {
            return new GetObjectDetailsResponse(response);
        } catch (DebugProtocolException ex) {
            return null;
        }
    }
}
