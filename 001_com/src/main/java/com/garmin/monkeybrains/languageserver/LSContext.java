package com.garmin.monkeybrains.languageserver;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.html.TemplateLoader;
import com.garmin.monkeybrains.speaknoevil.html.yard.YardTemplateLoader;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownContext;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.ServerCapabilities;

/**
 * Creates a Language Server Context holding the necessary API data.
 * 
 */
public class LSContext {
    /**
     * Path to the SDK's 'bin' directory
     */
    private final File mSdkBinPath;
    /**
     * SDK's API database object.
     */
    private final ApiDb mApiDb;
    /**
     * SDK's Debug XML object
     */
    private final DebugXml mApiDebugXml;
    /**
     * Path to the SDK's api.mir file
     */
    private final File mApiMir;
    /**
     * SDK Version
     */
    private final ConnectIQVersion mSdkVersion;
    /**
     * Namespace, for lookups
     */
    private final Namespace mApiNamespace;
    /**
     * Namespace builder, for vars
     */
    private final NamespaceBuilder mApiNamespaceBuilder;
    /**
     * Device Manager
     */
    private final DeviceManager mDeviceManager;

    /**
     * Permission Manager
     */
    private final PermissionManager mPermissionManager;

    /**
     * API Doc Template Loader
     */
    private final TemplateLoader mTemplateLoader;

    /**
     * Client capabilities
     */
    private ClientCapabilities mClientCapabilities;

    /**
     * Server capabilities
     */
    private ServerCapabilities mServerCapabilities;

    /**
     * Does the client support only line folding?
     */
    private boolean mIsFoldingRangeLineOnly;

    /**
     * Current compiler options
     */
    private LSUtils.CompilerOptions mCompilerOptions;

    /**
     * Builds the Language Server Context.
     * 
     * @param sdkBinPath
     *            Path to the SDK's 'bin' directory
     * @param apiDb
     *            API Database
     * @param apiDebugXml
     *            Debug XML
     * @param apiMir
     *            API mir file
     * @param sdkVersion
     *            SDK version
     * @param deviceManager
     *            Device Manager object
     * @param permissionManager
     *            Permission Manager object
     */
    public LSContext(File sdkBinPath, ApiDb apiDb, DebugXml apiDebugXml, File apiMir, ConnectIQVersion sdkVersion,
            DeviceManager deviceManager, PermissionManager permissionManager) {
        mSdkBinPath = sdkBinPath;
        mApiDb = apiDb;
        mApiDebugXml = apiDebugXml;
        mApiMir = apiMir;
        mSdkVersion = sdkVersion;
        mDeviceManager = deviceManager;
        mPermissionManager = permissionManager;
        // Assigned before the namespace is built because generateHoverDocumentation hands this
        // loader to the renderer. It is null when any template error was reported.
        mTemplateLoader = loadTemplates();
        // Null when api.mir cannot be read or semantic analysis reports errors. Both namespace
        // fields then stay null, no hover documentation is built, and
        // getApiNamespace/getApiNamespaceBuilder return null.
        SemanticAnalyzer analyzer = buildApiNamespace();
        if (analyzer != null) {
            mApiNamespace = analyzer.getNamespace();
            mApiNamespaceBuilder = analyzer.getNamespaceBuilder();
            // Must follow the assignment above, since generateHoverDocumentation reads
            // mApiNamespace.
            generateHoverDocumentation();
        } else {
            mApiNamespace = null;
            mApiNamespaceBuilder = null;
        }
        // Defaults until setCompilerOptions is called: not a release build, no library import, and
        // an empty error string, so hasCompilerOptionsError is false for every manifest.
        mCompilerOptions = new LSUtils.CompilerOptions(new LSUtils.AppCompilerOptions(false, false, ""), new LSUtils.BarrelCompilerOptions(false, ""));
    }
    
    /**
     * Build the API namespace
     * @return SemanticAnalyzer object
     */
    private SemanticAnalyzer buildApiNamespace() {
        Compiler2Context ctx = new Compiler2Context(Compiler2.BuildType.LANGUAGE_SERVER, null);
        SemanticAnalyzerContext context = new SemanticAnalyzerContext(ctx);
        SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(context);
        try {
            // A failure to read api.mir aborts the build, and the caller receives null instead of
            // a partly built analyzer.
            Compiler2.buildNamespace(ctx, semanticAnalyzer, mApiMir, new ArrayList<>());
        } catch (IOException e) {
            return null;
        }
        // Any error recorded on ctx during analysis discards the whole analyzer, so a namespace
        // with errors is never exposed.
        semanticAnalyzer.runSemanticAnalysis();
        if (ctx.hasErrors()) {
            return null;
        }
        return semanticAnalyzer;
    }

