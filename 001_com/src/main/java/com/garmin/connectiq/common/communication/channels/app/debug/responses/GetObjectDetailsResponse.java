package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.DebugProtocolException;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCObjectDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.GetObjectDetails GetObjectDetails}.
 */
public class GetObjectDetailsResponse extends Response {
    
    private final List<MonkeyCObjectDetails> mObjectDetails;
    
    /**
     * Details are parsed twice, once during validation in the superclass constructor and again
     * here; the list is null unless the response succeeded.
     */
    public GetObjectDetailsResponse(String rawResponse) throws DebugProtocolException {
        super(rawResponse);
        if (succeeded()) {
            mObjectDetails = parseResponse(rawResponse);
        } else {
            mObjectDetails = null;
        }
    }
    
    /**
     * Checks that the response is the error response or that every entry parses as object details.
     * @param rawResponse the raw/unparsed response string
     * @return true if the response string is valid
     */
    @Override
    protected boolean responseValid(String rawResponse) {
        if (rawResponse.equals(ERROR_RESPONSE)) {
            return true;
        } else {
            try {
                // Parsed only for its exceptions; an index, number or protocol error from any
                // entry makes the whole response invalid.
                parseResponse(rawResponse);
                return true;
            } catch (IndexOutOfBoundsException ex) {
                return false;
            } catch (NumberFormatException ex) {
                return false;
            } catch (DebugProtocolException ex) {
                return false;
            }
        }
    }
    
    /**
     * Splits on ';' into one MonkeyCObjectDetails per entry, so "a;b;" gives entries "a" and "b".
     * An empty response still yields one empty entry.
     */
    private ArrayList<MonkeyCObjectDetails> parseResponse(String rawResponse) throws DebugProtocolException {
        // remove the trailing ;
        if (rawResponse.endsWith(";")) {
            rawResponse = rawResponse.substring(0, rawResponse.length() - 1);
        }
        
        ArrayList<MonkeyCObjectDetails> objectDetails = new ArrayList<MonkeyCObjectDetails>();
        
        String[] objectDetailEntries = rawResponse.split(";");
        
        for (String objectDetailEntry : objectDetailEntries) {
            objectDetails.add(new MonkeyCObjectDetails(objectDetailEntry));
        }
        
        return objectDetails;
    }
    
    /**
     * Returns the list of object details returned from the VM.
     * @return the list of object details returned from the VM.
     */
    public List<MonkeyCObjectDetails> getObjectDetails() {
        return mObjectDetails;
    }
    
}
