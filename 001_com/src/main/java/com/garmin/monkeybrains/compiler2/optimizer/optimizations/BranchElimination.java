package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.JsrReturn;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Phi;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Return;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.ForLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.WhileLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.DeadCodeEvaluator;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ExpressionEvaluator;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Removes branches whose condition register the expression evaluator has bound to a constant
 * boolean. It collapses phi nodes that lose one input, shortens goto chains, and reports
 * unreachable code and infinite loops. It also drops every op the dead code evaluator finds
 * unreachable.
 */
public class BranchElimination implements Optimization {

	/**
	 * Maps the target label of a never-taken branch to the label after the goto that ends the
	 * other arm. When the walk reaches the key label, it jumps straight to the value label.
	 */
	private final Map<Label, Label> mLabelSkipMap = new HashMap<Label, Label>();
	private final Set<RegisterValue> mEliminatedRegisters = new HashSet<RegisterValue>();
	/**
	 * Maps a collapsed two-input phi result to the register that survived. A later ternary whose
	 * test is that phi can then be rebuilt around the surviving register.
	 */
	private final Map<RegisterValue, RegisterValue> mEliminatedPhiNodeRegisters = new HashMap<RegisterValue, RegisterValue>();
	private final Set<RegisterValue> mShortCutDependencySet = new HashSet<RegisterValue>();
	private final Map<RegisterValue, RegisterValue> mTerneryExprDependencyMap = new HashMap<RegisterValue, RegisterValue>();
	private final Set<Label> mForWhileLoopLabels = new HashSet<Label>();
	private final Set<Label> mEliminatedLabels = new HashSet<Label>();
	private StackOperation mLastPhiDependencyPushOp = null;
	private FileInfo mErrorInfo;
	private Namespace mNamespace;

	@Override
	public boolean doOptimization(OptimizerContext context) {
		// Any build type other than PRG counts as an API build. Only those builds process
		// functions in Toybox namespaces.
		boolean isApiBuild = context.getCompilerContext().getBuildType() != Compiler2.BuildType.PRG;
		
		mNamespace = context.getNamespace();
		Set<NamespaceId> namespaces = mNamespace.getNamespaces();
		//cycle through to pick up module and class initializers
		for (NamespaceId id : namespaces) {
			Type value = mNamespace.find(id);
			if ((!isApiBuild && id.startsWith(NamespaceId.TOYBOX)) || ! (value instanceof Moduledef)) {
				continue;
			}
			Moduledef moduledef = (Moduledef)value;
			for (Functiondef functiondef : moduledef.getInitializers()) {
				processFunction(context, functiondef, moduledef);
			}
			if (value instanceof Classdef) {
				Classdef classdef = (Classdef)value;
				if (classdef.hasStatics()) {
					for (Functiondef functiondef : classdef.getStatics().getInitializers()) {
						processFunction(context, functiondef, moduledef);
					}
				}
			}
		}
		
		// This second pass covers member functions, after all initializers have run through the
		// first loop.
		for (NamespaceId id : namespaces) {
			Type type = mNamespace.find(id);
			if ((!isApiBuild && id.startsWith(NamespaceId.TOYBOX)) || ! (type instanceof Moduledef)) {
				continue;
			}
			Moduledef moduledef = (Moduledef)type;
			for (String name : moduledef.getMemberNames()) {
				Valuedef value = moduledef.getMember(name);
				if (value instanceof Functiondef) {
					Functiondef functiondef = (Functiondef)value;
					processFunction(context, functiondef, moduledef);
				}
			}
		}
		return true;
	}

