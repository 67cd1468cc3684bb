package com.garmin.connectiq.common.apps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.FilenameUtils;

/**
 * Base utility class for Connect IQ app package related files
 */

public class AppPackageUtils {
    /**
     * Copy chunk size only; an entry longer than this is read across several passes of the loop
     * below.
     */
    private static final int BUFFER_SIZE = 1024; // 1kb

    // App Reference File Names
    public static final String FILENAME_PUBLIC_KEY = "dev_key.pub";
    public static final String FILENAME_MANIFEST = "manifest.xml";
    public static final String FILENAME_MANIFEST_SIGNATURE = "manifest.sig";
    public static final String FILENAME_MANIFEST_SHA256_SIGNATURE = "manifest.sig2";

    /**
     * Checks whether the specified byte array is a 7zip file containing a Connect IQ app package
     * @param appPackageBytes
     * @return true if it is a 7zip file containing a Connect IQ app package
     * @throws IOException
     */
    public static boolean is7zipAppPackage(byte[] appPackageBytes) throws IOException {
        try (InputStream stream = new ByteArrayInputStream(appPackageBytes)) {
            // detect needs a stream that supports mark and reset, which ByteArrayInputStream does;
            // it throws ArchiveException when the bytes match no archive format it knows.
            String fileType = ArchiveStreamFactory.detect(stream);
            // Any other detected format, zip included, returns false and is read as zip by the
            // caller.
            if(fileType.equals(ArchiveStreamFactory.SEVEN_Z)) {
                return true;
            }
        } catch (ArchiveException ex) {
            throw new IOException(ex.getCause());
        }

        return false;
    }

    /**
     * Extracts the indicated filenames out of the Connect IQ app package specified
     * Takes in a byteArray to avoid creating the temporary iqx file
     * @param appPackageBytes as a byteArray of a Connect IQ app package to get contents
     * @param filenames a list of filenames to extract from the Connect IQ app package
     * @return Map of filename, byte[] pairs of the requested filenames with the contents of the
     *         files; filenames that are not found have no entry in the map
     * @throws IOException thrown if there is an issue reading the app package byte array
     */
    public static Map<String, byte[]> getFilesFromAppPackage(byte[] appPackageBytes, List<String> filenames) throws IOException {
        // Make sure we have OS independent filenames
        Map<String, String> processedFilenames = new HashMap<>();
        // Keys use the system separator so entry names match whichever separator they were stored
        // with; values keep the caller's original name, which becomes the key of the returned map.
        // Names that differ only by separator collapse to one key.
        for (String filename : filenames) {
            String ossName = FilenameUtils.separatorsToSystem(filename);
            processedFilenames.put(ossName, filename);
        }

        Map<String, byte[]> bytes = new HashMap<>();
        // Anything not detected as 7z is read as a zip archive.
        if (!is7zipAppPackage(appPackageBytes)) {
            ByteArrayInputStream bais = new ByteArrayInputStream(appPackageBytes);
            ZipInputStream zis = new ZipInputStream(bais);

            byte[] buffer = new byte[BUFFER_SIZE];
            ByteArrayOutputStream baos = null;
            ZipEntry entry = null;
            while((entry = zis.getNextEntry()) != null) {
                String ossEntryName = FilenameUtils.separatorsToSystem(entry.getName());
                // Unrequested entries are skipped without reading; the next getNextEntry call
                // moves past their data.
                if (!processedFilenames.containsKey(ossEntryName)) { continue; }

                baos = new ByteArrayOutputStream();
                int len;
                // read returns -1 at the end of the current entry, so this loop stops at the entry
                // boundary, not at the end of the archive.
                while ((len = zis.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                baos.close();

                bytes.put(processedFilenames.get(ossEntryName), baos.toByteArray());

                // Stops once every distinct requested name has been found; a repeated entry name
                // overwrites the earlier content without growing the map.
                if (bytes.size() == processedFilenames.size()) {
                    break;
                }
            }

            zis.close();
        } else {
            // 7z entries are read in order, so an entry's content has to be read before moving to
            // the next one.
            try (SevenZFile sevenZFile = SevenZFile.builder().setByteArray(appPackageBytes).get()) {
                SevenZArchiveEntry entry = sevenZFile.getNextEntry();
                while (entry != null) {
                    if (!entry.isDirectory()) {
                        String ossEntryName = FilenameUtils.separatorsToSystem(entry.getName());
                        if (processedFilenames.containsKey(ossEntryName)) {
                            byte[] content = new byte[(int) entry.getSize()];
                            int offset = 0;
                            int read;
                            while (offset < content.length
                                    && (read = sevenZFile.read(content, offset, content.length - offset)) > 0) {
                                offset += read;
                            }
                            bytes.put(processedFilenames.get(ossEntryName), content);
                        }
                    }
                    entry = sevenZFile.getNextEntry();
                }
                sevenZFile.close();
            }
        }

        return bytes;
    }

    /**
     * Gets the contents of a specific file out of the Connect IQ app package specified
     * @param appPackageBytes as a byteArray of a Connect IQ app package to get contents of
     * @param filename of the desired file
     * @return the contents of the specified file in the app package
     * @throws IOException thrown if there is an issue reading the app package byte array
     */
    public static byte[] getFileFromAppPackage(byte[] appPackageBytes, String filename) throws IOException {
        Map<String, byte[]> result = getFilesFromAppPackage(appPackageBytes, Collections.singletonList(filename));
        // The result map is keyed by the name as passed in, so this gives null when the file is
        // absent.
        return result.get(filename);
    }
}
