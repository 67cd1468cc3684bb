package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** 
 * The MonkeyDoDoHelper is a helper class for monkeydodo.
 */
public class MonkeyDoDoHelper {
	/**
	 * Monkeydodo Exception is used to describe a failure.  The origin may be monkeydodo
	 * or monkeydodo may be pausing/responding to user-initiated command parsing feedback. 
	 */
	public static class MonkeyDoDoException extends Exception {
		/** Serial Version UID */
		private static final long serialVersionUID = -5973033131114075480L;

		/**
		 * MonkeyDoDoDoException constructor with an error message and the generating throwable.
		 * 
		 * @param message
		 * @param cause
		 */
		public MonkeyDoDoException(final String message, final Throwable cause) {
			super(message, cause);
		}
		
		/**
		 * MonkeyDoDoException constructor with an error message.
		 * 
		 * @param message
		 */
		public MonkeyDoDoException(final String message) {
			super(message);
		}
	}
	
	/**
	 * Both names are resolved directly under the SDK root folder.
	 */
	private static final String API_DEBUG_XML = "api.debug.xml";
	private static final String SHELL_EXECUTABLE = "shell";
	
	/**
	 * Returns the path to the shell executable.
	 * 
	 * @param sdkPath
	 * @return
	 */
	public static File getShellPath(final File sdkPath) {
		// For example, an SDK at /sdk gives /sdk/shell. Whether the file exists is not checked
		// here.
		return new File(sdkPath.getAbsolutePath() + 
					File.separator + SHELL_EXECUTABLE);
	}
	
	/**
	 * Returns the path to the compiler info.
	 * 
	 * @param sdkPath
	 * @return
	 */
	public static File getCompilerInfoPath(final File sdkPath) {
		return new File(sdkPath.getAbsolutePath() + 
					File.separator + "compilerInfo.xml");
	}
	
	/**
	 * Returns the DebugXml structure for the api.
	 * 
	 * @param sdkPath
	 * @return
	 * @throws ParameterException
	 */
	public static DebugXml getApiDebugXml(final File sdkPath) throws ParameterException {
		// Every read or parse failure becomes a ParameterException, which run reports as invalid
		// arguments with exit code 2. Only the cause's message is kept.
		DebugXmlReader reader = new DebugXmlReader();
		try {
			return reader.readDebugXml(
				new File(sdkPath.getAbsolutePath() + File.separator + API_DEBUG_XML));
		}
		catch(ParserConfigurationException | SAXException | IOException | 
				DataEntryOffsetTableEntry.InvalidTypeException e) {
			throw new ParameterException("Invalid api.debug.xml SDK file: " + e.getMessage());
		}
	}
	
	/**
	 * Loads the device manager with the defined device list.
	 * 
	 * @param jsonFolderPath
	 * @return
	 * @throws ParameterException
	 */
	public static DeviceManager loadDeviceManager(File jsonFolderPath) throws ParameterException {
		try {
			// Load failures are rewrapped the same way, so a bad device list also exits with code
			// 2. The original exception is not attached as the cause.
			return Monkeybrains.loadDeviceManager(jsonFolderPath);
		} catch (IOException | DeviceException e) {
			throw new ParameterException("Unable to load devices: " + e.getMessage());
		}
	}
}
