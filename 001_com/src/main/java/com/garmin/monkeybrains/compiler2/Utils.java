package com.garmin.monkeybrains.compiler2;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.CallbackType;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;

/**
 * Utility functions.
 */
public class Utils {

    /**
     * Thrown when a literal does not fit the target bit width or value range.
     */
    public static class IntegerOverflowException extends Exception {
        private static final long serialVersionUID = -2219069004335314705L;

        public IntegerOverflowException(String message) {
            super(message);
        }
    }

    /** Characters matching this Regex will be replaced with underscore. */
    private static final String SANITIZE_FILENAME_REGEX = "[^a-zA-Z0-9_\u0080-\u7fff]";

    /**
     * Updates symbol map by adding an entry based on a symbol name and a
     * context.
     *
     * @param symbolName Name of the symbol to add to the map.
     * @param context Context of the symbols.
     * @param symbolsMap Symbol map to be updated.
     */
    public static void addSymbolToMap(String symbolName, Integer context, Map<String, Integer> symbolsMap) {
        // int type value is used to denote the context of the symbol (e.g.
        // memory flag, compile target, etc.. these context are not disjoint).
        int newContext = symbolsMap.getOrDefault(symbolName, 0);
        // Contexts are bit flags combined with OR. Adding 4 to an existing 1 stores 5, and a name
        // seen for the first time starts from 0.
        newContext |= context;
        symbolsMap.put(symbolName, newContext);
    }

    public static String fileNameToLabel(String source) {
        // Each character outside the allowed set becomes one underscore, so "my-file.mc" becomes
        // "my_file_mc".
        return source.replaceAll(SANITIZE_FILENAME_REGEX, "_").replaceAll(":", "");
    }

    public static String getTypeName(Type type) throws CompilerException {
        if (type == null) {
            throw new CompilerException("Unresolved type");
        } else if (type instanceof PolyType) {
            return String.format("%s<%s>", "PolyType", type.toString());
        } else if (type instanceof CallbackType) {
            String callbackString = type.toString();
            // Drops the first and last character of the callback's string form.
            return callbackString.substring(1, callbackString.length() - 1);
        }
        return type.toString();
    }

    private static int RADIX_OCTAL = 8;
    private static int RADIX_DECIMAL = 10;
    private static int RADIX_HEXADECIMAL = 16;
    private static int MAX_INT_BITS = 32;
    private static int MAX_LONG_BITS = 64;

    public static Long parseLongValue(String s, int radix) throws IntegerOverflowException {
        return parseBigIntegerValue(s, 1, radix, MAX_LONG_BITS).longValue();
    }

    public static Long parseLongValue(String s, int sign, int radix) throws IntegerOverflowException {
        return parseBigIntegerValue(s, sign, radix, MAX_LONG_BITS).longValue();
    }

    public static Integer parseIntegerValue(String s, int radix) throws IntegerOverflowException {
        return parseBigIntegerValue(s, 1, radix, MAX_INT_BITS).intValue();
    }

    public static Integer parseIntegerValue(String s, int sign, int radix) throws IntegerOverflowException {
        return parseBigIntegerValue(s, sign, radix, MAX_INT_BITS).intValue();
    }

    private static BigInteger parseBigIntegerValue(String s, int sign, int radix, int maxBitLength) throws CompilerException, IntegerOverflowException {
        int trim = 0;
        // Digits are parsed without their prefix: octal drops one leading character and hex drops
        // two. Only radix 8, 10 and 16 are accepted.
        if (radix == RADIX_OCTAL) {
            trim++;
        } else if (radix == RADIX_HEXADECIMAL) {
            trim += 2;
        } else if (radix != RADIX_DECIMAL) {
            throw new CompilerException(String.format("Unexpected radix '%d' for integral value '%s'.", radix, s));
        }

        BigInteger result = new BigInteger(s.substring(trim), radix);
        // This checks magnitude only. For octal and hex the sign is never applied, so "0xFFFFFFFF"
        // passes the 32-bit check and intValue() gives -1.
        if (result.bitLength() > maxBitLength) {
            throw new IntegerOverflowException(String.format("The value '%s' cannot be represented in %d bits.", s, maxBitLength));
        } else if (radix == RADIX_DECIMAL) {
            NamespaceId type = NamespaceId.NUMBER;
            BigInteger bigMaxInt = BigInteger.valueOf(Integer.MAX_VALUE);
            BigInteger bigMinInt = BigInteger.valueOf(Integer.MIN_VALUE);
            if (maxBitLength == MAX_LONG_BITS) {
                type = NamespaceId.LONG;
                bigMaxInt = BigInteger.valueOf(Long.MAX_VALUE);
                bigMinInt = BigInteger.valueOf(Long.MIN_VALUE);
            }
            // Decimal literals get their sign before the range check. "2147483648" passes the
            // 32-bit check but fits only when negated, which gives Integer.MIN_VALUE.
            if (sign < 0) {
                result = result.negate();
            }
            if ((result.compareTo(bigMaxInt) == 1) || (result.compareTo(bigMinInt) == -1)) {
                String message = String.format("The literal '%s' of type '%s' is out of range.", result.toString(10), type.toString());
                throw new Utils.IntegerOverflowException(message);
            }
        }
        return result;
    }

    /**
     * @param fileToCheck
     *            File to check
     * @param directory
     *            Can be a file or a directory. If this is a file, the
     *            fileToCheck will always return false.
     * @return true if one of the canonical parents of fileToCheck equals
     *         directory, false otherwise.
     */
    public static boolean fileIsInDirectory(File fileToCheck, File directory) throws IOException {
        // The walk starts from the parent, so a file equal to directory is not counted as inside
        // it. Only fileToCheck is made canonical; directory is compared as given, using
        // File.equals.
        File file = fileToCheck.getCanonicalFile().getParentFile();
        while (file != null) {
            if (file.equals(directory)) {
                return true;
            }
            file = file.getParentFile();
        }
        return false;
    }
}
