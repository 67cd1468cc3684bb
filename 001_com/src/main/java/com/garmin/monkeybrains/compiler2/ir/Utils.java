/*
 * Converts literal text matched by the IR grammar into values: a single character with its escape
 * decoded, and a number context into a NumberValue. parseNumberValue picks a branch by which
 * alternative of the context is present, checked in the order decimal, hex, octal, float. Bad or
 * overflowing text is reported as NumberFormatException, and CompilerException is thrown when no
 * alternative is present.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

/**
 * Miscellaneous utility methods for the ANTLR grammar
 * 
 */
public class Utils
{
    
    /**
     * Expects the character body without quotes. It may be one plain character, a two-character
     * escape, or backslash-u followed by four hex digits; for example, backslash-u0041 gives A.
     * Only the first character or escape is read, and empty text throws
     * StringIndexOutOfBoundsException.
     */
    public static char extractCharFromString(String text)
    {
        char ch = text.charAt(0);
        if (ch == '\\')
        {
            char esc = text.charAt(1);
            switch (esc)
            {
                case 'b':
                    return '\b';
                case 'f':
                    return '\f';
                case 'n':
                    return '\n';
                case 'r':
                    return '\r';
                case 't':
                    return '\t';
                case '"':
                case '\'':
                case '\\':
                    return esc;

                // else is unicode
                default:
                    // Any other escape letter is treated as a unicode escape; the assert checks
                    // this only when assertions are enabled.
                    assert esc == 'u';
                    // Four hex digits never exceed one char, so taking the first char of the
                    // result loses nothing.
                    return Character.toChars(Integer.parseInt(text.substring(2, 6), 16))[0];
            }
        }
        return ch;
    }
        
    public static PrimitiveValue parseNumberValue(IrParser.NumberContext ctx) throws CompilerException, NumberFormatException
    {
        // Handle the sign character
        int sign = 1;
        // A missing sign token counts as positive, and only the text - flips it.
        if (ctx.signValue != null && ctx.signValue.getText().equals("-"))
        {
            sign = -1;
        }
        
        if (ctx.intNumber() != null)
        {
            String num = ctx.intNumber().getText();
            
            try
            {
                // A trailing L or l selects the long parser, otherwise the int parser is used.
                // Overflow is rethrown as NumberFormatException with the parser's message.
                if (num.toLowerCase().endsWith("l"))
                {
                    // Strip out 'L' or 'l' if present
                    num = num.substring(0, num.length()-1);
                    // Decimal text passes the sign into the parser. Hex and octal text are parsed
                    // without it and multiplied by the sign afterwards.
                    return new NumberValue(com.garmin.monkeybrains.compiler2.Utils.parseLongValue(num, sign, 10));
                }
                else
                {
                    return new NumberValue(com.garmin.monkeybrains.compiler2.Utils.parseIntegerValue(num, sign, 10));
                }
            }
            catch (com.garmin.monkeybrains.compiler2.Utils.IntegerOverflowException ex)
            {
                throw new NumberFormatException(ex.getMessage());
            }
        }
        
        if (ctx.hexNumber() != null)
        {
            String num = ctx.hexNumber().getText();

            try
            {
                if (num.toLowerCase().endsWith("l"))
                {
                    // Strip out 'L' or 'l' if present
                    num = num.substring(0, num.length()-1);
                    return new NumberValue(com.garmin.monkeybrains.compiler2.Utils.parseLongValue(num, 16)*sign);
                }
                
                else
                {
                    return new NumberValue(com.garmin.monkeybrains.compiler2.Utils.parseIntegerValue(num, 16)*sign);
                }
            }
            catch (com.garmin.monkeybrains.compiler2.Utils.IntegerOverflowException ex)
            {
                throw new NumberFormatException(ex.getMessage());
            }
            catch (NumberFormatException ex)
            {
                // Any other format error is rethrown with a message that quotes the offending
                // text.
                throw new NumberFormatException(String.format("Invalid hexadecimal value provided: '%s'.", num));
            }
        }
        
        if (ctx.octalNumber() != null)
        {
            String num = ctx.octalNumber().getText();

            try
            {
                if (num.toLowerCase().endsWith("l"))
                {
                    // Strip out 'L' or 'l' if present
                    num = num.substring(0, num.length()-1);
                    return new NumberValue(com.garmin.monkeybrains.compiler2.Utils.parseLongValue(num, 8)*sign);
                }
                
                else
                {
                    return new NumberValue(com.garmin.monkeybrains.compiler2.Utils.parseIntegerValue(num, 8)*sign);
                }
            }
            catch (com.garmin.monkeybrains.compiler2.Utils.IntegerOverflowException ex)
            {
                throw new NumberFormatException(ex.getMessage());
            }
            catch (NumberFormatException ex)
            {
                throw new NumberFormatException(String.format("Invalid octal value provided: '%s'.", num));
            }
        }

        if (ctx.floatNumber() != null)
        {
            String num = ctx.floatNumber().getText();

            // A trailing d or D selects double precision with the suffix removed. Anything else is
            // parsed as a float, so a value such as 0.1 is rounded to float precision.
            if (num.toLowerCase().endsWith("d"))
            {
                try
                {
                    Double number = Double.parseDouble(num.substring(0, num.length() - 1));
                    return new NumberValue(number*sign);
                }
                catch (NumberFormatException ex)
                {
                    throw new NumberFormatException(String.format("Invalid double value provided: '%s'.", num));
                }
            }
            else
            {
                try
                {
                    Float number = Float.parseFloat(num);
                    return new NumberValue(number*sign);
                }
                catch (NumberFormatException ex)
                {
                    throw new NumberFormatException(String.format("Invalid float value provided: '%s'.", num));
                }
            }
        }

            // Reached only when the context holds none of the four number forms.
            throw new CompilerException("Cannot parse unsupported number '" + ctx.getText() + "'");
        
    } // parseNumberValue()

}