	private void processFunction(OptimizerContext context, Functiondef functiondef, Moduledef moduledef) {
		CompilerContext compilerContext = context.getCompilerContext();
		//get line number info in case there are no meta tags
		Properties props = functiondef.getProperties();
		// The defaults still give errors a location when no FileInfo op comes before them. A
		// non-numeric "@line" makes parseInt throw.
		String file = props.getProperty("@file", "Unknown");
		String line = props.getProperty("@line", "-1");
		mErrorInfo = new FileInfo(file, Integer.parseInt(line));

		boolean isClass = moduledef instanceof Classdef;
		compilerContext.logFunctiondef(functiondef, isClass);
		ExpressionEvaluator evaluator = new ExpressionEvaluator(new QuietCompilerContext(compilerContext));
		DeadCodeEvaluator dcEvaluator = new DeadCodeEvaluator(new QuietCompilerContext(compilerContext));
		Function function = functiondef.getFunction();
		List<BaseNode> ops = function.getOperations();
		List<BaseNode> newOps = new LinkedList<BaseNode>();
		boolean modified = false;
		//create references that pair together ternary expressions and short cut and/or dependent registers
		processPhiNodes(ops);
		//clear state information used throughout for this function to run the optimization
		mLabelSkipMap.clear();
		mEliminatedRegisters.clear();
		mEliminatedPhiNodeRegisters.clear();
		mForWhileLoopLabels.clear();
		// The loop may move pc forward to a label's index. The ops it skips are never copied into
		// newOps.
		for (int pc = 0; pc < ops.size(); pc++) {
			BaseNode op = ops.get(pc);

			evaluator.evaluate(op); // Don't care about the return value. Just want the value penetrator to be updated properly.
			if (op instanceof FileInfo) {
				mErrorInfo = (FileInfo)op;
			} else if (op instanceof RegisterAssignment) {
				RegisterAssignment assignment = (RegisterAssignment)op;
				RegisterValue reg = assignment.getResult();
				BaseNode regOp = assignment.getOperation();
				if (regOp instanceof Phi) {
					Phi phi = (Phi)regOp;
					List<RegisterValue> dependencies = phi.getDependencies();
					RegisterValue reg1;
					RegisterValue reg2;
					if (dependencies.size() == 3) { //this is a ternary expression
						RegisterValue test = dependencies.get(0);
						// The test register belongs to a phi that was already collapsed. The first
						// mapping entry is swapped for the surviving register, and the
						// LinkedHashMap keeps it first.
						if (mEliminatedPhiNodeRegisters.containsKey(test)) {
							//jam the eliminated register in here since phi registers don't have constant folded values
							//if these are eventually replaced by short cut or constant logic, they will not know the origin
							//register that was eliminated without this
							Map<RegisterValue, Label> entries = new LinkedHashMap<RegisterValue, Label>();
							int i = 0;
							for (Map.Entry<RegisterValue, Label> entry : phi.getRegisterToLabelMapping().entrySet()) {
								if (i == 0) {
									entries.put(mEliminatedPhiNodeRegisters.get(test), entry.getValue());
								} else {
									entries.put(entry.getKey(), entry.getValue());
								}
								i++;
							}
							op = new RegisterAssignment(reg, new Phi(entries, phi.getEndLabel()));
							modified = true;
						}
						reg1 = dependencies.get(1);
						reg2 = dependencies.get(2);
					} else {
						reg1 = dependencies.get(0);
						reg2 = dependencies.get(1);
					}
					// One arm's assignment was removed, so the phi reduces to the other arm. That
					// is a constant if the evaluator knows its value, otherwise a copy of the
					// register. The pending push of that register is withdrawn as well.
					if (mEliminatedRegisters.contains(reg1)) {
						PrimitiveValue result = evaluator.getRegister(reg2);
						if (result instanceof UnknownValue) {
							op = new RegisterAssignment(reg, reg2);
							modified = true;
						} else {
							op = new RegisterAssignment(reg, result);
							modified = true;
						}
						removePhiDependencyPush(reg2, newOps);
					} else if (mEliminatedRegisters.contains(reg2)) {
						PrimitiveValue result = evaluator.getRegister(reg1);
						if (result instanceof UnknownValue) {
							op = new RegisterAssignment(reg, reg1);
							modified = true;
						} else {
							op = new RegisterAssignment(reg, result);
							modified = true;
						}
						removePhiDependencyPush(reg1, newOps);
					}
				}
			} else if (op instanceof Branch) {
				Branch branch = (Branch)op;
				Label branchLabel = branch.getLabel();
				int labelPos = ops.indexOf(branchLabel);
				if (isConditionalBranch(branch)) {
					RegisterValue reg = branch.getArg();
					PrimitiveValue value = evaluator.getRegister(reg);
					
					if (value instanceof BooleanValue) {//this is some sort of constant expression. conditional branch can be eliminated
						boolean branchValue = ((BooleanValue)value).getValue();
						boolean branchType = branch.getBranchType() == Branch.BranchType.BT;
						//catch loop constructs here
						if (isLoopBranch(branch, ops)) {
							modified = true;
							if (branchType == branchValue) { //equivalent to a goto
								//replace op with goto since the evaluator updated the bindings enough for the labels
								op = new Branch(Branch.BranchType.GOTO, null, branchLabel);
								if (mForWhileLoopLabels.contains(branchLabel)) {
									addError(context, "Unreachable code detected.");
								} else if (! canEscape(ops, labelPos, pc)) { //catch infinite loops
									addError(context, "Infinite loop has no escape condition.");
								}
							} else {//branch is never taken, remove it
								op = null;
								// When a jump to a loop's end label is never taken, something
								// between the branch and the end label must leave the range, or
								// the loop never ends.
								if (mForWhileLoopLabels.contains(branchLabel) && ! canEscape(ops, pc + 1, labelPos - 1)) { //catch infinite loops
									addError(context, "Infinite loop has no escape condition.");
								}
							}
							//if this is preceded by short cut logic, it is important to check that the dead code
							//evaluator does not eliminate all branches and labels from this short cut, or the
							//boolean values might end up using registers that aren't set anywhere and crash device
						} else if (! context.disableV2Opcodes() && mShortCutDependencySet.contains(reg)) { 
							if (branchType == branchValue) {
								//Replace Branch with Label since the evaluator bound this reg to a boolean
								int index = ops.indexOf(branchLabel);
								op = new Branch(Branch.BranchType.GOTO, null, branchLabel);
								//if running the dead code evaluator would eliminate the label, that means
								//pointless short cut logic dependent on this register will be eliminated.
								//constant folding and dead code elimination will make this little work for
								//the backend
								dcEvaluator.evaluate(op);
								int i;
								for (i = pc; i < index; i++) {
									BaseNode node = ops.get(i);
									if (node instanceof Label && dcEvaluator.evaluate(node)) {
										//there is some code that cannot be eliminated between here and branch label
										break;
									}
								}
								// No live label lies in between, so everything up to the target is
								// dropped. The target label is kept, and the walk resumes after
								// it.
								if (index == i) {//Can cut this one out
									//jump to the label
									recordEliminatedRegisters(ops, pc, index);
									op = branchLabel;
									pc = index;
								} else {//there is some code that cannot be eliminated between here and branch label
									// Registers assigned before the first live label are marked
									// eliminated, but the walk still visits those ops.
									recordEliminatedRegisters(ops, pc, i);
								}
								modified = true;
							} else { // Remove op. Never take branch
								op = null;
								modified = true;
							}
						} else { // Remove everything between here and branch label
							if (branchType == branchValue) { // If true branch
								int index = ops.indexOf(branchLabel);
								recordEliminatedRegisters(ops, pc, index);
								op = branchLabel; // Just replace with the branch label
								pc = index;
								modified = true;
							} else { //if false branch
								//record label skip mappings
								BaseNode endGoto = getBranchEndOp(branch, ops);
								if (endGoto instanceof Branch) {
									Label postBranchLabel = ((Branch)endGoto).getLabel();
									mLabelSkipMap.put(branchLabel, postBranchLabel);
									recordEliminatedRegisters(ops, ops.indexOf(branchLabel), ops.indexOf(postBranchLabel));
									op = null; //it is safe to remove this
									modified = true;
								}
							}
						}
					} else {
						//any code that isn't being removed needs to be cleaned up elsewhere
						//follow branch protection
						while (labelPos > 0) {
							for (int i = labelPos; i < ops.size(); i++) {
								BaseNode node = ops.get(i);
								if (node instanceof Branch) {
									labelPos = -1;
									Branch b = (Branch)node;
									if (isGotoBranch(b)) {
										Label label = b.getLabel();
										labelPos = ops.indexOf(label);
										op = new Branch(branch.getBranchType(), branch.getArg(), label);
										modified = true;
									}
									break;
								} else if (node instanceof Label) {
									//Some jumps jump to the end of the area instead of the ops after it.
									//Check for this case for safety
									if (i == ops.size() - 1) {
										labelPos = -1;
										break;
									} else {
										continue;
									}
								} else if (node instanceof FileInfo) {
									continue;
								} else {
									labelPos = -1;
									break;
								}
							}
						}
					}
				} else if (labelPos < pc) {//this is a jump back so something is being used again
					//catch infinite loops
					if (! canEscape(ops, labelPos, pc)) {
						addError(context, "Infinite loop has no escape condition.");
					}
					//otherwise this is a bail on evaluation. Do not mess it with
				} else if (labelPos == pc + 1) {//this is unnecessary
					op = null;
					modified = true;
				} else if (isGotoBranch(branch)) {
					//follow goto protection
					while (labelPos > 0) {
						for (int i = labelPos; i < ops.size(); i++) {
							BaseNode node = ops.get(i);
							if (node instanceof Branch) {
								labelPos = -1;
								Branch b = (Branch)node;
								if (isGotoBranch(b)) {
									Label label = b.getLabel();
									labelPos = ops.indexOf(label);
									if (labelPos == pc + 1) {//this goto now lands immediately after. Kill it
										labelPos = -1;
										op = null;
										modified = true;
										break;
									}
									op = new Branch(Branch.BranchType.GOTO, null, label);
									modified = true;
								}
								break;
							} else if (node instanceof Return) {
								labelPos = -1;
								Return r = (Return)node;
								op = new Return(r.getReturnValue());
								modified = true;
								break;
							} else if (node instanceof Label) {
								//Some jumps jump to the end of the area instead of the ops after it.
								//Check for this case for safety
								if (i == ops.size() - 1) {
									labelPos = -1;
									op = new Return(null);
									modified = true;
									break;
								} else {
									continue;
								}
							} else if (node instanceof FileInfo) {
								continue;
							} else {
								labelPos = -1;
								break;
							}
						}
					}
				} else if (isJsrBranch(branch)) {
					for (int i = labelPos; i < ops.size(); i++) {
						BaseNode node = ops.get(i);
						if (node instanceof JsrReturn) {
							op = null;
							modified = true;
							break;
						} else if (node instanceof Label || node instanceof FileInfo) {
							continue;
						} else {
							break;
						}
					}
				}
			} else if (op instanceof Label) {
				if (pc + 1 < ops.size()) {
					BaseNode nextOp = ops.get(pc + 1);
					if (nextOp instanceof ExceptionInfo) {
						dcEvaluator.evaluate(nextOp); //mark the evaluators final status of the branch
						//if the try end branch is going to be removed - remmove all the exception information
						//before running the dead code elimination evaluator, otherwise labels in the
						//exception info will not be processed
					}
				}
				dcEvaluator.evaluate(op); //mark the evaluator's final status of the label
				// The key label is emitted directly without the dead code check, but only if it
				// differs from the mapped label. The mapped label then goes through the normal
				// check.
				if (mLabelSkipMap.containsKey(op)) {
					//this label should have been cut out, jump to the following label
					Label moveTo = mLabelSkipMap.get(op);
					pc = ops.indexOf(moveTo);
					if (! op.equals(moveTo)) {
						//if the label is the same as label we keep, then no modification has happened
						newOps.add(op);
					}
					op = moveTo;
					modified = true;
				}
			} else if (op instanceof StackOperation) {
				StackOperation stackOp = (StackOperation)op;
				StackOperation.Operation operation = stackOp.getOperation();
				if (operation == StackOperation.Operation.PUSH) {
					RegisterValue reg = stackOp.getArgument();
					// The two arms of a ternary map to each other. If the other arm was
					// eliminated, this push is dropped. Otherwise a push of the other arm is held
					// so the phi step can withdraw it.
					if (mTerneryExprDependencyMap.containsKey(reg)) { //handle ternary expression dependencies 
						RegisterValue depReg = mTerneryExprDependencyMap.get(reg);
						if (mEliminatedRegisters.contains(depReg)) {
							//dependency register was eliminated, remove this push
							op = null;
						} else {
							//dependency register was not eliminated, point to it with the last dependency push
							//and hold off in case the dependency phi node is also eliminated
							mLastPhiDependencyPushOp = new StackOperation(StackOperation.Operation.PUSH, depReg);
						}
					} else if (mShortCutDependencySet.contains(reg)) { //there is a short cut and/or dependency coming
						//hold on to this in case the body of the and/or gets eliminated - this prevents and/or
						//from having a register without any assignment code in the event that all the dependent
						//registers were eliminated during cleanup logic
						mLastPhiDependencyPushOp = stackOp;
					}
				}
			} else if (op instanceof ForLoopInfo) {
				ForLoopInfo info = (ForLoopInfo)op;
				mForWhileLoopLabels.add(info.getEndLabel());
			} else if (op instanceof WhileLoopInfo) {
				WhileLoopInfo info = (WhileLoopInfo)op;
				mForWhileLoopLabels.add(info.getEndLabel());
			}
			
			// Every op still present goes through the dead code evaluator. Unreachable ops are
			// dropped, their registers are recorded, and dropped labels are kept for the exception
			// info rewrite below.
			if (op != null) {
				//do the dead code elimination check here
				if (dcEvaluator.evaluate(op)) {
					newOps.add(op);
				} else {
					modified = true;
					recordEliminatedRegisters(ops, pc, pc + 1);
					if (op instanceof Label) {
						mEliminatedLabels.add((Label)op);
					}
				}
			}
		}
		// The function is replaced only when something changed. The new body is built on a copy of
		// the signature.
		if (modified) {
			//There shouldn't be many, if any, extra references, but just in case, go ahead and clone
			Function result = function.cloneSignature();
			for (BaseNode op : newOps) {
				if (op instanceof ExceptionInfo) {
					ExceptionInfo exceptionInfo = (ExceptionInfo)op;
					Label tryEndLabel = exceptionInfo.getTryEndLabel();
					// A try range whose end label was dropped is rewritten to end at its catch
					// label.
					if (mEliminatedLabels.contains(tryEndLabel)) {
						//the tryEndLabel has been remmoved, so remove references to it
						op = exceptionInfo.cloneWithLabelReplacement(tryEndLabel, exceptionInfo.getCatchLabel());
					}
				}
				result.add(op);
			}
			functiondef.setFunction(result);
		}
	}

