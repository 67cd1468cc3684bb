package com.garmin.monkeybrains.compiler2.packager;

import com.garmin.connectiq.common.jungle.JungleFile;
import com.garmin.connectiq.common.jungle.JungleFileWriter;
import com.garmin.monkeybrains.compiler2.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Writes a zip package through one ZipOutputStream opened in the constructor. Entries appear in
 * call order, and the archive is complete only after close().
 */
public class ZipPackager
{
  public enum PackageType
  {
    APP,
    BARREL
  }

  public static final String CONTENT_FOLDER = "content";
  public static final String BARRELS_FOLDER = "barrels";
  public static final String MIR_FOLDER     = "mir";

  private static final String BARREL_JUNGLE  = "barrel.jungle";
  private static final String MONKEY_JUNGLE  = "monkey.jungle";
  private static final int BUFFER_SIZE       = 1024;

  private ZipOutputStream mOutputStream;

  /**
   * Canonical form makes different spellings of one path (relative, "..", links) count as one
   * file. The order of first appearance is kept. The check only works if destination already holds
   * canonical files.
   */
  public static void addAllUniqueFiles(List<File> destination, List<File> source) throws PackageException
  {
    for (File file : source)
    {
      try
      {
        File uniqueFile = file.getCanonicalFile();
        if (!destination.contains(uniqueFile))
        {
          destination.add(uniqueFile);
        }
      }
      catch (IOException ex)
      {
        throw new PackageException("Failure adding file: " + file.getAbsolutePath(), ex);
      }
    }
  }

