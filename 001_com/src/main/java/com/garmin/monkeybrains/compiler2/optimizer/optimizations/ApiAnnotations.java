/*
 * Folds API "has" checks and moves constant initializer assignments into variable definitions,
 * across each module and class namespace; Toybox namespaces are skipped only in PRG builds.
 * doOptimization sets the three fields and then makes two passes. The first pass sends module
 * initializers and class static initializers through processInitializer, which first folds
 * has-checks with processFunction and then evaluates the body with an ExpressionEvaluator. The
 * second pass runs processFunction on each function member. processFunction tracks, per register,
 * which namespace, class or literal it holds, so a has-check that resolves to one Toybox symbol
 * becomes a constant boolean. The pass does nothing when the configuration disables has-check
 * removal or no device annotations are available, and doOptimization always returns true.
 */
package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.LocalAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;
import com.garmin.monkeybrains.compiler2.optimizer.Utils;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ExpressionEvaluator;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * API Annotation optimizer replaces "has" checks on Toybox symbols with
 * BooleanValues and also clears out registers in static initializers (by
 * replacing them with their constant values).
 */
public class ApiAnnotations implements Optimization {

    /**
     * Namespace under optimization; processFunction uses it for symbol lookups and to find class
     * definitions for NEWC creations.
     */
    private Namespace mNamespace;
    /**
     * Connect IQ version of the target device and part number, passed to isSdkExcluded when
     * deciding whether a Toybox symbol is present.
     */
    private ConnectIQVersion mDeviceVersion;
    /**
     * Annotations the target device supports; null when there is no device, which makes
     * doOptimization return before changing anything.
     */
    private Set<String> mSupportedAPIAnnotations;

    @Override
    public boolean doOptimization(OptimizerContext context) {
        this.mNamespace = context.getNamespace();
        CompilerContext compilerContext = context.getCompilerContext();
        Device device = compilerContext.getDevice();
        // With no device both fields are cleared, so a previous run's device settings can never
        // leak into this one.
        if (device != null) {
            this.mDeviceVersion = device.getConnectIQVersion(compilerContext.getPartNumber());
            this.mSupportedAPIAnnotations = device.getSupportedAPIAnnotations();

        } else {
            this.mDeviceVersion = null;
            this.mSupportedAPIAnnotations = null;
        }

        // Both a configuration switch and a missing device stop the pass here, leaving every
        // function untouched.
        if (context.getConfiguration().disableApiHasCheckRemoval() || this.mSupportedAPIAnnotations == null) {
            return true;
        }

        Set<NamespaceId> namespaces = this.mNamespace.getNamespaces();
        boolean isPrgBuild = context.getCompilerContext().getBuildType() == Compiler2.BuildType.PRG;

        // First pass to process all the <init>
        for (NamespaceId id : namespaces) {
            Type value = this.mNamespace.find(id);
            // Toybox namespaces are skipped only for PRG builds; in other build types their
            // initializers and functions are processed as well.
            if (isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) {
                continue;
            }
            // Classes pass this check too, so their ordinary initializers are handled here and
            // their static initializers just below.
            if (!(value instanceof Moduledef)) {
                continue;
            }

            Moduledef moduledef = (Moduledef)value;
            for (Functiondef initializer : moduledef.getInitializers()) {
                processInitializer(context, moduledef, initializer);
            }

            if (value instanceof Classdef) {
                Classdef classdef = (Classdef)value;
                if (classdef.hasStatics()) {
                    // Static initializers are processed against the class's own moduledef, so
                    // folded values land on that class's member variable definitions.
                    for (Functiondef initializer : classdef.getStatics().getInitializers()) {
                        processInitializer(context, moduledef, initializer);
                    }
                }
            }
        }

        // The second pass to process all the functions
        for (NamespaceId id : namespaces) {
            Type type = this.mNamespace.find(id);
            if (isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) {
                continue;
            }
            if (!(type instanceof Moduledef)) {
                continue;
            }

            Moduledef moduledef = (Moduledef)type;
            // Only members that are Functiondefs are folded; variables and other members are
            // skipped.
            for (String name : moduledef.getMemberNames()) {
                Valuedef value = moduledef.getMember(name);
                if (value instanceof Functiondef) {
                    Functiondef function = (Functiondef)value;
                    processFunction(context, function, moduledef);
                }
            }
        }

        return true;
    }

