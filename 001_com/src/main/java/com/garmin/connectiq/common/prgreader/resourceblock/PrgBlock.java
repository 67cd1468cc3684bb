/*
 * Holds one PRG section as its integer id plus raw bytes, and streams it back out as id, length,
 * then data.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import java.io.DataOutputStream;
import java.io.IOException;

public class PrgBlock
{
   private byte[] mBlockData;
   private final int mSectionId;

   public PrgBlock(final int sectionId, final byte[] sectionData)
   {
      mSectionId = sectionId;
      mBlockData = sectionData;
   }

   public void write(DataOutputStream outputStream) throws IOException
   {
      // A null array writes nothing, not even the header. An empty array writes only the eight
      // header bytes, with length 0.
      if (null != mBlockData)
      {
         // Stream the section id
         outputStream.writeInt(mSectionId);
         // Stream the data length
         outputStream.writeInt(mBlockData.length);
         if (mBlockData.length > 0)
         {
            // Stream the data
            outputStream.write(mBlockData);
         }
      }
   }

   public byte[] getBlockData()
   {
      return mBlockData;
   }

   public int getSectionId()
   {
      return mSectionId;
   }
}
