/*
 * Holds the state that code generation shares during one compile: the compiler context, the global
 * namespace, debug info, the string and container tables, exception contexts keyed by label,
 * styles references and the target feature flags. The constructor fills in defaults for two
 * arguments passed as null. A null DebugInfo becomes a fresh one over a new Assembler. A null
 * RezModuleHandler becomes a new handler seeded with the barrel namespaces when those are given.
 * Getters return the live collections rather than copies, so anything a caller adds is seen by
 * every other holder of this context.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGeneratorContext {
	private final CompilerContext mCompilerContext;
    private final Namespace mNamespace;
    private final DebugInfo mDebugInfo;
    private final List<String> mBarrelNamespaces;
    private final Set<SymbolValue> mUnknownSymbols;
    private final Set<NamespaceId> mIncludedConstants;
    private final StringTable mStringTable;
    private final ContainerTable mContainerTable;
    /**
     * Keyed by flow-control label. No method here adds entries, so callers fill this map through
     * getExceptionInfo.
     */
    private final Map<Label, ExceptionContext> mExceptionInfo;
    private final boolean mInitReturnFunction;
    private final boolean mSupportsV2Opcodes;
    private final boolean mSupportsCodePaging;
    private final Optimizer.OptimizationConfiguration mOptConfig;
    private final Set<Compiler2.ApplicationScope> mProjectScopes;
    private final RezModuleHandler mRezModuleHandler;
    private final Set<FileInfo> mStylesReferences;

    /**
     * Pairs an exception record with the file info of its finally part. The catch record stays
     * null until setCatchExceptionInfo is called.
     */
    public static class ExceptionContext {
    	private final ExceptionInfo mExceptionInfo;
    	private final FileInfo mFileInfo;
    	private ExceptionInfo mCatchExceptionInfo;
    	
    	public ExceptionContext(ExceptionInfo exceptionInfo, FileInfo finallyFileInfo) {
    		mExceptionInfo = exceptionInfo;
    		mFileInfo = finallyFileInfo;
    	}

    	public ExceptionInfo getExceptionInfo() {
    		return mExceptionInfo;
    	}

    	public FileInfo getFinallyFileInfo() {
    		return mFileInfo;
    	}

    	public void setCatchExceptionInfo(ExceptionInfo exceptionInfo) {
    		mCatchExceptionInfo = exceptionInfo;
    	}

    	public ExceptionInfo getCatchExceptionInfo() {
    		return mCatchExceptionInfo;
    	}
    }

    public CodeGeneratorContext(CompilerContext compilerContext, Namespace globalNamespace, DebugInfo debugInfo,
    		boolean initReturnFunction, boolean supportsV2Opcodes, Optimizer.OptimizationConfiguration optConfig,
    		Set<Compiler2.ApplicationScope> projectScopes) {
    	// Delegates with null barrel namespaces, unknown symbols, included constants and rez
    	// handler, and with code paging off. The null handler makes the full constructor create
    	// its own, and the three null collection getters then return null.
    	this(compilerContext, globalNamespace, debugInfo, null, null, null,
    			initReturnFunction, supportsV2Opcodes, false, optConfig, projectScopes, null);
    }

    public CodeGeneratorContext(CompilerContext compilerContext, Namespace globalNamespace, DebugInfo debugInfo,
    		List<String> barrelNamespaces, Set<SymbolValue> unknownSymbols, Set<NamespaceId> includedConstants, 
    		boolean initReturnFunction, boolean supportsV2Opcodes, boolean supportsCodePaging,
    		Optimizer.OptimizationConfiguration optConfig, Set<Compiler2.ApplicationScope> projectScopes,
    		RezModuleHandler rezModuleHandler) {
    	mCompilerContext = compilerContext;
        mNamespace = globalNamespace;
        mUnknownSymbols = unknownSymbols;
        mIncludedConstants = includedConstants;
        // A missing DebugInfo is replaced with one built over a fresh Assembler and false as its
        // last argument, so mDebugInfo is never null after construction.
        if (debugInfo == null) mDebugInfo = new DebugInfo(new Assembler(), mCompilerContext, false);
        else mDebugInfo = debugInfo;
        mBarrelNamespaces = barrelNamespaces;
        mInitReturnFunction = initReturnFunction;
        mSupportsV2Opcodes = supportsV2Opcodes;
        mSupportsCodePaging = supportsCodePaging;
        // The string table is created only after mSupportsV2Opcodes is assigned, because the flag
        // is passed to it.
        mStringTable = new StringTable(mSupportsV2Opcodes);
        mContainerTable = new ContainerTable();
        mExceptionInfo = new HashMap<Label, ExceptionContext>();
        mOptConfig = optConfig;
        mProjectScopes = projectScopes;
        // Barrel rez ids are seeded only into a handler created here. A handler passed in is used
        // as it is, without adding the barrel ids.
        if (rezModuleHandler == null) {
        	mRezModuleHandler = new RezModuleHandler();
        	if (mBarrelNamespaces != null) mRezModuleHandler.addBarrelRezIds(mBarrelNamespaces);
        }else {
        	mRezModuleHandler = rezModuleHandler;
        }
        mStylesReferences = new HashSet<FileInfo>();
    }
    
    public CompilerContext getCompilerContext() {
    	return mCompilerContext;
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    public StringTable getStringTable() {
        return mStringTable;
    }

    public ContainerTable getContainerTable() {
    	return mContainerTable;
    }

    public Map<Label, ExceptionContext> getExceptionInfo() {
        return mExceptionInfo;
    }

    public DebugInfo getDebugInfo() {
        return mDebugInfo;
    }

    public List<String> getBarrelNamespaces() {
    	return mBarrelNamespaces;
    }

    public Set<SymbolValue> getUnknownSymbols() {
        return mUnknownSymbols;
    }

    public Set<NamespaceId> getIncludedConstants() {
    	return mIncludedConstants;
    }
    
    /**
     * Records both the name and its resolved namespace id in the debug info. The one-argument
     * overload below records only the name.
     */
    public void addVisibleSymbol(NamespaceId resolvedId, String name) {
    	mDebugInfo.addVisibleSymbol(name);
    	mDebugInfo.addVisibleNamespaceId(resolvedId);
    }
    
    public void addVisibleSymbol(String name) {
    	mDebugInfo.addVisibleSymbol(name);
    }
    
    public void addStylesReference(FileInfo fileInfo) {
    	mStylesReferences.add(fileInfo);
    }
    
    public Set<FileInfo> getStylesReferences() {
    	return mStylesReferences;
    }
    
    /**
     * Any build type other than PRG counts as an API build.
     */
    public boolean isApiBuild() {
        return mCompilerContext.getBuildType() != Compiler2.BuildType.PRG;
    }

    public boolean initReturnFunction() {
    	return mInitReturnFunction;
    }

    public Optimizer.OptimizationConfiguration getOptimizationConfig() {
    	return mOptConfig;
    }

    /**
     * Reads the project scopes given at construction, so those scopes must be non-null before this
     * or isGlanceAvailable is called.
     */
    public boolean isBackgroundAvailable() {
    	return mProjectScopes.contains(Compiler2.ApplicationScope.BACKGROUND);
    }
    
    public boolean isGlanceAvailable() {
    	return mProjectScopes.contains(Compiler2.ApplicationScope.GLANCE);
    }
    
    public boolean supportsV2Opcodes() {
    	return mSupportsV2Opcodes;
    }
    
    public boolean supportsCodePaging() {
    	return mSupportsCodePaging;
    }
    
    public RezModuleHandler getRezHandler() {
    	return mRezModuleHandler;
    }
}
