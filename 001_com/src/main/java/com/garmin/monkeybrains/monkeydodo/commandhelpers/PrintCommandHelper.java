/*
 * Validates the argument of a print command and resolves the printed name to debugger variables.
 * The argument is an optional two-character "/x" format prefix followed by an expression. The
 * expression is wrapped in a generated variable declaration and parsed with the MonkeyC2020
 * grammar, and the initializer's expression is walked by PrintVisitor, whose context travels in
 * ValidArguments. findVariableInContext later matches the visitor's root name against the
 * FrameManager's locals and globals. Output hands an OutputContext holding format, variable and
 * print settings to OutputController.print.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Lexer;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.FrameManager;
import com.garmin.monkeybrains.monkeydodo.OutputController;
import com.garmin.monkeybrains.monkeydodo.PrintVisitor;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class PrintCommandHelper implements CommandHelper
{
    /**
     * Minimum size of the argument list; only the first element is read, so extra elements are
     * ignored.
     */
    private static final int NUM_ARGUMENTS = 1;
    public static final int PRINT_VARIABLE_INDENT = 2;
    public static final int PRINT_VARIABLE_MAX_INDENT = 4;

    /**
     * Single-letter print formats selected by a "/x" prefix; INVALID marks an unrecognised letter.
     */
    public enum PrintFormat
    {
        A, C, D, F, O, T, U, X, INVALID;

        /**
         * Keyed by the lower-case constant name, so lookups ignore case; INVALID is registered
         * too, under "invalid".
         */
        private static final Map<String, PrintFormat> formatMap = new HashMap<String, PrintFormat>();
        static
        {
            for (PrintFormat format : PrintFormat.values())
            {
                formatMap.put(format.toString().toLowerCase(), format);
            }
        }

        /**
         * Unknown keys map to INVALID rather than null, so callers test for INVALID: "x" and "X"
         * both give X, while "q" gives INVALID.
         */
        public static PrintFormat getPrintFormat(String format)
        {
            PrintFormat c = formatMap.get(format.toLowerCase());
            return c == null ? INVALID : c;
        }
    }

    private static final String TRY_HELP = "Try \"help print\".";

    private static final String INVALID_PRINT_EXPRESSION_ERROR_FORMAT = "Invalid print expression: \"%s\".";

    /**
     * Result of a successful validation; the format is null when the argument had no "/x" prefix.
     */
    public class ValidArguments extends CommandHelper.ValidArguments
    {
        private final PrintFormat mPrintFormat;
        /**
         * Visitor context of the parsed expression, which findVariableInContext takes to resolve
         * the variable.
         */
        private final PrintVisitor.PrintVisitorContext mPrintVisitorCtx;

        public ValidArguments(PrintFormat format, PrintVisitor.PrintVisitorContext printVisitorCtx)
        {
            mPrintFormat = format;
            mPrintVisitorCtx = printVisitorCtx;
        }

        public PrintFormat getPrintFormat()
        {
            return mPrintFormat;
        }

        public PrintVisitor.PrintVisitorContext getPrintLocalCtx()
        {
            return mPrintVisitorCtx;
        }
    }

    /**
     * Data passed to OutputController.print; the no-argument getOutputContext fills every field
     * with null.
     */
    public class OutputContext extends CommandHelper.OutputContext
    {
        private final PrintFormat mPrintFormat;
        private final Variable mPrintVariable;
        private final SetCommandHelper.PrintSettingsContext mPrintSettings;

        public OutputContext(PrintFormat format, Variable variable, SetCommandHelper.PrintSettingsContext printSettings)
        {
            mPrintFormat = format;
            mPrintVariable = variable;
            mPrintSettings = printSettings;
        }

        public PrintFormat getPrintFormat()
        {
            return mPrintFormat;
        }

        public Variable getPrintVariable()
        {
            return mPrintVariable;
        }

        public SetCommandHelper.PrintSettingsContext getCurrentPrintSettings()
        {
            return mPrintSettings;
        }
    }

    /**
     * Used only on the second parse pass, where any reported syntax error aborts the parse instead
     * of letting the parser recover and return a partial tree.
     */
    private class ErrorListener implements ANTLRErrorListener
    {
    	@Override
    	public void syntaxError(Recognizer<?, ?> recognizer,
    							Object offendingSymbol,
    							int line,
    							int charPositionInLine,
    							String message,
    							RecognitionException ex) throws ParseCancellationException
    	{
    		throw new ParseCancellationException(ex.getMessage());
    	}

    	/**
    	 * Ambiguity and prediction reports are not errors, so they are ignored and parsing
    	 * continues.
    	 */
    	@Override
    	public void reportAmbiguity(Parser recognizer,
    								DFA dfa,
    								int startIndex,
    								int stopIndex,
    								boolean exact,
    								BitSet ambigAlts,
    								ATNConfigSet configs)
    	{
    		// Do nothing
    	}

    	@Override
    	public void reportAttemptingFullContext(Parser recognizer,
    											DFA dfa,
    											int startIndex,
    											int stopIndex,
    											BitSet conflictingAlts,
    											ATNConfigSet configs)
    	{
    		// Do nothing
    	}

    	@Override
    	public void reportContextSensitivity(Parser recognizer,
    										 DFA dfa,
    										 int startIndex,
    										 int stopIndex,
    										 int prediction,
    										 ATNConfigSet configs)
    	{
    		// Do nothing
    	}
    }

    /**
     * Splits an optional format prefix from the expression, parses the expression and returns the
     * visitor context; every failure is a ParameterException.
     */
    @Override
    public ValidArguments validateArguments(List<String> args, ValidationContext ctx) throws ParameterException
    {
        if (args.size() < NUM_ARGUMENTS)
        {
            throw new ParameterException(String.format("Too few arguments provided. %s", TRY_HELP));
        }

        PrintFormat format = null;
        String arg = args.get(0);
        // The format and the expression share the first argument and are split at the first space,
        // e.g. "/x count + 1" gives "/x" and "count + 1".
        if (arg.startsWith("/"))
        {
            String[] tempArg = arg.split(" ", 2);
            // Only a token of exactly two characters counts as a format; a longer one such as
            // "/xy" is left in place and parsed as part of the expression.
            if (tempArg[0].length() == 2)
            {
                // Should be 2 characters only (/[A-Z])
                format = PrintFormat.INVALID;
                format = PrintFormat.getPrintFormat(tempArg[0].substring(1));
                if (format == PrintFormat.INVALID)
                {
                    throw new ParameterException("Invalid print format specified: \"" + tempArg[0] + "\".");
                }

                // A valid format with no text after it, e.g. just "/x", leaves nothing to print.
                if (tempArg.length != 2)
                {
                    throw new ParameterException(String.format("Too few arguments provided. %s", TRY_HELP));
                }

                arg = tempArg[1];
            }
        }

        PrintVisitor pv = null;
        // getProgramCtx throws if the wrapped text does not parse, and getExpressionCtx returns
        // null if it parses but is not a single initialized variable.
        MonkeyC2020Parser.ProgramContext pc = getProgramCtx(arg);
        MonkeyC2020Parser.ExpressionContext ec = getExpressionCtx(pc);

        if (ec != null)
        {
            pv = new PrintVisitor();
            pv.visitExpression(ec);
            // Visitor errors and a missing visitor context are both reported as an invalid
            // expression, quoting the text without its format prefix.
            if (pv.hasErrors())
            {
                throw new ParameterException(String.format(INVALID_PRINT_EXPRESSION_ERROR_FORMAT, arg));
            }

            PrintVisitor.PrintVisitorContext printLocalCtx = pv.getPrintVisitorContext();
            if (printLocalCtx == null)
            {
                throw new ParameterException(String.format(INVALID_PRINT_EXPRESSION_ERROR_FORMAT, arg));
            }

            return new ValidArguments(format, printLocalCtx);
        }
        else
        {
            throw new ParameterException(String.format(INVALID_PRINT_EXPRESSION_ERROR_FORMAT, arg));
        }
    }

    /**
     * Parses in two stages. First comes fast SLL prediction with BailErrorStrategy and no
     * listeners, which throws ParseCancellationException at the first problem. Only then is the
     * input reparsed with default full prediction and ErrorListener, so a true syntax error still
     * fails. Any exception from that second attempt becomes a ParameterException.
     */
    private MonkeyC2020Parser.ProgramContext getProgramCtx(final String arg) throws ParameterException
    {
        MonkeyC2020Parser parser = null;

        try
        {
        	parser = getParser(arg);
        }
        catch (IOException ex)
        {
        	throw new ParameterException(String.format(INVALID_PRINT_EXPRESSION_ERROR_FORMAT, arg));
        }

    	// The error handler and prediction mode must be set before program() is called to affect
    	// this pass.
    	parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
    	parser.setErrorHandler(new BailErrorStrategy());
    	parser.removeErrorListeners();

    	MonkeyC2020Parser.ProgramContext pc = null;

    	try
    	{
    		pc = parser.program();
    	}
    	catch (ParseCancellationException e)
    	{
    		try
    		{
    			// A new parser is needed because the first attempt consumed the token stream; the
    			// new one also gets a different generated variable name.
    			parser = getParser(arg);
    			parser.addErrorListener(new ErrorListener());
    			pc = parser.program();
    		}
    		catch (Exception ex)
    		{
                throw new ParameterException(String.format(INVALID_PRINT_EXPRESSION_ERROR_FORMAT, arg));
            }
    	}

    	return pc;
    }

    /**
     * Wraps the expression as the initializer of a variable declaration so that a program-level
     * grammar accepts it: "a.b[2]" becomes "var debugger_exp_1234567890 = a.b[2];" with ten random
     * digits. The default lexer and parser listeners are removed so no errors are printed to the
     * console.
     */
    private MonkeyC2020Parser getParser(String arg) throws IOException
    {
    	MonkeyC2020Lexer lexer = new MonkeyC2020Lexer(CharStreams.fromString("var debugger_exp_" + getRandomString() + " = " + arg + ";"));
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        MonkeyC2020Parser parser = new MonkeyC2020Parser(tokenStream);
        lexer.getErrorListeners().clear();
        parser.getErrorListeners().clear();
        return parser;
    }

    /**
     * Appends random ints as decimal text until there are at least ten characters, then keeps the
     * first ten: "48213" then "907712" join to "48213907712", which is cut to "4821390771".
     */
    private String getRandomString()
    {
    	Random random = new Random();
    	StringBuilder sb = new StringBuilder();
    	while (sb.toString().length() < 10)
    	{
    		sb.append(Math.abs(random.nextInt()));
    	}

    	return sb.toString().substring(0, 10);
    }

    /**
     * Accepts only a program that is exactly one declaration, a variable definition with one
     * name-value pair and an initializer. Otherwise it returns null, so an argument such as "1;
     * var y = 2" becomes two declarations and is rejected.
     */
    private MonkeyC2020Parser.ExpressionContext getExpressionCtx(MonkeyC2020Parser.ProgramContext pc)
    {
    	MonkeyC2020Parser.ExpressionContext ec = null;
    	if (pc != null)
    	{
    		if (pc.moduleDeclaration().size() == 1 &&
                pc.moduleDeclaration(0).variabledef() != null &&
                pc.moduleDeclaration(0).variabledef().variabledefPair().size() == 1 &&
                pc.moduleDeclaration(0).variabledef().variabledefPair(0).initializer != null &&
                pc.moduleDeclaration(0).variabledef().variabledefPair(0).initializer.expression() != null)
    		{
    			ec = pc.moduleDeclaration(0).variabledef().variabledefPair(0).initializer.expression();
    		}
    	}

    	return ec;
    }

    /**
     * Returns the path to the printed variable as a stack whose top is the variable. A local "x"
     * yields [x]. A name found only among globals' children yields [globals, g]. The globals
     * object itself yields [globals], plus the child named by a symbol key when a container lookup
     * follows it.
     */
    public Stack<Variable> findVariableInContext(PrintVisitor.PrintVisitorContext printVisitorCtx, FrameManager fm)
            throws ParameterException
    {
        Stack<Variable> varStack = new Stack<Variable>();
        List<Variable> locals = fm.getLocalsInContext();
        Variable globals = fm.getGlobals();
        // The top of the visitor's variable stack is the name being resolved; an empty stack here
        // would throw EmptyStackException.
        String printVar = printVisitorCtx.getVariableStack().peek();

        if (globals.getMonkeyCVariable().getName().equals(printVar))
        {
            varStack.push(globals);
            Stack<PrintVisitor.LookupOperation> opStack = printVisitorCtx.getContainerOperations();
            if (!opStack.isEmpty())
            {
                PrintVisitor.LookupOperation cOp = opStack.peek();
                PrintVisitor.ExpressionNode value = cOp.getValueExpression();
                // Only a symbol key can name a member of globals, so a literal key is echoed in
                // the error: an INT key 3 shows as "[3]", a STRING key ab shows as "[\"ab\"]".
                // Types without a case leave the brackets empty.
                if (value.mType != PrintVisitor.ExpressionNode.Type.SYMBOL)
                {
                    String valueStr = "";
                    switch (value.mType)
                    {
                        case INT:
                            valueStr = Integer.toString(value.mIntValue);
                        break;

                        case LONG:
                            valueStr = Long.toString(value.mLongValue);
                        break;

                        case FLOAT:
                            valueStr = Float.toString(value.mFloatValue);
                        break;

                        case DOUBLE:
                            valueStr = Double.toString(value.mDoubleValue);
                        break;

                        case CHAR:
                            valueStr = Character.toString(value.mCharValue);
                        break;

                        case STRING:
                            valueStr = "\"" + value.mStringLabel + "\"";
                        break;

                        case BOOL:
                            valueStr = Boolean.toString(value.mBoolValue);
                        break;

                        case NULL:
                            valueStr = "null";
                        break;
                    }

                    throw new ParameterException("Invalid print expression: \"" + printVar + "[" + valueStr + "]\".");
                }

                // If no child has this name, the stack holds only globals and is returned without
                // error.
                printVar = value.mSymbol;
                for (Variable v : globals.getChildren())
                {
                    if (v.getMonkeyCVariable().getName().equals(printVar))
                    {
                        varStack.push(v);
                        break;
                    }
                }
            }
        }
        else
        {
            // Locals are searched before globals, so a local shadows a global of the same name;
            // the first match in list order wins.
            for (Variable v : locals)
            {
                if (v.getMonkeyCVariable().getName().equals(printVar))
                {
                    varStack.push(v);
                    break;
                }
            }

            if (varStack.isEmpty())
            {
                for (Variable v : globals.getChildren())
                {
                    if (v.getMonkeyCVariable().getName().equals(printVar))
                    {
                        varStack.push(globals);
                        varStack.push(v);
                        break;
                    }
                }
            }
        }

        // Reached when neither the locals nor the children of globals have the name.
        if (varStack.isEmpty())
        {
            throw new ParameterException("No symbol \"" + printVar + "\" in current context.");
        }

        return varStack;
    }

    /**
     * Formatting is left to the OutputController; this helper only passes the context on.
     */
    @Override
    public void output(OutputController out, CommandHelper.OutputContext ctx)
    {
        out.print(ctx);
    }

    public OutputContext getOutputContext()
    {
        return new OutputContext(null, null, null);
    }

    public OutputContext getOutputContext(PrintFormat format, Variable v, SetCommandHelper.PrintSettingsContext settings)
    {
        return new OutputContext(format, v, settings);
    }
}
