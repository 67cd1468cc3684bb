package com.garmin.monkeybrains.compiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

//-------------------------------------------------------------------------
// Base for generators that write C header and source files for the VM API.
//-------------------------------------------------------------------------
public abstract class VmApiGenerator {

    /**
     * Each '<', '>' and '#' becomes "XX" and every other character is left as is, so
     * "Array<Number>" gives "ArrayXXNumberXX".
     */
    protected static String makeCSafeString(String label) {
        return label.replaceAll("[<>#]", "XX");
    }

    //-------------------------------------------------------------------------
    // An interface for the lambda (or anonymous inner class) that will write
    // the file contents.
    //-------------------------------------------------------------------------
    protected interface IFileWriter {
        /**
         * Receives the already-open stream between the generated opening and closing lines. It
         * must not close the stream, because the caller writes more lines after it returns.
         */
        void write(PrintStream stream) throws FileNotFoundException, IOException, CobraConfigReaderException;
    }

    //-------------------------------------------------------------------------
    // Writes the header, calling the lambda for the contents, and closes
    // the file.
    //-------------------------------------------------------------------------
    protected void writeHeader(String sfiFolderPath, String fileName, String[] includes, IFileWriter writer) throws IOException {
        // ".h" is appended here, unlike writeSource, which uses fileName exactly as given. An
        // existing file at this path is overwritten.
        PrintStream stream = new PrintStream(new FileOutputStream(sfiFolderPath + File.separator + fileName + ".h"));
        try {
        stream.println("/* Generated Code. DO NOT MODIFY */");

        // Header ifdef guards.
        stream.println("#ifndef " + fileName.toUpperCase() + "_H");
        // The guard macro is the upper-cased file name plus "_H", so "vm_api" gives VM_API_H.
        // Names differing only in case would share a guard.
        stream.println("#define " + fileName.toUpperCase() + "_H");
        stream.println();

        // Any required header includes.
        if (includes != null) {
            // A null includes array skips the whole block. An empty array still writes the blank
            // separator line.
            for (String include : includes ) {
                stream.println("#include \"" + include + "\"");
            }
            stream.println();
        }

        // Extern whole file for compatibility with C++.
        stream.println("#ifdef __cplusplus");
        stream.println("extern \"C\" {");
        stream.println("#endif");
        stream.println();

        // Call the next generation step in the lambda to fill in contents in the middle of the header.
        writer.write(stream);

        // Extern whole file close.
        stream.println();
        // This must mirror the extern "C" opening above, so the brace opened under __cplusplus is
        // closed under the same condition.
        stream.println("#ifdef __cplusplus");
        stream.println("}");
        stream.println("#endif");
        stream.println();

        // Header ifdef guards.
        stream.println("#endif");

        } finally {
            stream.close();
        }
    }

    //-------------------------------------------------------------------------
    // Writes the source, calling the lambda for the contents, and closes
    // the file.
    //-------------------------------------------------------------------------
    protected void writeSource(String sfiFolderPath, String fileName, String[] includes, IFileWriter writer) throws IOException {
        // The name is used verbatim, so callers supply the extension themselves.
        PrintStream stream = new PrintStream(new FileOutputStream(sfiFolderPath + File.separator + fileName));
        try {
        stream.println("/* Generated Code. DO NOT MODIFY */");
        stream.println();

        // Any required header includes.
        if (includes != null) {
            for (String include : includes ) {
                stream.println("#include \"" + include + "\"");
            }
            stream.println();
        }

        // Call the next generation step in the lambda to fill in contents in the middle of the source.
        writer.write(stream);

        } finally {
            stream.close();
        }
    }
}