	private void addError(OptimizerContext context, String error) {
		context.getCompilerContext().addError(mErrorInfo, error);
	}

	/**
	 * Returns true if the range [start, end) contains a Return, or a branch whose target lies
	 * outside [start, end]. For example, with a loop label at 10 and a back jump at 20, a branch
	 * to 25 escapes but a branch to 15 does not. A target label that is not found has index -1,
	 * which counts as outside when start is 0 or more.
	 */
	private boolean canEscape(List<BaseNode> ops, int start, int end) {
		for (int i = start; i < end; i++) {
			BaseNode node = ops.get(i);
			if (node instanceof Branch) {
				Branch branch = (Branch)node;
				int jumpIndex = ops.indexOf(branch.getLabel());
				if (jumpIndex < start || jumpIndex > end) {
					return true;
				}
			} else if (node instanceof Return) {
				return true;
			}
		}
		return false;
	}

	private boolean isConditionalBranch(Branch branch) {
		switch (branch.getBranchType()) {
		case BT:
		case BF:
			return true;
		default:
			return false;
		}
	}

	private boolean isGotoBranch(Branch branch) {
		switch (branch.getBranchType()) {
		case GOTO:
			return true;
		default:
			return false;
		}
	}

	private boolean isJsrBranch(Branch branch) {
		switch (branch.getBranchType()) {
		case JSR:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A loop branch either jumps backward or jumps to a for/while end label seen so far.
	 */
	private boolean isLoopBranch(Branch branch, List<BaseNode> ops) {
		Label jumpLabel = branch.getLabel();
		int nodeIndex = ops.indexOf(branch);
		int labelIndex = ops.indexOf(jumpLabel);
		if (labelIndex < nodeIndex) {//Jump back means this is a loop
			return true;
		}
		//a jump to the end label of a for or while loop is also a loop branch
		return mForWhileLoopLabels.contains(jumpLabel);
	}

	/**
	 * Returns the op just before the target label, or null when the label is not in ops.
	 */
	private BaseNode getBranchEndOp(Branch branch, List<BaseNode> ops) {
		Label branchLabel = branch.getLabel();
		int labelPos = ops.indexOf(branchLabel);
		if (labelPos >= 0) {
			BaseNode preLabel = ops.get(labelPos - 1);
			return preLabel;
		}
		return null;
	}

	/**
	 * Covers the range [from, to), with the end excluded. Each assigned register is marked
	 * eliminated. A two-input phi with exactly one eliminated input maps its result to the other
	 * input. If both inputs were eliminated, it inherits any mapping of the first input. For
	 * example, a phi r9 over r3 and r4, with r3 eliminated, maps r9 to r4.
	 */
	private void recordEliminatedRegisters(List<BaseNode> ops, int from, int to) {
		for (int i = from; i < to; i++) {
			BaseNode node = ops.get(i);
			if (node instanceof RegisterAssignment) {
				RegisterAssignment assignment = (RegisterAssignment)node;
				RegisterValue result = assignment.getResult();
				mEliminatedRegisters.add(result);
				
				BaseNode regOp = assignment.getOperation();
				if (regOp instanceof Phi) {
					Phi phi = (Phi)regOp;
					List<RegisterValue> dependencies = phi.getDependencies();
					if (dependencies.size() == 2) {
						RegisterValue reg1 = dependencies.get(0);
						RegisterValue reg2 = dependencies.get(1);
						boolean eliminatedReg1 = mEliminatedRegisters.contains(reg1);
						boolean eliminatedReg2 = mEliminatedRegisters.contains(reg2);
						if (eliminatedReg1 && eliminatedReg2) {
							if (mEliminatedPhiNodeRegisters.containsKey(reg1)) {
								mEliminatedPhiNodeRegisters.put(result, mEliminatedPhiNodeRegisters.get(reg1));
							}
						} else if (eliminatedReg1) {
							mEliminatedPhiNodeRegisters.put(result, reg2);
						} else if (eliminatedReg2) {
							mEliminatedPhiNodeRegisters.put(result, reg1);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the single held push is removed, and only when it pushes the given register.
	 */
	private void removePhiDependencyPush(RegisterValue lastDependencyReg, List<BaseNode> newOps) {
		if (mLastPhiDependencyPushOp != null && mLastPhiDependencyPushOp.getArgument().equals(lastDependencyReg)) {
			int pushPos = newOps.indexOf(mLastPhiDependencyPushOp);
			if (pushPos != -1) { //might not be present if the branch for this short cut was eliminated before the Phi node was hit
				newOps.remove(pushPos);
			}
		}
	}

	/**
	 * Three-input phis are ternaries, and their arms are linked both ways. Phis with any other
	 * number of inputs are short cut and/or, and their first two operands go into the set. Every
	 * phi is assumed to have at least two inputs.
	 */
	private void processPhiNodes(List<BaseNode> nodes) {
		mTerneryExprDependencyMap.clear();
		mShortCutDependencySet.clear();
		for (BaseNode node : nodes) {
			if (node instanceof RegisterAssignment) {
				BaseNode op = ((RegisterAssignment)node).getOperation();
				if (op instanceof Phi) {
					Phi phi = (Phi)op;
					List<RegisterValue> dependencies = phi.getDependencies();
					if (dependencies.size() == 3) { //this is a ternary expression
						RegisterValue reg1 = dependencies.get(1);
						RegisterValue reg2 = dependencies.get(2);
						mTerneryExprDependencyMap.put(reg1, reg2);
						mTerneryExprDependencyMap.put(reg2, reg1);
					} else {
						RegisterValue reg1 = dependencies.get(0);
						RegisterValue reg2 = dependencies.get(1);
						mShortCutDependencySet.add(reg1);
						mShortCutDependencySet.add(reg2);
					}
				}
			}
		}
	}

}
