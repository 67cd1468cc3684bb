package com.garmin.monkeybrains.jungle;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the values of an assignment in order, with the context of the most recent setRValue call.
 */
public class RValue {

    private ArrayList<StringValue> mRValue = new ArrayList<StringValue>();
    private AssignmentContext mContext = new AssignmentContext(null,0);

    /** Sets the rvalue as a string array with context.
    */
    public void setRValue(List<StringValue> rvals, AssignmentContext ctx) {
        // Appends to the values already held rather than replacing them. The context is replaced
        // on each call.
        mRValue.addAll(rvals);
        mContext = ctx;
    }
    /** Returns the rvalue.
    */
    public ArrayList<StringValue> getRValue() {
        // The stored list, so changes by the caller are kept.
        return mRValue;
    }
    /** Returns the context of the assignment of this rvalue.
    */
    public AssignmentContext getContext() {
        return mContext;
    }
    /** Prints all values in the rvalue.
    */
    public void print(PrintStream out) {
        out.println("value: ");
        if (mRValue != null) {
            for (StringValue s : mRValue) {
                out.println(s.toString());
            }
        }
    }
}
