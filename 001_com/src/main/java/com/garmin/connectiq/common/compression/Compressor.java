package com.garmin.connectiq.common.compression;

import java.util.ArrayList;

/*
 *  LZW-style compressor with variable code width
 */

public class Compressor 
{
	public final static int DEFAULT_IMAGE_CODE_WIDTH = 10;
	/**
	 * 0xffffffff is -1 as an int, the same value firstUse starts at.
	 */
	private static final int INVALID_IDX = 0xffffffff;
	
	/**
	 * firstUse links a prefix to its earliest extension, so a lookup scans forward from there
	 * instead of from the table start.
	 */
	class Code
	{
	    //index of prefix string
	    int prefixIndex;
	    //last byte in string
	    byte suffixByte;
	    //index of first dictionary entry that uses this code as its prefix
	    int firstUse;

	    Code( byte _suffixByte, int _prefixIndex )
	    {
	        prefixIndex = _prefixIndex;
	        suffixByte = _suffixByte;
	        firstUse = -1;
	    }
	    
	    Code(Code c)
	    {
	    	 prefixIndex = c.prefixIndex;
	         suffixByte = c.suffixByte;
	         firstUse = c.firstUse;
	    }
	}
	
	// Flexible sized variable bit stream writer
	// Writes the low _bitsD bits of _data to scratchBuffer, starting at
	// bit offset _bitsA within its last byte (least significant bit first).
	// Returns the new bit offset within the last byte.
	
	int write(int _data, int _bitsD, int _bitsA, ArrayList<Byte> scratchBuffer)
	{
		while (_bitsD > 0)
		{
			if (0 == _bitsA)
			{
				// start a new byte
				scratchBuffer.add( (byte)(_data&0xff) );
				if (_bitsD < 8)
				{
					_bitsA += _bitsD;
					_bitsD = 0;
				}
				else
				{
					_bitsD -= 8;
					_data >>>= 8;
				}
			}
			else
			{
				// merge input data into the partially filled last byte
				Byte accum = (byte)( (_data << _bitsA ) & 0xff);
				int currentIdx = scratchBuffer.size() - 1;
				scratchBuffer.set(currentIdx, (byte) ( ( scratchBuffer.get(currentIdx) | accum ) & 0xff ) );
				
				int _bitsA2 = 8 - _bitsA;
				if (_bitsD < _bitsA2) 
				{
					// remaining data bits fit in the last byte
					_bitsA += _bitsD;
					_bitsD = 0;
				} 
				else 
				{
					// last byte is full: decrease bitsD, shift data
					_bitsD -= _bitsA2;
					_data >>>= _bitsA2;
					_bitsA = 0;
				}
			}
		}
		return _bitsA;
	}
	
	
	
	/**
	 * Indices below startIndex hold the literals and the clear code. New strings take indices from
	 * startIndex up, and the table holds 1 << maxBitCount entries.
	 */
	class Dictionary
	{
	    Code[] table;
	    int startIndex;
	    int newCodeIndex;

	    Dictionary(int maxBitCount, int startingIndex)
	    {
	        table = new Code[1<<maxBitCount];
	        startIndex = startingIndex;
	        newCodeIndex = startIndex;
	        for (int i = 0; i < table.length; i ++)
	        {
	            table[i] = new Code((byte)0, INVALID_IDX);
	        }
	        for (int i = 0; i < startingIndex; i ++)
	        {
	            table[i].suffixByte = (byte)i;
	        }
	    }

	    /*
	     * Attempts to add the given <code>Code</code> to this <code>Dictionary</code>
	     * 
	     * param candidateCode
	     *              The <code>Code</code> to attempt to add
	     * @return The index of the existing entry if the <code>candidateCode</code> is already
	     *         in the dictionary (or its suffix byte if it has no prefix), otherwise
	     *         <code>INVALID_IDX</code> after adding it
	     */
	    private int add(Code candidateCode)
	    {
	        // A code with no prefix is a single literal that is already present, so its index is
	        // returned and nothing is added.
	        if (INVALID_IDX == candidateCode.prefixIndex)
	        {
	            return candidateCode.suffixByte & 0xff;
	        }
	        //first entry that uses this prefix
	        int retval = table[candidateCode.prefixIndex & 0xffff].firstUse;
	        if (INVALID_IDX == retval)
	        { 
	            table[candidateCode.prefixIndex & 0xffff].firstUse = newCodeIndex & 0xffff;
	        }
	        else
	        {
	            // Every entry with this prefix was added at or after firstUse, so scanning from
	            // there to newCodeIndex finds any existing match.
	            for (;retval < newCodeIndex; retval ++) 
	            {
	                if ( (candidateCode.prefixIndex == table[retval & 0xffff].prefixIndex) 
	                        && (candidateCode.suffixByte == table[retval & 0xffff].suffixByte))
	                {
	                    return retval;
	                }
	            }
	        }
	        // Stored as a copy because the caller keeps changing its own Code.
	        table[newCodeIndex ++] = new Code(candidateCode);
	        return INVALID_IDX;
	    }

	    /**
	     * Resets this <code>Dictionary</code> to its initial state.
	     */
	    void reset()
	    {
	        // Only the literal entries need rebuilding. Higher entries are replaced as
	        // newCodeIndex passes them again, before they can be looked up.
	        newCodeIndex = startIndex;
	        for (int i = 0; i < startIndex; i ++)
	        {
	            table[i] = new Code((byte)i, INVALID_IDX);
	        }
	    }
	}

