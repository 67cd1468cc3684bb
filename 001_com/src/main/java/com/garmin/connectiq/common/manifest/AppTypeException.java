package com.garmin.connectiq.common.manifest;

/**
 * Raised when the app type table cannot be loaded from projectInfo.xml, or when an id is not in it.
 */
public class AppTypeException extends Exception {
	private static final long serialVersionUID = 3806404630222458843L;

	public AppTypeException(String message) {
		super(message);
	}
}
