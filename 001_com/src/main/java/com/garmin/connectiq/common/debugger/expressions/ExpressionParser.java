/*
 * Turns text typed in the console into a typed MonkeyCExpression tree. parseValue tests the format
 * patterns in a fixed order and hands the first match to its parse helper. Array and hash text
 * goes through splitContainer, which cuts the top level into child strings; these are trimmed and
 * fed back into parseValue, so nesting is handled by recursion. The numeric helpers throw
 * NumberFormatException, which parseValue rethrows as InvalidFormatException. The parser keeps no
 * state between calls.
 */
package com.garmin.connectiq.common.debugger.expressions;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.debugger.expressions.models.MonkeyCExpression;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class for parsing an expression from the Console tab.
 *
 */
public class ExpressionParser {

    /**
     * Each pattern is applied with String.matches, which requires the whole input to match, not
     * just a prefix.
     */
    private static final String PATTERN_NULL = "null";
    /**
     * Only lowercase or capitalised forms match, so TRUE falls through every later test and ends
     * as InvalidFormatException.
     */
    private static final String PATTERN_BOOLEAN = "[Tt]rue|[Ff]alse";
    /**
     * There are three alternatives: a leading 0 followed by digits, which parseNumber reads as
     * octal, an optionally signed decimal, or a 0x/0X hex literal.
     */
    private static final String PATTERN_NUMBER = "(0\\d+)|([+-]?\\d+)|(0[xX][0-9a-fA-F]+)";
    /**
     * These are the same number forms with an l/L suffix, which parseLong strips before
     * converting.
     */
    private static final String PATTERN_LONG = "(" + PATTERN_NUMBER + ")[lL]";
    /**
     * Exactly one character sits between single quotes, such as 'a', so parseChar can take index
     * 1.
     */
    private static final String PATTERN_CHAR = "^'{1}.{1}'{1}$";
    /**
     * parseString drops only the outer quotes and does no unescaping, so backslashes stay in the
     * value.
     */
    private static final String PATTERN_STRING = "^\"{1}([^\"]|\\\")*\"{1}$";
    /**
     * Only the outer brackets are checked here; separators and nesting are handled by
     * splitContainer.
     */
    private static final String PATTERN_ARRAY = "^\\[.*\\]$";
    private static final String PATTERN_HASH = "^\\{.*\\}$";
    /**
     * A decimal or 0x hex number in parentheses, such as (42) or (0x2A); parseMemHandle decodes
     * the inner text.
     */
    private static final String PATTERN_MEM_HANDLE = "^\\(((0{0,1}\\d+)|(0[xX][0-9a-fA-F]+))\\)$";
    private static final String PATTERN_SYMBOL = "^:([a-zA-Z_]|\'\\u0080'..\'\\ufffe\')([a-zA-Z0-9_]|\'\\u0080'..\'\\ufffe\')*$";
    /**
     * Because of the trailing b, text such as [1, 2]b never matches PATTERN_ARRAY, so the array
     * test earlier in parseValue does not take it.
     */
    private static final String PATTERN_BYTE_ARRAY = "^\\[.*\\]b$";

    /**
     * The message carries the rejected text, which may be a whole container or a single element of
     * one.
     */
    public static class InvalidFormatException extends Exception {
        private static final long serialVersionUID = 5915007883545935491L;
        public InvalidFormatException(String invalidString) {
            super("Invalid format: " + invalidString);
        }
    }

