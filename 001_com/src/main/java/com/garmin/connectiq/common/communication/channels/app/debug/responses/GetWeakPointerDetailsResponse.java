/*
 * Checks and parses a VM reply about a weak pointer: "0" means the target is gone, while "1 <type>
 * <value>" means it is alive and carries the target's value. Parsing runs only after the base
 * constructor has accepted the reply and found it is not the error code.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.GetWeakPointerDetails GetWeakPointerDetails}.
 */
public class GetWeakPointerDetailsResponse extends Response {
    
    private final boolean mAlive;
    private final MonkeyCValue mPointedAt;
    
    public GetWeakPointerDetailsResponse(String rawResponse) {
        super(rawResponse);
        if (succeeded()) {
            mAlive = rawResponse.substring(0, 1).equals("1");
            if (mAlive) {
                // Skips the "1" and the character after it, then passes the first two
                // space-separated tokens as the type and the value.
                String[] splitResponse = rawResponse.substring(2).split(" ");
                mPointedAt = new MonkeyCValue(splitResponse[0], splitResponse[1]);
            } else {
                mPointedAt = null;
            }
        } else {
            mAlive = false;
            mPointedAt = null;
        }
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        if (rawResponse.equals(ERROR_RESPONSE)) {
            return true;
        } else {
            try {
                // An empty reply throws here, and replies such as "1" or "1 " fail on the
                // substring or the token index; each is caught below as invalid.
                if (rawResponse.substring(0, 1).equals("0")) {
                    // A dead pointer must be the bare "0" with nothing after it.
                    return rawResponse.length() == 1;
                } else if (rawResponse.substring(0, 1).equals("1")) {
                    String[] splitResponse = rawResponse.substring(2).split(" ");
                    new MonkeyCValue(splitResponse[0], splitResponse[1]);
                    return true;
                } else {
                    return false;
                }
            } catch (IndexOutOfBoundsException ex) {
                return false;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }
    
    /**
     * @return true if the object pointed to is still alive.
     */
    public boolean isPointedToObjectAlive() {
        return mAlive;
    }
    
    /**
     * @return the {@link MonkeyCValue value} of the responded-to weak pointer's object, or null. 
     */
    public MonkeyCValue getPointedToObject() {
        return mPointedAt;
    }
    
}
