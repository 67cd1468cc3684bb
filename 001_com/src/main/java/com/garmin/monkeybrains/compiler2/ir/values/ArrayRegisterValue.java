/*
 * A register value that names one indexed array slot. Its register text is built from the index,
 * so equal indexes give equal names, and two such registers are ordered by index.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;

public class ArrayRegisterValue extends RegisterValue
{
    /**
     * The doubled percent sign prints a literal %, so index 3 gives the register text "%arr.3".
     */
    private static final String ARRAY_REGISTER_FORMAT = "%%arr.%d";
    private final int mIndex;

    public ArrayRegisterValue(int index) {
        super(String.format(ARRAY_REGISTER_FORMAT, index));
        mIndex = index;
    }

    public int getIndex() { return mIndex; }
    
    @Override
    public Object clone()
    {
        return new ArrayRegisterValue(mIndex);
    }

    @Override
    public int compareTo(BaseNode o) {
        // A node of any other kind is ordered by RegisterValue's comparison instead. That
        // comparison finds no "%tmp." prefix here and falls through to BaseNode.
        if (!(o instanceof ArrayRegisterValue)) {
            return super.compareTo(o);
        }
        int index       = getIndex();
        int otherIndex  = ((ArrayRegisterValue) o).getIndex();
        return Integer.compare(index, otherIndex);
    }
}
