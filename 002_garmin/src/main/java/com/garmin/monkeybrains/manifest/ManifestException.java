/*
 * Checked exception reporting manifest problems that stop reading or product resolution.
 */
package com.garmin.monkeybrains.manifest;

public class ManifestException extends Exception {
	private static final long serialVersionUID = -4092801697115604587L;

	public ManifestException(String msg) {
        super(msg);
    }
}
