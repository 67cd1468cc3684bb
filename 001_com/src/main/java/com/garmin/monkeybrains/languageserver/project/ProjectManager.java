/*
 * Loads Monkey C project settings into a workspace and compiles that workspace for the language
 * server. createWorkspace checks the preconditions and stores the raw settings.
 * initializeWorkspace then fills in, in order, the debug log level, the jungle manager, the type
 * check level, the manifest and the target device, because each later step reads an earlier
 * result. validate dispatches on ValidationType to a full workspace build, project build,
 * namespace build or single-file build, then publishes diagnostics. Every result and every cached
 * diagnostic lives on the WorkspaceContext passed in, and each stage collects errors in a fresh
 * Compiler2Context built from that workspace. A partial build reuses the IR files, namespace,
 * resource generator and evaluated jungle qualifier left by an earlier full project build.
 */
package com.garmin.monkeybrains.languageserver.project;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.AppManifestReader;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.BarrelManifestReader;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.ManifestReader;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.BarrelBuilder;
import com.garmin.monkeybrains.BarrelBuilder.BarrelProjectContext;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.asm.EntryPoint;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.TestType;
import com.garmin.monkeybrains.compiler2.Compiler2.TypeCheckLevel;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.packager.PackageException;
import com.garmin.monkeybrains.compiler2.project.BarrelExtractor;
import com.garmin.monkeybrains.compiler2.project.BarrelProject;
import com.garmin.monkeybrains.compiler2.project.ProjectBuilder;
import com.garmin.monkeybrains.compiler2.project.ProjectBuilder.ProjectBuilderContext;
import com.garmin.monkeybrains.compiler2.project.ProjectJungleEvaluator;
import com.garmin.monkeybrains.compiler2.project.ProjectManifestReader;
import com.garmin.monkeybrains.compiler2.project.ResourceGenerator;
import com.garmin.monkeybrains.compiler2.project.ResourceGenerator.ResourceGeneratorContext;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.DefaultJungleGenerator;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.LSClientLogger.ProgressTracker;
import com.garmin.monkeybrains.languageserver.LSContext;
import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsCache.DiagnosticsType;
import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsPublisher;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext.DefinedSymbolContext;
import com.garmin.monkeybrains.languageserver.project.ValidationManager.ValidationType;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.DrawableResource;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownContext;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownRenderer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Keeps only the language server context as a field; every per-workspace result is read from and
 * written to the WorkspaceContext argument of each call, and FileManager receives the jungle and
 * mss file contexts found along the way.
 */
public class ProjectManager
{
    /**
     * Matched against the lowercased setting, so "default", "Default" and "DEFAULT" all select the
     * fallback rules in getTypeCheckLevel.
     */
    private static final String TYPE_CHECK_LEVEL_DEFAULT = "default";

    /**
     * Shared source of the API namespace and builder, device manager, permission manager, SDK bin
     * path and compiler option checks; final, so it is the same context for the life of this
     * manager.
     */
    private final LSContext mLanguageServerContext;

    /**
     * Static so it can be called without a ProjectManager. Returns the qualifier evaluated from
     * the app jungles, or null when the compiler context holds any error after evaluation,
     * including errors recorded earlier in the same context. Only on success is each jungle file's
     * context registered with the file manager.
     */
    public static Qualifier evaluateJungleFiles(
        Compiler2Context compilerContext,
        JungleManager jungleManager,
        FileManager fileManager) {
        ProjectJungleEvaluator evaluator = new ProjectJungleEvaluator(compilerContext);
        Qualifier qualifier = evaluator.evaluateAppJungleFiles(jungleManager);
        // hasErrors covers the whole context, so in buildProject an error left by an earlier stage
        // would also make this return null; buildProject stops before this point when an earlier
        // stage fails.
        if (compilerContext.hasErrors()) {
            return null;
        }

        // Registration happens only after a clean evaluation, so the file manager never holds
        // contexts from a failed run of this method.
        Map<File, JungleFileContext> contexts = jungleManager.getJungleFileContexts();
        for (Entry<File, JungleFileContext> entry : contexts.entrySet()) {
            fileManager.addJungleFile(entry.getKey(), entry.getValue());
        }

        return qualifier;
    }

    public ProjectManager(LSContext languageServerContext) {
        mLanguageServerContext = languageServerContext;
    }

    /**
     * Only checks preconditions and records settings; it reads no jungle or manifest content.
     * Returns null, after logging, when the API namespace or its builder is missing, when the root
     * folder does not exist, or when getJungleFiles returns null because no jungles setting was
     * given.
     */
    public WorkspaceContext createWorkspace(File rootFolder, List<String> junglesSetting, String deviceSetting, String typeCheckSetting, String debugLogSetting) {
        // If the API namespace is invalid, do not create a workspace.
        if ((mLanguageServerContext.getApiNamespace() == null) ||
            (mLanguageServerContext.getApiNamespaceBuilder() == null)) {
            LSClientLogger.getInstance().logError(String.format("Unable to create workspace with invalid API namespace."));
            return null;
        }

        // If the workspace root folder does not exist, do not create a workspace.
        if (!rootFolder.exists()) {
            LSClientLogger.getInstance().logError(String.format("Project root folder '%s' does not exist.", rootFolder.getAbsolutePath()));
            return null;
        }

        // If there are an invalid set of jungle files, do not create a workspace.
        List<File> jungleFiles = getJungleFiles(junglesSetting, rootFolder);
        // getJungleFiles returns null only for a null setting; an empty list or a list of missing
        // files still yields a workspace, and initializeJungles reports the missing files later.
        if (jungleFiles == null) {
            // This means that the user should have provided explicit jungle file(s).
            return null;
        }

        // The context holds the unparsed device, type check and debug log strings;
        // initializeWorkspace turns them into typed values.
        WorkspaceContext result = new WorkspaceContext(rootFolder, jungleFiles, deviceSetting, typeCheckSetting, debugLogSetting);
        LSClientLogger.getInstance().logInfoMessage(String.format("Workspace created for root folder '%s'.", rootFolder.getAbsolutePath()));
        return result;
    }

    /**
     * Converts each path string to a File in input order. A path that does not exist is logged but
     * still kept, so the result always has as many entries as the input: ["a.jungle",
     * "gone.jungle"] gives two Files and one info message. A null setting logs an error and
     * returns null; an empty setting returns an empty list.
     */
    public List<File> getJungleFiles(List<String> jungles, File rootFolder) {
        List<File> jungleFiles = new ArrayList<>();
        if (jungles != null) {
            for (String j : jungles) {
                File jungleFile = new File(j);
                if (!jungleFile.exists()) {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Jungle file '%s' for root folder '%s' does not exist.", j, rootFolder.getAbsolutePath()));
                }
                jungleFiles.add(jungleFile);
            }
        } else {
            LSClientLogger.getInstance().logError(String.format("Jungle files for root folder '%s' do not exist.", rootFolder.getAbsolutePath()));
            return null;
        }

        return jungleFiles;
    }

    /**
     * Each step runs only while no earlier step failed and only when its value is not already on
     * the context, so a second call fills in just the values still missing and never recomputes
     * stored ones. The order is required: the type check level and the manifest path come from the
     * jungle manager, and the device comes from the manifest. The same ctx is returned whether or
     * not initialization succeeded; success is reported only through the log.
     */
    public WorkspaceContext initializeWorkspace(WorkspaceContext ctx) {
        boolean success = true;

        // If the API namespace is invalid, do not initialize the workspace.
        if ((mLanguageServerContext.getApiNamespace() == null) ||
            (mLanguageServerContext.getApiNamespaceBuilder() == null)) {
            LSClientLogger.getInstance().logError(String.format("Unable to initialize workspace with invalid API namespace."));
            success = false;
        }

        // If the workspace root folder does not exist, do not initialize the workspace.
        File rootFolder = ctx.getRootFolder();
        String rootFolderPath = rootFolder.getAbsolutePath();
        // The success guard means that once a step fails, no later check runs or logs, so the log
        // names only the first problem.
        if (success && !rootFolder.exists()) {
            LSClientLogger.getInstance().logError(String.format("Project root folder '%s' does not exist.", rootFolderPath));
            success = false;
        }

        // Extract the debug log level.
        Logger.VerbosityLevel debugLogLevel = ctx.getDebugLogLevel();
        // Resolved first because getCompilerContext, which every later step calls, invokes log()
        // on this level and so needs it set. initializeDebugLogLevel maps null, default and
        // unrecognized settings to INVALID rather than null, so none of those stops initialization
        // here.
        if (success && debugLogLevel == null) {
            debugLogLevel = initializeDebugLogLevel(ctx);
            if (debugLogLevel == null) {
                success = false;
            }
        }

        // Pre-process the jungle files in order to set required compiler options.
        JungleManager jungleManager = ctx.getJungleManager();
        // A null result means the jungles setting was missing, a listed jungle did not exist, the
        // default jungle could not be produced, or the jungles reported errors or named no
        // manifest.
        if (success && jungleManager == null) {
            jungleManager = initializeJungles(ctx, rootFolderPath);
            if (jungleManager == null) {
                success = false;
            }
        }

        // Extract the type-check level, processing jungle and command-line settings.
        TypeCheckLevel typeCheckLevel = ctx.getTypeCheckLevel();
        // Passes the jungle manager so a type check level declared in a jungle can apply when the
        // setting does not name one.
        if (success && typeCheckLevel == null) {
            typeCheckLevel = initializeTypeCheckLevel(ctx, rootFolderPath, jungleManager);
            if (typeCheckLevel == null) {
                success = false;
            }
        }

        // Get the manifest file information.
        ManifestFile manifestFile = ctx.getManifestFile();
        // The manifest path comes from the jungle manager, which is why this step follows jungle
        // pre-processing.
        if (success && manifestFile == null) {
            manifestFile = initializeManifestFile(ctx, rootFolderPath, jungleManager);
            if (manifestFile == null) {
                success = false;
            }
        }

        // Get the target device.
        Device device = ctx.getDevice();
        // The device is chosen from the manifest's device list, so it needs the manifest read just
        // above.
        if (success && device == null) {
            device = initializeDevice(ctx, rootFolderPath, manifestFile);
            if (device == null) {
                success = false;
            }
        }

        // Either way ctx is returned; a failed step leaves its field unset, so the next
        // initializeWorkspace call retries from that step.
        if (success) {
            LSClientLogger.getInstance().logInfoMessage(String.format("Workspace initialized for root folder '%s'.", rootFolderPath));
        } else {
            LSClientLogger.getInstance().logInfoMessage(String.format("Unable to initialize workspace for root folder '%s'.", rootFolderPath));
        }

        return ctx;
    }

