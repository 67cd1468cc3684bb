package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 
 * Handle string values in the code.
 * 
 */
public class Stringdef implements AssemblerEntry {

    /**
     * The limit must fit the signed two-byte length that write emits, so 32767 bytes is the
     * largest encoded string.
     */
    private static final int MAX_STRING_SIZE = Short.MAX_VALUE;

    public static final String STRING_SIZE_ERROR = String.format("String exceeds size limit of %d bytes.", MAX_STRING_SIZE);
    public static final String STRING_TRUNCATED_WARNING = "String truncated by null character.";
  
    /**
     * Flags filled by processString and generateStringDiagnostics; each starts false and is only
     * ever set, never cleared.
     */
    public static class StringDiagnostics {
        private boolean mExceedsSizeLimit = false;
        private boolean mInvalidEscapedCharacters = false;
        private boolean mTruncatedByNullTerminator = false;

        public void setExceedsSizeLimit() {
            mExceedsSizeLimit = true;
        }

        public boolean exceedsSizeLimit() {
            return mExceedsSizeLimit;
        }
        
        public void setInvalidEscapedCharacters() {
            mInvalidEscapedCharacters = true;
        }
        
        public boolean hasInvalidEscapedCharacters() {
            return mInvalidEscapedCharacters;
        }
        
        public void setTruncatedByNullTerminator() {
            mTruncatedByNullTerminator = true;
        }
        
        public boolean truncatedByNullTerminator() {
            return mTruncatedByNullTerminator;
        }
    }
    
    /** 
     * Generates diagnostics for string value
     */
    public static StringDiagnostics generateStringDiagnostics(String value) {
    	StringDiagnostics diagnostics = new StringDiagnostics();
		// If processString throws on a bad escape, only the invalid-escape flag it set survives
		// and the size check is skipped.
		try {
            value = processString(value, diagnostics);
			// The limit counts UTF-8 bytes, not chars: 20000 two-byte characters give 40000 bytes
			// and set the flag.
			if (value.getBytes("UTF-8").length > MAX_STRING_SIZE){
		        diagnostics.setExceedsSizeLimit();
			}
		} catch (AssemblerException | UnsupportedEncodingException e) {
            // ignore, just don't set diagnostic info
		}
     	
    	return diagnostics;
    }

    public static String processString(String aValue) throws AssemblerException {
        return processString(aValue, null);
    }

    /**
     * Precondition: aValue still carries its opening and closing quote, which are removed
     * unconditionally; an input shorter than two characters makes substring throw.
     */
    private static String processString(String aValue, StringDiagnostics aDiagnostics) throws AssemblerException {
        StringBuffer stb = new StringBuffer();

        // Get the string value.
        aValue = aValue.substring(1, aValue.length() - 1);
        
        boolean truncated = false;
        boolean hasDiagnostics = aDiagnostics != null;
        
        char[] arr = aValue.toCharArray();
        // Without diagnostics the loop stops right after a null escape; with diagnostics it runs
        // to the end, so later bad escapes are still flagged.
        for (int i = 0; i < arr.length && (!truncated || hasDiagnostics); ++i) {
            if (arr[i] == '\\') {
                // A backslash as the last character is matched as '\0', which falls to the default
                // case and throws.
                switch(i + 1 < arr.length ? arr[i+1] : '\0') {
                    case 'u':
                        int code;
                        try {
                            code = Integer.parseInt(aValue.substring(i + 2, i + 6), 16);
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            if (hasDiagnostics) {
                                aDiagnostics.setInvalidEscapedCharacters();
                            }
                            throw new AssemblerException("Unknown string sequence: " + aValue);
                        }
                        String uniChar =
                                new String(Character.toString((char) code));
                        if (uniChar.length() == 1 && uniChar.getBytes()[0] == 0) {
                        	truncated = true;
                        	if (hasDiagnostics) {
                                if (i + 6 < arr.length) {
                                    aDiagnostics.setTruncatedByNullTerminator();
                                }
                        	
                        		stb.append(uniChar);
                        	}
                        } else {
                            stb.append(uniChar);
                        }
                        // Together with the loop's ++i this moves past all six characters of the
                        // escape.
                        i += 5;
                        break;
                    // Single-letter escapes consume two characters: this ++i plus the loop's.
                    case 'b':
                        stb.append('\b');
                        ++i;
                        break;
                    case 't':
                        stb.append('\t');
                        ++i;
                        break;
                    case 'n':
                        stb.append('\n');
                        ++i;
                        break;
                    case 'f':
                        stb.append('\f');
                        ++i;
                        break;
                    case 'r':
                        stb.append('\r');
                        ++i;
                        break;
                    case '"':
                        stb.append('"');
                        ++i;
                        break;
                    case '\'':
                        stb.append('\'');
                        ++i;
                        break;
                    case '\\':
                        stb.append('\\');
                        ++i;
                        break;
                    // Any other character after a backslash, such as \x, is rejected instead of
                    // copied.
                    default:
                    	if (hasDiagnostics) {
                            aDiagnostics.setInvalidEscapedCharacters();
                    	}
                        throw new AssemblerException("Unknown string sequence: " + aValue);
                }
            } else {
                stb.append(arr[i]);
            }
        }
        return stb.toString();
    }

    /**
     * mValue holds the decoded text; mData holds its UTF-8 bytes, or null if encoding threw.
     */
    private final String mValue;
    private byte[] mData;

    /**
     * Decodes without diagnostics, so a null escape cuts the stored text short.
     */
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
        // One type byte, two length bytes, the data and one closing zero: abc encodes to 3 bytes
        // and takes 7.
        return mData != null ? mData.length + 4 : 0;
    }

    /**
     * Strings reference no symbols or labels, so there is nothing to resolve.
     */
    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
    }

    @Override
    public void write(DataOutput aDis) throws AssemblerException, IOException {
        if (mData != null) {
            // The limit is checked here rather than in the constructor, so an oversize string
            // fails only when written.
            if (mData.length > MAX_STRING_SIZE) {
                throw new AssemblerException(STRING_SIZE_ERROR);
            }
            aDis.writeByte(ResourceType.STRING.getTvmResourceId());
            aDis.writeShort(mData.length);
            aDis.write(mData);
            // write(int) emits a single zero byte after the data, which size counts.
            aDis.write(0);
        } else {
            aDis.writeShort(0);
        }
    }

}
