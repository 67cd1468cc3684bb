package com.garmin.monkeybrains.languageserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing the LSP settings specific to a workspace.
 */
public class WorkspaceSettingsParams {
	/**
	 * The path of the workspace folder.
	 */
	private String path;
	
	/**
	 * The jungle files specified in settings.json, or null, if not specified.
	 */
	private List<String> jungleFiles;
	
	/** A convenience list of MonkeyC developer options */
	private List<String> options;
	
	public WorkspaceSettingsParams() {
		this(null, null, null);
	}
	
	public WorkspaceSettingsParams(String path, List<String> jungleFiles, List<String> options) {
		this.path = path;
		this.jungleFiles = jungleFiles;
		
		// If no options specified, assume not specified in settings.json (null implies same).
		if (options == null) {
			// Three null slots so the getters at indexes 0, 1 and 2 return null instead of
			// throwing IndexOutOfBoundsException.
			this.options = new ArrayList<String>();
			this.options.add(null);
			this.options.add(null);
			this.options.add(null);
		} else {
			// The caller's list is kept as is. It must have at least three entries, in the order
			// type check level, debug log level, target device, or the getters throw.
			this.options = options;
		}
	}
	
	/**
	 * @return The path of the workspace folder.
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * @return The jungle files specified in settings.json, or null, if not specified.
	 */
	public List<String> getJungleFiles() {
		return jungleFiles;
	}
	
	/**
	 * @return The MonkeyC type check level option, or null, if not set.
	 */
	public String getTypeCheckLevel() {
		return options.get(0);
	}
	
	/**
	 * @return The MonkeyC log level option, or null, if not set.
	 */
	public String getDebugLogLevel() {
		return options.get(1);
	}
	
	/**
	 * @return The target device option, or null, if not set.
	 */
	public String getTargetDevice() {
		return options.get(2);
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setJungleFiles(List<String> jungleFiles) {
		this.jungleFiles = jungleFiles;
	}
	
	/**
	 * No null substitution here, unlike the constructor; a null or short list makes the getters
	 * throw.
	 */
	public void setOptions(List<String> options) {
		this.options = options;
	}
	
	/**
	 * Path is always printed, even when null; the other fields appear only when non-null.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" { path: ");
		sb.append(path);
		if (jungleFiles != null) {
			sb.append(", jungleFiles: ");
			sb.append(jungleFiles.toString());
		}
		String tcLevel = getTypeCheckLevel();
		if (tcLevel != null) {
			sb.append(", typeCheckLevel: ");
			sb.append(tcLevel);
		}
		String debugLevel = getDebugLogLevel();
		if (debugLevel != null) {
			sb.append(", debugLogLevel: ");
			sb.append(debugLevel);
		}
		String targetDevice = getTargetDevice();
		if (targetDevice != null) {
			sb.append(", targetDevice: ");
			sb.append(targetDevice);
		}
		sb.append(" } ");
		
		return sb.toString();
	}
}
