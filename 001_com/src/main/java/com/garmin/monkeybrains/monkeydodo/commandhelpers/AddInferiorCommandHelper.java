package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.connectiq.common.communication.channels.utils.MessageUtilities;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoint;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.CommandController;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The {@code CommandHelper} for the <tt>add-inferior</tt> command.
 */
public class AddInferiorCommandHelper implements CommandHelper
{
	/** the required number of arguments */
	private static final int NUM_ARGUMENTS = 2;

	/** message directing a user who didn't specify the required number
	 * of arguments to type "help addinferior" */
	private static final String TRY_HELP = "Try \"help addinferior\".";
	
	/**
     * The data type containing the valid arguments that were entered for the
     * <tt>add-inferior</tt> command.
     */
	public class ValidArguments extends CommandHelper.ValidArguments
	{
		/** the PRG file that was specified */
		private final File mPrgFile;
		
		/** the PRG DebugXml that was specified */
		private final DebugXml mDebugXml;
		
		/** the manifest file named in the debug XML */
		private final File mManifestFile;
		
		/**
         * Constructor.
         *
         * @param prg           the PRG file that was specified
         * @param debugXml      the debug XML that was provided
         * @param manifestFile  the manifest file that was specified in the XML
         */
		public ValidArguments(File prg, DebugXml debugXml, File manifestFile)
		{
            mPrgFile      = prg;
            mDebugXml     = debugXml;
            mManifestFile = manifestFile;
		}
		
		/**
         * This method returns the specified PRG file.
         *
         * @return the specified PRG file or {@code null} if none was specified
         */
		public File getPrgFile()
		{
			return mPrgFile;
		}

		/**
         * This method returns the PRG's DebugXml object.
         *
         * @return the DebugXml object for the PRG or {@code null} if the XML
         *         could not be determined
         */
		public DebugXml getPrgDebugXml()
		{
			return mDebugXml;
		}

		/**
         * This method returns the specified manifest file.
         *
         * @return the specified manifest file or {@code null} if none was specified
         */
		public File getManifestFile()
		{
			return mManifestFile;
		}
    }

	/**
     * The data type containing contextual parameters for the <tt>add-inferior</tt>
     * command.
     */
	public class OutputContext extends CommandHelper.OutputContext
	{
		/** the ID of the new inferior app */
		private final int mId;

        /** the LinkedHashMap of all current inferiors */
        private final LinkedHashMap<Integer, CommandController.InferiorContext> mInferiors;

		/**
         * Constructor.
         *
         * @param id         id of the new inferior app
         * @param inferiors  LinkedHashMap of all current inferiors, including
         *                   the new one
         */
		public OutputContext(int id,
				             LinkedHashMap<Integer,
                                           CommandController.InferiorContext> inferiors)
		{
			// The map is stored as given, not copied, so later changes to it show through
			// getInferiors. Iteration follows the LinkedHashMap's insertion order.
			mId        = id;
            mInferiors = inferiors;
		}

		/**
         * This method returns the id of the new inferior app.
         *
         * @return the id of the new inferior app
         */
		public int getInferiorId()
		{
			return mId;
		}

		/**
         * This method returns a LinkedHashMap of all current inferiors, including
         * the new one.
         *
         * @return The LinkedHashMap of all inferiors
         */
		public LinkedHashMap<Integer, CommandController.InferiorContext> getInferiors()
		{
			return mInferiors;
		}
    }

