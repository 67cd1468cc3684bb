/*
 * Builds and keeps a debugger's picture of a paused app's call stack (frames, their args and
 * locals, and a globals object) by exchanging commands over IDebugProtocol. Each walk step queues
 * one command and returns false. A handle...Response method stores the successful reply in a
 * one-slot context. A matching populate or updateLocalVariable call applies that reply to the
 * frames, and the caller then calls the walk method again to go on. Frames come from
 * requestBacktrace, handleGetBackTraceResponse and populateFrames; requestLocals then collects
 * variables, and updateLocals, updateVariableChildren and updateGlobals fetch reference values.
 * Cursor fields persist between calls so each walk resumes where it paused, while mSelectedFrame
 * drives navigation and printing.
 */
package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.communication.channels.app.debug.IDebugProtocol;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.Command;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetArrayDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetBackTrace;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetByteArrayValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetDoubleValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetHashDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetLocalValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetLongValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetObjectDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetResourceDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetStringValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetWeakPointerDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCObjectDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetArrayDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetBackTraceResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetByteArrayValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetDoubleValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetHashDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetLocalValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetLongValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetObjectDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetResourceDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetStringValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetWeakPointerDetailsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.FunctionTableEntry;
import com.garmin.connectiq.common.debug.LocalVariableTableEntry;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;
import com.garmin.connectiq.common.debug.SymbolTableEntry;
import com.garmin.connectiq.common.debugger.events.debugger.ObjectDetailsReceivedEvent;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.monkeybrains.monkeydodo.values.ObjectValue;
import com.garmin.monkeybrains.monkeydodo.variables.ArrayVariable;
import com.garmin.monkeybrains.monkeydodo.variables.ByteArrayVariable;
import com.garmin.monkeybrains.monkeydodo.variables.ClassDefVariable;
import com.garmin.monkeybrains.monkeydodo.variables.DictionaryVariable;
import com.garmin.monkeybrains.monkeydodo.variables.DoubleVariable;
import com.garmin.monkeybrains.monkeydodo.variables.LongVariable;
import com.garmin.monkeybrains.monkeydodo.variables.ObjectVariable;
import com.garmin.monkeybrains.monkeydodo.variables.PrimitiveModuleVariable;
import com.garmin.monkeybrains.monkeydodo.variables.ResourceVariable;
import com.garmin.monkeybrains.monkeydodo.variables.StringVariable;
import com.garmin.monkeybrains.monkeydodo.variables.SymbolVariable;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;
import com.garmin.monkeybrains.monkeydodo.variables.WeakPointerVariable;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * Command contexts are HashMaps keyed by small integers: 0 holds the frame index, 1 the variable
 * name, 2 the ancestor stack, 3 the frame pc and 4 the is-arg flag. The response handlers read
 * keys 0, 1, 2 and 4 back from the command, so every queued command must carry the keys its
 * handler reads.
 */
public class FrameManager {
    /**
     * Name given to the globals variable that populateFrames attaches to the top frame;
     * printGlobals lists that variable's children.
     */
    public static final String GLOBALS_VARIABLE_NAME = "$";
    /**
     * Step size used by the one-argument upFrame and downFrame.
     */
    private static final int DEFAULT_OPERATOR = 1;
    /**
     * Index 0 holds the first pc of the backtrace, which the downFrame message calls the innermost
     * frame; globals are only attached here.
     */
    private static final int TOP_FRAME_INDEX = 0;
    private static final String ARGS = "Args:";
    private static final String LOCALS = "Locals:";
    private static final String NO_ARGS = "No args.";
    private static final String NO_LOCALS = "No locals.";
    /**
     * The top-frame line leaves out the hex pc that FRAME_INDEX_FORMAT prints for other frames;
     * both end with the file's base name and line number.
     */
    private static final String TOP_FRAME_INDEX_FORMAT = "#%-5d%s (%s) at %s:%d%n";
    private static final String FRAME_INDEX_FORMAT = "#%-5d0x%x in %s (%s) at %s:%d%n";
    private static final String NATIVE_FRAME_INDEX_FORMAT = "#%-5d%s%n";
    private static final String LOCAL_VARIABLE_FORMAT = "%s%n";
    private static final String NATIVE_FRAME_INFO_FORMAT = "Stack level %d, frame at %s%n";
    private static final String FRAME_INFO_FORMAT = "Stack level %d, frame at 0x%x%n in %s() at %s:%d%n";
    private static final String NATIVE_FRAME_INFO_CALL_FORMAT = " %s at %s%n";
    private static final String FRAME_INFO_CALL_FORMAT = " %s at 0x%x%n";
    /**
     * These indents are applied to an empty string, so "%-7s" prints seven spaces and "%-12s"
     * twelve, which nests variable lines under their label.
     */
    private static final String LOCAL_VARIABLE_LABEL_INDENT = "%-7s";
    private static final String LOCAL_VARIABLE_INDENT = "%-12s";
    /**
     * "%-1s" pads to one space; its string length of 4 is also the threshold printFrameLongArgs
     * and printFrameLocals compare against to decide whether a label line is printed.
     */
    private static final String FRAME_INFO_LOCAL_VARIABLE_LABEL_INDENT = "%-1s";
    private static final String FRAME_INFO_LOCAL_VARIABLE_INDENT = "%-6s";

