/*
 * Connects a debugger front end to one running Connect IQ app through a shell process, turning
 * request events into debug-protocol commands and device replies back into result events. The
 * constructor tunes device, app and platform channels onto a shell channel manager and registers
 * this object as listener on each, with the asynchronous debug protocol as the app's debug
 * subchannel. Requests arrive in handleEvent and are queued for mAppId, each with a context map
 * keyed by the CONTEXT_* constants; commandResponse reads that map back to label the events it
 * fires. PCs, symbol ids and class offsets are resolved through the tables of the loaded debug
 * XML. setEventDispatcher and readDebugXml must run before events or replies that need them
 * arrive, and several lifecycle callbacks end the session by calling detach.
 */
package com.garmin.connectiq.common.debugger;

import com.garmin.connectiq.common.communication.channels.app.AppChannelManager;
import com.garmin.connectiq.common.communication.channels.app.IAppSubChannel;
import com.garmin.connectiq.common.communication.channels.app.debug.AsyncDebugProtocol;
import com.garmin.connectiq.common.communication.channels.app.debug.DebugProtocolException;
import com.garmin.connectiq.common.communication.channels.app.debug.IDebugClient;
import com.garmin.connectiq.common.communication.channels.app.debug.IDebugProtocol;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.AddBreakpoint;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.Command;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.DeleteBreakpoint;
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
import com.garmin.connectiq.common.communication.channels.app.debug.commands.KillProgram;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.PauseExecution;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.ResumeExecution;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.StepInstruction;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCObjectDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.AddBreakpointResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.DeleteBreakpointResponse;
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
import com.garmin.connectiq.common.communication.channels.device.DeviceChannel;
import com.garmin.connectiq.common.communication.channels.device.IDeviceChannelListener;
import com.garmin.connectiq.common.communication.channels.platform.IPlatformChannelListener;
import com.garmin.connectiq.common.communication.channels.platform.PlatformChannel;
import com.garmin.connectiq.common.communication.channels.shell.ShellChannelManager;
import com.garmin.connectiq.common.communication.shell.IShellProcess;
import com.garmin.connectiq.common.communication.shell.IShellProcessListener;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.debug.LocalVariableTableEntry;
import com.garmin.connectiq.common.debug.PcToLineNumberTable;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;
import com.garmin.connectiq.common.debug.SymbolTableEntry;
import com.garmin.connectiq.common.debugger.dispatcher.EventDispatchJob;
import com.garmin.connectiq.common.debugger.dispatcher.IEventProcessor;
import com.garmin.connectiq.common.debugger.events.IDebugEvent;
import com.garmin.connectiq.common.debugger.events.debugger.AddBreakpointFailedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.ArrayChildrenReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.AttachedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.BadBreakpointRequestEvent;
import com.garmin.connectiq.common.debugger.events.debugger.BadRunToLocationEvent;
import com.garmin.connectiq.common.debugger.events.debugger.ByteArrayValueReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.ClassDefReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.DebuggerStartedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.DeleteBreakpointFailedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.DictionaryEntriesReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.DisconnectedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.DoubleValueReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.LocalValueReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.LongValueReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.ObjectDetailsReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.ResourceDetailsReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.ResumedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.StackTraceReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.StepReturnContextReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.StringValueReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.SuspendedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.SymbolNameReceivedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.TerminatedEvent;
import com.garmin.connectiq.common.debugger.events.debugger.WeakPointerDetailsReceivedEvent;
import com.garmin.connectiq.common.debugger.events.model.BreakpointRequest;
import com.garmin.connectiq.common.debugger.events.model.FetchLocalVariablesRequest;
import com.garmin.connectiq.common.debugger.events.model.GetArrayChildrenRequest;
import com.garmin.connectiq.common.debugger.events.model.GetByteArrayValueRequest;
import com.garmin.connectiq.common.debugger.events.model.GetClassDefRequest;
import com.garmin.connectiq.common.debugger.events.model.GetDictionaryEntriesRequest;
import com.garmin.connectiq.common.debugger.events.model.GetDoubleValueRequest;
import com.garmin.connectiq.common.debugger.events.model.GetLongValueRequest;
import com.garmin.connectiq.common.debugger.events.model.GetObjectDetailsRequest;
import com.garmin.connectiq.common.debugger.events.model.GetResourceDetailsRequest;
import com.garmin.connectiq.common.debugger.events.model.GetStackTraceRequest;
import com.garmin.connectiq.common.debugger.events.model.GetStringValueRequest;
import com.garmin.connectiq.common.debugger.events.model.GetSymbolNameRequest;
import com.garmin.connectiq.common.debugger.events.model.GetWeakPointerDetailsRequest;
import com.garmin.connectiq.common.debugger.events.model.KillRequest;
import com.garmin.connectiq.common.debugger.events.model.ResumeRequest;
import com.garmin.connectiq.common.debugger.events.model.RunToLineRequest;
import com.garmin.connectiq.common.debugger.events.model.StepInstructionRequest;
import com.garmin.connectiq.common.debugger.events.model.SuspendRequest;
import com.garmin.connectiq.common.monkeyc.Symbol;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Connect IQ Debugger Implementation.
 */