    /**
     * Pre-processes the jungle files in order to set required compiler options.
     */
    private JungleManager initializeJungles(WorkspaceContext ctx, String rootFolderPath) {
        // A fresh compiler context per step keeps jungle-initialization diagnostics separate; they
        // are cached under JUNGLES_INIT at the end whether or not a manager was built, so the
        // client can see why initialization stopped.
        Compiler2Context compilerContext = getCompilerContext(ctx);
        JungleManager jungleManager = null;
        List<File> jungleFiles = ctx.getJunglesSetting();
        // With no jungles setting nothing is processed, the method returns null and an empty set
        // of diagnostics is cached.
        if (jungleFiles != null) {
            for (File f : jungleFiles) {
                // Every missing file is checked and reported before deciding whether to continue,
                // so all of them appear as errors at once rather than only the first.
                if (!f.exists()) {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Jungle file '%s' for root folder '%s' does not exist.", f, rootFolderPath));
                    compilerContext.addErrorWithoutDevice("Provided jungle file doesn't exist: " + f.getAbsolutePath());
                }
            }

            // Pre-processing runs only if every listed jungle exists.
            if (!compilerContext.hasErrors()) {
                jungleManager = preProcessJungles(compilerContext, rootFolderPath, jungleFiles);
            }
        }

        if (jungleManager != null) {
            ctx.setJungleManager(jungleManager);
        }

        // Cached on both success and failure; on success the cached set may still carry jungle
        // warnings.
        ctx.cacheDiagnostics(DiagnosticsType.JUNGLES_INIT, compilerContext);
        return jungleManager;
    }

    /**
     * Helper method to pre-process jungles.
     */
    private JungleManager preProcessJungles(Compiler2Context compilerContext, String rootFolderPath, List<File> jungleFiles) {
        // The device manager is passed to JungleManager together with the jungle list and the SDK
        // default jungle.
        DeviceManager deviceManager = mLanguageServerContext.getDeviceManager();

        JungleManager jungleManager = null;

        // A null default jungle means generation failed and getDefaultJungleFile already added an
        // error; the block is skipped and null is returned.
        File defaultJungle = getDefaultJungleFile(compilerContext);
        if (defaultJungle != null) {
            // The try-with-resources closes the default jungle stream once the JungleManager has
            // been constructed, whether or not construction throws.
            try (FileInputStream defaultJungleStream = FileUtils.openInputStream(defaultJungle)) {
                jungleManager = new JungleManager(deviceManager, jungleFiles, defaultJungleStream, Compiler2.BuildType.LANGUAGE_SERVER);
                // Jungle errors and warnings are copied into the compiler context so they end up
                // in the cached JUNGLES_INIT diagnostics and also drive the hasErrors check below.
                for (Error e : jungleManager.getErrors()) {
                    compilerContext.addError(e);
                }
                for (Warning w : jungleManager.getWarnings()) {
                    compilerContext.addWarning(w);
                }
            } catch (Exception ex) {
                // Any exception while building the manager becomes a single deviceless error
                // carrying the exception message, and null is returned so the manager is never
                // stored.
                LSClientLogger.getInstance().logInfoMessage(String.format("Unable to pre-process jungles for root folder '%s'.", rootFolderPath));
                String message = String.format("Unable to pre-process jungles: %s", ex.getMessage());
                compilerContext.addErrorWithoutDevice(message);
                return null;
            }

            // Validate that a manifest file has been provided.
            if (jungleManager.getManifestFile() == null) {
                // The log message names the root folder; the diagnostic that follows drops it,
                // since the client already knows which workspace it belongs to.
                String format = "A valid 'project.manifest' property was not defined within a jungle file for root folder '%s'.";
                String message = String.format(format, rootFolderPath);
                LSClientLogger.getInstance().logInfoMessage(message);
                message = "A valid 'project.manifest' property was not defined within a jungle file.";
                compilerContext.addErrorWithoutDevice(message);
            }

            // If there are any errors, do not continue.
            if (compilerContext.hasErrors()) {
                // Returns null if the jungles reported errors or the manifest property was
                // missing; both cases were added to the context above.
                LSClientLogger.getInstance().logInfoMessage(String.format("Unable to pre-process jungles for root folder '%s'.", rootFolderPath));
                return null;
            }
        }

        return jungleManager;
    }

    /**
     * Follows the same pattern as the other initializers: fresh compiler context, store the result
     * only when non-null, and always cache diagnostics, here under MANIFEST_INIT.
     */
    private ManifestFile initializeManifestFile(WorkspaceContext ctx, String rootFolderPath, JungleManager jungleManager) {
        Compiler2Context compilerContext = getCompilerContext(ctx);
        ManifestFile manifestFile = getManifestFile(compilerContext, rootFolderPath, jungleManager);
        if (manifestFile != null) {
            ctx.setManifestFile(manifestFile);
        }

        ctx.cacheDiagnostics(DiagnosticsType.MANIFEST_INIT, compilerContext);
        return manifestFile;
    }

    /**
     * Helper method to initialize the manifest file.
     */
    private ManifestFile getManifestFile(Compiler2Context ctx, String rootFolderPath, JungleManager jungleManager) {
        // Reads the manifest named by the jungles and picks the reader by the document's contents:
        // a manifest containing any iq:barrel element is read as a barrel manifest, anything else
        // as an app manifest.
        ManifestFile manifestFile = null;
        // A null manifest path returns null without adding an error here.
        File manifest = jungleManager.getManifestFile();
        if (manifest == null) {
            return null;
        }
        String manifestPath = manifest.getAbsolutePath();
        // A missing manifest file is logged with the root folder and reported as a deviceless
        // error naming only the manifest path.
        if (!manifest.getAbsoluteFile().exists()) {
            String message = String.format("Manifest file '%s' does not exist for root folder '%s'.", manifestPath, rootFolderPath);
            LSClientLogger.getInstance().logInfoMessage(message);
            message = String.format("Manifest file '%s' does not exist.", manifestPath);
            ctx.addErrorWithoutDevice(message);
            return null;
        }

        ManifestReader reader = null;
        // Every failure inside this block, whether I/O, XML parsing, a reader exception or a
        // failed cast, is caught below and turned into one error.
        try (InputStream inputStream = new FileInputStream(manifest)) {
            PermissionManager permissionManager = mLanguageServerContext.getPermissionManager();

            // Instead of reading the input stream twice, save the manifest as a byte array.
            byte[] manifestBytes = IOUtils.toByteArray(inputStream);
            inputStream.close();

            // First stream over the buffered bytes, consumed by the DOM parser.
            ByteArrayInputStream manifestInputStream = new ByteArrayInputStream(manifestBytes);

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs while looking for the barrel tag.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // The parsed document is used only to test for the barrel element; the manifest itself
            // is read from a second stream by a manifest reader.
            Document doc = docBuilder.parse(manifestInputStream);
            manifestInputStream.close();

            // A new stream over the same bytes, because the parser has already consumed the first
            // one.
            manifestInputStream = new ByteArrayInputStream(manifestBytes);

            // Any number of iq:barrel elements other than zero selects the barrel reader.
            NodeList barrelNode = doc.getElementsByTagName("iq:barrel");
            // The reader receives all devices known to the device manager.
            List<Device> devices = mLanguageServerContext.getDeviceManager().getDevices();
            if (barrelNode.getLength() != 0) {
                reader = new BarrelManifestReader(manifestInputStream, permissionManager, devices);
                // If read() returns a different manifest type, the cast throws and the catch below
                // reports it as an unreadable manifest.
                manifestFile = (BarrelManifestFile) reader.read();
            } else {
                reader = new AppManifestReader(manifestInputStream, permissionManager, devices);
                manifestFile = (AppManifestFile) reader.read();
            }
        } catch (Exception ex) {
            // The log message names the root folder; the diagnostic carries the exception message
            // instead.
            String message = String.format("Could not read manifest file '%s' for root folder '%s'.", manifestPath, rootFolderPath);
            LSClientLogger.getInstance().logInfoMessage(message);
            message = String.format("Could not read manifest file '%s': %s", manifestPath, ex.getMessage());
            ctx.addErrorWithoutDevice(message);
            return null;
        }

        // Reader warnings and errors are plain strings, so they are wrapped with a FileInfo for
        // the manifest path to attach them to that file.
        FileInfo info = new FileInfo(manifestPath);
        // Warnings are added before the error check, so they still appear when the manifest is
        // rejected.
        if (!reader.getWarnings().isEmpty()) {
            for (String w : reader.getWarnings()) {
                ctx.addWarning(new Warning(null, info, w));
            }
        }

        // Each reader error is added with its location, followed by one deviceless summary error;
        // null is then returned so a manifest with errors is never stored on the workspace.
        if (!reader.getErrors().isEmpty()) {
            for (String e : reader.getErrors()) {
                ctx.addError(new Error(null, info, e));
            }

            String message = String.format("Errors detected reading manifest file '%s' for root folder '%s'.", manifest.getAbsolutePath(), rootFolderPath);
            LSClientLogger.getInstance().logInfoMessage(message);
            message = String.format("Errors occurred while reading manifest file '%s'.", manifestPath);
            ctx.addErrorWithoutDevice(message);
            return null;
        }

        return manifestFile;
    }

    /**
     * Stores the device only when one was found; a null result leaves the workspace without a
     * device and fails initialization.
     */
    private Device initializeDevice(WorkspaceContext ctx, String rootFolderPath, ManifestFile manifestFile) {
        Device device = getValidDevice(rootFolderPath, manifestFile, ctx.getDeviceSetting());
        if (device != null) {
            ctx.setDevice(device);
        }

        return device;
    }

