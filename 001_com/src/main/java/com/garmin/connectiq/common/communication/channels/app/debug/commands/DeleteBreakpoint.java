package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.DeleteBreakpointResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

/**
 * Identifies the breakpoint only by its program counter; no other identifier is sent.
 */
public class DeleteBreakpoint extends Command {
    /**
     * int breakpoint program counter value used to define where the breakpoint
     * to be removed is. This should be defined
     * after the command with a space.
     */
    private final int mBreakpointPc;

    /**
     * Constructor for DeleteBreakpoint, assigns the mBreakpointPc
     * @param pc program counter value
     */
    public DeleteBreakpoint(int pc) {
        super("DE");
        mBreakpointPc = pc;
    }

    /**
     * Returns the mCommand, a space , and the pc line converted to an hex String
     */
    @Override
    public String toString() {
        // Same encoding as AddBreakpoint: lowercase hex without prefix, so pc 256 is sent as "DE
        // 100" and -1 as "DE ffffffff".
        String pc = Integer.toHexString(mBreakpointPc);

        return mCommand + " " + pc;
    }

    /**
     * Returns the corresponding DeleteBreakpointResponse for the response
     * @param response String response from the mDevice
     * @return DeleteBreakpointResponse with the corresponding response after
     * the mDevice has tried to delete the breakpoint at the corresponding pc value
     */
    @Override
    public Response getResponse(String response) {
        return new DeleteBreakpointResponse(response);
    }

    /**
     * Gets the PC value that the breakpoint was deleted from
     */
    public int getPcValue() {
        return mBreakpointPc;
    }
}
