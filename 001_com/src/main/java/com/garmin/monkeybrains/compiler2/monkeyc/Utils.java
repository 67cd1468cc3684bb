/*
 * Turns a parsed number literal into a Java Number: an Integer or Long for decimal, hexadecimal
 * and octal literals, and a Float or Double for floating literals. A leading minus is stripped
 * from the text and applied after parsing, or passed into the decimal parse. An "l" suffix selects
 * a long and a "d" suffix a double. Parse failures are rethrown as NumberFormatException, and
 * literals matching no case raise CompilerException.
 */
package com.garmin.monkeybrains.compiler2.monkeyc;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.CompilerException;

public class Utils {
    public static Number parseNumber(MonkeyC2020Parser.NumberContext ctx) {
        String num = ctx.getText();
        int sign = 1;
        // The text then starts with '-', so dropping its first character leaves the unsigned
        // digits.
        if (ctx.signValue != null && ctx.signValue.getText().equals("-")) {
            sign = -1;
            num = num.substring(1);
        }

        if (ctx.integerLiteral() != null) {
            MonkeyC2020Parser.IntegerLiteralContext intCtx = ctx.integerLiteral();
            if (intCtx.INTNUMBER() != null) {
                try {
                    // An "l" or "L" suffix is removed and selects a Long; decimal literals pass
                    // the sign into the parse instead of multiplying afterwards.
                    if (num.toLowerCase().endsWith("l")) {
                        num = num.substring(0, num.length() - 1);
                        return com.garmin.monkeybrains.compiler2.Utils.parseLongValue(num, sign, 10);
                    } else {
                        return com.garmin.monkeybrains.compiler2.Utils.parseIntegerValue(num, sign, 10);
                    }
                } catch (com.garmin.monkeybrains.compiler2.Utils.IntegerOverflowException ex) {
                    // Overflow is rethrown as NumberFormatException with the same message.
                    throw new NumberFormatException(ex.getMessage());
                }
            } else if (intCtx.HEXNUMBER() != null) {
                try {
                    if (num.toLowerCase().endsWith("l")) {
                        num = num.substring(0, num.length() - 1);
                        // Hex is parsed without its sign and then multiplied by it, so the result
                        // is a long.
                        return com.garmin.monkeybrains.compiler2.Utils.parseLongValue(num, 16) * sign;
                    } else {
                        // Without a suffix the value is narrowed with intValue before the sign is
                        // applied, giving an Integer.
                        return com.garmin.monkeybrains.compiler2.Utils.parseIntegerValue(num, 16).intValue() * sign;
                    }
                } catch (com.garmin.monkeybrains.compiler2.Utils.IntegerOverflowException ex) {
                    throw new NumberFormatException(ex.getMessage());
                } catch (NumberFormatException ex) {
                    // Any other parse failure is rethrown with a message naming the unsigned text.
                    throw new NumberFormatException(String.format("Invalid hexadecimal value provided: '%s'.", num));
                }
            } else if (intCtx.OCTALNUMBER() != null) {
                try {
                    if (num.toLowerCase().endsWith("l")) {
                        num = num.substring(0, num.length() - 1);
                        // Octal follows the same steps as hex, only with radix 8.
                        return com.garmin.monkeybrains.compiler2.Utils.parseLongValue(num, 8) * sign;
                    } else {
                        return com.garmin.monkeybrains.compiler2.Utils.parseIntegerValue(num, 8).intValue() * sign;
                    }
                } catch (com.garmin.monkeybrains.compiler2.Utils.IntegerOverflowException ex) {
                    throw new NumberFormatException(ex.getMessage());
                } catch (NumberFormatException ex) {
                    throw new NumberFormatException(String.format("Invalid octal value provided: '%s'.", num));
                }
            }
        } else if (ctx.floatLiteral() != null) {
            // A "d" suffix selects a Double: for "-1.5d", num is "1.5d", "1.5" is parsed and times
            // -1 gives -1.5.
            if (num.toLowerCase().endsWith("d")) {
                try {
                    Double number = Double.parseDouble(num.substring(0, num.length() - 1));
                    return number * sign;
                } catch (NumberFormatException ex) {
                    throw new NumberFormatException(String.format("Invalid double value provided: '%s'.", num));
                }
            } else {
                try {
                    // Without the suffix the value is a Float: "2.0" with sign -1 gives -2.0f.
                    Float number = Float.parseFloat(num);
                    return number * sign;
                } catch (NumberFormatException ex) {
                    throw new NumberFormatException(String.format("Invalid float value provided: '%s'.", num));
                }
            }
        }

        // Reached when the literal is neither integer nor float, or is an integer literal of none
        // of the three token kinds.
        throw new CompilerException("Cannot parse unsupported number '" + ctx.getText() + "'.");
    }
}