    /**
     * An explicit device setting is tried first; if it is missing or invalid, the alphabetically
     * first valid id from the manifest wins. App manifests must list devices. A barrel manifest
     * with no devices falls back to every id the device manager knows. Example: ids ["b", "a"],
     * setting "c" not listed: "c" is rejected and logged, the list sorts to ["a", "b"], and "a" is
     * returned if it passes isDeviceValid, otherwise "b" is tried.
     */
    private Device getValidDevice(String rootFolderPath, ManifestFile manifestFile, String targetDevice) {
        DeviceManager deviceManager = mLanguageServerContext.getDeviceManager();
        List<String> deviceIds = manifestFile.getDeviceIds();

        AppType appType = null;
        if (manifestFile instanceof AppManifestFile) {
            // An app manifest with an empty device list has nothing to choose from, so it fails at
            // once.
            if (deviceIds.isEmpty()) {
                LSClientLogger.getInstance().logError(String.format("Could not extract target device for root folder '%s'.", rootFolderPath));
                return null;
            }

            // Sorting makes the fallback loop below pick the same device every time for the same
            // manifest.
            Collections.sort(deviceIds);

            AppManifestFile appManifestFile = (AppManifestFile) manifestFile;
            appType = appManifestFile.getApplicationType();

            // A valid explicit setting returns immediately; an invalid one is only logged, and the
            // automatic choice below still runs.
            if (targetDevice != null) {
                // Verify that the device is supported.
                if (isDeviceValid(deviceIds, appType, appManifestFile.getMinSdkVersion(), targetDevice)) {
                    return deviceManager.getDevice(targetDevice);
                } else {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Invalid target device '%s' for root folder '%s'.", targetDevice, rootFolderPath));
                }
            }
        } else if (manifestFile instanceof BarrelManifestFile) {
            // Only barrels get this fallback: an empty device list means every device the device
            // manager knows, and it fails only if the manager knows none.
            if (deviceIds.isEmpty()) {
                deviceIds = deviceManager.getDeviceIds();
                if (deviceIds.isEmpty()) {
                    LSClientLogger.getInstance().logError(String.format("Could not extract target device for root folder '%s'.", rootFolderPath));
                    return null;
                }
            }

            // Using BARREL makes isDeviceValid skip the app type support check.
            appType = AppType.BARREL;

            if (targetDevice != null) {
                // Verify that the device is supported.
                if (isDeviceValid(deviceIds, appType, manifestFile.getMinSdkVersion(), targetDevice)) {
                    return deviceManager.getDevice(targetDevice);
                } else {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Invalid target device '%s' for root folder '%s'.", targetDevice, rootFolderPath));
                }
            }

            // Sorted after the explicit check because only the fallback loop depends on the order.
            Collections.sort(deviceIds);
        } else {
            // Unknown manifest file type.
            return null;
        }

        // Each id is tested in sorted order; the membership check inside isDeviceValid always
        // passes here, so the remaining tests are device existence, app type and SDK version. Each
        // rejected id is logged.
        for (String id : deviceIds) {
            if (isDeviceValid(deviceIds, appType, manifestFile.getMinSdkVersion(), id)) {
                return deviceManager.getDevice(id);
            } else {
                LSClientLogger.getInstance().logInfoMessage(String.format("Invalid target device '%s' for root folder '%s'.", id, rootFolderPath));
            }
        }

        // No listed device passed validation, so the device stays unset and initialization fails.
        LSClientLogger.getInstance().logError(String.format("Could not extract target device for root folder '%s'.", rootFolderPath));
        return null;
    }

    /**
     * A device is valid only when the device manager knows the id, the id is among the given ids,
     * it supports the app type (skipped for barrels), and it supports the manifest's minimum SDK
     * version. For example, an id that is listed but whose device fails supportsSDKVersion for
     * that minimum returns false.
     */
    private boolean isDeviceValid(List<String> deviceIds, AppType appType, ConnectIQVersion version, String deviceId) {
        Device device = mLanguageServerContext.getDeviceManager().getDevice(deviceId);
        if (device == null) {
            return false;
        }

        if (!deviceIds.contains(deviceId)) {
            return false;
        }

        if (appType != AppType.BARREL) {
            if (!device.supportsAppType(appType)) {
                return false;
            }
        }

        if (!device.supportsSDKVersion(version)) {
            return false;
        }

        return true;
    }

    /**
     * This method parses the command line type check setting and/or the jungle type check setting,
     * depending on the input.
     */
    private TypeCheckLevel initializeTypeCheckLevel(WorkspaceContext ctx, String rootFolderPath, JungleManager jungleManager) {
        // Diagnostics for this step are collected in their own compiler context and cached under
        // TYPE_CHECK_INIT.
        Compiler2Context compilerContext = getCompilerContext(ctx);

        TypeCheckLevel typeCheckLevel = getTypeCheckLevel(compilerContext, rootFolderPath, jungleManager,
            ctx.getTypeCheckSetting());
        // Only a resolved level is stored; null leaves the field unset and fails initialization.
        if (typeCheckLevel != null) {
            ctx.setTypeCheckLevel(typeCheckLevel);

            // Notify the user if they chose to bypass type checking.
            if (!typeCheckLevel.typeCheck()) {
                // Shown when the chosen level reports that no type checking happens, so the user
                // is told checking is bypassed.
                LSClientLogger.getInstance().showTypeCheckMessage();
            }
        }

        // Cached on success too, so the warning about a setting overriding a jungle value is
        // delivered.
        ctx.cacheDiagnostics(DiagnosticsType.TYPE_CHECK_INIT, compilerContext);
        return typeCheckLevel;
    }

    /**
     * Precedence: an explicit setting, then a level declared in a jungle, then GRADUAL. The
     * setting may be an integer, passed to TypeCheckLevel.valueOf, or one of four names compared
     * case-insensitively. Examples: "strict" resolves through fromName; null or "default" with a
     * jungle level of INFORMATIVE yields INFORMATIVE; null with no jungle level yields GRADUAL;
     * "bogus" yields an error and null.
     */
    private TypeCheckLevel getTypeCheckLevel(
        Compiler2Context ctx,
        String rootFolderPath,
        JungleManager jungleManager,
        String level
    ) {
        // A null setting counts as default, which also keeps toLowerCase from running on null.
        boolean isDefault = (level == null) || (level.toLowerCase().equals(TYPE_CHECK_LEVEL_DEFAULT));
        TypeCheckLevel typeCheckLevel = TypeCheckLevel.GRADUAL;

        // INVALID stands for "no level declared in the jungles" in the comparisons below.
        TypeCheckLevel typeCheckInJungle = TypeCheckLevel.INVALID;
        if (jungleManager != null) {
            if (jungleManager.getTypeCheckLevel() != TypeCheckLevel.INVALID) {
                typeCheckInJungle = jungleManager.getTypeCheckLevel();
            }
        }

        if (!isDefault) {
            try {
                // Any exception, whether from parseInt on text such as "strict" or from valueOf,
                // falls through to matching by name.
                typeCheckLevel = TypeCheckLevel.valueOf(Integer.parseInt(level));
            } catch (Exception ex) {
                // Only OFF, GRADUAL, INFORMATIVE and STRICT are accepted by name; any other text
                // becomes INVALID.
                if (!(level.equalsIgnoreCase(TypeCheckLevel.OFF.name())) &&
                    !(level.equalsIgnoreCase(TypeCheckLevel.GRADUAL.name())) &&
                    !(level.equalsIgnoreCase(TypeCheckLevel.INFORMATIVE.name())) &&
                    !(level.equalsIgnoreCase(TypeCheckLevel.STRICT.name()))) {
                    typeCheckLevel = TypeCheckLevel.INVALID;
                } else {
                    typeCheckLevel = TypeCheckLevel.fromName(level);
                }
            }

            // An unresolvable setting records a deviceless error and returns null, which stops
            // workspace initialization.
            if (typeCheckLevel == TypeCheckLevel.INVALID) {
                LSClientLogger.getInstance().logError(String.format("Invalid type check level '%s' specified for root folder '%s'.", level, rootFolderPath));
                String message = String.format("Invalid type check level specified: '%s'.", level);
                ctx.addErrorWithoutDevice(message);
                return null;
            } else if ((typeCheckInJungle != TypeCheckLevel.INVALID) && (typeCheckInJungle != typeCheckLevel)) {
                String message = "A type check level was specified both at the command line and in a jungle file. The jungle file specification will be ignored.";
                ctx.addWarningWithoutDevice(message);
            }
        } else if (typeCheckInJungle != TypeCheckLevel.INVALID) {
            // With no explicit setting, a level declared in the jungles replaces the GRADUAL
            // fallback.
            typeCheckLevel = typeCheckInJungle;
        }

        return typeCheckLevel;
    }

    private Logger.VerbosityLevel initializeDebugLogLevel(WorkspaceContext ctx) {
        // Resolves the debug log setting and always stores the result on the context. Null,
        // "default" and "none" in any case leave INVALID; an integer goes to
        // VerbosityLevel.valueOf; otherwise ERROR, BASIC, INTERMEDIATE or VERBOSE are matched
        // case-insensitively, and any other text gives INVALID. The result is only ever read by
        // getCompilerContext through log().
        String level = ctx.getDebugLogSetting();
        boolean isDefault = (level == null) || level.toLowerCase().equals("default") || level.toLowerCase().equals("none");
        Logger.VerbosityLevel debugLogLevel = Logger.VerbosityLevel.INVALID;
        if (!isDefault) {
            try {
                // A parse or lookup exception falls through to name matching, as in
                // getTypeCheckLevel.
                debugLogLevel = Logger.VerbosityLevel.valueOf(Integer.parseInt(level));
            } catch (Exception ex) {
                if ((level.equalsIgnoreCase(Logger.VerbosityLevel.ERROR.name())) ||
                	(level.equalsIgnoreCase(Logger.VerbosityLevel.BASIC.name())) ||
                	(level.equalsIgnoreCase(Logger.VerbosityLevel.INTERMEDIATE.name())) ||
                    (level.equalsIgnoreCase(Logger.VerbosityLevel.VERBOSE.name()))) {
                    debugLogLevel = Logger.VerbosityLevel.fromName(level);
                } else {
                    debugLogLevel = Logger.VerbosityLevel.INVALID;
                }
            }
        }

        // Stored even when INVALID, so initializeWorkspace finds a non-null level on later calls
        // and does not re-resolve it.
        ctx.setDebugLogLevel(debugLogLevel);
        return debugLogLevel;
    }

    /**
    * Performs compilation of the source files based on the ValidationType
    */
    public boolean validate(ValidationType validationType, WorkspaceContext context, FileManager manager) {
        // Passes no source file, so a PARTIAL_NAMESPACE request through this overload always fails
        // its file check.
        return validate(validationType, context, manager, null, null);
    }

