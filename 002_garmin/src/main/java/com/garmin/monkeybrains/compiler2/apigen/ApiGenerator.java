/*
 * Builds a ProjectIrWriter from the global namespace, the excluded annotations and the included
 * APIs, and always passes true as the writer's fourth constructor argument.
 */
package com.garmin.monkeybrains.compiler2.apigen;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.project.ProjectIrWriter;

import java.util.List;
import java.util.Set;

public class ApiGenerator extends ProjectIrWriter {
    public ApiGenerator(Namespace globalNamespace, List<String> excludedAnnotations, Set<String> includedApis) {
    	super(globalNamespace, excludedAnnotations, includedApis, true);
    }
}
