package com.garmin.monkeybrains.compiler2.vmcodegen;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Numbers the names (cobra flags, classes, native methods, primitive objects) that the simulated
 * device files refer to, so a device binary can name them by id. The database file holds one
 * "id name" line per name and keeps the ids stable from one build to the next. A name first added
 * in this build is not yet known to device binaries built before, so its files carry its string
 * as well.
 */
public class DeviceBinaryDatabase {

   public static class DatabaseException extends Exception {
      private static final long serialVersionUID = 6318001763145725734L;

      public DatabaseException(String message) {
         super(message);
      }
   }

   /**
    * The id of a name, and whether its string must be written beside the id.
    */
   public static class Info {
      private final int mId;
      private final boolean mStringRequired;

      public Info(int id, boolean stringRequired) {
         mId = id;
         mStringRequired = stringRequired;
      }

      public int getId() {
         return mId;
      }

      public boolean isStringRequired() {
         return mStringRequired;
      }
   }

   private final Map<String, Info> mEntries = new TreeMap<>();
   private File mFile;
   private int mNextId = 1;

   /**
    * Reads the database file; a file that does not exist yet gives an empty database, written
    * there by write().
    */
   public synchronized void readFile(File file) throws DatabaseException {
      mFile = file;
      if (!file.exists()) {
         return;
      }
      try {
         int lineNumber = 0;
         for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNumber++;
            if (line.trim().isEmpty()) {
               continue;
            }
            String[] tokens = line.trim().split("\\s+");
            if (tokens.length != 2) {
               throw new DatabaseException(String.format("%s:%d: expected \"id name\".", file.getPath(), lineNumber));
            }
            int id = Integer.parseInt(tokens[0]);
            mEntries.put(tokens[1], new Info(id, false));
            mNextId = Math.max(mNextId, id + 1);
         }
      } catch (IOException | NumberFormatException e) {
         throw new DatabaseException("Could not read the device binary database: " + e.getMessage());
      }
   }

   /**
    * Gives a name the next free id unless it has one.
    */
   public synchronized void add(String name) throws DatabaseException {
      if (name == null || name.isEmpty() || name.contains(" ")) {
         throw new DatabaseException("Invalid device binary database name: '" + name + "'.");
      }
      if (!mEntries.containsKey(name)) {
         mEntries.put(name, new Info(mNextId++, true));
      }
   }

   /**
    * A name never added has id 0 and needs its string.
    */
   public synchronized Info getInfo(String name) {
      Info info = mEntries.get(name);
      return info != null ? info : new Info(0, true);
   }

   /**
    * Writes the database back to the file it was read from.
    */
   public synchronized void write() throws DatabaseException {
      try (PrintStream out = new PrintStream(mFile, StandardCharsets.UTF_8.name())) {
         for (Map.Entry<String, Info> entry : mEntries.entrySet()) {
            out.println(entry.getValue().getId() + " " + entry.getKey());
         }
      } catch (IOException e) {
         throw new DatabaseException("Could not write the device binary database: " + e.getMessage());
      }
   }
}
