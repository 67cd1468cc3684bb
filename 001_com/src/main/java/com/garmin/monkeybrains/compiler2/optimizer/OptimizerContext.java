package com.garmin.monkeybrains.compiler2.optimizer;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;

import java.util.HashSet;
import java.util.List;

/**
 * Per-session optimizer state. The unknown-symbol and included-constant sets stay null until their
 * setters run, while the rez styles set starts empty.
 */
public class OptimizerContext
{
	/**
	 * The compilerContext associated with this session
	 */
	private final CompilerContext mCompilerContext;
	
	/**
	 * The namespace associated with this session
	 */
	private final Namespace mNamespace;
	
	/**
	 * The optimizer configuration for this session
	 */
	private final Optimizer.OptimizationConfiguration mConfiguration;
	
	/**
	 * Disable v2 opcodes in optimizations
	 */
	private final boolean mDisableV2Opcodes;
	
	/**
	 * V2 opcode support flag
	 */
	private final boolean mSupportsV2Opcodes;
	
	/**
	 * Used to determine if a rez embed is Resources() or Styles().
	 */
	private final RezModuleHandler mRezModuleHandler;
	
	/**
	 * Unknown symbols
	 */
	private HashSet<SymbolValue> mUnknownSymbols;
	
	/**
	 * Included constants
	 */
	private HashSet<NamespaceId> mIncludedConstants;
	
	/**
	 * Rez embeds that should be treated as Styles instead of Resources
	 */
	private HashSet<String> mRezStylesModules;
	
	/**
	 * Boolean flag to indicate if an init return function exists
	 */
	private boolean mInitReturnFunction;

	
	/**
	 * Constructor
	 * @param context Compiler context
	 * @param namespace Namespace
	 * @param configuration Optimization configuration
	 * @param disableV2Opcodes flag to disable v2 opcode usage
	 */
	public OptimizerContext(CompilerContext context, Namespace namespace, Optimizer.OptimizationConfiguration configuration, boolean disableV2Opcodes)
	{
		// A null support flag makes the full constructor work out V2 opcode support from the
		// device.
		this(context, namespace, configuration, disableV2Opcodes, null);
	}

	/**
	 * Constructor
	 * @param context Compiler context
	 * @param namespace Namespace
	 * @param configuration Optimization configuration
	 * @param hasV2OpcodesSupport v2 opcode flag specified.
	 * @param disableV2Opcodes disableV2Opcodes flag
	 */
	public OptimizerContext(CompilerContext context, Namespace namespace, Optimizer.OptimizationConfiguration configuration, boolean disableV2Opcodes, Boolean hasV2OpcodesSupport)
	{
		// With no barrel namespaces and no handler, a fresh RezModuleHandler with no barrel rez
		// ids is built.
		this(context, namespace, configuration, disableV2Opcodes, hasV2OpcodesSupport, null, null);
	}

	/**
	 * Constructor
	 * @param context Compiler context
	 * @param namespace Namespace
	 * @param configuration Optimization configuration
	 * @param hasV2OpcodesSupport v2 opcode flag specified.
	 * @param disableV2Opcodes disableV2Opcodes flag
	 * @param barrelNamespaces list of namespaces to generate new RezIds for.
	 * @param rezHandler Rez module handler
	 */
	public OptimizerContext(CompilerContext context, Namespace namespace, Optimizer.OptimizationConfiguration configuration, boolean disableV2Opcodes, Boolean hasV2OpcodesSupport, List<String> barrelNamespaces, RezModuleHandler rezHandler)
	{
		mCompilerContext = context;
		mNamespace = namespace;
		mConfiguration = configuration;

		Device device = context.getDevice();
		boolean supportsV2Opcodes = false;
		// Only a null flag triggers the device check; an explicit value wins even when
		// disableV2Opcodes is true, so both getters can return true. With no device, support is
		// assumed.
		if (hasV2OpcodesSupport == null)
		{
			if (!disableV2Opcodes)
				// If the device supports version 2 and not disableV2Opcodes assume opcodes can be enabled
				supportsV2Opcodes = (device == null || device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support());
		}
		else
			supportsV2Opcodes = hasV2OpcodesSupport.booleanValue();

		mDisableV2Opcodes = disableV2Opcodes;
		mSupportsV2Opcodes = supportsV2Opcodes;
		// This flag starts false and can only be set to true; nothing clears it.
		mInitReturnFunction = false;
		// A supplied handler is used as is, and barrelNamespaces is then ignored.
		if (rezHandler == null)
		{
			mRezModuleHandler = new RezModuleHandler();
			if (barrelNamespaces != null)
				mRezModuleHandler.addBarrelRezIds(barrelNamespaces);
		}
		else
			mRezModuleHandler = rezHandler;

		// Starts empty so isRezStylesModule callers and getRezStylesModules get a set before any
		// setter runs.
		mRezStylesModules = new HashSet<>();
	}