    /**
     * Parses a string and determines the MonkeyCValue it represents.
     * @param value Value to parse.
     * @return MonkeyCExpression representing the value.
     * @throws InvalidFormatException if the value matches no known format.
     */
    public static MonkeyCExpression parseValue(String value) throws InvalidFormatException {

        // Order of first character matters in parsing.
        // Otherwise we could run into situations where i.e. "i".matches("([a-zA-Z_]|\'\\u0080'..\'\\ufffe\')([a-zA-Z0-9_]|\'\\u0080'..\'\\ufffe\')*") is true
        // If it has to match something, its best for text to match with text.
        if (value.matches(PATTERN_NULL)) {
            return parseNull(value);
        } else if (value.matches(PATTERN_BOOLEAN)) {
            return parseBoolean(value);
        } else if (value.matches(PATTERN_CHAR)) {
            return parseChar(value);
        } else if (value.matches(PATTERN_STRING)) {
            return parseString(value);
        } else if (value.matches(PATTERN_MEM_HANDLE)){
            // Integer.decode reads (08) as octal and fails, and it also fails on values past the
            // int range; both cases surface as InvalidFormatException.
            try {
                return parseMemHandle(value);
            } catch (NumberFormatException ex) {
                throw new InvalidFormatException(value);
            }
        } else if (value.matches(PATTERN_SYMBOL)) {
            return parseSymbol(value);
        } else if (value.matches(PATTERN_ARRAY)) {
            // Each child goes back through parseValue, so one invalid element anywhere fails the
            // whole expression.
            return parseArray(value);
        } else if (value.matches(PATTERN_HASH)) {
            return parseHash(value);
        } else if (value.matches(PATTERN_LONG)) {
            // The prefix picks the radix: 0x1FL gives 31, 017L is octal and gives 15, and 09L
            // fails octal parsing.
            try {
                return parseLong(value);
            } catch (NumberFormatException ex) {
                throw new InvalidFormatException(value);
            }
        } else if (value.matches(PATTERN_NUMBER)) {
            try {
                // A leading-zero value containing 8 or 9, such as 089, matches the pattern but
                // fails octal parsing.
                return parseNumber(value);
            } catch (NumberFormatException ex) {
                throw new InvalidFormatException(value);
            }
        } else if (value.matches(PATTERN_BYTE_ARRAY)) {
            return parseByteArray(value);
        } else if (isDouble(value)) {
            return parseDouble(value);
        } else if (isFloat(value)) {
            return parseFloat(value);
        }
        else {
            throw new InvalidFormatException(value);
        }
    }

