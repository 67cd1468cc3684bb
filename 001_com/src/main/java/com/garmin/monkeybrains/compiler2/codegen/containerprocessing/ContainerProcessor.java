/*
 * Rewrites the intermediate code of module and class functions so that containers whose contents a
 * ContainerEvaluator can work out at compile time are built in one step instead of by a series of
 * element stores. process walks the modules in the namespace twice: first their initializer
 * functions, including class statics, where a known container can become the member's initial
 * value; then every member function. Within a function one evaluator sees the ops in order, stores
 * it fully resolves are removed, and the creating node is given the resulting container value.
 * Later ops that read a register produced by a removed store are redirected by
 * updateDependentRegisters to the register that holds the original creation.
 */
package com.garmin.monkeybrains.compiler2.codegen.containerprocessing;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.ContainerValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ContainerProcessor {

	private final CompilerContext mCompilerContext;
	private final Namespace mNamespace;

	/**
	 * Create a new container processor that will optimize containers where possible.
	 * 
	 * @param context the CodeGeneratorContext being processed
	 */
	public ContainerProcessor(CodeGeneratorContext context) {
		mCompilerContext = context.getCompilerContext();
		mNamespace = context.getNamespace();
	}

	/**
	 * Perform main process of constructing or modifying containers where possible. Processes the initializers of
	 * every module and class statics first, then processes every member function.
	 */
	public void process() {
		Set<NamespaceId> namespaces = mNamespace.getNamespaces();
		// In PRG builds namespaces under TOYBOX are left untouched, and entries that are not
		// modules are skipped in both passes.
		boolean isPrgBuild = mCompilerContext.getBuildType() == Compiler2.BuildType.PRG;

		// Container optimize initializer functions.
		for (NamespaceId id : namespaces) {
			Type value = mNamespace.find(id);
			if ((isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) || !(value instanceof Moduledef)) {
				continue;
			}

			Moduledef moduledef = (Moduledef)value;

			for (Functiondef initializer : moduledef.getInitializers()) {
				processInitializer(initializer, moduledef);
			}

			if (value instanceof Classdef) {
				Classdef classdef = (Classdef)value;
				if (classdef.hasStatics()) {
					// Static initializers are run against the class itself, so their member stores
					// look up symbols among the class's members.
					for (Functiondef initializer : classdef.getStatics().getInitializers()) {
						processInitializer(initializer, moduledef);
					}
				}
			}
		}

		// Container optimize entire program.
		for (NamespaceId id : namespaces) {
			// This pass runs after every initializer has been handled, and each function gets a
			// fresh evaluator because processFunction receives null.
			Type type = mNamespace.find(id);
			if ((isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) || !(type instanceof Moduledef)) {
				continue;
			}

			Moduledef moduledef = (Moduledef)type;
			for (String name : moduledef.getMemberNames()) {
				Valuedef value = moduledef.getMember(name);
				if (value instanceof Functiondef) {
					processFunction((Functiondef)value, moduledef, null);
				}
			}
		}
	}

	/**
	 * Buffers the ops that lead up to each member store; when the stored register holds a fully
	 * known container, the member's initial value takes it and the ops that built it are dropped
	 * or shortened. Every initializer must end with a member store, or a CompilerException is
	 * thrown.
	 */
	private void processInitializer(Functiondef functiondef, Moduledef moduledef) {
		ContainerEvaluator eval = new ContainerEvaluator(new QuietCompilerContext(mCompilerContext));
		// The same evaluator is run over the ops here and again over the possibly rewritten
		// function below, so state from the first run carries into the second.
		processFunction(functiondef, moduledef, eval);

		Function function = functiondef.getFunction();
		Function result = function.cloneSignature();

		// Holds the ops seen since the last member store; each store either flushes the batch into
		// result or drops it.
		List<BaseNode> opsCache = new ArrayList<BaseNode>();

		boolean modified = false;
		// Values are positions inside opsCache, so they only refer to the batch collected since
		// the last store.
		Map<RegisterValue, Integer> evaluatedRegisterIndex = new HashMap<RegisterValue, Integer>();

		for (BaseNode op : function.getOperations()) {
			eval.evaluate(op);

			if (op instanceof ObjectMemberAssignment) {
				ObjectMemberAssignment oma = (ObjectMemberAssignment)op;
				PrimitiveValue reg = oma.getValue();
				boolean evaluated = false;

				if ((reg instanceof RegisterValue)) {
					RegisterValue creator = eval.getCreator((RegisterValue)reg);
					reg = eval.getRegister((RegisterValue)reg);
					// Only proceeds when the register that created the container was evaluated and
					// the stored value is known.
					if (eval.isCreatorEvaluated(creator) && !(reg instanceof UnknownValue)) {
						PrimitiveValue symbolReg = oma.getSymbol();

						if (symbolReg instanceof SymbolValue) {
							SymbolValue symbol = (SymbolValue)symbolReg;
							// The cast assumes the stored symbol names a variable member of this
							// module.
							Variabledef value = (Variabledef)moduledef.getMember(symbol.getName());

							// From here the member starts out holding the compile time container,
							// so the code that built it at run time can be shortened.
							value.setInitialValue(reg);
							modified = true;

                            BaseNode node = opsCache.get(opsCache.size()-1);
                            if (node instanceof RegisterAssignment) {
	                            BaseNode regOp = ((RegisterAssignment)node).getOperation();

	                            if (regOp instanceof ArrayAssignment) {
		                            // replace creation with an access of the initialized member
					                if (evaluatedRegisterIndex.containsKey(creator)) {
						                int i = evaluatedRegisterIndex.get(creator);
						                node = opsCache.get(i);
						                if (node != null && node instanceof RegisterAssignment) {
							                RegisterValue object = ((RegisterAssignment)node).getResult();
							                node = ((RegisterAssignment)node).getOperation();
							                if (node instanceof Creation) {
								                // The creation is replaced by a read of the member
								                // just initialized, so later element stores act on
								                // that value.
								                node = new RegisterAssignment(object, new ObjectMemberAccess(oma.getObject(), oma.getSymbol()));
								                opsCache.set(i, node);

								                // The member store itself gives way to the trailing
								                // array assignment.
								                op = regOp;
								                node = opsCache.get(opsCache.size() - 2);
								                if (node instanceof RegisterAssignment) {
								                	RegisterAssignment regNode = (RegisterAssignment)node;
									                BaseNode regOpNode = regNode.getOperation();
									                if (regOpNode instanceof StackOperation) {
									                    StackOperation dupOp = (StackOperation)regOpNode;
									                    if (dupOp.getOperation() == StackOperation.Operation.DUP) {
										                	// When the preceding op duplicated a register, the
										                	// array assignment is rebuilt to target the register
										                	// the DUP copied from instead of its copy.
										                	op = (BaseNode)((ArrayAssignment)regOp).cloneWithReplacement(regNode.getResult(), dupOp.getArgument());
									                    }
								                	}
								                }
							                }
						                }
					                }
				 					evaluated = false;

	                            } else if (regOp instanceof Creation) {
	                                // A store fed directly by a creation already holds its whole
	                                // value in the member's initial value, so both the batch and
	                                // the store are dropped.
	                                evaluated = true;
	                            }
                            }
						}
					}
				}

				// Otherwise the buffered ops are emitted in their original order, followed by the
				// store, which may have been replaced above.
				if (evaluated == false) {
					for (BaseNode node : opsCache) {
						result.add(node);

					}
					result.add(op);
				}
				opsCache.clear();
			} else {
				if (op instanceof RegisterAssignment) {
                    RegisterValue reg = ((RegisterAssignment)op).getResult();
                    BaseNode regOp = ((RegisterAssignment)op).getOperation();
                    PrimitiveValue evaluated = eval.getRegister(reg);

				    // An element store the evaluator could not fully resolve may still have a
				    // known container; that container is given to the register.
				    if (regOp instanceof ArrayAssignment && evaluated instanceof UnknownValue) {
					    PrimitiveValue container = eval.getContainer(reg);
					    if (!(container instanceof UnknownValue)) {
						    eval.setRegister(reg, container);
					    }
				    }
					if (op != null && !(evaluated instanceof UnknownValue)) {
						// evaluated was read before the fallback above, so a register known only
						// through its container gets no index.
						evaluatedRegisterIndex.put(reg, opsCache.size());
					}
				}
				opsCache.add(op);
			}
		}
		if (!opsCache.isEmpty()) {
			throw new CompilerException("Unable to perform container processing because <init> function does not end with a member assignment.");
		}

		if (modified) {
			functiondef.setFunction(result);
		}
	}

	/**
	 * Copies the ops into newOps while tracking container registers. A store whose result the
	 * evaluator knows in full is removed together with the ops it consumed, and the container goes
	 * onto the creation. The function is replaced only if such a store was found.
	 */
	private void processFunction(Functiondef functiondef, Moduledef moduledef, ContainerEvaluator evaluator) {
		Function function = functiondef.getFunction();
		List<BaseNode> oldOps = function.getOperations();
		List<BaseNode> newOps = new LinkedList<BaseNode>();

		// Setting the default to Unknown in case somehow this isn't set properly.
		Properties props = functiondef.getProperties();
		String file = props.getProperty("@file", "Unknown");
		String line = props.getProperty("@line", "-1");
		// Integer.parseInt throws NumberFormatException if @line is not a number.
		FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));

		boolean isClass = moduledef instanceof Classdef;
		mCompilerContext.logFunctiondef(functiondef, isClass);

		if (evaluator == null) {
			evaluator = new ContainerEvaluator(new QuietCompilerContext(mCompilerContext));
		}

		// Maps a register to the Creation, ArrayAssignment or other producing op that yields a
		// tracked container; updateDependentRegisters follows these links.
		Map<RegisterValue, BaseNode> containersMap = new HashMap<RegisterValue, BaseNode>();
		// Values are positions in newOps of ops whose result register had a known value.
		Map<RegisterValue, Integer> evaluatedRegisterIndex = new HashMap<RegisterValue, Integer>();

		boolean modified = false;
		for (int pc = 0; pc < oldOps.size(); pc++) {
			BaseNode op = oldOps.get(pc);

			evaluator.evaluate(op);

			if (op instanceof FileInfo) {
				// track file info for error logging.
				errorInfo = (FileInfo)op;

			} else if (op instanceof RegisterAssignment) {
				RegisterValue reg = ((RegisterAssignment)op).getResult();
				BaseNode regOp = ((RegisterAssignment)op).getOperation();
				PrimitiveValue evaluated = evaluator.getRegister(reg);

				if (regOp instanceof Creation) {
					// Only creations whose result is a known container are tracked; other
					// creations just have their inputs redirected.
					if (evaluated instanceof ContainerValue) {
						// track this register for potential optimization of container creation.
						containersMap.put(reg, regOp);
					} else if (!containersMap.isEmpty()) {
						BaseNode updated = updateDependentRegisters(containersMap, regOp);
						if (updated != null) {
							op = new RegisterAssignment(reg, updated);
						}
					}

				} else if (regOp instanceof ArrayAssignment) {
					// The evaluator knows the whole container after this store, so the store is
					// dropped rather than emitted.
					if (evaluated instanceof ContainerValue) {
						RegisterValue object = ((ArrayAssignment)regOp).getObject();
						containersMap.put(reg, regOp);
						modified = true;
						op = null;

						// Remove previous reg references
						List<Integer> indexes = new ArrayList<Integer>();
						// Ops that computed this store's inputs are removed from newOps; if one
						// produced the target object, that producer is tracked so chains through
						// it still lead to the creation.
						for (RegisterValue r : regOp.getDependencies()) {
							if (evaluatedRegisterIndex.containsKey(r)) {
								Integer i = evaluatedRegisterIndex.get(r);
								indexes.add(i);

								if (object.equals(r)) {
									BaseNode node = newOps.get(i);
									if (node instanceof RegisterAssignment) {
										containersMap.put(object, ((RegisterAssignment)node).getOperation());
									}
								}
							}
						}
						// Removing from the highest index down keeps the lower indexes valid while
						// the list shrinks.
						Collections.sort(indexes, Collections.reverseOrder());
						for (Integer i : indexes) {
							newOps.remove((int)i);
						}

						// reset creation to evaluated container
						RegisterValue r = evaluator.getCreator(reg);
						if (evaluatedRegisterIndex.containsKey(r)) {
							int i = evaluatedRegisterIndex.get(r);
							BaseNode node = newOps.get(i);
							if (node != null && node instanceof RegisterAssignment) {
								node = ((RegisterAssignment)node).getOperation();
								if (node instanceof Creation) {
									Creation c = (Creation)node;
									c.setContainerValue(evaluated);
								}
							}
						}
					} else {
						BaseNode updated = updateDependentRegisters(containersMap, regOp);
						if (updated != null) {
							op = new RegisterAssignment(reg, updated);
						}
						// Partially known container: the store stays, but the creation is still
						// given what is known so far.
						PrimitiveValue container = evaluator.getContainer(reg);
						if (!(container instanceof UnknownValue)) {
							evaluator.setRegister(reg, container);

							RegisterValue r = evaluator.getCreator(reg);
							if (evaluator.isCreatorEvaluated(r) && evaluatedRegisterIndex.containsKey(r)) {
								// this means the container was partially evaluated so set the creation node for optimization
								int i = evaluatedRegisterIndex.get(r);
								BaseNode node = newOps.get(i);
								if (node != null && node instanceof RegisterAssignment) {
									node = ((RegisterAssignment)node).getOperation();
									if (node instanceof Creation) {
										Creation c = (Creation)node;
										c.setContainerValue(container);
									}
								}
							}
						}
					}

				} else if (!containersMap.isEmpty()) {
					BaseNode updated = updateDependentRegisters(containersMap, regOp);
					if (updated != null) {
						op = new RegisterAssignment(reg, updated);
					}
				}
				// Removed ops (null) and registers with unknown values are never indexed.
				if (op != null && !(evaluated instanceof UnknownValue)) {
					evaluatedRegisterIndex.put(reg, newOps.size());
				}

			} else if (!containersMap.isEmpty()) {
				// Ops outside register assignments may still read tracked containers and are
				// redirected the same way.
				BaseNode updated = updateDependentRegisters(containersMap, op);
				if (updated != null) {
					op = updated;
				}
			}

			if (op != null) {
				newOps.add(op);
			}
		}

		if (modified) {
			Function result = function.cloneSignature();
			for (BaseNode op : newOps) {
				result.add(op);
			}
			functiondef.setFunction(result);
		}
	}

	/**
	 * Follows each dependency back through containersMap and returns a clone of the node with the
	 * replacements, or null when none apply so callers keep the original op. For example, with r1
	 * created, r2 a DUP of r1 and r3 a store into r2, a node reading r3 goes r3 to r2 to r1, stops
	 * at the creation, and reads r1 instead.
	 */
	private BaseNode updateDependentRegisters(Map<RegisterValue, BaseNode> containersMap, BaseNode node) {
		Map<RegisterValue, RegisterValue> regMap = new HashMap<RegisterValue, RegisterValue>();
		for (RegisterValue dependency : node.getDependencies()) {
			// follow the chain of container operations back to the register holding the original container
			BaseNode containerNode = containersMap.get(dependency);
			RegisterValue newDependency = null;
			// Only StackOperation and ArrayAssignment links move the search on; reaching a
			// creation or an untracked register ends it.
			while (containerNode != null) {
				if (containerNode instanceof StackOperation) {
					newDependency = ((StackOperation)containerNode).getArgument();
					containerNode = containersMap.get(newDependency);
				} else if (containerNode instanceof ArrayAssignment) {
					newDependency = ((ArrayAssignment)containerNode).getObject();
					containerNode = containersMap.get(newDependency);
				} else if (containerNode instanceof Creation) {
					containerNode = null;
				}
			}
			// A dependency that maps directly to a creation leaves newDependency null, because it
			// already names the original container.
			if (newDependency != null) {
				regMap.put(dependency, newDependency);
			}
		}
		if (regMap.isEmpty()) {
			return null;
		}
		return node.cloneWithDependencyReplacement(regMap);
	}
}