    /**
     * Runs the build for the requested type and then publishes the workspace's cached diagnostics,
     * even when the build failed or the type is NONE, so the client always receives the current
     * state. Only a null context or manager returns before publishing. sourceFile and sourceText
     * are used only for PARTIAL_NAMESPACE, and a null sourceText there means the file is read from
     * disk.
     */
    public boolean validate(
        ValidationType validationType,
        WorkspaceContext context,
        FileManager manager,
        File sourceFile,
        String sourceText
    ) {
        if ((context == null) || (manager == null)) {
            LSClientLogger.getInstance().logError(String.format("Unable to validate invalid workspace."));
            return false;
        }
        File rootFolder = context.getRootFolder();

        boolean success = true;
        switch (validationType) {
            case FULL_WORKSPACE:
                // Each full build gets its own progress tracker, ended after the build whether it
                // succeeded or not.
                LSClientLogger.ProgressTracker progress = new LSClientLogger.ProgressTracker();
                if (buildWorkspace(context, manager, progress)) {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Full workspace build successful for root folder '%s'.", rootFolder.getAbsolutePath()));
                } else {
                    LSClientLogger.getInstance().logError(String.format("Full workspace build unsuccessful for root folder '%s'.", rootFolder.getAbsolutePath()));
                    success = false;
                }

                progress.endProgress();
                break;

            // Unlike FULL_WORKSPACE, this path does not initialize an uninitialized workspace;
            // buildProject fails instead.
            case FULL_PROJECT:
                LSClientLogger.ProgressTracker projectProgress = new LSClientLogger.ProgressTracker();
                if (buildProject(context, manager, projectProgress)) {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Full project build successful for root folder '%s'.", rootFolder.getAbsolutePath()));
                } else {
                    LSClientLogger.getInstance().logError(String.format("Full project build unsuccessful for root folder '%s'.", rootFolder.getAbsolutePath()));
                    success = false;
                }

                projectProgress.endProgress();
                break;

            // Runs only syntax, semantic and type analysis, reusing the evaluated jungles, barrels
            // and resource generator left on the context by the last project build.
            case FULL_NAMESPACE:
                LSClientLogger.ProgressTracker namespaceProgress = new LSClientLogger.ProgressTracker();
                if (buildNamespace(context, manager, namespaceProgress)) {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Full namespace build successful for root folder '%s'.", rootFolder.getAbsolutePath()));
                } else {
                    LSClientLogger.getInstance().logError(String.format("Full namespace build unsuccessful for root folder '%s'.", rootFolder.getAbsolutePath()));
                    success = false;
                }

                namespaceProgress.endProgress();
                break;

            // The partial build needs an existing file on disk even when the editor text is
            // supplied, since a missing file fails before any analysis runs.
            case PARTIAL_NAMESPACE:
                if (sourceFile == null) {
                    LSClientLogger.getInstance().logError(String.format("Partial namespace build unsuccessful for root folder '%s'.", rootFolder.getAbsolutePath()));
                    success = false;
                } else if (!sourceFile.exists()) {
                    LSClientLogger.getInstance().logError(String.format("Source file '%s' for root folder '%s' does not exist.", sourceFile.getAbsolutePath(), rootFolder.getAbsolutePath()));
                    LSClientLogger.getInstance().logError(String.format("Partial namespace build unsuccessful for root folder '%s'.", rootFolder.getAbsolutePath()));
                    success = false;
                }

                if (success) {
                    if (buildPartialNamespace(context, manager, sourceFile, sourceText)) {
                        LSClientLogger.getInstance().logInfoMessage(String.format("Partial namespace build successful for root folder '%s'.", rootFolder.getAbsolutePath()));
                    } else {
                        LSClientLogger.getInstance().logError(String.format("Partial namespace build unsuccessful for root folder '%s'.", rootFolder.getAbsolutePath()));
                        success = false;
                    }
                }

                break;

            // Builds nothing; only the publish step below runs.
            case NONE:
                break;

            default:
                // Any other validation type is treated as a failure, with no log message.
                success = false;
                break;
        }

        // Publishes whatever each stage cached on the context, including diagnostics from steps
        // that stopped early.
        DiagnosticsPublisher.getInstance().publishDiagnostics(context);
        return success;
    }

    /**
    * Performs compilation of all source files within the workspace folder.
    * Builds include syntax analysis, semantic analysis, and type checking.
    */
    private boolean buildWorkspace(WorkspaceContext context, FileManager manager, ProgressTracker progressTracker) {
        // A full workspace build is a project build that first initializes the workspace if
        // needed.
        File rootFolder = context.getRootFolder();
        // Full builds clear the record of files that buildPartialNamespace adds to through
        // cachePartialBuildFile.
        context.clearPartialBuildFileCache();
        LSClientLogger.getInstance().logInfoMessage(String.format("Building full workspace for root folder '%s'.", rootFolder.getAbsolutePath()));

        // Ensure initialization occurs if we are creating a new workspace via a trigger.
        if (!context.didInitializeWorkspace()) {
            // The result is not checked here; buildProject checks didInitializeWorkspace itself
            // and fails if initialization still did not complete.
            initializeWorkspace(context);
        }
        return buildProject(context, manager, progressTracker);
    }

    /**
    * Performs compilation of all source files within the workspace folder.
    * Project builds include syntax analysis, semantic analysis, and type checking.
    */
    private boolean buildProject(WorkspaceContext context, FileManager manager, ProgressTracker progressTracker) {
        // Runs, in order, option checks, native library support, manifest validation, jungle
        // evaluation, barrel extraction and evaluation, resource generation and the namespace
        // build, each only while every earlier stage succeeded.
        File rootFolder = context.getRootFolder();
        context.clearPartialBuildFileCache();
        // Needs the values from initializeWorkspace, such as the manifest, device and jungle
        // manager, which every later stage reads.
        if (!context.didInitializeWorkspace()) {
            String format = "Attempting to build full project of uninitialized workspace with root folder '%s'.";
            LSClientLogger.getInstance().logError(String.format(format, rootFolder.getAbsolutePath()));
            return false;
        }

        LSClientLogger.getInstance().logInfoMessage(String.format("Building full project for root folder '%s'.", rootFolder.getAbsolutePath()));
        boolean success = true;

        // One compiler context collects the diagnostics of every stage up to resource generation,
        // cached once under PROJECT_BUILD; buildNamespace uses its own contexts.
        Compiler2Context compilerContext = getCompilerContext(context);
        // Ensure that the command line options are valid.
        if (!validateCommandLineOptions(context, compilerContext)) {
            success = false;
        }

        // Ensure that the device may support native libraries.
        if (success) {
            // Errors only when the manifest imports a native library that the device does not
            // support.
            if (!validateNativeLibrarySupport(context, compilerContext)) {
                success = false;
            }
        }

        // Validate the manifest file.
        if (success) {
            if (!validateManifestFile(context, compilerContext)) {
                // The manifest path is taken from the jungle manager only for this log line; the
                // detailed errors are already in the compiler context.
                String manifestFilePath = context.getJungleManager().getManifestFile().getAbsolutePath();
                String message = String.format("Errors detected validating manifest file '%s' for root folder '%s'.", manifestFilePath, rootFolder.getAbsolutePath());
                LSClientLogger.getInstance().logInfoMessage(message);
                success = false;
            }
        }

        // Evaluate the jungle files.
        if (success) {
            // On success the evaluated qualifier is stored on the context, where the barrel path,
            // resource paths and later analysis stages read it.
            if (!evaluateJungleFiles(context, manager, compilerContext)) {
                String message = String.format("Errors detected evaluating jungle files for root folder '%s'.", rootFolder.getAbsolutePath());
                LSClientLogger.getInstance().logInfoMessage(message);
                success = false;
            }
        }

        // Extract and evaluate barrels.
        if (success) {
            // Reset before extraction so that a barrel workspace, which skips extraction, and a
            // failed extraction both leave an empty map rather than the previous build's projects.
            context.setBarrelEvaluatedProjects(new HashMap<>());
            // Barrel dependencies of the workspace are extracted only for non-barrel projects,
            // since extractBarrels reads the manifest as an app manifest.
            if (context.getAppType() != AppType.BARREL) {
                try {
                    if (!extractBarrels(context, compilerContext)) {
                        success = false;
                    }
                } catch (Exception ex) {
                    LSClientLogger.getInstance().logInfoMessage(String.format("Unable to extract barrels root folder '%s'.", rootFolder.getAbsolutePath()));
                    String message = String.format("Unable to extract barrels: %s", ex.getMessage());
                    compilerContext.addErrorWithoutDevice(message);
                    success = false;
                }

                // Runs even after a failed extraction; it tests hasErrors on the same shared
                // context, so it then returns false too.
                if (!evaluateBarrelJungleFiles(context, manager, compilerContext)) {
                    success = false;
                }
            }

            // Generate resources.
            try {
                // generateResources picks app or barrel resource generation from the app type
                // stored by manifest validation.
                if (success && !generateResources(context, manager, compilerContext)) {
                    success = false;
                }
            } catch (ManifestException ex) {
                // A ManifestException thrown by resource generation becomes a deviceless error
                // rather than ending the build.
                compilerContext.addErrorWithoutDevice(ex.getMessage());
                success = false;
            }

            // Build the namespace.
            if (success && !buildNamespace(context, manager, progressTracker)) {
                // buildNamespace caches its diagnostics under its own types, so its errors never
                // appear in the PROJECT_BUILD set cached below.
                success = false;
            }
        }

        // Cached on every outcome after the initialization check, so a failure at any stage still
        // reports its errors.
        context.cacheDiagnostics(DiagnosticsType.PROJECT_BUILD, compilerContext);
        return success;
    }

