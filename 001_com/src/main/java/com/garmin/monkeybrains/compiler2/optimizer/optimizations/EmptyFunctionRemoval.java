/*
 * Scans every module and class in the namespace, skipping Toybox namespaces in PRG builds, and
 * looks through each function's operations to find functions whose statements have no effect.
 * While it scans, it tracks which registers hold module, class, function or self references, so
 * that an invocation can be resolved to a Functiondef and that function checked recursively. A
 * call to a function found empty is cut from the caller, along with every operation emitted since
 * the last FileInfo marker, unless that span holds a RegisterAssignment of an invocation. A
 * function with no effectful statement is replaced by a clone of its signature flagged as empty,
 * and a function that only lost some calls gets a rebuilt operation list. The namespace, visited
 * set and build flag are set once per doOptimization call and shared across the whole recursion.
 */
package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.MemoryAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InvocationOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.LocalAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.JsrReturn;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Return;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Throw;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.values.TBD;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detects and flags functions that have no impact on the program
 */
public class EmptyFunctionRemoval implements Optimization {

    /**
     * Namespace used for every lookup; assigned at the start of doOptimization, so processFunction
     * must not run before it.
     */
    private Namespace mNamespace;

    /**
     * Ids of functions already entered during this run; a function reached again returns false
     * (not empty) instead of recursing forever.
     */
    private Set<NamespaceId> mVisited;

    /**
     * True for PRG builds; Toybox namespaces are then neither scanned as roots nor followed as
     * call targets.
     */
    private boolean mIsPrgBuild;

    /**
     * Main process method, entry point to an optimization
     *
     * @param context OptimizerContext object containing all the information needed for optimizations
     * @return True if modification successful otherwise false
     */
    @Override
    public boolean doOptimization(OptimizerContext context) {

        mNamespace = context.getNamespace();
        // Reset on each run, so functions seen in an earlier run are scanned again, while those
        // already flagged empty still return early.
        mVisited = new HashSet<>();
        Set<NamespaceId> namespaces = mNamespace.getNamespaces();
        mIsPrgBuild = context.getCompilerContext().getBuildType() == Compiler2.BuildType.PRG;

        for(NamespaceId id : namespaces) {
            Type type = mNamespace.find(id);
            // Anything that is not a Moduledef is skipped, as are Toybox ids in a PRG build.
            if((mIsPrgBuild && id.startsWith(NamespaceId.TOYBOX)) ||
                    !(type instanceof Moduledef))
                continue;

            Moduledef moduledef = (Moduledef)type;
            // The result of processFunction is ignored here because it rewrites the Functiondef
            // itself.
            for(String name : moduledef.getMemberNames()) {
                Valuedef value = moduledef.getMember(name);
                if(value instanceof Functiondef)
                    processFunction(context, (Functiondef)value, moduledef);
            }
        }

        // Always reports success, whether or not any function changed.
        return true;
    }

