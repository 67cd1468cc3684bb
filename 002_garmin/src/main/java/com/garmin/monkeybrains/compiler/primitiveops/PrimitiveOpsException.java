package com.garmin.monkeybrains.compiler.primitiveops;

/**
 * PrimitiveOpsException is thrown in case of errors processing the syntax run.
 */
public class PrimitiveOpsException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message constructor exists, so no cause can be chained.
	 */
	public PrimitiveOpsException(String msg)
	{
		super(msg);
	}
}
