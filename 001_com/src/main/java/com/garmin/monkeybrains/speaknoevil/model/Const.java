/*
 * Represents a constant: it is built exactly like a Var from the same arguments, and then the
 * entry type that the Var constructor set is overwritten with CONSTANT.
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;

import java.io.File;

public class Const extends Var {
    public Const(
        ModuleId parent, String name, MonkeyType type, File aFile, int aLine, boolean isSeeNoEvil, Integer duplicateId
    ) {
        super(parent, name, type, aFile, aLine, isSeeNoEvil, duplicateId);
        setType(ModuleEntry.EntryType.CONSTANT);
    }
}