    /**
     * Processes each <init> and replaces the need for a <init>
     * in each class by filling in the defaults for variables
     * specified in the <init> into the variabledef itself.
     */
    private void processInitializer(OptimizerContext context, Moduledef moduledef, Functiondef functiondef) {
        CompilerContext compilerContext = context.getCompilerContext();

        // Has-checks are folded first, so the evaluator below can see BooleanValue constants in
        // place of CANHAZPLZ operations and may find more assignments with known values.
        processFunction(context, functiondef, moduledef);

        // Holds the operations since the last member assignment; they are the steps that compute
        // the value that assignment stores.
        List<BaseNode> opsCache = new ArrayList<BaseNode>();
        ExpressionEvaluator eval = new ExpressionEvaluator(new QuietCompilerContext(compilerContext));
        Function function = functiondef.getFunction();
        // Starts with only the signature; operations are copied in only for assignments that could
        // not be folded.
        Function result = function.cloneSignature();
        boolean modified = false;
        for (BaseNode op : function.getOperations()) {
            // Every operation is evaluated, including ones later dropped, so the evaluator's
            // register contents stay correct for later assignments.
            eval.evaluate(op);

            if (op instanceof ObjectMemberAssignment) {
                ObjectMemberAssignment oma = (ObjectMemberAssignment)op;
                PrimitiveValue reg = oma.getValue();
                boolean evaluated = false;

                // Folding needs a register operand whose evaluated value is known. For example,
                // "r1 = 5; self.x = r1" sets x's initial value to 5, and both operations are
                // dropped from the result.
                if (reg instanceof RegisterValue) {
                    reg = eval.getRegister((RegisterValue)reg);
                    if (!(reg instanceof UnknownValue)) {
                        PrimitiveValue symbolReg = oma.getSymbol();
                        if (symbolReg instanceof SymbolValue) {
                            SymbolValue symbol = (SymbolValue)symbolReg;
                            // The symbol is expected to name a Variabledef member of this module;
                            // any other member type makes the cast throw ClassCastException.
                            Variabledef value = (Variabledef)moduledef.getMember(symbol.getName());

                            value.setInitialValue(reg);
                            modified = true;
                            evaluated = true;
                        }
                    }
                }

                // An unfolded assignment is kept together with the operations that feed it, so its
                // value is still computed at runtime.
                if (!evaluated) {
                    for (BaseNode node : opsCache) {
                        result.add(node);
                    }

                    result.add(op);
                }

                // The cache is cleared in both cases, so a folded assignment's feeding operations
                // are discarded along with it.
                opsCache.clear();

                continue;
            }

            opsCache.add(op);
        }

        // Operations after the last member assignment would otherwise be lost from the rebuilt
        // function, so compilation is stopped with an error.
        if (!opsCache.isEmpty()) {
            throw new CompilerException(
                    "Unable to perform API annotations optimization because <init> function does not end with a member assignment.");
        }

        // The function is only swapped when at least one assignment was folded; otherwise the
        // original operations stay as they were.
        if (modified) {
            functiondef.setFunction(result);
        }
    }

