package com.garmin.monkeybrains.compiler2.packager;

/**
 * A failure while writing or reading a package (an .iq, a barrel or the log archive).
 */
public class PackageException extends Exception {
  private static final long serialVersionUID = 1L;

  public PackageException(String message) {
    super(message);
  }

  public PackageException(String message, Throwable cause) {
    super(message, cause);
  }
}
