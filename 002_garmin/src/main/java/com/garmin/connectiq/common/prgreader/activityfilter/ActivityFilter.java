/*
 * Decodes a section payload as a protobuf Table and wraps each activity in an ActivityEntry. write
 * prints those entries between ACTIVITYFILTER and END lines. writeBytes copies out the raw payload
 * that parse stored, rather than re-encoding the entries.
 */
package com.garmin.connectiq.common.prgreader.activityfilter;

import PRG.ActivityFilter.Activity;
import PRG.ActivityFilter.Table;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ActivityFilter extends PrgSection {
    /**
     * Filled by parse and never cleared, so parsing twice into one object appends the second
     * table's entries after the first.
     */
    private final List<ActivityEntry> mActivities = new ArrayList<>();


    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) throws PrgReaderException {
        // Stored before decoding, so the raw payload is kept even when decoding then fails.
        mBytes = data.array();

        try {
            Table table = Table.parseFrom(mBytes);
            for(Activity activity : table.getActivitiesList()) {
                mActivities.add(new ActivityEntry(activity));
            }
        } catch (InvalidProtocolBufferException ex) {
            String message = String.format(
                    "Could not read ACTIVITY_FILTER section: %s",
                    ex.getMessage());
            throw new PrgReaderException(message);
        }
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("ACTIVITYFILTER");

        for(ActivityEntry activity : mActivities) {
            activity.write(pw);
        }

        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        // Writes nothing when no payload is stored, leaving the stream unchanged.
        if (mBytes != null) {
            try {
                // Section id, then payload length and the raw payload
                outputStream.writeInt(-1106153455);
                outputStream.writeInt(mBytes.length);
                // An empty payload still gets its id and a zero length; only the body write is
                // skipped.
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format(
                        "Unable to write '%s' bytes: %s.",
                        "ACTIVITYFILTER",
                        ex.getMessage()
                );
                throw new PrgReaderException(message);
            }
        }
    }
}