    private final IDebugProtocol mProtocol;
    private final UUID mAppId;
    /**
     * Frames in backtrace order; populateFrames only appends to this list and nothing in this
     * class removes frames.
     */
    private final List<StackFrame> mStackTrace;
    /**
     * Holds the last successful backtrace until populateFrames reads it; populateFrames returns
     * false while this is null.
     */
    private BacktraceResponseContext mBacktraceResponse;
    /**
     * One-slot mailbox between handleGetLocalValueResponse and populateLocalVariable; a second
     * response arriving before populate runs replaces the first.
     */
    private GetLocalValueResponseContext mGetLocalResponse;
    /**
     * One-slot mailbox between handleUpdateLocalValueResponse and the public updateLocalVariable;
     * it is cleared only when a reply is applied.
     */
    private UpdateLocalValueResponseContext mUpdateLocalResponse;
    /**
     * Frame used by getLocalsInContext, printFrame and the frame-info methods when no index is
     * given, and by updateVariableChildren for non-global updates.
     */
    private int mSelectedFrame;
    /**
     * Position within the current frame's variable list; null means the frame has not started, and
     * -1 is the "self" request in requestFrameLocals.
     */
    private Integer mLocalsIndex;
    /**
     * Frame cursor shared by the requestLocals and updateLocals walks; null means the next call
     * restarts at frame 0, so the two walks must not be interleaved.
     */
    private Integer mLocalsStackIndex;
    /**
     * Child cursor for updateVariableChildren; it is reset to null whenever a parent is finished
     * or skipped.
     */
    private Integer mVariableUpdateIndex;

    /**
     * Wraps the list of pc values from a backtrace reply, one per frame, in the order
     * populateFrames turns into frames.
     */
    private static class BacktraceResponseContext {
        private final List<Integer> mStackResponse;

        BacktraceResponseContext(List<Integer> stackResponse) {
            mStackResponse = stackResponse;
        }
        
        List<Integer> getStackResponse() {
            return mStackResponse;
        }
    }

    /**
     * Carries a fetched local back to populateLocalVariable: the frame index, whether it goes in
     * args or locals, and the name paired with its value.
     */
    private static class GetLocalValueResponseContext {
        private final int mStackTraceIndex;
        private final Boolean mIsArg;
        private final MonkeyCVariable mVariable;

        GetLocalValueResponseContext(int stackIndex, Boolean isArg, MonkeyCVariable variable) {
            mStackTraceIndex = stackIndex;
            mIsArg = isArg;
            mVariable = variable;
        }
        
        public int getStackTraceIndex() {
            return mStackTraceIndex;
        }

        public Boolean isArg() {
            return mIsArg;
        }

        public MonkeyCVariable getVariable() {
            return mVariable;
        }
    }

    /**
     * Carries a value or details reply together with the ancestor stack saved in the command; the
     * stack's top is the outermost variable, and popping walks down toward the one the reply
     * describes.
     */
    private static class UpdateLocalValueResponseContext {
        private final int mStackTraceIndex;
        private final Stack<MonkeyCVariable> mAncestors;
        private final Response mResponse;

        UpdateLocalValueResponseContext(int stackIndex, Stack<MonkeyCVariable> ancestors, Response response) {
            mStackTraceIndex = stackIndex;
            mAncestors = ancestors;
            mResponse = response;
        }
        
        public int getStackTraceIndex() {
            return mStackTraceIndex;
        }

        public Stack<MonkeyCVariable> getAncestors() {
            return mAncestors;
        }

        public Response getResponse() {
            return mResponse;
        }
    }

    /**
     * Starts with no frames and frame 0 selected; frames appear only after a backtrace reply is
     * handled and populateFrames runs.
     */
    public FrameManager(IDebugProtocol protocol, UUID appId) {
        mProtocol = protocol;
        mAppId = appId;
        mStackTrace = new ArrayList<StackFrame>();
        mSelectedFrame = TOP_FRAME_INDEX;
        mBacktraceResponse = null;
        mLocalsStackIndex = null;
        mVariableUpdateIndex = null;
    }

    public List<StackFrame> getStackFrames() {
        return mStackTrace;
    }

    /**
     * Needs populateFrames to have added a frame first, because get(0) on an empty ArrayList
     * throws IndexOutOfBoundsException.
     */
    public Variable getGlobals() {
        return mStackTrace.get(TOP_FRAME_INDEX).getGlobals();
    }

    /**
     * Returns a new list with the selected frame's args first and then its locals; the globals
     * variable is not included.
     */
    public List<Variable> getLocalsInContext() {
        List<Variable> locals = new ArrayList<Variable>();
        StackFrame f = mStackTrace.get(mSelectedFrame);
        locals.addAll(f.getArgs());
        locals.addAll(f.getLocals());
        return locals;
    }

    /**
     * Only queues the command; the reply arrives through handleGetBackTraceResponse, and
     * populateFrames must be called afterward to build frames.
     */
    public void requestBacktrace(int pc) {
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(3, pc);
        mProtocol.queueCommand(mAppId, new GetBackTrace(context));
    }

    /**
     * Walks every frame and queues at most one local-value command per call. It returns false when
     * a command was queued, so the caller must wait for the reply, run populateLocalVariable and
     * call again. It returns true once the last frame is done, and the cursor is then reset for a
     * fresh walk.
     */
    public boolean requestLocals(DebugXml debugXml) {
        if (mLocalsStackIndex == null) {
            mLocalsStackIndex = TOP_FRAME_INDEX;
            mLocalsIndex = null;
        }

        // Resumes the current frame; a true result means this frame needs no more requests, either
        // because it was already populated or because its entries are used up.
        boolean request = requestFrameLocals(debugXml, mLocalsStackIndex);

        if (request && (mLocalsStackIndex + 1 < mStackTrace.size())) {
            ++mLocalsStackIndex;
            mLocalsIndex = null;

            // Moves past frames that finish without queuing anything, such as native frames or
            // frames already populated, until one queues a command or the last frame is reached.
            while (mLocalsIndex == null) {
                request = requestFrameLocals(debugXml, mLocalsStackIndex);

                if (!request || (mLocalsStackIndex + 1) >= mStackTrace.size()) {
                    break;
                }
                ++mLocalsStackIndex;
                mLocalsIndex = null;
            }
        }

        // Clearing the cursor only on completion lets a false return resume the same frame on the
        // next call.
        if (request) {
            mLocalsStackIndex = null;
        }

        return request;
    }

