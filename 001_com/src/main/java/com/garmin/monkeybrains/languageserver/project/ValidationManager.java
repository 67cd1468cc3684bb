/*
 * Decides how much re-validation the language server must run after a settings change or a file
 * event, and returns a BuildContext that pairs the workspace context with a ValidationType.
 * getValidationForSetting compares incoming settings with the values stored on the
 * WorkspaceContext and stores any that differ. getValidationForFile dispatches on the kind of file
 * event, sending jungle and manifest saves to helpers that call ProjectManager.initializeWorkspace
 * again and compare the old and new parsed state property by property. Several paths change the
 * WorkspaceContext (settings, jungle manager, manifest) before returning, so the caller receives a
 * decision about state that has already been updated. checkListsEqual supplies the
 * order-insensitive list comparison used by every path.
 */
package com.garmin.monkeybrains.languageserver.project;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.WorkspaceSettingsParams;
import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsCache;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.Diagnostic;

public class ValidationManager {
	
	/**
	 * Constants are declared from broadest to narrowest scope, and getInclusiveBuildType depends
	 * on that declaration order.
	 */
	public enum ValidationType {
		
		/**
		 * Full validation for entire workspace.
		 */
		FULL_WORKSPACE,
		
		/**
		 * Full validation for entire project.
		 */
		FULL_PROJECT,
		
		/**
		 * Full validation for entire namespace.
		 */
		FULL_NAMESPACE,
		
		/**
		 * Partial validation for single namespace.
		 */
		PARTIAL_NAMESPACE,
		
		/**
		 * No validation.
		 */
		NONE;
		
		/**
		 * Returns whichever of the two types has the lower ordinal, which is the broader build.
		 * For example, FULL_PROJECT combined with PARTIAL_NAMESPACE yields FULL_PROJECT, and any
		 * type combined with NONE yields that other type.
		 */
		public ValidationType getInclusiveBuildType(ValidationType that) {
			if (ordinal() <= that.ordinal()) {
				return this;
			}
			return that;
		}

	}
	
	public enum FileChangeType {
		
		/**
		 * File added.
		 */
		ADD,
		
		/**
		 * File removed.
		 */
		REMOVE,
		
		/**
		 * File changed.
		 */
		CHANGE,
		
		/**
		 * File saved.
		 */
		SAVE;
		
 	}
	
	/**
	 * Immutable result of every validation decision in this class: the workspace it applies to and
	 * how much of it to validate.
	 */
	public static class BuildContext {
		
		private final ValidationType mValidationType;
		private final WorkspaceContext mWorkspaceContext;
		
		public BuildContext(WorkspaceContext workspaceCtx, ValidationType validationType) {
			mValidationType = validationType;
			mWorkspaceContext = workspaceCtx;
		}
		
		public ValidationType getValidationType() {
			return mValidationType;
		}
		
		public WorkspaceContext getWorkspaceContext() {
			return mWorkspaceContext;
		}
		
	}
	
	private final FileManager mFileManager;
	private final ProjectManager mProjectManager;
	
	public ValidationManager(FileManager fileManager, ProjectManager projectManager) {
		mFileManager = fileManager;
		mProjectManager = projectManager;
	}
	