    /**
     * Runs syntax analysis, semantic analysis and type checking, each with a fresh compiler
     * context and its own diagnostics type, and stops after the first phase that reports errors.
     * Only when all three pass are the new namespace and builder saved to the context for later
     * partial builds. It relies on the evaluated jungles, barrel projects, resource generator and
     * entry point stored by an earlier project build.
     */
    private boolean buildNamespace(WorkspaceContext context, FileManager manager, ProgressTracker progressTracker){
        File rootFolder = context.getRootFolder();
        context.clearPartialBuildFileCache();
        if (!context.didInitializeWorkspace()) {
            String format = "Attempting to build full namespace of uninitialized workspace with root folder '%s'.";
            LSClientLogger.getInstance().logError(String.format(format, rootFolder.getAbsolutePath()));
            return false;
        }
        LSClientLogger.getInstance().logInfoMessage(String.format("Building full namespace for root folder '%s'.", rootFolder.getAbsolutePath()));

        // Prepare to run syntax analysis.
        Compiler2Context compilerContext = getCompilerContext(context);
        // Barrel workspaces are analyzed with the BARREL test type and every other app type with
        // APP.
        TestType testType = (context.getAppType() == AppType.BARREL) ? TestType.BARREL : TestType.APP;

        // Clone the API namespace and its associated builder, allowing each build to consume the imported namespace.
        // We'll replace the original IR files for the user files afterwards.
        Namespace apiNamespace = mLanguageServerContext.getApiNamespace().clone();
        // The builder is cloned along with the namespace so that both describe the same copy of
        // the API.
        NamespaceBuilder apiNamespaceBuilder = mLanguageServerContext.getApiNamespaceBuilder().clone();
        boolean lineFoldingOnly = mLanguageServerContext.isFoldingRangeLineOnly();
        TypeCheckLevel typeCheckLevel = context.getTypeCheckLevel();

        // The number of progress stages depends on whether the current type check level performs
        // checking.
        progressTracker.setNumStages(typeCheckLevel.typeCheck());

        // The project path comes from the jungle manager and the output folder from the workspace;
        // the cloned API namespace and builder go in so analysis never changes the shared
        // originals.
        ProjectBuilderContext ctx = new ProjectBuilderContext(
            compilerContext,
            mLanguageServerContext.getApiDebugXml(),
            mLanguageServerContext.getApiMir(),
            mLanguageServerContext.getPermissionManager(),
            new File(context.getJungleManager().getProjectPath()),
            context.getOutputFolder(),
            null,
            typeCheckLevel,
            context.getAppType(),
            testType,
            false,
            false,
            null,
            manager,
            apiNamespace,
            apiNamespaceBuilder,
            lineFoldingOnly,
            progressTracker);

        ProjectBuilder projectBuilder = new ProjectBuilder(ctx);

        // Run syntax analysis.
        try {
            // Reads the evaluated device qualifier, barrel projects and resource generator stored
            // by the project build.
            projectBuilder.runSyntaxAnalysis(context.getEvaluatedDevice(), context.getBarrelEvaluatedProjects(), context.getResourceGenerator());
        } catch (IOException ex) {
            String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
            // I/O failures while reading sources become plain errors, and CompilerException below
            // becomes an internal error through Compiler2; any other exception is also logged as
            // unexpected.
            compilerContext.addError(message);
        } catch (CompilerException ex) {
            Compiler2.generateInternalError(ex, compilerContext);
        } catch (Exception ex) {
            LSClientLogger.getInstance().logError(String.format("Unexpected exception during syntax analysis for root folder '%s'.", rootFolder.getAbsolutePath()));
            String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
            compilerContext.addError(message);
        }

        // The IR files are saved even after a failed syntax pass, with the flag set only when no
        // errors were found; partial builds later pass this set back to runPartialSyntaxAnalysis.
        context.setWorkspaceIrFiles(new HashSet<>(projectBuilder.getMirFiles()), !compilerContext.hasErrors());
        context.cacheDiagnostics(DiagnosticsType.SYNTAX_ANALYSIS, compilerContext);
        // Stops before semantic analysis, so the earlier semantic and type check diagnostics are
        // not replaced on this run.
        if (compilerContext.hasErrors()) {
            return false;
        }

        // Apps contribute their entry point's namespace; barrel validation stores a null entry
        // point, so barrels analyze with an empty list.
        List<NamespaceId> entryNames = new ArrayList<>();
        EntryPoint entryPoint = context.getEntryPoint();
        if (entryPoint != null) {
            entryNames.add(entryPoint.getNamespaceId());
        }

        // Run semantic analysis.
        boolean success = true;
        // A new compiler context keeps semantic diagnostics apart from syntax ones, and the
        // builder is switched to it so its errors land there.
        compilerContext = getCompilerContext(context);
        projectBuilder.setCompilerContext(compilerContext);
        try {
            // If an exception escapes, success stays true, but the error added to the context
            // still fails the check below.
            success = runSemanticAnalysis(context, compilerContext, projectBuilder, entryNames, false);
        } catch (CompilerException ex) {
            Compiler2.generateInternalError(ex, compilerContext);
        } catch (Exception ex) {
            LSClientLogger.getInstance().logError(String.format("Unexpected exception during semantic analysis for root folder '%s'.", rootFolder.getAbsolutePath()));
            String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
            compilerContext.addError(message);
        }

        // Saves the IR files again after semantic analysis, this time always flagged true.
        context.setWorkspaceIrFiles(new HashSet<>(projectBuilder.getMirFiles()), true);
        context.cacheDiagnostics(DiagnosticsType.SEMANTIC_ANALYSIS, compilerContext);
        if (!success || compilerContext.hasErrors()) {
            return false;
        }

        // Run type check.
        compilerContext = getCompilerContext(context);
        // A third context, used for type checking and hover documentation.
        projectBuilder.setCompilerContext(compilerContext);
        try {
            // The markdown context uses the shared API namespace rather than the clone, together
            // with this workspace and file manager.
            MarkdownContext markdownContext = new MarkdownContext(mLanguageServerContext.getApiNamespace(), context, manager);
            MarkdownRenderer markdownRenderer = new MarkdownRenderer(markdownContext, mLanguageServerContext.getTemplateLoader());

            // Progress units are the project's non-API modules plus one for the class hierarchy
            // pass: a project namespace of 120 modules over an API of 100 gives 21.
            int numModules = projectBuilder.getNamespace().getNamespaces().size();
            int numApiModules = mLanguageServerContext.getApiNamespace().getNamespaces().size();

            //total = (modules in project (based on NamespaceId)) - (modules in api (based on NamespaceId)) + (detect class heirarchies and find cyclical dependencies)
            progressTracker.setNumToProcess((numModules - numApiModules) + 1);
            projectBuilder.runTypeChecker(context.getPermissions(), entryNames, markdownRenderer, progressTracker);
            // Hover documentation is rebuilt for every workspace source file once type checking
            // has run.
            generateHoverDocumentation(markdownRenderer, markdownContext, manager, context.getAllWorkspaceSourceFiles());
        } catch (CompilerException ex) {
            Compiler2.generateInternalError(ex, compilerContext);
        } catch (Exception ex) {
            LSClientLogger.getInstance().logError(String.format("Unexpected exception during type checking for root folder '%s'.", rootFolder.getAbsolutePath()));
            String message = String.format("Error occurred while type checking Monkey C file: %s", ex.getMessage());
            compilerContext.addError(message);
        }

        context.cacheDiagnostics(DiagnosticsType.TYPE_CHECK, compilerContext);
        // A failure here also skips saving, so the namespace from the last clean build stays on
        // the context.
        if (compilerContext.hasErrors()) {
            return false;
        }

        // Save the namespace and namespace builder for future partial builds.
        context.setNamespace(projectBuilder.getNamespace());
        // Reached only when all three phases ran clean, so partial builds always start from a
        // fully analyzed namespace.
        context.setNamespaceBuilder(projectBuilder.getNamespaceBuilder());
        return true;
    }

