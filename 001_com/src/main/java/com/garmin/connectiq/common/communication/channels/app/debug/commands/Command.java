package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * Abstract class that handles all the commands that carry on the mDevice and
 * determine what to do based upon the mCommand value and parameters.
 *
 * Each subclass implements the toString method which determines the string
 * which will be sent as the actual command for the mDevice to
 * understand, as well as getResponse() which receives a string response and
 * parses the string sent by the mDevice so
 * that the handler that calls this method can get the parameters(if any) required
 */
public abstract class Command {
    /**
     * mCommand string that later goes to the toString where the actual
     * message to send is being built. This value is invariable as it
     * is a 'key' of sorts that determines what the mDevice will do with
     * the command.
     */
    protected final String mCommand;

    /**
     * Stored by reference as given, not copied, and null for commands built with the one-argument
     * constructor.
     */
    final protected HashMap<Integer, Object> mContext;

    /**
     * Constructor for Command that sets this command
     * @param command (String)
     */
    public Command(String command) {
        this(command, null);
    }

    /**
     * Subclasses pass two-letter keys here, and several of them share "DO", so the key alone does
     * not identify a command.
     */
    public Command(String command, HashMap<Integer, Object> context) {
        mCommand = command;
        mContext = context;
    }

    /**
     * Overrides the Object Class so that the return value is the
     * actual formatted string that is understandable by the mDevice.
     * @return String containing the actual string with the mCommand
     * as well as any parameters needed.
     */
    @Override
    public abstract String toString();

    /**
     * May return null, so callers must check it before reading from it.
     */
    public HashMap<Integer, Object> getContext() {
        return mContext;
    }

    /**
     * Defaults to true; KillProgram overrides it to false and also returns null from getResponse.
     */
    public boolean expectsResponse() {
        return true;
    }

    /**
     * Abstract method that must be used by all commands which extend this.
     * This method creates the corresponding type of Response according to the
     * command type from the mDevice response as String
     * @param response (String) containing the actual response from the mDevice
     * @return Response containing the corresponding response subclass containing
     * all the information about the executed command as valued by the mDevice
     */
    public abstract Response getResponse(String response);
}
