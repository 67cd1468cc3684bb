/*
 * Checks the single argument of the inferior command and builds the data used to print it. A
 * caller builds a ValidationContext holding the inferiors map keyed by id, and validateArguments
 * returns that id only if it parses as an int and is a key in the map. The caller then builds an
 * OutputContext with the chosen id and the same map and passes it to output, which hands it to the
 * OutputController.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.CommandController;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.LinkedHashMap;
import java.util.List;

public class InferiorCommandHelper implements CommandHelper {
	private static final int NUM_ARGUMENTS = 1;
	
	public static final String TRY_HELP = "Try \"help inferior\".";
	
	public class ValidationContext extends CommandHelper.ValidationContext {
		private final LinkedHashMap<Integer, CommandController.InferiorContext> mInferiors;
		
		public ValidationContext(LinkedHashMap<Integer, CommandController.InferiorContext> inferiors) {
			mInferiors = inferiors;
		}
		
		public LinkedHashMap<Integer, CommandController.InferiorContext> getInferiors() {
			return mInferiors;
		}
	}
	
	public class ValidArguments extends CommandHelper.ValidArguments {
		private final int mId;
		
		public ValidArguments(int id) {
			mId = id;
		}
		
		public int getInferiorId() {
			return mId;
		}
	}
	
	public class OutputContext extends CommandHelper.OutputContext {		
		private final int mId;
		private final LinkedHashMap<Integer, CommandController.InferiorContext> mInferiors;
		
		public OutputContext(int id, LinkedHashMap<Integer, CommandController.InferiorContext> inferiors) {
			mId = id;
			mInferiors = inferiors;
		}
		
		public int getInferiorId() {
			return mId;
		}
		
		public LinkedHashMap<Integer, CommandController.InferiorContext> getInferiors() {
			return mInferiors;
		}
	}
	
	/******************************************************/
	/* CommandHelper Interface Method Definitions Below. */
	/****************************************************/
	
	@Override
	public ValidArguments validateArguments(List<String> args, CommandHelper.ValidationContext ctx) throws ParameterException {
		// The cast means callers must pass the context made by getValidationContext; another
		// helper's context throws ClassCastException here.
		ValidationContext inferiorCtx = (ValidationContext)ctx;
		
		int numArgs = args.size();
		
		// Exactly one argument is required: "inferior 1 2" fails as too many, and a bare
		// "inferior" fails as too few.
		if (numArgs > NUM_ARGUMENTS) {
			throw new ParameterException(String.format("Too many arguments provided. %s", TRY_HELP));
		} else if (numArgs < NUM_ARGUMENTS) {
			throw new ParameterException(String.format("Too few arguments provided. %s", TRY_HELP));
		}
		
		int inferiorId = -1;
		
		try {
			// parseInt takes signed decimal text such as "2" or "-3"; text like "abc" throws, and
			// the parser's message is added to the error, so the -1 above is never returned.
			inferiorId = Integer.parseInt(args.get(0));
		} catch (NumberFormatException ex) {
			throw new ParameterException("Invalid inferior identifier specified: " + ex.getMessage());
		}
		
		// A number that parses must also be a known id: with inferiors 1 and 2 present, "5" passes
		// parsing but is rejected here.
		if (!inferiorCtx.getInferiors().containsKey(inferiorId)) {
			throw new ParameterException("Invalid inferior identifier specified: " + inferiorId + ".");
		}
				
		return new ValidArguments(inferiorId);
	}

	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		out.inferior(ctx);
	}
	
	/**********************************************/
	/* Helper Method Definitions Below. */
	/**********************************************/
	
	public ValidationContext getValidationContext(LinkedHashMap<Integer, CommandController.InferiorContext> inferiors) {
		return new ValidationContext(inferiors);
	}
	
	public OutputContext getOutputContext(int id, LinkedHashMap<Integer, CommandController.InferiorContext> inferiors) {
		return new OutputContext(id, inferiors);
	}
}
