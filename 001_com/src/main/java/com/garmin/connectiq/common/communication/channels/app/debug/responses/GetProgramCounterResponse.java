package com.garmin.connectiq.common.communication.channels.app.debug.responses;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.GetProgramCounter GetProgramCounter}.
 */
public class GetProgramCounterResponse extends Response {
    
    private final int mPc;
    
    public GetProgramCounterResponse(String rawResponse) {
        super(rawResponse);
        if (succeeded()) {
            // Hex without a prefix, e.g. "1a2" gives 418; values above 7fffffff fail parseInt and
            // were already rejected as invalid.
            mPc = Integer.parseInt(rawResponse, 16);
        } else {
            // -1 marks a failed or invalid response.
            mPc = -1;
        }
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        if (rawResponse.equals(ERROR_RESPONSE)) {
            return true;
        } else {
            try {
                Integer.parseInt(rawResponse, 16);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }
    
    /**
     * Returns the current program counter of the VM.
     * @return the current program counter of the VM
     */
    public int getPc() {
        return mPc;
    }
}
