package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetLongValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Shares the "DO" key; the LONG type code that follows is what the device uses to tell this
 * request from the other value reads.
 */
public class GetLongValue extends Command {
    private final int mLongHandle;

        /**
         * Constructor for a GetLongValue object which contains the
         * LongHandle
         * which will be used to tell the mDevice what long with the memHandle
         * has to be sent back to the application debugger
         *
         * @param longHandle int value with the memHandle that identifies the long to receive
         * @param context      HashMap<Integer, Object> containing all useful info to know what the object the values unpack to
         */
        public GetLongValue(int longHandle, HashMap<Integer, Object> context) {
            super("DO", context);
            mLongHandle = longHandle;
        }

        /**
         * This overrides the toString method where the actual command
         * is defined and sent to the mDevice to execute the action
         *
         * @return the command string
         */
        @Override
        public String toString() {
            // The type code is the ordinal of LONG, so reordering MonkeyCValue.Type changes the
            // request. The handle is lowercase hex without padding; a negative handle becomes
            // eight digits, e.g. -1 as "ffffffff".
            return mCommand + " " + Integer.toHexString(MonkeyCValue.Type.LONG.ordinal()) + " " +
                    Integer.toHexString(mLongHandle);
        }

        /**
         * Returns the corresponding response for this command.
         *
         * @param response String representing the corresponding response from the mDevice
         * @return GetLongValueResponse with the information of the long parsed
         * from the response from the mDevice.
         */
        @Override
        public Response getResponse(String response) {
            // The reply is passed unchanged to GetLongValueResponse, which does all the parsing.
            return new GetLongValueResponse(response);
        }
}