  /**
   * Extracts every entry under outputFolder and creates directories as needed. It throws
   * IOException at the first entry whose canonical path lands outside that folder.
   */
  public static void unpackageProject(File zipFile, File outputFolder) throws IOException
  {
    byte[] buffer = new byte[BUFFER_SIZE];

    if (!outputFolder.exists()) {
      outputFolder.mkdir();
    }

    // The root is made canonical so it compares like with like against entry paths, after ".."
    // segments and links are resolved.
    String outputRoot = outputFolder.getCanonicalPath();

    ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipFile.getAbsolutePath()));
    try
    {
    ZipEntry zipEntry = zipStream.getNextEntry();
    while (zipEntry != null)
    {
      String curFileName = zipEntry.getName();
      File curFileOutputPath = new File(outputFolder.getAbsolutePath() + File.separator + curFileName);
      String curFileCanonicalPath = curFileOutputPath.getCanonicalPath();
      // The trailing separator stops a sibling such as "out2" from matching the root "out". An
      // entry that resolves to the root itself is accepted.
      if (!curFileCanonicalPath.equals(outputRoot) &&
          !curFileCanonicalPath.startsWith(outputRoot.endsWith(File.separator) ? outputRoot : outputRoot + File.separator))
      {
        zipStream.close();
        throw new IOException("Zip entry is outside of the output folder: " + curFileName);
      }

      if (zipEntry.isDirectory())
      {
        curFileOutputPath.mkdirs();
        zipEntry = zipStream.getNextEntry();
      }
      else
      {
        File parentDir = new File(curFileOutputPath.getParent());
        parentDir.mkdirs();

        FileOutputStream outputStream = new FileOutputStream(curFileOutputPath);
        try
        {
        // ZipInputStream.read signals the end of the current entry, so this loop copies exactly
        // one entry's bytes.
        int length = zipStream.read(buffer);
        while (length > 0)
        {
          outputStream.write(buffer, 0, length);
          length = zipStream.read(buffer);
        }

        }
        finally
        {
          outputStream.close();
        }
        zipEntry = zipStream.getNextEntry();
      }
    }

    zipStream.closeEntry();
    }
    finally
    {
      zipStream.close();
    }
  }

  /**
   * Creates an instance of the ZipPackage
   * @param outputFile  The output file
   */
  public ZipPackager(File outputFile) throws PackageException
  {
    if (!outputFile.exists())
    {
      // If the file doesn't exist, create it.
      try
      {
        // Create the directory along with the output file
        outputFile.getAbsoluteFile().getParentFile().mkdirs();
        outputFile.createNewFile();
      }
      catch (IOException ex)
      {
        throw new PackageException("Unable to create the output file: " + ex.getMessage(), ex);
      }
    }

    // Now that we know the file exists, create a zip output stream
    try
    {
      // FileOutputStream truncates an existing file, so any earlier content of outputFile is
      // replaced.
      OutputStream out = new FileOutputStream(outputFile);
      mOutputStream = new ZipOutputStream(out);
    }
    catch (FileNotFoundException ex)
    {
      throw new PackageException("Unable to open the output file: " + ex.getMessage(), ex);
    }
  }

  /**
   * Adds the bytes to the zip file
   * @param entryName  The entry name
   * @param fileBytes  The bytes to add
   * @throws IOException
   */
  public void addBytes(String entryName, byte[] fileBytes) throws IOException
  {
    // Zip entry names use '/' on every host, so Windows separators are converted here and in
    // addFile.
    ZipEntry zipEntry = new ZipEntry( FilenameUtils.separatorsToUnix(entryName) );
    mOutputStream.putNextEntry(zipEntry);
    mOutputStream.write(fileBytes);
    mOutputStream.closeEntry();
  }

  /**
   * Adds a file to the zip file.
   * @param entryName  The entry name
   * @param file The file to add
   * @throws FileNotFoundException
   * @throws IOException
   */
  public void addFile(String entryName, File file) throws FileNotFoundException, IOException
  {
    FileInputStream inputStream = new FileInputStream(file);
    try
    {
    ZipEntry zipEntry = new ZipEntry( FilenameUtils.separatorsToUnix(entryName) );
    mOutputStream.putNextEntry(zipEntry);

    byte[] bytes = new byte[BUFFER_SIZE];
    int length;
    while ((length = inputStream.read(bytes)) >= 0) {
      mOutputStream.write(bytes, 0, length);
    }

    mOutputStream.closeEntry();
    }
    finally
    {
      inputStream.close();
    }
  }

  /**
   * Adds the jungle file to the package, modifying the file to point to the content folder.  For example,
   * the file paths are modified to start with "content/...".
   * @param jungle  The jungle file
   * @param projectDir  The project directory used to compute relative paths
   * @param type  The file type (app or barrel)
   * @throws PackageException
   */
  public void addJungleFile(JungleFile jungle, File projectDir, PackageType type) throws PackageException
  {
    try
    {
      // These calls act on the caller's JungleFile itself. Paths are made relative to projectDir
      // first, and only then placed under CONTENT_FOLDER.
      jungle.makeFilepathsRelative(projectDir);
    }
    catch(IOException ex)
    {
      throw new PackageException("Failure to update jungle file paths", ex);
    }
    jungle.moveFilepathsInto(CONTENT_FOLDER);

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      JungleFileWriter writer = new JungleFileWriter();
      writer.write(jungle, baos);

      // Only APP gets monkey.jungle; every other type is written as barrel.jungle.
      String name = (type == PackageType.APP) ? MONKEY_JUNGLE : BARREL_JUNGLE;
      addBytes(name, baos.toByteArray());
    }
    catch(IOException ex)
    {
      throw new PackageException("Failure writing the jungle file", ex);
    }
  }

  /**
   * Adds the project files to the package.  If the file exists in the project folder, it will use a relative path
   * for the file.  If the file exists outside the project folder, then the file will use the full path.  The
   * destination folder is prepended to the path.
   * @param projectFiles  The list of project files to add
   * @param projectDir  The project directory.  This is used to determine the relative paths of the files.
   * @param destFolder  The destination prefix.
   * @throws PackageException
   */
  public void addProjectFiles(List<File> projectFiles, File projectDir, String destFolder)
                                                                              throws PackageException
  {
    for (File sourceFile : projectFiles)
    {
      String zipEntryPath;

      try
      {
        if ( Utils.fileIsInDirectory(sourceFile, projectDir) )
        {
          // The remainder keeps its leading separator, which joins it to destFolder. Example:
          // projectDir /p, file /p/src/a.mc, destFolder "content" gives "content/src/a.mc".
          zipEntryPath = destFolder +
                         sourceFile.getCanonicalPath().substring(projectDir.getAbsolutePath().length());
        }
        else
        {
          // The colon is removed so a drive path such as C:\x\a.mc becomes content\C\x\a.mc,
          // stored as content/C/x/a.mc.
          zipEntryPath = destFolder + File.separator + sourceFile.getCanonicalPath().replace(":", "");
        }
      }
      catch(IOException ex)
      {
        throw new PackageException("Failure adding file: " + sourceFile.getAbsolutePath(), ex);
      }


      try
      {
        addFile(zipEntryPath, sourceFile);
      }
      catch(IOException ex)
      {
        throw new PackageException("Failure adding file: " + zipEntryPath, ex);
      }
    }
  }

  /**
   * Closes the zip file saving it to disk.
   * @throws PackageException
   */
  public void close() throws PackageException
  {
    try
    {
      // Closing writes the zip central directory. Until then the file on disk is not a readable
      // archive.
      mOutputStream.close();
    }
    catch(IOException ex)
    {
      throw new PackageException("Failure saving output file: " + ex.getMessage(), ex);
    }
  }
}
