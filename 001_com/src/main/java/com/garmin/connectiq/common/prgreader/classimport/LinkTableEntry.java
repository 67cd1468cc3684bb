/*
 * Holds one link-table record: two ints read in a row, module id then class id, in the buffer's
 * byte order.
 */
package com.garmin.connectiq.common.prgreader.classimport;

import java.nio.ByteBuffer;

public class LinkTableEntry
{
   private int mModuleId;
   private int mClassId;

   public void parse(final ByteBuffer data)
   {
      mModuleId = data.getInt();
      mClassId = data.getInt();
   }

   public int getModuleId()
   {
      return mModuleId;
   }

   public int getClassId()
   {
      return mClassId;
   }
}
