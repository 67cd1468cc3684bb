package com.garmin.monkeybrains.speaknoevil.html.yard;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.html.Template;
import com.garmin.monkeybrains.speaknoevil.html.TemplateLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Loads page templates and asset text from a zip archive. It reads the given file, or the bundled
 * template.zip when no file is passed.
 */
public class YardTemplateLoader implements TemplateLoader {

	// Private variables
	private ErrorHandler mErrorHandler;
	/**
	 * mTemplates and mFiles are assigned only in loadResources.
	 */
	private TemplateMap mTemplates;
	private HashMap<String, String> mFiles;
	
	/**
	 * The template stays null until an archive entry with this filename is read.
	 */
	private class TemplateEntry {
		private Template mTemplate;
		private String mFilename;
		
		TemplateEntry(String filename) {
			mTemplate = null;
			mFilename = filename;
		}
		
		public void setTemplate( Template template ) {
			mTemplate = template;
		}
		
		public Template getTemplate() {
			return mTemplate;
		}
		
		public String getFilename() {
			return mFilename;
		}
	}
	
	/**
	 * Both maps point at the same TemplateEntry objects. A template set through a filename lookup
	 * is therefore seen by a later key lookup.
	 */
	private class TemplateMap {
		
		// Private variables
		HashMap< String, TemplateEntry > mStringToEntryMap;
		HashMap< MonkeyCTemplate, TemplateEntry > mMonkeyCTemplateToEntryMap;
		
		TemplateMap() {
			mStringToEntryMap = new HashMap<>();
			mMonkeyCTemplateToEntryMap = new HashMap<>();
		}
		
		
		public void addEntry( MonkeyCTemplate templateKey ) {	
			// Get filename form key
			String filename = templateKey.getFilename();
			
			// Create and add entry
			TemplateEntry template = new TemplateEntry( filename );
			mStringToEntryMap.put( filename, template);
			mMonkeyCTemplateToEntryMap.put( templateKey, template );
		}
	
		
		/**
		 * Returns null for a filename that is not a template registered for the current format.
		 * The error handler is not used here.
		 */
		public TemplateEntry getEntry( String aFilename, 
									   ErrorHandler aErrorHandler ) {
			
			// Get entry
			TemplateEntry entry = mStringToEntryMap.get( aFilename );
			
			return entry;
		}
		
		
		/**
		 * A registered template that the archive did not contain is reported as FILE_NOT_FOUND.
		 * The entry is still returned, and its template is null.
		 */
		public TemplateEntry getEntry( MonkeyCTemplate aTemplateKey, 
									   ErrorHandler aErrorHandler ) {
			
			// Get Entry
			TemplateEntry entry = mMonkeyCTemplateToEntryMap.get( aTemplateKey );
			
			// Report Error
			if( entry.getTemplate() == null ) {
				aErrorHandler.reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.FILE_NOT_FOUND,
										  entry.getFilename() );	
			}
	