	/*
     * Compresses the input using an LZW-style algorithm.
     * <p>
     * The output starts with a header (the value 16, the maximum code width and the count of
     * used byte values), followed by the list of used byte values when fewer than 256 are used,
     * followed by the variable width codes. The code width grows as the dictionary fills up and
     * the dictionary is reset once it is full at the maximum code width. The output ends with
     * an end code equal to the count of used byte values.
     *
     * param inputBuffer
     *              The data to compress
     * param scratchBuffer
     *              The buffer that receives the compressed output.
     * param _requestedCodeWidth
     *              The maximum code width in bits
     */
	
	public void Compress(ArrayList<Byte> inputBuffer, ArrayList<Byte> scratchBuffer, int _requestedCodeWidth)
	{
        final int dataLengthInBytes = inputBuffer.size();
        scratchBuffer.clear();

        // convert inputBuffer to indices map
        // performs histogram analysis of input uncompressed data.
        byte []byteIntToByteIdxMap = new byte[256];
        boolean []byteIntUsage = new boolean[256];

        for (int i = 0; i < byteIntToByteIdxMap.length; i++)
        {
            byteIntToByteIdxMap[i] = (byte)0xff;
        }

        for(int i = 0; i < dataLengthInBytes; i ++)
        {
            byteIntUsage[inputBuffer.get(i) & 0xff] = true;
        }

        // count used byte values and remember the last unused one
        int newidx = 0;
        int lastUnused = 0xffffffff;
        for (int i = 0; i < byteIntUsage.length; i ++)
        {
            if (byteIntUsage[i])
            {
                newidx ++;
            }
            else
            {
                lastUnused = i;
            }
        }
               
        // mark last unused byte value as used
        if ((newidx < 255) && (0 != ((newidx + 3) & (newidx + 2))))
        {
            byteIntUsage[lastUnused] = true;
        }
        newidx = 0;

        for (int i = 0; i < byteIntUsage.length; i ++)
        {
            if (byteIntUsage[i])
            {	// build idx<-->int mapping table
                byteIntToByteIdxMap[i] = (byte)(newidx ++);
            }
        }       
       

		// cnt == count of used bytes

		int cnt = newidx;
        int clearCode = cnt;

        int maxBitCount = 1;
        newidx = cnt + 2;
        // maxBitCount ends as the bit length of cnt + 2. cnt 5 gives 7 and 3 bits; cnt 6 gives 8
        // and 4 bits.
        while ((newidx >>= 1) > 0)
        {
            maxBitCount ++;
        }
        int minBitCount = maxBitCount;

        newidx = cnt + 1;
        // The requested width is raised to at least the starting width.
        if (_requestedCodeWidth < maxBitCount)
        {
        	_requestedCodeWidth = maxBitCount;
        }
        
        // write header: max bit count, used byte count and byte-2-idx map

        scratchBuffer.add((byte)(0xff & 16));			// special header indication
        scratchBuffer.add((byte)(0xff & _requestedCodeWidth));		// max bit count
        // With all 256 values used this byte is 0 and the value list is left out.
        scratchBuffer.add((byte)(0xff & clearCode));	// count of used byte values

        if (clearCode < 256) // anydata in idx-to-byte map ?
        {
            for (int i = 0; i < 256; i ++)
            {
                // Unused values stay 0xff, and used indices are below 255 whenever fewer than 256
                // values are used. So this lists exactly the used values, in ascending order.
                if ( (byteIntToByteIdxMap[i] & 0xff) < 255)
                {
                    scratchBuffer.add((byte)(0xff & i));
                }
            }
        }

        // Codes 0 to cnt-1 are literals and cnt is the clear/end code, so new entries start at cnt
        // + 1.
        Dictionary dictionary = new Dictionary(_requestedCodeWidth, newidx);

        // compression loop

        int bitsA = 0;
        Code currentCode =  new Code((byte)0, INVALID_IDX);
        
        int srcSize = maxBitCount;											
        int requiredBitSize = (1 << srcSize) - 1;
        
        for (int j = 0; j < dataLengthInBytes; j ++)
        {
            // index <-- next pixel
            currentCode.suffixByte = byteIntToByteIdxMap[inputBuffer.get(j) & 0xff];
            int temp = dictionary.add(currentCode);
            // INVALID_IDX means the extended string was new. The code for the known prefix is
            // emitted and matching restarts from the current byte.
            if ( INVALID_IDX == temp )
            {
                // putCode( prefixIndex ) { write prefixIndex }
                bitsA = write(currentCode.prefixIndex, maxBitCount, bitsA, scratchBuffer);
                currentCode.prefixIndex = currentCode.suffixByte & 0xff;
                
                // The width grows when the next free index reaches (1 << width) - 1. At the
                // maximum width the dictionary is reset and the width drops back to the minimum;
                // the pending prefix is a literal, so it stays valid.
                if (dictionary.newCodeIndex == requiredBitSize) 
                {
                    if (maxBitCount == _requestedCodeWidth) // max bitSize, reset bit-size modification
                    {
                        maxBitCount = minBitCount;
                        requiredBitSize = (1 << maxBitCount) - 1;
                        dictionary.reset();
                    } else 
                    {
                        maxBitCount ++;
                        requiredBitSize = (1 << maxBitCount) - 1;
                    }           
                }               
            } 
            else
            {
                currentCode.prefixIndex = temp;
            }
        }
        // putCode( prefixIndex ) { write prefixIndex }
        
        bitsA = write(currentCode.prefixIndex, maxBitCount, bitsA, scratchBuffer);
        
        // The end code is written one bit wider when the dictionary is one entry below the growth
        // threshold. Width 3 has threshold 7, so a next index of 6 gives a 4-bit end code.
        if (dictionary.newCodeIndex == requiredBitSize - 1) 
        {
            maxBitCount ++;
        }
        
        bitsA = write(clearCode, maxBitCount, bitsA, scratchBuffer);
    }
}
