package com.garmin.connectiq.common.communication.shell;

/**
 * 
 * This is an event listener interface for instances of
 * {@link IShellProcess}. Events are triggered by calls to STDIN/STDOUT.
 *
 */
public interface IShellProcessListener {
    /**
     * This event is triggered when a previous call to {@link IShellProcess#sendMessage(String)}
     * is successful.
     * @param inputMessage The message that was sent.
     */
    public void messageSent(String inputMessage);
    
    /**
     * This event is triggered when a previous call to {@link IShellProcess#sendMessage(String)}
     * fails.
     * @param inputMessage The message that failed to be sent.
     * @param ex The exception that triggered the failure, or null if the process was already dead.
     */
    public void messageFailedToSend(String inputMessage, Exception ex);
    
    /**
     * This event is generated every time a new message is received on the STDOUT of the 
     * {@link IShellProcess}' underlying {@link Process}.
     * @param message The message read from the output stream of the {@link Process}.
     */
    public void messageReceived(String message);

    /**
     * This event is generated when the underlying {@link Process} of the
     * {@link IShellProcess} exits.
     * 
     * @param exitCode The exit code reported for the process.
     */
    public void processExited(int exitCode);
    
    /**
     * This event is triggered whenever an I/O error with communicating with on on
     * STDIN/STDOUT occurs.
     * 
     * @param ex The {@link java.io.IOException} encountered.
     */
    public void exceptionOccurred(Exception ex);
}