	/**
	 * Any setting that differs from the value stored on the context is written back and raises the
	 * result to FULL_WORKSPACE. The result stays NONE only when nothing changed. A null device,
	 * type-check or debug-log value is ignored and leaves the stored value untouched.
	 */
	public BuildContext getValidationForSetting(WorkspaceContext workspaceCtx, WorkspaceSettingsParams settings) {
		
		ValidationType validationType = ValidationType.NONE;
		
		File rootFolder = workspaceCtx.getRootFolder();
		List<File> newJungleFiles = mProjectManager.getJungleFiles(settings.getJungleFiles(), rootFolder);
		// The jungle lists are compared without regard to order, so reordering the same files in
		// the settings does not trigger a build.
		if (newJungleFiles != null) {
			List<File> oldJungleFiles = workspaceCtx.getJunglesSetting();
			if (!checkListsEqual(oldJungleFiles, newJungleFiles)) {
				workspaceCtx.setJunglesSetting(newJungleFiles);
				validationType = ValidationType.FULL_WORKSPACE;
			}
		} else {
			// A null jungle list is still stored on the context, but by itself it does not request
			// validation.
			workspaceCtx.setJunglesSetting(newJungleFiles);
		}
		
		String deviceId = settings.getTargetDevice();
		if (deviceId != null && !deviceId.equals(workspaceCtx.getDeviceSetting())) {
			workspaceCtx.setDeviceSetting(deviceId);
			validationType = ValidationType.FULL_WORKSPACE;
		}
		
		String typeCheckSetting = settings.getTypeCheckLevel();
		if (typeCheckSetting != null && !typeCheckSetting.equals(workspaceCtx.getTypeCheckSetting())) {
			workspaceCtx.setTypeCheckSetting(typeCheckSetting);
			validationType = ValidationType.FULL_WORKSPACE;
		}
		
		String debugLogSetting = settings.getDebugLogLevel();
		if (debugLogSetting != null && !debugLogSetting.equals(workspaceCtx.getDebugLogSetting())) {
			workspaceCtx.setDebugLogSetting(debugLogSetting);
			validationType = ValidationType.FULL_WORKSPACE;
		}
		
		// The message is logged only for an initialized workspace; an uninitialized one returns
		// NONE silently.
		if (validationType == ValidationType.NONE && workspaceCtx.didInitializeWorkspace()) {
			LSClientLogger.getInstance().logInfoMessage(String.format(
				"No validation is necessary because no relevant settings were changed for root folder '%s'.",
				rootFolder.getAbsolutePath()));
		}
		
		return new BuildContext(workspaceCtx, validationType);
		
	}
	
	/**
	 * Convenience overload for events that carry no document text; it passes null text.
	 */
	public BuildContext getValidationForFile(WorkspaceContext workspaceCtx, FileChangeType notificationType, File targetFile) {
		return getValidationForFile(workspaceCtx, notificationType, targetFile, null);
	}
	