    /**
     * Requests the next variable of frame f, or marks the frame populated when none are left. The
     * command is built from mLocalsStackIndex rather than f, so callers keep the two equal, as
     * requestLocals does. Returns false only when a command was queued.
     */
    public boolean requestFrameLocals(DebugXml debugXml, int f) {
        StackFrame frame = mStackTrace.get(f);
        // Only table entries valid at this frame's pc are candidates, so the same function can
        // show a different set of locals at different pcs.
        List<LocalVariableTableEntry> locals = debugXml.getLocalVariableTable().getValidEntries(frame.pc);

        if (!frame.doRequestLocals()) {
            return true;
        }

        // With two valid entries the calls go -1 (self), 0, 1, and then the frame is marked
        // populated, giving n+1 requests for n entries.
        if (mLocalsIndex != null) {
            if ((mLocalsIndex + 1) < locals.size()) {
                ++mLocalsIndex;
            } else {
                frame.localsPopulated();
                return true;
            }
        } else {
            // Frames with pc -1 are printed as native, and here they get no variable requests at
            // all.
            if (frame.pc == -1) {
                frame.localsPopulated();
                return true;
            }
            mLocalsIndex = -1;
        }

        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(3, frame.pc);
        // The frame index goes in key 0 so handleGetLocalValueResponse knows which frame the reply
        // belongs to; the name in key 1 and the flag in key 4 travel the same way.
        context.put(0, mLocalsStackIndex);
        int localIndex = 0;
        
        if (mLocalsIndex >= 0) {
            LocalVariableTableEntry entry = locals.get(mLocalsIndex);
            context.put(1, entry.getName());
            context.put(4, entry.isArg());
            localIndex = entry.getStackIndex();
        } else {
            // Index -1 requests "self" before the frame's table entries
            context.put(1, "self");
            context.put(4, true);
        }

        // Both indices are narrowed to byte for the command; "self" uses local slot 0.
        mProtocol.queueCommand(mAppId, new GetLocalValue((byte) mLocalsStackIndex.intValue(), (byte) localIndex,
                context));
        return false;
    }

