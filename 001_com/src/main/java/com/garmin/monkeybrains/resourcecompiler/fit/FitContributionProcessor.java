package com.garmin.monkeybrains.resourcecompiler.fit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.resourcecompiler.StringReference;
import com.garmin.monkeybrains.resourcecompiler.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class handles the processing of the FitContributions to produce the final results.
 *
 */
public class FitContributionProcessor {

    /**
     * Converts the given contributions into its JSON form.
     *
     * @param contributions The contributions to turn into JSON
     * @param stringsMap The languages strings map already used to generate the string tables
     * @param warnStrings The list to append warnings to, if needed
     * @return The generated JSON object node, or null if there are no contributions
     */
    public static ObjectNode convertFitContributionsToJson(List<FitContribution> contributions,
            Map<String, Map<String, String>> stringsMap, List<Warning> warnStrings) {
        // Ensure something was defined
        if (contributions == null || contributions.isEmpty()) {
            // Callers must treat null as "no fit data".
            return null;
        }
        // Build the JSON data object
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode fitJson = mapper.createObjectNode();

        // Start by adding all of the contributions
        ArrayNode contributionsNode = mapper.createArrayNode();
        // Retain a list of all the required strings from this fit contribution
        List<StringReference> usedFitStrings = new ArrayList<>();
        // The array keeps the contributions in input order.
        for (FitContribution contrib : contributions) {
            contributionsNode.add(contrib.toJson(mapper));

            // Process the strings
            for (StringReference fitKey : contrib.getStringKeys()) {
                // Duplicates are removed by equals, and the first occurrence keeps its place. The
                // contains check makes this quadratic in the number of strings, which only matters
                // for very many fields.
                if (!usedFitStrings.contains(fitKey)) {
                    usedFitStrings.add(fitKey);
                }
            }
        }

        // Build the string table
        ObjectNode stringsNode = Utils.buildStringTable(usedFitStrings, stringsMap, warnStrings);

        // Add both the contributions and the strings
        fitJson.set("datafields", contributionsNode);
        // "datafields" holds the field objects, and "strings" holds the table built from the
        // referenced string IDs.
        fitJson.set("strings", stringsNode);

        return fitJson;
    }
}