public class IQDebugger implements IDebugger, IDebuggerContext, IEventProcessor, IDebugClient, 
    IDeviceChannelListener, IShellProcessListener, IPlatformChannelListener
{     
    /// Index into the Command::mContext hash table containing the stack trace index
    public static final int CONTEXT_STACK_TRACE_INDEX = 0;
    
    /// Index into the Command::mContext hash table containing the name of a local variable
    public static final int CONTEXT_VARIABLE_NAME = 1;
    
    /// Index into the Command::mContext hash table containing a list of Variables that an object being described is nested in
    public static final int CONTEXT_ANCESTOR_VARIABLES = 2;
    
    /// Index into the Command::mContext hash table containing the PC context of an operation
    public static final int CONTEXT_PC_CONTEXT = 3;
        
    /// Index into the Command::mContext hash table containing the type of a variable
    public static final int CONTEXT_VARIABLE_TYPE = 4;
                                       
    /// The UUID of the app being debugged
    private final UUID mAppId;
    
    /// The translated source-to-PC xml file
    private DebugXml mDebugXml;
    
    /// Table of breakpoints currently set in the program being executed
    private final BreakpointTable mBreakpointTable;
            
    /// The low-level streams for reading data to and writing data from the currently running process
    private final IShellProcess mShellProcess;
        
    /// The shell channel to which all other high-level channels are attached
    private final ShellChannelManager mShellChannelManager;
    
    /// The device channel. Transmits information on apps running on the device
    private final DeviceChannel mDeviceChannel;

    /// The app channel. Subchannel for each app running on the device. This one is the debugger's.    
    private final AppChannelManager mAppChannelManager;
    
    /// The debug protocol manager. Manages parsing responses and queuing commands.
    private final IDebugProtocol mProtocol;
    
    /// The platform channel controls commands relating to the connected platform
    private final PlatformChannel mPlatformChannel;
        
    /// The object responsible for dispatching events
    private EventDispatchJob mDispatcher;
    
    /// Set to true once the application being debugged has started
    private boolean mAppStarted;

    /**
     * Class constructor.
     * @param appId      The ID of the app being debugged
     * @param shellProcess The shell process to communicate with.
     */
    public IQDebugger(UUID appId, IShellProcess shellProcess)
    {    
        mAppId                = appId;
        // mDebugXml stays null until readDebugXml runs, and the lookup methods below dereference
        // it without a null check, so debug XML must be loaded before suspends, backtraces,
        // local-variable, symbol or class-def requests are handled.
        mDebugXml             = null;        
        // getContext() returns this object, so the breakpoint table is handed the debugger itself
        // as its IDebuggerContext; at this point mProtocol and the channel fields are still
        // unassigned because they are set further down.
        mBreakpointTable      = new BreakpointTable(getContext());
        // Stays false until appStarted; the launch-failure, signature-failure and termination
        // callbacks check it before firing TerminatedEvent and detaching.
        mAppStarted           = false;
        
        mShellProcess = shellProcess;
        
        mShellChannelManager = new ShellChannelManager();
        // The shell channel manager carries all channel traffic over this process's streams, so it
        // gets the process before any channel is tuned onto it.
        mShellChannelManager.setShellProcess(mShellProcess);
            
        // tune in to the device channel and add a listener for messages from it
        mDeviceChannel = new DeviceChannel();
        // Registering the listener before tuning means the channel already has this debugger
        // attached when it starts receiving device messages.
        mDeviceChannel.addDeviceChannelListener(this);
        mShellChannelManager.tune(mDeviceChannel);
        
        // tune in to the app channel and tune in to a debugger subchannel via the debugger protocol
        mAppChannelManager = new AppChannelManager();
        // The protocol object plays two roles: it is the IDebugProtocol used to queue commands,
        // and it is also the app channel's debug subchannel.
        mProtocol = new AsyncDebugProtocol();
        // The field is typed IDebugProtocol, so a cast to IAppSubChannel is needed to register the
        // same object as a subchannel of the app channel manager.
        mAppChannelManager.tune((IAppSubChannel)mProtocol);        
        // The app channel manager is tuned onto the shell only after the debug subchannel is
        // registered on it.
        mShellChannelManager.tune(mAppChannelManager);
                
        // tune in to the platform channel and add a listener for messages from it
        mPlatformChannel = new PlatformChannel();
        mPlatformChannel.addPlatformChannelListener(this);
        // The platform channel is the only channel that detached() does not detune, so platform
        // messages such as "Connection Finished" keep arriving after the debug protocol detaches.
        mShellChannelManager.tune(mPlatformChannel);        
        
        // Process events are subscribed last, so processExited and shellDisconnected can only run
        // once every channel field and mProtocol has been assigned.
        mShellProcess.addShellProcessListener(this);        
    }
                    
    /**
     * Reads the specified file and merges it with any other debug xml provided
     */
    public void readDebugXml(File debugXmlFile) throws 
            ParserConfigurationException, SAXException, IOException, 
            DataEntryOffsetTableEntry.InvalidTypeException 
    {
        // A new reader is created for each call, so the only state kept between calls is the
        // accumulated mDebugXml.
        DebugXmlReader reader = new DebugXmlReader();
        DebugXml thisDebugxml = reader.readDebugXml(debugXmlFile);
            
        // The first file read becomes the debug XML object itself; every later file is merged into
        // it, so several files can be loaded one after another.
        if (mDebugXml == null) {
            mDebugXml = thisDebugxml;
        } else {
            mDebugXml.merge(thisDebugxml);
        }
    }
        
    /**
     * Sets the object responsible for dispatching events
     */
    public void setEventDispatcher(EventDispatchJob dispatcher)
    {
        // fireEvent dereferences the dispatcher without a check, so it must be set before attach
        // or before any callback that fires an event.
        mDispatcher = dispatcher;
    }
    
    /**
     * Fires the specified event to all event listeners.
     */
    private void fireEvent(IDebugEvent evt)
    {
        // Events are handed to the dispatcher's queue instead of being delivered to listeners
        // here, so this method returns without waiting for listeners to run.
        DebugUtils.logDebugMessage("Debugger.fireEvent() " + evt);
        mDispatcher.addEvent(evt);
    }
    
    /**
     * Return the symbol name from the internal ID.
     * @return If the given symbol is not found, returns null
     */
    private String getSymbolName(int id)
    {
        // The id is a key into the debug XML symbol table; a found entry's mangled name is passed
        // through Symbol.unmangleSymbol before it is returned.
        SymbolTableEntry symbol = mDebugXml.getSymbolTable().getSymbol(id);
        if (symbol != null) {
            return Symbol.unmangleSymbol(symbol.getSymbol());
        } else {
            // A null name is not treated as an error: handleGetSymbolNameRequest and
            // handleGetObjectDetailsResponse pass it straight into the events they fire.
            return null;
        }
    }
    
    /**
     * Looks at the specified PC and returns the next line number in the code stream, if it belongs in the same function
     * @return null if no line found or if it's not in the same function
     */
    private PcToLineNumberTableEntry findNextLineInFunction(int pc)
    {
        // Used by handleGetBackTraceResponse to find where a step-return would land: the next
        // source line after the given PC in the same function.
        PcToLineNumberTable t = mDebugXml.getPcToLineNumberTable();
                
        // A PC with no entry in the PC-to-line table yields null, so no step-return destination is
        // reported for it.
        PcToLineNumberTableEntry thisEntry = t.get(pc);
        if (null == thisEntry) {
            return null;
        }
        
        // get just the line number table for the file in which we're executing
        HashMap<Integer, PcToLineNumberTableEntry> lineNumbers = null;        
        try {
            // The per-file line table is looked up by canonical path, so the file of the current
            // entry has to be converted the same way before the lookup.
            String canonicalPath = thisEntry.getFile().getCanonicalPath();
            lineNumbers = t.getFileLineToEntryTable().get(canonicalPath);
            if (null == lineNumbers) {
                return null;
            }
        } catch (IOException ex) {
            return null;
        }        
    
        // find the index at which the line number is located, the next line is the next index 
        List<Integer> lineNos = new ArrayList<Integer>(lineNumbers.keySet());
        Collections.sort(lineNos);       
        int idx = lineNos.indexOf(thisEntry.getLineNumber());
        if (-1 != idx && idx < lineNos.size()-1) {
            // Both entries come from the per-file table, and their symbols are compared so that
            // the candidate line is only returned if it lies in the same function as the current
            // line.
            PcToLineNumberTableEntry currentLine = lineNumbers.get(lineNos.get(idx));
            PcToLineNumberTableEntry nextLine = lineNumbers.get(lineNos.get(idx+1));            
            // only return the next line if it belongs to the same function
            if (currentLine.getSymbol().equals(nextLine.getSymbol()))
                return nextLine;
        }             
        
        return null;        
    }
    
    /**
     * Process the given breakpoint command.
     */
    private void handleBreakpointRequest(BreakpointRequest evt)
    {
        // A request carrying line number -1 is dropped silently, with no table change and no
        // event.
        if (-1 != evt.getLineNumber()) {
            try {
                // REMOVED deletes the breakpoint, ADDED_SINGLE_USE adds a single-use one, and
                // every other request type falls to the default branch and adds a persistent
                // breakpoint.
                switch (evt.getType()) {
                    case REMOVED        : mBreakpointTable.deleteBreakpoint(evt.getFile(), evt.getLineNumber()); break;
                    case ADDED_SINGLE_USE : mBreakpointTable.addBreakpoint(evt.getFile(), evt.getLineNumber(), Breakpoint.Type.SINGLE_USE);    break;
                    default             : mBreakpointTable.addBreakpoint(evt.getFile(), evt.getLineNumber(), Breakpoint.Type.PERSISTENT); break;
                }            
            } catch (BreakpointTable.InvalidBreakpointLocationException ex) {
                // The invalid-location exception is caught around the whole switch, so it is
                // reported the same way whichever table call raised it, carrying the original
                // request back to listeners.
                fireEvent(new BadBreakpointRequestEvent(evt));
            }                        
        }
    }
    
    /**
     * Process the response for this command.
     */
    private void handleAddBreakpointResponse(AddBreakpoint command, AddBreakpointResponse response)
    {
        // On failure the breakpoint's file and line are looked up by the command's PC; if the
        // table holds no breakpoint at that PC, the event carries only the PC, with a null file
        // and a null line.
        if (!response.succeeded()) {
            int pc = command.getPcValue();
            File file = null;
            Integer lineNumber = null;
            Breakpoint breakpoint = mBreakpointTable.getBreakpoint(command.getPcValue());
            if (breakpoint != null) {
                file = breakpoint.getFile();
                lineNumber = breakpoint.getLineNumber();
            }
            fireEvent(new AddBreakpointFailedEvent(pc, file, lineNumber));
        }       
        
        // The table receives every add response, successful or not, and only after the failure
        // event has been built, so the lookup above sees the table as it was before the response
        // was applied.
        mBreakpointTable.addBreakpointCommandResponse(command, response);
    }
    
    /**
     * Process the response for this command.
     */
    private void handleDeleteBreakpointResponse(DeleteBreakpoint command, DeleteBreakpointResponse response)
    {
        // Mirrors the add-breakpoint case: on failure the file and line come from the table by PC
        // and are null when no breakpoint is recorded there.
        if (!response.succeeded()) {
            int pc = command.getPcValue();
            File file = null;
            Integer lineNumber = null;
            Breakpoint breakpoint = mBreakpointTable.getBreakpoint(command.getPcValue());
            if (breakpoint != null) {
                file = breakpoint.getFile();
                lineNumber = breakpoint.getLineNumber();
            }
            
            fireEvent(new DeleteBreakpointFailedEvent(pc, file, lineNumber));
        }       
        
        // The delete response reaches the table after the failure lookup, whether or not the
        // command succeeded.
        mBreakpointTable.deleteBreakpointCommandResponse(command, response);
    }
    
    /**
     * Process the given backtrace command.
     */
    private void handleGetStackTraceRequest(GetStackTraceRequest evt)
    {
        // Only the PC context is stored; handleGetBackTraceResponse reads it back to tag both the
        // stack trace event and the step-return context event.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        mProtocol.queueCommand(mAppId, new GetBackTrace(context));
    }
    
    /**
     * Process the response for this command.
     */    
    private void handleGetBackTraceResponse(GetBackTrace command, GetBackTraceResponse response)
    {
        // A failed backtrace produces no events at all, neither the stack trace nor the
        // step-return context.
        if (!response.succeeded())
            return;
                
        // The cast unboxes the value stored by handleGetStackTraceRequest; a context without
        // CONTEXT_PC_CONTEXT would make this unboxing throw.
        int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
        StackTraceReceivedEvent event = new StackTraceReceivedEvent(pcContext);
        // Each returned PC is resolved with findLine; PCs with no matching entry are skipped, so
        // the event's stack trace can hold fewer frames than the device reported.
        for (Integer pc : response.getBackTrace())
        {
            PcToLineNumberTableEntry entry = mDebugXml.getPcToLineNumberTable().findLine(pc);
            if (null != entry)
                event.addStackTraceEntry(entry.getFilename(), entry.getLineNumber(), entry.getPcValue());
        }
        
        // The stack trace event is queued before the step-return context event, so listeners
        // receive them in that order.
        fireEvent(event);
                        
        File stepReturnDestFile = null;
        Integer stepReturnDestLineNumber = null;
        Integer stepReturnDestFunctionId = null;            
        // Frame index 1 is the second resolved frame; the step-return destination is the line
        // following that frame's PC within its own function, found through findNextLineInFunction.
        if  (event.getStackTrace().size() > 1) {            
            PcToLineNumberTableEntry stepReturnEntry =  findNextLineInFunction(event.getStackTrace().get(1).pc);
                        
            // When no next line in the same function exists, the destination file, line and
            // function id all stay null, but the context event is still fired.
            if (null != stepReturnEntry) {
                stepReturnDestFile = new File(stepReturnEntry.getFilename());
                stepReturnDestLineNumber = stepReturnEntry.getLineNumber();
                stepReturnDestFunctionId = stepReturnEntry.getFunctionId();                
            }
        }
        // fire the step return context event
        StepReturnContextReceivedEvent srEvent = new StepReturnContextReceivedEvent(pcContext, stepReturnDestFile, stepReturnDestLineNumber, stepReturnDestFunctionId, event.getStackTrace().size()-1);
        fireEvent(srEvent);        
    }

    /**
     * Request a single local variable.
     * @param stackFrameIndex The index to the current stack frame.
     * @param localVarIndex The index to the local variable to take the snapshot of.
     * @param context Context for the command.
     */
    private void getLocalVariable(int stackFrameIndex, int localVarIndex, HashMap<Integer, Object> context)
    {
        // Both indexes are narrowed to byte, so values above 127 wrap around; for example, a local
        // index of 200 is sent as -56.
        mProtocol.queueCommand(mAppId, new GetLocalValue((byte)stackFrameIndex, (byte)localVarIndex, context));
    }

    /**
         * Request local variables from the app.
     * @param stackFramePc The PC at the current stack frame index.
     * @param stackFrameIndex The index to the current stack frame.
     * @param context Context for the command.
         */
    private void getLocalVariables(int stackFramePc, int stackFrameIndex, HashMap<Integer, Object> context)
    {
        // Only table entries valid at the frame's PC are requested, and each one becomes its own
        // GetLocalValue command with the entry's stack slot as index.
        for (LocalVariableTableEntry entry : mDebugXml.getLocalVariableTable().getValidEntries(stackFramePc)) {
            HashMap<Integer, Object> newContext = null;
            if (context != null) {
                // Each command gets its own copy of the context, because replies arrive later and
                // each must carry its own variable name; a shared map would leave every reply
                // labelled with the last name written.
                newContext = new HashMap<Integer, Object>(context);
            } else {
                newContext = new HashMap<Integer, Object>();
            }
            newContext.put(CONTEXT_VARIABLE_NAME, entry.getName());
            getLocalVariable(stackFrameIndex, entry.getStackIndex(), newContext);
        }
    }

    /**
     * Process the given local variable command.
     * @param evt The local variable request.
     */
    private void handleFetchLocalVariableRequest(FetchLocalVariablesRequest evt)
    {
        // Slot 0 of the frame is requested first and labelled "self", tagged with the frame index
        // and PC context so the reply can be placed under the right frame.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackIndex());
        context.put(CONTEXT_VARIABLE_NAME, "self"); 
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        getLocalVariable(evt.getStackIndex(), 0, context);
        
        // Only frame 0 also gets a "$" variable. It is built locally as an OBJECT value 0 and
        // fired immediately at stack index 0, without a device request.
        if (evt.getStackIndex() == 0) {
            // the top frame also reports a "$" object variable
            MonkeyCValue value = new MonkeyCValue(MonkeyCValue.Type.OBJECT, Integer.valueOf(0));
            LocalValueReceivedEvent selfEvent = new LocalValueReceivedEvent(evt.getPcContext(), 0, new MonkeyCVariable("$", value));
            fireEvent(selfEvent);            
        }            
        
        // A fresh base context holding only the PC context and frame index is built here; the map
        // above now belongs to the queued "self" command.
        context = new HashMap<Integer, Object>();
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackIndex());
        // evt.getStackPc() selects which local-variable table entries are in scope, while
        // evt.getStackIndex() tells the device which frame to read them from.
        getLocalVariables(evt.getStackPc(), evt.getStackIndex(), context);          
    }
    
    /**
     * Process the response from this command.
     */    
    private void handleGetLocalValueResponse(GetLocalValue command, GetLocalValueResponse response)
    {        
        // A failed local-value reply is dropped with no event, so the front end simply receives no
        // value for that variable.
        if (!response.succeeded())
            return;
        
        // Reading the value and unboxing the context entries can throw; any exception is printed
        // and swallowed, so one bad reply yields no event instead of escaping into the protocol's
        // callback.
        try {            
            MonkeyCValue value = response.getValue();
                        
            int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
            int stackTraceIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
            // The name is whatever the request stored: "self" for slot 0, or the debug XML table
            // name for other locals.
            String name = (String)command.getContext().get(CONTEXT_VARIABLE_NAME);
            
            fireEvent(new LocalValueReceivedEvent(pcContext, stackTraceIndex, new MonkeyCVariable(name, value)));
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }            
    }
    
    /**
     * Request a string value.
     */
    private void handleGetStringValueRequest(GetStringValueRequest evt)
    {
        // The variable's value is taken as an integer reference the device can resolve; the
        // ancestor chain is stored so the reply can be placed beneath its parent in the variable
        // tree.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        // The cast requires the variable's inner value to be an Integer; any other type throws
        // ClassCastException, which handleEvent catches and logs.
        mProtocol.queueCommand(mAppId, new GetStringValue((Integer) evt.getVar().getValue().getValue(), context));
    }
    
    /**
         *  Process the response from retrieving a string value.
         *
         * @param command Command specifics
         * @param response  Response specifics
         */
        private void handleGetStringValueResponse(GetStringValue command, GetStringValueResponse response)
        {
                // A failed string reply fires no event.
                if (!response.succeeded())
                        return;
                
                int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
                int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
                Stack<MonkeyCVariable> ancestors = null;
                // The ancestors are only passed on when the stored object is a Stack; anything
                // else, including an absent entry, is sent as null.
                if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
                        ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
                }
                fireEvent(new StringValueReceivedEvent(pcContext, stackIndex, ancestors, response.getString()));
        }
        
        /**
     * Request object details.
     */
    private void handleGetObjectDetailsRequest(GetObjectDetailsRequest evt)
    {
        // Same context layout as the other value requests: frame index, ancestor chain and PC
        // context, all read back by the matching response handler.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        mProtocol.queueCommand(mAppId, new GetObjectDetails((Integer) evt.getObject().getValue().getValue(), context));
    }
    
    /**
     *  Process the response from retrieving an object.
     * @param command Command specifics
     * @param response Response specifics
     */
    private void handleGetObjectDetailsResponse(GetObjectDetails command, GetObjectDetailsResponse response)
    {
        // The PC context and frame index are unboxed straight from the command context, so they
        // must have been stored by handleGetObjectDetailsRequest.
        int pcContext = (Integer) command.getContext().get(CONTEXT_PC_CONTEXT);
        int stackIndex = (Integer) command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
        Stack<MonkeyCVariable> ancestors = null;
        if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
            ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);
        }
        
        List<ObjectDetailsReceivedEvent.ObjectDetails> objectDetails = new ArrayList<ObjectDetailsReceivedEvent.ObjectDetails>();
        // The device may return several detail records for one object, and each becomes its own
        // ObjectDetails entry in the single event fired below.
        for (MonkeyCObjectDetails details : response.getObjectDetails()) {
            // find the name of this class def
            DataEntryOffsetTableEntry entry = mDebugXml.getDataOffsetTable().get((Integer) details.getClassDef().getValue());
            // An offset with no table entry leaves the class name as an empty string instead of
            // null.
            String className = "";                    
            if (entry != null) {
                className = entry.getSymbol();
            }
            
            // find the name of all the symbols
            HashMap<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue> symbols = new HashMap<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue>();
            // Each symbol key holds a symbol id that is resolved to a name, which may be null;
            // SymbolInfo keeps both that name and the raw key value.
            for (Map.Entry<MonkeyCValue, MonkeyCValue> symbolEntry : details.getSymbols().entrySet()) {
                String symbolName = getSymbolName((Integer)symbolEntry.getKey().getValue());
                symbols.put(new ObjectDetailsReceivedEvent.SymbolInfo(symbolName, symbolEntry.getKey()), symbolEntry.getValue());
            }
            
            ObjectDetailsReceivedEvent.ObjectDetails od = new ObjectDetailsReceivedEvent.ObjectDetails(className, symbols);
            objectDetails.add(od);
        }
        // One event carries every detail record, labelled with the PC context, frame index and
        // ancestors taken from the original request.
        fireEvent(new ObjectDetailsReceivedEvent(pcContext, stackIndex, ancestors, objectDetails));        
    }
    
    /**
     * Process the request for array details.
     */
    private void handleGetArrayChildrenRequest(GetArrayChildrenRequest evt)
    {
        // The array's value is sent as its integer reference; the reply handler tags the returned
        // elements with the stored context.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());        
        mProtocol.queueCommand(mAppId, new GetArrayDetails((Integer) evt.getArray().getValue().getValue(), context));
    }
    
    /**
         * Process the response for getting array details.
         * @param command Command specifics
         * @param response Response specifics
         */
        private void handleGetArrayDetailsResponse(GetArrayDetails command, GetArrayDetailsResponse response)
        {
                // Context values are read back exactly as handleGetArrayChildrenRequest stored
                // them.
                int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
                int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
                Stack<MonkeyCVariable> ancestors = null;
                if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
                        ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
                }
                // The element list from the reply is passed on unchanged, together with the
                // ancestor chain so listeners can attach the elements beneath the array.
                fireEvent(new ArrayChildrenReceivedEvent(pcContext, stackIndex, ancestors, response.getArrayElements()));
        }
        
        /**
     * Process the request for dictionary entries.
     */
    private void handleGetDictionaryEntriesRequest(GetDictionaryEntriesRequest evt)
    {
        // Dictionaries are fetched with the hash-details command, using the dictionary value's
        // integer reference.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        mProtocol.queueCommand(mAppId, new GetHashDetails((Integer) evt.getDictionary().getValue().getValue(), context));
    }
    
    /**
     * Process the response for getting hash details.
     * @param command Command specifics
     * @param response Response specifics
     */
    private void handleGetHashDetailsResponse(GetHashDetails command, GetHashDetailsResponse response)
    {
        // The context keys mirror those stored by handleGetDictionaryEntriesRequest.
        int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
        int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
        Stack<MonkeyCVariable> ancestors = null;
        if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
            ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
        }
        // The hash entries from the reply are forwarded unchanged in a
        // DictionaryEntriesReceivedEvent.
        fireEvent(new DictionaryEntriesReceivedEvent(pcContext, stackIndex, ancestors, response.getHashEntries()));        
    }
    
    /**
     * Request a Long value.
     */
    private void handleGetLongValueRequest(GetLongValueRequest evt)
    {
        // The request passes the variable's integer reference, and the reply delivers the Long
        // value itself.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        mProtocol.queueCommand(mAppId, new GetLongValue((Integer) evt.getVar().getValue().getValue(), context));
    }
    
    /**
         *  Process the response from retrieving a Long value.
         *
         * @param command Command specifics
         * @param response  Response specifics
         */
        private void handleGetLongValueResponse(GetLongValue command, GetLongValueResponse response)
        {
                // Reads the context stored by handleGetLongValueRequest to label the reply.
                int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
                int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
                Stack<MonkeyCVariable> ancestors = null;
                if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
                        ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
                }
                // The Long from the reply is forwarded with the same frame, ancestor and PC labels
                // as the request.
                fireEvent(new LongValueReceivedEvent(pcContext, stackIndex, ancestors, response.getLong()));
        }
        
        /**
     * Request a Double value.
     */
    private void handleGetDoubleValueRequest(GetDoubleValueRequest evt)
    {
        // The request passes the variable's integer reference, and the reply delivers the Double
        // value itself.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        mProtocol.queueCommand(mAppId, new GetDoubleValue((Integer) evt.getVar().getValue().getValue(), context));
    }
    
    /**
         * Process the response for retrieving a Double value.
         *
         * @param command Command specifics
         * @param response  Response specifics
         */
        private void handleGetDoubleValueResponse(GetDoubleValue command, GetDoubleValueResponse response)
        {
                // Reads the context stored by handleGetDoubleValueRequest to label the reply.
                int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
                int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
                Stack<MonkeyCVariable> ancestors = null;
                if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
                        ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
                }
                // The Double from the reply is forwarded with the request's labels.
                fireEvent(new DoubleValueReceivedEvent(pcContext, stackIndex, ancestors, response.getDouble()));
        }
        
        /**
     * Request a ByteArray value.
     */
    private void handleGetByteArrayValueRequest(GetByteArrayValueRequest evt)
    {
        // The request passes the byte array's integer reference to the device.
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());
        mProtocol.queueCommand(mAppId, new GetByteArrayValue((Integer) evt.getVar().getValue().getValue(), context));
    }
    
    /**
         * Process the response for retrieving a ByteArray value.
         *
         * @param command Command specifics
         * @param response  Response specifics
         */
        private void handleGetByteArrayValueResponse(GetByteArrayValue command, GetByteArrayValueResponse response)
        {
                // Reads the context stored by handleGetByteArrayValueRequest to label the reply.
                int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
                int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
                Stack<MonkeyCVariable> ancestors = null;
                if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
                        ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
                }
                // The byte array from the reply is forwarded with the request's labels.
                fireEvent(new ByteArrayValueReceivedEvent(pcContext, stackIndex, ancestors, response.getByteArray()));
        }
        
        /**
     * Request a symbol name based on an index.
     */
    private void handleGetSymbolNameRequest(GetSymbolNameRequest evt)
    {
        // Answered locally from the debug XML symbol table with no device round trip; the event is
        // fired even when the name is null.
        String symbolName = getSymbolName((Integer) evt.getVar().getValue().getValue());
        fireEvent(new SymbolNameReceivedEvent(evt.getPcContext(), symbolName, evt.getStackTraceIndex(), evt.getAncestors()));
    }
    
    /**
     * Request a class definition name.
     */
    private void handleGetClassDefRequest(GetClassDefRequest evt)
    {
        // Answered locally: the variable's value is used as an offset into the data-offset table.
        Integer offset = (Integer) evt.getVar().getValue().getValue();
        DataEntryOffsetTableEntry tableEntry = mDebugXml.getDataOffsetTable().get(offset);
        // When the offset has no entry, no event is fired, so the requester receives no reply at
        // all.
        if (tableEntry != null) {
            String classDefName = tableEntry.getSymbol();
            fireEvent(new ClassDefReceivedEvent(evt.getPcContext(), classDefName, evt.getStackTraceIndex(), evt.getAncestors()));
        }
    }
    
    /**
     * Sets a single-use breakpoint at the requested line and resumes execution.
     * If the location is invalid, a bad run-to-location event is fired instead.
     */
    private void handleRunToLineRequest(RunToLineRequest evt)
    {
        // The single-use breakpoint must be in place before execution resumes; otherwise the
        // program could run past the target line.
        try {
            mBreakpointTable.addBreakpoint(evt.getFile(), evt.getLineNumber(), Breakpoint.Type.SINGLE_USE);
        } catch (BreakpointTable.InvalidBreakpointLocationException ex) {
            // On an invalid location the method returns here, so execution is not resumed and the
            // program stays suspended.
            fireEvent(new BadRunToLocationEvent(evt.getPcContext(), evt.getFile().getAbsolutePath(), evt.getLineNumber()));
            return;
        }
        
        // Resume is queued without a context map; its reply is handled by the ResumeExecution
        // branch of commandResponse.
        mProtocol.queueCommand(mAppId, new ResumeExecution());
    }
    
    /**
     * Request details of a weak pointer.
     */
    private void handleGetWeakPointerDetailsRequest(GetWeakPointerDetailsRequest evt)
    {
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());        
        mProtocol.queueCommand(mAppId, new GetWeakPointerDetails((Integer) evt.getWeakPointer().getValue().getValue(), context));
    }
    
    /**
     * Process the response for weak pointer details.
     */
    private void handleGetWeakPointerDetailsResponse(GetWeakPointerDetails command, GetWeakPointerDetailsResponse response)
    {
        int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
        int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
        Stack<MonkeyCVariable> ancestors = null;
        if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
            ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
        }
        
        fireEvent(new WeakPointerDetailsReceivedEvent(pcContext, stackIndex, ancestors, 
            response.isPointedToObjectAlive(), response.getPointedToObject()));
    }
    
    /** 
     * Request details of a resource.
     */
    private void handleGetResourceDetailsRequest(GetResourceDetailsRequest evt)
    {
        HashMap<Integer, Object> context = new HashMap<Integer, Object>();
        context.put(CONTEXT_STACK_TRACE_INDEX, evt.getStackTraceIndex());
        context.put(CONTEXT_ANCESTOR_VARIABLES, evt.getAncestors());
        context.put(CONTEXT_PC_CONTEXT, evt.getPcContext());        
        mProtocol.queueCommand(mAppId, new GetResourceDetails((Integer) evt.getResource().getValue().getValue(), context));
    }

        /** 
         * Process the response for resource details.
         */
        private void handleGetResourceDetailsResponse(GetResourceDetails command, GetResourceDetailsResponse response)
        {
                int pcContext = (Integer)command.getContext().get(CONTEXT_PC_CONTEXT);
                int stackIndex = (Integer)command.getContext().get(CONTEXT_STACK_TRACE_INDEX);
                Stack<MonkeyCVariable> ancestors = null;
                if (command.getContext().containsKey(CONTEXT_ANCESTOR_VARIABLES) && command.getContext().get(CONTEXT_ANCESTOR_VARIABLES) instanceof Stack) {
                        ancestors = (Stack<MonkeyCVariable>)command.getContext().get(CONTEXT_ANCESTOR_VARIABLES);  
                }
                
                fireEvent(new ResourceDetailsReceivedEvent(pcContext, stackIndex, ancestors, 
                        response.getResourceType(), response.getResourceDetails()));
        }
    
    //--------------------------------------------------------------------------
    //
    // IEventProcessor
    //
    //--------------------------------------------------------------------------
    
    /**
     * Handles any new events generated in the Event Dispatch Thread.
     */
    @Override
    public void handleEvent(IDebugEvent evt)
    {
        // Each request event is matched in the order listed, and the first matching instanceof
        // branch wins; events of any other type are ignored.
        DebugUtils.logDebugMessage("Debugger.handleEvent() " + evt);
            
        try {                
            if (evt instanceof KillRequest) {
                // Kill, resume, step and suspend need no context, so they are queued directly;
                // none of them adds a context entry for the reply.
                mProtocol.queueCommand(mAppId, new KillProgram());

            } else if (evt instanceof BreakpointRequest) {
                handleBreakpointRequest((BreakpointRequest)evt);

            } else if (evt instanceof ResumeRequest) {
                mProtocol.queueCommand(mAppId, new ResumeExecution());

            } else if (evt instanceof StepInstructionRequest) {                
                mProtocol.queueCommand(mAppId, new StepInstruction());

            } else if (evt instanceof RunToLineRequest) {                
                handleRunToLineRequest((RunToLineRequest)evt);
                
            } else if (evt instanceof SuspendRequest) {
                mProtocol.queueCommand(mAppId, new PauseExecution());
                
            } else if (evt instanceof GetStackTraceRequest) {                
                handleGetStackTraceRequest((GetStackTraceRequest)evt);                                             

            } else if (evt instanceof FetchLocalVariablesRequest) {
                handleFetchLocalVariableRequest((FetchLocalVariablesRequest)evt);     

            } else if (evt instanceof GetStringValueRequest) {
                handleGetStringValueRequest((GetStringValueRequest)evt);                                             

            } else if (evt instanceof GetObjectDetailsRequest) {
                handleGetObjectDetailsRequest((GetObjectDetailsRequest)evt);                                             

            } else if (evt instanceof GetArrayChildrenRequest) {
                handleGetArrayChildrenRequest((GetArrayChildrenRequest)evt);
                
            } else if (evt instanceof GetDictionaryEntriesRequest) {
                handleGetDictionaryEntriesRequest((GetDictionaryEntriesRequest)evt);
                
            } else if (evt instanceof GetLongValueRequest) {
                handleGetLongValueRequest((GetLongValueRequest)evt);
                
            } else if (evt instanceof GetDoubleValueRequest) {
                handleGetDoubleValueRequest((GetDoubleValueRequest)evt);
                
            } else if (evt instanceof GetByteArrayValueRequest) {
                handleGetByteArrayValueRequest((GetByteArrayValueRequest)evt);
                
            } else if (evt instanceof GetSymbolNameRequest) {
                handleGetSymbolNameRequest((GetSymbolNameRequest)evt);                                             
            
            } else if (evt instanceof GetClassDefRequest) {
                handleGetClassDefRequest((GetClassDefRequest)evt);                
                
            } else if (evt instanceof GetWeakPointerDetailsRequest) {
                handleGetWeakPointerDetailsRequest((GetWeakPointerDetailsRequest)evt); 
                
            } else if (evt instanceof GetResourceDetailsRequest) {
                handleGetResourceDetailsRequest((GetResourceDetailsRequest)evt);
            }
        }
        catch(ClassCastException ex) {
            // ClassCastException and NullPointerException from a malformed request are logged and
            // do not leave handleEvent; other exception types are not caught here.
            DebugUtils.logException(ex);
        }
        catch(NullPointerException ex) {
            DebugUtils.logException(ex);
        }
    }
              
    //---------------------------------------------------------------------------
    //
    // IDebugger                    
    //                                                             
    //---------------------------------------------------------------------------
    /**
     * Attaches the debug protocol to this client.
     * 
     * @throws DebugProtocolException if attaching fails
     */
    public void attach() throws DebugProtocolException
    {                
        // Passes this object as the protocol's client, so attached, detached, suspended and
        // commandResponse are called back on it.
        mProtocol.attach(this);        
    }
        
    /**
     * Detaches the debug protocol and stops listening to the shell process.
     */
    public void detach()
    {
        // Several callbacks below call this method, and it keeps no flag of its own, so each of
        // those calls reaches mProtocol.detach() and the listener removal.
        mProtocol.detach();
        mShellProcess.removeShellProcessListener(this);                
    }
                        
    //---------------------------------------------------------------------------
    //
    // IDebuggerContext                    
    //                                                             
    //---------------------------------------------------------------------------
    /**
     * Return the object representing the debugxml file parsed by this debugger.
     */
    @Override
    public DebugXml getDebugXml()
    {
        // Returns null until readDebugXml has been called.
        return mDebugXml;
    }
        
    /**
     * Queue a command to the debug command protocol for processing. This method should be used whenever
     * a command wishes to obtain data from the device.
     */
    @Override
    public void queueCommand(Command command)
    {
        // Every command goes to mAppId, and no context is added here, so callers must put into the
        // command any context its reply handler needs.
        mProtocol.queueCommand(mAppId, command);
    }

    @Override
    public IDebuggerContext getContext() {
        // Returns this debugger as its own context; the constructor passes it to the breakpoint
        // table.
        return (IDebuggerContext)this;
    }
        
    //---------------------------------------------------------------------------
    //
    // IDebugClient                    
    //                                                             
    //---------------------------------------------------------------------------
    
    /**
     * Fired when attach is successful.
     */
    @Override
    public void attached() {
        // Only an event is queued here; the application state is not changed.
        fireEvent(new AttachedEvent());                     
    }

    /**
     * Fired when the protocol is detached; stops listening to the device and app channels.
     */
    @Override
    public void detached() {
        // The disconnect event is queued first, then the device and app channels are detuned; the
        // platform channel stays tuned.
        fireEvent(new DisconnectedEvent());
        mShellChannelManager.detune(mDeviceChannel);
        mShellChannelManager.detune(mAppChannelManager);
    }
    
    /**
     * Called when the app is suspended.
     * @param appId The app ID.
     * @param pc The current PC.
     */
    @Override
    public void suspended(UUID appId, int pc)
    {
        // Location fields stay null when the PC has no exact entry in the PC-to-line table, and
        // the SuspendedEvent is fired anyway.
        String filename = null;
        Integer lineNumber = null;
        Integer funcId = null;
        PcToLineNumberTableEntry entry = mDebugXml.getPcToLineNumberTable().get(pc);
        if (entry != null) {
            filename = entry.getFilename();
            lineNumber = entry.getLineNumber();
            funcId = entry.getFunctionId();
        }
        // The breakpoint flag is computed before mBreakpointTable.suspended(pc) runs, so it
        // reflects the table as it was when the stop was reported.
        fireEvent(new SuspendedEvent(pc, filename, lineNumber, funcId, mBreakpointTable.getBreakpoint(pc) != null));
        mBreakpointTable.suspended(pc);
    }
    
    /**
     * Called whenever the response for the given commands is received.
     * @param appId The app ID.
     * @param command The command that the response comes from.
     * @param response The response to the command.
     */
    @Override
    public void commandResponse(UUID appId, Command command, Response response)
    {                               
        // Only a successful resume produces ResumedEvent; kill, step and pause replies have no
        // branch here and produce no event.
        if (command instanceof ResumeExecution) {
            if (response.succeeded())
                fireEvent(new ResumedEvent());                     

        } else if (command instanceof GetBackTrace) {                
            // Each response is cast to the type matching its command; a mismatched pair would
            // throw ClassCastException, which this method does not catch.
            handleGetBackTraceResponse((GetBackTrace)command, (GetBackTraceResponse)response);                                             

        } else if (command instanceof GetLocalValue) {                        
            handleGetLocalValueResponse((GetLocalValue)command, (GetLocalValueResponse)response);

        } else if (command instanceof GetStringValue) {
            handleGetStringValueResponse((GetStringValue)command, (GetStringValueResponse)response);

        } else if (command instanceof GetObjectDetails) {
            handleGetObjectDetailsResponse((GetObjectDetails)command, (GetObjectDetailsResponse)response);

        } else if (command instanceof GetArrayDetails) {
            handleGetArrayDetailsResponse((GetArrayDetails)command, (GetArrayDetailsResponse)response);
            
        } else if (command instanceof GetHashDetails) {
            handleGetHashDetailsResponse((GetHashDetails)command, (GetHashDetailsResponse)response);
            
        } else if (command instanceof GetLongValue) {
            handleGetLongValueResponse((GetLongValue)command, (GetLongValueResponse)response);
            
        } else if (command instanceof GetDoubleValue) {
            handleGetDoubleValueResponse((GetDoubleValue)command, (GetDoubleValueResponse)response);
            
        } else if (command instanceof GetByteArrayValue) {
            handleGetByteArrayValueResponse((GetByteArrayValue)command, (GetByteArrayValueResponse)response);
            
        } else if (command instanceof GetWeakPointerDetails) {
            handleGetWeakPointerDetailsResponse((GetWeakPointerDetails)command, (GetWeakPointerDetailsResponse)response);
            
        } else if (command instanceof GetResourceDetails) {
            handleGetResourceDetailsResponse((GetResourceDetails)command, (GetResourceDetailsResponse)response);

        } else if (command instanceof AddBreakpoint) {
            handleAddBreakpointResponse((AddBreakpoint)command, (AddBreakpointResponse)response);
            
        } else if (command instanceof DeleteBreakpoint) {
            handleDeleteBreakpointResponse((DeleteBreakpoint)command, (DeleteBreakpointResponse)response);
            
        } 
    }
    
    /**
     * Called whenever a message is received from the device. Messages are ignored.
     * 
     * @param appId Application UUID.
     * @param message The message as a string. 
     */
    @Override
    public void message(UUID appId, String message)
    {
    }
            
    /**
     * Called if sending a command to the app fails.
     * 
     * @param appId The app ID.
     * @param command The command attempted.
     * @param errMsg A description of the error.
     */
    @Override
    public void commandFailed(UUID appId, Command command, String errMsg)
    {                
    }
    
    /**
     * Called for unknown messages; they are ignored.
     */
    @Override
    public void logUnknown(UUID appId, String message)
    {        
    }
    
    //---------------------------------------------------------------------------
    //
    // IDeviceChannelListener  
    //                                                             
    //---------------------------------------------------------------------------
    
    /*
    * Get the UUIDs of the apps handled by this debugger.
    */
    @Override
    public Set<UUID> getAppUUID() {
        // A fresh one-element set is built on every call, so callers can change it without
        // affecting the debugger.
        Set<UUID> appIds = new HashSet<UUID>();
        appIds.add(mAppId);
        return appIds;
    }
    
    /**
     * Called when the app could not be launched.
     */    
    @Override
    public void appLaunchFailed(UUID appId)
    {
        // only stop the debugger if the app has already started
        if (mAppStarted) {
            // Before appStarted, launch failures are ignored; afterwards the terminated event is
            // queued before the protocol is detached.
            fireEvent(new TerminatedEvent());
            detach();
        }
    }

    @Override
    public void appSignatureCheckFailed(UUID appId)
    {
        // only stop the debugger if the app has already started
        if (mAppStarted) {
            // Handled the same way as a launch failure: it has an effect only once the app has
            // started.
            fireEvent(new TerminatedEvent());
            detach();
        }
    }
    
    /**
     * Called when the app is ready to be debugged.
     */
    @Override
    public void appStarted(UUID appId)
    {
        // The started event is queued before the flag is set; from then on, termination and
        // failure callbacks end the session.
        fireEvent(new DebuggerStartedEvent());
        mAppStarted = true;
    }
    
    /**
     * Called when the app is terminated.
     */
    @Override
    public void appTerminated(UUID appId, AppInfo appInfo)
    {      
        // A termination reported before appStarted is ignored; appInfo is not used.
        if (mAppStarted) {
            fireEvent(new TerminatedEvent());
            detach();
        }
    }
    
    /**
     * Crash, restart and launching notifications are received but ignored.
     */
    @Override
    public void appCrashed(UUID appId)
    {
    }
    
    @Override
    public void restartRequested(UUID appId) {
    }

    @Override
    public void appLaunching(UUID appId) {
    }
    
    //---------------------------------------------------------------------------
    //
    // IShellProcessListener                      
    //                                                             
    //---------------------------------------------------------------------------
    @Override
    public void processExited(int exitCode)
    {
        // The exit code is ignored; any process exit detaches.
        detach();
    }

    //---------------------------------------------------------------------------
    //
    // IPlatformChannelListener
    //                                                             
    //---------------------------------------------------------------------------
    @Override
    public void messageReceived(String message)
    {
        // Only an exact, case-sensitive match of this message detaches; every other platform
        // message is ignored.
        if (message.equals("Connection Finished"))
            detach();
    }

    /**
     * Platform send results, exceptions and device start and stop messages are ignored.
     */
    @Override
    public void messageSent(String message)
    {
    }
    
    @Override
    public void messageFailedToSend(String message, Exception cause) 
    {
    }
    
    @Override
    public void exceptionOccurred(Exception cause) {
    }

    @Override
    public void deviceStarted(String msg) {
    }
    
    @Override
    public void deviceTerminated(String msg) {     
    }        

    /**
     * Connecting needs no action; only a disconnect changes state.
     */
    @Override
    public void shellConnected()
    {
    }

    @Override
    public void shellDisconnected()
    {
        // Losing the shell connection ends the session through the same detach path as a process
        // exit.
        detach();
    }

}