    /**
     * Queues a details or value command keyed by the variable's integer value for the reference
     * kinds and returns true, meaning a reply is pending. Class definitions, symbols and module
     * symbols are resolved on the spot from the debug tables, and those kinds and any others
     * return false, which tells callers to move straight on to the next variable.
     */
    private boolean updateLocalVariable(DebugXml debugXml, Variable variable, HashMap<Integer, Object> context) {
        if (variable instanceof ResourceVariable) {
            mProtocol.queueCommand(mAppId, new GetResourceDetails((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof ByteArrayVariable) {
            mProtocol.queueCommand(mAppId, new GetByteArrayValue((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof DoubleVariable) {
            mProtocol.queueCommand(mAppId, new GetDoubleValue((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof LongVariable) {
            mProtocol.queueCommand(mAppId, new GetLongValue((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof StringVariable) {
            mProtocol.queueCommand(mAppId, new GetStringValue((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof ArrayVariable) {
            mProtocol.queueCommand(mAppId, new GetArrayDetails((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof DictionaryVariable) {
            mProtocol.queueCommand(mAppId, new GetHashDetails((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof ObjectVariable) {
            mProtocol.queueCommand(mAppId, new GetObjectDetails((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else if (variable instanceof WeakPointerVariable) {
            mProtocol.queueCommand(mAppId, new GetWeakPointerDetails((Integer) variable.getMonkeyCVariable().getValue()
                    .getValue(), context));
        } else {
            if (variable instanceof ClassDefVariable) {
                Integer offset = (Integer)variable.getMonkeyCVariable().getValue().getValue();
                // An offset missing from the data offset table leaves the class name unset.
                DataEntryOffsetTableEntry tableEntry = debugXml.getDataOffsetTable().get(offset);

                if (tableEntry != null) {
                    String classDefName = tableEntry.getSymbol();
                    ((ClassDefVariable) variable).setClassName(classDefName);
                }
            } else if (variable instanceof SymbolVariable) {
                String symbolName = getSymbolName(debugXml, (Integer) variable.getMonkeyCVariable().getValue()
                        .getValue());
                ((SymbolVariable) variable).setSymbolName(symbolName);
            } else if (variable instanceof PrimitiveModuleVariable) {
                String ModuleName = getSymbolName(debugXml, (Integer) variable.getMonkeyCVariable().getValue()
                        .getValue());
                ((PrimitiveModuleVariable) variable).setModuleSymbolName(ModuleName);
            }
            // No command was queued, so the caller must not wait for a reply.
            return false;
        }

        return true;
    }

    /**
     * Same resumable walk over frames as requestLocals, but it visits the variables already
     * collected and fetches their values; false means a command is waiting for a reply, and true
     * means every frame has been handled.
     */
    public boolean updateLocals(DebugXml debugXml) {
        if (mLocalsStackIndex == null) {
            mLocalsStackIndex = TOP_FRAME_INDEX;
            mLocalsIndex = null;
        }

        boolean update = updateFrameLocals(debugXml, mLocalsStackIndex);

        if (update && (mLocalsStackIndex + 1 < mStackTrace.size())) {
            ++mLocalsStackIndex;
            mLocalsIndex = null;

            while (mLocalsIndex == null) {
                update = updateFrameLocals(debugXml, mLocalsStackIndex);

                if (!update || (mLocalsStackIndex + 1) >= mStackTrace.size()) {
                    break;
                }
                ++mLocalsStackIndex;
                mLocalsIndex = null;
            }
        }

        if (update) {
            mLocalsStackIndex = null;
        }

        return update;
    }

    /**
     * Visits the frame's args, then locals, then globals, starting at index 0 (there is no self
     * step here). Variables whose kind needs no command are handled inline and the method recurses
     * to the next one, so it returns false only after queuing a command or true once the list is
     * used up.
     */
    public boolean updateFrameLocals(DebugXml debugXml, int f) {
        StackFrame frame = mStackTrace.get(f);
        // The list is rebuilt on every call, and the cursor indexes into it, so the frame's
        // variables must not change during a walk.
        List<Variable> variables = new ArrayList<Variable>(frame.getArgs());
        variables.addAll(frame.getLocals());
        Variable globals = frame.getGlobals();

        if (globals != null) {
            variables.add(globals);
        }

        // A frame already updated finishes at once, so repeated walks skip it.
        if (!frame.doUpdateLocals()) {
            return true;
        }

        if (mLocalsIndex != null) {
            if ((mLocalsIndex + 1) < variables.size()) {
                ++mLocalsIndex;
            } else {
                frame.localsUpdated();
                return true;
            }
        } else {
            // An empty list or a native frame (pc -1) is marked updated without any request.
            if (variables.isEmpty() || (frame.pc == -1)) {
                frame.localsUpdated();
                return true;
            }
            mLocalsIndex = 0;
        }

        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(3, frame.pc);
        context.put(0, mLocalsStackIndex);

        Variable variable = variables.get(mLocalsIndex);

        // For top-level variables the ancestor stack holds only the variable itself, so the reply
        // is matched directly among the frame's variables.
        Stack<MonkeyCVariable> ancestors = new Stack<MonkeyCVariable>();
        ancestors.add(variable.getMonkeyCVariable());

        context.put(2, ancestors);
        
        // Each variable that needs no command costs one level of recursion, so a frame where none
        // queue a command recurses once per variable.
        if (!updateLocalVariable(debugXml, variable, context)) {
            return updateFrameLocals(debugXml, f);
        }
        
        return false;
    }

    /**
     * Walks only the direct children of the top frame's globals, with circular checks off; with no
     * globals the empty stack makes it return true immediately.
     */
    public boolean updateGlobals(DebugXml debugXml) {
        Stack<Variable> globalsStack = new Stack<Variable>();
        Variable globals = getGlobals();
        
        if (globals != null) {
            globalsStack.push(globals);
        }
        
        return updateVariableChildren(debugXml, globalsStack, TOP_FRAME_INDEX, false);
    }

    /**
     * Picks frame 0 for global walks and the selected frame otherwise, then delegates.
     */
    public boolean updateVariableChildren(DebugXml debugXml, Stack<Variable> ancestors, boolean updatingGlobal, boolean depthUnlimited) {
        if (updatingGlobal) {
            return updateVariableChildren(debugXml, ancestors, TOP_FRAME_INDEX, depthUnlimited);
        } else {
            return updateVariableChildren(debugXml, ancestors, mSelectedFrame, depthUnlimited);
        }
    }

    /**
     * Fetches values for the children of the variable on top of ancestors, one command per call,
     * with mVariableUpdateIndex as the cursor. Returns false while a reply is pending and true
     * when the parent is finished, already up to date, or the stack is empty. With depthUnlimited,
     * a child equal to any ancestor is skipped so reference cycles are not followed forever.
     */
    public boolean updateVariableChildren(DebugXml debugXml, Stack<Variable> ancestors, int frameIndex, boolean depthUnlimited) {
        Variable parent = null;
        List<Variable> variables = new ArrayList<Variable>();

        if ((ancestors == null) || ancestors.isEmpty()) {
            mVariableUpdateIndex = null;
            return true;
        }

        parent = ancestors.peek();

        // A parent already marked updated finishes at once and resets the cursor for the next
        // parent.
        if (!parent.childrenNeedUpdating()) {
            mVariableUpdateIndex = null;
            return true;
        }

        // Copied on every call, so the children list must stay the same size during the walk for
        // the cursor to stay valid.
        variables.addAll(parent.getChildren());

        if (mVariableUpdateIndex != null) {
            if ((mVariableUpdateIndex + 1) < variables.size()) {
                ++mVariableUpdateIndex;
            } else {
                parent.childrenUpdated(true);
                mVariableUpdateIndex = null;
                return true;
            }
        } else {
            // A childless parent is marked updated, unless it matches a more distant ancestor in
            // an unlimited walk.
            if (variables.isEmpty()) {
                boolean circularReference = false;
                if (depthUnlimited) {
                    int size = ancestors.size();
                    if (size > 1) {
                        // subList(0, size-2) leaves out the parent itself and its direct parent;
                        // with three ancestors only index 0 is compared, and with two the list is
                        // empty.
                        circularReference = findCircularReference(parent, ancestors.subList(0, size-2));
                    }
                }
                if (!circularReference) {
                    parent.childrenUpdated(true);
                }
                mVariableUpdateIndex = null;
                return true;
            }
            mVariableUpdateIndex = 0;
        }

        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(3, mStackTrace.get(frameIndex).pc);
        context.put(0, frameIndex);

        Variable variable = variables.get(mVariableUpdateIndex);
        // A child matching an ancestor is skipped by recursing, which advances the cursor to the
        // next child.
        if (depthUnlimited && findCircularReference(variable, ancestors)) {
            return updateVariableChildren(debugXml, ancestors, frameIndex, depthUnlimited);
        }
        // The child is pushed first and the ancestors are pushed from the parent down to the root,
        // so the root ends on top; updateLocalVariable pops the root first and follows each level
        // down to the child.
        Stack<MonkeyCVariable> ancestorsCtx = new Stack<MonkeyCVariable>();
        ancestorsCtx.push(variable.getMonkeyCVariable());
        for (int i = ancestors.size()-1; i >= 0; --i) {
            ancestorsCtx.push(ancestors.get(i).getMonkeyCVariable());
        }

        context.put(2, ancestorsCtx);

        // Children resolved without a command are handled inline by recursing to the next child.
        if(!updateLocalVariable(debugXml, variable, context)) {
            return updateVariableChildren(debugXml, ancestors, frameIndex, depthUnlimited);
        }
        
        return false;
    }

    /**
     * Compares by MonkeyCVariable equality, so a match means two entries have equal variable data,
     * not necessarily the same Variable object.
     */
    private boolean findCircularReference(Variable variable, List<Variable> ancestors) {
        for (Variable var : ancestors) {
            if (var.getMonkeyCVariable().equals(variable.getMonkeyCVariable())) {
                return true;
            }
        }
        return false;
    }

    public void upFrame(PrintStream out) {
        upFrame(out, DEFAULT_OPERATOR);
    }

    /**
     * Going up raises the index toward the end of the list; from frame 2 of 3, up by 1 is refused
     * and the selection stays.
     */
    public void upFrame(PrintStream out, int num) {
        int selectFrame = mSelectedFrame + num;

        if (selectFrame < mStackTrace.size()) {
            mSelectedFrame = selectFrame;
            printFrame(out);
        } else {
            out.println("Initial frame selected; you cannot go up.");
        }
    }

    public void downFrame(PrintStream out) {
        downFrame(out, DEFAULT_OPERATOR);
    }

    /**
     * Going down lowers the index toward 0; a step that would go below 0 leaves the selection
     * unchanged.
     */
    public void downFrame(PrintStream out, int num) {
        int selectFrame = mSelectedFrame - num;

        if (selectFrame >= 0) {
            mSelectedFrame = selectFrame;
            printFrame(out);
        } else {
            out.println("Bottom (innermost) frame selected; you cannot go down.");
        }
    }

    /**
     * Out-of-range indices only print a message; a valid one becomes the selected frame and is
     * printed.
     */
    public void frame(PrintStream out, int frame) {
        if ((frame < 0) || (frame >= mStackTrace.size())) {
            out.println("Frame index does not exist.");
        } else {
            mSelectedFrame = frame;
            printFrame(out);
        }
    }

    /**
     * Appends each arg's short string separated by ", "; with no args the builder stays empty and
     * the frame prints "()".
     */
    private void buildFrameShortArgs(PrintStream out, StringBuilder argList, int index) {
        List<Variable> args = mStackTrace.get(index).getArgs();
        int size = args.size();
        for (int i = 0; i < size; ++i) {
            argList.append(args.get(i).getShortVariableString());
            if ((i + 1) < size) {
                argList.append(", ");
            }
        }
    }

    private void printFrameLongArgs(PrintStream out, int index) {
        printFrameLongArgs(out, index, LOCAL_VARIABLE_LABEL_INDENT, LOCAL_VARIABLE_INDENT);
    }

    /**
     * Prints "No args." when the list is empty. Otherwise it prints the "Args:" label only if
     * labelIndent is at least four characters long, so the bare "%s" used by printFrameInfoArgs
     * suppresses it, and then it prints one long string per arg.
     */
    private void printFrameLongArgs(PrintStream out, int index, String labelIndent, String variableIndent) {
        List<Variable> args = mStackTrace.get(index).getArgs();
        if (args.isEmpty()) {
            out.format(labelIndent + LOCAL_VARIABLE_FORMAT, "", NO_ARGS);
        } else {
            if (labelIndent.length() >= FRAME_INFO_LOCAL_VARIABLE_LABEL_INDENT.length()) {
                out.format(labelIndent + LOCAL_VARIABLE_FORMAT, "", ARGS);
            }
            for (Variable v : args) {
                out.format(variableIndent + LOCAL_VARIABLE_FORMAT, "", v.getLongVariableString());
            }
        }
    }

    private void printFrameLocals(PrintStream out, int index) {
        printFrameLocals(out, index, LOCAL_VARIABLE_LABEL_INDENT, LOCAL_VARIABLE_INDENT);
    }

    /**
     * Mirror of printFrameLongArgs for locals, with the same label rule and the "No locals."
     * message.
     */
    private void printFrameLocals(PrintStream out, int index, String labelIndent, String variableIndent) {
        List<Variable> locals = mStackTrace.get(index).getLocals();
        if (locals.isEmpty()) {
            out.format(labelIndent + LOCAL_VARIABLE_FORMAT, "", NO_LOCALS);
        } else {
            if (labelIndent.length() >= FRAME_INFO_LOCAL_VARIABLE_LABEL_INDENT.length()) {
                out.format(labelIndent + LOCAL_VARIABLE_FORMAT, "", LOCALS);
            }
            for (Variable v : locals) {
                out.format(variableIndent + LOCAL_VARIABLE_FORMAT, "", v.getLongVariableString());
            }
        }
    }

    public void printFrame(PrintStream out) {
        printFrame(out, mSelectedFrame, true);
    }

    /**
     * Native frames (pc -1) show only the index and filename. Other frames show the function
     * symbol, the arg list and the file base name with the line number, and every frame except
     * index 0 also shows the hex pc.
     */
    private void printFrame(PrintStream out, int index, boolean printShortArgs) {
        StackFrame f = mStackTrace.get(index);

        if (f.pc == -1) {
            out.format(NATIVE_FRAME_INDEX_FORMAT, index, f.filename);
        } else {
            if (index == TOP_FRAME_INDEX) {
                StringBuilder argList = new StringBuilder();
                // When locals are printed in full below the frame, the short arg list is left
                // empty so args are not shown twice.
                if (printShortArgs) {
                    buildFrameShortArgs(out, argList, index);
                }
                out.format(TOP_FRAME_INDEX_FORMAT, index, f.getFunctionSymbol(), argList.toString(),
                        new File(f.filename).getName(), f.lineNumber);
            } else {
                StringBuilder argList = new StringBuilder();
                if (printShortArgs) {
                    buildFrameShortArgs(out, argList, index);
                }
                out.format(FRAME_INDEX_FORMAT, index, f.pc, f.getFunctionSymbol(), argList.toString(), new File(
                        f.filename).getName(), f.lineNumber);
            }
        }
    }

    /**
     * Prints every frame from index 0, with full args and locals when printLocals is set.
     */
    public void printStackTrace(PrintStream out, boolean printLocals) {
        printStackTrace(out, TOP_FRAME_INDEX, mStackTrace.size(), printLocals);
    }

    /**
     * Prints the first count frames starting at index 0; for 5 frames and a count of 2, indices 0
     * and 1 are printed and the "more frames" note follows.
     */
    public void printOuterStackTrace(PrintStream out, int count, boolean printLocals) {
        int numFrames = mStackTrace.size();
        if (count < numFrames) {
            numFrames = count;
        }
        printStackTrace(out, TOP_FRAME_INDEX, numFrames, printLocals);

        if (numFrames < mStackTrace.size()) {
            out.println("(More stack frames follow...)");
        }
    }

    /**
     * Prints the last count frames; for 5 frames and a count of 2, startIndex is 3, so indices 3
     * and 4 are printed, and a count of at least the size prints them all.
     */
    public void printInnerStackTrace(PrintStream out, int count, boolean printLocals) {
        int startIndex = TOP_FRAME_INDEX;
        int numFrames = mStackTrace.size();
        if (count < numFrames) {
            startIndex = numFrames - count;
        }
        printStackTrace(out, startIndex, numFrames, printLocals);
    }

    private void printStackTrace(PrintStream out, int startIndex, int numFrames, boolean printLocals) {
        for (int i = startIndex; i < numFrames; ++i) {
            // The short arg list is turned off exactly when the long listing follows.
            printFrame(out, i, !printLocals);

            if (printLocals) {
                printFrameLongArgs(out, i);
                printFrameLocals(out, i);
            }
        }
    }

    /**
     * Function that prints the current frame information.
     */
    public boolean printFrameInfo(PrintStream out, Integer index) {
        String frameCallInfo;

        // A null index means the selected frame; false is returned for an out-of-range index so
        // the caller can report it.
        int frameIndex = (index == null) ? mSelectedFrame : index.intValue();
        int stackSize = mStackTrace.size();

        if ((frameIndex < 0) || (frameIndex >= stackSize)) {
            return false;
        }

        StackFrame frame = mStackTrace.get(frameIndex);
        String frameInfo;
        if (frame.pc == -1) {
            frameInfo = String.format(NATIVE_FRAME_INFO_FORMAT, frameIndex, frame.filename);
        } else {
            frameInfo = String.format(FRAME_INFO_FORMAT, frameIndex, frame.pc, frame.getFunctionSymbol(), new File(
                    frame.filename).getName(), frame.lineNumber);
        }

        // A single frame has no neighbour, so only the frame line is printed.
        if (stackSize == 1) {
            frameCallInfo = null;
        } else {
            StackFrame callFrame;
            String callLabel;

            // For 3 frames, index 2 is described through frame 1 as "caller of frame", while
            // indices 0 and 1 are described through the next frame up as "called by frame".
            if (frameIndex == stackSize - 1) {
                // If it is the last frame, make the call frame the frame below it.
                callLabel = "caller of frame";
                callFrame = mStackTrace.get(frameIndex - 1);
            } else {
                // Otherwise, make the call frame the frame above it.
                callLabel = "called by frame";
                callFrame = mStackTrace.get(frameIndex + 1);
            }

            if (callFrame.pc == -1) {
                frameCallInfo = String.format(NATIVE_FRAME_INFO_CALL_FORMAT, callLabel, callFrame.filename);
            } else {
                frameCallInfo = String.format(FRAME_INFO_CALL_FORMAT, callLabel, callFrame.pc);
            }
        }

        out.print(frameInfo);
        if (frameCallInfo != null) {
            out.print(frameCallInfo);
        }

        return true;
    }

    /**
     * A null index means the selected frame; onlyArgs uses "%s" indents, which gives no padding
     * and no "Args:" label.
     */
    public void printFrameInfoArgs(PrintStream out, Integer index, boolean onlyArgs) {
        int frameIndex = (index == null) ? mSelectedFrame : index;
        if (onlyArgs) {
            printFrameLongArgs(out, frameIndex, "%s", "%s");
        } else {
            printFrameLongArgs(out, frameIndex, FRAME_INFO_LOCAL_VARIABLE_LABEL_INDENT,
                    FRAME_INFO_LOCAL_VARIABLE_INDENT);
        }
    }

    /**
     * Same choice of indents as printFrameInfoArgs, applied to the frame's locals.
     */
    public void printFrameInfoLocals(PrintStream out, Integer index, boolean onlyLocals) {
        int frameIndex = (index == null) ? mSelectedFrame : index;
        if (onlyLocals) {
            printFrameLocals(out, frameIndex, "%s", "%s");
        } else {
            printFrameLocals(out, frameIndex, FRAME_INFO_LOCAL_VARIABLE_LABEL_INDENT, FRAME_INFO_LOCAL_VARIABLE_INDENT);
        }
    }

    /**
     * Prints nothing when the top frame has no globals; otherwise it prints one line per child of
     * the globals variable.
     */
    public void printGlobals(PrintStream out) {
        Variable globals = getGlobals();
        if (globals != null) {
            for (Variable v : globals.getChildren()) {
                out.format(LOCAL_VARIABLE_FORMAT, v.getLongVariableString());
            }
        }
    }

    /**
     * Turns the stored backtrace into frames, looking up source for each pc. It appends to the
     * existing list and returns false when no backtrace reply has been handled yet. The first
     * frame is always given the globals variable.
     */
    public boolean populateFrames(DebugXml debugXml) {
        if (mBacktraceResponse != null) {
            for (Integer pcValue : mBacktraceResponse.getStackResponse()) {
                // A pc in this range gets a frame built with no arguments and no table lookup.
                if ((pcValue >= 0x30000000) && (pcValue < 0x50000000)) {
                    mStackTrace.add(new StackFrame());
                    continue;
                }

                // Source lookup needs both a function table entry for the pc and a line entry
                // whose pc falls inside that function; otherwise the frame is labeled "No Source
                // Available".
                FunctionTableEntry funcEntry = debugXml.getFunctionTable().get(pcValue);
                PcToLineNumberTableEntry pcEntry = null;

                if (funcEntry != null) {
                    pcEntry = debugXml.getPcToLineNumberTable().findLine(pcValue);
                    if ((pcEntry != null) && !funcEntry.pcInRange(pcEntry.getPcValue())) {
                        pcEntry = null;
                    }
                }

                if (pcEntry != null) {
                    mStackTrace.add(new StackFrame(pcEntry.getFilename(), pcEntry.getLineNumber(), pcValue,
                            Symbol.unmangleSymbol(pcEntry.getSymbol()), pcEntry.getFunctionId()));
                } else {
                    mStackTrace.add(new StackFrame("No Source Available", pcValue));
                }

            }

            // An empty backtrace still yields one frame, so frame 0 always exists for globals and
            // printing afterward.
            if (mStackTrace.isEmpty()) {
                mStackTrace.add(new StackFrame("System Idle", 0));
            }

            if (!mStackTrace.isEmpty()) {
                // Globals start as an OBJECT variable named "$" with value 0; their children are
                // filled in later by updateGlobals.
                mStackTrace.get(TOP_FRAME_INDEX).addGlobals(
                        Variable.buildVariable(new MonkeyCVariable(GLOBALS_VARIABLE_NAME, new MonkeyCValue(
                                MonkeyCValue.Type.OBJECT, 0))));
            }
            return true;
        }

        return false;
    }

    /**
     * A failed reply is ignored, so any earlier backtrace stays in place.
     */
    public void handleGetBackTraceResponse(GetBackTrace command, GetBackTraceResponse response) {
        if (response.succeeded()) {
            mBacktraceResponse = new BacktraceResponseContext(response.getBackTrace());
        }
    }

    /**
     * Applies the stored local reply to its frame as an arg or a local, then clears the slot;
     * returns false when there is nothing to apply. Call it after each reply and before the next
     * requestLocals call.
     */
    public boolean populateLocalVariable() throws MonkeyDoDoHelper.MonkeyDoDoException {
        if (mGetLocalResponse != null) {
            int stackIndex = mGetLocalResponse.getStackTraceIndex();
            StackFrame sf = mStackTrace.get(stackIndex);
            Boolean isArg = mGetLocalResponse.isArg();

            Variable variable = Variable.buildVariable(mGetLocalResponse.getVariable());

            if (isArg) {
                sf.addArg(variable);
            } else {
                sf.addLocal(variable);
            }

            mGetLocalResponse = null;
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the variable from the command's own context (frame index in key 0, name in key 1,
     * arg flag in key 4) plus the value in the reply; failed replies leave the slot unchanged.
     */
    public void handleGetLocalValueResponse(GetLocalValue command, GetLocalValueResponse response) {
        if (response.succeeded()) {
            MonkeyCValue value = response.getValue();
            int stackTraceIndex = (Integer) command.getContext().get(0);
            String name = (String) command.getContext().get(1);
            Boolean isArg = (Boolean) command.getContext().get(4);

            mGetLocalResponse = new GetLocalValueResponseContext(stackTraceIndex, isArg, new MonkeyCVariable(name,
                    value));
        }
    }

    /**
     * Applies a stored value or details reply to the variable it describes. Called with nulls, it
     * takes the stored frame's args, locals and globals as the top level and the stored ancestor
     * stack. It recurses into children one popped level at a time and returns true only once the
     * reply has been applied.
     */
    public boolean updateLocalVariable(DebugXml debugXml, List<Variable> variables, Stack<MonkeyCVariable> ancestors)
            throws MonkeyDoDoHelper.MonkeyDoDoException {
        if (mUpdateLocalResponse != null) {
            if ((variables == null) && (ancestors == null)) {
                int stackIndex = mUpdateLocalResponse.getStackTraceIndex();
                StackFrame frame = mStackTrace.get(stackIndex);
                variables = new ArrayList<Variable>(frame.getArgs());
                variables.addAll(frame.getLocals());
                Variable globals = frame.getGlobals();

                if (globals != null) {
                    variables.add(globals);
                }

                ancestors = mUpdateLocalResponse.getAncestors();
            }

            Response response = mUpdateLocalResponse.getResponse();

            // Popping changes the stored stack itself, so each level is consumed as the walk goes
            // down.
            MonkeyCVariable updateVariable = ancestors.pop();

            // The first variable equal to the popped entry is taken; if none matches, the method
            // falls through and returns false with the reply still stored.
            for (Variable v : variables) {
                if (v.getMonkeyCVariable().equals(updateVariable)) {
                    // An empty stack means the popped entry is the target, so the reply is stored
                    // on it; otherwise the search moves into that variable's children.
                    if (ancestors.isEmpty()) {
                        if (response instanceof GetResourceDetailsResponse) {
                            ((ResourceVariable) v)
                                    .setResourceDetails(((GetResourceDetailsResponse) response).getResourceDetails());
                        } else if (response instanceof GetByteArrayValueResponse) {
                            ((ByteArrayVariable) v)
                                    .setByteArrayValue(((GetByteArrayValueResponse) response).getByteArray());
                        } else if (response instanceof GetDoubleValueResponse) {
                            ((DoubleVariable) v).setDoubleValue(((GetDoubleValueResponse) response).getDouble());
                        } else if (response instanceof GetLongValueResponse) {
                            ((LongVariable) v).setLongValue(((GetLongValueResponse) response).getLong());
                        } else if (response instanceof GetStringValueResponse) {
                            ((StringVariable) v).setStringValue(((GetStringValueResponse) response).getString());
                        } else if (response instanceof GetArrayDetailsResponse) {
                            ((ArrayVariable) v).setChildren(((GetArrayDetailsResponse) response).getArrayElements());
                        } else if (response instanceof GetHashDetailsResponse) {
                            ((DictionaryVariable) v).setTableEntries(((GetHashDetailsResponse) response).getHashEntries());
                        } else if (response instanceof GetWeakPointerDetailsResponse) {
                            GetWeakPointerDetailsResponse weakResponse = (GetWeakPointerDetailsResponse) response;
                            ((WeakPointerVariable) v).setDetails(weakResponse.isPointedToObjectAlive(),
                                    weakResponse.getPointedToObject());
                        } else if (response instanceof GetObjectDetailsResponse) {
                            List<ObjectValue.ObjectValueDetails> objectDetails = new ArrayList<ObjectValue.ObjectValueDetails>();

                            for (MonkeyCObjectDetails details : ((GetObjectDetailsResponse) response).getObjectDetails()) {
                                // Each object detail's class definition offset is looked up in the
                                // data offset table; a missing entry leaves the class name as an
                                // empty string.
                                DataEntryOffsetTableEntry entry = debugXml.getDataOffsetTable().get(
                                        (Integer) details.getClassDef().getValue());
                                String className = "";
                                if (entry != null) {
                                    className = entry.getSymbol();
                                }

                                HashMap<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue> symbols = new HashMap<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue>();
                                for (Map.Entry<MonkeyCValue, MonkeyCValue> symbolEntry : details.getSymbols().entrySet()) {
                                    // Field keys are symbol numbers and are turned into readable
                                    // names, which are null when the symbol table lacks the entry;
                                    // the raw key is kept beside the name.
                                    String symbolName = getSymbolName(debugXml, (Integer) symbolEntry.getKey().getValue());
                                    symbols.put(new ObjectDetailsReceivedEvent.SymbolInfo(symbolName, symbolEntry.getKey()),symbolEntry.getValue());
                                }

                                objectDetails.add(new ObjectValue.ObjectValueDetails(className, symbols));
                            }

                            ((ObjectVariable) v).setDetails(objectDetails);
                        } else {
                            // A reply type not handled above is left stored and reported as not
                            // applied.
                            return false;
                        }

                        mUpdateLocalResponse = null;
                        return true;
                    } else {
                        // Recursing with the children and the shortened stack descends one level;
                        // the matched variable's children must already exist for the next pop to
                        // find a match.
                        return updateLocalVariable(debugXml, v.getChildren(), ancestors);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Saves the frame index from key 0 and the ancestor stack from key 2 along with the reply;
     * only successful replies are kept.
     */
    public void handleUpdateLocalValueResponse(Command command, Response response) {
        if (response.succeeded()) {
            int stackIndex = (Integer) command.getContext().get(0);
            @SuppressWarnings("unchecked")
            Stack<MonkeyCVariable> ancestors = (Stack<MonkeyCVariable>) command.getContext().get(2);

            mUpdateLocalResponse = new UpdateLocalValueResponseContext(stackIndex, ancestors, response);
        }
    }

    /**
     * Returns the unmangled name for a symbol number, or null when the symbol table has no entry
     * for it.
     */
    private String getSymbolName(DebugXml debugXml, int symbol) {
        SymbolTableEntry symbolEntry = debugXml.getSymbolTable().getSymbol(symbol);
        if (symbolEntry != null) {
            return Symbol.unmangleSymbol(symbolEntry.getSymbol());
        }
        return null;
    }
}
