package com.garmin.connectiq.common.communication.channels.app.debug.responses;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.GetStringValue GetStringValue}.
 */
public class GetStringValueResponse extends Response {
    
    private final String mString;
    
    public GetStringValueResponse(String rawResponse) {
        super(rawResponse);
        if (succeeded()) {
            // Drops the surrounding quotes and unescapes only \" to a plain quote, so a raw "a\"b"
            // becomes a"b; other backslash sequences stay as sent.
            mString = rawResponse.substring(1, rawResponse.length() - 1).replace("\\\"", "\"");
        } else {
            mString = null;
        }
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        if (rawResponse.equals(ERROR_RESPONSE)) {
            return true;
        } else {
            try {
                // an opening and a closing quote are both required
                if (rawResponse.length() < 2 || !rawResponse.startsWith("\"") || !rawResponse.endsWith("\"")) {
                    return false;
                } else {
                    return true;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }
    
    /**
     * Returns the string accessible from the given string id.
     * @return the string accessible from the given string id.
     */
    public String getString() {
        return mString;
    }
    
}
