/*
 * Splits a whole PRG stream into sections and parses its resource block. The constructor first
 * reads every section into a map keyed by section code and records first-seen order in a list, so
 * callers can rewrite the sections in their original order. It then looks up the raw block under
 * one fixed section code and parses it with a ResourcePrgBlock built from the strings symbol id
 * and debug XML. This order is required because the resource parse takes its input from the
 * finished map.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.debug.DebugXml;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrgUpdater
{
   private Map<Integer, PrgBlock> mPrgBlockMap = new HashMap<>();
   private List<Integer> mSectionIdInOrder = new ArrayList<Integer>();
   private ResourcePrgBlock mParsedResourceBlock;
   private final int mStringsSymbolId;

   public PrgUpdater(
         final InputStream prgFileToUpdate,
         final int stringsSymbolId,
         final DebugXml mainResource) throws Exception
   {
      final DataInputStream prgInputStream = new DataInputStream(prgFileToUpdate);
      mStringsSymbolId = stringsSymbolId;
      buildPrgBlockMap(prgInputStream);
      mParsedResourceBlock = new ResourcePrgBlock(mStringsSymbolId);
      PrgBlock rawResourceBlock = mPrgBlockMap.get((0xf00d600d));
      mParsedResourceBlock.parse(rawResourceBlock, mainResource, 0, null);
   }

   private void buildPrgBlockMap(DataInputStream inputStream) throws Exception
   {
      // Each pass reads an eight-byte header of code and length. The loop stops only when
      // available() reports nothing left.
      while (inputStream.available() > 0)
      {
         // first check for an entry that is zero
         final int sectionCode = inputStream.readInt();
         final int sectionLength = inputStream.readInt();
         // An all-zero header is skipped and never stored, so it does not appear in the map or the
         // order list.
         if ((0 == sectionCode) && (0 == sectionLength))
         {
            continue;
         }
         if (sectionLength < 0)
         {
            throw new Exception("PRG Section: " + sectionCode + " has invalid length " + sectionLength);
         }
         final byte[] sectionData = readSectionData(inputStream, sectionLength);
         final PrgBlock prgSection = new PrgBlock(sectionCode, sectionData);
         // The section bytes are already consumed before this check, so a repeated code aborts the
         // whole construction after reading that section's data.
         if (mPrgBlockMap.containsKey(sectionCode))
         {
            throw new Exception("PRG Section: " + sectionCode + "Encountered more than once");
         }
         mPrgBlockMap.put(sectionCode, prgSection);
         mSectionIdInOrder.add(sectionCode);
      }
   }

   /**
    * Reads exactly sectionLength bytes in chunks of at most 8192, looping because read may return
    * fewer bytes than asked. For example, 20000 bytes arrive as 8192, 8192, then 3616. Running out
    * early throws instead of returning a short array.
    */
   private static byte[] readSectionData(DataInputStream inputStream, int sectionLength) throws IOException
   {
      final byte[] buffer = new byte[8192];
      final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(sectionLength, buffer.length));
      int remaining = sectionLength;
      while (remaining > 0)
      {
         final int read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
         if (read < 0)
         {
            throw new EOFException("PRG Section data ended before the declared length");
         }
         out.write(buffer, 0, read);
         remaining -= read;
      }
      return out.toByteArray();
   }
   
   public Map<Integer, PrgBlock> getPrgBlockMap()
   {
      return mPrgBlockMap;
   }
   
   public List<Integer> getSectionIdInOrder()
   {
      return mSectionIdInOrder;
   }

   public ResourcePrgBlock getParsedResourceBlock()
   {
      return mParsedResourceBlock;
   }

   public int getStringsSymbolId()
   {
      return mStringsSymbolId;
   }
}
