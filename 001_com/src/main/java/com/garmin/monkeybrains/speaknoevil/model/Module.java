/*
 * Holds the ordered entries of a module and counts how many entries share each short name. Lookups
 * search those entries in insertion order and also search inside enum groups. normalize walks
 * nested modules depth first while keeping a stack of the enclosing modules.
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Module extends ModuleEntry {
    private final List<ModuleEntry> mEntries;
    private final Map<String, Integer> mDuplicates;

    public Module(ModuleId parent, String name, File aFile, int aLine, boolean isSeeNoEvil) {
        super(parent, name, ModuleEntry.EntryType.MODULE, aFile, aLine, isSeeNoEvil);
        mEntries = new ArrayList<>();
        mDuplicates = new HashMap<>();
    }

    public void addEntry(ModuleEntry entry) {
        mEntries.add(entry);
        var name = entry.getShortName();
        // Each short name starts at a count of 1, so adding a second "foo" raises its count to 2.
        mDuplicates.merge(name, 1, Integer::sum);
    }

    public List<ModuleEntry> getEntries() {
        return mEntries;
    }

    /**
     * True only once two or more entries have been added under the name.
     */
    public boolean isDuplicate(String name) {
        if (mDuplicates.containsKey(name)) {
            return mDuplicates.get(name) > 1;
        }
        return false;
    }

    public Integer getDuplicateId(String name) {
        if (mDuplicates.containsKey(name)) {
            // Returns one more than the current count, for example 3 after two entries named
            // "foo", and null for a name never added.
            return mDuplicates.get(name) + 1;
        }
        return null;
    }

    public ModuleEntry find(String name) {
        for (ModuleEntry entry : mEntries) {
            // Matching uses the unique short name; an enum group is searched inside when its own
            // name does not match, and the first hit in entry order wins.
            if (entry.getUniqueShortName().equals(name)) {
                return entry;
            } else if (entry instanceof EnumGroup) {
                var result = ((EnumGroup)entry).find(name);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public void normalize(Deque<Module> aScopeStack) {
        // Process nested modules with this module pushed on the scope stack.
        aScopeStack.push(this);
        for (ModuleEntry moduleEntry : mEntries) {
            if (moduleEntry instanceof Module) {
                ((Module)moduleEntry).normalize(aScopeStack);
            }
        }
        aScopeStack.pop();
    }
}