    /**
     * Load documentation templates
     * 
     * @return TemplateLoader object, or null if failure
     */
    private TemplateLoader loadTemplates() {
        ErrorHandler errorHandler = new ErrorHandler();
        // Template errors are collected by errorHandler while the loader is constructed, so they
        // are checked right after construction.
        TemplateLoader templateLoader = new YardTemplateLoader(null, errorHandler, Context.Format.MARKDOWN);
        List<com.garmin.monkeybrains.speaknoevil.Error> errors = errorHandler.getErrors();
        // One or more errors makes the whole loader unusable. Each message is logged, and null is
        // returned.
        if (errors.isEmpty() == false) {
            for (com.garmin.monkeybrains.speaknoevil.Error error : errors) {
                LSClientLogger.getInstance().logError("Could not load documentation templates: " + error.getMessage());
            }
            return null;
        }
        return templateLoader;
    }

    /**
     * Generate the Hover Documentation
     */
    private void generateHoverDocumentation() {
        // Only called when mApiNamespace is non-null. Modules come first, then their fields and
        // class statics, then the separately listed types.
        MarkdownContext context = new MarkdownContext(mApiNamespace);
        MarkdownRenderer markdownRenderer = new MarkdownRenderer(context, mTemplateLoader);
        List<NamespaceId> namespaces = new ArrayList<>(mApiNamespace.getNamespaces());
        for (NamespaceId moduleId : namespaces) {
            Namespace.ModuledefContext moduleCtx = mApiNamespace.getModuledefContext(moduleId);
            // Ids without a module context are skipped.
            if (moduleCtx != null) {
                Moduledef moduledef = moduleCtx.getModuledef();
                markdownRenderer.buildDocumentation(moduledef);
                // Build documentation for the module's fields, and for class statics below
                for (Valuedef field : moduledef.getFields()) {
                    markdownRenderer.buildDocumentation(field);
                }
                // Only classes carry statics, and getStatics may still return null.
                if (moduledef instanceof Classdef) {
                    Moduledef statics = ((Classdef) moduledef).getStatics();
                    if (statics != null) {
                        for (Valuedef field : statics.getFields()) {
                            markdownRenderer.buildDocumentation(field);
                        }
                    }
                }
            }
        }
        // Types are listed apart from modules, so they get their own pass.
        List<NamespaceId> typeNamespaces = new ArrayList<>(mApiNamespace.getTypes());
        for (NamespaceId typeId : typeNamespaces) {
            Namespace.TypeContext typeCtx = mApiNamespace.getTypeContext(typeId);
            if (typeCtx != null) {
                markdownRenderer.buildDocumentation(typeCtx.getValuedef());
            }
        }
    }

    /**
     * Get the SDK's 'bin' path
     * 
     * @return File object to SDK 'bin' path
     */
    public File getSdkBinPath() {
        return mSdkBinPath;
    }

    /**
     * Get the API database
     * 
     * @return ApiDb object, or null if it failed to load
     */
    public ApiDb getApiDb() {
        return mApiDb;
    }

    /**
     * Get the Debug XML object
     * 
     * @return DebugXml object, or null if it failed to load
     */
    public DebugXml getApiDebugXml() {
        return mApiDebugXml;
    }

    /**
     * Get the API MIR file
     * 
     * @return api.mir file
     */
    public File getApiMir() {
        return mApiMir;
    }

    /**
     * Get the SDK version
     * 
     * @return ConnectIQVersion object, or null if not valid
     */
    public ConnectIQVersion getSdkVersion() {
        return mSdkVersion;
    }

    /**
     * Get the Device Manager object
     * 
     * @return Device Manager object
     */
    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * @return the mPermissionManager
     */
    public PermissionManager getPermissionManager() {
        return mPermissionManager;
    }
    
