/*
 * Numeric exit codes for the packager, also used as the bracketed prefix of its error messages,
 * e.g. "[204]" for manifest problems; isValid checks whether an integer is one of them.
 */
package com.garmin.monkeybrains.compiler2.packager;

public enum PackagerExitCode {
    SUCCESS(0),
    ERROR_GENERAL(200),
    ERROR_COMPILED_PROGRAMS_PROVIDED(201),
    ERROR_NOT_A_CONNECTIQ_PROGRAM(202),
    ERROR_COULDNT_VERIFY_PROGRAM(203),
    ERROR_MANIFEST(204),
    ERROR_OUTPUT_DIR(205),
    ERROR_INVALID_BARREL(207),
    @Deprecated ERROR_NO_PACKAGE_OPTION(206);

    /**
     * Linear scan over all constants, including the deprecated 206; codes are not declared in
     * numeric order.
     */
    public static boolean isValid(int code) {
        for (PackagerExitCode exitCode : values()) {
            if (exitCode.code() == code) {
                return true;
            }
        }
        return false;
    }

    PackagerExitCode(int code) {
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    private int mCode;
}
