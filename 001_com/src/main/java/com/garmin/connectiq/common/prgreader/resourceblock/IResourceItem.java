/*
 * Contract for one resource entry that can print itself as text and report its encoded byte size.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.debug.DebugXml;

import java.io.PrintWriter;
import java.util.Map;

public interface IResourceItem
{
   void write(
         PrintWriter pw,
         DebugXml mainResource,
         Map<Integer, String> labelMap);

   int getSizeInBytes();

}
