package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

/**
 * The object details have been received.
 */
public class ObjectDetailsReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Object detail container.
     */
    public static class ObjectDetails {

        /**
         * Constructor
         * @param className name of the class
         * @param symbolMap map of symbols
         */
        public ObjectDetails(String className, HashMap<SymbolInfo, MonkeyCValue> symbolMap) {
            mClassName = className;
            // The map is kept by reference. Its keys are SymbolInfo, whose equality depends on the
            // symbol alone.
            mSymbolMap = symbolMap;
        }

        /**
         * Get class name
         * @return class name
         */
        public String getClassName() {
            return mClassName;
        }

        /**
         * Get symbol map.
         * @return symbol map
         */
        public HashMap<SymbolInfo, MonkeyCValue> getSymbolMap() {
            // Returns the stored HashMap itself, so changes through it alter these details.
            return mSymbolMap;
        }

        /** Object details class name*/
        private final String mClassName;
        /** Object details symbol map*/
        private final HashMap<SymbolInfo, MonkeyCValue> mSymbolMap;
    }

    /**
     * Symbol information container.
     */
    public static class SymbolInfo {

        /**
         * Constructor
         * @param name name of the symbol
         * @param symbol symbol
         */
        public SymbolInfo(String name, MonkeyCValue symbol) {
            // Both name and symbol are kept, but only the symbol takes part in equals.
            mSymbolName = name;
            mSymbol = symbol;
        }

        /**
         * Get symbol name
         * @return symbol name
         */
        public String getName() {
            return mSymbolName;
        }

        /**
         * Get symbol.
         * @return symbol
         */
        public MonkeyCValue getSymbol() {
            return mSymbol;
        }

        /**
         * Two SymbolInfo objects with different names but equal symbols are equal.
         */
        @Override
        public boolean equals(Object otherVal) {
            // Null or any other type gives false before the cast below.
            if ((otherVal == null) || !(otherVal instanceof SymbolInfo)) {
                return false;
            }

            // mSymbol must be non-null; a SymbolInfo built with a null symbol throws
            // NullPointerException here.
            return mSymbol.equals(((SymbolInfo)otherVal).getSymbol());
        }

        /**
         * Hash code consistent with equals; depends on the symbol alone.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(mSymbol);
        }

        /** Symbol information name */
        private final String mSymbolName;
        /** Symbol information */
        private final MonkeyCValue mSymbol;
    }

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param stackIndex - position of the stack frame in the debug aware app
     * @param ancestors - the ancestors of the requested child
     * @param objectDetails - the object details
     */
    public ObjectDetailsReceivedEvent(int pcContext,
                                      int stackIndex,
                                      Stack<MonkeyCVariable> ancestors,
                                      List<ObjectDetails> objectDetails) {
        super(pcContext);
        mStackIndex = stackIndex;
        mAncestors = ancestors;
        // The list is kept by reference and keeps the caller's order.
        mObjectDetails = objectDetails;
    }

    /**
     * @return the stack index to which this event applies.
     */
    public int getStackIndex() {
        return mStackIndex;
    }

    /**
     * @return The ancestors stack belonging to this event
     */
    public Stack<MonkeyCVariable> getAncestors() {
        return mAncestors;
    }

    /**
     * Returns the object details.
     *
     * @return object details
     */
    public List<ObjectDetails> getObjectDetails() {
        return mObjectDetails;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** The object details */
    private final List<ObjectDetails> mObjectDetails;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
