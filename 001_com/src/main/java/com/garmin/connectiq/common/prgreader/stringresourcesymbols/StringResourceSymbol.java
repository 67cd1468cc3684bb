/*
 * Reads one string resource symbol entry from the buffer: an unsigned short, then, when that value
 * is non-zero, a NUL-terminated UTF-8 string.
 */
package com.garmin.connectiq.common.prgreader.stringresourcesymbols;

import com.garmin.connectiq.common.prgreader.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StringResourceSymbol {
    private final int mLength;
    private final byte[] mData;
    private final String mSymbol;

    StringResourceSymbol(ByteBuffer reader) {
        // This value only decides whether a string follows; the string's length comes from the
        // terminator scan below, not from this value.
        mLength = Utils.getUnsignedShort(reader);
        if( mLength > 0 ) {
            int remaining = reader.remaining();
            reader.mark();
            int i;
            for( i = 0; i < remaining; i++ ) {
                if( reader.get() == 0 )
                    break;
            }
            // Rewinds to the mark so the i bytes before the NUL can be copied out; the get after
            // the copy consumes the NUL itself.
            reader.reset();
            mData = new byte[i];
            reader.get(mData);
            reader.get();
            mSymbol = new String(mData, StandardCharsets.UTF_8);
        }
        else {
            mData = new byte[0];
            mSymbol = "";
        }
    }

    public String getSymbol() {
        return mSymbol;
    }
}