    /**
     * Valid float form as accepted by Float.parseFloat.
     */
    private static boolean isFloat(String value) {
        try {
            // Float.parseFloat also accepts forms such as NaN, Infinity and 1e5, so these become
            // FLOAT as well.
            Float.parseFloat(value);
            return true;
        } catch(NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Valid double form as accepted by Double.parseDouble,
     * but only valid if it was suffixed with a d
     */
    private static boolean isDouble(String value) {
        try {
            Double.parseDouble(value);
            // The parse proves the text is numeric; the suffix test then leaves unsuffixed
            // decimals for isFloat.
            return (value.endsWith("d") || value.endsWith("D"));
        } catch(NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Splits an string representing a container into a list of its child objects (in string form).
     *
     * For example, given the string:
     * "[{3 => :afz, 1 => :eem, 2 => :icz}, [456, [1, 2, 3], 789], {1 => 2, 3 => 4, 5 => 6}]"
     *
     * This function will return the following list:
     *     - "{3 => :afz, 1 => :eem, 2 => :icz}"
     *     - "[456, [1, 2, 3], 789]"
     *     - "{1 => 2, 3 => 4, 5 => 6}"
     *
     * If the string does not begin and end with container brackets, or the outermost container
     * closes before the end of the string, then it will throw an exception.
     *
     */
    private static List<String> splitContainer(String containerString) throws InvalidFormatException {
        boolean beginsAndEndsAsArray = containerString.startsWith("[") && containerString.endsWith("]");
        boolean beginsAndEndsAsHash = containerString.startsWith("{") && containerString.endsWith("}");

        if  (!beginsAndEndsAsArray && !beginsAndEndsAsHash) {
            throw new InvalidFormatException(containerString);
        }

        List<String> children = new ArrayList<String>();
        // The outermost bracket raises depth to 1, so depth 1 means directly inside the container,
        // the only level whose separators end a child.
        int depth = 0;
        // While this is true, brackets, commas and arrows are copied as text instead of being
        // acted on.
        boolean inString = false;
        StringBuilder child = new StringBuilder();

        // Process each character individually
        for (int i = 0; i < containerString.length(); i++) {
            char nextChar = containerString.charAt(i);

            // Special rules apply for characters inside a string
            if (inString) {
                child.append(nextChar);
                // A quote preceded by a backslash is copied, and the string continues past it.
                boolean escapedQuote = (i > 0) && (containerString.charAt(i - 1) == '\\');

                if (nextChar == '\"' && !escapedQuote) {
                    inString = false;
                }

            // Process the individual character.
            } else {
                boolean breakCharacter = false;
                switch (nextChar) {
                    case '\"':
                        // Start of a string
                        child.append(nextChar);
                        inString = true;
                        break;
                    case '{':
                    case '[':
                        // New inner container. Increment the depth and add the character if nested.
                        ++depth;
                        if (depth > 1) {
                            child.append(nextChar);
                        }
                        break;
                    case '>':
                        // Hash key/value divider "=>"
                        boolean arrowDivider = ((i > 0) && (containerString.charAt(i - 1) == '='));
                        if (arrowDivider) {
                            breakCharacter = true;

                            // The '=' of the divider was already added to the key.
                            // Remove it.
                            if (depth == 1) {
                                child.deleteCharAt(child.length() - 1);
                            }
                        } else {
                            child.append(nextChar);
                        }
                        break;
                    case ',':
                        // Commas and arrows both end a child, so a hash comes out as one flat list
                        // of alternating keys and values.
                        breakCharacter = true;
                        break;
                    case '}':
                    case ']':
                        // Closes an inner container. Decrement the depth and add character.
                        // Breaks if this is the last level.
                        if (depth > 1) {
                            child.append(nextChar);
                        } else if (depth == 1) {
                            String childString = child.toString();
                            // Blank children are skipped, so [1,,2] yields only "1" and "2".
                            if (!childString.trim().isEmpty()) {
                                children.add(childString);
                            }
                            child = new StringBuilder();

                            // nothing may follow the final bracket, otherwise the string is invalid.
                            if (i != containerString.length() - 1) {
                                throw new InvalidFormatException(containerString);
                            }
                        }
                        --depth;
                        break;
                    default:
                        child.append(nextChar);
                        break;
                }
                if (breakCharacter) {
                    if (depth == 1) {
                        String childString = child.toString();
                        if (!childString.trim().isEmpty()) {
                            children.add(childString);
                        }
                        child = new StringBuilder();
                    } else {
                        child.append(nextChar);
                    }
                }
            }
        }

        // For example, {1 => 2, 3 => 4} yields "1 ", " 2", " 3 " and " 4"; callers trim each
        // piece.
        return children;
    }


    private static MonkeyCExpression parseNull(String value) {
        return new MonkeyCExpression(MonkeyCValue.Type.NULL, null);
    }

    private static MonkeyCExpression parseBoolean(String value) {
        return new MonkeyCExpression(MonkeyCValue.Type.BOOLEAN, Boolean.parseBoolean(value));
    }

    private static MonkeyCExpression parseChar(String value) {
        // PATTERN_CHAR fixes the length at 3, so index 1 is the quoted character.
        return new MonkeyCExpression(MonkeyCValue.Type.CHAR, value.charAt(1));
    }

    private static MonkeyCExpression parseString(String value) {
        return new MonkeyCExpression(MonkeyCValue.Type.STRING, value.substring(1, value.length() - 1));
    }

    private static MonkeyCExpression parseMemHandle(String value) {
        // The type is left null. Integer.decode reads (010) as octal 8 and (0x10) as hex 16.
        return new MonkeyCExpression(null, Integer.decode(value.substring(1, value.length() - 1)));
    }

    private static MonkeyCExpression parseArray(String value) throws InvalidFormatException {
        ArrayList<MonkeyCExpression> children = new ArrayList<MonkeyCExpression>();
        // Text of length 2 is [], which yields an empty list without splitting.
        if (value.length() > 2) {
            List<String> splitUpString = splitContainer(value);
            for (String arrayPiece : splitUpString) {
                children.add(parseValue(arrayPiece.trim()));
            }
        }

        return new MonkeyCExpression(MonkeyCValue.Type.ARRAY, children);
    }

    private static MonkeyCExpression parseHash(String value) throws InvalidFormatException {
        HashMap<MonkeyCExpression, MonkeyCExpression> children = new HashMap<MonkeyCExpression, MonkeyCExpression>();
        // Text of length 2 is {}, which yields an empty map.
        if (value.length() > 2) {
            List<String> splitUpString = splitContainer(value);
            // An odd count means a key without a value, as in {1 => 2, 3}. Since commas split too,
            // {1, 2} is accepted as the pair 1 => 2.
            if (splitUpString.size() % 2 != 0) {
                throw new InvalidFormatException(value);
            }

            for (int i = 0; i < splitUpString.size(); i += 2) {
                // A repeated key replaces the earlier entry by MonkeyCExpression equality, so {1
                // => 2, 1 => 3} keeps 1 => 3.
                children.put(
                    parseValue(splitUpString.get(i).trim()),
                    parseValue(splitUpString.get(i + 1).trim()));
            }
        }

        return new MonkeyCExpression(MonkeyCValue.Type.HASH, children);
    }

    private static MonkeyCExpression parseDouble(String value) {
        return new MonkeyCExpression(MonkeyCValue.Type.DOUBLE, Double.parseDouble(value));
    }
    private static MonkeyCExpression parseFloat(String value) {
        return new MonkeyCExpression(MonkeyCValue.Type.FLOAT, Float.parseFloat(value));
    }

    private static MonkeyCExpression parseLong(String value) {
        BigInteger bigInt;
        if (value.startsWith("0x") || value.startsWith("0X")) {
            bigInt = new BigInteger(value.substring(2, value.length() - 1), 16);
        } else if (value.startsWith("0") && (value.length() > 2)) {
            bigInt = new BigInteger(value.substring(1, value.length() - 1), 8);
        } else {
            bigInt = new BigInteger(value.substring(0, value.length() - 1), 10);
        }
        // longValue keeps only the low 64 bits, so a value beyond the long range wraps instead of
        // failing.
        return new MonkeyCExpression(MonkeyCValue.Type.LONG, bigInt.longValue());
    }

    private static MonkeyCExpression parseNumber(String value) {
        BigInteger bigInt;
        if (value.startsWith("0x") || value.startsWith("0X")) {
            bigInt = new BigInteger(value.substring(2), 16);
        } else if (value.startsWith("0") && (value.length() > 1)) {
            bigInt = new BigInteger(value.substring(1), 8);
        } else {
            bigInt = new BigInteger(value, 10);
        }
        // Values outside the int range become LONG, so 0xFFFFFFFF (4294967295) is LONG while
        // 2147483647 stays INT.
        if ((bigInt.longValue() > Integer.MAX_VALUE) || (bigInt.longValue() < Integer.MIN_VALUE)) {
            return new MonkeyCExpression(MonkeyCValue.Type.LONG, bigInt.longValue());
        } else {
            return new MonkeyCExpression(MonkeyCValue.Type.INT, bigInt.intValue());
        }
    }

    private static MonkeyCExpression parseSymbol(String value) {
        // The leading colon is dropped, so :foo is stored as foo.
        return new MonkeyCExpression(MonkeyCValue.Type.SYMBOL, value.substring(1));
    }

    private static MonkeyCExpression parseByteArray(String value) throws InvalidFormatException {
        // The minus 2 offset is "[" to "]b"
        String [] stringArray = value.substring(1, value.length() - 2).split(",");
        // There is one slot per comma-separated piece; String.split drops trailing empty pieces,
        // so [1,2,]b gives two bytes.
        byte[] byteArray = new byte[stringArray.length];

        for (int i = 0; i < stringArray.length; i++) {
            String stringValue = stringArray[i].trim();
            // Only an empty first element means an empty array, as in []b; an empty element later
            // reaches Integer.parseInt and is rejected with InvalidFormatException.
            if ((i == 0) && (stringValue.isEmpty())) {
                byteArray = new byte[0];
                break;
            }
            int intValue;
            try {
                intValue = Integer.parseInt(stringValue);
            } catch (NumberFormatException ex) {
                throw new InvalidFormatException(stringValue);
            }
            // The byte cast keeps the low 8 bits, so 200 is stored as -56 and 255 as -1.
            if ((intValue >= -127) && (intValue <= 255)) {
                byteArray[i] = (byte)intValue;
            } else {
                throw new InvalidFormatException(stringValue);
            }
        }

        return new MonkeyCExpression(MonkeyCValue.Type.BYTE_ARRAY, byteArray);
    }
}
