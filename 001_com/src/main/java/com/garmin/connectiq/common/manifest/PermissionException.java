package com.garmin.connectiq.common.manifest;

/**
 * Raised when the permission table cannot be loaded from projectInfo.xml.
 */
public class PermissionException extends Exception {
	private static final long serialVersionUID = 2091727563306018823L;

	public PermissionException(String message) {
		super(message);
	}
}
