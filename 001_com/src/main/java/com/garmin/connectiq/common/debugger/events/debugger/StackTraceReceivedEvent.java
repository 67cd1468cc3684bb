package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack trace has been received.
 */
public class StackTraceReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * The stack trace entry
     */
    public static class StackTraceEntry {

        /**
         * The type of entry: native code or user code
         */
        public static enum Type {
            NATIVE, USER_CODE
        }

        /**
         * No args constructor for native code
         */
        public StackTraceEntry() {
            // Uses pc -1, while StackTraceEntry(int) keeps a supplied pc; both set line 0 and the
            // same placeholder filename.
            this.type = StackTraceEntry.Type.NATIVE;
            // Native frames get a fixed filename and line 0 rather than null, so any entry can be
            // printed without null checks.
            this.filename = "<native api>";
            this.lineNumber = 0;
            this.pc = -1;
        }

        /**
         * Standard constructor
         *
         * @param filename   the filename for this entry
         * @param lineNumber the line number
         * @param pc         the pc of the entry
         */
        public StackTraceEntry(String filename, int lineNumber, int pc) {
            this.type = StackTraceEntry.Type.USER_CODE;
            this.filename = filename;
            this.lineNumber = lineNumber;
            this.pc = pc;
        }

        /**
         * Native code constructor
         *
         * @param pc the pc location of the call
         */
        public StackTraceEntry(int pc) {
            this.type = StackTraceEntry.Type.NATIVE;
            this.filename = "<native api>";
            this.lineNumber = 0;
            this.pc = pc;
        }

        /** The type of stack trace entry */
        public final StackTraceEntry.Type type;

        /** The file name associated with the stack trace entry */
        public final String filename;

        /** The line number associated with the stack trace entry */
        public final int lineNumber;

        /** The pc location associated with the stack trace entry */
        public final int pc;
    }

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     */
    public StackTraceReceivedEvent(int pcContext) {
        // The trace starts empty; each addStackTraceEntry call appends, so list order is the order
        // of the calls.
        super(pcContext);
    }

    /**
     * Adds a stack trace entry
     *
     * @param stackTraceEntry entry to add to the stack trace
     */
    public void addStackTraceEntry(StackTraceEntry stackTraceEntry) {
        // There is no null check, so a null entry is stored as given.
        mStackTrace.add(stackTraceEntry);
    }

    /**
     * Adds a stack trace entry
     *
     * @param fileName   file name
     * @param lineNumber line number
     * @param pc         pc location
     */
    public void addStackTraceEntry(String fileName, int lineNumber, int pc) {
        // This overload always makes a USER_CODE entry; native frames must be added with the
        // StackTraceEntry overload.
        mStackTrace.add(new StackTraceEntry(fileName, lineNumber, pc));
    }

    /**
     * Returns the stack trace
     *
     * @return stack trace
     */
    public List<StackTraceEntry> getStackTrace() {
        // Returns the live list, so callers can add or remove entries.
        return mStackTrace;
    }

    /** The stack trace, as a list */
    private final List<StackTraceEntry> mStackTrace = new ArrayList<>();
}