    /**
     * Process each functiondef and follow the the function calls it makes to check whether the function is empty or not
     *
     * @param context OptimizerContext object containing all the information needed for optimizations
     * @param functiondef Functiondef to processed
     * @param moduledef Module/class containing the functiondef
     * @return whether the function is empty or not
     */
    private boolean processFunction(OptimizerContext context, Functiondef functiondef, Moduledef moduledef) {
        Function function = functiondef.getFunction();

        // Natives are not processed
        if(function.isNative())
            return false;

        // Skip processing of functions that have already been confirmed empty
        if (function.isEmptyFunction() ) {
            // Reached when an earlier scan in this run already flagged the function, for example
            // when it was first checked as a callee.
            return true;
        }

        // avoid infinite loop
        if(mVisited.contains(functiondef.getId()))
            return false;
        // Marked before the scan, so a cycle such as A calls B calls A makes B's call to A return
        // false, and B keeps that call.
        mVisited.add(functiondef.getId());

        CompilerContext compilerContext = context.getCompilerContext();
        List<BaseNode> oldOps = function.getOperations();
        // Collects the operations that survive; a removed call truncates it back to the start of
        // its statement.
        List<BaseNode> newOps = new LinkedList<>();
        boolean modified = false;

        // Last FileInfo seen; it marks the start of the current statement inside newOps.
        FileInfo errorInfo = null;

        /*
         * Prepare the system for this functiondef.
         */
        boolean isClass = moduledef instanceof Classdef;
        // Called again after each recursive processFunction call, because the callee logs itself
        // in the same context.
        compilerContext.logFunctiondef(functiondef, isClass);

        NamespaceId parentId = moduledef.getId();
        boolean isStatic = functiondef.isStatic();
        // Maps a register to the namespace id (module, class, function or self) it was loaded
        // from; registers not in this map cannot have their calls followed.
        Map<RegisterValue, NamespaceId>  namespaceMap = new HashMap<>();
        // Registers known to hold a class, so a NEWC on them can map the new object to that class.
        Map<RegisterValue, NamespaceId>  classDefinitions = new HashMap<>();
        // Registers loaded with a primitive constant, passed to symbol lookup for member access.
        Map<RegisterValue, PrimitiveValue> valueReferences = new HashMap<>();
        Set<RegisterValue> selfRegisters = new HashSet<>();
        // emptyFunction gathers the result of finished statements; emptyStatement tracks the
        // statement being scanned.
        boolean emptyFunction = true;
        boolean emptyStatement = true;

        /*
         * Process each operation in the function - we are resolving the call chain so we know
         * if a function is calling another empty function recursively
         */
        for(int pc = 0; pc < oldOps.size(); pc++) {
            BaseNode op = oldOps.get(pc);
            if(op instanceof FileInfo) {
                errorInfo = (FileInfo) op;
                // Folds the previous statement into emptyFunction; emptyStatement is not reset
                // here, so once false only a removed call turns it true again.
                emptyFunction = emptyFunction && emptyStatement;
            } else if(op instanceof RegisterAssignment) {
                /*
                 * The assignments lead to more context about a status of a function. So we must follow the trail of assignments to map function and class and so on
                 */
                RegisterAssignment assign = (RegisterAssignment)op;
                RegisterValue reg = assign.getResult();
                BaseNode regOp = assign.getOperation();
                if(regOp instanceof PrimitiveValue) {
                    // Kept so that later symbol lookups through this register can see its constant
                    // value.
                    valueReferences.put(reg, (PrimitiveValue) regOp);
                }
                if(regOp instanceof ObjectMemberAccess) {
                    ObjectMemberAccess access = (ObjectMemberAccess)regOp;
                    RegisterValue object = access.getObject();
                    PrimitiveValue pv = access.getSymbol();

                    if (pv instanceof SymbolValue) {
                        SymbolValue symbolValue = (SymbolValue) pv;
                        // The last argument is true when the object register is not known to hold
                        // a class.
                        Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(mNamespace, namespaceMap, valueReferences, selfRegisters, symbolValue, object, parentId, isStatic, !classDefinitions.containsKey(object));

                        if (lookupResult!=null) {
                            // Ambiguous or failed lookups leave the register unmapped, so a call
                            // through it is not followed.
                            if (lookupResult.hasSingleResult()) {
                                Type symbolType = lookupResult.getTypes().get(0);

                                if (symbolType instanceof Moduledef) {
                                    NamespaceId id = symbolType.getId();
                                    if (symbolType instanceof Classdef) {
                                        // Class registers also go into classDefinitions so a later
                                        // NEWC can resolve its class.
                                        classDefinitions.put(reg, id);
                                    }
                                    namespaceMap.put(reg, id);
                                } else if (symbolType instanceof Functiondef) {
                                    namespaceMap.put(reg, symbolType.getId());
                                }
                            }
                        }
                    }
                } else if(regOp instanceof ModuleAccess) {
                    namespaceMap.put(reg, ((ModuleAccess) regOp).getModule());
                } else if(regOp instanceof LocalAccess) {
                    RegisterValue local = ((LocalAccess) regOp).getLocal();
                    // A local read of the self register is treated like Self: it refers to the
                    // enclosing module.
                    if (SELF_REGISTER.equals(local)) {
                        namespaceMap.put(reg, parentId);
                        selfRegisters.add(reg);
                    }
                } else if(regOp instanceof Self) {
                    namespaceMap.put(reg, parentId);
                    selfRegisters.add(reg);
                } else if(regOp instanceof TypeCast) {
                    TypeCast cast = (TypeCast) regOp;

                    if(cast.hasCastExpression()) {
                        TypeCastExpression castExpr = cast.getCastExpression();
                        PrimitiveValue v = cast.getValue();

                        if (v != null && v instanceof RegisterValue) {
                            RegisterValue pr = (RegisterValue) v;

                            if (namespaceMap.containsKey(pr)) {
                                // The cast narrows the type that the source register refers to; a
                                // PolyType is split into its member types before the cast
                                // expression filters them.
                                Type parent = mNamespace.find(namespaceMap.get((RegisterValue) v));

                                Set<Type> toProcess = new HashSet<>();
                                if (parent instanceof PolyType) {
                                    PolyType poly = (PolyType) parent;
                                    toProcess.addAll(poly.getTypes());
                                } else {
                                    toProcess.add(parent);
                                }
                                Set<Type> exprResult = castExpr.process(toProcess, mNamespace);
                                List<Type> types = new ArrayList<>();
                                types.addAll(exprResult);

                                // Only a single resulting module is mapped, for example a cast
                                // that leaves one class out of a two-class PolyType.
                                if (types.size() == 1) {
                                    Type t = types.get(0);
                                    if (t instanceof Moduledef) {
                                        namespaceMap.put(reg, t.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                else if(regOp instanceof Creation) {
                    Creation creation = (Creation) regOp;
                    Creation.CreationType type = creation.getCreationType();

                    switch (type) {
                    // An object created from a register that holds a class is mapped to that
                    // class, so member access on the new object resolves against it.
                    case NEWC:
                        PrimitiveValue v = creation.getArgument();
                        if (v != null && v instanceof RegisterValue) {
                            RegisterValue pr = (RegisterValue) v;
                            if (classDefinitions.containsKey(pr)) {
                                Type parent = mNamespace.find(classDefinitions.get((RegisterValue) v));
                                namespaceMap.put(reg, parent.getId());
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else if(op instanceof InvocationOperation) {
                // Any call makes the statement non-empty unless the code below removes it.
                emptyStatement = false;
                // Null when the method register was never mapped; the call then stays and the
                // statement remains non-empty.
                NamespaceId method = namespaceMap.get(((InvocationOperation)op).getMethod());

                if(method != null) {
                    Type type = mNamespace.find(method);
                    if(type instanceof Functiondef) {
                        Functiondef invokeFunc = (Functiondef)type;
                        // Assumes the parent of a function id resolves to a Moduledef.
                        Moduledef invokeParent = (Moduledef) mNamespace.find(method.getParent());

                        // Toybox API functions in a PRG build are not followed, so the call keeps the
                        // statement non-empty. Functions of a class are only followed when private.
                        if ((!mIsPrgBuild || !method.startsWith(NamespaceId.TOYBOX)) &&
                            (!(invokeParent instanceof Classdef) ||
                              invokeFunc.getVisibility() == Valuedef.Visibility.PRIVATE)) {
                            /*
                             * Recurse through the invoked function to find out whether it is empty
                             */
                            boolean isInvokeEmpty = processFunction(context, invokeFunc, invokeParent);
                            // Restores the logging context to this caller after the recursion
                            // logged the callee.
                            compilerContext.logFunctiondef(functiondef, isClass);

                            /*
                             * If the invoked function is empty, the call statement is removed from the caller.
                             */
                            if (isInvokeEmpty) {
                                // Start of the current statement in newOps; -1 when no FileInfo
                                // has been seen yet, in which case the empty call is kept.
                                int beginIndex = newOps.lastIndexOf(errorInfo);
                                /* Must have file info structure to match whenever a function is invoked */
                                if (beginIndex != -1) {
                                	/* Invoked function may have returned the output to the caller function */
                                    boolean hasInvokeParam = false;
                                    // A RegisterAssignment holding an invocation in this statement
                                    // means a call result is stored, so the statement is kept.
                                    for (int i = beginIndex; i < newOps.size(); i++) {
                                        BaseNode node = newOps.get(i);
                                        if (node instanceof RegisterAssignment  &&
                                            ((RegisterAssignment) node).getOperation() instanceof InvocationOperation) {
                                            hasInvokeParam = true;
                                            break;
                                        }
                                    }

                                    if (!hasInvokeParam) {
                                        // Example: with newOps [F1, x, F2, y] and beginIndex 2,
                                        // the list becomes [F1, x]; the statement's FileInfo and
                                        // ops are dropped, and op is nulled so the invocation
                                        // itself is not appended.
                                        newOps = newOps.subList( 0, beginIndex ); // Drop everything since the last file info
                                        op = null;
                                        modified = true;
                                        // The removed statement no longer counts against the
                                        // function being empty.
                                        emptyStatement = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(op instanceof Throw || op instanceof MemoryAssignment || op instanceof Branch ||
                      op instanceof StackOperation || op instanceof JsrReturn ||
                      (op instanceof Return && !(((Return) op).getReturnValue() instanceof TBD)) ||
                      op instanceof Creation) {
                // Each of these operations has an effect; a Return whose value is TBD does not
                // count as one.
                emptyStatement = false;
            }

            // Null only when the operation belonged to a removed call.
            if(op != null )
                newOps.add(op);
        }

        // If the function is completely empty we can just return the function with the empty function flag set
        if (emptyFunction && emptyStatement) {
            // An empty function keeps only its signature plus the empty flag, which later scans
            // use to return early.
            Function result = function.cloneSignature();
            result.setEmptyFunction();
            functiondef.setFunction(result);
            return true;
        } else if(modified) {
            // Some calls were dropped, so the function is rebuilt from the surviving operations.
            Function result = function.cloneSignature();
            for(BaseNode op : newOps)
                result.add(op);
            functiondef.setFunction(result);
        }

        // Also reached for a modified function, since it still has effects.
        return false;
    }

 }
