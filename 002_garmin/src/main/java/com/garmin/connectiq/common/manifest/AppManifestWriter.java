/*
 * Turns an AppManifestFile into XML elements inside a DOM that already holds an iq:manifest root.
 * writeManifestContent rejects other manifest kinds, then calls the section writers in a fixed
 * order. It writes barrels last, and only for manifest versions at or above the barrel minimum.
 * writeAppData must run first, because it appends the iq:application element that getBaseElement
 * looks up, and writeTrialModeConfig and writeActivityFilter attach their elements under it.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a non-barrel Connect IQ app manifest file
 */
public class AppManifestWriter extends ManifestWriter {
    public AppManifestWriter(OutputStream manifestStream) {
        super(manifestStream);
    }

    @Override
    public void writeManifestContent(ManifestFile manifest, Document manifestDom) throws ParserConfigurationException, TransformerException, IOException, ManifestException {

        // Only AppManifestFile carries the application fields read below; any other ManifestFile
        // subtype, or null, fails instanceof and becomes a ManifestException.
        if(!(manifest instanceof AppManifestFile)) {
            throw new ManifestException("Invalid manifest object");
        }
        AppManifestFile manifestFile = (AppManifestFile)manifest;

        // Order matters: the later writers that attach under iq:application find it by tag name,
        // so it must exist before they run.
        writeAppData(manifestFile, manifestDom);
        writeProducts(manifestFile, manifestDom);
        writePermissions(manifestFile, manifestDom);
        writeLanguages(manifestFile, manifestDom);
        writeTrialModeConfig(manifestFile, manifestDom);
        writeActivityFilter(manifestFile, manifestDom);

        if (manifest.getManifestVersion() >= ManifestFile.MIN_BARREL_MANIFEST_VERSION) {
            writeBarrels(manifestFile, manifestDom);
        }
    }

    /**
     * Add the application data to the document
     *
     * @param manifest
     * @param manifestDom
     */
    protected void writeAppData(AppManifestFile manifest, Document manifestDom) {

        // The element is filled in, then appended under the first iq:manifest element; if the DOM
        // has no iq:manifest, item(0) is null and the append throws.
        Element appElement = manifestDom.createElement("iq:application");
        appElement.setAttribute("id", manifest.getId());
        appElement.setAttribute("type", manifest.getApplicationType().getXmlAppType());
        appElement.setAttribute("name", manifest.getAppName().toResourceFileReference());
        appElement.setAttribute("entry", manifest.getEntryClass());

        if (manifest.getLauncherIcon() != null) {
            appElement.setAttribute("launcherIcon", manifest.getLauncherIcon().toResourceFileReference());
        }

        if (manifest.getAuthentication() != null) {
            appElement.setAttribute("supportsPostInstallAuthentication", manifest.getAuthentication().toString());
        }

        ConnectIQVersion minSdkVersion = manifest.getMinSdkVersion(null);

        // At most one of minApiLevel and minSdkVersion is written, chosen by getUseMinApiLevel,
        // carrying the same version text; a null version writes neither.
        if (minSdkVersion != null) {
            if (manifest.getUseMinApiLevel()) {
                appElement.setAttribute("minApiLevel", minSdkVersion.toString());
            } else {
                appElement.setAttribute("minSdkVersion", minSdkVersion.toString());
            }
        } else {
            appElement.removeAttribute("minSdkVersion");
            appElement.removeAttribute("minApiLevel");
        }

        // The version attribute is emitted only for manifests at or above the barrel manifest
        // version and only when a version is set.
        if (manifest.getManifestVersion() >= ManifestFile.MIN_BARREL_MANIFEST_VERSION) {
            if (manifest.getVersion() != null) {
                appElement.setAttribute("version", manifest.getVersion().toString());
            }
        }

        ((Element)manifestDom.getElementsByTagName("iq:manifest").item(0)).appendChild(appElement);
    }

    /**
     * Add the trial configuration to the document
     *
     * @param manifest
     * @param manifestDom
     */
    protected void writeTrialModeConfig(AppManifestFile manifest, Document manifestDom) {
        if (manifest.getAppTrialConfiguration() != null) {

            Element trialModeElement = manifestDom.createElement("iq:trialMode");
            // String.valueOf writes the flag as "true" or "false".
            trialModeElement.setAttribute("enable", String.valueOf(manifest.getAppTrialConfiguration().isEnabled()));

            Element urlElement = manifestDom.createElement("iq:unlockURL");
            urlElement.setTextContent(manifest.getAppTrialConfiguration().getUnlockUrl());

            trialModeElement.appendChild(urlElement);

            getBaseElement(manifestDom).appendChild(trialModeElement);
        }
    }

    /**
     * Add the activity filter config
     *
     * @param manifest
     * @param manifestDom
     */
    protected void writeActivityFilter(AppManifestFile manifest, Document manifestDom) {
        List<Activity> activities = manifest.getActivities();
        if (activities != null) {
            // Write the activities in sorted order
            List<Activity> sortedActivities = new ArrayList<>(activities);
            // Sorting a copy leaves the manifest's own list in its order, while the XML follows
            // Activity's natural ordering, so the same set of activities always produces the same
            // output.
            Collections.sort(sortedActivities);

            Element activityFilterElement = manifestDom.createElement("iq:activityFilter");

            for (Activity activity : sortedActivities) {
                Element activityElement = manifestDom.createElement("iq:activity");
                activityElement.setAttribute("sport", activity.getSport());

                String subSport = activity.getSubSport();
                // A null sub-sport leaves the subsport attribute off entirely.
                if (subSport != null) {
                    activityElement.setAttribute("subsport", subSport);
                }

                activityFilterElement.appendChild(activityElement);
            }

            // An empty activity list still writes an empty iq:activityFilter; only a null list
            // writes nothing.
            getBaseElement(manifestDom).appendChild(activityFilterElement);
        }
    }

    @Override
    protected Element getBaseElement(Document manifestDom) {
        // Returns the first iq:application element, or null before writeAppData has run, in which
        // case callers appending to it throw a NullPointerException.
        return (Element) manifestDom.getElementsByTagName("iq:application").item(0);
    }
}
