package com.garmin.monkeybrains;

import com.garmin.monkeybrains.compiler.Compiler;
import com.garmin.monkeybrains.compiler.Context;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal project class
 */
public class Project
{
    /**
     * List of files that need to be parsed
     */
    private final List<File> mSourceFiles = new ArrayList<File>();

    /**
     * Compiler
     */
    private final Compiler mCompiler;

    /**
     * Document parser
     */
    private final DocumentParser mDocumentParser;

    /**
     * Generated resources source text
     */
    private StringBuilder mGeneratedResources;

    /**
     * Construct a new project as the internal representation acting as the
     * project container for portions such as compiler information and the
     * parsed input file.
     *
     * @param aCompiler The main shared compiler instance
     * @param aDocumentParser The document parser to share
     */
    public Project(
        Compiler aCompiler,
        DocumentParser aDocumentParser )
    {
        // Both collaborators are shared with other objects, not copied, so this project sees every
        // change made to them elsewhere.
        mCompiler = aCompiler;
        mDocumentParser = aDocumentParser;
        // Null means there is no generated resource source. Every pass skips it when it is null or
        // empty.
        mGeneratedResources = null;
    }

    /**
     * Add one or more source files to the list of files that needs to parsed.
     *
     * @param aSourceFiles List of Monkey Brain files
     */
    public void addSourceFiles(List<File> aSourceFiles)
    {
        mSourceFiles.addAll(aSourceFiles);
    }

    /**
     * Only the builder reference is stored. Text appended to it before a pass runs is included in
     * that pass, and a later call replaces the earlier builder.
     */
    public void addGeneratedResources(StringBuilder aGeneratedResources)
    {
        mGeneratedResources = aGeneratedResources;
    }

    public void runSyntaxAnalysis(SyntaxAnalyzer aAnalyzer) throws FileNotFoundException, IOException
    {
        for (File f : mSourceFiles) {
            // try-with-resources closes each stream even when analysis throws. A missing file
            // throws FileNotFoundException and stops the loop, so later files are not analyzed.
            try (InputStream fis = new FileInputStream(f)) {
                aAnalyzer.runSyntaxAnalysis(f.getAbsolutePath(), fis, false, mCompiler.getContext().getExcludeList());
            }
        }

        if (mGeneratedResources != null && mGeneratedResources.length() > 0) {
            // The generated text is encoded as UTF-8. It is passed with true where source files
            // pass false.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(mGeneratedResources.toString().getBytes("UTF-8"))) {
                String ns = mCompiler.getContext().getBarrelNamespace();
                // With namespace "Foo" the name is "Foo_Rez". With no namespace it is just "Rez".
                String fileName = ((ns != null)? ns + "_": "") + "Rez";
                aAnalyzer.runSyntaxAnalysis(fileName, bais, true, mCompiler.getContext().getExcludeList());
            }
        }
    }

    /**
     * Runs the pre-processing portion of the main compiler.
     *
     * @throws IOException Throws a FileNotFoundException.
     */
    public void preProcessFiles() throws IOException
    {
        // A null context is passed through to the compiler for every file.
        preProcessFiles(null);
    }

    /**
     * Runs the pre-processing portion of the main compiler.
     *
     * @throws IOException Throws a FileNotFoundException.
     */
    public void preProcessFiles(Context context) throws IOException
    {
        for (File f : mSourceFiles) {
            mCompiler.preProcessFile(f.getAbsolutePath(), context);
        }
        if (mGeneratedResources != null && mGeneratedResources.length() > 0) {
            String ns = mCompiler.getContext().getBarrelNamespace();
            // This name must match the one built in processFiles so both passes refer to the same
            // generated unit. For example, namespace "Foo" plus the context's separator plus
            // "Rez".
            String fileName = ((ns != null)? ns + mCompiler.getContext().getLabelSeparator(): "") + "Rez";
            mCompiler.preProcessFile(fileName, mGeneratedResources, context);
        }
    }

    /**
     * Runs the core compilation portion of the main compiler.
     */
    public void processFiles(Compiler.PolyAppType aPolyAppType) throws IOException
    {
        // A null pass type throws NullPointerException from the enum switch.
        switch (aPolyAppType) {
        case FOREGROUND:
            for (File f : mSourceFiles) {
                mCompiler.processForeground(f.getAbsolutePath());
            }
            if (mGeneratedResources != null && mGeneratedResources.length() > 0) {
                String ns = mCompiler.getContext().getBarrelNamespace();
                String fileName = ((ns != null)? ns + mCompiler.getContext().getLabelSeparator(): "") + "Rez";
                mCompiler.processForeground(fileName, mGeneratedResources);
            }
            break;

        case GLANCE:
            for (File f : mSourceFiles) {
                mCompiler.processGlance(f.getAbsolutePath());
            }
            if (mGeneratedResources != null && mGeneratedResources.length() > 0) {
                String ns = mCompiler.getContext().getBarrelNamespace();
                String fileName = ((ns != null)? ns + mCompiler.getContext().getLabelSeparator(): "") + "Rez";
                mCompiler.processGlance(fileName, mGeneratedResources);
            }
            break;

        // The background pass compiles only the source files. Generated resources are never passed
        // to processBackground.
        case BACKGROUND:
            for (File f: mSourceFiles) {
                mCompiler.processBackground(f.getAbsolutePath());
            }
            break;

        // Any other pass type compiles nothing.
        default:
            break;
        }
    }

    /**
     * Add resources for the project from the jungle files.
     *
     * @param aQualifier
     *            The Jungle file that contains all potential matches.
     * @param aSupportedLanguages
     *            The list of resource languages that are supported.
     * @throws ResourceException
     *             Thrown if errors arise while parsing the resources.
     */
    public void addProjectResources(Qualifier aQualifier, List<String> aSupportedLanguages, List<String> aTranslateLangs)
            throws ResourceException {
        // Parse out the resources
        mDocumentParser.addJungleResources(aQualifier.getResourcePath(), aQualifier.getLanguageResourcesProperties(),
                aSupportedLanguages, aTranslateLangs);
    }

    /**
     * Convenience method to return a reference to the compiler object.
     *
     * @return The shared main compiler
     */
    public Compiler getCompiler()
    {
        return mCompiler;
    }

    /**
     * Convenience method to return a reference to the document parser object.
     *
     * @return The shared document parser
     */
    public DocumentParser getDocumentParser()
    {
        return mDocumentParser;
    }

}
