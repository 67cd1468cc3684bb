/*
 * Reads one string record from a PRG byte buffer, escapes its text for printing and derives a
 * label from that text. When given a context, it registers the label under the caller-supplied
 * offset in either the debug or the normal string table. write prints the label line followed by
 * the quoted string.
 */
package com.garmin.connectiq.common.prgreader.data;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 
 * typedef struct
 * {
 *     u16 length;
 *     u8 data[];
 * } Stringdef;
 * 
 * 
 */
public class Stringdef {

    public static final String STRING_LABEL_PREFIX = "str";
    public static final String DEBUG_STRING_LABEL_PREFIX = "debugstr";

    /**
     * Example output line: ' STRING "a\"b" ;' for the text a"b.
     */
    private static final String STRING_FORMAT = " STRING \"%s\" ;";

    /**
     * Caller-supplied position of this record; it is the key under which the label is registered.
     */
    private final int mOffset;
    private final int mLength;
    private final byte[] mData;
    private final String mString;
    private final String mLabel;
    private final boolean mIsDebugString;

    public Stringdef( ByteBuffer data, int offset ) {
        this ( data, offset, null );
    }

    public Stringdef( ByteBuffer data, int offset, PrgContext context ) {
        this( data, offset, context, false );
    }

    public Stringdef( ByteBuffer data, int offset, PrgContext context, boolean isDebugString ) {
        mOffset = offset;
        mIsDebugString = isDebugString;

        // The length prefix is only stored; the copy below is sized by a zero-byte scan instead.
        mLength = Utils.getUnsignedShort( data );

        // Read the data
        int remaining = data.remaining();
        // Mark, scan to the first zero byte or the buffer end, reset, then copy that many bytes;
        // e.g. 'h','i',0 copies 2 bytes and leaves the buffer 3 bytes further on. Without a zero
        // byte, the rest of the buffer is taken.
        data.mark();
        boolean nullTerminated = false;
        int i;
        for( i = 0; i < remaining; i++ ) {
            if( data.get() == 0 ) {
                nullTerminated = true;
                break;
            }
        }
        data.reset();
        mData = new byte[i];
        data.get( mData );
        if( nullTerminated ) {
            // Remove the nullTerminator
            data.get();
        }


        // The label is built from the escaped text, so an escape such as \n adds an underscore and
        // an 'n' to it.
        mString = processString( mData );
        mLabel = processLabel( mString );

        if( context != null ) {
            if( isDebugString ) {
                context.addDebugStringdefLabel( mOffset, mLabel );
            }
            else {
                context.addStringdefLabel( mOffset, mLabel );
            }
        }
    }

    public void write( PrintWriter pw ) {
        pw.println( getLabel() + ":" );
        pw.println( String.format( STRING_FORMAT, getString() ) );
    }

    private String processString( byte[] data ) {
        StringBuffer sb = new StringBuffer();

        String tempStr = new String( data, StandardCharsets.UTF_8 );

        // Escape special characters
        char[] chars = tempStr.toCharArray();
        for( int i = 0; i < chars.length; ++i ) {
            switch( chars[i] ) {
                case '\n':
                    sb.append( "\\n" );
                    break;

                case '\r':
                    sb.append( "\\r" );
                    break;

                case '\t':
                    sb.append( "\\t" );
                    break;

                case '\b':
                    sb.append( "\\b" );
                    break;

                case '\f':
                    sb.append( "\\f" );
                    break;

                case '\'':
                    sb.append( "\\'" );
                    break;

                case '\"':
                    sb.append( "\\\"" );
                    break;

                case '\\':
                    sb.append( "\\\\" );
                    break;

                default:
                    if( !Character.isISOControl( chars[i] ) && chars[i] <= 0x80 ) {
                        sb.append( chars[i] );
                    }
                    else {
                        // Use the unicode form
                        sb.append( "\\u" ).append( String.format( "%04X", (int) chars[i] ) );
                    }
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Every char that is not a letter or digit becomes '_', then '_' and the absolute hash are
     * added: "Hi!" gives "strHi__" followed by that number.
     */
    private String processLabel( String string ) {
        StringBuffer sb = new StringBuffer( mIsDebugString ? DEBUG_STRING_LABEL_PREFIX : STRING_LABEL_PREFIX );

        // The format has some valid chars and some invalid.
        // We are going to replace invalid sequences with _.

        char[] chars = string.toCharArray();
        for( char ch : chars ) {
            if( Character.isLetterOrDigit( ch ) ) {
                sb.append( ch );
            }
            else {
                sb.append( '_' );
            }
        }

        // Append the unique part
        sb.append( '_' );
        sb.append( Math.abs( string.hashCode() ) );

        return sb.toString();
    }

    public int getStringdefOffset() {
        return mOffset;
    }

    public int getLength() {
        return mLength;
    }

    public byte[] getData() {
        return mData;
    }

    public String getString() {
        return mString;
    }

    public String getLabel() {
        return mLabel;
    }
}
