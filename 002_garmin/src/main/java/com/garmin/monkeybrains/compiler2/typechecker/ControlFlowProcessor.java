/*
 * Builds a graph of control-flow blocks while the type checker walks a method's IR in program
 * order, so that type narrowings from conditional branches and has-checks can be looked up at any
 * later point. Each label, branch, return, throw, try and loop event moves mCurrentBlock to a new
 * or label-mapped block and links it to the blocks that precede it as parents; code right after an
 * unconditional jump continues in an unreachable block. Variable types and module inclusions are
 * stored per block, and queries walk parent chains, merging what every reachable path contributes.
 * Has-checks on members of mParent are tracked by result register through not, and/or and phi,
 * then applied when a branch consumes that register. Events must arrive in program order, because
 * a backward jump is recognized by its label having been seen already.
 */
package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.ForLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.WhileLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.types.UninitializedType;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ControlFlowProcessor
{
  /**
   * UNREACHABLE_RETURN is sticky because ControlFlowBlock.setReachable refuses to change it, while
   * UNREACHABLE_TYPES can become reachable again through a reachable predecessor at a label or
   * through a matching else label.
   */
  public enum ReachableType
  {
    REACHABLE,//Can reach. Everything's good and fine.
    UNREACHABLE_TYPES,//Cannot reach block, because of type checks/hass.
    UNREACHABLE_RETURN//Cannot reach block, because code followed a return or throw.
  }

  /**
   * A node in the flow graph: the type facts that hold on entry along one path, plus links to the
   * blocks that can precede it. A block without an entry for a variable defers to its parents, so
   * earlier facts keep applying until some block overrides them.
   */
  private class ControlFlowBlock
  {
    private final List<ControlFlowBlock> mParents;
    /**
     * A null value is stored on purpose: getAssignments then treats the variable as unknown here
     * and reads the parents instead.
     */
    private final HashMap<SubstitutionVariable, Type> mAssignments;
    private final HashMap<NamespaceId, Type> mMemberInitAssignments;//Like assignments, but we don't remove/modify them.
    private final HashMap<SubstitutionVariable, Type> mNextMemberAssignments;//Assignments to be ported over to mAssignments when member assignments are cleared
    /**
     * Namespace prefixes that a module has-check established for this block; see hasId.
     */
    private final Set<NamespaceId> mHasIncludedIds;
    private RegisterValue mRegister;//The branch register this block was created for.
    private ReachableType mReachableType;
    /**
     * Set by the first unreachable-code report for this block, so each block yields at most one
     * such error.
     */
    private boolean mHasErrored;
    /**
     * Label of a conditional branch skipped in dead code; reaching it may revive an
     * UNREACHABLE_TYPES block, see processElseLabel.
     */
    private Label mElseLabel;

    public ControlFlowBlock()
    {
      mParents = new ArrayList<>();
      mAssignments = new HashMap<>();
      mMemberInitAssignments = new HashMap<>();
      mNextMemberAssignments = new HashMap<>();
      mHasIncludedIds = new HashSet<>();
      mRegister = null;
      mReachableType = ReachableType.REACHABLE;
      mHasErrored = false;
      mElseLabel = null;
    }

    public List<ControlFlowBlock> getParents() { return mParents; }
    /**
     * Null parents are ignored and return false, so callers may pass mCurrentBlock unchecked.
     */
    public boolean addParent(ControlFlowBlock parent) { return (parent != null) ? mParents.add(parent) : false; }
    public void clearParents() { mParents.clear(); }

    /**
     * Drops narrowing facts and the register link but keeps parents and the init-assignment
     * record, so the block stays in the graph and init queries still see earlier member writes.
     */
    public void clear() {
      mHasIncludedIds.clear();
      mAssignments.clear();
      mRegister = null;
    }

    /**
     * In an initialize method, member writes are also copied to mMemberInitAssignments, which
     * neither clearMemberAssignments nor clear touches.
     */
    public void addAssignment(SubstitutionVariable var, Type type) {
      mAssignments.put(var, type);
      if (mIsInit && var.isMember()) {
        mMemberInitAssignments.put(var.getId(), type);
      }
    }
    public void addIncludedId(NamespaceId id) { mHasIncludedIds.add(id); }
    public boolean hasNonNullAssignment(SubstitutionVariable var) {
      return mAssignments.containsKey(var) && mAssignments.get(var) != null;
    }
    public boolean hasAssignment(SubstitutionVariable var) {
      return mAssignments.containsKey(var);
    }
    public Type getAssignment(SubstitutionVariable var) { return mAssignments.get(var); }
    public Set<SubstitutionVariable> getAssignmentVariables() { return mAssignments.keySet(); }
    /**
     * True when id starts with any included id, so ids nested below an included one also match.
     */
    public boolean hasId(NamespaceId id) {
      for(NamespaceId includedId : mHasIncludedIds) {
        if(id.startsWith(includedId)) {
          return true;
        }
      }
      return false;
    }
    public void clearIncludedIds() { mHasIncludedIds.clear(); }

    public void addNextMemberAssignment(SubstitutionVariable var, Type type) { mNextMemberAssignments.put(var, type); }

    public boolean hasMemberInitAssignment(NamespaceId member) {
      return mMemberInitAssignments.containsKey(member);
    }
    public Type getMemberInitAssignment(NamespaceId id) {
      return mMemberInitAssignments.get(id);
    }

    /**
     * Removes member facts after something may have changed members: every member variable, or for
     * a toybox invoke only members that are toybox variables. Pending next-member assignments are
     * moved in afterwards, so a value queued before the clear survives it; a later clear then
     * removes it like any other member fact.
     */
    public void clearMemberAssignments(boolean isToyboxInvoke) {
      mAssignments.entrySet().removeIf(e -> {
        SubstitutionVariable key = e.getKey();
        return key.isMember() && (!isToyboxInvoke || key.isToyboxVar());
      });
      if (!mNextMemberAssignments.isEmpty()) {
        mAssignments.putAll(mNextMemberAssignments);
        mNextMemberAssignments.clear();
      }
    }

    public void setRegister(RegisterValue register) { mRegister = register; }
    public RegisterValue getRegister() { return mRegister; }

    /**
     * UNREACHABLE_RETURN is final: code after a return, throw or jump cannot be revived by later
     * type facts or merges.
     */
    public void setReachable(ReachableType reachableType) {
      if (mReachableType != ReachableType.UNREACHABLE_RETURN) { //Cannot set something to return to be reachable.
        mReachableType = reachableType;
      }
    }
    /**
     * Only a block skipped for type reasons remembers a label, and only the first one, so a later
     * BF in the same dead region cannot overwrite it.
     */
    public void setElseLabel(Label label) {
      if(mReachableType == ReachableType.UNREACHABLE_TYPES && mElseLabel == null) { //If already has an else-case, don't replace it.
        mElseLabel = label;//This is either setting an else-case or a true case.
      }
    }
    /**
     * Called when the walk reaches a label with no mapped block. If it is the remembered label, a
     * name ending in "_else_false" revives the block; any other name just drops the label and
     * leaves the block unreachable.
     */
    public void processElseLabel(Label label) {
      if(mReachableType == ReachableType.UNREACHABLE_TYPES && label.equals(mElseLabel)) {
        if(label.getName().endsWith("_else_false")) { //If it ends with "_else_false", then this was a true-case, and should be processed.
          mReachableType = ReachableType.REACHABLE;
        } else { //Else, it's not a false case.
          mElseLabel = null;
        }
      }
    }

    public boolean isReachable() { return mReachableType == ReachableType.REACHABLE; }
    /**
     * Returns true only on the first call for an unreachable block, so the caller emits one error
     * per dead block; a reachable block always returns false.
     */
    public boolean addUnreachableError() {
      if(!isReachable()) {
        boolean hasErrored = !mHasErrored;
        mHasErrored = true;
        return hasErrored;
      }
      return false;
    }
  }

  /**
   * Register payload for has-checks on members of mParent: the member symbols checked, and a
   * negation flag that selects which successor of a branch on that register receives them (see
   * initializeHasCheckedVars).
   */
  private class SelfHasCheck
  {
    private final List<SymbolValue> mSymbol;
    private final boolean mIsNegated;//Whether the has-check was a not-has-check. This is essentially done to use a negated if-case.

    public SelfHasCheck(List<SymbolValue> symbols, boolean invert) {
      mSymbol = symbols;
      mIsNegated = invert;
    }

    public List<SymbolValue> getSymbols() { return mSymbol; }
    public boolean isNegated() { return mIsNegated; }
  }

  /**
   * Module whose members are tracked by has-checks; its id prefixes the NamespaceId built for each
   * checked member.
   */
  private final Moduledef mParent;
  private final boolean mIsInit; //Whether this is an initialize method; member assignments are then also recorded as init assignments.
  private final HashMap<Label, ControlFlowBlock> mLabelToBlockMap;//This is how the program gets around everything when handling GOTO's, BT's, and BF's.
  private final ArrayList<Label> mAddedLabels;//Labels already processed; a jump to one of these is a backward jump.

  /**
   * Stacks of enclosing constructs, pushed when entered while reachable and popped when their end
   * label is processed; only the top is compared, so constructs must close in nesting order.
   */
  private final Stack<ForLoopInfo> mForLoopInfo;
  private final Stack<WhileLoopInfo> mWhileLoopInfo;
  private final Stack<ExceptionInfo> mExceptionInfo;

  private final Map<RegisterValue, SelfHasCheck> mSelfHasChecks;//Registers holding the result of a has-check on members of the parent module.

  private ControlFlowBlock mCurrentBlock;//Keeps track of the block that we parse through.
  private ControlFlowBlock mBlockFollowingGoto;//Block to resume with after a backward goto, restored at the end of a while loop.

  /**
   * Block that issued the most recent forward JSR into a finally. Any goto, return or throw resets
   * it to a fresh unreachable block, so only a goto to mPostFinallyLabel directly following the
   * JSR records a live block.
   */
  private ControlFlowBlock mParentFinallyBlock;
  private Label mPostFinallyLabel;//After hitting a finally block, that'll go back to the PostFinallyLabel.

  private Set<ControlFlowBlock> mPostFinallyParentBlocks;//This exists so the parsing can redirect after finally blocks are done doing their thing.

  private final Set<RegisterValue> mPhiDependencies;//Registers used as phi dependencies; blocks tied to them get their substitutions cleared.

  /**
   * Starts from one reachable, parentless block; queries that climb up to it fall back to
   * uninitialized or declared member types.
   */
  public ControlFlowProcessor(Moduledef parent, boolean isInit)
  {
    mParent = parent;

    mIsInit = isInit;

    mLabelToBlockMap = new HashMap<>();
    mAddedLabels = new ArrayList<>();

    mForLoopInfo = new Stack<>();
    mWhileLoopInfo = new Stack<>();
    mExceptionInfo = new Stack<>();

    mSelfHasChecks = new HashMap<>();

    mCurrentBlock = new ControlFlowBlock();
    mBlockFollowingGoto = null;

    mParentFinallyBlock = null;
    mPostFinallyLabel = null;

    mPostFinallyParentBlocks = new HashSet<>();

    mPhiDependencies = new HashSet<>();
  }

  /**
   * Null-safe; an unreachable current block reports false, which turns most recording methods
   * below into no-ops.
   */
  public boolean isReachable() { return mCurrentBlock != null && mCurrentBlock.isReachable(); }
  public boolean addReachableError() { return mCurrentBlock != null && mCurrentBlock.addUnreachableError(); }

  /**
   * Handles arriving at a label. First it closes any for, while or try construct ending here.
   * Then, if the label has a block because some branch or try targeted it, the current block
   * becomes one of its parents, may revive it, and the walk continues in it. A label nobody jumped
   * to keeps the current block and only gives it a chance to revive via its else label.
   */
  public void processLabel(Label label)
  {
    // Recorded first so that a later goto or JSR to this label counts as a backward jump.
    mAddedLabels.add(label);

    if (!mForLoopInfo.isEmpty() && mForLoopInfo.peek().getEndLabel().equals(label)) {
      mForLoopInfo.pop();
    }

    if (!mWhileLoopInfo.isEmpty() && mWhileLoopInfo.peek().getEndLabel().equals(label)) {
      mWhileLoopInfo.pop();
      // Leaving a while loop resumes in the block saved by the backward goto at the loop bottom,
      // which has the loop body as its parent.
      mCurrentBlock = mBlockFollowingGoto;
    }

    if (!mExceptionInfo.isEmpty()) {
      Label finallyLabel = mExceptionInfo.peek().getFinallyLabel();
      String finallyLabelName = finallyLabel.getName();
      // Derives the try's end label by replacing the last seven characters of the finally label; a
      // finally label named "t_finally" gives "t_end".
      String endLabelName = finallyLabelName.substring(0, finallyLabelName.length() - 7) + "end";
      Label endLabel = new Label(endLabelName);
      if(label.equals(endLabel)) {
        ControlFlowBlock finallyBlock = getBlockForLabel(finallyLabel);
        // The finally block's parents are replaced with the blocks that did a JSR and then jumped
        // to the end label, so code after the try sees only those paths.
        finallyBlock.clearParents();
        for(ControlFlowBlock b : mPostFinallyParentBlocks) {
          finallyBlock.addParent(b);
        }

        // No live path leaves through the finally block, so the end label loses its block and
        // reaches processElseLabel below instead.
        if(mPostFinallyParentBlocks.isEmpty()) {
          mLabelToBlockMap.remove(endLabel);
        } else {
          // Otherwise a fresh block takes the end label with the finally block as parent, so the
          // lookup below moves into it.
          ControlFlowBlock postFinally = getNewBlock();
          postFinally.addParent(finallyBlock);

          mLabelToBlockMap.put(mExceptionInfo.peek().getFinallyLabel(), finallyBlock);
          mLabelToBlockMap.put(endLabel, postFinally);
        }

        mExceptionInfo.pop();
        mPostFinallyParentBlocks.clear();
      }
    }

    if(mLabelToBlockMap.containsKey(label)) {
      ControlFlowBlock block = getBlockForLabel(label);
      if(mCurrentBlock != null) {
        mCurrentBlock.clearIncludedIds();
      }

      Set<SubstitutionVariable> blockVars = block.getAssignmentVariables();
      // A variable the current block holds as null (unknown) cancels the same variable's narrowing
      // in the target, because the joined path no longer guarantees it.
      if(!blockVars.isEmpty() && !mCurrentBlock.getAssignmentVariables().isEmpty()) {
        for(SubstitutionVariable var : blockVars) {
          if(mCurrentBlock.hasAssignment(var)) {
            Type curType = mCurrentBlock.getAssignment(var);
            if(curType == null) {//Cancel substitutions when a parent reached an unknown path
              block.mAssignments.remove(var);
            }
          }
        }
      }

      // A reachable predecessor revives a block marked UNREACHABLE_TYPES; UNREACHABLE_RETURN stays
      // as it is.
      if(!block.isReachable() && mCurrentBlock.isReachable()) {
        block.setReachable(ReachableType.REACHABLE);
      }

      // Linked even when unreachable; the type queries skip unreachable parents, so such a link
      // adds no types.
      block.addParent(mCurrentBlock);
      mCurrentBlock = block;
    } else {
      mCurrentBlock.processElseLabel(label);
    }
  }

  /**
   * After the throw, mParentFinallyBlock is an unreachable placeholder, so a goto to a pending
   * post-finally label contributes nothing usable.
   */
  public void processThrow() {
    if(isReachable()) {
      mCurrentBlock = getNewUnreachableBlock();//Code after a throw is unreachable.
    }
    mPostFinallyLabel = null;
    mParentFinallyBlock = getNewUnreachableBlock();
  }

  /**
   * On a dead path the blocks collected for the finally exit are dropped, so at the end label the
   * finally gets no parents from them and the post-finally block is not created.
   */
  public void processJsrReturn() {
    if(!isReachable()) {//Drop the collected finally parents.
      mPostFinallyParentBlocks.clear();
    }
    processReturn();
  }

  public void processReturn() {
    if(mCurrentBlock.isReachable()) {
      mCurrentBlock = getNewUnreachableBlock();
    }
    mPostFinallyLabel = null;
    mParentFinallyBlock = getNewUnreachableBlock();
  }

  /**
   * Both the try body and the catch handler get the current block as parent, since an exception
   * may leave the try at any point. The finally label gets its block up front, so later JSRs and
   * the end-label handling in processLabel find the same block.
   */
  public void processTry(ExceptionInfo node) {
    if(isReachable() && !node.getTryEndLabel().equals(node.getCatchLabel())) { //Skip empty try blocks.
      mExceptionInfo.push(node);
      ControlFlowBlock tryBlock = getBlockForLabel(node.getTryLabel());
      tryBlock.addParent(mCurrentBlock);

      ControlFlowBlock catchBlock = getBlockForLabel(node.getCatchLabel());
      catchBlock.addParent(mCurrentBlock);

      mCurrentBlock = tryBlock;
      getBlockForLabel(node.getFinallyLabel());
    }
  }

  /**
   * Only reachable loops are stacked; processLabel pops them when their end label appears.
   */
  public void processForLoop(ForLoopInfo node)
  {
    if (isReachable()) {
      mForLoopInfo.push(node);
    }
  }

  public void processWhileLoop(WhileLoopInfo node)
  {
    if (isReachable()) {
      mWhileLoopInfo.push(node);
    }
  }

  /**
   * subs are the narrowings implied by the condition register; only BT and BF use them.
   */
  public void processBranch(Branch node, List<Substitution> subs)
  {
    switch(node.getBranchType()) {
      case BT:
        processConditionalBranch(node, subs, true);
        break;

      case BF:
        processConditionalBranch(node, subs, false);
        break;

      case GOTO:
        processGoto(node.getLabel());
        break;

      case JSR:
        processJsr(node.getLabel());
        break;

      default:
        throw new CompilerException("Unhandled branch type " + node.getBranchType());
    }
  }

  /**
   * A CANHAZPLZ whose left operand is typed as mParent and whose right operand is a symbol naming
   * one of its members starts a non-negated check on the result register; OR and AND combine
   * existing checks. left is cast to RegisterValue, so it must be a register with an entry in
   * references.
   */
  public void processInfixOperation(RegisterValue result, InfixOperation.OperationType type, PrimitiveValue left, PrimitiveValue right, Map<RegisterValue, Type> references, PrimitiveValue rightValue)
  {
    Type leftType = references.get((RegisterValue) left);
    if(type == InfixOperation.OperationType.CANHAZPLZ && leftType.getId().equals(mParent.getId())) {//Right refers to a symbol
      if(rightValue instanceof SymbolValue) {
        SymbolValue symbol = (SymbolValue) rightValue;

        if(mParent.getMember(symbol.getName()) != null) {//Only members of the parent module are tracked
          mSelfHasChecks.put(result, new SelfHasCheck(Arrays.asList(symbol), false));
        }
      }
    } else if(type == InfixOperation.OperationType.OR) {
      createInfixHasCheck(result, left, right, false);
    } else if(type == InfixOperation.OperationType.AND) {
      createInfixHasCheck(result, left, right, true);
    }
  }

  /**
   * Lets a phi result carry its dependency's has-check, so a branch on the phi still applies it.
   */
  public void processPhi(RegisterValue result, RegisterValue dependency) {
    if(mSelfHasChecks.containsKey(dependency)) {
      mSelfHasChecks.put(result, mSelfHasChecks.get(dependency));
    }
  }

  /**
   * Logical not flips the negation flag and keeps the symbol list.
   */
  public void processNot(RegisterValue result, PrimitiveValue arg) {
    SelfHasCheck hasCheck = mSelfHasChecks.get(arg);
    if(hasCheck != null) {
      mSelfHasChecks.put(result, new SelfHasCheck(hasCheck.getSymbols(), !hasCheck.isNegated()));
    }
  }

  /**
   * Returns whether the fact was stored; nothing is recorded in dead code.
   */
  public boolean addAssignment(SubstitutionVariable var, Type type) {
    if (isReachable()) {
      mCurrentBlock.addAssignment(var, type);
      return true;
    }
    return false;
  }

  /**
   * Every type the variable may have here, merged over all reachable paths; empty in unreachable
   * code.
   */
  public ArrayList<Type> getAssignments(SubstitutionVariable var) {
    if(isReachable()) {
      return getAssignments(mCurrentBlock, var, new ArrayList<ControlFlowBlock>());
    } else {
      return new ArrayList<>();
    }
  }

  public Boolean includedInHasCheck(NamespaceId id) {
    if(isReachable()) {
      return includedInHasCheck(mCurrentBlock, id, new ArrayList<ControlFlowBlock>());
    } else {
      return false;
    }
  }

  /**
   * Queues a member type on the current block that is applied by the next clearMembers, see
   * clearMemberAssignments.
   */
  public void addNextMemberAssignment(SubstitutionVariable var, Type type) {
    if(isReachable()) {
      mCurrentBlock.addNextMemberAssignment(var, type);
    }
  }

  /**
   * Types a member was given by writes in an initialize method along the paths reaching here;
   * UninitializedType appears when some path reaches a parentless block without a write.
   */
  public ArrayList<Type> getInitAssignmentsForMember(NamespaceId id) {
    if (isReachable()) {
      return getInitAssignmentsForMember(mCurrentBlock, id, new ArrayList<>());
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Walks up from cur: a block that wrote the member ends that path with its type, a PolyType
   * split into its members; otherwise the reachable parents are searched. processedBlocks is
   * shared by the whole walk, so a block reached twice or through a loop is read once. Example: a
   * member written as Number in one branch but not the other gives [Number, UninitializedType] at
   * the join, the second path climbing to the parentless entry.
   */
  private ArrayList<Type> getInitAssignmentsForMember(ControlFlowBlock cur, NamespaceId member, List<ControlFlowBlock> processedBlocks) {
    ArrayList<Type> result = new ArrayList<>();
    processedBlocks.add(cur);

    if(!cur.isReachable()) {
      return result;
    }

    if(cur.hasMemberInitAssignment(member)) {
      Type assignment = cur.getMemberInitAssignment(member);
      if(assignment instanceof PolyType) {
        for(Type type : TypeUtils.getTypeList(assignment)) {
          if(!result.contains(type)) {
            result.add(type);
          }
        }
      } else {
        result.add(assignment);
      }
    } else {
      // A parentless block with no write ends this path with UninitializedType.
      if(cur.getParents().size() == 0) {
        result.add(new UninitializedType());
        return result;
      }

      for(ControlFlowBlock parent : cur.getParents()) {
        if(!processedBlocks.contains(parent)) {
          if(parent.isReachable()) {
            ArrayList<Type> assignments = getInitAssignmentsForMember(parent, member, processedBlocks);
            for(Type type : assignments) {
              if(!result.contains(type)) {
                result.add(type);
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Clears member facts on the current block and every ancestor, breadth-first, each block once,
   * so later queries find no member narrowing from before this point.
   */
  public void clearMembers(boolean isToyboxInvoke) {
    if (isReachable()) {
      //Clear member assignments in the current block and all of its ancestors.

      List<ControlFlowBlock> parents = new ArrayList<>();
      parents.addAll(mCurrentBlock.getParents());

      mCurrentBlock.clearMemberAssignments(isToyboxInvoke);

      Set<ControlFlowBlock> processedBlocks = new HashSet<>();
      processedBlocks.add(mCurrentBlock);
      while (!parents.isEmpty()) {
        ControlFlowBlock parent = parents.remove(0);
        if (!processedBlocks.contains(parent)) {
          parent.clearMemberAssignments(isToyboxInvoke);
          parents.addAll(parent.getParents());
          processedBlocks.add(parent);
        }
      }
    }
  }

  /**
   * On a back edge (label already seen) the current block becomes the parent of a new block kept
   * in mBlockFollowingGoto for processLabel to resume at the while end, and code right after the
   * goto is dead. A forward jump links the current block into the target and marks it reachable.
   * In both cases the post-finally state is reset afterwards.
   */
  private void processGoto(Label label) {
    if(isReachable()) {
      if(mAddedLabels.contains(label)) { // Backward jump
        ControlFlowBlock block = getNewBlock();
        if(mCurrentBlock != null) {
          mCurrentBlock.clearIncludedIds();
        }

        block.addParent(mCurrentBlock);
        // Assigned after getNewBlock, which itself resets mBlockFollowingGoto to an unreachable
        // block.
        mBlockFollowingGoto = block;
        mCurrentBlock = getNewUnreachableBlock();

        // For a for loop's back edge to its test label, once the end label already has a block,
        // the walk continues in the new block rather than dead code; processLabel does not restore
        // mBlockFollowingGoto at a for loop's end.
        if (!mForLoopInfo.isEmpty()) {
          ForLoopInfo info = mForLoopInfo.peek();
          if (info.getTestLabel().equals(label) && mLabelToBlockMap.containsKey(info.getEndLabel())) {
            mCurrentBlock = block;
          }
        }
      } else {
        ControlFlowBlock block = getBlockForLabel(label);
        // A goto to the end label armed by the preceding JSR records the JSR's block; processLabel
        // later makes these the finally block's parents.
        if(mPostFinallyLabel != null && mParentFinallyBlock != null && label.equals(mPostFinallyLabel)) {
          mPostFinallyParentBlocks.add(mParentFinallyBlock);
        }

        if(mCurrentBlock != null) {
          mCurrentBlock.clearIncludedIds();
        }

        block.addParent(mCurrentBlock);
        block.setReachable(ReachableType.REACHABLE);

        mCurrentBlock = getNewUnreachableBlock();//Code directly after a goto is unreachable.
      }
    }
    mPostFinallyLabel = null;
    mParentFinallyBlock = getNewUnreachableBlock();
  }

  /**
   * The current block stays live because the finally body returns to the point after the JSR. A
   * forward JSR links the current block into the finally block and arms mPostFinallyLabel with the
   * try's end label, derived as in processLabel, for the goto that follows; a backward JSR just
   * opens a new block under the current one.
   */
  private void processJsr(Label label) {
    if(isReachable()) {
      if(mAddedLabels.contains(label)) { // Backward jump
        ControlFlowBlock block = getNewBlock();
        block.addParent(mCurrentBlock);
        mCurrentBlock = block;
      } else {
        String labelName = label.getName();
        String endLabel = labelName.substring(0, labelName.length() - 7) + "end";

        ControlFlowBlock finallyBlock = getBlockForLabel(label);
        finallyBlock.addParent(mCurrentBlock);

        mPostFinallyLabel = new Label(endLabel);
        mParentFinallyBlock = mCurrentBlock;
      }
    }
  }

  /**
   * Splits the flow into a jump-target block and a fresh fall-through block, each holding the
   * narrowings for its side: for BT the target takes each substitution's if-type and the
   * fall-through its else-type, for BF the reverse. A side where no substitution is reachable
   * becomes UNREACHABLE_TYPES. In dead code only a BF target is remembered, as a possible revive
   * point.
   */
  private void processConditionalBranch(Branch node, List<Substitution> substitutions, boolean branchTrue)
  {
    if (isReachable()) {
      Label trueCaseLabel = node.getLabel();
      RegisterValue arg = node.getArg();
      SelfHasCheck selfHasCheck = mSelfHasChecks.get(arg);
      Boolean hasSubstitutions = substitutions != null && substitutions.size() > 0;
      ControlFlowBlock block = getBlockForLabel(trueCaseLabel);//A connecting block for the branch target.
      if(hasSubstitutions) {
        String trueCaseLabelName = trueCaseLabel.getName();

        boolean isReachable = false;
        // A target that can also be entered by falling into it gets its jump facts in a new
        // elseBlock placed as its parent, so they hold along the jump edge only; the current block
        // becomes elseBlock's parent at the shared addParent below.
        boolean noElseCase = !trueCaseLabelName.endsWith("_false");//Labels not ending in "_false" have no else case.
        ControlFlowBlock trueCaseBlock = null;
        if(noElseCase) {
          ControlFlowBlock elseBlock = getNewBlock();//Put in new block, but fill up elseBlock instead.
          block.addParent(elseBlock);

          trueCaseBlock = block;
          block = elseBlock;
        } else if(mPhiDependencies.contains(block.getRegister())) { //Phi handling is easy. Just clear up the old incorrect substitutions, and everything is back on track.
          block.clear();
        }

        block.setRegister(arg);

        for(Substitution sub : substitutions)
        {
          Substitution.SubstitutionType branchType = branchTrue ? sub.getIfType() : sub.getElseType();
          boolean isSubReachable = branchType.isReachable();
          isReachable |= isSubReachable;

          Type type = branchType.getType();
          if (type != null) {
            if (sub.moduleSubstitution()) {
              // Module inclusions on the jump side are recorded only for "_false" targets; in the
              // elseBlock layout they are dropped.
              if(!noElseCase) {
                block.addIncludedId(type.getId());
              }
            } else {
              block.addAssignment(sub.getVariable(), type);
            }
          } else if(!sub.moduleSubstitution()) {//Null substitutions are to be processed as "Any" types IF they reach an unreachable block, but still add themselves for further consideration for reachable blocks.
            if(!isSubReachable) {
              block.addAssignment(sub.getVariable(), new Any(ReachableType.UNREACHABLE_TYPES));
            } else {
              // A null entry stops narrowing here, so getAssignments reads the parents instead.
              block.addAssignment(sub.getVariable(), null);
            }
          }
        }

        // For "_else_false" targets the jump side's reachability is left unchanged; otherwise one
        // reachable substitution keeps the target reachable, and trueCaseBlock follows the same
        // verdict.
        if(!trueCaseLabelName.endsWith("_else_false")) {
          if (!isReachable) {
            block.setReachable(ReachableType.UNREACHABLE_TYPES);
            if(trueCaseBlock != null) {
              trueCaseBlock.setReachable(ReachableType.UNREACHABLE_TYPES);
            }
          } else {
            block.setReachable(ReachableType.REACHABLE);
            if(trueCaseBlock != null) {
              trueCaseBlock.setReachable(ReachableType.REACHABLE);
            }
          }
        }

        // negate equals branchTrue: a negated check applies to the jump of BT, a non-negated one
        // to the jump of BF.
        initializeHasCheckedVars(selfHasCheck, block, branchTrue);
      } else {
        block.setReachable(ReachableType.REACHABLE);
      }
      block.addParent(mCurrentBlock);

      // Fall-through side; unlike the jump side, its module inclusions are recorded for every
      // target name.
      block = new ControlFlowBlock();
      block.setRegister(arg);
      if(hasSubstitutions) {
        boolean isReachable = false;

        for (Substitution sub : substitutions) {
          Substitution.SubstitutionType nonBranchType = branchTrue ? sub.getElseType() : sub.getIfType();

          boolean isSubReachable = nonBranchType.isReachable();
          isReachable |= isSubReachable;

          Type type = nonBranchType.getType();
          if (type != null) {
            if (sub.moduleSubstitution()) {
              block.addIncludedId(type.getId());
            } else {
              block.addAssignment(sub.getVariable(), type);
            }
          } else if(!sub.moduleSubstitution()) {
            if(!isSubReachable) {
              block.addAssignment(sub.getVariable(), new Any(ReachableType.UNREACHABLE_TYPES));
            } else {
              block.addAssignment(sub.getVariable(), null);
            }
          }
        }

        if (!isReachable) {
          block.setReachable(ReachableType.UNREACHABLE_TYPES);
        } else {
          block.setReachable(ReachableType.REACHABLE);
        }
      }

      initializeHasCheckedVars(selfHasCheck, block, !branchTrue);
      block.addParent(mCurrentBlock);

      // The current block is a parent of both new blocks, so clearing it drops stale narrowing
      // from a phi-dependent register for both sides at once.
      if(mPhiDependencies.contains(mCurrentBlock.getRegister())) {//Phi handling is easy. Just clear up the old incorrect substitutions, and everything is back on track.
        mCurrentBlock.clear();
      }

      mCurrentBlock = block;
    } else if(!branchTrue) {
      mCurrentBlock.setElseLabel(node.getLabel());
    }
  }

  /**
   * Marks each member named by the check as Any on block when the check's negation equals negate.
   * Example: a non-negated check consumed by BF gives Any to the jump target; consumed by BT, to
   * the fall-through.
   */
  private void initializeHasCheckedVars(SelfHasCheck selfHasCheck, ControlFlowBlock block, boolean negate) {
    if(selfHasCheck != null && selfHasCheck.isNegated() == negate) {
      for(SymbolValue symbol : selfHasCheck.getSymbols()) {
        NamespaceId id = NamespaceId.get(mParent.getId(), symbol.getName());
        block.addAssignment(new SubstitutionVariable(id), new Any());
      }
    }
  }

  /**
   * For OR only non-negated checks contribute and the result is non-negated; for AND only negated
   * checks contribute and the result is negated. Example: (not has a) and (not has b) gives a
   * negated check on [b, a], right operand first, while (has a) and (has b) gives no entry at all.
   */
  private void createInfixHasCheck(RegisterValue result, PrimitiveValue leftValue, PrimitiveValue rightValue, boolean isAnd)
  {
    List<SymbolValue> symbols = new ArrayList<>();

    SelfHasCheck right = mSelfHasChecks.get(rightValue);
    if(right != null && right.isNegated() == isAnd) {//Only checks whose negation matches the operator carry over.
      symbols.addAll(right.getSymbols());
    }

    SelfHasCheck left = mSelfHasChecks.get(leftValue);
    if(left != null && left.isNegated() == isAnd) {
      symbols.addAll(left.getSymbols());
    }

    if(!symbols.isEmpty()) {
      mSelfHasChecks.put(result, new SelfHasCheck(symbols, isAnd));
    }
  }

  /**
   * A block whose register appears here is treated as stale; see the clear calls in
   * processConditionalBranch.
   */
  public void processPhi(List<RegisterValue> dependencies) {
    for(RegisterValue dependency : dependencies) {
      mPhiDependencies.add(dependency);
    }
  }

  /**
   * Depth-first search for a block whose included ids cover id; unlike the type queries it also
   * enters unreachable parents. processedBlocks prevents revisits on loops.
   */
  private Boolean includedInHasCheck(ControlFlowBlock cur, NamespaceId id, List<ControlFlowBlock> processedBlocks) {
    processedBlocks.add(cur);
    if(cur.hasId(id)) {
      return true;
    }

    if(cur.getParents().size() == 0) {
      return false;
    }

    for(ControlFlowBlock parent : cur.getParents()) {
      if(!processedBlocks.contains(parent)) {
        if(includedInHasCheck(parent, id, processedBlocks)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Same walk as getInitAssignmentsForMember but over mAssignments, with null entries counted as
   * absent and types split including typedefs. At a parentless block a local yields
   * UninitializedType and a member yields the types of var.getType(). Example: x narrowed to
   * String on one branch and unset on the other gives [String, UninitializedType] at the join.
   */
  private ArrayList<Type> getAssignments(ControlFlowBlock cur, SubstitutionVariable var, List<ControlFlowBlock> processedBlocks) {
    ArrayList<Type> result = new ArrayList<>();
    processedBlocks.add(cur);

    if(!cur.isReachable()) {
      return result;
    }

    if(cur.hasNonNullAssignment(var)) {
      Type assignment = cur.getAssignment(var);

      List<Type> types = TypeUtils.getTypeListWithTypedefs(assignment);
      for (Type type : types) {
        if (!result.contains(type)) {
          result.add(type);
        }
      }
    } else {
      if(cur.getParents().size() == 0) {
        if(!var.isMember()) {
          result.add(new UninitializedType());
        } else {
          List<Type> types = TypeUtils.getTypeListWithTypedefs(var.getType());
          for (Type type : types) {
            if (!result.contains(type)) {
              result.add(type);
            }
          }
        }

        return result;
      }

      for(ControlFlowBlock parent : cur.getParents()) {
        if(!processedBlocks.contains(parent)) {
          if(parent.isReachable()) {
            ArrayList<Type> assignments = getAssignments(parent, var, processedBlocks);
            for(Type type : assignments) {
              if(!result.contains(type)) {
                result.add(type);
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Blocks are created lazily per label, so the first jump to a label and its later processLabel
   * share one block.
   */
  private ControlFlowBlock getBlockForLabel(Label label) {
    ControlFlowBlock block = null;
    if(mLabelToBlockMap.containsKey(label)) {
      block = mLabelToBlockMap.get(label);
    } else {
      block = getNewBlock();

      mLabelToBlockMap.put(label, block);
    }
    return block;
  }

  /**
   * Each new block also resets mBlockFollowingGoto to an unreachable block, so the block saved by
   * a backward goto lasts only until the next block is created.
   */
  private ControlFlowBlock getNewBlock() {
    mBlockFollowingGoto = getNewUnreachableBlock();
    return new ControlFlowBlock();
  }

  /**
   * Used for code after a return, throw or jump; its state can never become REACHABLE again.
   */
  private ControlFlowBlock getNewUnreachableBlock() {
    ControlFlowBlock block = new ControlFlowBlock();
    block.setReachable(ReachableType.UNREACHABLE_RETURN);
    return block;
  }
}
