/*
 * Parses one function definition from a classpath resource and passes it through a function
 * processor, then fails the test if the shared context collected any errors. setup turns a
 * resource name into a context holding that file's info. genericTest takes the parser from that
 * context, parses a function, and visits it. The test only inspects the context afterwards,
 * because the processor reports problems through the context's error handler.
 */
package com.garmin.monkeybrains.test.functions;

import com.garmin.monkeybrains.antlr.MonkeybrainsParser;
import com.garmin.monkeybrains.compiler.Context;
import com.garmin.monkeybrains.compiler.ErrorHandler;
import com.garmin.monkeybrains.compiler.FileInfo;
import com.garmin.monkeybrains.compiler.FunctionProcessor;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class FunctionTestCases {
	private Context setup(String filename) throws IOException {
		InputStream is = getClass().getResourceAsStream(filename);
		FileInfo info = new FileInfo(filename, is);
		Context context = new Context(false);
		context.setFileInfo(info);
		return context;
	}

	private Context genericTest(String filename) throws IOException {
		Context ctx = setup(filename);
		
		// The processor writes its output to standard out.
		FunctionProcessor processor = new FunctionProcessor("test", ctx, System.out, "test_start",
				"test_end");
		MonkeybrainsParser parser = ctx.getFileInfo().getParser();
		// Parses the input as the functiondef grammar rule, so the resource must begin with a
		// function definition.
		MonkeybrainsParser.FunctiondefContext function = parser.functiondef();
		processor.visitFunctiondef(function);
		return ctx;
	}
	
	@Test
	public void testMultipleCalls() throws Exception {
		Context ctx = genericTest("./multiCall.mc");
		
		// Each collected error is printed to standard error before the failure, so the test log
		// shows the cause.
		if (ctx.getErrorHandler().getErrors().size() > 0) {
			ErrorHandler errHndlr = ctx.getErrorHandler();
			for (String err : errHndlr.getErrors())
				System.err.println(err);
			
			Assert.fail("Errors compiling test");
		}
	}
}
