/*
 * Groups enum members as a module and tracks the naming prefix its members share, so that a
 * reference such as "PREFIX_*" can resolve to the group itself. Each added entry narrows that
 * prefix, and find looks for a real member before it tries the prefix pattern.
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.io.File;

public class EnumGroup extends Module {
    private boolean mIsNamed = false;
    private String mPrefix = null;

    /**
     * An unnamed group is named "EnumGroup" followed by the group count, and isNamed reports false
     * for it.
     */
    public EnumGroup(ModuleId parent, int groupCount, File aFile, int aLine, boolean isSeeNoEvil) {
        super(parent, "EnumGroup" + groupCount, aFile, aLine, isSeeNoEvil);
    }

    public EnumGroup(ModuleId parent, String name, File aFile, int aLine, boolean isSeeNoEvil) {
        super(parent, name, aFile, aLine, isSeeNoEvil);
        mIsNamed = true;
    }

    public boolean isNamed() {
        return mIsNamed;
    }

    @Override
    public void addEntry(ModuleEntry entry) {
        var name = entry.getShortName();
        // The first entry sets the prefix to its name up to and including the last underscore, so
        // "COLOR_RED" gives "COLOR_", and a name without an underscore gives "".
        if (mPrefix == null) {
            if (name.contains("_")) {
                mPrefix = name.substring(0, name.lastIndexOf("_") + 1);
            } else {
                mPrefix = "";
            }
        } else if (!mPrefix.isEmpty()) {
            // Each later entry shrinks the prefix to the leading characters it shares with the
            // name, cut back to the last underscore: "COLOR_" with "COLOR_DARK_BLUE" stays
            // "COLOR_", while adding "SIZE_BIG" then yields "". Once the prefix is empty it no
            // longer changes.
            int min = Math.min(mPrefix.length(), name.length());
            String newPrefix = "";
            for (int i = 0; i < min; i++) {
                var curChar = mPrefix.charAt(i);
                if (curChar != name.charAt(i)) {
                    break;
                }
                newPrefix += curChar;
            }
            if (newPrefix.contains("_")) {
                mPrefix = newPrefix.substring(0, newPrefix.lastIndexOf("_") + 1);
            } else {
                mPrefix = "";
            }
        }
        super.addEntry(entry);
    }

    @Override
    public ModuleEntry find(String name) {
        // TODO: This will also return symbols with a {name}_ prefixes
        // First try to find the actual member within this enum group.
        var result = super.find(name);
        if (result != null) {
            return result;
        }

        // If that fails, check against the assumed prefix group to
        // see if it relates to this enum.
        if (name.endsWith("*")) {
            // The trailing "*" is removed, and the rest must equal the prefix exactly, including
            // its final underscore.
            name = name.substring(0, name.length() - 1);
            if (mPrefix != null && name.equals(mPrefix)) {
                return this;
            }
        }
        return null;
    }
}
