/*
 * Collects validated activity entries and serializes them as one builder-generated Table message
 * with one element per entry. validateActivities creates a filter only when every activity
 * validates. resolveWithManager resolves each entry against a manager: it empties the list if any
 * entry fails, and otherwise removes duplicates with a warning for each copy dropped. resolve
 * passes assembler symbol resolution on to each entry, and write encodes the table and records its
 * byte length.
 */
package com.garmin.monkeybrains.asm;

import PRG.ActivityFilter.Table;

import com.garmin.connectiq.common.manifest.Activity;
import com.garmin.connectiq.common.manifest.ActivityFilterManager;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityFilter implements AssemblerEntry {

    private final List<ActivityEntry> mActivities;
    private final FileInfo mFileInfo;
    private int mSize;

    /**
     * Returns null when the list is empty or when any activity fails validation. A failed entry
     * does not stop the loop, so every activity still goes through validateActivity.
     */
    public static ActivityFilter validateActivities(List<Activity> activities, FileInfo fileInfo, CompilerContext context) {
        List<ActivityEntry> entries = new ArrayList<>();
        boolean success = true;
        for (Activity activity : activities) {
            ActivityEntry entry = ActivityEntry.validateActivity(activity, fileInfo, context);
            if (entry == null) {
                success = false;
                continue;
            }

            entries.add(entry);
        }

        if (success && !entries.isEmpty()) {
            ActivityFilter filter = new ActivityFilter(fileInfo);
            filter.addActivities(entries);
            return filter;
        }

        return null;
    }

    public ActivityFilter(FileInfo fileInfo) {
        mFileInfo = fileInfo;
        mActivities = new ArrayList<>();
        mSize = 0;
    }

    public void addActivities(List<ActivityEntry> activities) {
        mActivities.addAll(activities);
    }

    @Override
    public int size() {
        // mSize is set only by write, so size reports 0 until the table has been written once.
        return mSize;
    }

    @Override
    public void write(DataOutput output) throws AssemblerException, IOException {
        // Each entry is placed at its list index, so the table order matches mActivities; after
        // resolveWithManager that is the deduplicated sorted order.
        Table.Builder b = Table.newBuilder();
        for (int i = 0; i < mActivities.size(); ++i) {
            b.addActivities(i, mActivities.get(i).build());
        }

        byte[] bytes = b.build().toByteArray();
        // Recorded after encoding because the message length is known only once the bytes exist.
        mSize = bytes.length;
        output.write(bytes);
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap, int offset) throws AssemblerException {
        for (ActivityEntry activity : mActivities) {
            activity.resolve(assembler, symbolMap, labelMap, offset);
        }
    }

    /**
     * Resolves every entry, then either empties the filter on any failure or replaces its contents
     * with a sorted list that has no duplicates.
     */
    public void resolveWithManager(CompilerContext context, ActivityFilterManager manager) {
        boolean hasErrors = false;
        for (ActivityEntry activity : mActivities) {
            boolean success = activity.resolveWithManager(context, manager);
            // Once hasErrors becomes true it stays true, but the loop continues so that every
            // entry's resolveWithManager still runs.
            hasErrors = hasErrors ? hasErrors : !success;
        }

        if (hasErrors) {
            // One failed entry discards all entries, so a later write emits an empty table.
            mActivities.clear();
            return;
        }

        // Clear out duplicate entries
        List<ActivityEntry> noDuplicateActivities = new ArrayList<>();
        List<ActivityEntry> sortedActivities = new ArrayList<>(mActivities);
        // Sorts a copy by ActivityEntry's natural ordering, so the first copy in that order is
        // kept; contains relies on ActivityEntry equality and scans the kept list for each entry.
        Collections.sort(sortedActivities);
        for (ActivityEntry activity : sortedActivities) {
            if (!noDuplicateActivities.contains(activity)) {
                noDuplicateActivities.add(activity);
            }
            else {
                String message;
                StringBuilder sb = new StringBuilder();
                sb.append("(");

                NamespaceId id = activity.getSportId();
                Integer constant = activity.getSport();
                // The sport constant must be non-null here; a sport id name, when present,
                // replaces the number. For example, sport 1 with no id gives "('sport'='1')".
                String sport = String.format("%d", constant.intValue());
                if (id != null) {
                    sport = String.format("%s", id.toString());
                }

                sb.append(String.format("'%s'='%s'", "sport", sport));

                id = activity.getSubSportId();
                constant = activity.getSubSport();
                // Subsport is appended only when present, for example "('sport'='1',
                // 'subsport'='2')" inside the warning text.
                if (constant != null) {
                    String subsport = String.format("%d", constant);
                    if (id != null) {
                        subsport = String.format("%s", id.toString());
                    }

                    sb.append(String.format(", '%s'='%s'", "subsport", subsport));
                }

                sb.append(")");
                message = String.format("Removed duplicate activity %s from the activity filter.", sb.toString());
                context.addWarning(mFileInfo, message);
            }
        }

        // The list is refilled in place because mActivities is final.
        mActivities.clear();
        mActivities.addAll(noDuplicateActivities);
    }
}