	/**
	 * Returns NONE, PARTIAL_NAMESPACE, FULL_NAMESPACE, FULL_PROJECT or FULL_WORKSPACE depending on
	 * the event kind, where the file lives and whether the workspace is initialized. Jungle and
	 * manifest saves are delegated to the helpers, which may re-initialize the workspace.
	 */
	public BuildContext getValidationForFile(WorkspaceContext workspaceCtx, FileChangeType notificationType, File targetFile, String text) {
		
		JungleManager jungleManager = null;
		boolean isWorkspaceInitialized = workspaceCtx.didInitializeWorkspace();
		
		switch (notificationType) {
			
		case ADD:
		case REMOVE:
			// Files under the output folder, matched by absolute-path prefix, never trigger
			// validation. For .mcgen files the generated content is cleared instead, which also
			// suppresses the log message.
			if (targetFile.getAbsolutePath().startsWith(workspaceCtx.getOutputFolder().getAbsolutePath())) {
				if (!clearGeneratedCode(targetFile, text)) {
					LSClientLogger.getInstance().logInfoMessage(String.format(
						"No validation is necessary because the file '%s' is in the output folder.",
						targetFile.getAbsolutePath()));
				}
				return new BuildContext(workspaceCtx, ValidationType.NONE);
			}
			
			if (notificationType == FileChangeType.REMOVE) {
				// The list written back holds the same entries as before; only a new list instance
				// is stored on the context before a full workspace build is requested.
				List<File> junglesSetting = new ArrayList<>(workspaceCtx.getJunglesSetting());
				if (junglesSetting.contains(targetFile)) {
					workspaceCtx.setJunglesSetting(junglesSetting);
					return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
				}
				
				jungleManager = workspaceCtx.getJungleManager();
				if (jungleManager != null) {
					File manifestFile = jungleManager.getManifestFile();
					if (manifestFile != null && manifestFile.equals(targetFile)) {
						// Removing the manifest clears the manifest held on the context and
						// escalates to a full workspace build.
						workspaceCtx.setManifestFile(null);
						return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
					}
				}
			}
			
			// Any other add or remove becomes a full workspace build before initialization and a
			// project build afterwards.
			if (!isWorkspaceInitialized) {
				return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
			}
			
			return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
			
		case CHANGE:
			// An edit to a .mc file gets a partial namespace build only when the file belongs to
			// the workspace sources and the workspace is initialized; in every other case it is
			// skipped with a log message that gives the reason.
			if (targetFile.getName().endsWith(".mc")) {
				if (workspaceCtx.getAllWorkspaceSourceFiles().contains(targetFile) && isWorkspaceInitialized) {
					return new BuildContext(workspaceCtx, ValidationType.PARTIAL_NAMESPACE);
				}
				
				if (isWorkspaceInitialized) {
					LSClientLogger.getInstance().logInfoMessage(String.format(
						"No validation is necessary because the changed file '%s' is not a source file.",
						targetFile.getAbsolutePath()));
				} else {
					LSClientLogger.getInstance().logInfoMessage(String.format(
						"No validation is necessary because the workspace is uninitialized for changed file '%s'.",
						targetFile.getAbsolutePath()));
				}
				return new BuildContext(workspaceCtx, ValidationType.NONE);
			}
			
			// For non-.mc edits, the return value is ignored and control falls through to the
			// final NONE.
			clearGeneratedCode(targetFile, text);
			break;
			
		case SAVE:
			if (targetFile.getAbsolutePath().startsWith(workspaceCtx.getOutputFolder().getAbsolutePath())) {
				if (!clearGeneratedCode(targetFile, text)) {
					LSClientLogger.getInstance().logInfoMessage(String.format(
						"No validation is necessary because the file '%s' is in the output folder.",
						targetFile.getAbsolutePath()));
				}
				return new BuildContext(workspaceCtx, ValidationType.NONE);
			}
			
			// Saving a jungle file named in the settings is handled by comparing the re-evaluated
			// jungle against the previous one.
			if (workspaceCtx.getJunglesSetting().contains(targetFile)) {
				return getJungleValidationType(workspaceCtx);
			}
			
			jungleManager = workspaceCtx.getJungleManager();
			if (jungleManager != null) {
				File manifestFile = jungleManager.getManifestFile();
				if (manifestFile != null && manifestFile.equals(targetFile)) {
					return getManifestValidationType(workspaceCtx, jungleManager);
				}
			}
			
			// A saved source file gets FULL_NAMESPACE, which is broader than the PARTIAL_NAMESPACE
			// that the same file gets while being edited.
			if (targetFile.getName().endsWith(".mc")) {
				if (workspaceCtx.getAllWorkspaceSourceFiles().contains(targetFile) && isWorkspaceInitialized) {
					return new BuildContext(workspaceCtx, ValidationType.FULL_NAMESPACE);
				}
				LSClientLogger.getInstance().logInfoMessage(String.format(
						"No validation is necessary because the saved file '%s' is not a source file.",
					targetFile.getAbsolutePath()));
				return new BuildContext(workspaceCtx, ValidationType.NONE);
			}
			
			// Saves of any other file, such as resources, fall back to a project build, or a
			// workspace build if the workspace is not yet initialized.
			if (!isWorkspaceInitialized) {
				return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
			}
			
			return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
		}
		
		// Reached only from the CHANGE case for files that do not end in .mc.
		return new BuildContext(workspaceCtx, ValidationType.NONE);
		
	}
	
