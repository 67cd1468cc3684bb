package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetObjectContentResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * GetObjectContent represents the command that is used to get the ByteCode representation ( as
 * oppose to
 * GetObjectDetails, which gives information about the object )
 * of the content of an object
 */
public class GetObjectContent extends Command {

    /**
     * Ptr of the memory chunk that the object being inspected is on
     */
    private final int mObjectMemHandle;

    /**
     * Symbol that represents the object being inspected
     */
    private final int mSymbol;

    /**
     * Constructor for GetObjectContent
     *
     * @param objectMemHandle Ptr of the memory chunk that the object being inspected
     *                        is on
     * @param symbol          symbol ID that represents the object being inspected
     * @param context         hash table for the different object types and values to take
     */
    public GetObjectContent(int objectMemHandle, int symbol, HashMap<Integer, Object> context) {
        // Uses the "GV" key rather than the shared "DO" one, and sends the symbol as a third field
        // after the handle.
        super("GV", context);

        mObjectMemHandle = objectMemHandle;
        mSymbol = symbol;
    }

    /**
     * Overrides the Object Class so that the return value is the
     * actual formatted string that is understandable by the mDevice.
     *
     * @return String containing the actual string that traverses as the mCommand
     */
    @Override
    public String toString() {
        // Unlike the "DO" commands, the type code here is taken from OBJECT's value field rather
        // than its ordinal, so it follows that field and not the enum order. Handle 4096 and
        // symbol 31 end the text with "1000 1f".
        return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.OBJECT.value) + " "
                + Integer.toHexString(mObjectMemHandle) + " " + Integer.toHexString(mSymbol);
    }

    /**
     * Overridden abstract method that must be used by all commands which extend this.
     * This method creates the corresponding type of Response according to the
     * command type from the mDevice response as String
     *
     * @param response (String) containing the actual response from the mDevice
     * @return GetObjectContentResponse containing the all the information about the object being
     * inspected including all its properties, memory
     * chunk, fields and methods
     */
    @Override
    public Response getResponse(String response) {
        // Nothing is caught here, so any exception from the GetObjectContentResponse constructor
        // reaches the caller, unlike GetObjectDetails.
        return new GetObjectContentResponse(response);
    }
}
