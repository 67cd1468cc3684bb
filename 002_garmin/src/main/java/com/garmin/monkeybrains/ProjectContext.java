package com.garmin.monkeybrains;

import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.monkeybrains.compiler.Compiler;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;

import java.io.IOException;

/**
 * Internal project context class
 *
 */
public class ProjectContext
{

    /**
     * Project instance
     */
    private final Project mProject;

    /**
     * The manifest file
     */
    private final ManifestFile mManifestFile;

    /**
     * The jungle manager
     */
    private final JungleManager mJungleManager;

    /**
     * Target evaluated from jungles
     */
    private Qualifier mEvaluatedTarget;

    /**
     * Construct a new ProjectContext as the internal representation acting as the project container for portions such as
     * compiler information and the parsed input file.
     *
     * @param aProject Holding everything in to contain for this project
     * @param aManifestFile The manifest file
     * @param aJungleManager The jungle manager that handles the processing of the jungle files
     */
    public ProjectContext(Project aProject, ManifestFile aManifestFile, JungleManager aJungleManager)
    {
        mJungleManager = aJungleManager;
        mManifestFile = aManifestFile;
        mProject = aProject;
        // Stays null until evaluateJungleFiles runs, so getEvaluatedTarget returns null before
        // then.
        mEvaluatedTarget = null;
    }

    /**
     * Get the current target
     *
     * @return The target Qualifier that contains all the properties for this project
     */
    public Qualifier getEvaluatedTarget()
    {
        return mEvaluatedTarget;
    }

    public void evaluateJungleFiles(String aTargetPartNumber) throws IOException
    {
        // Jungles are processed before the device is evaluated. If either call throws, the
        // previously evaluated target is kept.
        mJungleManager.processJungles();
        mEvaluatedTarget = mJungleManager.evaluateDevice(aTargetPartNumber);
    }

    /**
     * Returns false only when background scopes exist but the background permission is not set.
     * With no background scopes it is always valid.
     */
    public boolean isBackgroundValid()
    {
        Compiler compiler = mProject.getCompiler();
        if (!compiler.getContext().getBackgroundScopes().isEmpty()) {
            if (!compiler.isBackgroundPermissionSet()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convenience method to return the current project to the caller.
     *
     * @return This contexts current project container
     */
    public Project getProject()
    {
        return mProject;
    }

    /**
     * Returns the manifest file contained in this context.
     *
     * @return The manifest file contained in this context
     */
    public ManifestFile getManifestFile()
    {
        return mManifestFile;
    }

    /**
     * Convenience method to return the jungle manager.
     *
     * @return This contexts jungle manager
     */
    public JungleManager getJungleManager()
    {
        return mJungleManager;
    }
}
