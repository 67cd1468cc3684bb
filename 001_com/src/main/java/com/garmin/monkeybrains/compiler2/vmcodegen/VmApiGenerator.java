/*
 * Base for VM API generators, with helpers that write generated C headers and sources. Both
 * writers open the file, print a generated-code banner and #include lines, then hand the stream to
 * an IFileWriter callback for the body, closing the stream in a finally block even when the
 * callback throws.
 */
package com.garmin.monkeybrains.compiler2.vmcodegen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class VmApiGenerator {

   /**
    * Replaces each <, > or # with XX, e.g. <init> becomes XXinitXX; other characters are kept.
    */
   protected static String makeCSafeString(String str) {
      return str.replaceAll("[<>#]", "XX");
   }

   protected interface IFileWriter {
      public void write(PrintStream out) throws FileNotFoundException,
            IOException, CobraConfigReaderException;
   }


   /**
    * Writes fileName plus .h with an include guard of the upper-cased name plus _H, e.g. vm_api
    * gives VM_API_H, and wraps the body in extern C for C++ compilers. A null externalHeaders
    * array skips the include block.
    */
   protected void writeHeader(String outputFolder, String fileName,
         String[] externalHeaders, IFileWriter writer) throws IOException {
      PrintStream out = new PrintStream(new FileOutputStream(outputFolder
            + File.separator + fileName + ".h"));
      try {
         out.println("/* Generated Code. DO NOT MODIFY */");
         out.println("#ifndef " + fileName.toUpperCase() + "_H");
         out.println("#define " + fileName.toUpperCase() + "_H");
         out.println();

         if (externalHeaders != null) {
            for (String externalHeader : externalHeaders) {
               out.println("#include \"" + externalHeader + "\"");
            }
            out.println();
         }

         out.println("#ifdef __cplusplus");
         out.println("extern \"C\" {");
         out.println("#endif");
         out.println();

         writer.write(out);
         out.println();
         out.println("#ifdef __cplusplus");
         out.println("}");
         out.println("#endif");
         out.println();
         out.println("#endif");
      } finally {
         out.close();
      }
   }


   /**
    * Unlike writeHeader, the file name is used as given, with no extension, include guard or
    * extern C wrapper added.
    */
   protected void writeSource(String outputFolder, String fileName,
         String[] includes, IFileWriter writer) throws IOException {
      PrintStream out = new PrintStream(new FileOutputStream(outputFolder
            + File.separator + fileName));
      try {
         out.println("/* Generated Code. DO NOT MODIFY */");
         out.println();

         if (includes != null) {
            for (String include : includes) {
               out.println("#include \"" + include + "\"");
            }
            out.println();
         }

         writer.write(out);
      } finally {
         out.close();
      }
   }
}
