package com.garmin.monkeybrains.compiler2.project;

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
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class ProjectPackager {
	public static class PackageException extends Exception {
		private static final long serialVersionUID = -213157380470126508L;

		public PackageException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public enum PackageType {APP, BARREL}

	public static final String CONTENT_FOLDER = "content";
	public static final String MIR_FOLDER = "mir";
	public static final String BARRELS_FOLDER = "barrels";

	private static final String BARREL_JUNGLE = "barrel.jungle";
	private static final String MONKEY_JUNGLE = "monkey.jungle";

	private ZipOutputStream mOutputStream;

	public static void addAllUniqueFiles(List<File> destination, List<File> source) throws PackageException {
		for(File file : source) {
			try {
				// The canonical form makes the same file reached through different paths count
				// once. The first occurrence keeps its place in the order.
				File uniqueFile = file.getCanonicalFile();
				if(!destination.contains(uniqueFile)) {
					destination.add(uniqueFile);
				}
			} catch(IOException ex) {
				throw new PackageException("Failure adding file: " + file.getAbsolutePath(), ex);
			}
		}
	}

	public ProjectPackager(File outputFile) throws PackageException {
		if(!outputFile.exists()) {
			try {
				// getAbsoluteFile gives a bare file name a parent, so getParentFile is not null.
				outputFile.getAbsoluteFile().getParentFile().mkdirs();
				outputFile.createNewFile();
			} catch(IOException ex) {
				throw new PackageException("Unable to create the output file: " + ex.getMessage(), ex);
			}
		}

		try {
			// An existing output file is truncated.
			OutputStream out = new FileOutputStream(outputFile);
			mOutputStream = new ZipOutputStream(out);
		} catch(FileNotFoundException ex) {
			throw new PackageException("Unable to open the output file: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Add an entry to the archive of a byte array.
	 * @param zipEntryPath Path in the archive.
	 * @param fileBytes Data to add to the archive.
	 */
	public void addBytes(String zipEntryPath, byte[] fileBytes) throws IOException {
		// Zip entry names use forward slashes on every host.
		ZipEntry zipEntry = new ZipEntry(FilenameUtils.separatorsToUnix(zipEntryPath));
		// Adding an entry name that is already in the archive throws a ZipException.
		mOutputStream.putNextEntry(zipEntry);
		mOutputStream.write(fileBytes);
		mOutputStream.closeEntry();
	}

	/**
	 * Add an entry to the project archive.
	 * @param zipEntryPath Path in the archive.
	 * @param file File to add to the archive.
	 */
	public void addFile(String zipEntryPath, File file) throws FileNotFoundException, IOException {
		try(FileInputStream fis = new FileInputStream(file)) {

			ZipEntry zipEntry = new ZipEntry(FilenameUtils.separatorsToUnix(zipEntryPath));
			mOutputStream.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int length;
			// read returns -1 only at end of file.
			while((length = fis.read(bytes)) >= 0) {
				mOutputStream.write(bytes, 0, length);
			}
			mOutputStream.closeEntry();
		}
	}

	public void addJungleFile(JungleFile jungle, File projectDir, PackageType packageType) throws PackageException {
		try {
			// Paths are made project-relative before the content prefix is applied.
			jungle.makeFilepathsRelative(projectDir);
		} catch(IOException ex) {
			throw new PackageException("Failure to update jungle file paths", ex);
		}
		jungle.moveFilepathsInto(CONTENT_FOLDER);

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JungleFileWriter writer = new JungleFileWriter();
			writer.write(jungle, baos);

			String zipEntryPath = (packageType == PackageType.APP) ? MONKEY_JUNGLE : BARREL_JUNGLE;
			addBytes(zipEntryPath, baos.toByteArray());
		} catch(IOException ex) {
			throw new PackageException("Failure writing the jungle file", ex);
		}
	}

	/**
	 * Add project files to the archive.
	 * @param files Files to add to the archive. These will be copied to a subfolder in the archive with the same relative paths.
	 * @param projectPath Path to the project directory on disk.
	 * @param zipEntryFolder Path in the archive where the relative paths should be appended to.
	 */
	public void addProjectFiles(List<File> files, File projectPath, String zipEntryFolder) throws PackageException {
		for(File projectFile : files) {
			String zipEntryPath;
			try {
				// Generate the path within the zip file.
				// Files within the project get stored as relative to the project root, other files get stored as absolute paths.
				if(Utils.fileIsInDirectory(projectFile, projectPath)) {
					// The remainder after the project path begins with a separator, so none is
					// added. For example, project /p and file /p/source/a.mc give "content" +
					// "/source/a.mc".
					zipEntryPath = zipEntryFolder + projectFile.getCanonicalPath().substring(projectPath.getAbsolutePath().length());
				} else {
					// Files outside the project keep their full path under the folder. The colon
					// is dropped so a drive letter becomes a plain folder, e.g. C:\lib\x.mc
					// becomes content\C\lib\x.mc.
					zipEntryPath = zipEntryFolder + File.separator + projectFile.getCanonicalPath().replace(":", "");
				}
			} catch(IOException ex) {
				throw new PackageException("Failure adding file: " + projectFile.getAbsolutePath(), ex);
			}

			try {
				addFile(zipEntryPath, projectFile);
			} catch(IOException ex) {
				throw new PackageException("Failure adding file: " + zipEntryPath, ex);
			}
		}
	}

	/**
	 * The archive is only complete after close, which writes the zip directory.
	 */
	public void close() throws PackageException {
		try {
			mOutputStream.close();
		} catch(IOException ex) {
			throw new PackageException("Failure saving output file: " + ex.getMessage(), ex);
		}
	}
}
