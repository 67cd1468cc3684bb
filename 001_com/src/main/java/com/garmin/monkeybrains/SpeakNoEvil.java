/*
 * Generates HTML documentation (and, for API builds, DITA maps) from source files through a
 * command-line entry point. simpleMain parses options into an ErrorHandler, HtmlContext and
 * SpeakNoEvil instance, and may load a set of API module ids from an api.mir file. With jungle
 * files it also maps input files and exclude annotations to device names. Each source file is then
 * lexed, parsed and walked by CommentVisitor into the context's module tree, and the tree is
 * normalized and rendered page by page. The device maps, device count and merged properties must
 * be filled before processFile runs, because it hands them to each visitor. Reported problems are
 * printed at the end, and any error sets the exit code to 1.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Lexer;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.manifest.AppManifestReader;
import com.garmin.connectiq.common.manifest.ManifestReader;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.NamespaceContext;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.speaknoevil.CommentVisitor;
import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.Error;
import com.garmin.monkeybrains.speaknoevil.Error.Severity;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.Filter;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.SpeakNoEvilException;
import com.garmin.monkeybrains.speaknoevil.dita.DitaClassListRenderer;
import com.garmin.monkeybrains.speaknoevil.html.ClassListRenderer;
import com.garmin.monkeybrains.speaknoevil.html.HtmlContext;
import com.garmin.monkeybrains.speaknoevil.html.HtmlLinkHandler;
import com.garmin.monkeybrains.speaknoevil.html.MethodListRenderer;
import com.garmin.monkeybrains.speaknoevil.html.ModuleRenderer;
import com.garmin.monkeybrains.speaknoevil.html.TemplateLoader;
import com.garmin.monkeybrains.speaknoevil.html.yard.YardTemplateLoader;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class SpeakNoEvil  {
    private static final char OPTION_API = 'a';

    private static final char OPTION_ACCESS_CONTROL = 'c';

    private static final char OPTION_DEVICE_PROPERTIES = 'd';

    private static final char OPTION_API_MIR_FILE = 'f';

    private static final char OPTION_MODULE_PROPERTIES = 'm';

    private static final char OPTION_OUTPUT = 'o';

    private static final char OPTION_SECRETS = 's';

    private static final char OPTION_TEMPLATE = 't';

    private static final char OPTION_VERBOSE = 'v';

    private static final char OPTION_WARNINGS_SUPPRESS = 'w';

    private static final char OPTION_WARNINGS_MANAGE = 'W';
    
    private static final char OPTION_JUNGLE_FILES = 'j';

    private static final String OPTION_OVERRIDE_DEVICES_JSON = "override-devices-json";

	/**
	 * Used by moduleToFile for directory-creation failures; simpleMain passes in the same handler
	 * it stores in the context.
	 */
	private final ErrorHandler mErrorHandler;

	/** Merged properties */
	private final Properties mProperties;

	/**
	 * HTML template loader built from the optional archive; shared by every renderer and by the
	 * final asset copy.
	 */
	private final TemplateLoader mTemplate;

	/**
	 * Number of times -v was given: 0 prints nothing extra, 1 prints processed files and pages at
	 * depth 0 and 1, 2 or more prints every page.
	 */
	private final int mVerbosity;
	
	/**
	 * Maps an exclude annotation to the names of devices whose evaluated jungle target lists it;
	 * empty unless jungle files are processed.
	 */
	private final Map<String,List<String>> mDeviceExcludes;
	
	/**
	 * Null unless -j is given; then keyed by the absolute path of each input file, with the names
	 * of devices whose source path equals that key.
	 */
	private Map<String,List<String>> mDeviceFiles;
    
    /**
     * Number of devices read from the manifest; stays 0 without jungle files or when reading the
     * manifest fails.
     */
    private int mNumDevices;

	/**
	 * SpeakNoEvil
	 *
	 * @param aTemplate Template archive
	 * @param aVerbosity Verbosity
	 * @param aErrorHandler Error Handler
	 */
	public SpeakNoEvil(final File aTemplate, final int aVerbosity,
		final ErrorHandler aErrorHandler) throws Exception {

		// Setup
		mErrorHandler = aErrorHandler;
		// Receives every properties file passed to readProperties, so one set holds both device
		// and module keys.
		mProperties = new Properties();
		// The archive may be null when -t is absent; it is passed through unchanged.
		mTemplate = new YardTemplateLoader(aTemplate, aErrorHandler, Context.Format.HTML);
		mVerbosity = aVerbosity;
		// Left null here; simpleMain assigns it directly before any file is processed, if it
		// assigns it at all.
		mDeviceFiles = null;
		mDeviceExcludes = new HashMap<String, List<String>>();
		mNumDevices = 0;
	}

	/**
	 * Process a file
	 *
	 * @param aContext Context
	 * @param aFilename Filename
	 */
	public void processFile(final HtmlContext aContext, final String aFilename)
		throws Exception {

		// Check for valid file
		File file = new File(aFilename);
		// A missing path and a path that is not a regular file, such as a directory, both report
		// FILE_NOT_FOUND and skip parsing; the caller then checks for errors after each file.
		if(!file.exists()) {
			aContext.getErrorHandler().reportError(Error.Code.FILE_NOT_FOUND, aFilename);
		} else if (! file.isFile()) {
			aContext.getErrorHandler().reportError(Error.Code.FILE_NOT_FOUND, aFilename);
		}
		else {

			// Generate AST and walk it
			if (0 < mVerbosity) {
				System.out.println("Processing " + aFilename);
			}
            // The lexer reads the whole file by name; the token stream is kept so the visitor can
            // see tokens as well as the parse tree.
            MonkeyC2020Lexer lexer = new MonkeyC2020Lexer(CharStreams.fromFileName(aFilename));
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            MonkeyC2020Parser parser = new MonkeyC2020Parser(tokens);
			// The visitor gets the shared device maps, device count and properties as they stand
			// now, so jungle processing has to finish before this call.
			CommentVisitor cv = new CommentVisitor(aContext, file, tokens, mProperties, mDeviceFiles, mDeviceExcludes, mNumDevices);
			// Parses the entire file as one program rule; the visitor then walks the root's
			// children, adding what it finds to the context's modules.
			MonkeyC2020Parser.ProgramContext pc = parser.program();
			cv.visitChildren(pc.getRuleContext());
		}
	}

	/**
	 * Read properties file
	 *
	 * @param is Input stream
	 */
	public void readProperties(final InputStream is) throws IOException {

		// Decoded as UTF-8; a later call overwrites any key already loaded, so the module
		// properties read after the device properties win on duplicates.
		mProperties.load(new InputStreamReader(is, "UTF-8"));
	}

	/**
	 * Convert module to file
	 *
	 * @param aPath Path
	 * @param aModule Module
	 *
	 * @return File
	 */
	private File moduleToFile(final File aPath, final Module aModule)
		throws Exception {

		// Setup
		File path = aPath;

		// Decompose module to file path
		List<String> decomposition = HtmlLinkHandler.getDecomposedPath(aModule.getModuleId());
		// The last segment names the page and the rest become folders: segments [A, B, C] create
		// aPath/A/B and return aPath/A/B/C.html.
		String shortName = decomposition.remove(decomposition.size() - 1);

		// Generate path
		for(String name: decomposition) {
			path = new File(path, name);
			// A failed mkdirs is only reported, so the returned file may point into a folder that
			// does not exist; opening it then fails in generate.
			createDirectory(path, mErrorHandler);
		}

		return new File(path, shortName + ".html");
	}

	/**
	 * Convert module to relative path
	 *
	 * @param aModule Module
	 *
	 * @return Relative path
	 */
	private String moduleToRelativePath(final Module aModule) {

		// Decompose module to file path
		ModuleId id = aModule.getModuleId();
		// Counts the parent segments of the id to climb from the page's folder back to the output
		// root.
		List<String> decomposition = id.decompose();
		// Removes the page's own segment: [A, B, C] leaves two parents and gives "../../", while a
		// single-segment id leaves none and gives "./".
		decomposition.remove(decomposition.size() - 1);
		if(!decomposition.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < decomposition.size(); ++i) {
				builder.append("../");
			}
			return builder.toString();
		} else {
			return "./";
		}
	}

	/**
	 * Generate
	 *
	 * @param aContext Context
	 * @param aPath Path
	 * @param aRoot Root module
	 * @param aDepth Depth
	 */
	private void generate(final HtmlContext aContext, final File aPath, final Module aRoot,
		final int aDepth) throws Exception {

		// Child modules
		List<Module> modules = Filter.getFilteredList(aRoot.getEntries(), Module.class);

		// Generate current
		String relativePath = moduleToRelativePath(aRoot);
		// Resolving the file also creates its parent folders under aPath.
		File output = moduleToFile(aPath, aRoot);
		// The print stream flushes automatically and writes UTF-8; it stays open while the
		// submodules below are generated recursively.
		try(PrintStream ps = new PrintStream(new FileOutputStream(output), true, "UTF-8")) {
			boolean verbose = false;
			if (1 < mVerbosity) {
				verbose = true;
			} else if(1 == mVerbosity) {
				// At verbosity 1 only the root (depth 0) and its direct children (depth 1) are
				// announced.
				verbose = aDepth <= 1;
			}
			if (verbose) {
				System.out.println("Generating " + aRoot.getModuleId().toString());
			}
			// The relative path lets the page point back to shared files at the output root.
			ModuleRenderer renderer = new ModuleRenderer(aContext, ps, relativePath, aRoot,
				mTemplate);
			renderer.process();
			// Depth-first: each child module gets its own page, one level deeper, with the same
			// output root.
			for (Module module : modules) {

				// Ignore enum groups
				if (module instanceof EnumGroup) {
					// Enum groups are Module entries but get no page of their own here.
					continue;
				}

				// Generate submodule
				generate(aContext, aPath, module, aDepth + 1);
			}
		} catch(SpeakNoEvilException e) {
			// Rethrown so it ends the whole run; the other failures are reported and generation
			// goes on with the next sibling module.
			throw e;
		} catch(RuntimeException e) {
			aContext.getErrorHandler().reportError(Error.Code.INTERNAL_ERROR, e.getMessage());
		} catch(IOException e) {
			// An IOException here most often comes from opening the output file, so it is reported
			// with that path.
			aContext.getErrorHandler().reportError(Error.Code.FILE_CREATE_FAILED, output);
		} catch (Exception e) {
			aContext.getErrorHandler().reportError(Error.Code.INTERNAL_ERROR, e.getMessage());
		}
	}

	/**
	 * Make class list
	 *
	 * @param aContext Context
	 * @param aRoot Root
	 */
	private void makeClassList(final HtmlContext aContext, final File aRoot)
		throws Exception {

		// Make class_list.html
		File output = new File(aRoot, "class_list.html");
		// Written to the output root, beside the module pages.
		try(PrintStream out = new PrintStream(new FileOutputStream(output), true, "UTF-8")) {
			ClassListRenderer renderer = new ClassListRenderer(aContext, out, mTemplate);
			renderer.process();
		} catch(SpeakNoEvilException e) {
			throw e;
		} catch(IOException e) {
			aContext.getErrorHandler().reportError(Error.Code.FILE_CREATE_FAILED, output);
		} catch (Exception e) {
			aContext.getErrorHandler().reportError(Error.Code.INTERNAL_ERROR, e.getMessage());
		}

		// Only API builds get DITA maps: one built with the flag true and one built with it false,
		// each written to its own file in the root.
		if (aContext.isApiBuild()) {
			// Make class_list.ditamap
			output = new File(aRoot, "class_list.ditamap");
			try(PrintStream out = new PrintStream(new FileOutputStream(output), true, "UTF-8")) {
				// Same error handling as the HTML list: a SpeakNoEvilException aborts, and any
				// other failure is reported and generation goes on.
				DitaClassListRenderer renderer = new DitaClassListRenderer(aContext, out, mTemplate, true);
				renderer.process();
			} catch (SpeakNoEvilException e) {
				throw e;
			} catch (IOException e) {
				aContext.getErrorHandler().reportError(Error.Code.FILE_CREATE_FAILED, output);
			} catch (Exception e) {
				aContext.getErrorHandler().reportError(Error.Code.INTERNAL_ERROR, e.getMessage());
			}

			// Make internal_class_list.ditamap
			output = new File(aRoot, "internal_class_list.ditamap");
			try (PrintStream out = new PrintStream(new FileOutputStream(output), true, "UTF-8")) {
				DitaClassListRenderer renderer = new DitaClassListRenderer(aContext, out, mTemplate, false);
				renderer.process();
			} catch (SpeakNoEvilException e) {
				throw e;
			} catch (IOException e) {
				aContext.getErrorHandler().reportError(Error.Code.FILE_CREATE_FAILED, output);
			} catch (Exception e) {
				aContext.getErrorHandler().reportError(Error.Code.INTERNAL_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Make method list
	 *
	 * @param aContext Context
	 * @param aRoot Root
	 */
	private void makeMethodList(final HtmlContext aContext, final File aRoot)
		throws Exception {

		// Make method_list.html
		File output = new File(aRoot, "method_list.html");
		// Written to the output root like class_list.html, with the same error handling.
		try(PrintStream out = new PrintStream(new FileOutputStream(output), true, "UTF-8")) {
			MethodListRenderer renderer = new MethodListRenderer(aContext, out, mTemplate);
			renderer.process();
		} catch(SpeakNoEvilException e) {
			throw e;
		} catch(IOException e) {
			aContext.getErrorHandler().reportError(Error.Code.FILE_CREATE_FAILED, output);
		} catch (Exception e) {
			aContext.getErrorHandler().reportError(Error.Code.INTERNAL_ERROR, e.getMessage());
		}
	}

	/**
	 * Copy template assets to a folder.
	 *
	 * @param aFolder Folder
	 */
	private void copyTemplateAssetsTo(File aFolder) throws Exception {
		// Called last by simpleMain, after all pages and lists exist.
		mTemplate.copyAssetsTo(aFolder);
	}

	/**
	 * Create a directory
	 */
	private static void createDirectory(final File aFolder, final ErrorHandler aErrorHandler)
		throws Exception  {

		// An existing folder is left as is; mkdirs also creates missing parents. A failure,
		// including a plain file already at that path, is reported rather than thrown.
		if(!aFolder.isDirectory()) {
			if(!aFolder.mkdirs()) {
				aErrorHandler.reportError(Error.Code.FOLDER_CREATE_FAILED, aFolder);
			}
		}
	}

	public static void main(String[] aArgs){
		// The exit status is whatever simpleMain returns: 0 for help or a run without errors, 1
		// otherwise.
		System.exit(simpleMain(aArgs));
	}
	
	/**
	 * Main
	 */
	public static int simpleMain(final String[] aArgs) {

		// Setup
		Options options = new Options();
		// Options added before the copy into publicOptions are shown in help; those added after it
		// are accepted but hidden.
		options.addOption(Option.builder(String.valueOf(OPTION_ACCESS_CONTROL))
			.longOpt("access-control")
			.numberOfArgs(1)
			.desc("Specify the symbol access control." +
				" Arg is 'public', 'protected', 'hidden', or 'private'." +
				" Default is 'protected'.")
			.build());
		options.addOption(Option.builder(String.valueOf(OPTION_API_MIR_FILE))
			.longOpt("api-mir")
			.numberOfArgs(1)
			.desc("Specify the api.mir path")
			.build());
		options.addOption(Option.builder(String.valueOf(OPTION_JUNGLE_FILES))
			.longOpt("jungles")
			.numberOfArgs(1)
			.desc("Specify the jungle path(s) separated by ';'")
			.build());
 		// Required, so a run without -o fails parsing with MissingOptionException.
 		options.addOption(Option.builder(String.valueOf(OPTION_OUTPUT))
			.required()
			.longOpt("output-path")
			.numberOfArgs(1)
			.desc("Specify the output path")
			.build());
		options.addOption(Option.builder(String.valueOf(OPTION_TEMPLATE))
			.longOpt("template")
			.numberOfArgs(1)
			.desc("Specify the output template archive (.zip)")
			.build());
		// Takes no argument; occurrences are counted further down to set the verbosity.
		options.addOption(Option.builder(String.valueOf(OPTION_VERBOSE))
			.longOpt("verbose")
			.desc("Produce more output. May occur multiple times to increase verbosity")
			.build());
		options.addOption(Option.builder(String.valueOf(OPTION_WARNINGS_SUPPRESS))
			.desc("Suppress all warnings")
			.build());
		// One argument per occurrence, so -Wall reaches the code as the value "all" and -Wno-foo
		// as "no-foo".
		options.addOption(Option.builder(String.valueOf(OPTION_WARNINGS_MANAGE))
			.desc("Warning management. Use '-Wall' to enable all warnings not " +
				"normally enabled, '-Werror' to treat all warnings as errors, " +
				"'-W<warning>' to enable the named warning, " +
				"'-Wno-<warning>' to suppress the named warning")
			.numberOfArgs(1)
			.build());

		// Save off public options so we can show them in the help option (if needed)
		Options publicOptions = new Options();
		// Snapshot of the options defined so far; the options added later are left out of the help
		// text.
		for(Option option: options.getOptions()) {
			publicOptions.addOption(option);
		}

		// Add in the non-public options
		options.addOption(Option.builder(String.valueOf(OPTION_DEVICE_PROPERTIES))
			.longOpt("device-properties")
			.desc("Specify the device properties")
			.numberOfArgs(1)
			.build());
		options.addOption(Option.builder(String.valueOf(OPTION_MODULE_PROPERTIES))
			.longOpt("module-properties")
			.desc("Specify the module properties")
			.numberOfArgs(1)
			.build());
		options.addOption(Option.builder(String.valueOf(OPTION_API))
			.longOpt("api")
			.desc("Build API documentation")
			.build());
		options.addOption(Option.builder(String.valueOf(OPTION_SECRETS))
			.longOpt("secret")
			.desc("Generate internal API documentation")
			.build());
		// Long-only option with no short form; it only matters together with -j.
		options.addOption(Option.builder().longOpt(OPTION_OVERRIDE_DEVICES_JSON)
			.numberOfArgs(1)
			.desc("Override the root configuration folder of device JSON files")
			.build());

		// Error handler
		ErrorHandler errorHandler = new ErrorHandler();

		// Command line processing
		try {

			// Custom help printing to avoid showing non-public options
			for(int i = 0; i < aArgs.length; ++i) {
				// Every argument is scanned before parsing, so a help token anywhere, even where
				// another option expects a value, prints help and returns 0.
				String arg = aArgs[i];
				if("-h".equals(arg) || "--help".equals(arg) || "-?".equals(arg)) {
					HelpFormatter help = new HelpFormatter();
					StringWriter usageStringWriter = new StringWriter();
					try(PrintWriter pw = new PrintWriter(usageStringWriter)) {
						// The usage line is built first, with " FILE ..." appended and newlines
						// removed. It then becomes the syntax string of printHelp with an empty
						// prefix, so the usage prefix appears only once.
						help.printUsage(pw, help.getWidth(), "monkeydoc", publicOptions);
						pw.append(" FILE ...");
					}
					help.setSyntaxPrefix("");
					help.printHelp(usageStringWriter.toString().replace("\n", ""),
						publicOptions);
					return 0;
				}
			}

	        // Stays null when parsing throws; the error check below has to stop the run before cmd
	        // is used.
	        CommandLine cmd = null;
			try {
		        DefaultParser p = new DefaultParser();
		        cmd = p.parse(options, aArgs);
			} catch(UnrecognizedOptionException e) {
				// Other parse failures are not caught here; they reach the outer handler, which
				// prints them and returns 1.
				errorHandler.reportError(Error.Code.UNKNOWN_OPTION, e.getOption());
			} catch(MissingOptionException e) {
				List<?> missingOptions = e.getMissingOptions();
				for(Object missingOption: missingOptions) {
					if(missingOption instanceof String) {
						// Only entries that are option-name strings are reported.
						errorHandler.reportError(Error.Code.MISSING_OPTION, (String)missingOption);
					}
				}
			} catch(MissingArgumentException e) {
				errorHandler.reportError(Error.Code.MISSING_OPTION_ARGUMENT, e.getOption());
			}
			// Stops here if parsing reported anything; the errors are still printed by the listing
			// at the end.
			errorHandler.raiseIfErrorReported();

			// Handle warning manipulation options
			if(cmd.hasOption(OPTION_WARNINGS_SUPPRESS)) {
				errorHandler.setDisableAllWarnings();
			}
			// Each -W value is handled in turn: "error" makes warnings errors, a value starting
			// with "all" enables the warnings ignored by default, "no-X" ignores X, and any other
			// value enables it as a warning.
			if(cmd.hasOption(OPTION_WARNINGS_MANAGE)) {
				String[] warnings = cmd.getOptionValues(OPTION_WARNINGS_MANAGE);
				for(int i = 0; i < warnings.length; ++i) {
					String warningOption = warnings[i];
					if(warningOption.equals("error")) {
						// Treat all warnings as errors
						errorHandler.setWarningsAreErrors();
					} else if(warningOption.startsWith("all")) {
						// Enable all the warnings that are ignored by default
						errorHandler.enableWarningsIgnoredByDefault();
					} else if(warningOption.startsWith("no-")) {
						// Removes the "no-" prefix: "no-foo" sets the severity of the name "foo".
						String errorName = warningOption.substring(3);
						if(!errorHandler.setSeverity(errorName, Error.Severity.IGNORE)) {
							// An unknown warning name is only recorded here; the run stops at the
							// error check after the properties files are read.
							errorHandler.reportError(Error.Code.UNKNOWN_OPTION_VALUE, OPTION_WARNINGS_MANAGE, warningOption);
						}
					} else {
						String errorName = warningOption;
						if(!errorHandler.setSeverity(errorName, Error.Severity.WARNING)) {
							errorHandler.reportError(Error.Code.UNKNOWN_OPTION_VALUE, OPTION_WARNINGS_MANAGE, warningOption);
						}
					}
				}
			}

	        // Template archive
			File template = null;
	        if (cmd.hasOption(OPTION_TEMPLATE)) {
	        	template = new File(cmd.getOptionValue(OPTION_TEMPLATE));
	        }

	        // Count the number of times OPTION_VERBOSE is present
	        int verbose = 0;
	        // Each parsed occurrence appears separately in cmd.getOptions(), so "-v -v" gives 2.
	        if (cmd.hasOption(OPTION_VERBOSE)) {
	        	final String optString = String.valueOf(OPTION_VERBOSE);
	        	for( Option option: cmd.getOptions()){
	        		if(optString.equals(option.getOpt())) {
	        			++verbose;
	        		}
	        	}
	        }
	        // Built early so properties and jungle results can be loaded into it before any file
	        // is processed.
	        SpeakNoEvil commenter  = new SpeakNoEvil(template, verbose, errorHandler);

	        // Output path
	        File output = null;
	        if (cmd.hasOption(OPTION_OUTPUT)) {
	        	// Always present because -o is required; the folder and its parents are created if
	        	// missing.
	        	output = new File(cmd.getOptionValue(OPTION_OUTPUT));
	        	createDirectory(output, errorHandler);
	        }

	        // Make context
	        HtmlContext ctx;
	        // With -a the documentation is rooted at the TOYBOX module; otherwise it is rooted at
	        // GLOBAL and given the API id set, which is empty without -f.
	        if (cmd.hasOption(OPTION_API)) {
	            // API documentation is rooted at Toybox
	        	ctx = new HtmlContext(ModuleId.Root.TOYBOX, errorHandler);
	        } else {
	        	// Populate API set
	        	Set<ModuleId> apiTypes = new HashSet<ModuleId>();
	        	if (cmd.hasOption(OPTION_API_MIR_FILE)) {
	        		// Create compiler
	        		Compiler2Context compilerContext = new Compiler2Context(Compiler2.BuildType.PRG, null);
	        		SemanticAnalyzerContext semanticAnalyzerContext = new SemanticAnalyzerContext(compilerContext);
	        		SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(semanticAnalyzerContext);

	        		// Parse API
	        		String apiMirFile = cmd.getOptionValue(OPTION_API_MIR_FILE);
	        		try(InputStream stream = new FileInputStream(apiMirFile)) {
	        			// The namespace is built from the open stream, so analysis waits until the
	        			// stream has been read.
	        			NamespaceContext namespaceCtx = new NamespaceContext(apiMirFile, stream, null, null, true, null);
	        			semanticAnalyzer.buildNamespace(namespaceCtx);
	        		}
	        		// Analysis runs after the namespace is built; its errors land in the compiler
	        		// context checked below.
	        		semanticAnalyzer.runSemanticAnalysis();
	        		if(compilerContext.hasErrors()) {
	        			// A load failure is recorded but the types are still collected; the run
	        			// stops at the error check after the properties are read.
	        			errorHandler.reportError(Error.Code.FAILED_LOADING_API_MIR, apiMirFile);
	        		}
	        		Namespace apiNamespace = semanticAnalyzer.getNamespace();
	        		// Both type ids and namespace ids become module ids, so the set covers classes
	        		// as well as modules.
	        		for(NamespaceId apiType: apiNamespace.getTypes()) {
	        			ModuleId moduleId = ModuleId.get(apiType.getModules());
	        			apiTypes.add(moduleId);
	        		}
	        		for(NamespaceId apiType: apiNamespace.getNamespaces()) {
	        			ModuleId moduleId = ModuleId.get(apiType.getModules());
	        			apiTypes.add(moduleId);
	        		}
	        	}

	        	// Create context
	        	ctx = new HtmlContext(ModuleId.Root.GLOBAL, errorHandler, apiTypes);
	        }

	        // Figure out if secrets or hidden symbols should be shown
	        ctx.setSecretSymbolsVisible(cmd.hasOption(OPTION_SECRETS));
	        if(cmd.hasOption(OPTION_ACCESS_CONTROL)) {
	        	// Compared case-insensitively; "hidden" is accepted as another name for
	        	// "protected" and maps to the same visibility.
	        	String scope = cmd.getOptionValue(OPTION_ACCESS_CONTROL).toLowerCase();
	        	if("public".equals(scope)) {
		        	ctx.setSymbolVisibility(ModuleEntry.Visibility.PUBLIC);
	        	} else if("protected".equals(scope) || "hidden".equals(scope)) {
		        	ctx.setSymbolVisibility(ModuleEntry.Visibility.PROTECTED);
	        	} else if("private".equals(scope)) {
		        	ctx.setSymbolVisibility(ModuleEntry.Visibility.PRIVATE);
	        	} else {
					// The lowercased value is what appears in the error message.
					errorHandler.reportError(Error.Code.UNKNOWN_OPTION_VALUE, OPTION_ACCESS_CONTROL, scope);
	        	}
	        }

	        // Read device properties
	        if (cmd.hasOption(OPTION_DEVICE_PROPERTIES)) {
	        	// Device properties are loaded first, so module properties read afterwards
	        	// override keys they share.
	        	try(FileInputStream fis = new FileInputStream(cmd.getOptionValue(OPTION_DEVICE_PROPERTIES))) {
		        	commenter.readProperties(fis);
	        	}
	        }

	        // Read module properties
	        if (cmd.hasOption(OPTION_MODULE_PROPERTIES)) {
	        	try(FileInputStream fis = new FileInputStream(cmd.getOptionValue(OPTION_MODULE_PROPERTIES))) {
		        	commenter.readProperties(fis);
	        	}
	        }
	        // Stops for problems reported since parsing: unknown -W names, a bad access-control
	        // value or a failed api.mir load.
	        errorHandler.raiseIfErrorReported();

	        // Figure out whether we need to process any files
	        String[] files = cmd.getArgs();
	        // At least one input file is required; without one the run stops here.
	        if((0 == files.length)) {
				errorHandler.reportError(Error.Code.MISSING_OPTION, "FILE");
				errorHandler.raiseIfErrorReported();
	        }
	        
	        // Process jungle files for devices and excludes
	        if (cmd.hasOption(OPTION_JUNGLE_FILES)) {
	        	// Keys are the absolute paths of the input files; a jungle source path adds a
	        	// device only when its string equals one of these keys exactly.
	        	commenter.mDeviceFiles = new HashMap<String,List<String>>();
	        	for (String file : files) {	        		
	        		commenter.mDeviceFiles.put((new File(file)).getAbsolutePath(),new ArrayList<String>());
	        	}
	        	
	        	File devicesJsonFolder = null;
	        	if (cmd.hasOption(OPTION_OVERRIDE_DEVICES_JSON)) {
	        		devicesJsonFolder = new File(cmd.getOptionValue(OPTION_OVERRIDE_DEVICES_JSON));
	        	}
	        	DeviceManager deviceManager = null;
	        	try {
	        		// The device folder is the override folder when given, otherwise whatever null
	        		// selects; a failure is reported with its message.
	        		deviceManager = Monkeybrains.loadDeviceManager(devicesJsonFolder);
	        	} catch (Exception ex){
	        		errorHandler.reportError(Error.Code.FAILED_LOADING_DEVICES, ex.getMessage());
	        	}
	        	if (null == deviceManager) {
	        		// Stops before jungle processing when no device manager is available; this
	        		// relies on the failure having been reported above.
	        		errorHandler.raiseIfErrorReported();
	        	}
	        	// The -j value may list several jungle paths separated by ';'.
	        	List<File> jungleFiles = Monkeybrains.processJungleFiles(cmd.getOptionValue(OPTION_JUNGLE_FILES), deviceManager);
	            JungleManager jungleManager = new JungleManager(deviceManager, jungleFiles);
	            List<String> devices = new ArrayList<String>();
	            // Without a manifest the error is recorded on the jungle manager, the device list
	            // stays empty and the jungles are not processed.
	            if (null == jungleManager.getManifestFile()) {
	            	String message = "A valid 'project.manifest' property was not defined within a jungle file";
	            	jungleManager.error(message, null, 0);
	            } else {
	            	 devices = readDevices(jungleManager, deviceManager);	            	 
	            }
	            // Set even when the device list is empty, giving 0.
	            commenter.mNumDevices = devices.size();
	            if (jungleManager.getErrors().isEmpty()) {
	            	// Jungles are evaluated only when no error has been recorded so far; the
	            	// per-device step below checks again.
	            	jungleManager.processJungles();            	
	            }
	            if (jungleManager.getErrors().isEmpty()) {
	            	for (final String device: devices) {
	            		// Devices with no evaluated target (null) are skipped; the device
	            		// manager's display name is used from here on.
	            		Qualifier evaluatedTarget = jungleManager.evaluateDevice(device);
	            		if (null != evaluatedTarget) {
	            			String name = deviceManager.getDevice(device).getName();
	            			// Process exclude annotations
	            			for(StringValue sv : evaluatedTarget.getExcludeAnnotations()) {
	            				String annotation = sv.toString();
	            				// Grows the annotation's device list: two devices that both
	            				// exclude annotation X give X -> [first name, second name].
	            				if (commenter.mDeviceExcludes.containsKey(annotation)) {
	            					commenter.mDeviceExcludes.get(annotation).add(name);
	            				} else {
	            					List<String> excludes = new ArrayList<String>();
	            					excludes.add(name);
	            					commenter.mDeviceExcludes.put(annotation, excludes);
	            				}
	            			}

	            			// Match files given with device source path list
	            			for (StringValue sv: evaluatedTarget.getSourcePath()) {
	            				String sourcePath = sv.toString();
	            				// Source paths that match no input file are ignored; no new keys
	            				// are added to the map.
	            				if (commenter.mDeviceFiles.containsKey(sourcePath)) {
	            					commenter.mDeviceFiles.get(sourcePath).add(name);
	            				}
	            			}
	            		}
	            	}
	        	}

	        	// Report warnings and errors
	        	for(Warning w : jungleManager.getWarnings()) {
	        		// Jungle warnings are recorded as PROBLEMATIC_JUNGLE and jungle errors as
	        		// FAILED_LOADING_JUNGLE.
	        		errorHandler.reportError(Error.Code.PROBLEMATIC_JUNGLE, w.getMessage());
	        	}
	        	List<com.garmin.monkeybrains.compiler2.errors.Error> jungleErrors = jungleManager.getErrors();
	        	for(com.garmin.monkeybrains.compiler2.errors.Error e: jungleErrors) {
	        		errorHandler.reportError(Error.Code.FAILED_LOADING_JUNGLE, e.getMessage());
	        	}
	        	// Any jungle or manifest error stops the run before the source files are parsed.
	        	errorHandler.raiseIfErrorReported();
	        }


	        // Comment files
            for (String file : files) {
            	// Files are processed in command-line order; the check after each one stops at the
            	// first file that reports an error, leaving later files unread.
            	commenter.processFile(ctx, file);
            	errorHandler.raiseIfErrorReported();
            }

            // Normalize and generate
            Module module = (Module)ctx.getRootModule();
            // The root is taken from the context and the whole tree is normalized before any page
            // is rendered.
            ctx.normalize();
            // Pages start at depth 0 for the root module and go into the output folder.
            commenter.generate(ctx, output, module, 0);

            // Build class list
            commenter.makeClassList(ctx, output);
            commenter.makeMethodList(ctx, output);

            // Assets are copied last, into the same output root the pages link back to.
            commenter.copyTemplateAssetsTo(output);

		} catch (SpeakNoEvilException e) {
		} catch (Exception e) {
			// Unexpected failures print a message and stack trace and return 1; the collected
			// errors are then not listed.
			System.err.println("Error:" + e.getMessage());
			e.printStackTrace();
			return 1;
		}

		// Display all of the errors/warnings that have been reported
        int rcode = 0;
		// Errors and warnings are listed in the order they were reported, after the run ends
		// normally or through a SpeakNoEvilException.
		List<Error> errors = errorHandler.getErrors();
		for(Error error: errors) {
			// Determine our severity
			Severity severity = Severity.ERROR;
			// A message without a name is always treated as an error; a named one takes the
			// severity set by the -W options.
			String name = error.getName();
			if(null != name) {
				severity = errorHandler.getSeverity(name);
			}

			// Ignore if requested
			if(Severity.IGNORE == severity) {
				continue;
			}

			// If we are a warning we may not need to display
			if(Severity.WARNING == severity) {
				// Escalate to an error when called for
				boolean warningsAreErrors = errorHandler.getWarningsAreErrors();
				// Warnings-as-errors is checked before the suppress flag, so -Werror together with
				// -w still shows every warning as an error.
				if(warningsAreErrors) {
					severity = Severity.ERROR;
				} else {
					// If warnings have been disabled we don't need to display either
					boolean warningsDisabled = errorHandler.getDisableAllWarnings();
					if(warningsDisabled) {
						continue;
					}
				}
			}

			// Build and display message as needed
			StringBuilder sb = new StringBuilder();
			File file = error.getFile();
			if(null != file) {
				sb.append(file.getPath());
				int line = error.getLine();
				if(0 <= line) {
					sb.append(":");
					sb.append(Integer.toString(line));
				}
				sb.append(": ");
			}
			sb.append(severity);
			String message = error.getMessage();
			if(null != message) {
				sb.append(": ");
				sb.append(message);
			}
			boolean warningsAreErrors = errorHandler.getWarningsAreErrors();
			// The suffix names the warning switch behind each named message, e.g. an error named foo
			// prints " [-Wfoo]", or " [-Werror, -Wfoo]" once -Werror is set.
			if(null != name && warningsAreErrors) {
				sb.append(String.format(" [-%s, -W%s]", "Werror", name));
			} else if(null != name) {
				sb.append(String.format(" [-W%s]", name));
			}
			// Each detail goes on its own tab-indented line below the message.
			List<String> details = error.getDetails();
			if(null != details) {
				for(String detail:details) {
					sb.append("\n\t");
					sb.append(detail);
				}
			}
			// Only error severity goes to stderr and makes the exit code 1; warnings and other
			// severities go to stdout.
			if(severity != Severity.ERROR) {
				System.out.println(sb.toString());
			} else {
				System.err.println(sb.toString());
				rcode = 1;
			}
		}

		return rcode;
	}
	
	/**
	 * Read Devices from Jungle Manager
	 */
	private static List<String> readDevices(final JungleManager jungleManager, final DeviceManager deviceManager) {
		// Called only once the jungle manager has found a manifest.
		File manifestFile = jungleManager.getManifestFile();
		List<String> devices = new ArrayList<String>();
		// Failures are recorded on the jungle manager and the method returns an empty list, which
		// leaves the device count at 0.
		try (InputStream manifestStream = FileUtils.openInputStream(manifestFile)) {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the manifest
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references are also left unexpanded in the parsed document.
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(manifestStream);
			AppManifestReader reader = new AppManifestReader(manifestStream, null, deviceManager.getDevices());
			// Device ids come from the parsed manifest, checked against the device manager's known
			// devices; a manifest with no products defined is accepted.
			devices = reader.readDevices(doc, ManifestReader.RequireProductsToBeDefined.FALSE);
		} catch (Exception ex){
			jungleManager.error("Error reading devices: " + ex.getMessage(), null, 0);
		}
		return devices;
	}
	



}
