/*
 * Replaces a module load with a self load when every member read through that register finds the
 * same definition through self as through the module. doOptimization walks the namespace set
 * twice, skipping namespaces under TOYBOX in PRG builds. The first walk hands each non-class
 * module's initializers to processFunction, and the second hands it each of that module's
 * Functiondef members. processFunction makes one forward pass over a function's operations,
 * copying them into a new list and patching the slot where a module was loaded, then swaps in a
 * rebuilt function only if a slot was patched. Both fields are assigned at the start of
 * doOptimization and read by processFunction, so processFunction depends on that call having run
 * first.
 */
package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Compile-time symbol lookup to eliminate module access.
 * If it can be proven that self.foo is the same as Module.foo, generate a self access.
 */
public class ModuleLookupElimination implements Optimization {

    /**
     * Namespace being optimized; assigned on each doOptimization call and used by every symbol
     * lookup in processFunction.
     */
    private Namespace mNamespace;
    /**
     * Supplies the build type and receives a logFunctiondef call for each processed function;
     * assigned together with mNamespace.
     */
    private CompilerContext mCompilerContext;

    public ModuleLookupElimination() {
    }

    /**
     * Returns true in every case, whether or not any function was rewritten.
     */
    @Override
    public boolean doOptimization(OptimizerContext context) {
        mNamespace = context.getNamespace();
        mCompilerContext = context.getCompilerContext();
        
        final Set<NamespaceId> namespaces = mNamespace.getNamespaces();
        final boolean isPrgBuild = (mCompilerContext.getBuildType() == Compiler2.BuildType.PRG);
        
        for(NamespaceId id: namespaces) {
            // In a PRG build, namespaces whose id starts with TOYBOX are left untouched by both
            // loops.
            if(isPrgBuild && id.startsWith(NamespaceId.TOYBOX))
                continue;
            
            final Type value = mNamespace.find(id);

            // Only plain modules pass this test; classes are skipped in both loops.
            if(value instanceof Moduledef && !(value instanceof Classdef)) {
            	
                Moduledef moduledef = (Moduledef)value;
                
                for(Functiondef initializer : moduledef.getInitializers()) {
                    processFunction(initializer, moduledef);
                }
                
                if(value instanceof Classdef) {
                    Classdef classdef = (Classdef)value;
                
                    if(classdef.hasStatics()) {
                        for(Functiondef initializer : classdef.getStatics().getInitializers()) {                            
                            processFunction(initializer, moduledef);
                        }
                    }
                }
            }
        }
        
        // Second walk, run after the initializers of every module have been handled: each
        // Functiondef member of a plain module is processed with that module as its parent.
        for(NamespaceId id: namespaces) {
            final Type type = mNamespace.find(id);
            
            if(isPrgBuild && id.startsWith(NamespaceId.TOYBOX))
                continue;                        
            
            if (type instanceof Moduledef && !(type instanceof Classdef)) {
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
     * Rewrites one function. A register loaded by ModuleAccess(M) is turned into Self(M) at its
     * load slot as long as each member read through it finds the same definition id by module
     * lookup and by self lookup. For example, with r1 = ModuleAccess(M); r2 = r1.foo, where M.foo
     * and self.foo resolve to one definition, the first op becomes r1 = Self(M). A later r3 =
     * r1.bar that resolves differently puts the original load back and pins r1 to the module until
     * r1 is loaded again.
     */
    private void processFunction(Functiondef functiondef, Moduledef moduledef) {

        final Function function = functiondef.getFunction();
        final List<BaseNode> oldOps = function.getOperations();
        final List<BaseNode> newOps = new LinkedList<BaseNode>();
        boolean modified = false;

        // Referenced file
        final Properties props = functiondef.getProperties();
        // Missing properties fall back to Unknown and -1; a @line value that is not an integer
        // makes Integer.parseInt throw NumberFormatException.
        final String file = props.getProperty("@file", "Unknown");
        final String line = props.getProperty("@line", "-1");
        FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));
        final boolean isClass = moduledef instanceof Classdef;
        final boolean isStatic = functiondef.isStatic();

        mCompilerContext.logFunctiondef(functiondef, isClass);
        // The enclosing module's id is the parent passed to both lookups below.
        NamespaceId parentId = moduledef.getId();
        
        // Map from register values to the current namespace reference for that register
        final Map<RegisterValue, NamespaceId> moduleMap = new HashMap<RegisterValue, NamespaceId>();
        // Position in newOps of each register's latest module load, which is the slot that gets
        // patched.
        final Map<RegisterValue, Integer> registerIndexMap = new HashMap<RegisterValue, Integer>();
        // Original module load for each register in moduleMap
        final Map<RegisterValue, BaseNode> moduleLoadMap = new HashMap<RegisterValue, BaseNode>();
        // Registers with an access that must keep going through the module
        final Set<RegisterValue> keepModuleSet = new HashSet<RegisterValue>();
        for (int pc = 0; pc < oldOps.size(); pc++) {
            final BaseNode op = oldOps.get(pc);
            
            if(op instanceof FileInfo) {
                errorInfo = (FileInfo)op;
            } else if(op instanceof RegisterAssignment) {
                final RegisterValue reg = ((RegisterAssignment)op).getResult();
                final BaseNode regOp = ((RegisterAssignment)op).getOperation();
                if(regOp instanceof ObjectMemberAccess) {
                    final ObjectMemberAccess access = (ObjectMemberAccess)regOp;
                    final RegisterValue object = access.getObject();
                    final PrimitiveValue pv = access.getSymbol();
                        
                    // Only reads of a plain symbol through a register currently known to hold a
                    // module are candidates; every other access passes through unchanged.
                    if(moduleMap.containsKey(object) && pv instanceof SymbolValue) {
                        final SymbolValue symbolValue = (SymbolValue)pv;
                        boolean sameDefinition = false;
                        // Resolves the symbol through the module register; fresh, empty value and
                        // self collections are passed on each call.
                        final Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(mNamespace,
                                moduleMap,
                                new HashMap<RegisterValue, PrimitiveValue>(),
                                new HashSet<RegisterValue>(),
                                symbolValue,
                                object,
                                parentId,
                                isStatic,
                                true);
                        
                        // A missing or ambiguous result leaves sameDefinition false, which is
                        // treated as a mismatch below.
                        if (lookupResult != null && lookupResult.hasSingleResult()) {
                            final Type moduleLookup = lookupResult.getTypes().get(0);
                        
                            // Repeats the lookup as if the symbol were read from self, with the
                            // module's id as the namespace; the rewrite needs both lookups to land
                            // on the same definition id.
                            final Self self = new Self(null, moduleMap.get(object));
                            final Namespace.SymbolLookupResult selfLookupResult = Utils.lookupSymbol(mNamespace,
                                    moduleMap,
                                    new HashMap<RegisterValue, PrimitiveValue>(),
                                    new HashSet<RegisterValue>(),
                                    symbolValue,
                                    self,
                                    parentId,
                                    isStatic,
                                    true);
                            
                            if (selfLookupResult != null && selfLookupResult.hasSingleResult()) {
                                final Type selfLookup = selfLookupResult.getTypes().get(0);

                                final NamespaceId selfLookupId = selfLookup.getId();
                                final NamespaceId moduleLookupId = moduleLookup.getId();
                                
                                if(moduleLookupId.equals(selfLookupId)) {
                                    sameDefinition = true;
                                }
                            }
                        }
                        // Cannot be null, because a register enters moduleMap only together with
                        // its index, in the ModuleAccess branch.
                        final int index = registerIndexMap.get(object);
                        // A register already pinned by a mismatching read stays a module load even
                        // when later reads match.
                        if(sameDefinition && !keepModuleSet.contains(object)) {
                            modified = true;
                            // Removing and re-adding at the same index leaves every other slot in
                            // place, so the indexes recorded for other registers stay valid.
                            newOps.remove(index);
                            newOps.add(index, new RegisterAssignment(object, new Self(null, moduleMap.get(object))));
                        } else if(!sameDefinition) {
                            // This access needs the module itself, so the original load stays.
                            keepModuleSet.add(object);
                            // Restores the saved ModuleAccess op, undoing any earlier replacement
                            // of it with Self.
                            newOps.set(index, moduleLoadMap.get(object));
                        }
                    }
                } else if(regOp instanceof ModuleAccess) {
                    // Recorded before the append at the end of the loop, so this is the slot the
                    // load takes; reloading a register also clears any earlier pin on it.
                    registerIndexMap.put(reg, newOps.size());
                    moduleMap.put(reg, ((ModuleAccess)regOp).getModule());
                    moduleLoadMap.put(reg, op);
                    keepModuleSet.remove(reg);
                }
                // Any other assignment overwrites the register, so it no longer holds a module and
                // later reads through it are not candidates.
                if(!(regOp instanceof ModuleAccess)) {
                    moduleMap.remove(reg);
                }
            }

            // Null operations are dropped from the rebuilt list.
            if (op != null)
                newOps.add(op);
        }
        
        // Functions without a rewrite keep their original operation list.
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
