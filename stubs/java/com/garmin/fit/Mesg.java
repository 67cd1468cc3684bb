// Stand-in for com.garmin.fit.Mesg, part of an outside FIT-decoding library that may not be used: the
// common part of the messages the FIT graph viewer reads, filled by Decode.
package com.garmin.fit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A decoded data message: its global message number, its fields' first values by field number
 * and its developer fields in file order.
 */
public class Mesg {

    static final int TIMESTAMP_FIELD = 253;

    final int mNum;
    final HashMap<Integer, Object> mFields = new HashMap<>();
    final List<DeveloperField> mDeveloperFields = new ArrayList<>();

    Mesg(int num) {
        mNum = num;
    }

    public List<DeveloperField> getDeveloperFields() {
        return mDeveloperFields;
    }
}
