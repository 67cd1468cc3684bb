package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.AddBreakpointResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

/**
 * AddBreakpoint represents the command sent to the mDevice to add a breakpoint
 * to the currently executing mao file. It must come with a Program Counter value
 * encoded in the command which is at what point during execution the breakpoint
 * should trigger.
 *
 * Example:
 *
 * (app -> mDevice):
 *
 * BR 100
 *
 *  * (mDevice -> app):
 *
 * *BR 0
 *
 */
public class AddBreakpoint extends Command {
    /**
     * int program counter value used to define where the breakpoint should hit
     * during execution. This should be defined after the command with a space.
     */
    private final int mPcValue;

    /**
     * Constructor for AddBreakpoint, assigns the mPcValue
     * @param pc program counter value
     */
    public AddBreakpoint(int pc) {
        // BR is the key the device dispatches on; the program counter is appended only when
        // toString builds the text sent.
        super("BR");
        mPcValue = pc;
    }

    /**
     * Returns the mCommand, a space , and the pc line converted to an hex String
     */
    @Override
    public String toString() {
        // Lowercase hex with no prefix or leading zeros, so a pc of 256 is sent as "BR 100". A
        // negative pc is written as its 32-bit two's complement, e.g. -1 gives "BR ffffffff".
        String pc = Integer.toHexString(mPcValue);

        return mCommand + " " + pc;
    }

    /**
     * Returns the corresponding AddBreakpointResponse for the response
     * @param response String response from the mDevice
     * @return AddBreakpointResponse with the corresponding response after
     * the Add Breakpoint Command command has been executed on the mDevice
     */
    @Override
    public Response getResponse(String response) {
        return new AddBreakpointResponse(response);
    }

    /**
     * Gets the PcVal that the breakpoint was added on
     */
    public int getPcValue() {
        return mPcValue;
    }
}
