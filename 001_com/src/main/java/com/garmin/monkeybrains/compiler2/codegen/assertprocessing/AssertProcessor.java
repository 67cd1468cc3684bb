/*
 * Removes calls to the known test-assert functions from every module function, together with the
 * operations emitted since the FileInfo before each call. It runs two passes: first over module
 * initializers and class statics initializers, then over each function member; both skip TOYBOX
 * namespaces on PRG builds. For each function, processFunction walks the operations in order and
 * tracks, per register, which namespace, class definition, primitive or self reference it holds,
 * so that member accesses can be resolved. Registers that resolve to a test assert are marked, and
 * invoking one drops the call. A changed function is rebuilt from a cloned signature and set back
 * on its Functiondef.
 */
package com.garmin.monkeybrains.compiler2.codegen.assertprocessing;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InvocationOperation;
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
import com.garmin.monkeybrains.compiler2.optimizer.Utils;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.Optimization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The AssertProcessor removes test assert invocations, along with the operations emitted since their file info
 */
public class AssertProcessor {
	/**
	 * Supplies the build type and receives the log entry for each processed function.
	 */
	private final CompilerContext mCompilerContext;
	/**
	 * Namespace that is both iterated and used for symbol and type lookups.
	 */
	private final Namespace mNamespace;

	public AssertProcessor(CodeGeneratorContext codeGeneratorContext) {
		mCompilerContext = codeGeneratorContext.getCompilerContext();
		mNamespace = codeGeneratorContext.getNamespace();
	}

	/**
	 * Initializers run in a separate earlier pass, so they are handled before any ordinary member
	 * function; the work done for each function is independent of the others.
	 */
	public void process() {
		Set<NamespaceId> namespaces = mNamespace.getNamespaces();
		boolean isPrgBuild = mCompilerContext.getBuildType() == Compiler2.BuildType.PRG;

		// First, process initializers
		for( NamespaceId id : namespaces ) {
			Type t = mNamespace.find(id);
			// On PRG builds, TOYBOX namespaces are left as they are.
			if ( isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) { continue; }
			if( t instanceof Moduledef ) {
				Moduledef moduledef = (Moduledef)t;
				for( Functiondef functiondef : moduledef.getInitializers() ) {
					processFunction(functiondef, moduledef);
				}
				// If necessary, process the statics initializer for a class
				if( t instanceof Classdef ) {
					Classdef classdef = (Classdef)t;
					if( classdef.hasStatics() ) {
						for( Functiondef functiondef : classdef.getStatics().getInitializers() ) {
							// Statics initializers are given the class itself as parent, so self
							// and member lookups inside them resolve against the class namespace.
							processFunction(functiondef, moduledef);
						}
					}
				}
			}
		}

		// Then process all functions
		for( NamespaceId id : namespaces ) {
			Type t = mNamespace.find(id);
			if ( isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) { continue; }
			if( t instanceof Moduledef ) {
				Moduledef moduledef = (Moduledef)t;
				for( String methodName : moduledef.getMemberNames() ) {
					Valuedef member = moduledef.getMember(methodName);
					if( member instanceof Functiondef ) {
						// Only function members are rewritten; other values are skipped.
						processFunction((Functiondef)member, moduledef);
					}
				}
			}
		}
	}

