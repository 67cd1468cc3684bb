/*
 * Turns per-language string tables into StringResources for one device. The outer map goes from
 * language code to an id-to-text map. Every language is first checked for missing ids. Then only
 * the default language and the languages the device lists are kept; each kept language is checked
 * for empty texts and wrapped in its own resource.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.devices.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StringProcessor {

	private Device mDevice;

	public StringProcessor(Device aDevice) {
		mDevice = aDevice;
	}

	/**
	 * Checks for missing translations. Reports a warning for each missing entry.
	 */
	private void checkForMissingTranslations(Map<String, Map<String,String>> aStrings, DocumentParser aDocParser) {

		// Ids are gathered as a union in first-seen order, so an id found in any language is
		// expected in all of them; default {a,b} and fre {a} give a warning for b in fre.
		List<String> ids = new ArrayList<String>();

		for (Map.Entry<String, Map<String, String>> language : aStrings.entrySet()) {
			for (Map.Entry<String, String> pair : language.getValue().entrySet()) {
				if (!ids.contains(pair.getKey())) {
					ids.add(pair.getKey());
				}
			}
		}

		for (Map.Entry<String, Map<String, String>> language : aStrings.entrySet()) {
			String langCode = language.getKey();

			for (String id : ids) {

				if (!language.getValue().containsKey(id)) {
					String warning = "String ID '" + id + "' undefined for language " + ((langCode.equals(StringResource.DEFAULT_LANGUAGE_CODE) ? "DEFAULT" : langCode)) + "'.";
					aDocParser.warning(warning);

				}

			}
		}

	}

	public List<Resource> processStrings(Map<String, Map<String, String>> aStrings, DocumentParser aDocParser) {

		checkForMissingTranslations(aStrings, aDocParser);

		List<Resource> mResources = new ArrayList<Resource>();

		// Only the part before the first underscore is tested against the device languages, so
		// spa_MX is kept if spa is listed.
		for (Map.Entry<String, Map<String, String>> language : aStrings.entrySet()) {

			// The default language is always included; others only if the device supports them.
			if ((language.getKey() == StringResource.DEFAULT_LANGUAGE_CODE) || 
					(Utils.containsIgnoreCase(language.getKey().split("_")[0], mDevice.getLanguages()))) {

				// Check for empty strings.
				for (Map.Entry<String, String> string : language.getValue().entrySet()) {
					if (string.getValue().isEmpty()) {
						String langCode = language.getKey();
						if (langCode.equals(StringResource.DEFAULT_LANGUAGE_CODE))
							langCode = "DEFAULT"; // Rename it for the friendly warning message.
						String warning = "String ID '" + string.getKey() + "' has an empty " + "string for language '" + langCode + "'.";
						aDocParser.warning(warning);
					}
				}

				// The language code becomes the resource id.
				mResources.add(new StringResource(language.getKey(), language.getValue()));
			}
		}

		return mResources;
	}

}
