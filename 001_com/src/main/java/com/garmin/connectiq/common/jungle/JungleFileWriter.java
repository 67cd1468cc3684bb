/*
 * Writes a JungleFile to a file or stream. Because PrintWriter swallows I/O errors, failures are
 * detected through checkError and raised as an IOException.
 */
package com.garmin.connectiq.common.jungle;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;

public class JungleFileWriter {

    public JungleFileWriter() {

    }

    public void write(JungleFile jungleFile, File destFile) throws IOException {
        // FileUtils.openOutputStream creates any missing parent directories and truncates an
        // existing file.
        OutputStream out = FileUtils.openOutputStream(destFile);

        write(jungleFile, out);

        out.close();
    }

    public void write(JungleFile jungleFile, OutputStream out) throws IOException {
        PrintWriter writer =  new PrintWriter(out);
        jungleFile.write(writer);
        writer.flush();
        // checkError also flushes and reports any error from earlier writes, which PrintWriter
        // otherwise hides.
        if (writer.checkError()) {
            throw new IOException("Failed to write jungle file");
        }
    }
}