    /**
    * Performs a partial build of the given source file.
    */
    private boolean buildPartialNamespace(
        WorkspaceContext context,
        FileManager manager,
        File sourceFile,
        String sourceText
    ) {
        // Re-analyzes a single file against the state of the last full namespace build: its stored
        // IR files, evaluated device, barrel projects and resource generator. Syntax and type
        // check diagnostics are cached for this file only, while semantic diagnostics replace the
        // workspace-wide set.
        File rootFolder = context.getRootFolder();
        // The file is recorded before the initialization check, so it is recorded even when the
        // build is refused.
        context.cachePartialBuildFile(sourceFile);
        if (!context.didInitializeWorkspace()) {
            String format = "Attempting to build partial namespace of uninitialized workspace with root folder '%s'.";
            LSClientLogger.getInstance().logError(String.format(format, rootFolder.getAbsolutePath()));
            return false;
        }
        LSClientLogger.getInstance().logInfoMessage(String.format("Building partial namespace for root folder '%s'.", rootFolder.getAbsolutePath()));

        // Prepare to run syntax analysis.
        Compiler2Context compilerContext = getCompilerContext(context);
        // Barrel workspaces use the BARREL test type and all others APP, as in buildNamespace.
        TestType testType = (context.getAppType() == AppType.BARREL) ? TestType.BARREL : TestType.APP;

        // Clone the API namespace and its associated builder, allowing each build to consume the imported namespace.
        // We'll replace the original IR files for the user files afterwards.
        Namespace apiNamespace = mLanguageServerContext.getApiNamespace().clone();
        // Cloned for the same reason as in the full build: analysis must not change the shared API
        // namespace or builder.
        NamespaceBuilder apiNamespaceBuilder = mLanguageServerContext.getApiNamespaceBuilder().clone();
        boolean lineFoldingOnly = mLanguageServerContext.isFoldingRangeLineOnly();

        // Built like the full build's context, except that the final progress tracker argument is
        // null, so a partial build reports no progress.
        ProjectBuilderContext ctx = new ProjectBuilderContext(
            compilerContext,
            mLanguageServerContext.getApiDebugXml(),
            mLanguageServerContext.getApiMir(),
            mLanguageServerContext.getPermissionManager(),
            new File(context.getJungleManager().getProjectPath()),
            context.getOutputFolder(),
            null,
            context.getTypeCheckLevel(),
            context.getAppType(),
            testType,
            false,
            false,
            null,
            manager,
            apiNamespace,
            apiNamespaceBuilder,
            lineFoldingOnly,
            null);

        ProjectBuilder projectBuilder = new ProjectBuilder(ctx);

        // Run syntax analysis.
        try {
            // Editor text is used when given; otherwise the file on disk is read as UTF-8.
            if (sourceText == null) {
                sourceText = FileUtils.readFileToString(sourceFile, StandardCharsets.UTF_8);
            }
            // Barrel workspaces parse the file as a barrel source, all others as plain Monkey C.
            SyntaxAnalyzer.FileType fileType = (context.getAppType() == AppType.BARREL) ? SyntaxAnalyzer.FileType.BARREL : SyntaxAnalyzer.FileType.MONKEY_C;

            // The stored workspace IR files let the other files be used without parsing them
            // again.
            projectBuilder.runPartialSyntaxAnalysis(sourceFile, sourceText, fileType,
                context.getWorkspaceIrFiles(), context.getEvaluatedDevice(), context.getBarrelEvaluatedProjects(),
                context.getResourceGenerator() );
        } catch (IOException ex) {
            String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
            compilerContext.addError(message);
        } catch (CompilerException ex) {
            Compiler2.generateInternalError(ex, compilerContext);
        } catch (Exception ex) {
            LSClientLogger.getInstance().logError(String.format("Unexpected exception during syntax analysis for root folder '%s'.", rootFolder.getAbsolutePath()));
            String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
            compilerContext.addError(message);
        }

        // Diagnostics are cached against this source file only.
        context.cachePartialDiagnostics(DiagnosticsType.SYNTAX_ANALYSIS, compilerContext, sourceFile);
        if (compilerContext.hasErrors()) {
            // On a syntax failure the stored IR files stay as they were, because they are replaced
            // only after this check.
            return false;
        }

        // Saves the IR set that now includes this file's new IR, with the flag false, unlike the
        // full build.
        context.setWorkspaceIrFiles(new HashSet<>(projectBuilder.getMirFiles()), false);

        List<NamespaceId> entryNames = new ArrayList<>();
        EntryPoint entryPoint = context.getEntryPoint();
        if (entryPoint != null) {
            entryNames.add(entryPoint.getNamespaceId());
        }

        // Run semantic analysis.
        boolean success = true;
        // Fresh context for the semantic phase, as in the full build.
        compilerContext = getCompilerContext(context);
        projectBuilder.setCompilerContext(compilerContext);
        try {
            // The final true marks this as a partial namespace build for semantic analysis.
            success = runSemanticAnalysis(context, compilerContext, projectBuilder, entryNames, true);
        } catch (CompilerException ex) {
            Compiler2.generateInternalError(ex, compilerContext);
        } catch (Exception ex) {
            LSClientLogger.getInstance().logError(String.format("Unexpected exception during semantic analysis for root folder '%s'.", rootFolder.getAbsolutePath()));
            String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
            compilerContext.addError(message);
        }

        // Unlike the other two phases, semantic diagnostics are cached workspace-wide with
        // cacheDiagnostics rather than against this file.
        context.cacheDiagnostics(DiagnosticsType.SEMANTIC_ANALYSIS, compilerContext);
        if (!success || compilerContext.hasErrors()) {
            return false;
        }

        // Run type check.
        compilerContext = getCompilerContext(context);
        projectBuilder.setCompilerContext(compilerContext);
        try {
            MarkdownContext markdownContext = new MarkdownContext(mLanguageServerContext.getApiNamespace(), context, manager);
            MarkdownRenderer markdownRenderer = new MarkdownRenderer(markdownContext, mLanguageServerContext.getTemplateLoader());
            // Type checks only this file, with the same permissions and entry names as a full
            // build and no progress tracker.
            projectBuilder.runPartialTypeChecker(sourceFile, context.getPermissions(), entryNames, markdownRenderer);
            // Documentation is still rebuilt for all workspace source files, not only the edited
            // one.
            generateHoverDocumentation(markdownRenderer, markdownContext, manager, context.getAllWorkspaceSourceFiles());
        } catch (CompilerException ex) {
            Compiler2.generateInternalError(ex, compilerContext);
        } catch (Exception ex) {
            LSClientLogger.getInstance().logError(String.format("Unexpected exception during type checking for root folder '%s'.", rootFolder.getAbsolutePath()));
            String message = String.format("Error occurred while type checking Monkey C file: %s", ex.getMessage());
            compilerContext.addError(message);
        }

        // Type check diagnostics are cached against this file, like the syntax ones.
        context.cachePartialDiagnostics(DiagnosticsType.TYPE_CHECK, compilerContext, sourceFile);
        if (compilerContext.hasErrors()) {
            return false;
        }

        // Save the namespace and namespace builder for future partial builds.
        context.setNamespace(projectBuilder.getNamespace());
        // Replaces the saved namespace so the next partial build starts from this result.
        context.setNamespaceBuilder(projectBuilder.getNamespaceBuilder());
        return true;
    }

    /**
     * Helper method to create a CompilerContext.
     */
    private Compiler2Context getCompilerContext(WorkspaceContext context) {
        // Builds a new compiler context on every call, so each stage starts with no errors. The
        // part number is the device's worldwide part number, or null when no device has been
        // chosen yet.
        String partNumber = null;
        final Device device = context.getDevice();
        if (device != null) {
            partNumber = device.getWorldwidePartNumber();
        }

        ManifestFile manifest = context.getManifestFile();
        Logger.LoggerConfiguration loggerConfig = null;
        // Requires the debug log level to be set, which initializeWorkspace does first. Whenever
        // log() is true, the logger is configured at ERROR verbosity, whichever level was
        // requested.
        if (context.getDebugLogLevel().log()) {
            loggerConfig = new Logger.LoggerConfiguration(Logger.VerbosityLevel.ERROR, null);
        }

        // Whether this counts as a release build is decided by the language server context from
        // the manifest.
        boolean releaseBuild = mLanguageServerContext.isReleaseBuild(manifest);
        return new Compiler2Context(Compiler2.BuildType.LANGUAGE_SERVER, device, partNumber, releaseBuild, loggerConfig);
    }

    /**
     * Ensures that the command line options are valid.
     */
    private boolean validateCommandLineOptions(WorkspaceContext workspaceContext, Compiler2Context compilerContext) {
        // Failure adds the language server context's own error text as a deviceless error.
        ManifestFile manifestFile = workspaceContext.getManifestFile();

        // Ensure that the command line options are valid.
        if (mLanguageServerContext.hasCompilerOptionsError(manifestFile)) {
            compilerContext.addErrorWithoutDevice(mLanguageServerContext.getCompilerOptionsError(manifestFile));
            return false;
        }

        return true;
    }

    /**
     * Ensures that the device may support native libraries.
     */
    private boolean validateNativeLibrarySupport(WorkspaceContext workspaceContext, CompilerContext compilerContext) {
        // With an SDK that has no native library support the check is skipped and passes.
        if (!Monkeybrains.hasSdkNativeLibrarySupport()) {
            // The SDK doesn't understand native library support.
            return true;
        }

        // Only projects that import a native library are checked. The device comes from the
        // compiler context, so this relies on initialization having chosen one.
        if (mLanguageServerContext.isNativeLibraryImport(workspaceContext.getManifestFile())) {
            Device device = compilerContext.getDevice();
            // Support is judged from the ConnectIQ version for the device's worldwide part number.
            boolean hasWWNativeLibrarySupport = device.getConnectIQVersion(device.getWorldwidePartNumber()).hasNativeLibrarySupport();
            if (!hasWWNativeLibrarySupport) {
                // The device doesn't support native libraries. Generate an error.
                String errorFormat = "Native libraries are not supported by device '%s'.";
                compilerContext.addError(String.format(errorFormat, device.getId()));
                return false;
            }
        }

        return true;
    }

    /**
     * Dispatches on the manifest's runtime type; any other type, or a null manifest, fails without
     * adding an error.
     */
    private boolean validateManifestFile(WorkspaceContext workspaceContext, CompilerContext compilerContext) {
        ManifestFile manifestFile = workspaceContext.getManifestFile();
        if (manifestFile instanceof AppManifestFile) {
            // Validate application manifest file.
            return validateAppManifestFile(workspaceContext, compilerContext);
        } else if (manifestFile instanceof BarrelManifestFile) {
            // Validate barrel manifest file.
            return validateBarrelManifestFile(workspaceContext, compilerContext);
        }

        return false;
    }

    /**
     * Rereads the app manifest with the project reader, then derives the app type, entry point,
     * filtered permissions, disabled scopes and declared barrel dependencies. The context is
     * updated only when no ManifestException occurs. The return value is whether the compiler
     * context has no errors at all, so an error the reader adds without throwing still fails
     * validation after the context has been updated.
     */
    private boolean validateAppManifestFile(WorkspaceContext workspaceContext, CompilerContext compilerContext) {
        AppType appType = null;
        EntryPoint entryPoint = null;
        boolean backgroundSupported = false;
        List<Resource> resources = new ArrayList<>();
        List<Permission> appPermissions = new ArrayList<>();
        List<ApplicationScope> disabledScopes = new ArrayList<>();
        // The same permission manager feeds the manifest reader and the permission lookup below.
        PermissionManager permissionManager = mLanguageServerContext.getPermissionManager();

        JungleManager jungleManager = workspaceContext.getJungleManager();
        ManifestFile manifest = workspaceContext.getManifestFile();
        ProjectManifestReader manifestReader = new ProjectManifestReader(compilerContext, mLanguageServerContext.getDeviceManager(), permissionManager);
        try {
            FileInfo fileInfo = new FileInfo(jungleManager.getManifestFile().getAbsolutePath());
            // The empty resources list goes to the reader and is later stored as the workspace
            // resources; the final argument tells the reader whether the manifest imports a native
            // library.
            AppManifestFile manifestFile = manifestReader.readAppManifestFile(
                (AppManifestFile) manifest,
                fileInfo,
                resources,
                true,
                mLanguageServerContext.isNativeLibraryImport(manifest));

            appType = manifestFile.getApplicationType();
            // Converts the manifest's launcher icon into the label the entry point uses.
            String launcherIconLabel = DrawableResource.getLauncherIconLabel(manifestFile.getLauncherIcon());
            // Built from the manifest id, entry class, app type id, app name resource id and
            // launcher icon label; buildNamespace and buildPartialNamespace take their entry names
            // from it.
            entryPoint = new EntryPoint(
                manifestFile.getId(),
                manifestFile.getEntryClass(),
                appType.getAppTypeId(),
                manifestFile.getAppName().getResourceId().getName(),
                launcherIconLabel,
                true);

            // Permissions are gathered into a working list and filtered into appPermissions below.
            List<Permission> permissions = new ArrayList<>();
            permissions.addAll(manifestFile.getPermissions(permissionManager));
            for (Permission permission : permissions) {
                if (permission.getLabel().equals("ComplicationPublisher") && (appType == AppType.WIDGET)) {
                    // Don't let a widget obtain the ComplicationPublisher permission.
                    continue;
                }

                // A Background permission sets background support; without it, generateResources
                // also disables the BACKGROUND scope.
                if (permission.getLabel().equals("Background")) {
                    backgroundSupported = true;
                }

                appPermissions.add(permission);
            }

            // Scopes the device cannot support for this app type are recorded and passed on to
            // resource generation and semantic analysis.
            disabledScopes.addAll(getDisabledScopes(compilerContext, appType));

            // Add declared barrel dependencies.
            HashSet<String> barrels = new HashSet<>();
            // Collected into a set, so a barrel declared twice is added once; a null dependency
            // list still passes an empty set.
            List<BarrelInfo> dependencies = manifestFile.getBarrelDependencies();
            if (dependencies != null) {
                for (BarrelInfo info : dependencies) {
                    barrels.add(info.getName());
                }
            }

            // Registers the barrel dependency names on the jungle manager.
            jungleManager.addBarrelDependencies(barrels);
        } catch (ManifestException ex) {
            // The error carries neither a location nor a device, and none of the workspace fields
            // below are changed.
            compilerContext.addError(new Error(null, null, ex.getMessage()));
            return false;
        }

        // These workspace fields are replaced on every successful project build, so removing a
        // permission from the manifest takes effect on the next build.
        workspaceContext.setAppType(appType);
        workspaceContext.setEntryPoint(entryPoint);
        workspaceContext.setPermissions(appPermissions);
        workspaceContext.setResources(resources);
        workspaceContext.setDisabledAppScopes(disabledScopes);
        workspaceContext.setBackgroundSupport(backgroundSupported);

        return compilerContext.getErrors().isEmpty();
    }

