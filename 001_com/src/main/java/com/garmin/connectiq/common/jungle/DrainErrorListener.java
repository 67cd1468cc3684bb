package com.garmin.connectiq.common.jungle;

import org.antlr.v4.runtime.BaseErrorListener;

/**
 * An error listener that takes the parser's reports and drops them.
 */
public class DrainErrorListener extends BaseErrorListener {
}
