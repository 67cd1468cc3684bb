package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The Stringdef class contains the data for a string resource. Data is put into a byte array.
 */
public class Stringdef implements AssemblerEntry {

    /**
     * Diagnostic class to house possible warnings about unusual or malformed strings.
     */
    public static class StringDiagnostics {
        private boolean mExceedsSizeLimit = false;
        private boolean mTruncatedByNullTerminator = false ;

        public void setExceedsSizeLimit() {
            mExceedsSizeLimit = true;
        }

        public boolean exceedsSizeLimit() {
            return mExceedsSizeLimit;
        }

        public void setTruncatedByNullTerminator() {
            mTruncatedByNullTerminator = true;
        }

        public boolean truncatedByNullTerminator() {
            return mTruncatedByNullTerminator;
        }
    }

    /**
     * The limit is Short.MAX_VALUE because write() stores the byte length as a short.
     */
    public static final String STRING_SIZE_ERROR = String.format("String exceeds size limit of %d bytes.", Short.MAX_VALUE);
    public static final String STRING_TRUNCATED_WARNING = "String truncated by null character.";

    private final String mValue;

    private byte[] mData;

    /**
     * The value must still include its enclosing quotes. If processString throws on a bad escape,
     * the flags gathered so far are returned.
     */
    public static StringDiagnostics generateStringDiagnostics(String value) {
        StringDiagnostics diagnostics = new StringDiagnostics();

        try {
            value = processString(value, diagnostics);
            if (value.getBytes("UTF-8").length > Short.MAX_VALUE) {
                diagnostics.setExceedsSizeLimit();
            }
        } catch (AssemblerException | UnsupportedEncodingException e) {}

        return diagnostics;
    }

    private static String processString(String aValue) throws AssemblerException {
        return processString(aValue, null);
    }

    /**
     * aValue must be at least two characters long, because its first and last characters (the
     * quotes) are always stripped.
     */
    private static String processString(String aValue, StringDiagnostics aDiagnostics) throws AssemblerException {
        // Parse out any special sequences (such as \t tab)
        StringBuffer stb = new StringBuffer();
        aValue = aValue.substring(1, aValue.length() - 1);
        boolean truncated = false;
        boolean hasDiagnostics = aDiagnostics != null;
        char[] arr = aValue.toCharArray();

        // Iterate through the character array, except avoid scanning the rest of the string if
        // a termination character is encountered and there isn't a diagnostics object to hold it.
        for (int i = 0; i < arr.length && (!truncated || hasDiagnostics); i++) {
            // Process a character.
            if (arr[i] == '\\') {
                // A backslash must be followed by another character. A trailing backslash is an
                // unknown sequence.
                switch (i + 1 < arr.length ? arr[i + 1] : '\0') {
                case '"' :
                    stb.append('"');
                    i++;
                    break;
                case '\'' :
                    stb.append('\'');
                    i++;
                    break;
                case '\\' :
                    stb.append('\\');
                    i++;
                    break;
                case 'b' :
                    stb.append('\b');
                    i++;
                    break;
                case 'f' :
                    stb.append('\f');
                    i++;
                    break;
                case 'n' :
                    stb.append('\n');
                    i++;
                    break;
                case 'r' :
                    stb.append('\r');
                    i++;
                    break;
                case 't' :
                    stb.append('\t');
                    i++;
                    break;
                case 'u' :
                    int code;
                    try {
                        code = Integer.parseInt(aValue.substring(i + 2, i + 6), 16);
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        throw new AssemblerException("Unknown string sequence: " + aValue);
                    }
                    String uniChar = Character.toString((char) code);

                    // Detect string termination. If the diagnostics object is being used,
                    // the rest of the string should be checked for any other non-null characters;
                    // otherwise the rest of the string can be ignored.
                    if (uniChar.length() == 1 && uniChar.getBytes()[0] == 0) {
                        truncated = true;
                        if (hasDiagnostics) {
                            if (i + 6 < arr.length) {
                                aDiagnostics.setTruncatedByNullTerminator();
                            }
                            // With diagnostics, the null and everything after it are kept, so the
                            // size check covers the whole literal.
                            stb.append(uniChar);
                        }
                    } else {
                        stb.append(uniChar);
                    }

                    i = i + 5;
                    break;
                default:
                    throw new AssemblerException("Unknown string sequence: " + aValue);
                }
            } else {
                stb.append(arr[i]);
            }
        }

        return stb.toString();
    }

    public Stringdef(String aValue) throws AssemblerException {
        mValue = processString(aValue);

        try {
            mData = mValue.getBytes("UTF-8");
        } catch (Exception e) {
            mData = null;
        }
    }

    @Override
    public int size() {
        // A 1-byte type id, a 2-byte length, the data, and a null terminator. For example, "hi"
        // gives 1 + 2 + 2 + 1 = 6.
        return (mData != null) ? mData.length + 4 : 0;
    }

    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
    }

    @Override
    public void write(DataOutput aDis) throws AssemblerException, IOException {
        if (mData != null) {
            // Checked at write time because the length must fit in the short written below.
            if (mData.length > Short.MAX_VALUE) {
                throw new AssemblerException(STRING_SIZE_ERROR);
            }

            aDis.writeByte(ResourceType.STRING.getTvmResourceId());
            aDis.writeShort(mData.length);
            aDis.write(mData);
            aDis.write('\0');
        } else {
            aDis.writeShort(0);
        }
    }

}
