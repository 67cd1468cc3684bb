package com.garmin.monkeybrains.compiler.primitiveops;

/**
 * PrimitiveOpsCompilerException is thrown in case of errors compiling the byte code.
 */
public class PrimitiveOpsCompilerException extends Exception
{
	/**
	 * A fixed version id keeps serialized instances compatible as long as the fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public PrimitiveOpsCompilerException()
	{
		super();
	}

	public PrimitiveOpsCompilerException(String arg0)
	{
		super(arg0);
	}

	public PrimitiveOpsCompilerException(Throwable arg0)
	{
		super(arg0);
	}

	public PrimitiveOpsCompilerException(String arg0, Throwable arg1)
	{
		super(arg0, arg1);
	}
}
