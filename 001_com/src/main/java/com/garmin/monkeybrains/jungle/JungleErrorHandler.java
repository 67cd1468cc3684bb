package com.garmin.monkeybrains.jungle;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Collects errors and warnings from Jungle processing and drops repeats with the same file, line
 * and message.
 */
public class JungleErrorHandler {

	/**
	 * Internal helper object to keep track of an error's context, meaning the file and line in
	 * Jungle script that generated that error.
	 */
	public class MarkerContext {
		private final File mFile;
		private final int mLine;
		private final String mMessage;

		/**
		 * Constructor.
		 *
		 * @param file The Jungle file that may contain the error
		 * @param line The line on which the error may have occurred
		 * @param msg The message we may log for the error
		 */
		public MarkerContext(File file, int line, String msg)
		{
			mFile = file;
			mLine = line;
			mMessage = msg;
		}

		/**
		 * Getter for the file.
		 *
		 * @return The file
		 */
		public File getFile()
		{
			return mFile;
		}

		/**
		 * Getter for the line.
		 *
		 * @return The line where the error may have occurred
		 */
		public int getLine()
		{
			return mLine;
		}

		/**
		 * Getter for the message.
		 *
		 * @return The message
		 */
		public String getMessage()
		{
			return mMessage;
		}

		@Override
		public boolean equals(Object o)
		{
			// A null file or message on either side never compares equal, so such reports are
			// never merged, not even with an identical one.
			if (o != null && o instanceof MarkerContext) {
				return (((MarkerContext)o).getFile() != null && ((MarkerContext)o).getFile().equals(mFile))
					   && (((MarkerContext)o).getMessage() != null && ((MarkerContext)o).getMessage().equals(mMessage))
					   && (((MarkerContext)o).getLine() == mLine);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// This uses the same three fields as equals, so equal contexts hash alike.
			int hash = 3;
			hash = 53 * hash + (this.mFile != null ? this.mFile.hashCode() : 0);
			hash = 53 * hash + Integer.hashCode(this.mLine);
			hash = 53 * hash + (this.mMessage != null ? this.mMessage.hashCode() : 0);
			return hash;
		}
	}

	private final HashMap<MarkerContext, com.garmin.monkeybrains.compiler2.errors.Error> mErrors;
	private final HashMap<MarkerContext, Warning> mWarnings;

	/**
	 * Constructor
	 */
	public JungleErrorHandler()
	{
		mErrors = new HashMap<>();
		mWarnings = new HashMap<>();
	}

	/**
	 * Method for logging error to the local error list. It will keep a cache of all the errors that has
	 * happened.
	 *
	 * @param device Device that this error may be related to
	 * @param msg Error message
	 * @param file File that may contain the error
	 * @param line The line on which the error may have occurred
	 */
	public void error(Device device, String msg, File file, int line)
	{
		// A repeated report replaces the earlier entry, so the device of the last report is kept.
		// Without a file, the error carries no FileInfo.
		MarkerContext mc = this.new MarkerContext(file, line, msg);
		mErrors.put(mc, new com.garmin.monkeybrains.compiler2.errors.Error(device,
			file != null ? new FileInfo(file.getAbsolutePath(), line) : null, msg));
	}

	/**
	 * Getter for the list of errors that have occurred.
	 *
	 * @return The list of errors encountered
	 */
	public List<com.garmin.monkeybrains.compiler2.errors.Error> getErrors()
	{
		List<com.garmin.monkeybrains.compiler2.errors.Error> tmp =
			new ArrayList<com.garmin.monkeybrains.compiler2.errors.Error>(mErrors.values());
		// HashMap order is unspecified, so sorting gives callers a stable order. Each call returns
		// a fresh list.
		Collections.sort(tmp);
		return tmp;
	}

	/**
	 * Method for logging warnings to the local warning list. It will keep a cache of all the warnings
	 * that have been reported.
	 *
	 * @param device Device which may be related to the warning
	 * @param msg Warning message to report
	 * @param file File that may contain related to the warning
	 * @param line The line on which the warning may have occurred
	 */
	public void warning(Device device, String msg, File file, int line)
	{
		// The same rules as for errors apply: duplicates collapse to the last report, and a null
		// file yields no FileInfo.
		MarkerContext mc = this.new MarkerContext(file, line, msg);
		mWarnings.put(mc, new Warning(device, file != null ? new FileInfo(file.getAbsolutePath(), line) : null,
			msg));
	}

	/**
	 * Getter for the list of warnings that have been reported.
	 *
	 * @return List of warnings encountered
	 */
	public List<Warning> getWarnings()
	{
		List<Warning> tmp = new ArrayList<Warning>(mWarnings.values());
		Collections.sort(tmp);
		return tmp;
	}
}
