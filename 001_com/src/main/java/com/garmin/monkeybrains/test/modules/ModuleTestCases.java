/*
 * Parses whole classpath resources as programs through a module processor and checks what
 * processing left behind. testEnum expects enum constants to appear as fields of the resulting
 * class definition. testUsing expects imported names to appear in the context's import table.
 * setup must run before genericTest, because the context it builds carries the file info and an
 * import level. Each test also fails if the context's error handler collected any errors.
 */
package com.garmin.monkeybrains.test.modules;

import com.garmin.monkeybrains.antlr.MonkeybrainsParser;
import com.garmin.monkeybrains.asm.Classdef;
import com.garmin.monkeybrains.compiler.ClassProcessor;
import com.garmin.monkeybrains.compiler.Context;
import com.garmin.monkeybrains.compiler.ErrorHandler;
import com.garmin.monkeybrains.compiler.FileInfo;
import com.garmin.monkeybrains.compiler.ImportTable;
import com.garmin.monkeybrains.compiler.ModuleProcessor;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class ModuleTestCases {

	private Context setup(String filename) throws IOException {
		InputStream is = getClass().getResourceAsStream(filename);
		FileInfo info = new FileInfo(filename, is);
		Context context = new Context(false);
		context.setFileInfo(info);
		// Pushes a level onto the import table before any processing runs; testUsing later reads
		// this same table back through the context.
		context.getImportTable().push();
		return context;
	}

	private ClassProcessor genericTest(Context context) {

		// Held as a ClassProcessor so callers can read the resulting class definition from it.
		ClassProcessor processor = new ModuleProcessor(null, context, "globals", "globals_begin", null, System.out);
		MonkeybrainsParser parser = context.getFileInfo().getParser();
		// Parses the entire resource as the program grammar rule rather than a single definition.
		MonkeybrainsParser.ProgramContext module = parser.program();
		processor.visitProgram(module);
		return processor;
	}
	
	@Test
	public void testEnum() throws Exception {
		Context ctx = setup("./enumTest.mc");
		
		ClassProcessor cp = genericTest(ctx);
		
		Classdef classdef = cp.getClassdef();
		// Both enum constants must be present as fields, or the test fails.
		if (!classdef.hasField("MY_CONST_1") || !classdef.hasField("MY_CONST_2"))
			Assert.fail("Missing Enum constants");
		
		// The error check runs after the content checks, so missing content is reported before
		// compile errors.
		if (ctx.getErrorHandler().getErrors().size() > 0) {
			ErrorHandler errHndlr = ctx.getErrorHandler();
			for (String err : errHndlr.getErrors())
				System.err.println(err);
			
			Assert.fail("Errors compiling test");
		}
	}
	
	@Test
	public void testUsing() throws Exception {
		Context ctx = setup("./usingTest.mc");
		
		genericTest(ctx);
		
		ImportTable imports = ctx.getImportTable();
		// A null from find means the name was not imported; both names must resolve.
		if (imports.find("Sys") == null || imports.find("Ui") == null)
			Assert.fail("Did not import properly");
		
		if (ctx.getErrorHandler().getErrors().size() > 0) {
			ErrorHandler errHndlr = ctx.getErrorHandler();
			for (String err : errHndlr.getErrors())
				System.err.println(err);
			
			Assert.fail("Errors compiling test");
		}
	}

}