			return entry;
		}
		
	}
	
	
	
	
	
	/**
	 ******************************************************************************
	 * Constructor
	 * 
	 * @param aFile The template.zip file
	 * @param aErrorHandler Error handler
	 * 
	 ******************************************************************************
	 */
	@SuppressWarnings("resource")
	public YardTemplateLoader( File aFile, ErrorHandler aErrorHandler, Context.Format format ) {
		
		// Store local parameters
		mErrorHandler = aErrorHandler;

		// Check input parameters
		if( aFile == null ) {
			// A relative name resolves against this class's package on the classpath. The File
			// built from it serves only as the label in error reports.
			final String templateName = "template.zip";
			try (InputStream inputStream = getClass().getResourceAsStream(templateName)){
				// Load resources from this file
				loadResources(inputStream, new File(templateName), format);
			} catch( Exception e ) {
				// Unable to load file, report error
				aErrorHandler.reportError( com.garmin.monkeybrains.speaknoevil.Error.Code.INTERNAL_ERROR, e.getMessage() );
			}
		}
		else {
			// Failure to open the file is reported as FILE_NOT_FOUND. Read failures inside
			// loadResources are caught and reported there, so they do not reach these handlers.
			try ( InputStream inputStream = new FileInputStream( aFile ) ) {
				// Load resources from this file
				loadResources( inputStream, aFile, format );
			}
			catch( IOException e ) {
				// Unable to load file, report error
				aErrorHandler.reportError( com.garmin.monkeybrains.speaknoevil.Error.Code.FILE_NOT_FOUND, aFile );
			}
			catch( Exception e ) {
				// Unable to load file, report error
				aErrorHandler.reportError( com.garmin.monkeybrains.speaknoevil.Error.Code.INTERNAL_ERROR, e.getMessage() );
			}
		}
		
	}
	
	
	/**
	 ******************************************************************************
	 * Loads resources form a Zip File.
	 * 
	 * All files with an extension ".template" are loaded into the template map.
	 * All other files are loaded as strings into the file map.
	 * 
	 * @param aInputStream InputStream to ZipFile
	 * 
	 ******************************************************************************
	 */	
	private void loadResources( InputStream aInputStream, File aFile, Context.Format format ) {

		// Initialize variables
		mTemplates = new TemplateMap();
		// Only templates that support the requested format get entries. Archive templates for
		// other formats find no entry and are skipped.
		for( MonkeyCTemplate template : MonkeyCTemplate.values()) {
			if( template.supportsFormat( format ) ) {
				mTemplates.addEntry( template );
			}
		}
		mFiles = new HashMap<>();
		
		// Open Zip File
		 try (ZipInputStream zipStream = new ZipInputStream(aInputStream)) {
			// For each zipped file
			for( ZipEntry entry = zipStream.getNextEntry();
				 entry != null;
				 entry = zipStream.getNextEntry()  ) {
				
				// Get filename
				String filename = entry.getName(); 
				
				if(filename.endsWith(".template")) {
					// Open file for reading
					InputStreamReader inputStreamReader = new InputStreamReader(zipStream, StandardCharsets.UTF_8 );
					// Lookup uses the full entry name. A template stored under a different path in
					// the archive is ignored.
					TemplateEntry templateEntry = mTemplates.getEntry(filename, mErrorHandler);
					if (templateEntry != null) {
						templateEntry.setTemplate(new Template(inputStreamReader, format));
					}
				}
				else {
					// Read file into text
					String text = IOUtils.toString(zipStream, StandardCharsets.UTF_8 );
					mFiles.put( filename, text );
				}
			}				
		}
		catch( IOException e ) {
			// A read error stops at the current entry. Templates and files read before it stay
			// loaded.
			mErrorHandler.reportError( com.garmin.monkeybrains.speaknoevil.Error.Code.FILE_READ_FAILED, aFile );
		}
		
	}
	
	
	/**
	 ******************************************************************************
	 * Loads the given template from the resources zipfile
	 * passed to the constructor
	 * 
	 * @param template  template key
	 * 
	 ******************************************************************************
	 */	
	@Override
	public Template loadTemplate( MonkeyCTemplate template ) {
		
		// Get the entry for the template
		return mTemplates.getEntry( template, mErrorHandler ).getTemplate(); 
	}
	
	
	
	/**
	 ******************************************************************************
	 * Exports the asset files from the zip file.
	 * <p>
	 * {aBaseDir}/css/common.css<br>
	 * {aBaseDir}/css/full_list.css<br>
	 * {aBaseDir}/css/style.css<br>
	 * {aBaseDir}/js/app.js<br>
	 * {aBaseDir}/js/full_list.js<br>
	 * {aBaseDir}/js/jquery.js<br>
	 * 
	 * @param aBaseDir The base directory to export files to
	 * 
	 ******************************************************************************
	 */		
	@Override
	public void copyAssetsTo( File aBaseDir ) {
		
		// Create the css directory
		File cssDir = new File( aBaseDir, "css" );
		// A failed mkdirs is reported but copying continues. Each copy into that folder then
		// reports FILE_CREATE_FAILED.
		if( !cssDir.isDirectory() && !cssDir.mkdirs() ) {
			mErrorHandler.reportError( com.garmin.monkeybrains.speaknoevil.Error.Code.FOLDER_CREATE_FAILED, cssDir );
		}
		
		// Create the js directory
		File jsDir = new File( aBaseDir, "js" );
		if( !jsDir.isDirectory() && !jsDir.mkdirs() ) {
			mErrorHandler.reportError( com.garmin.monkeybrains.speaknoevil.Error.Code.FOLDER_CREATE_FAILED, jsDir );
		}
		
		// Copy each file
		copyFileTo( "common.css", cssDir );
		copyFileTo( "full_list.css", cssDir );
		copyFileTo( "style.css", cssDir );
		copyFileTo( "app.js", jsDir );
		copyFileTo( "full_list.js", jsDir );
		copyFileTo( "jquery.js", jsDir );
		
	}
	
	
	/**
	 ******************************************************************************
	 * 
	 * Copies a loaded file's text from the file map to the given directory
	 * 
	 * @param aFile File name, used to look up the text in the file map
	 * @param aDirectory copies to this directory
	 * 
	 ******************************************************************************
	 */	
	private void copyFileTo( String aFile, File aDirectory ) {
		
		// Make destination
		File destination = new File( aDirectory, aFile );
		
		// Copy to file
		try( FileOutputStream fileOutputStream = new FileOutputStream( destination ) ) {
		    // An existing destination file is overwritten. If the asset was absent from the
		    // archive, get returns null, and commons-io writes nothing for null text, so an empty
		    // file is left behind.
		    IOUtils.write(mFiles.get(aFile), fileOutputStream, StandardCharsets.UTF_8 );
		}
		catch( IOException e ) {
			mErrorHandler.reportError( com.garmin.monkeybrains.speaknoevil.Error.Code.FILE_CREATE_FAILED, destination );
		}
	}
	
}
