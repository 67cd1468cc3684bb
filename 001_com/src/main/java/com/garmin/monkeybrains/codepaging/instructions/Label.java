/*
 * Names a branch target position. Equality and hashing both use the label text, so Labels with the
 * same name are interchangeable as keys.
 */
package com.garmin.monkeybrains.codepaging.instructions;

public class Label implements CodeElement {

  private final String mLabel;

  public Label(String label) {
    mLabel = label;
  }

  @Override
  public int getSize() {
    // Zero because a label marks a position and encodes no bytes.
    return 0;
  }

  @Override
  public String toString() {
    return mLabel;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof Label) {
      return mLabel.equals(((Label) object).toString());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