	/**
	 * Get the compiler context
	 * @return the context
	 */
	public CompilerContext getCompilerContext() 
	{
		return mCompilerContext;
	}

	/**
	 * Get the namespace
	 * @return the namespace
	 */
	public Namespace getNamespace() 
	{
		return mNamespace;
	}

	/**
	 * Get the configuration
	 * @return The optimization configuration
	 */
	public Optimizer.OptimizationConfiguration getConfiguration() 
	{
		return mConfiguration;
	}
	
	/**
	 * Should v2 opcodes be disabled even if the device supports them? 
	 * @return flag to indicate if v2 opcodes should be disabled
	 */
	public boolean disableV2Opcodes()
	{
		return mDisableV2Opcodes;
	}
	
	/**
	 * V2 opcode support flag.
	 * @return true if V2 opcodes should be used in optimization.
	 */
	public boolean supportsV2Opcodes()
	{
		return mSupportsV2Opcodes;
	}
	
	/**
	 * Get unknown symbols found in the namespace while optimizing.
	 * @return set of symbols
	 */
	public HashSet<SymbolValue> getUnknownSymbols() { return mUnknownSymbols; }
	
	/**
	 * Get the included constants found in the namespace while optimizing.
	 *  
	 * @return set of constants.
	 */
	public HashSet<NamespaceId> getIncludedConstants() { return mIncludedConstants; }
	
	/**
	 * Get the rez embeds that should be treated as Styles instead of Resources
	 * @return set of rez styles module ids.
	 */
	public HashSet<String> getRezStylesModules() { return mRezStylesModules; }
	
	/**
	 * Set the unknown symbols
	 * @param syms found during optimization.
	 */
	public void setUnknownSymbols(HashSet<SymbolValue> syms) 
	{
		// Keeps the caller's set itself, not a copy, so later changes by the caller show up here.
		mUnknownSymbols = syms;
	}
	
	/**
	 * Set the included constants
	 * @param syms found during optimization.
	 */
	public void setIncludedConstants(HashSet<NamespaceId> syms) 
	{
		mIncludedConstants = syms;
	}

	/**
	 * Set the rez styles modules found during optimization
	 * @param ids found in the optimization.
	 */
	public void setRezStylesModules(HashSet<String> ids)
	{
		mRezStylesModules = ids;
	}

	/**
	 * Set true when an init return function is detected
	 */
	public void setInitReturnFunction() { mInitReturnFunction = true; }

	/**
	 * Get the init return function flag
	 * @return the init return function boolean
	 */
	public boolean getInitReturnFunction() { return mInitReturnFunction; }

	/**
	 * Check if the selected module is a rez styles module
	 * @param rezModuleId rez module namespace to evaluate
	 * @return true if the module is a rez styles module
	 */
	public boolean isRezStylesModule(NamespaceId rezModuleId)
	{
		// Answered by the handler alone; the set from setRezStylesModules is not consulted.
		return mRezModuleHandler.isRezStylesModule(rezModuleId);
	}
}
