/*
 * Checked exception for assembly failures, such as an unresolvable symbol.
 */
package com.garmin.monkeybrains.asm;

public class AssemblerException extends Exception
{
	private static final long serialVersionUID = -5502451712664864429L;

	public AssemblerException(String msg)
	{
		super(msg);
	}
}
