package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.List;

/*
 * Top level class for Command Helpers.
 * 
 * The role of the Command Helper is to parse through parameters specified by the developer along
 * with the command. If the command is unable to correctly parse the arguments due to incorrect parameters,
 * a ParameterException is thrown with an informative message to the developer on what's wrong.
 * 
 * ValidationContext - relays any state from the main monkeydodo app necessary to correctly parse or generate
 * 						any arguments.
 * ValidArguments - an object created from arguments parsed from ValidationContext and the command line arguments provided.
 * OutputContext - carries the information needed to output the result of a command.
 */
public interface CommandHelper
{
	/**
	 * These are shared messages. Each *_FORMAT string takes one %s, which every helper fills with
	 * its own "Try help" hint.
	 */
	public static final String NO_APP_IS_LOADED_MESSAGE = "No app is loaded. Try \"help file\".";
	public static final String NO_APP_IS_RUNNING_MESSAGE = "No app is running. Try \"help run\".";
	public static final String NO_APP_IS_SUSPENDED_MESSAGE = "No app is suspended.";
	
	public static final String TOO_MANY_ARGUMENTS_ERROR_FORMAT = "Too many arguments provided. %s";
	public static final String TOO_FEW_ARGUMENTS_ERROR_FORMAT = "Too few arguments provided. %s";

	/**
	 * Parses the given list of arguments without any state beyond the information relayed by ctx.
	 * Throws ParameterException if any errors in validation occur.
	 * 
	 * returns a ValidArguments object containing any arguments inferred from the given list of arguments.
	 * 
	 * @param args - The list of arguments (not including the command name) to parse.
	 * @param ctx - The context object encapsulating state relevant to the command.
	 * @return - a ValidArguments object containing any arguments inferred from the given arguments, or null.
	 * @throws ParameterException - if the command line arguments are invalid.
	 */
	public ValidArguments validateArguments(List<String> args, ValidationContext ctx)
			throws ParameterException;
	
	/**
	 * A command-specific method used to output the error or success message.
	 * 
	 * @param out - the output controller
	 * @param ctx - The output context object encapsulating information necessary to construct the output object.
	 */
	public void output(OutputController out, OutputContext ctx);
	
	/**
	 * A class implemented by specific command helpers to hold all necessary argument validation context
	 * information necessary to parse and validate arguments.
	 */
	public static class ValidationContext {}
	
	/**
	 * A class implemented by specific command helpers to hold all relevant command information
	 * inferred from the arguments specified by the user.
	 */
	public static class ValidArguments {}
	
	/**
	 * Each helper subclasses this with its result data. Its output() passes the object to the
	 * command-specific OutputController method, which reads that subclass.
	 */
	public static class OutputContext {}
}
