package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.debugger.events.debugger.SuspendedEvent;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.CommandHelper;

import java.io.File;
import java.util.UUID;

/**
 * OutputController is an interface that defines the command output
 */
public interface OutputController {
	/**
	 * Labels for why the program stopped, passed to suspended(). The constants map to lowercase
	 * words used in output.
	 */
	public enum SuspendedType { 
		BREAK("break"), 
		STEP("step"), 
		PAUSE("pause"),
		ENTRY("entry");
		
		/**
		 * The lowercase label; it is set once per constant and never changed.
		 */
		private String mType;
		
		private SuspendedType(String type) {
			mType = type;
		}
		
		/**
		 * Returns the label rather than the constant name, e.g. BREAK gives "break" while name()
		 * still gives "BREAK". String concatenation of a constant yields the label.
		 */
		public String toString() {
			return mType;
		}
	};
	
	/**
	 * Executes the backtrace command and outputs the result
	 */
	public void backtrace(final CommandHelper.OutputContext context);

	/**
	 * Executes the breakpoint command and outputs the result
	 */
	public void breakpoint(final CommandHelper.OutputContext context);

	/**
	 * Executes the clear command and outputs the result
	 */
	public void clear(final CommandHelper.OutputContext context);

	/**
	 * Executes the continue command and outputs the result
	 */
	public void continue_(CommandHelper.OutputContext context);

	/**
	 * Executes the delete command and outputs the result
	 */
	public void delete(final CommandHelper.OutputContext context);

	/**
	 * Executes the enable/disable command and outputs the result
	 */
	public void enable(final CommandHelper.OutputContext context);

	/**
	 * Executes the file command and outputs the result
	 */
	public void file(final CommandHelper.OutputContext context);

	/**
	 * Executes the add-inferior command and outputs the result
	 */
	public void addInferior(final CommandHelper.OutputContext context);

	/**
	 * Executes the inferior command and outputs the result
	 */
	public void inferior(final CommandHelper.OutputContext context);

	/**
	 * Executes the finish command and outputs the result
	 */
	public void finish(final CommandHelper.OutputContext context);

	/**
	 * Executes the frame command and outputs the result
	 */
	public void frame(final CommandHelper.OutputContext context);

	/**
	 * Executes the help command and outputs the result
	 */
	public void help(final CommandHelper.OutputContext context);

	/**
	 * Executes the information command and outputs the result
	 */
	public void info(final CommandHelper.OutputContext context);

	/**
	 * Executes the kill command and outputs the result
	 */
	public void kill(final CommandHelper.OutputContext context);

	/**
	 * Executes the print command and outputs the result
	 */
	public void print(final CommandHelper.OutputContext context);

	/**
	 * Executes the run command and outputs the result
	 */
	public void run(final CommandHelper.OutputContext context);

	/**
	 * Executes the set command and outputs the result
	 */
	public void set(final CommandHelper.OutputContext context);

	/**
	 * Executes the show command and outputs the result
	 */
	public void show(final CommandHelper.OutputContext context);

	/**
	 * Executes the step command and outputs the result
	 */
	public void step(final CommandHelper.OutputContext context);

	/**
	 * Executes the until command and outputs the result
	 */
	public void until(final CommandHelper.OutputContext context);
		
	/**
	 * Executes the send command and outputs the result
	 */
	public void send(final CommandHelper.OutputContext context);
	
	/**
	 * Executes the handling of a suspend event and outputs the result
	 */
	public void suspended(final SuspendedType suspendType);
	
	/**
	 * Executes the handling of an exited state and outputs the result
	 */
	public void exited();
	
	/**
	 * Executes the handling of a terminated state and outputs the result
	 */
	public void terminated();
	
	/**
	 * Executes the handling of a resume event and outputs the result
	 */
	public void resumed();
	
	/**
	 * Executes the handling of a entry event and outputs the result
	 */
	public void entry(final CommandController controller, 
			          final UUID deviceID, 
			          final SuspendedEvent event, 
			          final boolean programResuming,
			          final boolean stepActive);
	
	/**
	 * Executes the handling of a breakpoint event and outputs the result
	 */
	public void handleBreakpoint(final UUID deviceId, final int breakpointId);
	
	/**
	 * Invokes the resume-event listeners for the device
	 */
	public void handleResume(final CommandController controller, 
							 final UUID deviceId);
	
	/**
	 * Invokes the restart-event listeners for the device
	 */
	public void handleRestart(final CommandController controller, 
							   final UUID deviceId);

	/**
	 * Outputs an error to the implementing channel.
	 */
	public void sendError(final String error);
	
	/**
	 * Outputs a print message to the implementing channel.
	 */
	public void sendPrint(final String message);
	
	/**
	 * Check if the specified path has the provided permission
	 */
	public boolean hasPermission(final File file, final String mode);	
}
