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

/**
 * This class keeps track of all the variable assignments occurring in a function.
 * It takes into account when a variable is assigned before any branches occur, then which of the
 * variables have any new assignments. When it sees a new label, it merges the variable assignments
 * in the two control flows.
 * For example, x is assigned is x={3,4,"hello"}. After a false branch there is are no more
 * assignments, so in the false label block it adds the current assignments so up to that point,
 * which just contains x = {3,4,"hello"}. On the true branch there is a new assignment x="hi",
 * so in the true label block it gets the current assignments up until that point which
 * is originally {3,4,"hello"}, and then makes a new assignment x="hi" such that the total
 * assignments in the true true block becomes x={3,4,"hi"}. Finally, these two label blocks are
 * merged when either label statement is reached (i.e. whichever is hit first). Then the cycle continues.
 */
class ControlFlowProcessor {

    // Suffix of the label that follows a finally block
    private static final String LABEL_END = "end";

    private final Moduledef mParent;
    private final boolean mIsInit;

    // Keep a dictionary of labels to their corresponding nodes in the CFG
    private final HashMap<Label, ControlFlowBlock> mLabelToBlockMap;

    // Keep a list of all the labels that have been added to the code flow
    private final ArrayList<Label> mAddedLabels;

    // Keep track of all the for loops we are haven't left yet
    private final Stack<ForLoopInfo> mForLoopInfo;

    // Keep track of all the while loops we are haven't left yet
    private final Stack<WhileLoopInfo> mWhileLoopInfo;

    // Keep track of all the exception blocks that we haven't left yet
    private final Stack<ExceptionInfo> mExceptionInfo;

    // Keep track of a mapping of all has checks for a particular register
    private final Map<RegisterValue, SelfHasCheck> mSelfHasChecks;

    // Keep track of the current block that is being modified
    private ControlFlowBlock mCurrentBlock;

    // Keep track of the most recent non-reachable node encountered
    private ControlFlowBlock mBlockFollowingGoto;

    // Keeps track of all the finally blocks a throw/return occurs in.
    private ControlFlowBlock mParentFinallyBlock;
    private Label mPostFinallyLabel;
    private Set<ControlFlowBlock> mPostFinallyParentBlocks;

    // keeps track of variables that are used in a phi statement
    private final Set<RegisterValue> mPhiDependencies;

    // Enum to signify the different sources of unreachable code flows
    private enum ReachableType {
        REACHABLE,
        UNREACHABLE_TYPES,
        UNREACHABLE_RETURN
    }

    private class ControlFlowBlock {

        // List of the blocks which flow into this one. If more than one exists, this indicates a merge point.
        private final List<ControlFlowBlock> mParents = new ArrayList<>();
        // Dictionary to keep track of available local assignments
        private final HashMap<RegisterValue,Type> mAssignments = new HashMap<>();
        // Dictionary to keep track of available member assignments on the init of an object
        private final HashMap<NamespaceId,Type> mMemberInitAssignments = new HashMap<>();
        // Dictionary to keep track of available member assignments
        private final HashMap<NamespaceId,Type> mMemberAssignments = new HashMap<>();
        // Makes a dictionary to keep track of member assignments until the next branch in the complement false path
        private final HashMap<NamespaceId,Type> mNextMemberAssignments = new HashMap<>();

        // Keeps track of id paths included in an if has condition, merged with modules and switch cases
        private final Set<NamespaceId> mHasIncludedIds = new HashSet<>();

        // keeps track of the register associated with this block
        private RegisterValue mRegister = null;

        // Keeps track of whether you can flow into this code block
        private ReachableType mReachableType = ReachableType.REACHABLE;

        // Keeps track of if this unreachable path has already caused an error
        private boolean mHasErrored = false;

        // keeps track of the label where this node will be hit if it is unreachable.
        // Once that label is hit, the node will then become reachable
        private Label mElseLabel = null;

        public ControlFlowBlock() {
        }

        public List<ControlFlowBlock> getParents(){
            return mParents;
        }

        public boolean addParent(ControlFlowBlock parent){
            if(parent != null) {
                return mParents.add(parent);
            } else {
                return false;
            }
        }

        public void clearParents(){ mParents.clear(); }

        public void clear(){
            mHasIncludedIds.clear();
            mAssignments.clear();
            mRegister = null;
        }

        public void addAssignment(RegisterValue local, Type type){
            mAssignments.put(local, type);
        }

        public void addIncludedId(NamespaceId id){
            mHasIncludedIds.add(id);
        }

