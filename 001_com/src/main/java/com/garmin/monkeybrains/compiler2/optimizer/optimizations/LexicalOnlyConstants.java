package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.LocalAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayRegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;
import com.garmin.monkeybrains.compiler2.optimizer.StylesArray;
import com.garmin.monkeybrains.compiler2.optimizer.Utils;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An optimization to remove properties marked with lexicalonlyconstant. If found, mark visited modules
 * for the ArrayBuilder. Additionally at this point attempt to combine Rez.Styles constants.
 */
public class LexicalOnlyConstants implements Optimization {

    /** List of symbols that can't be resolved to constants */
    private final HashSet<SymbolValue> mUnknownSymbols = new HashSet<SymbolValue>();

    /** List of Namespaces for included constants */
    private final HashSet<NamespaceId> mIncludedConstants = new HashSet<NamespaceId>();

    /** List of modules to the arraybuilder */
    private final HashSet<String> mRezStylesModules = new HashSet<String>();

    /** Map of register implicit types. RegisterValue -> NamespaceId */
    private Map<RegisterValue, NamespaceId> mNamespaceMap;

    /** Map of classes (subset of namespaceMap) used for newc() argument resolution */
    private Map<RegisterValue, NamespaceId> mClassDefinitions;

    /** Map of register constants. RegisterValue -> PrimitiveValue */
    private Map<RegisterValue, PrimitiveValue> mValueReferences;

    /** Current namespace */
    private Namespace mNamespace;

    @Override
    public boolean doOptimization(OptimizerContext context) {
        // The passes run in a fixed order. Initializers go first because they fill in constant
        // initial values and styles arrays that the function pass then inlines. The statics
        // cleanup goes last because it depends on the unknown symbols and included constants
        // gathered by both earlier passes.
        mNamespace = context.getNamespace();
        Set<NamespaceId> namespaces = mNamespace.getNamespaces();
        // Any build type other than PRG counts as an API build, where Toybox modules are processed
        // too.
        boolean isApiBuild = (context.getCompilerContext().getBuildType() != Compiler2.BuildType.PRG);
        List<Classdef> staticClasses = new ArrayList<Classdef>();

        // first make a pass through all the static initializations and add any constants
        for (NamespaceId id : namespaces) {
            Type value = mNamespace.find(id);

            // ignore the toybox if we aren't generating an lib
            if ((!isApiBuild && id.startsWith(NamespaceId.TOYBOX)) || !(value instanceof Moduledef)) {
                continue;
            }

            Moduledef moduledef = (Moduledef)value;

            for (Functiondef initializer : moduledef.getInitializers()) {
                processInitializer(context, initializer, moduledef);
            }

            // Class static initializers run with the class as parent, so self and member lookups
            // resolve against the class id.
            if (value instanceof Classdef) {
                Classdef classdef = (Classdef)value;
                if (classdef.hasStatics()) {
                    staticClasses.add(classdef);
                    for (Functiondef initializer : classdef.getStatics().getInitializers()) {
                        processInitializer(context, initializer, moduledef);
                    }
                }
            }
        }

        // Next go thru all the functions and inline any constants
        for (NamespaceId id : namespaces) {
            Type type = mNamespace.find(id);

            // ignore the toybox if we aren't generating an lib
            if ((!isApiBuild && id.startsWith(NamespaceId.TOYBOX)) || !(type instanceof Moduledef)) {
                continue;
            }

            Moduledef moduledef = (Moduledef)type;

            for (String name : moduledef.getMemberNames()) {
                Valuedef value = moduledef.getMember(name);
                if (value instanceof Functiondef) {
                    processFunction(context, (Functiondef)value, moduledef);
                }
            }
        }

        // Finally, remove the statics namespace of classes whose statics have all moved
        // to the lexical namespace
        for (Classdef classdef : staticClasses) {
            Moduledef statics = classdef.getStatics();
            boolean isStaticEmpty = true;

            for (String member : statics.getMemberNames()) {
                Valuedef v = classdef.getMember(member);
                if (v instanceof Variabledef) {
                    Variabledef variabledef = (Variabledef)v;
                    if (variabledef.getInitialValue() != null) {
                        // A static stays when it is not a constant, when some access by that
                        // symbol could not be resolved, when it was kept as an included constant,
                        // or when its properties do not allow lexical-only removal. Any one such
                        // member keeps the whole statics namespace.
                        boolean write = ((!variabledef.isConstVal()) ||
                                (mUnknownSymbols.contains(new SymbolValue(member))) ||
                                (mIncludedConstants.contains(variabledef.getId())) ||
                                (!PropertiesHandler.removeLexicalOnlyConstant(variabledef.getProperties())));

                        if (!write) {
                            continue;
                        }
                    }
                }
                // Reached for any member that is not a variable, has no initial value, or must be
                // written, so the first such member ends the scan.
                isStaticEmpty = false;
                break;
            }

            // no values remain in the statics
            if (isStaticEmpty) {
                // A statics namespace with no members also gets here and is removed.
                classdef.removeStatics();
            }
        }

        // The collected sets accumulate over every processed function and are handed to the
        // context for later passes.
        context.setUnknownSymbols(mUnknownSymbols);
        context.setIncludedConstants(mIncludedConstants);
        context.setRezStylesModules(mRezStylesModules);

        // Always reports true.
        return true;
    }