    /**
     * This method validates the specified <tt>add-inferior</tt> command
     * arguments.
     *
     * @param args    The arguments entered for the <tt>add-inferior</tt> command
     * @param context A context containing additional parameters required for
     *                this command that is specified by each helper
     *
     * @return A ValidArguments object containing the validated parameters
     *         specified for the <tt>add-inferior</tt> command
     *
     * @throws ParameterException If the arguments entered for the
     *                            <tt>add-inferior</tt> command are invalid
     */
	public ValidArguments validateArguments(List<String> args,
			                                CommandHelper.ValidationContext context)
                throws ParameterException
	{
		// The count is checked before either argument is read, so args.get(1) below always has an
		// element. Exactly two are accepted: the PRG path first, then the debug XML path.
		int numArgs = args.size();
		if (numArgs > NUM_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too many arguments provided. %s",
                                           TRY_HELP));
		}
		else if (numArgs < NUM_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too few arguments provided. %s",
                                           TRY_HELP));
		}

		// the first parameter is the PRG name
		String prgName = args.get(0);
		File prgFile = new File(prgName);

		// Only existence is checked during validation. The PRG contents are not read here.
		if (prgFile.exists() == false)
		{
			throw new ParameterException("The provided PRG file does not exist: "
                                         + prgFile.getAbsolutePath());
		}

		// the second parameter is the debug XML name
		String debugName = args.get(1);
		File debugXmlFile = new File(debugName);
		if (debugXmlFile.exists() == false)
		{
			throw new ParameterException("The provided debug.xml file does not exist: "
                                         + debugXmlFile.getAbsolutePath());
		}

		// Read the XML file
    	DebugXmlReader reader = new DebugXmlReader();
    	DebugXml debugXml     = null;
    	File manifestFile     = null;

    	try
    	{
      	    // Any parse, read or entry-type failure from the reader goes to the catch below. There
      	    // it is reported with the same "does not exist" message as a missing file, and the
      	    // cause's message is not included.
      	    debugXml = reader.readDebugXml(debugXmlFile);
      	    manifestFile = debugXml.getManifestFile();

      	    // The manifest named inside the debug XML must itself exist on disk. This
      	    // ParameterException is not one of the caught types, so it propagates with its own
      	    // message.
      	    if(manifestFile.exists() == false)
      	    {
      	        throw new ParameterException("The provided debug.xml file does not contain manifest file: "
                                             + debugXmlFile.getAbsolutePath());
      	    }
    	}
    	catch (ParserConfigurationException | SAXException | IOException | DataEntryOffsetTableEntry.InvalidTypeException e)
    	{
    	   throw new ParameterException("The provided debug.xml file does not exist: "
                                        + debugXmlFile.getAbsolutePath());
    	}

        // When this line is reached, all three values are non-null. A null debugXml or
        // manifestFile would have failed on the calls above.
        return new ValidArguments(prgFile, debugXml, manifestFile);
	}

	/**
	 * The {@code addInferior} command requires an App ID to identify the app. This method
     * obtains the identifier from the PRG file. It is sent back to the commandline, so
     * OutputController is passed in instead of throwing a ParameterException
     *
     * @param prgFile The PRG file from which the App ID is extracted
     * @param out     An OutputController to send out the error message on failure
     *
     * @return the parsed UUID of the app.
     */
	public UUID getUuidFromPrg(File prgFile, OutputController out)
	{
		// uuid stays null unless the entry-points section parses and holds exactly one entry
		// point. The caller gets null as the failure signal, after an error has already been sent.
		UUID uuid = null;
		try (DataInputStream is = new DataInputStream(new FileInputStream(prgFile)))
		{
	        PrgReader reader = new PrgReader(is);
	        // Only the entry-points section is requested, and getParsedSection reads back that
	        // same section.
	        reader.parse(PrgReader.PrgSectionType.ENTRY_POINTS);

	        PrgSection section = reader.getParsedSection(PrgReader.PrgSectionType.ENTRY_POINTS);
	        if (section != null && section instanceof EntryPoints)
	        {
	            List<EntryPoint> entryPoints = ((EntryPoints)section).getEntryPoints();
	            // A PRG with zero entry points, or with more than one, leaves uuid null and ends
	            // in the "Unable to parse" error below.
	            if (entryPoints.size() == 1)
	            {
	                EntryPoint entryPoint = entryPoints.get(0);
	                uuid = MessageUtilities.createUuidFromString(entryPoint.getUuid());
	            }
	        }
		}
		catch (Exception ex)
		{
			out.sendError("Invalid PRG file provided: " + ex.getMessage());
		}
		// This also runs after the catch, so a thrown exception produces two errors: the cause
		// first, then this generic one.
		if (uuid == null)
		{
			out.sendError("Unable to parse the app's UUID from the PRG.");
		}

		return uuid;
	}

	/**
	 * This method gets a reference to the merged DebugXml to be stored for the target.
	 * It is sent back to the commandline, so OutputController is passed in instead of
     * throwing a ParameterException
	 */
	public DebugXml getMergedDebugXml(DebugXml prgDebugXml, DebugXml apiDebugXml, OutputController out)
	{
		try
		{
			// merge changes prgDebugXml in place, and that same object is returned. The caller's
			// reference to the PRG's DebugXml therefore holds the merged content afterwards.
			prgDebugXml.merge(apiDebugXml);
			return prgDebugXml;
		}
		catch (IOException ex)
		{
			// On failure the error is sent here and null is returned instead of throwing.
			out.sendError("Invalid debug.xml file: " + ex.getMessage());
			return null;
		}
	}

	 /**
     * This method outputs the result of the <tt>add-inferior</tt> command.
     *
     * @param out     The <tt>OutputController</tt> to use
     * @param context A context containing additional parameters required for
     *                this command that is specified by each helper
     */
	public void output(OutputController out, CommandHelper.OutputContext context)
	{
		out.addInferior(context);
	}
	
	/**
     * This method returns a context object containing the optional parameters
     * for the <tt>add-inferior<tt> command.
     *
     * @param id         The id of the new inferior app
     * @param inferiors  The LinkedHashMap of all current inferiors, including
     *                   the new one
     *
     * @return An OutputContext object
     */
	public OutputContext getOutputContext(int id,
			                              LinkedHashMap<Integer, CommandController.InferiorContext> inferiors)
	{
		return new OutputContext(id, inferiors);
	}
}
