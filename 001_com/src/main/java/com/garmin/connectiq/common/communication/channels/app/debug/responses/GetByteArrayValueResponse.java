/*
 * Parses a byte-array reply written as a bracketed list of hex numbers ending in "]b", such as
 * "[1, ff]b", into a byte array. The array is null when succeeded() is false.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

public class GetByteArrayValueResponse extends Response
{
    private final byte[] mResult;

    public GetByteArrayValueResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            // The leading "[" and the trailing "]b" are dropped before splitting on commas.
            String[] stringArray = rawResponse.substring(1, rawResponse.length() - 2).split(",");
            byte[] byteArray = new byte[stringArray.length];

            for (int i = 0; i < stringArray.length; i++)
            {
                String stringValue = stringArray[i].trim();
                // "[]b" leaves one empty piece, which means an empty array, not a parse error.
                if(i == 0 && stringValue.isEmpty())
                {
                    byteArray = new byte[0];
                    break;
                }
                // The int is cast down to a byte, so "ff" gives -1 and "-1" also gives -1.
                byteArray[i] = (byte) Integer.parseInt(stringValue, 16);
            }
            mResult = byteArray;
        }
        else
        {
            mResult = null;
        }
    }

    @Override
    protected boolean responseValid(String response)
    {
        if(response.equals("-1"))
        {
            return true;
        }
        return response.matches("\\[\\s*([+-]?[0-9a-fA-F]+\\s*(,\\s*[+-]?[0-9a-fA-F]+\\s*)*)?\\]b");
    }

    public byte[] getByteArray()
    {
        return mResult;
    }
}
