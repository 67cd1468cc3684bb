/*
 * Holds a parsed jungle file: the manifest path kept apart from an ordered list of instructions.
 * Path rewrites and writing walk the manifest first and then each instruction in insertion order.
 * As a result, the manifest line always comes first in the output, whatever its position in the
 * source.
 */
package com.garmin.connectiq.common.jungle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class JungleFile {

    /**
     * Null until a manifest instruction is read; every method checks for null before using it.
     */
    private       Filepath         mManifestPath;
    private final List<Instruction> mInstructions = new ArrayList<>();

    public void setManifestPath(Filepath manifestPath) {
        mManifestPath = manifestPath;
    }

    public String getManifestFileName() {
        if (mManifestPath != null) {
            // Returns the last name element of the current path text, so a relativized or moved
            // path still gives the bare file name.
            return new File(mManifestPath.getPath()).getName();
        }
        return null;
    }

    public void addInstruction(Instruction instruction) {
        mInstructions.add(instruction);
    }

    public void makeFilepathsRelative(File relativeTo) throws IOException {
        // A file argument, such as the jungle file itself, is swapped for its parent directory,
        // because paths must be relative to a directory.
        File makeRelativeTo = relativeTo.isFile() ? relativeTo.getParentFile() : relativeTo;
        if (mManifestPath != null) {
            mManifestPath.makeFilepathRelative(makeRelativeTo);
        }
        for (Instruction instruction : mInstructions) {
            instruction.makeFilepathsRelative(makeRelativeTo);
        }
    }

    public void moveFilepathsInto(String directoryName) {
        if (mManifestPath != null) {
            mManifestPath.moveFilepathInto(directoryName);
        }
        for (Instruction instruction : mInstructions) {
            instruction.moveFilepathsInto(directoryName);
        }
    }

    public List<Instruction> getInstructions() {
        // Returns the live list, so changes made by callers affect what is written.
        return mInstructions;
    }

    protected void write(PrintWriter writer) {
        if (mManifestPath != null) {
            writer.print("project.manifest = ");
            mManifestPath.write(writer);
            writer.println("");
            writer.flush();
        }
        for (Instruction instruction : mInstructions) {
            instruction.write(writer);
        }
    }
}
