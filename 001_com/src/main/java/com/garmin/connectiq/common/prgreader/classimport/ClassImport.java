/*
 * Reads the class-import link table from a PRG buffer and prints it as text. parse reads a signed
 * short count and then that many LinkTableEntry records, keyed by their read position, and stores
 * the map on the shared PrgContext. write later reads that same map back from the context, so
 * parse must run first. When the context has debug XML, write swaps each module and class id for
 * its symbol name and otherwise prints the raw number.
 */
package com.garmin.connectiq.common.prgreader.classimport;

import com.garmin.connectiq.common.debug.SymbolTableEntry;
import com.garmin.connectiq.common.prgreader.IPrgSection;
import com.garmin.connectiq.common.prgreader.IPrgVisitor;
import com.garmin.connectiq.common.prgreader.PrgContext;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class ClassImport implements IPrgSection
{
   private short classImportSize;

   @Override
   public void parse(
         final ByteBuffer data,
         final IPrgVisitor visitor,
         final PrgContext prgContext)
   {
      // The count is a signed short, so the loop below runs zero times when it is zero or
      // negative.
      classImportSize = data.getShort();

      // Keys run 0 to count-1 in read order, so each key is the entry's position in the table.
      final HashMap<Integer, LinkTableEntry> integerToLinkTableEntryHashMap = new HashMap<Integer, LinkTableEntry>();

      for (int i = 0; i < classImportSize; i++)
      {
         final LinkTableEntry lte = new LinkTableEntry();
         lte.parse(data);
         integerToLinkTableEntryHashMap.put(i, lte);
      }

      prgContext.setIntegerToLinkTableEntryHashMap(integerToLinkTableEntryHashMap);
   }

   @Override
   public void write(
         final PrintWriter pw,
         final PrgContext prgContext)
   {
      pw.println("LINKTABLE");
      String moduleString;
      String classString;

      // Checked once so each entry does not test for debug XML again; a symbol lookup that returns
      // null still falls back to the plain number.
      final boolean debugxml = prgContext.getDebugXml() != null;

      // Iteration goes over HashMap values, so output order follows the map's iteration and not
      // the stored keys explicitly. Each line reads " : module class", for example " : 7 12"
      // without debug XML.
      for (final LinkTableEntry lte : prgContext.getIntegerToLinkTableEntryHashMap().values())
      {
         final int moduleId = lte.getModuleId();
         final int classId = lte.getClassId();

         pw.print(" : ");

         if (debugxml)
         {
            final SymbolTableEntry ste = prgContext.getDebugXml().getSymbolTable().getSymbol(moduleId);

            if (ste != null)
            {
               moduleString = ste.getSymbol();
            }
            else
            {
               moduleString = String.valueOf(moduleId);
            }

         }
         else
         {
            moduleString = String.valueOf(moduleId);
         }

         pw.print(moduleString);
         pw.print(" ");

         if (debugxml)
         {
            final SymbolTableEntry ste = prgContext.getDebugXml().getSymbolTable().getSymbol(classId);

            if (ste != null)
            {
               classString = ste.getSymbol();
            }
            else
            {
               classString = String.valueOf(classId);
            }
         }
         else
         {
            classString = String.valueOf(classId);
         }

         pw.println(classString);
      }

      pw.println("END");
   }

   public short getClassImportSize()
   {
      return classImportSize;
   }
}
