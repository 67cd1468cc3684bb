package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Mark empty initialize functions
 */
public class EmptyInitRemoval implements Optimization {

    private Namespace mNamespace;
    /**
     * True for every build type except PRG. Toybox modules are skipped only in PRG builds.
     */
    private boolean mIsApiBuild;
    private HashSet<SymbolValue> mUnknownSymbols;
    private HashSet<NamespaceId> mIncludedConstants;

    /**
     * Main process method, entry point to an optimization
     * @param context  OptimizerContext object containing all the information needed for optimizations
     * @return true if modification successful otherwise false
     */
    @Override
    public boolean doOptimization(OptimizerContext context) {
    	mNamespace = context.getNamespace();
        mUnknownSymbols = context.getUnknownSymbols();
        mIncludedConstants = context.getIncludedConstants();
        Set<NamespaceId> namespaces = mNamespace.getNamespaces();
        mIsApiBuild = context.getCompilerContext().getBuildType() != Compiler2.BuildType.PRG;

        for(NamespaceId id : namespaces) {
        	Type value = mNamespace.find(id);
            if((!mIsApiBuild && id.startsWith(NamespaceId.TOYBOX)) ||
                    !(value instanceof Moduledef))
                continue;

        	Moduledef moduledef = (Moduledef)value;
        	processInitializers(context, moduledef);

            // A class's statics are checked as a separate module with their own initializers.
            if (value instanceof Classdef) {
                Classdef classdef = (Classdef) value;
                if (classdef.hasStatics()) {
                    processInitializers(context, classdef.getStatics());
                }
            }
        }

        // Applies only when empty function removal is not configured. A null device counts as
        // supporting argc.
        if(!context.getConfiguration().contains(Optimizer.OptimizationType.OPTIMIZATION_EMPTY_FUNCTION_REMOVAL)) {
            CompilerContext compilerContext = context.getCompilerContext();
            Device device = compilerContext.getDevice();
            ConnectIQVersion deviceVersion = null;
            if (device != null) {
                deviceVersion = device.getConnectIQVersion(compilerContext.getPartNumber());
            }

            if ((device == null || (deviceVersion.hasArgcSupport()))) {
                context.setInitReturnFunction(); // The device checks the return value for the initialize function
            }
        }

        return true;
    }

    /**
     * Process the initializers from module/classdef
     * @param context  OptimizerContext object containing all the information needed for optimizations
     * @param moduledef Moduledef object for modification
     */
    private void processInitializers(OptimizerContext context, Moduledef moduledef) {
    	// Whether V2 opcodes are supported decides which initial values can be left unwritten
    	// below.
    	boolean supportsV2Opcodes = context.supportsV2Opcodes();

        // Empty initializers first
        for(Functiondef initializer : moduledef.getInitializers()) {
            Function function = initializer.getFunction();
            // A single initializer with any operation leaves the module's init in place.
            if(!function.getOperations().isEmpty())
                return;
        }

        // If the superclass is *not* Object, we can't be empty.
        if(moduledef instanceof Classdef && ((Classdef) moduledef).getSuperClass() != NamespaceId.OBJECT)
            return;

        // Check the different values
        for(Variabledef var : moduledef.getMemberVariables()) {
            PrimitiveValue value = var.getInitialValue();

            // A variable without an initial value needs nothing written.
            if (value != null) {
                boolean hasInitialValue = true;

                // A value still has to be written unless it is a const that is not unknown,
                // not included in a rez resource and is lexical-only.
                if (mUnknownSymbols != null || mIncludedConstants != null) {
                    // check to see if it is unknown
                    // check to see if it is a const included in a rez resource
                    // check to see if it is const-only
                    hasInitialValue = var.isConstVal()
                            && (mUnknownSymbols == null || !mUnknownSymbols.contains(new SymbolValue(var.getId().getLastModule())))
                            && (mIncludedConstants == null || !mIncludedConstants.contains(var.getId()))
                            && PropertiesHandler.removeLexicalOnlyConstant(var.getProperties());
                    // The value is inverted: true now means the value still has to be written.
                    hasInitialValue = !hasInitialValue;
                }

                if(hasInitialValue) {
                    if (value instanceof NumberValue) {
                        // skip ints for V2 !
                        Number numberValue = ((NumberValue) value).getValue();
                        if (numberValue instanceof Long) {
                            Long l = (Long) numberValue;
                            // An integer must fit in 32 bits and V2 opcodes must be available. For
                            // example, 3000000000 exceeds 2147483647 and keeps the init.
                            if (!supportsV2Opcodes || l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
                                return;
                            }
                        } else if (numberValue instanceof Double) {
                            // A Double initial value always keeps the init.
                            return;
                        }
                    } else if (value instanceof CharacterValue && !supportsV2Opcodes){
                        return;
                    }
                }
            }
        }

        // Do not empty out Glance, Background or Rez
        String name = moduledef.getId().getLastModule();
        // In PRG builds these resource modules keep their init.
        if(!mIsApiBuild && (name.equals("GlanceRez") || name.equals("BackgroundRez") || name.equals("Rez")))
            return;

        // Reached only when every check above has passed.
        moduledef.setInitEmpty();
    }
}