    /**
     * @param clientCapabilities the mClientCapabilities to set
     */
    public void setClientCapabilities(ClientCapabilities clientCapabilities) {
        mClientCapabilities = clientCapabilities;
        // Missing textDocument or foldingRange data, or an unset lineFoldingOnly, means false.
        mIsFoldingRangeLineOnly = false;
        if (mClientCapabilities.getTextDocument() != null
                && mClientCapabilities.getTextDocument().getFoldingRange() != null) {
            mIsFoldingRangeLineOnly = Boolean.TRUE
                    .equals(mClientCapabilities.getTextDocument().getFoldingRange().getLineFoldingOnly());
        }
    }

    /**
     * @param serverCapabilities the mServerCapabilities to set
     */
    public void setServerCapabilities(ServerCapabilities serverCapabilities) {
        mServerCapabilities = serverCapabilities;
    }

    /**
     * @return the mClientCapabilities
     */
    public ClientCapabilities getClientCapabilities() {
        return mClientCapabilities;
    }

    /**
     * @return the mServerCapabilities
     */
    public ServerCapabilities getServerCapabilities() {
        return mServerCapabilities;
    }

    /**
     * Get the API Namespace
     * 
     * @return Namespace object, or null if failure
     */
    public Namespace getApiNamespace() {
        return mApiNamespace;
    }

    /**
     * Get the API Namespace Builder
     * 
     * @return NamespaceBuilder object, or null if failure
     */
    public NamespaceBuilder getApiNamespaceBuilder() {
        return mApiNamespaceBuilder;
    }

    /**
     * Get the Yard Template Loader
     * 
     * @return TemplateLoader object, or null failure
     */
    public TemplateLoader getTemplateLoader() {
        return mTemplateLoader;
    }

    /**
     * Get the field: isFoldingRangeLineOnly value
     */
    public boolean isFoldingRangeLineOnly() {
        // False until setClientCapabilities has been called.
        return mIsFoldingRangeLineOnly;
    }

    /**
     * Get whether this is a release build or not
     * 
     * @param manifest
     *            manifest file
     * @return true if a release build, false o/w
     */
    public boolean isReleaseBuild(ManifestFile manifest) {
        // Which parsed option set answers depends on whether the manifest is a barrel manifest.
        return mCompilerOptions.isReleaseBuild(manifest);
    }

    /**
     * Get whether this is a native library import
     * 
     * @param manifest
     *            manifest file
     * @return true if a native library import, false o/w
     */
    public boolean isNativeLibraryImport(ManifestFile manifest) {
        return mCompilerOptions.isNativeLibraryImport(manifest);
    }

    /**
     * Get whether this has a compiler options error
     * 
     * @param manifest
     *            manifest file
     * @return true if an error with the options, false o/w
     */
    public boolean hasCompilerOptionsError(ManifestFile manifest) {
        return mCompilerOptions.hasError(manifest);
    }

    /**
     * Get the error message associated with the compiler options.
     * 
     * @param manifest
     *            manifest file
     * @return String error, or "" if no error
     */
    public String getCompilerOptionsError(ManifestFile manifest) {
        return mCompilerOptions.getError(manifest);
    }

    /**
     * Set the compiler options.
     * 
     * @param options
     *            Options to set.
     * @return true if the options are different, false o/w.
     */
    public boolean setCompilerOptions(LSUtils.CompilerOptions options) {
        // Computed before the assignment; afterwards the options would only be compared with
        // themselves.
        boolean changed = !mCompilerOptions.equals(options);
        mCompilerOptions = options;
        return changed;
    }

    /**
     * Get the SDK API Documentation location
     * 
     * @return SDK API Documentation location
     */
    public File getApiDocumentation() {
        // The SDK root is the parent of 'bin'. For example, /sdk/bin gives /sdk/doc/Toybox. A bin
        // path with no parent makes getParentFile return null, and this line throws.
        String sdkPath = mSdkBinPath.getParentFile().getAbsolutePath();
        return new File(sdkPath + File.separator + "doc" + File.separator + "Toybox");
    }

    /**
     * Get the module definition for the given ID from the SDK API
     * 
     * @param id
     *            Namespace ID
     * @return Moduledef object corresponding to the ID, or null if it doesn't exist
     */
    public Moduledef getApiModule(NamespaceId id) {
        // When the namespace was not built successfully, there is no module to return.
        if (mApiNamespace == null) {
            return null;
        }
        Namespace.ModuledefContext ctx = mApiNamespace.getModuledefContext(id);
        if (ctx == null) {
            return null;
        }
        return ctx.getModuledef();
    }

}
