package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds the per-compilation state that code generation shares: the string and container tables,
 * exception contexts keyed by label, visibility handling and the target's capability flags.
 */
public class CodeGeneratorContext
{
    private final CompilerContext mCompilerContext;
    private final Namespace mNamespace;
    private final DebugInfo mDebugInfo;
    private final List<String> mBarrelNamespaces;
    private final HashSet<SymbolValue> mUnknownSymbols;
    private final HashSet<NamespaceId> mIncludedConstants;
    private final StringTable mStringTable;
    private final ContainerTable mContainerTable;
    /**
     * Mutable map handed out directly by getExceptionInfo, so callers add and remove entries in
     * place.
     */
    private final Map<Label, ExceptionContext> mExceptionInfo;
    private final boolean mInitReturnFunction;
    private final boolean mSupportsV2Opcodes;
    private final boolean mSupportsCodePaging;
    private final Optimizer.OptimizationConfiguration mOptConfig;
    private final PropertiesHandler mPropertiesHandler;
    private final Set<Compiler2.ApplicationScope> mProjectScopes;
    private final RezModuleHandler mRezModuleHandler;

    /**
     * The finally info and its file info are fixed at construction. The catch info stays null
     * until setCatchExceptionInfo is called.
     */
    public static class ExceptionContext
    {
        private final ExceptionInfo mExceptionInfo;
        private final FileInfo mFileInfo;
        private ExceptionInfo mCatchExceptionInfo;

        /**
         * Construct the ExceptionContext object using the given ExceptionInfo
         *
         * @param info Exception info to use
         * @param fileInfo File info of the corresponding finally
         */
        public ExceptionContext(ExceptionInfo info, FileInfo fileInfo) {
            mExceptionInfo = info;
            mFileInfo = fileInfo;
        }

        /**
         * Get the ExceptionInfo object that this context is created with
         *
         * @return Exception info (aka finally)
         */
        public ExceptionInfo getExceptionInfo() {
            return mExceptionInfo;
        }

        /**
         * Get the FileInfo object of the corresponding finally to this context
         *
         * @return File info
         */
        public FileInfo getFinallyFileInfo() {
            return mFileInfo;
        }

        /**
         * Sets the catch ExceptionInfo object for this context
         *
         * @param exceptionInfo Catch exception info to set
         */
        public void setCatchExceptionInfo(ExceptionInfo exceptionInfo) {
            mCatchExceptionInfo = exceptionInfo;
        }

        /**
         * Gets the catch ExceptionInfo object
         *
         * @return Catch exception info
         */
        public ExceptionInfo getCatchExceptionInfo() {
            return mCatchExceptionInfo;
        }
    }

    /**
     * Construct the CodeGeneratorContext object using given parameters.
     *
     * @param context Compiler context associated with this context
     * @param namespace Namespace object of the project
     * @param debugInfo Debug info of the project
     * @param initReturnFunction Flag for setting init return function
     * @param hasV2OpcodesSupport Flag for setting supported opcode version
     * @param optConfig Optimization configuration
     * @param projectScopes Application scopes to compile
     */
    public CodeGeneratorContext(CompilerContext context, Namespace namespace,
            DebugInfo debugInfo, boolean initReturnFunction, boolean hasV2OpcodesSupport,
            Optimizer.OptimizationConfiguration optConfig,
            Set<Compiler2.ApplicationScope> projectScopes) {
        // Barrel namespaces, unknown symbols and included constants are null here. Code paging is
        // off, and the rez handler is created fresh with no barrel rez ids, so the matching
        // getters return null.
        this(context, namespace, debugInfo, null, null, null, initReturnFunction,
                hasV2OpcodesSupport, false, optConfig, projectScopes, null);
    }

    /**
     * Construct the CodeGeneratorContext object using given parameters.
     *
     * @param context Compiler context associated with this context
     * @param namespace Namespace object of the project
     * @param debugInfo Debug info of the project
     * @param barrelNamespaces All of the barrel namespaces included in the application
     * @param unknownSymbols The unknown symbols of the application
     * @param includedConstants All of the constants included in the application
     * @param initReturnFunction Flag for setting init return function
     * @param hasV2OpcodesSupport Flag for setting supported opcode version
     * @param hasCodePagingSupport Flag for setting whether to use -paging
     * @param optConfig Optimization configuration
     * @param projectScopes Application scopes to compile
     * @param rezHandler Rez handler for this compilation unit
     */
    public CodeGeneratorContext(CompilerContext context, Namespace namespace,
            DebugInfo debugInfo, List<String> barrelNamespaces,
            HashSet<SymbolValue> unknownSymbols, HashSet<NamespaceId> includedConstants,
            boolean initReturnFunction, boolean hasV2OpcodesSupport, boolean hasCodePagingSupport,
            Optimizer.OptimizationConfiguration optConfig, Set<Compiler2.ApplicationScope> projectScopes,
            RezModuleHandler rezHandler)
    {
        mCompilerContext = context;
        mNamespace = namespace;
        mUnknownSymbols = unknownSymbols;
        mIncludedConstants = includedConstants;
        // mCompilerContext is assigned first because the fallback DebugInfo takes it. The fallback
        // gets its own new Assembler.
        if (debugInfo == null) {
            mDebugInfo = new DebugInfo(new Assembler(), mCompilerContext);
        } else {
            mDebugInfo = debugInfo;
        }
        mBarrelNamespaces = barrelNamespaces;
        mInitReturnFunction = initReturnFunction;
        mSupportsV2Opcodes = hasV2OpcodesSupport;
        mSupportsCodePaging = hasCodePagingSupport;
        // Must follow the assignment of mSupportsV2Opcodes, since the string table is built for
        // that opcode version.
        mStringTable = new StringTable(mSupportsV2Opcodes);
        mContainerTable = new ContainerTable();
        mExceptionInfo = new HashMap<Label, ExceptionContext>();
        // Starts with an empty list, so hiding relies only on whatever this handler derives from
        // the given properties.
        mPropertiesHandler = new PropertiesHandler(new ArrayList<String>(), mCompilerContext);
        mOptConfig = optConfig;
        mProjectScopes = projectScopes; 

        // Barrel rez ids are registered only on a handler created here. A handler passed in is
        // used as is, and mBarrelNamespaces, assigned above, is not added to it.
        if (rezHandler == null) {
            // Create a rez handler.
            mRezModuleHandler = new RezModuleHandler();
            if (mBarrelNamespaces != null) {
                mRezModuleHandler.addBarrelRezIds(mBarrelNamespaces);
            }
        } else {
            mRezModuleHandler = rezHandler;
        }
    }

