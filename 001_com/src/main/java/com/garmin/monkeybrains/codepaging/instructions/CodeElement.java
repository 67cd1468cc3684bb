/*
 * The contract for code items that report an encoded byte size.
 */
package com.garmin.monkeybrains.codepaging.instructions;

public interface CodeElement {

  public int getSize();

  public String toString();

  public boolean equals(Object object);
}