    /*
     * Process a function of the module. If there is a "has" check
     * inside the function that returns true/false based on api annotations,
     * replace it with a constant BooleanValue.
     */
    private void processFunction(OptimizerContext context, Functiondef f, Moduledef moduledef) {
        CompilerContext compilerContext = context.getCompilerContext();

        Function function = f.getFunction();
        // Each old operation is copied to newOps in order, with a folded has-check replacing its
        // original at the same position.
        List<BaseNode> oldOps = function.getOperations();
        List<BaseNode> newOps = new LinkedList<BaseNode>();
        boolean modified = false;

        // Create file info to represent the beginning of the function. All
        // errors in the function
        // go to this line. We may log more specific info
        Properties props = f.getProperties();
        // Missing "@file" or "@line" properties fall back to defaults; a non-numeric "@line" makes
        // Integer.parseInt throw NumberFormatException.
        String file = props.getProperty("@file", "Unknown");
        String line = props.getProperty("@line", "-1");
        FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));

        // Pull out information you'll need to perform operations
        boolean isClass = (moduledef instanceof Classdef);
        boolean isStatic = f.isStatic();
        Device device = compilerContext.getDevice();
        String partNumber = compilerContext.getPartNumber();
        // Without a device, resource IDs are assumed to be supported, so has-checks on Lang's
        // ResourceId can still be folded.
        boolean supportsResourceIds = (device == null) || device.getConnectIQVersion(partNumber).hasResourceIdSupport();

        compilerContext.logFunctiondef(f, isClass);

        NamespaceId parentId = moduledef.getId();
        // These four tables are filled as the operations are walked in order, so a register is
        // known only after the operation that defines it.
        Map<RegisterValue, NamespaceId> namespaceMap = new HashMap<RegisterValue, NamespaceId>(); // Map
                                                                                                 // registers
                                                                                                 // to
                                                                                                 // namespaces
                                                                                                 // they
                                                                                                 // point
                                                                                                 // to
        Map<RegisterValue, NamespaceId> classDefinitions = new HashMap<RegisterValue, NamespaceId>(); // Map
                                                                                                     // registers
                                                                                                     // to
                                                                                                     // classes
                                                                                                     // they
                                                                                                     // point
                                                                                                     // to
        Map<RegisterValue, PrimitiveValue> valueReferences = new HashMap<RegisterValue, PrimitiveValue>(); // Tracks
                                                                                                           // values
                                                                                                           // assigned
                                                                                                           // to
                                                                                                           // registers
        Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>(); // Set of registers that are just aliases of
                                                                         // self

        for (int pc = 0; pc < oldOps.size(); pc++) {
            BaseNode op = oldOps.get(pc);

            // Try to update error info when possible.
            if (op instanceof FileInfo) {
                // A FileInfo operation only updates the current location and is copied unchanged.
                errorInfo = (FileInfo)op;

                // --------------------------------------
                // First, look for instructions we can fold
            } else if (op instanceof RegisterAssignment) {
                RegisterValue reg = ((RegisterAssignment)op).getResult();
                BaseNode regOp = ((RegisterAssignment)op).getOperation();

                // Literal operands such as symbols are recorded so a later has-check can read the
                // symbol that a register holds.
                if (regOp instanceof PrimitiveValue) {
                    valueReferences.put(reg, (PrimitiveValue)regOp);
                }

                if (regOp instanceof ModuleAccess) {
                    namespaceMap.put(reg, ((ModuleAccess)regOp).getModule()); // Update
                                                                              // cache
                                                                              // with
                                                                              // namespace
                                                                              // pointed
                                                                              // to
                                                                              // by
                                                                              // register
                } else if (regOp instanceof LocalAccess) {
                    RegisterValue local = ((LocalAccess)regOp).getLocal();
                    // Loading the self local makes the register an alias of self, pointing at this
                    // function's own module or class.
                    if (SELF_REGISTER.equals(local)) {
                        namespaceMap.put(reg, parentId); // Register points to
                                                         // our module
                        selfRegisters.add(reg);
                    }
                } else if (regOp instanceof Self) {
                    namespaceMap.put(reg, parentId); // Register points to our
                                                     // module
                    selfRegisters.add(reg);
                } else if (regOp instanceof InfixOperation) {
                    InfixOperation infixOp = (InfixOperation)regOp;
                    // A has-check has an object register on the left and a symbol register on the
                    // right. For example, "r1 = Toybox; r2 = :Foo; r3 = r1 has r2" becomes "r3 =
                    // true" or "r3 = false".
                    if (InfixOperation.OperationType.CANHAZPLZ == infixOp.getOp()) {
                        PrimitiveValue left = infixOp.getLeft();
                        PrimitiveValue right = infixOp.getRight();
                        // Folding happens only when the right register holds a recorded symbol and
                        // the left register maps to a known namespace; anything else is left for
                        // runtime.
                        if (right instanceof RegisterValue) {
                            PrimitiveValue rightVal = valueReferences.get((RegisterValue)right);
                            NamespaceId leftId = namespaceMap.get(left);
                            if ((rightVal instanceof SymbolValue) && (leftId != null)) {
                                SymbolValue rightSymbol = (SymbolValue)rightVal;
                                // On devices without resource ID support, "Lang has :ResourceId"
                                // is never folded and stays a runtime check.
                                if (supportsResourceIds ||
                                    !leftId.equals(NamespaceId.LANG) ||
                                    !rightSymbol.getName().equals("ResourceId")) {
                                    Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(this.mNamespace,
                                            namespaceMap, valueReferences, selfRegisters, rightSymbol,
                                            (RegisterValue)left, parentId, isStatic, true);
                                    // Failed or ambiguous lookups, with zero or several results,
                                    // are left unfolded.
                                    if ((lookupResult != null) && lookupResult.hasSingleResult()) {
                                        Type symbolType = lookupResult.getTypes().get(0);
                                        // Only Toybox symbols are decided from device data;
                                        // application symbols keep their runtime check.
                                        if (symbolType.getId().startsWith(NamespaceId.TOYBOX)) {
                                            // An SDK-excluded symbol becomes false and any other
                                            // Toybox symbol becomes true; either way the function
                                            // is marked as modified.
                                            if (PropertiesHandler.isSdkExcluded(symbolType.getProperties(),
                                                    this.mDeviceVersion, this.mSupportedAPIAnnotations)) {
                                                op = new RegisterAssignment(reg, new BooleanValue(false));
                                                modified = true;
                                            } else {
                                                op = new RegisterAssignment(reg, new BooleanValue(true));
                                                modified = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (regOp instanceof ObjectMemberAccess) {
                    // Handle Foo.Bar.Baz reference chains
                    ObjectMemberAccess access = (ObjectMemberAccess)regOp;
                    // Walks a chain one link at a time. For example, "r1 = Toybox; r2 =
                    // r1.Graphics" maps r2 to the Graphics namespace, so "r2 has :X" can then be
                    // resolved.
                    RegisterValue object = access.getObject();
                    PrimitiveValue pv = access.getSymbol();
                    if (pv instanceof SymbolValue) {
                        SymbolValue symbolValue = (SymbolValue)pv;
                        Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(this.mNamespace, namespaceMap,
                                valueReferences, selfRegisters, symbolValue, object, parentId, isStatic, true);

                        if ((lookupResult != null) && lookupResult.hasSingleResult()) {
                            Type symbolType = lookupResult.getTypes().get(0);
                            if (symbolType instanceof Moduledef) {
                                NamespaceId id = symbolType.getId();
                                // Classes are also recorded in classDefinitions, so a later NEWC
                                // on this register can map the new instance to the class.
                                if (symbolType instanceof Classdef) {
                                    // a.new() can only point to the class
                                    classDefinitions.put(reg, id);
                                }
                                // Only symbols that resolve to modules or classes are tracked;
                                // members that resolve to anything else leave the register
                                // unmapped.
                                namespaceMap.put(reg, id);
                            }
                        }
                    }
                } else if (regOp instanceof Creation) {
                    Creation creation = (Creation)regOp;
                    Creation.CreationType type = creation.getCreationType();

                    switch (type) {
                    // The new object's register is mapped to its class namespace, so a has-check
                    // on the instance resolves through the class.
                    case NEWC:
                        PrimitiveValue v = creation.getArgument();
                        if ((v != null) && (v instanceof RegisterValue)) {
                            RegisterValue pr = (RegisterValue)v;
                            if (classDefinitions.containsKey(pr)) {
                                // The id came from a lookup that succeeded, so find is expected to
                                // return the class definition here.
                                Type parent = this.mNamespace.find(classDefinitions.get((RegisterValue)v));
                                namespaceMap.put(reg, parent.getId());
                            }
                        }
                        break;
                    // Other creation kinds are not tracked, so has-checks on their results stay at
                    // runtime.
                    default:
                        break;

                    }
                }

            }

            // Every operation, original or replaced, is appended, so the rebuilt body keeps the
            // same length and order.
            newOps.add(op);
        }

        // The function is rebuilt only when at least one has-check was folded; otherwise the
        // original Function object is kept.
        if (modified) {
            // We made replacements
            // Construct a new function to replace current one
            Function result = function.cloneSignature();
            for (BaseNode op : newOps) {
                result.add(op);
            }

            f.setFunction(result);
        }
    }
}