    /**
     * Checks that the barrel name is not reserved and that its manifest devices are valid, then
     * stores permissions, disabled scopes and background support. It clears the entry point and
     * resources, because a barrel workspace has neither. Any exception is only logged; it adds no
     * diagnostic and fails validation.
     */
    private boolean validateBarrelManifestFile(WorkspaceContext workspaceContext, CompilerContext compilerContext) {
        AppType appType = AppType.BARREL;
        boolean backgroundSupported = false;
        List<Permission> permissions = new ArrayList<>();
        List<ApplicationScope> disabledScopes = new ArrayList<>();
        PermissionManager permissionManager = mLanguageServerContext.getPermissionManager();
        File rootFolder = workspaceContext.getRootFolder();

        JungleManager jungleManager = workspaceContext.getJungleManager();
        String manifestPath = jungleManager.getManifestFile().getAbsolutePath();
        FileInfo fileInfo = new FileInfo(manifestPath);
        try {
            BarrelManifestFile manifestFile = (BarrelManifestFile) workspaceContext.getManifestFile();

            // The barrel must not be named by the reserved name.
            String barrelName = manifestFile.getModule().getName();
            // The name is compared with the last module of NamespaceId.TOYBOX; a match is reported
            // as an error located in the manifest.
            if (barrelName.equals(NamespaceId.TOYBOX.getLastModule())) {
                String message = String.format("Errors detected reading manifest file '%s' for root folder '%s'.", manifestPath, rootFolder.getAbsolutePath());
                LSClientLogger.getInstance().logInfoMessage(message);
                message = String.format("Monkey Barrels may not be named '%s'.", barrelName);
                compilerContext.addError(new Error(null, fileInfo, message));
                return false;
            }

            // Ensure that the devices specified are valid.
            List<Error> errors = new ArrayList<>();
            List<Warning> warnings = new ArrayList<>();
            // BarrelBuilder fills the error and warning lists. A null device list or any error
            // fails validation; warnings are copied to the context only in that failing case.
            List<String> deviceIdsToBuildFor = BarrelBuilder.validateManifestDevices(manifestFile, fileInfo,
                mLanguageServerContext.getDeviceManager(), errors, warnings);
            if ((deviceIdsToBuildFor == null) || !errors.isEmpty()) {
                for (Warning w : warnings) {
                    compilerContext.addWarning(w);
                }
                for (Error e : errors) {
                    compilerContext.addError(e);
                }
                return false;
            }

            permissions.addAll(manifestFile.getPermissions(permissionManager));

            // Background support is decided from the permission ids, while the permission list
            // above comes from the permission manager.
            if (manifestFile.getPermissionIds().contains("Background")) {
                backgroundSupported = true;
            }

            // Uses BARREL as the app type, so the scope checks reflect barrel support on the
            // current device.
            disabledScopes.addAll(getDisabledScopes(compilerContext, appType));

            // Add declared barrel dependencies.
            HashSet<String> barrels = new HashSet<>();
            // Declared barrel dependencies are registered the same way as for apps, with
            // duplicates removed by the set.
            List<BarrelInfo> dependencies = manifestFile.getBarrelDependencies();
            if (dependencies != null) {
                for (BarrelInfo info : dependencies) {
                    barrels.add(info.getName());
                }
            }

            jungleManager.addBarrelDependencies(barrels);
        } catch (Exception ex) {
            // Any exception here, a failed cast included, is logged with the manifest path and
            // root folder but not added to the compiler context.
            String manifestFilePath = workspaceContext.getJungleManager().getManifestFile().getAbsolutePath();
            String message = String.format("Unable to validate barrel manifest file '%s' for root folder '%s'.", manifestFilePath, rootFolder.getAbsolutePath());
            LSClientLogger.getInstance().logError(message);
            return false;
        }

        workspaceContext.setAppType(appType);
        workspaceContext.setPermissions(permissions);
        workspaceContext.setDisabledAppScopes(disabledScopes);
        workspaceContext.setBackgroundSupport(backgroundSupported);
        // Clearing the entry point makes namespace builds run with no entry names for barrels.
        workspaceContext.setEntryPoint(null);
        // A barrel starts with no resources; generateBarrelResources gathers its resources from
        // the jungle resource paths instead.
        workspaceContext.setResources(new ArrayList<Resource>());
        return true;
    }

    /**
     * A null app type returns an empty list. Otherwise BACKGROUND and GLANCE are each added when
     * Compiler2 says the scope is unsupported for this app type on the context's device and part
     * number, so the result holds zero, one or both.
     */
    private List<ApplicationScope> getDisabledScopes(CompilerContext context, AppType appType) {
        List<ApplicationScope> disabledScopes = new ArrayList<>();
        if (appType != null) {
            Device device = context.getDevice();
            String partNumber = context.getPartNumber();
            if (!Compiler2.supportsAppScope(appType, ApplicationScope.BACKGROUND, device, partNumber)) {
                disabledScopes.add(ApplicationScope.BACKGROUND);
            }

            if (!Compiler2.supportsAppScope(appType, ApplicationScope.GLANCE, device, partNumber)) {
                disabledScopes.add(ApplicationScope.GLANCE);
            }
        }

        return disabledScopes;
    }

    private boolean evaluateJungleFiles(WorkspaceContext workspaceContext, FileManager fileManager, Compiler2Context compilerContext) {
        // Wraps the static evaluation and stores the qualifier on the workspace only when one is
        // returned.
        Qualifier evaluatedTarget = evaluateJungleFiles(compilerContext, workspaceContext.getJungleManager(), fileManager);
        if (evaluatedTarget != null) {
            workspaceContext.setEvaluatedDevice(evaluatedTarget);
            return true;
        }

        return false;
    }

    private boolean extractBarrels(WorkspaceContext workspaceContext, Compiler2Context compilerContext) {
        // Barrel projects are keyed with null qualifiers; evaluateBarrelJungleFiles later replaces
        // this map with one holding evaluated qualifiers.
        Map<BarrelProject, Qualifier> barrelProjects = new HashMap<>();
        Device device = compilerContext.getDevice();
        if (workspaceContext.getEvaluatedDevice() != null) {
            // Extraction runs when no device is set or when the device's ConnectIQ version for
            // this part number supports Monkey Barrels; on other devices nothing is extracted and
            // the empty map is stored.
            if ((device == null) || device.getConnectIQVersion(compilerContext.getPartNumber()).hasMonkeyBarrelSupport()) {
                // Casts the manifest to an app manifest, which holds because buildProject calls
                // this only for non-barrel workspaces.
                BarrelExtractor extractor = new BarrelExtractor(
                    (AppManifestFile) workspaceContext.getManifestFile(),
                    compilerContext,
                    mLanguageServerContext.getDeviceManager(),
                    mLanguageServerContext.getPermissionManager());

                // The SDK default jungle is passed to the extractor along with the barrel path.
                File defaultJungle = getDefaultJungleFile(compilerContext);
                try {
                    List<StringValue> barrelPath = workspaceContext.getEvaluatedDevice().getBarrelPath();
                    // An empty barrel path means no dependencies, which leaves the map empty.
                    if (!barrelPath.isEmpty()) {
                        List<BarrelProject> bProjects = extractor.extractBarrels(barrelPath, defaultJungle);
                        for (BarrelProject p : bProjects) {
                            barrelProjects.put(p, null);
                        }
                    }
                } catch (ManifestException | PackageException ex) {
                    // Manifest and package failures become deviceless errors; other exceptions
                    // propagate to buildProject.
                    compilerContext.addErrorWithoutDevice(ex.getMessage());
                }
            }
        }

        // The result depends on every error in the shared context, not only extraction errors; on
        // failure the map buildProject just reset stays on the workspace.
        boolean hasErrors = compilerContext.hasErrors();
        if (!hasErrors) {
            workspaceContext.setBarrelEvaluatedProjects(barrelProjects);
        }
        return !hasErrors;
    }

    private boolean evaluateBarrelJungleFiles(
        WorkspaceContext workspaceContext,
        FileManager fileManager,
        Compiler2Context compilerContext
    ) {
        ProjectJungleEvaluator evaluator = new ProjectJungleEvaluator(compilerContext);
        // Evaluates the jungle files of each barrel project currently stored, which may be none.
        Map<BarrelProject, Qualifier> barrelProjects = evaluator.evaluateBarrelJungleFiles(workspaceContext.getBarrelEvaluatedProjects().keySet());
        boolean hasErrors = compilerContext.hasErrors();

        // A null result or any error leaves the stored map unchanged and registers no barrel
        // jungle files.
        if (barrelProjects != null && !hasErrors) {
            workspaceContext.setBarrelEvaluatedProjects(barrelProjects);

            // Store the jungle file contexts.
            for (Entry<BarrelProject, Qualifier> b : barrelProjects.entrySet()) {
                // Each barrel's own jungle manager supplies the jungle file contexts registered
                // with the file manager.
                JungleManager manager = b.getKey().getJungleManager();
                Map<File, JungleFileContext> contexts = manager.getJungleFileContexts();

                for (Entry<File, JungleFileContext> entry : contexts.entrySet()) {
                    fileManager.addJungleFile(entry.getKey(), entry.getValue());
                }
            }
        }

        return !hasErrors;
    }

