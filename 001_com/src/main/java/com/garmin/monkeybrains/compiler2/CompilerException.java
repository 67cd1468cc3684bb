package com.garmin.monkeybrains.compiler2;

/**
 * Exception representing an internal compiler error.
 */
public class CompilerException extends RuntimeException {
	private static final long serialVersionUID = 8966546710304851383L;

	/**
	 * Unchecked, so compiler stages can throw it without declaring it.
	 */
	public CompilerException(String msg) {
		super(msg);
	}
}
