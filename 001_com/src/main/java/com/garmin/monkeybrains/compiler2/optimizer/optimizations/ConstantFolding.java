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
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Phi;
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
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;
import com.garmin.monkeybrains.compiler2.optimizer.Utils;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ExpressionEvaluator;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops.LogicOps;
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
 * Constant folding looks for instances of registers with primitive values. When it finds
 * a register assignment whose operation evaluates to a primitive value it replaces the
 * operation with the value.
 *
 */
public class ConstantFolding implements Optimization {
	
	private static final int PHI_TO_OP = 3;
	
	private Namespace mNamespace;
	private ConnectIQVersion mDeviceVersion;
	private boolean mDisableApiHasCheckRemoval;
	
	@Override
	public boolean doOptimization(OptimizerContext context) {
		mNamespace = context.getNamespace();
		CompilerContext compilerContext = context.getCompilerContext();
		Device device = compilerContext.getDevice();
		if (device != null) {
		    mDeviceVersion = device.getConnectIQVersion(compilerContext.getPartNumber());
		} else {
		    mDeviceVersion = null;
		}
		mDisableApiHasCheckRemoval = context.getConfiguration().disableApiHasCheckRemoval();

		// First, handle all of the initializers.
		Set<NamespaceId> namespaces = mNamespace.getNamespaces();
		// PRG builds skip toybox namespaces in both passes.
		final boolean isPrgBuild = context.getCompilerContext().getBuildType() == Compiler2.BuildType.PRG;
		for (NamespaceId id : namespaces) {
			Type value = mNamespace.find(id);

			// In a PRG build, ignore toybox - no need to modify it.
			if (isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) {
				continue;
			}
			if (!(value instanceof Moduledef)) {
				continue;
			}
			Moduledef moduledef = (Moduledef) value;
			for (Functiondef initializer : moduledef.getInitializers()) {
				processInitializer(context, moduledef, initializer);
			}
			// Classdef is a Moduledef, so a class runs its own initializers above and its static
			// initializers here. Both use the class as the owning module.
			if (value instanceof Classdef) {
				Classdef classdef = (Classdef) value;
				if (classdef.hasStatics()) {
					for (Functiondef initializer : classdef.getStatics().getInitializers()) {
						processInitializer(context, moduledef, initializer);
					}
				}
			}
		}
		
		// Then handle the rest of the functions
		for (NamespaceId id : namespaces) {
			Type type = mNamespace.find(id);

			// In a PRG build, ignore toybox - no need to modify it.
			if (isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) {
				continue;
			}
			if (!(type instanceof Moduledef)) {
				continue;
			}
			Moduledef moduledef = (Moduledef) type;
			Set<String> memberNames = moduledef.getMemberNames();
			for(String name : memberNames) {
				Valuedef value = moduledef.getMember(name);
				if(value instanceof Functiondef) {
					processFunction(context, (Functiondef)value, moduledef);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Runs normal folding first, then walks the folded operations again. Operations are buffered
	 * up to each member assignment. If the assigned register evaluates to a known value and the
	 * target is a symbol, the member's initial value is set. The buffered operations and the
	 * assignment are then left out. Otherwise they are written out in their original order.
	 * Example: r1 = 2; r2 = r1 + 3; x = r2 sets x's initial value to 5 and writes none of the
	 * three operations.
	 */
	private void processInitializer(OptimizerContext context, Moduledef moduledef, Functiondef functiondef) {
		CompilerContext compilerContext = context.getCompilerContext();
		
		// In initializers, we must maintain statements that assign to member variables or
		// optimizer thinks the statement was unused. In order to do this we have to go through and check
		// to see if a member was changed. If it was not changed to a new value, or was not directly
		// assigned to a constant value, we then write that into the function and continue.
		processFunction(context, functiondef, moduledef);

		List<BaseNode> opsCache = new ArrayList<BaseNode>();
		ExpressionEvaluator eval = new ExpressionEvaluator(new QuietCompilerContext(compilerContext));
		// The function is read only after processFunction, because processFunction may have
		// installed a new one on the functiondef.
		Function function = functiondef.getFunction();
		Function result = function.cloneSignature();
		PrimitiveValue reg;
		boolean modified = false;
		for (BaseNode op : function.getOperations()) {
			eval.evaluate(op);
			if (op instanceof ObjectMemberAssignment) {
				ObjectMemberAssignment oma = (ObjectMemberAssignment) op;
				
				// If this member is tracking a new value, set the member to the new value
				boolean evaluated = false;
				reg = oma.getValue(); // we use the register here to find out what the value may have changed to.
				if (reg instanceof RegisterValue) {
					reg = eval.getRegister(((RegisterValue) reg));
					
					if (!(reg instanceof UnknownValue)) {
						PrimitiveValue symbolReg = oma.getSymbol();
						if (symbolReg instanceof SymbolValue) {
							SymbolValue symbol = (SymbolValue) symbolReg;
							String name = symbol.getName();
							// The member named by the symbol must be a Variabledef of this module.
							// Any other Valuedef fails this cast with a ClassCastException.
							Variabledef value = (Variabledef) moduledef.getMember(name);
							value.setInitialValue(reg);
							modified = true;
							evaluated = true;
						}
					}
				}
				
				// Otherwise write everything we've been caching to the new function and flush the cache
				if (!evaluated) {
					for (BaseNode bnode : opsCache) {
						result.add(bnode);
					}
					result.add(op);
				}
				// The cache is emptied either way. Folded operations are dropped, and written
				// operations must not be written twice.
				opsCache.clear();
			} else {
				
				// Cache the operation until we've determined if we can write it to the new function or not.
				opsCache.add(op);
			}
		}

		// Operations after the last member assignment would otherwise be lost, so the build fails
		// instead. An empty function never throws and is left unchanged.
		if (!opsCache.isEmpty()) {
			throw new CompilerException("Unable to perform constant folding optimization because <init> function does not end with a member assignment.");
		}
		
		// If we modified the result, set the new function to the functiondef
		if (modified) {
			functiondef.setFunction(result);
		}
	}

	/**
	 * Process the given function, replacing register assignments that evaluate to primitive values.
	 * @param context for the optimizer.
	 * @param functiondef the function.
	 * @param moduledef the current module.
	 */
	private void processFunction(OptimizerContext context, Functiondef functiondef, Moduledef moduledef) {

		CompilerContext compilerContext = context.getCompilerContext();
		Function function = functiondef.getFunction();
		final ExpressionEvaluator evaluator = new ExpressionEvaluator(compilerContext);
		final List<BaseNode> oldOps = function.getOperations();
		
		List<BaseNode> newOps = new LinkedList<BaseNode>();


		BaseNode op, regOp;
		boolean modified = false;
		final Properties props = functiondef.getProperties();
		

		// Set up the default error file and line number
		final String file = props.getProperty("@file", "Unknown");
		final String line = props.getProperty("@line", "-1");
		FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));
		
		
		final boolean isClass = moduledef instanceof Classdef;
		final boolean isStatic = functiondef.isStatic();
		final Device device = compilerContext.getDevice();
		final String partNumber = compilerContext.getPartNumber();
		// A missing device counts as having resource id support, so the ResourceId special case
		// never applies without a device.
		final boolean supportsResourceIds = device == null
		                                 || device.getConnectIQVersion(partNumber)
		                                         .hasResourceIdSupport();
		compilerContext.logFunctiondef(functiondef, isClass);
		final NamespaceId parentId = moduledef.getId();

		// Registers known to refer to namespaces, class definitions, primitive values and self.
		final Map<RegisterValue, NamespaceId> namespaceMap = new HashMap<RegisterValue, NamespaceId>();
		final Map<RegisterValue, NamespaceId> classDefinitions = new HashMap<RegisterValue, NamespaceId>();
		final Map<RegisterValue, PrimitiveValue> valueReferences = new HashMap<RegisterValue, PrimitiveValue>();
		final Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>();
		
		for (int pc = 0; pc < oldOps.size(); ++pc) {
			op = oldOps.get(pc);

			evaluator.evaluate(op);

			// We want to grab the error reporting information in case we need to report an exception
			if (op instanceof FileInfo) {
				// Later errors are reported at the most recent FileInfo seen before the failing
				// operation.
				errorInfo = (FileInfo) op;
			}
			
			if (!(op instanceof RegisterAssignment)) {
				newOps.add(op);
				continue;
			}

			RegisterValue reg = ((RegisterAssignment) op).getResult();
			regOp = ((RegisterAssignment) op).getOperation();
			
			// Literal register assignments are remembered for symbol lookups, even when the
			// assignment is also folded below.
			if (regOp instanceof PrimitiveValue) {
				valueReferences.put(reg, (PrimitiveValue) regOp);
			}
			PrimitiveValue evaluated = evaluator.getRegister(reg);
			// This is the first branch of the chain, so an operation folded here is not also
			// recorded in namespaceMap, classDefinitions or selfRegisters.
			if (((evaluated instanceof PrimitiveDataValue) || (evaluated instanceof SymbolValue))
					&& !(regOp instanceof PrimitiveDataValue) && !(regOp instanceof StackOperation)) {

				// Primitive data values and stack operations are kept as they are;
				// other operations that evaluate to a constant are replaced with the value.
				op = new RegisterAssignment(reg, evaluated);
				modified = true;
			} else if (regOp instanceof Phi) {
                final Phi phiOp = (Phi) regOp;

                // The operation PHI_TO_OP positions before the phi in the original list is checked
                // for the AND or OR infix that feeds it. Any other operation there sends the code
                // to the phi's own dependencies instead.
                final BaseNode node = oldOps.get(pc - PHI_TO_OP);
                PrimitiveValue left = null, right = null;
                InfixOperation.OperationType opType = null;
                if (node instanceof RegisterAssignment) {
                    final BaseNode regOp2 = ((RegisterAssignment) node).getOperation();
                    if (regOp2 instanceof InfixOperation) {
                        final InfixOperation infixOp = (InfixOperation) regOp2;
                        opType = infixOp.getOp();
                        if (opType == InfixOperation.OperationType.AND
                                || opType == InfixOperation.OperationType.OR) {
                            left = infixOp.getLeft();
                            right = infixOp.getRight();
                        }
                    } else {

                        // in some cases the infix operation is gone, for example:
                        // - object state phi functions are optimized away
                        //   - var bar = foo ? true : false; var baz = bar ? "foo" : "bar"; results in:
                        //         infix 'bar' = foo;
                        //         phi 'baz' = ...;
                        // - two of the same expression in a function, i.e.,
                        //
                        //  function foo() {
                        //      var isTrue = true;
                        //      var isFalse = !isTrue;
                        //      return isTrue && isFalse ? 3 : 4;
                        //  }
                        //
                        // results in
                        //      phi [isTrue, !isTrue]
                        final List<RegisterValue> dependencies = phiOp.getDependencies();
                        // Only two-way phis are folded, and the phi's own AND flag decides between
                        // AND and OR.
                        if (dependencies.size() == 2) {
                            left = dependencies.get(0);
                            right = dependencies.get(1);
                            opType = phiOp.isAndOperation() ? InfixOperation.OperationType.AND : InfixOperation.OperationType.OR; 
                        }
                    }
                    
                    // if we found the left and rights values, we can perform the logic operation
                    if (left !=  null && right != null) {

                        if (left instanceof RegisterValue) {
                            left = evaluator.getRegister(((RegisterValue) left));
                        }
                        if (right instanceof RegisterValue) {
                            right = evaluator.getRegister(((RegisterValue) right));
                        }

                        // Both operands must be known booleans. Otherwise the phi is kept
                        // unchanged.
                        if (left instanceof BooleanValue && right instanceof BooleanValue) {
                            final LogicOps logicOps = new LogicOps(new QuietCompilerContext(compilerContext), errorInfo);
                            switch(opType) {
                            case AND:
                                evaluated = logicOps.logicalAnd(left, right);
                                break;
                            case OR:
                                evaluated = logicOps.logicalOr(left, right);
                                break;
                            default:
                                evaluated = UnknownValue.UNKNOWN;
                            }

                            if (evaluated instanceof BooleanValue) {

                                // The folded boolean is written back into the evaluator so that
                                // later operations reading this register see the constant, not the
                                // unresolved phi result.
                                evaluator.setRegister(reg, evaluated);

                                // Replace the regster assignment with the value
                                op = new RegisterAssignment(reg, evaluated);
                                modified = true;

                                // Remove all previous operations from the begin label onward
                                Label beginLabel = phiOp.getBeginLabel();
                                // lastIndexOf picks the most recent copy of the begin label. If
                                // the label is not in newOps (-1), nothing is removed and only the
                                // phi itself is replaced.
                                int beginIndex = newOps.lastIndexOf(beginLabel);
                                if (beginIndex != -1) {
                                    //TODO: Remove the label as well, if it's now an unused variable
                                    newOps = newOps.subList(0, beginIndex);
                                }
                            }
                        }
                    }
                }    				
            } else if (regOp instanceof ModuleAccess) {
                final NamespaceId moduleId = ((ModuleAccess) regOp).getModule();
                namespaceMap.put(reg, moduleId);
            } else if (regOp instanceof LocalAccess) {
                RegisterValue local = ((LocalAccess) regOp).getLocal();
                // A read of the self register is treated the same as a direct Self.
                if (SELF_REGISTER.equals(local)) {
                    namespaceMap.put(reg, parentId);
                    selfRegisters.add(reg);
                }
            } else if (regOp instanceof Self) {
                namespaceMap.put(reg, parentId);
                selfRegisters.add(reg);
            } else if (regOp instanceof InfixOperation) {
                final InfixOperation infixOp = (InfixOperation) regOp;
                // This is the has check. The left register must already be known to hold a
                // namespace, and the right must evaluate to a symbol. Otherwise the check is kept.
                if (infixOp.getOp() == InfixOperation.OperationType.CANHAZPLZ) {
                    final PrimitiveValue left = infixOp.getLeft();
                    final PrimitiveValue right = infixOp.getRight();
                    if (right instanceof RegisterValue) {
                        final PrimitiveValue rightVal = evaluator.getRegister(((RegisterValue) right));
                        final NamespaceId leftId = namespaceMap.get(left);
                        if ((rightVal instanceof SymbolValue) && (leftId != null)) {
                            final SymbolValue rightSymbol = (SymbolValue) rightVal;

                            // On devices without resource id support, Lang has ResourceId is
                            // always folded to true, whatever the lookup would say.
                            if (!supportsResourceIds && leftId.equals(NamespaceId.LANG) && rightSymbol.getName().equals("ResourceId")) {
                                // Special case the Lang.ResourceId check on devices without resource id support.
                                op = new RegisterAssignment(reg, new BooleanValue(true));
                                modified = true;
                            } else {
                                // Look up the symbol for the has check; only a single known result is used.
                                final Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(mNamespace, namespaceMap, valueReferences, selfRegisters, rightSymbol, ((RegisterValue) left), parentId, isStatic, true);
                                Boolean symbolFound = null;
                                Type symbolType = null;
                                if (null != lookupResult) {
                                    List<Type> types = lookupResult.getTypes();
                                    // symbolFound stays null unless the lookup gives exactly one
                                    // known type with no unknown result, or no types with an
                                    // unknown result. Null leaves the has-check operation as it
                                    // is.
                                    if (types.isEmpty() && lookupResult.hasUnknownResult()) {
                                        // No known types and an unknown result: treat the symbol as missing.
                                        symbolFound = false;
                                    } else if (types.size() == 1 && !lookupResult.hasUnknownResult()) {
                                        symbolType = types.get(0);
                                        symbolFound = true;
                                    }
                                }

                                if (null != symbolFound) {
                                    // A toybox symbol that was found is never folded to true. It
                                    // goes to the last branch, which can only fold it to false.
                                    if (symbolFound && !(symbolType.getId().startsWith(NamespaceId.TOYBOX))) {
                                        // Only do substitution for the ::has check with non-private members.
                                        if (symbolType instanceof Valuedef) {
                                            Valuedef valueType = (Valuedef)symbolType;
                                            if (valueType.getVisibility() != Valuedef.Visibility.PRIVATE) {
                                                // Replace the register assignment with the value
                                                op = new RegisterAssignment(reg, new BooleanValue(symbolFound));
                                                modified = true;
                                            }
                                        }
                                    } else if (!symbolFound) {
                                        // Only do elimination when the whole path leads to a single value.
                                        // Toybox members are kept when has check removal is disabled.
                                        if (!mDisableApiHasCheckRemoval || !(leftId.startsWith(NamespaceId.TOYBOX))) {
                                            // Replace the register assignment with the value
                                            op = new RegisterAssignment(reg, new BooleanValue(false));
                                            modified = true;
                                        }
                                    } else if (!mDisableApiHasCheckRemoval) {
                                        // mDeviceVersion is null when the context has no device.
                                        final boolean excluded = PropertiesHandler.isSdkExcluded(symbolType.getProperties(), mDeviceVersion, null);
                                        if (excluded) {
                                            // Replace the register assignment with the value
                                            op = new RegisterAssignment(reg, new BooleanValue(false));
                                            modified = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
			} else if (regOp instanceof ObjectMemberAccess) {
			    final ObjectMemberAccess access = (ObjectMemberAccess) regOp;
			    final RegisterValue object = access.getObject();
			    final PrimitiveValue pv = access.getSymbol();
			    if (pv instanceof SymbolValue) {
			        final SymbolValue symbolValue = (SymbolValue) pv;
                    final Namespace.SymbolLookupResult lookupResult = Utils.lookupSymbol(mNamespace, namespaceMap, valueReferences, selfRegisters, symbolValue, object, parentId, isStatic, true);
			        if (lookupResult != null) {
		                // Only a single, certain lookup result lets the register be tracked as a
		                // module. Classes are also recorded so that a later NEWC on this register
		                // can be resolved.
		                if (lookupResult.hasSingleResult()) {
		                    Type symbolType = lookupResult.getTypes().get(0);
		                    if (symbolType instanceof Moduledef) {
		                        final NamespaceId id = symbolType.getId();
		                        if (symbolType instanceof Classdef) {
		                            classDefinitions.put(reg, id);
		                        }
		                        
		                        namespaceMap.put(reg, id);
		                    }
		                }
			        }
			    }
			} else if (regOp instanceof TypeCast) {
			    TypeCast cast = (TypeCast)regOp;
			    if (cast.hasCastExpression()) {
			        TypeCastExpression castExpr = cast.getCastExpression();
			        PrimitiveValue v = cast.getValue();
			        if (v != null && v instanceof RegisterValue) {
			            RegisterValue pr = (RegisterValue)v;
			            if (namespaceMap.containsKey(pr)) {
			                Type parent = mNamespace.find(namespaceMap.get(((RegisterValue)v)));
			                Set<Type> toProcess = new HashSet<Type>();
			                // A PolyType is split into its member types, so the cast expression
			                // can narrow them.
			                if (parent instanceof PolyType) {
			                    PolyType poly = (PolyType)parent;
			                    toProcess.addAll(poly.getTypes());
			                } else {
			                    toProcess.add(parent);
			                }
			                
			                // Try to select something if we can
			                Set<Type> exprResult = castExpr.process(toProcess, mNamespace);

			                // If we have only a single result we can process, do something with it...
			                List<Type>types = new ArrayList<Type>();
			                types.addAll(exprResult);
			                // Zero or several remaining types leave the register untracked.
			                if (types.size() == 1) {
			                    Type t = types.get(0);
			                    if (t instanceof Moduledef) {
			                        namespaceMap.put(reg, t.getId());
			                    }
			                }
			            }
			        }
			    }
            } else if (regOp instanceof Creation) {
                final Creation creation = (Creation) regOp;
                final Creation.CreationType type = creation.getCreationType();
                switch (type) {
                // An object created from a register known to hold a class definition is tracked as
                // being in that class's namespace for later lookups.
                case NEWC: {
                    PrimitiveValue v = creation.getArgument();
                    if (v != null && v instanceof RegisterValue) {
                        RegisterValue pr = (RegisterValue)v;
                        if (classDefinitions.containsKey(pr)) {
                            Type parent = mNamespace.find(classDefinitions.get(((RegisterValue)v)));
                            namespaceMap.put(reg, parent.getId());
                        }
                    }
                    break;
                }
                default:
                    
                }
            }
			// Every operation, folded or not, is kept in its original order unless a later phi
			// fold cuts it off.
			newOps.add(op);
		}

		// If we modified the result, set the new function to the functiondef
		if (modified) {
			// Without any change, the original function object is left in place.
			Function result = function.cloneSignature();
			for (BaseNode bnode : newOps) {
				result.add(bnode);
			}
			functiondef.setFunction(result);
		}
	}
}
