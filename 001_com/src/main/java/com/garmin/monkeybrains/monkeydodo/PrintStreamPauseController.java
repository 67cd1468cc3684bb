package com.garmin.monkeybrains.monkeydodo;

import java.io.IOException;
import java.io.InputStream;

/** 
 * Pause Controller used to check if the program has been interrupted
 * from the client during execution.
 */
public class PrintStreamPauseController implements PauseController {
	/**
	 * In run this is the same stream the command loop reads, so a line taken here is not seen as a
	 * command.
	 */
	private InputStream mInStream;
	
	/**
	 * PrintStreamPauseController constructor used to set the input stream
	 */
	public PrintStreamPauseController(final InputStream inStream) {
		mInStream = inStream;
	}
	
	@Override
	public boolean isPauseRequested() throws MonkeyDoDoHelper.MonkeyDoDoException {
		// available() does not block, so this check returns at once while the program runs.
		try {
			// check if the client has sent user input (so as to pause)
			if(mInStream.available() <= 0) {
				return false;
			}
			// read the line one byte at a time so that nothing after it is consumed
			int c;
			while ((c = mInStream.read()) != -1 && c != '\n') {
			}
			// The line's content is discarded; any line, even an empty one, counts as a pause
			// request.
			return true; // received input line, so pause the client
		} catch (IOException e) {
			throw new MonkeyDoDoHelper.MonkeyDoDoException("Invalid command line reader state.");
		}
	}
		
}
