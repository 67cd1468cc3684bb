package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Abstract representation of a response from the VM.
 * Used for converting response strings into parseable format.
 * Any {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.Command commands} that use a response should 
 * have a corresponding {@link Response response} subclass for handling specific types of response data.
 */
public abstract class Response {
    
    /**
     * Sent for a failed command; subclasses treat it as valid but not succeeded.
     */
    public static final String ERROR_RESPONSE = "-1";
    
    protected final String mRawResponse;
    
    protected final boolean mIsValid;
    protected final boolean mSucceeded;
    
    /**
     * Whole-string match: only "1" and "-1" pass, so "0" or surrounding whitespace fails.
     */
    public static boolean validateBooleanResponse(String rawResponse) {
        return rawResponse.matches("(-)?1");
    }
    
    /**
     * Accepts the error response, or exactly two space-separated tokens: a hex type code, then a
     * value.
     */
    public static boolean validateTypeAndValueResponse(String rawResponse) {
        if (rawResponse.equals(ERROR_RESPONSE)) {
            return true;
        } else {                            
            String[] splitResponse = rawResponse.split(" ");
            // expecting exactly a type and a value
            if (splitResponse.length != 2) {
                return false;
            }
            return validateTypeAndValue(splitResponse[0], splitResponse[1]);
        }
    }
    
    public static boolean validateTypeAndValue(String type, String content) {
        try {
            // The type must fit a signed byte, so hex codes above 7f throw NumberFormatException
            // and are invalid.
            switch (MonkeyCValue.Type.fromByte(Byte.parseByte(type, 16))) {
                // long (direct portion of int value)
                case INT:
                case STRING:
                case OBJECT:
                case ARRAY:
                case HASH:
                case SYMBOL:
                case LONG:
                case DOUBLE:
                case CHAR:
                case BYTE_ARRAY:
                case CLASSDEF:
                case PRIMITIVE_OBJECT:
                case RESOURCE:
                case PRIMITIVE_MODULE:
                case RESOURCEID:
                    // The value must be hex that fits a signed long.
                    Long.parseLong(content, 16);
                    return true;
                case FLOAT:
                    // The low 32 bits are taken as IEEE float bits, e.g. "3f800000" is 1.0; any
                    // hex that fits a long passes.
                    Float.intBitsToFloat(Long.valueOf(content, 16).intValue());
                    return true;
                case BOOLEAN:
                    // Only hex 0 or 1 is accepted.
                    int contentVal = Integer.parseInt(content, 16);
                    return (Integer.parseInt(content, 16) == 0) || (contentVal == 1);
                // null types
                case NULL:
                case WEAK_POINTER:
                    return true;
                default:
                    return false;
            }
        } catch (IndexOutOfBoundsException ex) {
            return false;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
    
    /**
     * responseValid runs from this constructor, before any subclass constructor body, so
     * implementations must work from the argument alone and not read subclass fields, which are
     * still unset.
     */
    public Response(String rawResponse) {
        mRawResponse = rawResponse;
        mIsValid = responseValid(rawResponse);
        mSucceeded = mIsValid && !rawResponse.equals(ERROR_RESPONSE);
    }
    
    @Override
    public String toString() {
        return mRawResponse;
    }
    
    /**
     * Checks the validity of the response as per protocol. 
     * A simulator error is not necessarily considered invalid by this method.
     * @param rawResponse the raw/unparsed response string
     * @return true if the response string is valid
     */
    protected abstract boolean responseValid(String rawResponse);
    
    /**
     * Returns the validity of the parsed response as per protocol. 
     * A simulator error is not considered invalid by this method.
     * @return true if the response is valid
     */
    public boolean isValid() {
        return mIsValid;
    }
    
    /**
     * Returns true if the response is valid and does not contain a simulator error response (-1).
     * @see #isValid()
     * @return true if the response is valid and does not contain a simulator error response (-1)
     */
    public boolean succeeded() {
        return mSucceeded;
    }
    
    /**
     * Returns the raw response string.
     * @return the raw response string
     */
    public String getRawResponse() {
        return mRawResponse;
    }
    
}
