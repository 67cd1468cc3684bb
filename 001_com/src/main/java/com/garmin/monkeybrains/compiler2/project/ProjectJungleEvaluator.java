/*
 * Evaluates jungle build files for the application and for each barrel project against the
 * context's target device. Each evaluation first processes the jungles and then evaluates them for
 * the device id, which is null when there is no device. Warnings and errors gathered by the jungle
 * manager are copied into the compiler context, and any failure is reported there and signalled by
 * returning null.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProjectJungleEvaluator {

	private final CompilerContext mContext;
	private final Device mDevice;

	/**
 	 * Processes and evaluates the given jungles.
	 *
	 * @param jungleManager the jungle manager to use when evaluating
	 * @param deviceId The id of the device we are targeting
	 * @return the evaluated target qualifier
	 * @throws IOException if IOException are caught during the jungle reading process.
	 */
	private static Qualifier evaluateJungleFiles(JungleManager jungleManager, String deviceId) throws IOException {
		// processJungles must run before evaluateDevice, which reads the processed jungles.
		jungleManager.processJungles();
		return jungleManager.evaluateDevice(deviceId);
	}

	public ProjectJungleEvaluator(CompilerContext context) {
		mContext = context;
		mDevice = context.getDevice();
	}

	public Qualifier evaluateAppJungleFiles(JungleManager jungleManager) {
		final boolean deviceIsNull = (mDevice == null);
		final String deviceId = deviceIsNull ? null : mDevice.getId();
		Qualifier evaluatedTarget = null;
		try {
			evaluatedTarget = evaluateJungleFiles(jungleManager, deviceId);
		} catch (IOException ex) {
			String message = String.format("Error occurred while processing application jungle file: %s", ex.getMessage());
			mContext.addError(message);
			// On a read failure the manager's warnings and errors are still forwarded alongside
			// the I/O message.
			for (Warning w : jungleManager.getWarnings()) {
				mContext.addWarning(w);
			}
			for (Error e : jungleManager.getErrors()) {
				mContext.addError(e);
			}
			return null;
		}

		// Warnings are forwarded even when errors follow and evaluation fails.
		for (Warning w : jungleManager.getWarnings()) {
			mContext.addWarning(w);
		}

		// If we have errors then bail out
		if (!jungleManager.getErrors().isEmpty()) {
			for (Error e : jungleManager.getErrors()) {
				mContext.addError(e);
			}
			return null;
		}

		// A target with barrel paths is rejected when the device's Connect IQ version for the
		// context's part number lacks barrel support; with no device this check is skipped.
		if (!deviceIsNull && !evaluatedTarget.getBarrelPath().isEmpty() &&
			!mDevice.getConnectIQVersion(mContext.getPartNumber()).hasMonkeyBarrelSupport()) {
			String error = String.format("Monkey Barrel dependencies were detected during " +
				"Jungle file processing. Device '%s' does not support Monkey Barrels.", deviceId);
			mContext.addError(error);
			return null;
		}
		return evaluatedTarget;
	}

	public Map<BarrelProject, Qualifier> evaluateBarrelJungleFiles(Set<BarrelProject> barrelProjects) {
		final Map<BarrelProject, Qualifier> tempBarrelProjects = new HashMap<BarrelProject, Qualifier>();

		for (BarrelProject p : barrelProjects) {
			JungleManager jungleManager = p.getJungleManager();

			Qualifier evaluatedTarget = null;
			try {
				// The first barrel that fails stops the loop and returns null, discarding results
				// already gathered for earlier barrels.
				evaluatedTarget = evaluateJungleFiles(jungleManager, (mDevice == null) ? null : mDevice.getId());
			} catch (IOException ex) {
				String message = String.format("Error occurred while processing '%s' Monkey Barrel jungle file: %s",
					p.getBarrelNamespace(), ex.getMessage());

				mContext.addError(message);
				for (Warning w : jungleManager.getWarnings()) {
					mContext.addWarning(w);
				}
				for (Error e : jungleManager.getErrors()) {
					mContext.addError(e);
				}
				return null;
			}

			for (Warning w : jungleManager.getWarnings()) {
				mContext.addWarning(w);
			}

			// If we have errors then bail out
			if (!jungleManager.getErrors().isEmpty()) {
				for (Error e : jungleManager.getErrors()) {
					mContext.addError(e);
				}
				return null;
			}

			// Each successful barrel maps to its evaluated target qualifier.
			tempBarrelProjects.put(p, evaluatedTarget);
		}
		return tempBarrelProjects;
	}
}