    private boolean generateResources(WorkspaceContext workspaceContext, FileManager fileManager, Compiler2Context compilerContext) throws ManifestException {
        // Choosing between app and barrel generation depends on the app type stored by manifest
        // validation.
        boolean isBarrelBuild = workspaceContext.getAppType() == AppType.BARREL;
        // A copy, so adding BACKGROUND below changes only this build's list. Example: stored
        // [GLANCE] without background support gives [GLANCE, BACKGROUND] here while the workspace
        // keeps [GLANCE].
        List<ApplicationScope> disabledScopes = new ArrayList<>(workspaceContext.getDisabledAppScopes());
        if (!workspaceContext.isBackgroundSupported()) {
            disabledScopes.add(ApplicationScope.BACKGROUND);
        }

        if (!isBarrelBuild) {
            return generateAppResources(workspaceContext, fileManager, compilerContext, disabledScopes);
        }

        return generateBarrelResources(workspaceContext, fileManager, compilerContext, disabledScopes);
    }

    /**
     * Generates app resources from the resource list stored by manifest validation. The mss file
     * contexts are registered even when errors occurred, while the resource generator is stored
     * only when the context has no errors.
     */
    private boolean generateAppResources(WorkspaceContext workspaceContext, FileManager fileManager,
        Compiler2Context compilerContext, List<ApplicationScope> disabledScopes) throws ManifestException {
        // Generate resources.
        ResourceGeneratorContext ctx = new ResourceGeneratorContext(compilerContext,
            mLanguageServerContext.getDeviceManager(), workspaceContext.getOutputFolder(),
            null, TestType.APP, true, false);

        // The null third argument stands where the barrel variant passes its barrel name.
        ResourceGenerator rezGen = new ResourceGenerator(ctx, workspaceContext.getResources(), null, disabledScopes);
        try {
            // Resources are generated for the app manifest and evaluated device qualifier,
            // together with the evaluated barrel projects.
            rezGen.generateResources((AppManifestFile) workspaceContext.getManifestFile(),
                workspaceContext.getEvaluatedDevice(), workspaceContext.getBarrelEvaluatedProjects());
        } catch (CompilerException ex) {
            // CompilerException becomes an internal error; ManifestException propagates to
            // buildProject, which reports it.
            Compiler2.generateInternalError(ex, compilerContext);
        }

        Map<File, MssFileContext> ranges = rezGen.getMssFileContexts();
        // The mss files are recorded on the workspace and each file's context goes to the file
        // manager.
        workspaceContext.addMssFiles(ranges.keySet());
        for (Entry<File, MssFileContext> entry : ranges.entrySet()) {
            fileManager.addMssFile(entry.getKey(), entry.getValue());
        }

        boolean hasErrors = compilerContext.hasErrors();
        if (!hasErrors) {
            // The stored generator supplies the resource locations for semantic analysis and is
            // also passed to syntax analysis.
            workspaceContext.setResourceGenerator(rezGen);
        }
        return !hasErrors;
    }

    /**
     * Generates barrel resources from the jungle resource paths and languages instead of the
     * manifest's resources, under the barrel's module name. Unlike the app variant, mss file
     * contexts are registered only when no errors occurred.
     */
    private boolean generateBarrelResources(WorkspaceContext workspaceContext, FileManager fileManager,
        Compiler2Context compilerContext, List<ApplicationScope> disabledScopes) throws ManifestException {
        DeviceManager deviceManager = mLanguageServerContext.getDeviceManager();

        BarrelManifestFile barrelManifestFile = (BarrelManifestFile) workspaceContext.getManifestFile();
        String barrelName = barrelManifestFile.getModule().getName();
        ResourceGeneratorContext resourceGenContext = new ResourceGeneratorContext(compilerContext, deviceManager,
            workspaceContext.getOutputFolder(), null, TestType.BARREL, true, false);

        // Starts from an empty resource list and names the barrel module, so generated resources
        // belong to the barrel.
        ResourceGenerator rezGen = new ResourceGenerator(resourceGenContext, new ArrayList<Resource>(), barrelName, disabledScopes);
        Qualifier qualifier = workspaceContext.getEvaluatedDevice();
        List<String> manifestSupportedLanguages = barrelManifestFile.getSupportedLanguages();
        // The resource compiler context is named for the barrel and uses the compiler context's
        // device and the language server build type.
        ResourceCompilerContext ctx = new ResourceCompilerContext(
            barrelName,
            compilerContext.getDevice(),
            null,
            null,
            false,
            Compiler2.BuildType.LANGUAGE_SERVER);

        DocumentParser docParser = new DocumentParser(
            ctx,
            deviceManager,
            null);

        // Loads resources from the qualifier's resource paths and language resource properties,
        // together with the languages the manifest supports.
        docParser.addJungleResources(
            qualifier.getResourcePath(),
            qualifier.getLanguageResourcesProperties(),
            manifestSupportedLanguages,
            null);

        // The parser and qualifier are bundled together for the generator.
        BarrelProjectContext barrelContext = new BarrelBuilder.BarrelProjectContext(docParser, qualifier);

        try {
            rezGen.generateBarrelResources(barrelContext);
        } catch (CompilerException ex) {
            // CompilerException becomes an internal error; other exceptions propagate to
            // buildProject.
            Compiler2.generateInternalError(ex, compilerContext);
        }

        boolean hasErrors = compilerContext.hasErrors();
        if (!hasErrors) {
            // Stored only on success, so semantic analysis uses the last generator that succeeded.
            workspaceContext.setResourceGenerator(rezGen);

            // Store the mss file contexts.
            Map<File, MssFileContext> ranges = rezGen.getMssFileContexts();
            workspaceContext.addMssFiles(ranges.keySet());
            for (Entry<File, MssFileContext> entry : ranges.entrySet()) {
                fileManager.addMssFile(entry.getKey(), entry.getValue());
            }
        }

        return !hasErrors;
    }

    /**
     * Takes resource locations from the stored resource generator, so a project build must have
     * stored one. Barrel workspaces pass the barrel's namespace id under GLOBALS, its dependencies
     * and its supported annotations; apps pass only permissions, entry names, disabled scopes and
     * resource locations. I/O and manifest exceptions become deviceless errors, while other
     * exceptions reach the caller's catch. Returns false whenever the context has any error.
     */
    private boolean runSemanticAnalysis(WorkspaceContext context, Compiler2Context compilerContext, ProjectBuilder projectBuilder, List<NamespaceId> entryNames, boolean isPartialNamespaceBuild) {
        try {
            Map<NamespaceId, Set<Location>> resourceLocations = context.getResourceGenerator().getResourceLocations();
            if (context.getAppType() == AppType.BARREL) {
                BarrelManifestFile barrelManifestFile = (BarrelManifestFile) context.getManifestFile();
                // The barrel's module name becomes a namespace under GLOBALS: a module named
                // MyBarrel gives the id GLOBALS.MyBarrel.
                NamespaceId barrelId = NamespaceId.get(NamespaceId.GLOBALS, barrelManifestFile.getModule().getName());

                projectBuilder.runSemanticAnalysis(context.getPermissions(), entryNames,
                    context.getDisabledAppScopes(), false, barrelManifestFile.getBarrelDependencies(), barrelManifestFile.getSupportedAnnotations(),
                    barrelId, resourceLocations, isPartialNamespaceBuild, new ArrayList<>());
            } else {
                projectBuilder.runSemanticAnalysis(context.getPermissions(), entryNames, context.getDisabledAppScopes(), false, resourceLocations, isPartialNamespaceBuild);
            }
        } catch (IOException ex) {
            String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
            compilerContext.addErrorWithoutDevice(message);
        } catch (ManifestException ex) {
            compilerContext.addErrorWithoutDevice(ex.getMessage());
        }

        if (compilerContext.hasErrors()) {
            return false;
        }

        return true;
    }

    /**
     * For each file the file manager has a Monkey C context for, builds documentation for every
     * defined symbol and every resource style value; other files are skipped. Rendering errors
     * collected by the markdown context are then only logged, not added to any diagnostics.
     */
    private void generateHoverDocumentation(MarkdownRenderer markdownRenderer, MarkdownContext context, FileManager manager, Collection<File> files) {
        for (File file : files) {
            MonkeyCFileContext fileCtx = manager.getContextForMonkeyCFile(file);
            if (fileCtx != null) {
                for (DefinedSymbolContext definedSymbol : fileCtx.getDefinedSymbolMap().values()) {
                    markdownRenderer.buildDocumentation(definedSymbol.getValuedef());
                }

                Collection<Valuedef> values = fileCtx.getRezStylesValues();
                for (Valuedef value : values) {
                    markdownRenderer.buildDocumentation(value);
                }
            }
        }

        // Errors come from the markdown context's error handler, so they include any left by the
        // type checker, which used the same renderer.
        List<com.garmin.monkeybrains.speaknoevil.Error> errors = context.getErrorHandler().getErrors();
        if (!errors.isEmpty()) {
            for (com.garmin.monkeybrains.speaknoevil.Error e : errors) {
                LSClientLogger.getInstance().logError(String.format("Error creating documentation: '%s'.", e.getMessage()));
            }
        }
    }

    /**
     * Uses default.jungle in the SDK bin folder. When it is missing it is generated there first;
     * if generation throws, the error is logged and added to the context and null is returned.
     * After a successful generation the File is returned without checking again that it exists.
     */
    private File getDefaultJungleFile(CompilerContext ctx) {
        DeviceManager deviceManager = mLanguageServerContext.getDeviceManager();
        String sdkBinPath = mLanguageServerContext.getSdkBinPath().getAbsolutePath();

        File defaultJungle = new File(sdkBinPath + File.separator + "default.jungle");
        if (!defaultJungle.exists()) {
            try {
                DefaultJungleGenerator generator = new DefaultJungleGenerator(deviceManager, sdkBinPath);
                generator.generate();
            } catch (Exception ex) {
                String message = String.format("Unable to generate default.jungle: '%s'.", ex.getMessage());
                LSClientLogger.getInstance().logError(message);
                ctx.addError(new Error(message));
                return null;
            }
        }

        return defaultJungle;
    }
}
