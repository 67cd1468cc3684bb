package com.garmin.monkeybrains.resourcecompiler.animations;

import com.garmin.monkeybrains.resourcecompiler.ResourceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Corresponds to a Monkey Motion Manifest file.
 */
public class MMManifest {
    /**
     * A part number must match this pattern in full, for example "006-B1234-00". "006-B123-00" or
     * "006-b1234-00" fail.
     */
    private static final String PART_REGEX = "((006-B)([0-9]{4})(-00))";
    private final HashMap<String, File> mMappings;

    /**
     * Constructor.
     */
    public MMManifest() {
        mMappings = new HashMap<>();
    }

    /**
     * Reads, parses, and loads the mappings from the supplied manifest file.  In this format, each line in the file
     * will contain only one mapping.  A mapping will come in the form <code>part_number = file_name.mm</code>.
     * Lines beginning with a '#' character are comments.
     *
     * @param manifestFile The MMM file to load.
     * @return A list of files found in the manifest file, including itself.
     * @throws Exception If the file cannot be read or contains an invalid mapping or part number.
     */
    public List<File> read(File manifestFile) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(manifestFile));
        String line;
        List<File> filesProcessed = new ArrayList<>();

        filesProcessed.add(manifestFile);

        File parent = manifestFile.getParentFile();

        // Lines are trimmed first, so an indented "#" still marks a comment and lines holding only
        // whitespace are skipped.
        for (line = br.readLine(); line != null; line = br.readLine()) {

            // Trim the line; blank lines and comment lines are skipped.
            line = line.trim();

            if (!line.isEmpty() && !line.startsWith("#")) {
                if (!parseMapping(line, parent)) {
                    br.close();
                    throw new ResourceException("Invalid mapping found within a Monkey Motion Manifest file: '" + line + "'.");
                }
            }
        }

        br.close();

        // Part numbers are checked only after the whole file is read, so a malformed line is
        // reported before a bad part number. The map is kept between read() calls, so keys from
        // earlier manifests are checked again here.
        for (String part : mMappings.keySet()) {
            if (!part.matches(PART_REGEX)) {
                throw new ResourceException("Invalid part number found within a Monkey Motion Manifest file: '" + part + "'.");
            }
        }

        // The manifest comes first, then the mapped files in HashMap order. Mapped files are not
        // checked for existence here.
        filesProcessed.addAll(mMappings.values());

        return filesProcessed;
    }

    /**
     * Parses a line from a monkey motion manifest file (mmm).  This method only supports mappings on a per-line basis.
     *
     * @param mapping The mapping to process.
     * @param parent  The parent directory of the file that is being processed.
     * @return <code>true</code> if the mapping was successfully parsed and the directive processed.
     * @throws IOException If there was an IO exception while trying to process the file.
     */
    public boolean parseMapping(String mapping, File parent) throws IOException {
        // "a=b=c" gives three parts and "a=" gives one, because trailing empty strings are
        // dropped; both are rejected. "=b" gives an empty key, which later fails PART_REGEX.
        String[] args = mapping.split("=");

        if (args.length == 2) {
            // A repeated part number silently replaces the earlier mapping. Names resolve against
            // the manifest's directory.
            mMappings.put(args[0].trim(), new File(parent, args[1].trim()));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retrieves the in-memory list of mapped unique identifiers (part numbers) to files.
     *
     * @return The unique identifier to file mappings.
     */
    public HashMap<String, File> getMappings() {
        return mMappings;
    }
}