        public boolean hasNonNullAssignment(RegisterValue local){
            return mAssignments.containsKey(local) && mAssignments.get(local) != null;
        }

        public boolean hasAssignment(RegisterValue local){ return mAssignments.containsKey(local);  }

        public Type getAssignment(RegisterValue local){ return mAssignments.get(local); }

        public Set<RegisterValue> getAssignmentVariables() { return mAssignments.keySet(); }

        public boolean hasId(NamespaceId id){
            for(NamespaceId includedId : mHasIncludedIds){
                // Prefix match: an included id also covers every id that starts with it.
                if(id.startsWith(includedId)){
                    return true;
                }
            }
            return false;
        }

        public void clearIncludedIds(){ mHasIncludedIds.clear(); }

        public void addMemberAssignment(NamespaceId id, Type type) {
            mMemberAssignments.put(id, type);
            // In an init function, member assignments are also kept in the init map, which
            // clearMemberAssignments never empties.
            if(mIsInit){
                mMemberInitAssignments.put(id, type);
            }
        }

        public void addNextMemberAssignment(NamespaceId id, Type type) {
            mNextMemberAssignments.put(id, type);
        }

        public Type getMemberAssignment(NamespaceId id){ return mMemberAssignments.get(id); }

        public boolean hasMemberInitAssignment(NamespaceId member){ return mMemberInitAssignments.containsKey(member); }

        public Type getMemberInitAssignment(NamespaceId id){ return mMemberInitAssignments.get(id); }

        public void clearMemberAssignments() {
            mMemberAssignments.clear();
            // Pending "next" assignments survive one clear. They become the current member
            // assignments and are then discarded.
            if(!mNextMemberAssignments.isEmpty()){
                mMemberAssignments.putAll(mNextMemberAssignments);
                mNextMemberAssignments.clear();
            }
        }

        // Method that sets the register to which this block is relevant
        public void setRegister(RegisterValue register){
            mRegister = register;
        }
        public RegisterValue getRegister() { return mRegister; }

        public void setReachable(ReachableType reachableType){
            // Once a block is UNREACHABLE_RETURN it stays that way, because there is no way
            // to get back to the code anyway.
            if(mReachableType != ReachableType.UNREACHABLE_RETURN) {
                // UNREACHABLE_RETURN is final. Later REACHABLE or UNREACHABLE_TYPES requests are
                // ignored.
                mReachableType = reachableType;
            }
        }

        // Method that sets the label where the node will become reachable again if processed
        public void setElseLabel(Label label){
            // Only the first else label seen while unreachable because of types is kept.
            if(mReachableType == ReachableType.UNREACHABLE_TYPES && mElseLabel == null) {
                mElseLabel = label;
            }
        }

        // If a node is unreachable code jumps to ElseLabel, we know we are in
        // an if has check and can reset the node to be reachable if needed.
        public void processElseLabel(Label label){
            // if the label is equal to the ElseLabel, process it
            if(mReachableType == ReachableType.UNREACHABLE_TYPES && label.equals(mElseLabel)) {
                // if it is an exclusive label, it means we are in a has check and can reset to being reachable
                if(label.getName().endsWith("_else_false")) {
                    mReachableType = ReachableType.REACHABLE;
                }
                // If it is inclusive, that means we've already done this and don't have to recheck it in the future.
                else{
                    mElseLabel = null;
                }
            }
        }

        // Helper method that just returns a bool of if the control flow can get to this point or not
        public boolean isReachable(){
            return mReachableType == ReachableType.REACHABLE;
        }

        public boolean addUnreachableError() {
            if(!isReachable()) {
                // Returns true only the first time for a given unreachable block, so each
                // unreachable path reports a single error.
                boolean hasErrored = !mHasErrored;
                mHasErrored = true;
                return hasErrored;
            }
            else{
                return false;
            }
        }
    }

    /**
     * Class to easily keep track of which local variable is related to a SelfBehavior check
     */
    private class SelfHasCheck {
        /**
         * The member symbols of a has check on the parent module, kept per result register.
         * mIsNegated is flipped by processNot and set to the AND flag by createInfixHasCheck.
         */
        private final List<SymbolValue> mSymbol;
        private final boolean mIsNegated;

        public SelfHasCheck(List<SymbolValue> symbols, boolean invert){
            mSymbol = symbols;
            mIsNegated = invert;
        }

        public List<SymbolValue> getSymbols() {
            return mSymbol;
        }

        public boolean isNegated() {
            return mIsNegated;
        }
    }