    /**
     * Scans one initializer. It records the namespace held by each register, inlines lexical-only
     * constants, and captures member assignments whose values are known at compile time as initial
     * values or styles arrays. The function is replaced only when something changed.
     */
    private void processInitializer(OptimizerContext context, Functiondef functiondef, Moduledef moduledef) {

        CompilerContext compilerContext = context.getCompilerContext();
        Function function = functiondef.getFunction();
        List<BaseNode> oldOps = function.getOperations();
        List<BaseNode> newOps = new LinkedList<BaseNode>();
        boolean modified = false;
        Properties props = functiondef.getProperties();
        String file = props.getProperty("@file", "Unknown");
        String line = props.getProperty("@line", "-1");
        // Integer.parseInt throws NumberFormatException for a non-numeric "@line", and a missing
        // one gives -1. This FileInfo marks the region start until the first FileInfo op is seen.
        FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));

        boolean isClass = (moduledef instanceof Classdef);
        compilerContext.logFunctiondef(functiondef, isClass);

        // build the expression evaluator
        ExpressionEvaluator evaluator = new ExpressionEvaluator(new QuietCompilerContext(compilerContext));
        NamespaceId parentId = moduledef.getId();
        boolean isStatic = functiondef.isStatic();
        int arrayRegIndex = function.getArrayRegisterIndex();
        boolean isRezStyles = context.isRezStylesModule(parentId);

        // Register meanings are local to one function, so these maps are reset on each call. The
        // unknown symbol and included constant sets persist across calls.
        mNamespaceMap = new HashMap<RegisterValue, NamespaceId>();
        mClassDefinitions = new HashMap<RegisterValue, NamespaceId>();
        mValueReferences = new HashMap<RegisterValue, PrimitiveValue>();
        Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>();

        for (int pc = 0; pc < oldOps.size(); pc++) {
            BaseNode op = oldOps.get(pc);
            // The evaluator sees the original op before any rewrite below, so a rewritten load
            // must also be given to it through setRegister.
            evaluator.evaluate(op);

            if (op instanceof FileInfo) {
                errorInfo = (FileInfo)op;
            }
            else if (op instanceof RegisterAssignment) {
                // Take a look to see if this reference a type that is resolvable
                // (like a module or variable) and if so remember what type.
                RegisterAssignment assign = (RegisterAssignment)op;
                RegisterValue reg = assign.getResult();
                BaseNode regOp = assign.getOperation();

                // If this node is a reference to a concrete value then remember it
                // so it's simple to see the value.
                if (regOp instanceof PrimitiveValue) {
                    // Every primitive load is recorded, and Utils.lookupSymbol receives this map
                    // when resolving later accesses.
                    mValueReferences.put(reg, (PrimitiveValue)regOp);
                }

                if (regOp instanceof ObjectMemberAccess) {
                    ObjectMemberAccess access = (ObjectMemberAccess)regOp;
                    RegisterValue object = access.getObject();
                    PrimitiveValue pv = access.getSymbol();

                    if (pv instanceof SymbolValue) {
                        boolean unknownSymbol = true;
                        SymbolValue symbolValue = (SymbolValue)pv;

                        Namespace.SymbolLookupResult lookupResult =
                                Utils.lookupSymbol(mNamespace, mNamespaceMap, mValueReferences, selfRegisters,
                                        symbolValue, object, parentId, isStatic, !mClassDefinitions.containsKey(object));

                        // Only a lookup with exactly one result is used, and a null or ambiguous
                        // lookup counts the symbol as unknown. A single result that is neither a
                        // module nor a variable is not unknown, but it changes nothing.
                        if ((lookupResult != null) && (lookupResult.hasSingleResult())) {
                            Type symbolType = lookupResult.getTypes().get(0);
                            unknownSymbol = false;

                            if (symbolType instanceof Moduledef) {
                                // for moduleDef's just note the namespace
                                NamespaceId id = symbolType.getId();

                                if (symbolType instanceof Classdef) {
                                    mClassDefinitions.put(reg, id);
                                }
                                mNamespaceMap.put(reg, id);
                            }
                            else if (symbolType instanceof Variabledef) {
                                // For Variabledef objects try to access the constant value if it's a const value
                                Variabledef variabledef = (Variabledef)symbolType;
                                // Overwriting props is harmless here because "@file" and "@line"
                                // were already read.
                                props = variabledef.getProperties();

                                if (variabledef.isConstVal()) {
                                    PrimitiveValue constant = variabledef.getInitialValue();
                                    boolean remove = PropertiesHandler.removeLexicalOnlyConstant(props);

                                    // Only a const with an initial value whose properties allow
                                    // lexical-only removal is inlined. The member load becomes a
                                    // direct load of the constant.
                                    if ((constant != null) && (remove)) {
                                        // constant values replace the current operation with a register assignment

                                        // transform the current node
                                        evaluator.setRegister(reg, constant);
                                        op = new RegisterAssignment(reg, constant);
                                        modified = true;
                                    } else {
                                        // If symbols were not removed then we should hold onto them.
                                        StylesArray initialArray = variabledef.getInitialArrayValue();
                                        if (initialArray != null) {
                                            // getArrayNodes must return at least one node, since
                                            // the last one is removed unconditionally. That node's
                                            // operation becomes the value of reg, and the rest are
                                            // emitted ahead of it.
                                            List<RegisterAssignment> arrayOps = initialArray.getArrayNodes(arrayRegIndex);

                                            // get the last node - this will be the return
                                            RegisterAssignment last = arrayOps.remove(arrayOps.size()-1);

                                            // transform the original op
                                            op = new RegisterAssignment(reg, last.getOperation());

                                            // move the other ops to the new function
                                            newOps.addAll(arrayOps);
                                            modified = true;

                                            // Store the ending matching array register, this makes sure we
                                            // have a consecutive list of elements in the array.
                                            RegisterValue lastVal = last.getResult();
                                            if (lastVal instanceof ArrayRegisterValue) {
                                                // The next array expansion in this function starts
                                                // one below the last array register used. For
                                                // example, a last register at index 10 makes the
                                                // next call use index 9.
                                                arrayRegIndex = ((ArrayRegisterValue)lastVal).getIndex() - 1;
                                            }
                                        } else {
                                            // This symbol will be kept with the module so add it to our list
                                            mIncludedConstants.add(variabledef.getId());
                                        }
                                    }
                                }
                            }
                        }

                        // Unknown symbols are recorded by name only, so one unresolved access
                        // keeps every static member of that name.
                        if (unknownSymbol) {
                            mUnknownSymbols.add((SymbolValue)pv);
                            NamespaceId objectId = mNamespaceMap.get(object);
                            // Only modules whose direct parent is Rez.Styles are marked, together
                            // with Styles itself.
                            if ((objectId != null) && ((objectId.getParent()).equals(NamespaceId.REZ_STYLES))) {
                                // Mark this as a styles module and the parent StylesArray to inline any constants
                                mRezStylesModules.add(objectId.getLastModule());
                                mRezStylesModules.add(NamespaceId.REZ_STYLES.getLastModule());
                            }
                        }
                    }
                } else if (regOp instanceof ModuleAccess) {
                    mNamespaceMap.put(reg, ((ModuleAccess)regOp).getModule());
                }
                else if (regOp instanceof LocalAccess) {
                    // check to see if this is accessing the __self register
                    RegisterValue local = ((LocalAccess)regOp).getLocal();
                    // A load of the self register aliases self, so reg takes the enclosing
                    // module's namespace and is treated as self in lookups.
                    if (SELF_REGISTER.equals(local)) {
                        mNamespaceMap.put(reg, parentId);
                        selfRegisters.add(reg);
                    }
                }
                else if (regOp instanceof Self) {
                    mNamespaceMap.put(reg, parentId);
                    selfRegisters.add(reg);
                }
                else if (regOp instanceof TypeCast) {
                    // process any inline type cast expressions
                    TypeCast cast = (TypeCast)regOp;
                    if (cast.hasCastExpression()) {
                        TypeCastExpression castExpr = cast.getCastExpression();
                        PrimitiveValue v = cast.getValue();

                        if ((v != null) && (v instanceof RegisterValue)) {
                            RegisterValue pr = (RegisterValue)v;
                            // A cast on a register with no known namespace leaves reg untracked,
                            // so member accesses through it will not resolve here.
                            if (mNamespaceMap.containsKey(pr)) {
                                // lookup the current namespace
                                Type parent = mNamespace.find(mNamespaceMap.get((RegisterValue)v));
                                Set<Type> toProcess = new HashSet<Type>();

                                // iterate over allowed types
                                if (parent instanceof PolyType) {
                                    PolyType poly = (PolyType)parent;
                                    // A PolyType is checked member by member.
                                    toProcess.addAll(poly.getTypes());
                                } else {
                                    toProcess.add(parent);
                                }

                                // process the type cast expression to check if it's valid before moving on
                                Set<Type> exprResult = castExpr.process(toProcess, mNamespace);

                                // TODO: clean this up
                                List<Type> types = new ArrayList<Type>();
                                types.addAll(exprResult);
                                // The register gets a namespace only when the cast narrows to
                                // exactly one type and that type is a module.
                                if (types.size() == 1) {
                                    Type t = types.get(0);
                                    if (t instanceof Moduledef) {
                                        mNamespaceMap.put(reg, t.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                else if (regOp instanceof Creation) {
                    Creation creation = (Creation)regOp;
                    Creation.CreationType type = creation.getCreationType();

                    switch (type) {
                        case NEWC:
                        {
                            // newc()
                            PrimitiveValue v = creation.getArgument();

                            if ((v != null) && (v instanceof RegisterValue)) {
                                RegisterValue pr = (RegisterValue)v;
                                // newc() on a register known to hold a class gives reg that
                                // class's namespace. Other creation types and unknown arguments
                                // leave reg untracked.
                                if (mClassDefinitions.containsKey(pr)) {
                                    // lookup the current namespace
                                    Type parent = mNamespace.find(mClassDefinitions.get((RegisterValue)v));
                                    mNamespaceMap.put(reg, parent.getId());
                                }
                            }
                        }
                        break;
                    }
                }
            }
            else if (op instanceof ObjectMemberAssignment) {
                // - a class property
                //    - a non-static class property
                // - a module property

                ObjectMemberAssignment assign = (ObjectMemberAssignment)op;
                RegisterValue object = assign.getObject();
                PrimitiveValue pv = assign.getSymbol();
                PrimitiveValue value = assign.getValue();
                Variabledef variabledef = null;

                if (pv instanceof SymbolValue) {
                    SymbolValue symbolValue = (SymbolValue)pv;

                    Namespace.SymbolLookupResult lookupResult =
                            Utils.lookupSymbol(mNamespace, mNamespaceMap, mValueReferences, selfRegisters,
                                    symbolValue, object, parentId, isStatic, !mClassDefinitions.containsKey(object));

                    if ((lookupResult != null) && (lookupResult.hasSingleResult())) {
                        Type symbolType = lookupResult.getTypes().get(0);

                        if (symbolType instanceof Variabledef) {
                           variabledef = (Variabledef)symbolType;
                        }
                    }
                }

                // Only member assignments that resolve to one variable and assign from a register
                // are captured.
                if ((variabledef != null) && (value instanceof RegisterValue)) {
                    RegisterValue reg = (RegisterValue)value;
                    PrimitiveValue evaluated = evaluator.getRegister(reg);

                    // A value the evaluator fully resolved becomes the variable's initial value,
                    // and the assignment is dropped.
                    if (evaluated instanceof PrimitiveDataValue) {
                        // Set the value to the variabledef
                        variabledef.setInitialValue(evaluated);

                        // set the new function to everything before the setup.  Remove any StylesArray computations as well
                        // since it should be only consecutive with the start of the main function.
                        int beginIndex = newOps.lastIndexOf(errorInfo);
                        // lastIndexOf matches by equality against the latest FileInfo. Cutting
                        // there drops that marker and every op after it, which computed the value.
                        // From here newOps is a subList view, and later adds go through it.
                        if (beginIndex != -1) {
                            newOps = newOps.subList(0, beginIndex);
                            modified = true;
                        }
                        op = null;
                    } else if (isRezStyles) {
                        int beginIndex = newOps.lastIndexOf(errorInfo);
                        if (beginIndex != -1) {
                            // The ops after the last FileInfo are tried as a styles array. A null
                            // result leaves them and the assignment in place.
                            StylesArray array = StylesArray.createStylesArray(newOps.subList(beginIndex+1, newOps.size()));
                            if (array != null) {
                                newOps = newOps.subList(0, beginIndex);
                                modified = true;
                                variabledef.setInitialArrayValue(array);
                                op = null;

                                // TODO: will the array be cleaned up with the injected code?
                            }
                        }
                    }

                    // keep this variable with the lexical namespace
                    if (op != null) {
                        // An assignment that is still emitted keeps a runtime value, so the
                        // variable stays in the lexical namespace.
                        mIncludedConstants.add(variabledef.getId());
                    }
                }
            }

            // TODO: is there any other dependency for removing or shifting the operation earlier
            if (op != null) {
                // A null op was consumed above and is not emitted.
                newOps.add(op);
            }
        }

        // Replace the function on the functiondef
        if (modified) {
            // An unchanged function is left as it is. Otherwise a new function with the same
            // signature receives the rewritten ops in order.
            Function result = function.cloneSignature();
            for (BaseNode op : newOps) {
                result.add(op);
            }
            functiondef.setFunction(result);
        }
    }

    /**
     * Runs the same scan as processInitializer over an ordinary function, inlining constants and
     * expanding styles arrays read through member access. Member assignments are not captured
     * here.
     */
    private void processFunction(OptimizerContext context, Functiondef functiondef, Moduledef moduledef) {

        CompilerContext compilerContext = context.getCompilerContext();
        Function function = functiondef.getFunction();
        List<BaseNode> oldOps = function.getOperations();
        List<BaseNode> newOps = new LinkedList<BaseNode>();
        boolean modified = false;
        Properties props = functiondef.getProperties();
        String file = props.getProperty("@file", "Unknown");
        String line = props.getProperty("@line", "-1");
        FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));

        boolean isClass = (moduledef instanceof Classdef);
        compilerContext.logFunctiondef(functiondef, isClass);

        // build the expression evaluator
        ExpressionEvaluator evaluator = new ExpressionEvaluator(new QuietCompilerContext(compilerContext));
        NamespaceId parentId = moduledef.getId();
        boolean isStatic = functiondef.isStatic();
        int arrayRegIndex = function.getArrayRegisterIndex();

        // Reset per function, as in processInitializer, because register meanings do not carry
        // across functions.
        mNamespaceMap = new HashMap<RegisterValue, NamespaceId>();
        mClassDefinitions = new HashMap<RegisterValue, NamespaceId>();
        mValueReferences = new HashMap<RegisterValue, PrimitiveValue>();
        Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>();

        for (int pc = 0; pc < oldOps.size(); pc++) {
            BaseNode op = oldOps.get(pc);
            // Evaluated before any rewrite, so an inlined constant must also be set on the
            // evaluator.
            evaluator.evaluate(op);

            if (op instanceof FileInfo) {
                errorInfo = (FileInfo)op;
            }
            else if (op instanceof RegisterAssignment) {
                // Take a look to see if this reference a type that is resolvable
                // (like a module or variable) and if so remember what type.
                RegisterAssignment assign = (RegisterAssignment)op;
                RegisterValue reg = assign.getResult();
                BaseNode regOp = assign.getOperation();

                // If this node is a reference to a concrete value then remember it
                // so it's simple to see the value.
                if (regOp instanceof PrimitiveValue) {
                    mValueReferences.put(reg, (PrimitiveValue)regOp);
                }

                if (regOp instanceof ObjectMemberAccess) {
                    ObjectMemberAccess access = (ObjectMemberAccess)regOp;
                    RegisterValue object = access.getObject();
                    PrimitiveValue pv = access.getSymbol();

                    if (pv instanceof SymbolValue) {
                        boolean unknownSymbol = true;
                        SymbolValue symbolValue = (SymbolValue)pv;

                        Namespace.SymbolLookupResult lookupResult =
                                Utils.lookupSymbol(mNamespace, mNamespaceMap, mValueReferences, selfRegisters,
                                        symbolValue, object, parentId, isStatic, !mClassDefinitions.containsKey(object));

                        if ((lookupResult != null) && (lookupResult.hasSingleResult())) {
                            Type symbolType = lookupResult.getTypes().get(0);
                            unknownSymbol = false;

                            if (symbolType instanceof Moduledef) {
                                // for moduleDef's just note the namespace
                                NamespaceId id = symbolType.getId();

                                if (symbolType instanceof Classdef) {
                                    mClassDefinitions.put(reg, id);
                                }
                                mNamespaceMap.put(reg, id);
                            }
                            else if (symbolType instanceof Variabledef) {
                                // For Variabledef objects try to access the constant value if it's a const value
                                Variabledef variabledef = (Variabledef)symbolType;
                                props = variabledef.getProperties();

                                if (variabledef.isConstVal()) {
                                    PrimitiveValue constant = variabledef.getInitialValue();
                                    boolean remove = PropertiesHandler.removeLexicalOnlyConstant(props);

                                    // Inlined only when the initializer pass left an initial value
                                    // and the properties allow lexical-only removal.
                                    if ((constant != null) && (remove)) {
                                        // constant values replace the current operation with a register assignment

                                        // transform the current node
                                        evaluator.setRegister(reg, constant);
                                        op = new RegisterAssignment(reg, constant);
                                        modified = true;
                                    } else {
                                        // If symbols were not removed then we should hold onto them.
                                        StylesArray initialArray = variabledef.getInitialArrayValue();
                                        if (initialArray != null) {
                                            List<RegisterAssignment> arrayOps = initialArray.getArrayNodes(arrayRegIndex);

                                            // get the last node - this will be the return
                                            RegisterAssignment last = arrayOps.remove(arrayOps.size()-1);

                                            // transform the original op
                                            op = new RegisterAssignment(reg, last.getOperation());

                                            // move the other ops to the new function
                                            newOps.addAll(arrayOps);
                                            modified = true;

                                            // Store the ending matching array register, this makes sure we
                                            // have a consecutive list of elements in the array.
                                            RegisterValue lastVal = last.getResult();
                                            if (lastVal instanceof ArrayRegisterValue) {
                                                // Keeps later expansions in this function on lower
                                                // array registers than this one.
                                                arrayRegIndex = ((ArrayRegisterValue)lastVal).getIndex() - 1;
                                            }
                                        } else {
                                            // This symbol will be kept with the module so add it to our list
                                            mIncludedConstants.add(variabledef.getId());
                                        }
                                    }
                                }
                            }
                        }

                        // Names that stay unresolved here still keep matching statics in the final
                        // pass of doOptimization.
                        if (unknownSymbol) {
                            mUnknownSymbols.add((SymbolValue)pv);
                            NamespaceId objectId = mNamespaceMap.get(object);
                            if ((objectId != null) && ((objectId.getParent()).equals(NamespaceId.REZ_STYLES))) {
                                // Mark this as a styles module and the parent StylesArray to inline any constants
                                mRezStylesModules.add(objectId.getLastModule());
                                mRezStylesModules.add(NamespaceId.REZ_STYLES.getLastModule());
                            }
                        }
                    }
                } else if (regOp instanceof ModuleAccess) {
                    mNamespaceMap.put(reg, ((ModuleAccess)regOp).getModule());
                }
                else if (regOp instanceof LocalAccess) {
                    // check to see if this is accessing the __self register
                    RegisterValue local = ((LocalAccess)regOp).getLocal();
                    if (SELF_REGISTER.equals(local)) {
                        mNamespaceMap.put(reg, parentId);
                        selfRegisters.add(reg);
                    }
                }
                else if (regOp instanceof Self) {
                    mNamespaceMap.put(reg, parentId);
                    selfRegisters.add(reg);
                }
                else if (regOp instanceof TypeCast) {
                    // process any inline type cast expressions
                    TypeCast cast = (TypeCast)regOp;
                    if (cast.hasCastExpression()) {
                        TypeCastExpression castExpr = cast.getCastExpression();
                        PrimitiveValue v = cast.getValue();

                        if ((v != null) && (v instanceof RegisterValue)) {
                            RegisterValue pr = (RegisterValue)v;
                            if (mNamespaceMap.containsKey(pr)) {
                                // lookup the current namespace
                                Type parent = mNamespace.find(mNamespaceMap.get(pr));
                                Set<Type> toProcess = new HashSet<Type>();

                                // iterate over allowed types
                                if (parent instanceof PolyType) {
                                    PolyType poly = (PolyType)parent;
                                    toProcess.addAll(poly.getTypes());
                                } else {
                                    toProcess.add(parent);
                                }

                                // process the type cast expression to check if it's valid before moving on
                                Set<Type> exprResult = castExpr.process(toProcess, mNamespace);

                                // TODO: clean this up
                                List<Type> types = new ArrayList<Type>();
                                types.addAll(exprResult);
                                if (types.size() == 1) {
                                    Type t = types.get(0);
                                    if (t instanceof Moduledef) {
                                        mNamespaceMap.put(reg, t.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                else if (regOp instanceof Creation) {
                    Creation creation = (Creation)regOp;
                    Creation.CreationType type = creation.getCreationType();

                    switch (type) {
                        case NEWC:
                        {
                            // newc()
                            PrimitiveValue v = creation.getArgument();

                            if ((v != null) && (v instanceof RegisterValue)) {
                                RegisterValue pr = (RegisterValue)v;
                                if (mClassDefinitions.containsKey(pr)) {
                                    // lookup the current namespace
                                    Type parent = mNamespace.find(mClassDefinitions.get((RegisterValue)v));
                                    mNamespaceMap.put(reg, parent.getId());
                                }
                            }
                        }
                        break;
                    }
                }
            }

            // TODO: is there any other dependency for removing or shifting the operation earlier
            if (op != null) {
                newOps.add(op);
            }
        }

        // Replace the function on the functiondef
        if (modified) {
            Function result = function.cloneSignature();
            for (BaseNode op : newOps) {
                result.add(op);
            }
            functiondef.setFunction(result);
        }
    }

}
