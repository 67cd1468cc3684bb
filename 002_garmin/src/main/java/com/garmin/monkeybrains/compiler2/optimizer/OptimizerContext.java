/*
 * Holds the shared state an optimizer pass reads: the compiler context, namespace and
 * configuration, plus opcode-version flags that are fixed at construction. It also keeps mutable
 * sets of unknown symbols, included constants and resource style module names, which callers
 * assign through setters. The shorter constructors chain into the seven-argument form, which
 * decides V2 opcode support and either builds or adopts a RezModuleHandler. Style-module lookups
 * are delegated to that handler.
 */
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
import java.util.Set;

public class OptimizerContext {

    private final CompilerContext mCompilerContext;
    private final Namespace mNamespace;
    private final Optimizer.OptimizationConfiguration mConfiguration;
    private final boolean mDisableV2Opcodes;
    private final boolean mSupportsV2Opcodes;
    private final RezModuleHandler mRezModuleHandler;

    private Set<SymbolValue> mUnknownSymbols;
    private Set<NamespaceId> mIncludedConstants;
    private Set<String> mRezStylesModules;
    private boolean mInitReturnFunction;

    public OptimizerContext(CompilerContext compilerContext, Namespace namespace,
                            Optimizer.OptimizationConfiguration configuration, boolean disableV2Opcodes) {
        // Passing null for supportsV2Opcodes makes the full constructor work out support from the
        // device instead.
        this(compilerContext, namespace, configuration, disableV2Opcodes, null);
    }

    public OptimizerContext(CompilerContext compilerContext, Namespace namespace,
                            Optimizer.OptimizationConfiguration configuration, boolean disableV2Opcodes,
                            Boolean supportsV2Opcodes) {
        this(compilerContext, namespace, configuration, disableV2Opcodes, supportsV2Opcodes,
                null, null);
    }

    public OptimizerContext(CompilerContext compilerContext, Namespace namespace,
                            Optimizer.OptimizationConfiguration configuration, boolean disableV2Opcodes,
                            Boolean supportsV2Opcodes, List<String> barrelRezPackageIds,
                            RezModuleHandler rezModuleHandler) {
        mCompilerContext = compilerContext;
        mNamespace = namespace;
        mConfiguration = configuration;

        Device device = compilerContext.getDevice();

        boolean supportsOpcodeV2 = false;
        if (supportsV2Opcodes == null) {
            // With disableV2Opcodes false and no device, this gives true; a device whose Connect
            // IQ version for the part number lacks V2 support gives false; disableV2Opcodes true
            // always gives false.
            supportsOpcodeV2 = !disableV2Opcodes && (device == null || device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support());
        } else {
            // An explicit value overrides both the disable flag and the device, so
            // disableV2Opcodes() and supportsV2Opcodes() can both return true.
            supportsOpcodeV2 = supportsV2Opcodes.booleanValue();
        }

        mDisableV2Opcodes = disableV2Opcodes;
        mSupportsV2Opcodes = supportsOpcodeV2;
        mInitReturnFunction = false;
        // barrelRezPackageIds are applied only to a newly built handler; when a handler is
        // supplied, they are ignored.
        if (rezModuleHandler == null) {
            mRezModuleHandler = new RezModuleHandler();
            if (barrelRezPackageIds != null) {
                mRezModuleHandler.addBarrelRezIds(barrelRezPackageIds);
            }
        } else {
            mRezModuleHandler = rezModuleHandler;
        }

        // Only this set is created here; mUnknownSymbols and mIncludedConstants stay null until
        // their setters run.
        mRezStylesModules = new HashSet<String>();
    }

    public CompilerContext getCompilerContext() { return mCompilerContext; }

    public Namespace getNamespace() { return mNamespace; }

    public Optimizer.OptimizationConfiguration getConfiguration() { return mConfiguration; }

    public boolean disableV2Opcodes() { return mDisableV2Opcodes; }

    public boolean supportsV2Opcodes() { return mSupportsV2Opcodes; }

    /**
     * Returns the stored set itself, so a caller's changes are seen by every other holder of this
     * context.
     */
    public Set<SymbolValue> getUnknownSymbols() { return mUnknownSymbols; }

    public Set<NamespaceId> getIncludedConstants() { return mIncludedConstants; }

    public Set<String> getRezStylesModules() { return mRezStylesModules; }

    public void setUnknownSymbols(HashSet<SymbolValue> unknownSymbols) { mUnknownSymbols = unknownSymbols; }

    public void setIncludedConstants(HashSet<NamespaceId> includedConstants) { mIncludedConstants = includedConstants; }

    public void setRezStylesModules(HashSet<String> rezStylesModules) { mRezStylesModules = rezStylesModules; }

    /**
     * One-way flag: nothing here resets it to false.
     */
    public void setInitReturnFunction() { mInitReturnFunction = true; }

    public boolean getInitReturnFunction() { return mInitReturnFunction; }

    /**
     * The answer comes entirely from the handler, which for a built handler includes any barrel
     * resource ids given at construction.
     */
    public boolean isRezStylesModule(NamespaceId identifier) {
        return mRezModuleHandler.isRezStylesModule(identifier);
    }
}