	private void processFunction(Functiondef functiondef, Moduledef moduledef) {
		Function function = functiondef.getFunction();
		// newOps collects the kept operations and may be cut back to a prefix when an assert call
		// is found.
		List<BaseNode> oldOps = function.getOperations();
		List<BaseNode> newOps = new LinkedList<BaseNode>();
		boolean modified = false;

		// Default to an unknown file info until one is found in the operations
		Properties props = functiondef.getProperties();
		String file = props.getProperty("@file", "Unknown");
		String line = props.getProperty("@line", "-1");
		// These are the fallback location until a FileInfo operation appears; a non-numeric @line
		// property would make parseInt throw here.
		FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));

		boolean isClass = moduledef instanceof Classdef;
		boolean isStatic = functiondef.isStatic();
		mCompilerContext.logFunctiondef(functiondef, isClass);

 		NamespaceId parentId = moduledef.getId();
		// Maps a register to the namespace it refers to, filled from member lookups, module
		// access, self, narrowing casts and NEWC creations.
		Map<RegisterValue, NamespaceId> namespaceMap = new HashMap<RegisterValue, NamespaceId>();
		Map<RegisterValue, NamespaceId> classDefinitions = new HashMap<RegisterValue, NamespaceId>(); // Register to namespace for each class definition
		Map<RegisterValue, PrimitiveValue> valueReferences = new HashMap<RegisterValue, PrimitiveValue>(); // Register to value for primitive values
		// Registers that hold a resolved test-assert function; invoking one of them triggers
		// removal.
		Set<RegisterValue> assertIds = new HashSet<RegisterValue>();
		// Registers that hold self, passed to the symbol lookup so member accesses through them
		// resolve against the parent.
		Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>();

		int pc = 0;
		// Operations are visited once in list order, so a register is only known from assignments
		// that come earlier in the list.
		while( pc > -1 && pc < oldOps.size() ) {
			BaseNode op = oldOps.get(pc);
			if( op instanceof FileInfo ) { // Keep the file info so we can keep the error information if necessary
				errorInfo = (FileInfo)op;
			}
			else if( op instanceof RegisterAssignment ) {
				RegisterValue reg = ((RegisterAssignment)op).getResult();
				BaseNode regOp = ((RegisterAssignment)op).getOperation();
				if ( regOp instanceof PrimitiveValue ) {
					// if necessary save a mapping for primitives
					valueReferences.put(reg, (PrimitiveValue)regOp);
				}
				if ( regOp instanceof ObjectMemberAccess ) {
    				ObjectMemberAccess access = (ObjectMemberAccess)regOp;
    				RegisterValue object = access.getObject();
    				PrimitiveValue pv = access.getSymbol();

    				if ( pv instanceof SymbolValue ) {
    					SymbolValue symbolValue = (SymbolValue)pv;

	    				// The final flag is false only when the object register was recorded as
	    				// holding a class definition.
	    				Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(mNamespace, namespaceMap, valueReferences, selfRegisters, symbolValue, object, parentId, isStatic,
								!classDefinitions.containsKey(object));

						Type symbolType = null;
						// Only a single unambiguous result is used; a missing or multi-type result
						// leaves the register untracked.
						if ( lookupResult != null && lookupResult.hasSingleResult() ) {
							symbolType = lookupResult.getTypes().get(0);
						}

						if( symbolType != null) {
							// Find out if the type is a namespace and if so, record it.
							NamespaceId id = symbolType.getId();
							if( symbolType instanceof Moduledef ) {
								// Keep track of class definitions
								if( symbolType instanceof Classdef ) {
									classDefinitions.put(reg, id);
								}
								namespaceMap.put(reg, id);
							}
							else if( symbolType instanceof Functiondef ) {
								// A function counts as an assert only if its id equals one of
								// NamespaceId.TEST_ASSERTS.
								if( isTestAssert(id) ) {
									assertIds.add(reg);
								}
							}
						}
					}
				}
				else if( regOp instanceof ModuleAccess ) {
					namespaceMap.put(reg, ((ModuleAccess)regOp).getModule());
				}
				else if( regOp instanceof LocalAccess ) {
					RegisterValue local = ((LocalAccess)regOp).getLocal();
					// Reading the self register local makes the result stand for the enclosing
					// module or class.
					if( Optimization.SELF_REGISTER.equals(local) ) {
						namespaceMap.put(reg, parentId);
						selfRegisters.add(reg);
					}
				}
				else if( regOp instanceof Self ) {
					namespaceMap.put(reg, parentId);
					selfRegisters.add(reg);
				}
				else if( regOp instanceof TypeCast ) {
					TypeCast cast = (TypeCast)regOp;
					// The cast expression narrows the source register's namespace; a PolyType is
					// split into its member types before narrowing.
					if( cast.hasCastExpression() ) {
						TypeCastExpression castExpr = cast.getCastExpression();
						PrimitiveValue v = cast.getValue();
						if( v != null && v instanceof RegisterValue ) {
							RegisterValue pr = (RegisterValue)v;
							if( namespaceMap.containsKey(pr) ) {
								Type parent = mNamespace.find(namespaceMap.get((RegisterValue)v));
								Set<Type> toProcess = new HashSet<Type>();
								if( parent instanceof PolyType ) {
									PolyType poly = (PolyType)parent;
									toProcess.addAll( poly.getTypes() );
								} else {
									toProcess.add(parent);
								}
								Set<Type> exprResult = castExpr.process( toProcess, mNamespace );
								List<Type> types = new ArrayList<Type>();
								types.addAll(exprResult);
								// The register is mapped only when narrowing leaves exactly one
								// type and that type is a module or class; otherwise it stays
								// unknown.
								if( types.size() == 1 ) {
									Type t = types.get(0);
									if( t instanceof Moduledef) {
										namespaceMap.put(reg, t.getId());
									}
								}
							}
						}
					}
				}
				else if( regOp instanceof Creation ) {
					Creation creation = (Creation)regOp;
					switch( creation.getCreationType() ) {
						// NEWC on a register holding a class definition makes the new register
						// refer to that class's namespace; other creation types are not tracked.
						case NEWC:
							PrimitiveValue v = creation.getArgument();
							if( v != null && v instanceof RegisterValue ) {
								RegisterValue pr = (RegisterValue)v;
								if( classDefinitions.containsKey(pr) ) {
									Type parent = mNamespace.find(classDefinitions.get((RegisterValue)v));
									namespaceMap.put(reg, parent.getId());
								}
							}
							break;
						default:
							break;
					}
				}
			}
			else if( op instanceof InvocationOperation ) {
				RegisterValue method = ((InvocationOperation)op).getMethod();
				// Only calls through a register marked as a test assert are removed; other
				// invocations are kept.
				if( assertIds.contains(method) ) {
					// Track down the file and line just prior to the invocation
					int beginIndex = newOps.lastIndexOf(errorInfo);
					if( beginIndex != -1 ) {
						newOps = newOps.subList(0, beginIndex);
					}
					// Null the operation
					op = null;
					modified = true;
				}
			} 
			if( op != null ) {
				// The op is still okay
				newOps.add(op);
			}
			++pc;
		}

		// Functions with no removed assert keep their original Function object.
		if( modified ) {
			Function result = function.cloneSignature();
			for( BaseNode op : newOps ) {
				result.add(op);
			}
			functiondef.setFunction(result);
		}
	}

	/**
	 * Linear scan of the assert list using equals on namespace ids.
	 */
	private boolean isTestAssert(NamespaceId func) {
		for(NamespaceId assertFunc : NamespaceId.TEST_ASSERTS ) {
			if( func.equals(assertFunc) ) {
				return true;
			}
		}
		return false;
	}

}