    /**
     * Returns the compiler context for this object
     *
     * @return Compiler context
     */
    public CompilerContext getCompilerContext() {
        return mCompilerContext;
    }

    /**
     * Returns the Namespace object for this object
     *
     * @return Namespace
     */
    public Namespace getNamespace() {
        return mNamespace;
    }

    /**
     * Returns the string table
     *
     * @return String table
     */
    public StringTable getStringTable() {
        return mStringTable;
    }

    /**
     * Returns the container table
     *
     * @return Container table
     */
    public ContainerTable getContainerTable() {
        return mContainerTable;
    }

    /**
     * Returns the exception info
     *
     * @return Exception info
     */
    public Map<Label, ExceptionContext> getExceptionInfo() {
        return mExceptionInfo;
    }

    /**
     * Returns the debug info
     *
     * @return Debug info
     */
    public DebugInfo getDebugInfo() {
        return mDebugInfo;
    }

    /**
     * Returns the barrel namespaces
     *
     * @return Barrel namespaces
     */
    public List<String> getBarrelNamespaces() {
        // Null when the short constructor was used.
        return this.mBarrelNamespaces;
    }

    /**
     * Returns the unknown symbols info
     *
     * @return Unknown symbols info
     */
    public HashSet<SymbolValue> getUnknownSymbols() {
        // Null when the short constructor was used.
        return this.mUnknownSymbols;
    }

    /**
     * Gets the included constants info
     *
     * @return Included constants info
     */
    public HashSet<NamespaceId> getIncludedConstants() {
        // Null when the short constructor was used.
        return this.mIncludedConstants;
    }

    /**
     * Determines if the symbol associated with the properties is hidden
     *
     * @param props Properties to check
     * @return True if hidden, false otherwise
     */
    public boolean isHidden(Properties props) {
        // Symbols are hidden only in release builds, so every other build treats all symbols as
        // visible.
        return (mCompilerContext.releaseBuild() && mPropertiesHandler.isHidden(props));
    }

    /**
     * Adds a visible symbol and its namespace id as long as it is not hidden
     *
     * @param id Namespace id of the symbol
     * @param name Name of symbol to add
     * @param props Properties for the symbol
     */
    public void addVisibleSymbol(NamespaceId id, String name, Properties props) {
        // The name and the namespace id are recorded together or not at all.
        if (!isHidden(props)) {
            mDebugInfo.addVisibleSymbol(name);
            mDebugInfo.addVisibleNamespaceId(id);
        }
    }

    /**
     * Adds a visible symbol as long as it is not hidden
     *
     * @param name Name of symbol to add
     * @param props Properties for the symbol
     */
    public void addVisibleSymbol(String name, Properties props) {
        if (!isHidden(props)) {
            mDebugInfo.addVisibleSymbol(name);
        }
    }

    /**
     * Determines if the project is being compiled for API gen
     *
     * @return True if building an API version of the project, false if building a PRG
     */
    public boolean isApiBuild() {
        // Every build type other than PRG counts as an API build.
        return (mCompilerContext.getBuildType() != Compiler2.BuildType.PRG);
    }

    /**
     * Determines if an init return function is used
     *
     * @return True if init return function should be used, false otherwise.
     */
    public boolean initReturnFunction() {
        return mInitReturnFunction;
    }

    /**
     * Get the optimization configuration object for the compilation
     *
     * @return Optimizer configuration object
     */
    public Optimizer.OptimizationConfiguration getOptimizationConfig() {
        return mOptConfig;
    }

    /**
     * Return whether the given project scopes includes the background scope.
     *
     * @return True if background is available, otherwise false.
     */
    public boolean isBackgroundAvailable() {
        // mProjectScopes must be non-null here; the constructors store it without a check.
        return mProjectScopes.contains(Compiler2.ApplicationScope.BACKGROUND);
    }

    /**
     * Return whether the given project scopes includes the glance scope.
     *
     * @return True if glance is available, otherwise false.
     */
    public boolean isGlanceAvailable() {
        // Same non-null requirement on mProjectScopes as isBackgroundAvailable.
        return mProjectScopes.contains(Compiler2.ApplicationScope.GLANCE);
    }

    /**
     * Return whether the device supports the v2 VM opcodes.
     *
     * @return True if v2, else false for v1.
     */
    public boolean supportsV2Opcodes() {
        return mSupportsV2Opcodes;
    }

    /**
     * Whether to generate code for -paging.
     * 
     * @return True if -paging should be used else false.
     */
    public boolean supportsCodePaging() {
        return mSupportsCodePaging;
    }
    
    /**
     * Return the rez module handler.
     * 
     * @return The rez module handler of this context.
     */
    public RezModuleHandler getRezHandler() {
        return mRezModuleHandler;
    }

}
