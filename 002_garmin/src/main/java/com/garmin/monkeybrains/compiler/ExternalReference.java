/*
 * Immutable pair of a module id and a class id, set once by the constructor and read back through
 * two getters.
 */
package com.garmin.monkeybrains.compiler;

/**
 *
 * A reference to a module/class.
 */
public class ExternalReference {

  private final String mModuleId;
  private final String mClassId;

  public ExternalReference(String aModuleId, String aClassId) {

    mModuleId = aModuleId;
    mClassId = aClassId;
  }

  public String getModuleId() {

    return mModuleId;
  }

  public String getClassId() {

    return mClassId;
  }
}
