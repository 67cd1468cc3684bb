/*
 * Replaces member reads that resolve to a plain module with a direct load of that module's id, so
 * member chains become module loads. doOptimization walks the namespace set twice, and classes
 * count as modules in both walks; namespaces under TOYBOX are skipped in PRG builds. The first
 * walk passes each module's initializers to processFunction, together with a class's static
 * initializers when it has statics. The second walk passes every Functiondef member of each
 * module. processFunction tracks what each register refers to in one forward pass and rebuilds the
 * function only when a read was folded. Both fields are set at the start of doOptimization and
 * read by processFunction.
 */
package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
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
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Compile-time symbol lookup that resolves member accesses referring to modules
 * and replaces them with direct module accesses.
 */
public class ModuleProcessor implements Optimization {

    /**
     * Set by doOptimization; used for symbol lookups and to resolve the types that casts start
     * from.
     */
    private Namespace mNamespace;
    private CompilerContext mCompilerContext;

    public ModuleProcessor() {
    }

    /**
     * Returns true in every case.
     */
    @Override
    public boolean doOptimization(OptimizerContext context) {
        
        mNamespace = context.getNamespace();
        mCompilerContext = context.getCompilerContext();

        final Set<NamespaceId> namespaces = mNamespace.getNamespaces();
        final boolean isPrgBuild = (mCompilerContext.getBuildType() == Compiler2.BuildType.PRG);
        
        for(NamespaceId id: namespaces) {

            final Type value = mNamespace.find(id);
            if(isPrgBuild && (id.startsWith(NamespaceId.TOYBOX)))
                continue;
            
            // Classes are Moduledefs too and pass this test, so their initializers are processed
            // as well.
            if(value instanceof Moduledef) {
                Moduledef moduledef = (Moduledef)value;
                for(Functiondef initializer : moduledef.getInitializers()) {
                    processFunction(initializer, moduledef);
                }

                if(value instanceof Classdef) {
                    Classdef classdef = (Classdef)value;
                
                    // Static initializers are processed with the class itself as the parent, so
                    // lookups inside them start from the class's namespace.
                    if(classdef.hasStatics()) {
                        for(Functiondef initializer : classdef.getStatics().getInitializers()) {                            
                            processFunction(initializer, moduledef);
                        }
                    }
                }
            }
        }

        // Second walk, run after all initializers: each Functiondef member of each module or class
        // is processed with its owner as the parent.
        for(NamespaceId id: namespaces) {
            final Type type = mNamespace.find(id);
            
            if(isPrgBuild && (id.startsWith(NamespaceId.TOYBOX)))
                continue;
            
            if (type instanceof Moduledef) {
            
                final Moduledef moduledef = (Moduledef)type;
                final Set<String> memberNames = moduledef.getMemberNames();
                
                for (String name : memberNames) {
                    final Valuedef value = moduledef.getMember(name);

                    // Methods, constructors, inner classes, packages
                    if (value instanceof Functiondef) {
                        Functiondef functiondef = (Functiondef)value;                    
                        processFunction(functiondef, moduledef);
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * One forward pass that tracks which registers hold a namespace, self or a plain value. A
     * member access that resolves to a plain module is folded into a single ModuleAccess at its
     * own position, so a chain resolves step by step. For example, r1 = ModuleAccess(A); r2 =
     * r1.B; r3 = r2.C becomes r2 = ModuleAccess(id of A.B) and r3 = ModuleAccess(id of A.B.C).
     * The object registers keep their definitions.
     */
    private void processFunction(Functiondef functiondef, Moduledef moduledef) {
        final Function function = functiondef.getFunction();
        final List<BaseNode> oldOps = function.getOperations();
        final List<BaseNode> newOps = new LinkedList<BaseNode>();
        boolean modified = false;

        // Referenced file
        final Properties props = functiondef.getProperties();
        final String file = props.getProperty("@file", "Unknown");
        // Missing properties fall back to Unknown and -1; a @line value that is not an integer
        // makes Integer.parseInt throw NumberFormatException.
        final String line = props.getProperty("@line", "-1");
        FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));
        
        final boolean isClass = moduledef instanceof Classdef;
        final boolean isStatic = functiondef.isStatic();

        mCompilerContext.logFunctiondef(functiondef, isClass);
        // Namespace that self refers to; registers loaded from Self or from the self local are
        // mapped to it.
        NamespaceId parentId = moduledef.getId();

        // Map from register values to the current namespace reference for that register
        final Map<RegisterValue, NamespaceId> namespaceMap = new HashMap<RegisterValue, NamespaceId>();
        // Value last assigned to each register directly from a PrimitiveValue, handed to the
        // lookup along with namespaceMap and selfRegisters.
        final Map<RegisterValue, PrimitiveValue> valueReferenceMap = new HashMap<RegisterValue, PrimitiveValue>();
        // Registers known to hold self, filled by the LocalAccess and Self branches.
        final Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>();
        // Position in newOps of each register's latest definition, used to inspect how an object
        // register was loaded.
        final Map<RegisterValue, Integer> registerIndexMap = new HashMap<RegisterValue, Integer>();

        // Ops are copied from the old list to newOps in order, with a folded read written in place
        // of the original op, so indexes recorded in registerIndexMap match positions in newOps.
        for (int pc = 0; pc < oldOps.size(); pc++) {
            BaseNode op = oldOps.get(pc);

            if(op instanceof FileInfo) {
                errorInfo = (FileInfo)op;
                
            } else if(op instanceof RegisterAssignment) {
                final RegisterValue reg = ((RegisterAssignment)op).getResult();
                final BaseNode regOp = ((RegisterAssignment)op).getOperation();

                // Recorded for any primitive assignment, independent of the branches below.
                if(regOp instanceof PrimitiveValue) {
                    valueReferenceMap.put(reg, (PrimitiveValue)regOp);
                }

                if(regOp instanceof ObjectMemberAccess) {
                    
                    final ObjectMemberAccess access = (ObjectMemberAccess)regOp;

                    // Look up the namespace for the object
                    final RegisterValue object = access.getObject();
                    final PrimitiveValue pv = access.getSymbol();

                    // Accesses whose symbol is not a SymbolValue are copied unchanged.
                    if (pv instanceof SymbolValue) {                        
                        final SymbolValue symbolValue = (SymbolValue)pv;
                        final Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(mNamespace,
                                namespaceMap,
                                valueReferenceMap,
                                selfRegisters,
                                symbolValue,
                                object,
                                parentId,
                                isStatic,
                                true);
                       
                        // A failed or ambiguous lookup adds nothing in this branch and leaves the
                        // op unchanged.
                        if(lookupResult != null && lookupResult.hasSingleResult()) {                                   
                            final Type symbolType = lookupResult.getTypes().get(0);

                            final NamespaceId id = symbolType.getId();  
                            if(symbolType instanceof Moduledef) {
                                // Classes are recorded too, so later reads through reg can still
                                // be resolved, but only plain modules are folded.
                                namespaceMap.put(reg, id);
                                if(!(symbolType instanceof Classdef)) {
                                    // A read straight from self is folded without checking any
                                    // earlier definition.
                                    if(object instanceof Self) {
                                        op = new RegisterAssignment(reg, new ModuleAccess(id));
                                        modified = true;
                                    } else if(registerIndexMap.containsKey(object)) {
                                        final Integer index = registerIndexMap.get(object);                                   
                                        final BaseNode node = newOps.get(index.intValue());

                                        if(node instanceof RegisterAssignment) {                                            
                                            final RegisterAssignment regAssign = (RegisterAssignment)node;
                                            final BaseNode operation = regAssign.getOperation();

                                            if(operation instanceof LocalAccess) {
                                                // The object register keeps its definition; reg is
                                                // loaded directly at this position.
                                                op = new RegisterAssignment(reg, new ModuleAccess(id));
                                                modified = true;
                                            } else if (operation instanceof ModuleAccess) {
                                                op = new RegisterAssignment(reg, new ModuleAccess(id));
                                                modified = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(regOp instanceof ModuleAccess) {
                    final ModuleAccess access = (ModuleAccess)regOp;
                    // A direct module load maps reg to that module's id.
                    namespaceMap.put(reg, access.getModule());
                } else if(regOp instanceof LocalAccess) {
                    final LocalAccess access = (LocalAccess)regOp;
                    final RegisterValue local = access.getLocal();
                    // Reading the self local, named %self, makes reg an alias of self.
                    if(Optimization.SELF_REGISTER.equals(local)) {
                        namespaceMap.put(reg, parentId);
                        selfRegisters.add(reg);
                    }
                } else if(regOp instanceof Self) {
                    namespaceMap.put(reg, parentId);
                    selfRegisters.add(reg);
                } else if(regOp instanceof TypeCast) {
                    // A cast narrows the namespace of a tracked register: the current type, or
                    // each member of a PolyType, is run through the cast expression.
                    final TypeCast cast = (TypeCast)regOp;
                    if(cast.hasCastExpression()) {
                        final TypeCastExpression castExpr = cast.getCastExpression();
                        final PrimitiveValue v = cast.getValue();
                        if(v != null && v instanceof RegisterValue) {
                            final RegisterValue pr = (RegisterValue)v;
                            if(namespaceMap.containsKey(pr)) {                                
                                // The register's namespace id is turned back into its type before
                                // the cast is applied.
                                final Type parent = mNamespace.find(namespaceMap.get((RegisterValue)v));                                
                                final Set<Type> toProcess = new HashSet<Type>();
                                if(parent instanceof PolyType) {
                                    final PolyType poly = (PolyType)parent;
                                    toProcess.addAll(poly.getTypes());
                                } else {
                                    toProcess.add(parent);
                                }
                                final Set<Type> exprResult = castExpr.process(toProcess, mNamespace);                                
                                // Hope that all the results point to the same namespace ID; this should be true if the cast was possible
                                final List<Type> types = new ArrayList<Type>();
                                types.addAll(exprResult);                                
                                // Only a single result that is a Moduledef gives reg a namespace;
                                // any other outcome adds no entry for it.
                                if(types.size() == 1) {
                                    // If its not a moduledef we cant resolve it
                                    final Type t = types.get(0);
                                    if(t instanceof Moduledef) {
                                        namespaceMap.put(reg, t.getId());
                                    }                                 
                                }
                            }
                        }
                    }
                }

                // Recorded before the append below, so newOps.size() is the slot the op takes.
                // Folded ops are recorded like any other op.
                if(op != null) {
                    registerIndexMap.put(reg, newOps.size());
                }
            }
            
            // Null entries from the old list are dropped.
            if (op != null)
                newOps.add(op);
        }

        // Nothing is rebuilt unless at least one read was folded.
        if (modified) {
            // Build a new function and substitute it in the functiondef
            final Function result = function.cloneSignature();
            for (BaseNode op : newOps) {
                result.add(op);
            }
            functiondef.setFunction(result);
        }
    }
}
