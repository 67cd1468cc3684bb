/*
 * Writes an AppManifestFile into a manifest DOM. writeManifestContent accepts only an
 * AppManifestFile and runs writeAppData first, because getBaseElement, which writeTrialModeConfig
 * uses, looks up the iq:application element that writeAppData adds. Barrels are written only for
 * manifest versions that support them.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppManifestWriter extends ManifestWriter {

    /**
     * @param manifestStream
     */
    public AppManifestWriter(OutputStream manifestStream) {
        super(manifestStream);
    }

    /**
     * Override the base method to write in the app manifest data.
     */
    @Override
    public void writeManifestContent(ManifestFile manifest, Document manifestDom) throws ParserConfigurationException,
            TransformerException, IOException, ManifestException {
        // Rejects any other ManifestFile subclass before the cast.
        if (!(manifest instanceof AppManifestFile)) {
            throw new ManifestException("Invalid manifest object");
        }
        AppManifestFile manifestFile = (AppManifestFile)manifest;

        writeAppData(manifestFile, manifestDom);
        writeProducts(manifestFile, manifestDom);
        writePermissions(manifestFile, manifestDom);
        writeLanguages(manifestFile, manifestDom);
        writeTrialModeConfig(manifestFile, manifestDom);
        // Manifest versions below the barrel minimum get no barrel section.
        if (manifest.getManifestVersion() >= ManifestFile.MIN_BARREL_MANIFEST_VERSION) {
            writeBarrels(manifestFile, manifestDom);
        }
    }


    /**
     * Add in the application meta data to the
     * DOM structure.
     * 
     * @param manifestDom
     */
    protected void writeAppData(AppManifestFile manifest, Document manifestDom) {
   
        // The application type, app name and id are used without null checks, so the type and name
        // must be set before writing.
        Element appElement = manifestDom.createElement("iq:application");
        appElement.setAttribute("id", manifest.getId());
        
        appElement.setAttribute("type", manifest.getApplicationType().getXmlAppType());
        appElement.setAttribute("name", manifest.getAppName().toResourceFileReference());
        
	appElement.setAttribute("entry", manifest.getEntryClass());
        // The launcher icon is optional and is left out when null.
        if (manifest.getLauncherIcon() != null)
            appElement.setAttribute("launcherIcon", manifest.getLauncherIcon().toResourceFileReference());
        
        // Written as "true" or "false" only when set; a null value omits the attribute.
        if (manifest.getAuthentication() != null) {
        	appElement.setAttribute(AppManifestFile.ATTR_AUTHENTICATION,
        			manifest.getAuthentication().toString());
        }

        // the minimum version is written as minApiLevel or minSdkVersion depending on which form the manifest uses
        ConnectIQVersion minSdkVersion = manifest.getMinSdkVersion(null);
        if (minSdkVersion != null) {
            if (manifest.getUseMinApiLevel()) {
                appElement.setAttribute("minApiLevel", minSdkVersion.toString());
            } else {
                appElement.setAttribute("minSdkVersion", minSdkVersion.toString());
            }
        } else {
            // no minimum version set, so neither attribute is written
            appElement.removeAttribute("minSdkVersion");
            appElement.removeAttribute("minApiLevel");
        }

        // The version attribute needs both a barrel-capable manifest version and a non-null
        // version.
        if (manifest.getManifestVersion() >= ManifestFile.MIN_BARREL_MANIFEST_VERSION && manifest.getVersion() != null) {
            appElement.setAttribute("version", manifest.getVersion().toString());
        }

        // The DOM must already contain an iq:manifest element; the first one receives the
        // application element.
        NodeList nodeList = manifestDom.getElementsByTagName("iq:manifest");
        Element baseElement = (Element) (nodeList.item(0));
        baseElement.appendChild(appElement);
    }

    /**
     * Adds in the app's trial mode configuration to the DOM structure
     * @param manifest
     * @param manifestDom
     */
    protected void writeTrialModeConfig(AppManifestFile manifest, Document manifestDom) {
        // A null configuration writes no iq:trialMode. The enable flag is written as "true" or
        // "false", which AppManifestReader reads back with Boolean.parseBoolean.
        if (manifest.getAppTrialConfiguration() != null) {
            Element trialModeElement = manifestDom.createElement("iq:trialMode");
            trialModeElement.setAttribute("enable", String.valueOf(manifest.getAppTrialConfiguration().isEnabled()));
            Element urlElement = manifestDom.createElement("iq:unlockURL");
            urlElement.setTextContent(manifest.getAppTrialConfiguration().getUnlockUrl());
            trialModeElement.appendChild(urlElement);

            getBaseElement(manifestDom).appendChild(trialModeElement);
        }
    }

    @Override
    protected Element getBaseElement(Document manifestDom) {
        // Returns the first iq:application, or null if writeAppData has not run yet.
        return (Element) manifestDom.getElementsByTagName("iq:application").item(0);
    }
}