    public ControlFlowProcessor(Moduledef parent, boolean isInit){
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

    public boolean isReachable(){
        // A null current block counts as unreachable.
        return mCurrentBlock != null && mCurrentBlock.isReachable();
    }

    public boolean addReachableError(){
        return mCurrentBlock != null && mCurrentBlock.addUnreachableError();
    }

    public void processLabel(Label label){
        mAddedLabels.add(label);

        // If the label is the end of a loop,, we remove it
        if(!mForLoopInfo.isEmpty() && mForLoopInfo.peek().getEndLabel().equals(label)){
            mForLoopInfo.pop();
        }

        // If the label is the end of a while loop, we remove it and continue with the block
        // that follows the loop's goto.
        if(!mWhileLoopInfo.isEmpty() && mWhileLoopInfo.peek().getEndLabel().equals(label)){
            mWhileLoopInfo.pop();
            // Continue in the block saved by the last backward goto, or in the unreachable block
            // left by a later getNewBlock call.
            mCurrentBlock = mBlockFollowingGoto;
        }

        if(!mExceptionInfo.isEmpty()){
            Label finallyLabel = mExceptionInfo.peek().getFinallyLabel();
            String finallyLabelName = finallyLabel.getName();
            // Drops the last seven characters of the finally label's name and appends "end" to get
            // the label that follows the finally block. For example, a 12-character name keeps its
            // first 5 characters. A name shorter than seven characters throws
            // StringIndexOutOfBoundsException.
            String endLabelName = finallyLabelName.substring(0, finallyLabelName.length()-7) + LABEL_END;
            Label endLabel = new Label(endLabelName);
            if(label.equals(endLabel)){
                ControlFlowBlock finallyBlock = getBlockForLabel(finallyLabel);
                // The finally block's parents are replaced by the finally blocks recorded by gotos
                // to this end label. Its original parents from the jsr calls are dropped.
                finallyBlock.clearParents();
                for(ControlFlowBlock b : mPostFinallyParentBlocks){
                    finallyBlock.addParent(b);
                }
                // With no recorded parents, the end label is unmapped, so the merge below is
                // skipped and the current block simply continues.
                if(mPostFinallyParentBlocks.isEmpty()){
                    mLabelToBlockMap.remove(endLabel);
                }
                else{
                    // Otherwise the end label gets a fresh block whose only parent is the finally
                    // block. The merge below then joins the current block into it.
                    ControlFlowBlock postFinally = getNewBlock();
                    postFinally.addParent(finallyBlock);
                    mLabelToBlockMap.put(mExceptionInfo.peek().getFinallyLabel(), finallyBlock);
                    mLabelToBlockMap.put(endLabel, postFinally);
                }

                mExceptionInfo.pop();
                mPostFinallyParentBlocks.clear();
            }
        }

        // If we have processed a branch to this label, update our information to include the past flow if we have reached the label before
        if(mLabelToBlockMap.containsKey(label)){
            ControlFlowBlock block = getBlockForLabel(label);

            // has check ids of the current block do not carry over into the merge point
            if(mCurrentBlock != null) {
                mCurrentBlock.clearIncludedIds();
            }

            // For all locals assigned in the label block, drop the assignment if the current block
            // assigns them to null
            Set<RegisterValue> blockVars = block.getAssignmentVariables();
            // A local that the incoming block explicitly set to null makes the label block forget
            // its own assignment. Lookups from the merged block then go on to the label block's
            // parents for that local.
            if(!blockVars.isEmpty() && !mCurrentBlock.getAssignmentVariables().isEmpty()) {
                for (RegisterValue key : new ArrayList<>(blockVars)) {

                    if (mCurrentBlock.hasAssignment(key)) {
                        Type curType = mCurrentBlock.getAssignment(key);
                        if (curType == null) {
                            block.mAssignments.remove(key);
                        }
                    }
                }
            }
            // A reachable predecessor revives the label block, unless it is UNREACHABLE_RETURN,
            // which setReachable never changes.
            if(!block.isReachable() && mCurrentBlock.isReachable()){
                block.setReachable(ReachableType.REACHABLE);
            }
            // A null current block is ignored by addParent.
            block.addParent(mCurrentBlock);

            mCurrentBlock = block;
        }
        // Otherwise, this label could be the end of a has check
        else {
            // No block is waiting on this label, so it may be the else label an unreachable
            // has-check block is waiting for.
            mCurrentBlock.processElseLabel(label);
        }
    }

    // Throw and return are both designed to indicate the end of a function call and can be treated as the same method.
    public void processThrow(){
        // Only a reachable block is replaced. An unreachable current block stays as it is.
        if(isReachable()){
            mCurrentBlock = getNewUnreachableBlock();
        }
        // Any pending finally tracking from a jsr is discarded. The next goto to the post-finally
        // label will therefore not record a finally parent.
        mPostFinallyLabel = null;
        mParentFinallyBlock = getNewUnreachableBlock();
    }

    // Process a jsr Return case. This is a special case because the return a jsr Return,
    // it means we are in a finally, and there is no chance we will hit any break/catch statements,
    // so just mark them all to be cleaned up for later processing
    public void processJsrReturn(){
        // When the ret is reached unreachable, no path falls out of the finally block, so the
        // recorded post-finally parents are dropped.
        if(!isReachable()) {
            mPostFinallyParentBlocks.clear();
        }
        processReturn();
    }

    public void processReturn(){
        if(mCurrentBlock.isReachable()){
            mCurrentBlock = getNewUnreachableBlock();
        }
        mPostFinallyLabel = null;
        mParentFinallyBlock = getNewUnreachableBlock();
    }

    // A TSTART and CATCH opcode will both point CFP to a different branch path, and only if an
    // error occurs will that branch occur. This means for the purpose of SBTC,
    // we should assume that any Monkey API will assign variables to null in the event of an exception
    // because if in the catch block we have an error where we assume something is initialized,
    // it can cause a runtime error, so our job is to detect this before that point.
    public void processTry(ExceptionInfo node) {
        // Only add a flow path if the try end and catch labels aren't equal.
        if(isReachable() && !node.getTryEndLabel().equals(node.getCatchLabel())) {

            mExceptionInfo.push(node);

            // Add a parent to both the try and catch flow path.
            ControlFlowBlock tryBlock = getBlockForLabel(node.getTryLabel());
            // Both the try and the catch path start from the state before the try. The catch
            // therefore does not see assignments made inside the try.
            tryBlock.addParent(mCurrentBlock);
            ControlFlowBlock catchBlock = getBlockForLabel(node.getCatchLabel());
            catchBlock.addParent(mCurrentBlock);

            // Variable reassignments in the try block get the try block as their parent.
            mCurrentBlock = tryBlock;

            // Add the finally to the map so that later we know just to mCurrentBlock=finallyblock in processBranch
            getBlockForLabel(node.getFinallyLabel());
        }
    }

    // keep track of any for loop statements we are in to know which variables to reset
    public void processForLoop(ForLoopInfo node){
        if(isReachable()) {
            mForLoopInfo.push(node);
        }
    }

    // keep track of any while loop statements we are in to know which variables to reset
    public void processWhileLoop(WhileLoopInfo node){
        if(isReachable()) {
            mWhileLoopInfo.push(node);
        }
    }

    public void processBranch(Branch node, List<FunctionTypeChecker.Substitution> subs){
        switch(node.getBranchType()){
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

    public void processInfixOperation(RegisterValue result,
                                      InfixOperation.OperationType type,
                                      PrimitiveValue left,
                                      PrimitiveValue right,
                                      Map<RegisterValue, Type> references,
                                      Map<RegisterValue, PrimitiveValue> valueReferences){
        // If we are the noob version of a has check, where self has a or a has self,
        // make sure that is processed before the branch
        Type leftType = references.get((RegisterValue)left);
        PrimitiveValue rightValue = valueReferences.get((RegisterValue)right);
        // Records a self-has check only when the left operand's type is the parent module and the
        // right operand is a symbol naming one of its members.
        if(type == InfixOperation.OperationType.CANHAZPLZ && leftType.getId().equals(mParent.getId())){
            if(rightValue instanceof SymbolValue) {
                SymbolValue symbol = (SymbolValue)rightValue;
                if(mParent.getMember(symbol.getName()) != null){
                    mSelfHasChecks.put(result, new SelfHasCheck(Arrays.asList(symbol), false));
                }
            }
        }
        // If we are expressing has check with an OR, then we want to bundle them together into one has check.
        else if(type == InfixOperation.OperationType.OR){
            // For OR, only the non-negated operand checks are combined, and the result is marked
            // not negated.
            createInfixHasCheck(result, left, right, false);
        }
        // For AND we do the same thing
        else if(type == InfixOperation.OperationType.AND){
            // For AND, only the negated operand checks are combined, and the result is marked
            // negated.
            createInfixHasCheck(result, left, right, true);
        }
    }

    // propagate has checks through phi statements
    public void processPhi(RegisterValue result, RegisterValue dependency){
        if(mSelfHasChecks.containsKey(dependency)){
            mSelfHasChecks.put(result, mSelfHasChecks.get(dependency));
        }
    }

    // Propagate has checks through negations
    public void processNot(RegisterValue result, PrimitiveValue arg){
        SelfHasCheck hasCheck = mSelfHasChecks.get(arg);
        if(hasCheck != null) {
            // The symbols list is shared with the original check. Only the negation flag is
            // flipped.
            mSelfHasChecks.put(result, new SelfHasCheck(hasCheck.getSymbols(), !hasCheck.isNegated()));
        }
    }

    /**
     * When unreachable, the assignment is dropped and false is returned.
     */
    public boolean addAssignment(RegisterValue local, Type type){
        if(isReachable()) {
            mCurrentBlock.addAssignment(local, type);
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Unreachable code gets an empty list, not UninitializedType.
     */
    public ArrayList<Type> getAssignmentsForLocal(RegisterValue local){
        if(isReachable()) {
            return getAssignmentsForLocal(mCurrentBlock, local, new ArrayList<>());
        }
        else{
            return new ArrayList<>();
        }
    }

    public Boolean includedInHasCheck(NamespaceId id) {
        if(isReachable()) {
            return includedInHasCheck(mCurrentBlock, id, new ArrayList<>());
        }
        else{
            return false;
        }
    }

    public void addMemberAssignment(NamespaceId id, Type type){
        if(isReachable()) {
            mCurrentBlock.addMemberAssignment(id, type);
        }
    }

    public void addNextMemberAssignment(NamespaceId id, Type type){
        if(isReachable()) {
            mCurrentBlock.addNextMemberAssignment(id, type);
        }
    }

    public Type getAssignmentsForMember(NamespaceId id){
        if(isReachable()) {
            return mCurrentBlock.getMemberAssignment(id);
        }
        else{
            return null;
        }
    }

    public ArrayList<Type> getInitAssignmentsForMember(NamespaceId id){
        if(isReachable()) {
            return getInitAssignmentsForMember(mCurrentBlock, id, new ArrayList<>());
        }
        else{
            return new ArrayList<>();
        }
    }

    /**
     * Walks up the graph collecting member types from the init map. PolyTypes are flattened, and
     * duplicates are removed. The shared processedBlocks list stops cycles, so a block reached by
     * two paths is searched only once.
     */
    private ArrayList<Type> getInitAssignmentsForMember(ControlFlowBlock cur, NamespaceId member, List<ControlFlowBlock> processedBlocks){
        ArrayList<Type> result = new ArrayList<>();
        processedBlocks.add(cur);

        if(!cur.isReachable()){
            return result;
        }

        // If the member is assigned here, use that assignment
        else if(cur.hasMemberInitAssignment(member)){
            Type assignment = cur.getMemberInitAssignment(member);

            if(assignment instanceof PolyType){
                for(Type type : ((PolyType)assignment).getTypes()){
                    if(!result.contains(type)) {
                        result.add(type);
                    }
                }
            }
            else{
                result.add(assignment);
            }
        }

        // If this is the top of the control flow graph, the member is uninitialized
        else if(cur.getParents().size() == 0){
            result.add(new UninitializedType());
            return result;
        }

        // If we didn't find the member at this level, continue up the CFG
        else {
            for(ControlFlowBlock parent : cur.getParents()){
                if(!processedBlocks.contains(parent)) {
                    if (parent.isReachable()) {
                        ArrayList<Type> assignments = getInitAssignmentsForMember(parent, member, processedBlocks);

                        for (Type type : assignments) {
                            if (!result.contains(type)) {
                                result.add(type);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public void clearMembers(){
        if(isReachable()) {
            mCurrentBlock.clearMemberAssignments();
        }
    }

    // If we goto a new label, make it the new label and make it reachable once we reach it again
    private void processGoto(Label label){
        if(isReachable()) {
            // A label already seen means a backward jump, as at the end of a loop. A block that
            // continues from here is saved for processLabel, and the current block becomes
            // unreachable.
            if (mAddedLabels.contains(label)) {
                ControlFlowBlock block = getNewBlock();

                if (mCurrentBlock != null) {
                    mCurrentBlock.clearIncludedIds();
                }

                block.addParent(mCurrentBlock);
                // This must come after getNewBlock above, which overwrites mBlockFollowingGoto.
                // getNewUnreachableBlock below does not touch it.
                mBlockFollowingGoto = block;
                mCurrentBlock = getNewUnreachableBlock();

                // When the goto jumps back to the test of the innermost for loop and the end label
                // of that loop already has a block, continue in the new block.
                if (!mForLoopInfo.isEmpty()) {
                    ForLoopInfo info = mForLoopInfo.peek();
                    // Jumping back to the innermost for loop's test continues straight into the
                    // new block once that loop's end label already has a block.
                    if (info.getTestLabel().equals(label) && mLabelToBlockMap.containsKey(info.getEndLabel())) {
                        mCurrentBlock = block;
                    }
                }
            }

            // If we are pointing to a label we haven't hit yet, make a node for it if we haven't already, and add the current node as its next node.
            // Then create an unreachable new current block that isn't hooked up to others
            else {
                ControlFlowBlock block = getBlockForLabel(label);
                // A forward goto to the label after a finally block records that finally block as
                // a parent of the code after the try.
                if (mPostFinallyLabel != null && mParentFinallyBlock != null) {
                    if(label.equals(mPostFinallyLabel)) {
                        mPostFinallyParentBlocks.add(mParentFinallyBlock);
                    }
                }

                if (mCurrentBlock != null) {
                    mCurrentBlock.clearIncludedIds();
                }

                block.addParent(mCurrentBlock);
                // The forward target becomes reachable even if an earlier branch marked it
                // unreachable for type reasons.
                block.setReachable(ReachableType.REACHABLE);
                mCurrentBlock = getNewUnreachableBlock();
            }
        }
        // Pending finally tracking covers only the goto immediately after the jsr. It is reset
        // after every goto, reachable or not.
        mPostFinallyLabel = null;
        mParentFinallyBlock = getNewUnreachableBlock();
    }

    private void processJsr(Label label){
        if(isReachable()) {
            // If we are pointing to a label we have already hit, continue in a new block
            // whose parent is the current block
            if (mAddedLabels.contains(label)) {
                ControlFlowBlock block = getNewBlock();
                block.addParent(mCurrentBlock);
                mCurrentBlock = block;
            }
            else {
                // no matter what jsr goes to the finally,
                // and the only spot that jumps to ret for a finally block is the label at the end of the try catches
                // it will only do that if a throw/catch doesn't result in a return statement
                String labelName = label.getName();
                // The end label is derived the same way as in processLabel, by dropping seven
                // characters and appending "end".
                String endLabel = labelName.substring(0, labelName.length()-7) + LABEL_END;
                ControlFlowBlock finallyBlock = getBlockForLabel(label);
                finallyBlock.addParent(mCurrentBlock);
                mPostFinallyLabel = new Label(endLabel);
                // The next goto to mPostFinallyLabel will add this block to the post-finally
                // parents.
                mParentFinallyBlock = mCurrentBlock;
            }
        }
    }

    private void processConditionalBranch(Branch node, List<FunctionTypeChecker.Substitution> substitutions, boolean branchTrue){

        // if the current node is reachable, process the branch, otherwise if branch is true, do nothing,
        // if branch is false, set the current else label for this flow
        if(isReachable()) {

            Label trueCaseLabel = node.getLabel();
            RegisterValue arg = node.getArg();
            SelfHasCheck selfHasCheck = mSelfHasChecks.get(arg);
            // We don't care to check this condition unless the has check struct makes substitutions
            Boolean hasSubstitutions = substitutions != null && substitutions.size() > 0;

            ControlFlowBlock block = getBlockForLabel(trueCaseLabel);
            if (hasSubstitutions) {

                String trueCaseLabelName = trueCaseLabel.getName();
                // A label not ending in "_false" has no else case. Its substitutions go into a new
                // block placed in front of the label block, so other paths into the label keep
                // their own assignments.
                boolean noElseCase = !trueCaseLabelName.endsWith("_false");
                ControlFlowBlock trueCaseBlock = null;

                // Without an else case, put the substitutions into a new node that flows
                // into the label block, so the label block keeps its current assignments
                if (noElseCase) {
                    ControlFlowBlock elseBlock = getNewBlock();
                    block.addParent(elseBlock);
                    trueCaseBlock = block;
                    block = elseBlock;
                }
                else if(mPhiDependencies.contains(block.getRegister())){
                    block.clear();
                }

                block.setRegister(arg);

                boolean isReachable = false;

                // Apply any substitutions from the has check to the block in its true/false phase
                for (FunctionTypeChecker.Substitution sub : substitutions) {

                    FunctionTypeChecker.SubstitutionType branchType = (branchTrue) ?
                            sub.getIfType() : sub.getElseType();

                    boolean isSubReachable = branchType.isReachable();
                    isReachable |= isSubReachable;

                    Type type = branchType.getType();

                    if(type != null) {
                        if (sub.moduleSubstitution()) {
                            if (!noElseCase) {
                                // Module ids are added to the jump target only when there is an
                                // else case. The fall-through block below always gets them.
                                block.addIncludedId(type.getId());
                            }
                        } else {
                            // whenever we see a new type assignment, track it
                            block.addAssignment(sub.getVariable(), type);
                        }
                    }
                    else if(!sub.moduleSubstitution()) {
                        // With no type, an unreachable substitution becomes Any. A reachable one
                        // becomes null, which lookups treat as "not assigned here" and pass on to
                        // the parents.
                        if (!isSubReachable) {
                            block.addAssignment(sub.getVariable(), new Any());
                        } else {
                            block.addAssignment(sub.getVariable(), null);
                        }
                    }
                }
                // Labels ending in "_else_false" keep their current reachability. Otherwise the
                // block is reachable if any single substitution is reachable.
                if (!trueCaseLabelName.endsWith("_else_false")) {
                    if(!isReachable) {
                        block.setReachable(ReachableType.UNREACHABLE_TYPES);
                        if (trueCaseBlock != null) {
                            trueCaseBlock.setReachable(ReachableType.UNREACHABLE_TYPES);
                        }
                    }
                    else{
                        block.setReachable(ReachableType.REACHABLE);
                        if (trueCaseBlock != null) {
                            trueCaseBlock.setReachable(ReachableType.REACHABLE);
                        }
                    }
                }

                // if it has a self had check, make sure all members in the has check are assigned as any
                initializeHasCheckedVars(selfHasCheck, block, branchTrue);
            }
            else {
                block.setReachable(ReachableType.REACHABLE);
            }
            // With no else case, block is now the inserted block, so the current block becomes the
            // parent of that block and not of the label block.
            block.addParent(mCurrentBlock);

            // make a node for the case where the check was false, so the module assignments
            // are comparing to the same variable
            block = new ControlFlowBlock();
            block.setRegister(arg);

            if(hasSubstitutions) {
                boolean isReachable = false;
                for (FunctionTypeChecker.Substitution sub : substitutions) {

                    FunctionTypeChecker.SubstitutionType nonBranchType = (branchTrue) ?
                            sub.getElseType() : sub.getIfType();

                    boolean isSubReachable = nonBranchType.isReachable();
                    isReachable |= isSubReachable;

                    Type type = nonBranchType.getType();

                    if(type != null) {
                        if (sub.moduleSubstitution()) {
                            block.addIncludedId(type.getId());
                        } else {
                            // whenever we see a new type assignment, track it
                            block.addAssignment(sub.getVariable(), type);
                        }
                    }
                    else if(!sub.moduleSubstitution()) {
                        if (!isSubReachable) {
                            block.addAssignment(sub.getVariable(), new Any());
                        } else {
                            block.addAssignment(sub.getVariable(), null);
                        }
                    }
                }

                if(!isReachable) {
                    block.setReachable(ReachableType.UNREACHABLE_TYPES);
                }
                else{
                    block.setReachable(ReachableType.REACHABLE);
                }
            }

            // if it has a self had check, make sure all members in the has check are assigned as any
            initializeHasCheckedVars(selfHasCheck, block, !branchTrue);
            block.addParent(mCurrentBlock);

            // Clearing after both successors have taken this block as parent makes their lookups
            // skip its local assignments and continue to its parents.
            if(mPhiDependencies.contains(mCurrentBlock.getRegister())){
                mCurrentBlock.clear();
            }

            mCurrentBlock = block;
        }
        else if(!branchTrue) {
            // Only a false branch from an unreachable block records the label where reachability
            // may be restored.
            mCurrentBlock.setElseLabel(node.getLabel());
        }
    }

    private void initializeHasCheckedVars(SelfHasCheck selfHasCheck, ControlFlowBlock block, boolean negate){
        // Members are set to Any in the given block only when the check's negation flag equals the
        // flag passed in. This is branchTrue for the jump target and its inverse for the
        // fall-through block.
        if (selfHasCheck != null && selfHasCheck.isNegated() == negate) {
            for (SymbolValue symbol : selfHasCheck.getSymbols()) {
                NamespaceId id = NamespaceId.get(mParent.getId(), symbol.getName());
                block.addMemberAssignment(id, new Any());
            }
        }
    }

    private void createInfixHasCheck(RegisterValue result, PrimitiveValue leftValue, PrimitiveValue rightValue, boolean isAnd){

        List<SymbolValue> symbols = new ArrayList<>();

        SelfHasCheck right = mSelfHasChecks.get(rightValue);
        // Right-operand symbols are added before left-operand symbols. An operand with no recorded
        // check, or with the other negation, contributes nothing.
        if(right != null && right.isNegated() == isAnd) {
            symbols.addAll(right.getSymbols());
        }

        SelfHasCheck left = mSelfHasChecks.get(leftValue);
        if(left != null && left.isNegated() == isAnd) {
            symbols.addAll(left.getSymbols());
        }

        // Nothing is recorded when neither operand qualifies, so the result register carries no
        // has check.
        if(!symbols.isEmpty()) {
            mSelfHasChecks.put(result, new SelfHasCheck(symbols, isAnd));
        }
    }

    /**
     * Dependencies are only ever added, so a register stays marked as a phi dependency for the
     * rest of the function.
     */
    public void processPhi(List<RegisterValue> dependencies){
        for (RegisterValue dependency : dependencies) {
            mPhiDependencies.add(dependency);
        }
    }

    /**
     * Unlike the assignment walks, this visits parents whatever their reachability and returns at
     * the first match.
     */
    private Boolean includedInHasCheck(ControlFlowBlock cur, NamespaceId id, List<ControlFlowBlock> processedBlocks) {
        processedBlocks.add(cur);

        // If we find the member here, return immediately
        if(cur.hasId(id)) {
            return true;
        }
        // If this is the top of the control flow graph, it was not strictly included in a has check
        else if(cur.getParents().size() == 0){
            return false;
        }
        // If we didn't find it at this level, continue until top of tree
        else {
            for(ControlFlowBlock parent : cur.getParents()){
                if(!processedBlocks.contains(parent)) {
                    if (includedInHasCheck(parent, id, processedBlocks)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same walk for locals. Null assignments are skipped, and typedefs are expanded through
     * TypeUtils.
     */
    private ArrayList<Type> getAssignmentsForLocal(ControlFlowBlock cur, RegisterValue local, List<ControlFlowBlock> processedBlocks){
        ArrayList<Type> result = new ArrayList<>();
        processedBlocks.add(cur);

        // An unreachable block contributes no types, not even UninitializedType.
        if(!cur.isReachable()){
            return result;
        }

        // If the local is assigned here, use that assignment
        else if(cur.hasNonNullAssignment(local)){
            Type assignment = cur.getAssignment(local);

            List<Type> types = TypeUtils.getTypeListWithTypedefs(assignment);
            for(Type type : types){
                if(!result.contains(type)) {
                    result.add(type);
                }
            }
        }

        // If this is the top of the control flow graph, the local is uninitialized
        else if(cur.getParents().size() == 0){
            result.add(new UninitializedType());
            return result;
        }

        // If we didn't find the local at this level, continue up the CFG
        else {
            for(ControlFlowBlock parent : cur.getParents()){
                if(!processedBlocks.contains(parent)) {
                    if (parent.isReachable()) {
                        ArrayList<Type> assignments = getAssignmentsForLocal(parent, local, processedBlocks);

                        for (Type type : assignments) {
                            if (!result.contains(type)) {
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
     * Creating a block here also resets mBlockFollowingGoto through getNewBlock.
     */
    private ControlFlowBlock getBlockForLabel(Label label){
        ControlFlowBlock block = null;

        // Grab the node associated with the label if it exists
        if(mLabelToBlockMap.containsKey(label)) {
            block = mLabelToBlockMap.get(label);
        }

        // if it doesn't yet, create a node for that label
        else {
            block = getNewBlock();
            mLabelToBlockMap.put(label, block);
        }
        return block;
    }

    private ControlFlowBlock getNewBlock(){
        // Every new block also replaces mBlockFollowingGoto with a fresh unreachable block. So the
        // block that processGoto stores there lasts only until the next block is created, and a
        // while loop that ends after that point resumes in an unreachable block.
        mBlockFollowingGoto = getNewUnreachableBlock();
        return new ControlFlowBlock();
    }

    private ControlFlowBlock getNewUnreachableBlock(){
        ControlFlowBlock block = new ControlFlowBlock();
        // UNREACHABLE_RETURN blocks can never become reachable again.
        block.setReachable(ReachableType.UNREACHABLE_RETURN);
        return block;
    }
}