	/**
	 * Returns true for every .mcgen file, even when no file context was found, and false
	 * otherwise. Callers use the result only to decide whether to log the output-folder message.
	 */
	private boolean clearGeneratedCode(File file, String text) {
		if (file.getName().endsWith(".mcgen")) {
			MonkeyCFileContext fileCtx = mFileManager.getContextForMonkeyCFile(file);
			if (fileCtx != null) {
				fileCtx.clear(file, text);
			} else {
				LSClientLogger.getInstance().logInfoMessage(String.format(
					"Could not find file context for generated file '%s'.", file.getAbsolutePath()));
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Discards the current jungle manager, re-initializes the workspace so the jungle files are
	 * parsed again, then compares the new evaluation with the old one. Only a change that affects
	 * the build yields FULL_PROJECT or FULL_WORKSPACE.
	 */
	private BuildContext getJungleValidationType(WorkspaceContext workspaceCtx) {
		
		boolean isWorkspaceInitialized = workspaceCtx.didInitializeWorkspace();
		
		JungleManager oldJungleManager = workspaceCtx.getJungleManager();
		if (oldJungleManager != null) {
			
			// oldManifestPath stays null when the context had no manifest. The later equals check
			// then fails, so that case always becomes FULL_WORKSPACE.
			String oldManifestPath = null;
			if (workspaceCtx.getManifestFile() != null) {
				oldManifestPath = oldJungleManager.getManifestFile().getAbsolutePath();
			}
			
			workspaceCtx.setJungleManager(null);
			mProjectManager.initializeWorkspace(workspaceCtx);
			
			JungleManager newJungleManager = workspaceCtx.getJungleManager();
			// If re-initialization produced no jungle manager, there is nothing to validate.
			if (newJungleManager == null) {
				return new BuildContext(workspaceCtx, ValidationType.NONE);
			}
			
			String newManifestPath = newJungleManager.getManifestFile().getAbsolutePath();
			if (!newManifestPath.equals(oldManifestPath)) {
				workspaceCtx.setManifestFile(null);
				return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
			}
			
			if (isWorkspaceInitialized) {
				
				// A different type-check level clears the stored level on the context and forces a
				// full workspace build.
				if (oldJungleManager.getTypeCheckLevel() != newJungleManager.getTypeCheckLevel()) {
					workspaceCtx.setTypeCheckLevel(null);
					return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
				}
				
				// Without a previously evaluated device there is nothing to compare against, so a
				// project build is requested.
				Qualifier oldQualifier = workspaceCtx.getEvaluatedDevice();
				if (oldQualifier == null) {
					return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
				}
				
				// The old manager's barrels are added to the new manager before evaluation, so
				// both qualifiers are evaluated with the same barrel dependencies.
				newJungleManager.addBarrelDependencies(oldJungleManager.getBarrels());
				Compiler2Context compilerContext = new Compiler2Context(Compiler2.BuildType.LANGUAGE_SERVER, workspaceCtx.getDevice());
				Qualifier newQualifier = ProjectManager.evaluateJungleFiles(compilerContext, newJungleManager, mFileManager);
				// Any evaluation error, any warning, or a null qualifier skips the detailed
				// comparison and yields FULL_PROJECT.
				if (!compilerContext.hasErrors() && !compilerContext.hasWarnings() && newQualifier != null) {
					
					Map<File, List<Diagnostic>> projectDiagnostics = workspaceCtx.getDiagnosticsCache(DiagnosticsCache.DiagnosticsType.PROJECT_BUILD);
					// Any non-empty diagnostics list on a .jungle file from the last project build
					// forces a project build, even if every compared path matches.
					for (Map.Entry<File, List<Diagnostic>> fileDiagnostics : projectDiagnostics.entrySet()) {
						if (fileDiagnostics.getKey().getAbsolutePath().endsWith(".jungle") && !fileDiagnostics.getValue().isEmpty()) {
							return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
						}
					}
					
					// Source, resource and personality paths, exclude annotations and barrel paths
					// are each compared without regard to order; the first difference returns
					// FULL_PROJECT.
					List<StringValue> oldFiles = oldQualifier.getSourcePath();
					List<StringValue> newFiles = newQualifier.getSourcePath();
					if (!checkListsEqual(oldFiles, newFiles)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					oldFiles = oldQualifier.getResourcePath();
					newFiles = newQualifier.getResourcePath();
					if (!checkListsEqual(oldFiles, newFiles)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					oldFiles = oldQualifier.getPersonalityPath();
					newFiles = newQualifier.getPersonalityPath();
					if (!checkListsEqual(oldFiles, newFiles)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					List<StringValue> oldExcludes = oldQualifier.getExcludeAnnotations();
					List<StringValue> newExcludes = newQualifier.getExcludeAnnotations();
					if (!checkListsEqual(oldExcludes, newExcludes)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					List<StringValue> oldBarrels = oldQualifier.getBarrelPath();
					List<StringValue> newBarrels = newQualifier.getBarrelPath();
					if (!checkListsEqual(oldBarrels, newBarrels)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					Map<String, Qualifier.QualifierProperty> oldAnnotations = oldQualifier.getBarrelAnnotationsProperties();
					Map<String, Qualifier.QualifierProperty> newAnnotations = newQualifier.getBarrelAnnotationsProperties();
					// Barrel annotation properties are compared with Map.equals, so every key and
					// value must match.
					if (!oldAnnotations.equals(newAnnotations)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					LSClientLogger.getInstance().logInfoMessage(
						"No validation is necessary because no relevant properties were changed in the jungle file.");
					
					return new BuildContext(workspaceCtx, ValidationType.NONE);
				}
				
				return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
			}
			
			// Before initialization, any jungle save leads to a full workspace build.
			return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);	
		}
		
		// With no jungle manager ever built, a new list instance holding the same jungle files is
		// stored and a full workspace build is requested.
		workspaceCtx.setJunglesSetting(new ArrayList<>(workspaceCtx.getJunglesSetting()));
		return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
		
	}
	
	/**
	 * Works like the jungle comparison, but for the manifest. The cached manifest is cleared, the
	 * workspace is re-initialized, and the old and new manifests are compared field by field.
	 */
	private BuildContext getManifestValidationType(WorkspaceContext workspaceCtx, JungleManager jungleManager) {
		
		boolean isWorkspaceInitialized = workspaceCtx.didInitializeWorkspace();
		
		if (jungleManager != null) {
			
			ManifestFile oldManifest = workspaceCtx.getManifestFile();
			if (oldManifest != null) {
				
				// The device is read before re-initialization so it can be compared with the
				// device chosen afterwards.
				Device oldDevice = workspaceCtx.getDevice();
				
				workspaceCtx.setManifestFile(null);
				mProjectManager.initializeWorkspace(workspaceCtx);
				
				ManifestFile newManifest = workspaceCtx.getManifestFile();
				if (newManifest == null) {
					return new BuildContext(workspaceCtx, ValidationType.NONE);
				}
				
				if (isWorkspaceInitialized) {
					
					Device newDevice = workspaceCtx.getDevice();
					if (newDevice == null) {
						return new BuildContext(workspaceCtx, ValidationType.NONE);
					}
					// A different target device, detected with compareTo, forces a project build.
					if (oldDevice.compareTo(newDevice) != 0) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					List<String> oldDeviceIds = oldManifest.getDeviceIds();
					List<String> newDeviceIds = newManifest.getDeviceIds();
					if (!checkListsEqual(oldDeviceIds, newDeviceIds)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					List<String> oldLanguages = oldManifest.getSupportedLanguages();
					List<String> newLanguages = newManifest.getSupportedLanguages();
					if (!checkListsEqual(oldLanguages, newLanguages)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					List<String> oldPermissions = oldManifest.getPermissionIds();
					List<String> newPermissions = newManifest.getPermissionIds();
					if (!checkListsEqual(oldPermissions, newPermissions)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					ConnectIQVersion oldVersion = oldManifest.getMinSdkVersion();
					ConnectIQVersion newVersion = newManifest.getMinSdkVersion();
					if (!oldVersion.equals(newVersion)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					List<BarrelInfo> oldDependencies = oldManifest.getBarrelDependencies();
					List<BarrelInfo> newDependencies = newManifest.getBarrelDependencies();
					if (!checkListsEqual(oldDependencies, newDependencies)) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					// A switch between app and barrel manifest counts as a change; otherwise the
					// type-specific comparison decides.
					boolean oldIsApp = oldManifest instanceof AppManifestFile;
					boolean newIsApp = newManifest instanceof AppManifestFile;
					boolean changed;
					
					if (oldIsApp != newIsApp) {
						changed = true;
					} else if (oldIsApp) {
						changed = getAppManifestChanged((AppManifestFile)oldManifest, (AppManifestFile)newManifest);
					} else {
						changed = getBarrelManifestChanged((BarrelManifestFile)oldManifest, (BarrelManifestFile)newManifest);
					}
					
					if (changed) {
						return new BuildContext(workspaceCtx, ValidationType.FULL_PROJECT);
					}
					
					LSClientLogger.getInstance().logInfoMessage("No validation is necessary because no relevant properties were changed in the manifest file.");
					
					return new BuildContext(workspaceCtx, ValidationType.NONE);
					
				}
				
				return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);	
			}
			
			// A jungle manager exists but no manifest was loaded, so the jungle setting is stored
			// again as a new list and a full workspace build is requested.
			workspaceCtx.setJunglesSetting(new ArrayList<>(workspaceCtx.getJunglesSetting()));
			return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);	
		}
		
		workspaceCtx.setJunglesSetting(new ArrayList<>(workspaceCtx.getJunglesSetting()));
		return new BuildContext(workspaceCtx, ValidationType.FULL_WORKSPACE);
		
	}
	
	/**
	 * Returns true as soon as the entry class, application type, app name reference or launcher
	 * icon reference differs; otherwise it returns false.
	 */
	private boolean getAppManifestChanged(AppManifestFile oldManifest, AppManifestFile newManifest) {
		
		String oldEntry = oldManifest.getEntryClass();
		String newEntry = newManifest.getEntryClass();
		if (!oldEntry.equals(newEntry)) {
			return true;
		}
		
		AppTypeManager.AppType oldType = oldManifest.getApplicationType();
		AppTypeManager.AppType newType = newManifest.getApplicationType();
		if (oldType != newType) {
			return true;
		}
		
		ResourceReference oldName = oldManifest.getAppName();
		ResourceReference newName = newManifest.getAppName();
		if (!oldName.equals(newName)) {
			return true;
		}
		
		ResourceReference oldIcon = oldManifest.getLauncherIcon();
		ResourceReference newIcon = newManifest.getLauncherIcon();
		if (!oldIcon.equals(newIcon)) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Barrel manifests count as changed when the module name differs or the supported annotations
	 * differ without regard to order.
	 */
	private boolean getBarrelManifestChanged(BarrelManifestFile oldManifest, BarrelManifestFile newManifest) {
		
		Symbol oldModule = oldManifest.getModule();
		Symbol newModule = newManifest.getModule();
		if (!oldModule.getName().equals(newModule.getName())) {
			return true;
		}
		
		List<String> oldAnnotations = oldManifest.getSupportedAnnotations();
		List<String> newAnnotations = newManifest.getSupportedAnnotations();
		if (!checkListsEqual(oldAnnotations, newAnnotations)) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * A null list equals only another null list. Otherwise the sizes must match and every element
	 * of b must occur in a, so order is ignored. For example, [x, y] equals [y, x], and [x, x, y]
	 * also equals [x, y, y], while [x] does not equal [x, x].
	 */
	private <T> boolean checkListsEqual(List<T> a, List<T> b) {
		
		if (a == null) {
			return b == null;
		} else if (b == null) {
			return false;
		}
		
		if (a.size() == b.size()) {
			Set<T> set = new HashSet<>(a);
			return set.containsAll(b);
		}
		
		return false;
		
	}

}
