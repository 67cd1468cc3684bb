/*
 * Assigns labels to string literals and writes them out as labelled STRING definitions. Data
 * strings get a single label for the whole compilation. writeStringdefs emits only strings first
 * added since the previous call, then resets that scope. Debug strings use their own "debugstr"
 * table only when debug strings are supported, and otherwise share the data table.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StringTable {

   private enum StringType {
      STRING_DATA("str"),
      STRING_DEBUG("debugstr");
      private final String mStringPrefix;
      StringType(String stringPrefix) {
         mStringPrefix = stringPrefix;
      }
      public String getStringPrefix() {
         return mStringPrefix;
      }
   }

   /**
    * Maps each data string to its label for the lifetime of the table; this map is never cleared.
    */
   private final HashMap<String, String> mTable;
   private final HashMap<String, String> mDebugTable;
   private final StringType mDebugStringType;
   /**
    * Holds only the strings first added since the last writeStringdefs. A string added in an
    * earlier scope reuses its label and is not written again.
    */
   private HashMap<String, String> mCurScopeTable;

   public StringTable(boolean supportsDebugStrings) {
      mTable = new HashMap<String, String>();
      mDebugTable = new HashMap<String, String>();
      mDebugStringType = supportsDebugStrings ? StringType.STRING_DEBUG : StringType.STRING_DATA;
      mCurScopeTable = new HashMap<String, String>();
   }

   public String addString(String value) {
      String label = mTable.get(value);
      if (label == null) {
         label = generateLabel(value, StringType.STRING_DATA);
         mTable.put(value, label);
         mCurScopeTable.put(value, label);
      }
      return label;
   }

   /**
    * When debug strings are unsupported, this goes through addString, so the string also appears
    * in the next writeStringdefs output.
    */
   public String addDebugString(String value) {
      if (mDebugStringType == StringType.STRING_DEBUG) {
         String label = mDebugTable.get(value);
         if (label == null) {
            label = generateLabel(value, StringType.STRING_DEBUG);
            mDebugTable.put(value, label);
         }
         return label;
      } else {
         return addString(value);
      }
   }

   public String getLabelForString(String value) {
      return mTable.get(value);
   }

   public String writeStringdefs() {
      StringWriter writer = new StringWriter();

      List<String> strings = new ArrayList<String>(mCurScopeTable.keySet());
      Collections.sort(strings);

      for (String string : strings) {
         writer.append(String.format("%s:%n", mCurScopeTable.get(string)));
         // The text becomes part of the format pattern, so % is doubled to make it print
         // literally.
         writer.append(String.format("  STRING \"" + string.replace("%","%%") + "\" ;%n"));
      }

      mCurScopeTable = new HashMap<String, String>(); // Reset current scope table

      return writer.toString();
   }

   public String writeDebugStringdefs() {
      StringWriter writer = new StringWriter();

      List<String> strings = new ArrayList<String>(mDebugTable.keySet());
      Collections.sort(strings);

      // The debug table is never reset, so each call writes every debug string added so far.
      for (String string : strings) {
         writer.append(String.format("%s:%n", mDebugTable.get(string)));
         writer.append(String.format("  STRING \"" + string.replace("%","%%") + "\" ;%n"));
      }

      return writer.toString();
   }

   /**
    * Letters and digits are kept, every other character becomes '_', and the result ends with "_"
    * and the absolute hash. For example, "a b" gives "stra_b_" followed by the hash.
    */
   private String generateLabel(String value, StringType stringType) {
      StringBuffer stb = new StringBuffer(stringType.getStringPrefix());
      for (char ch : value.toCharArray()) {
         if (Character.isLetterOrDigit(ch)) {
            stb.append(ch);
         } else {
            stb.append('_');
         }
      }
      stb.append('_');
      stb.append(Math.abs(value.hashCode()));
      return stb.toString();
   }

}
