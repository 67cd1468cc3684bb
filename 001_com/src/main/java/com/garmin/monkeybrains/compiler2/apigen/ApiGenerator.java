/*
 * Builds a ProjectIrWriter over the given namespace and exclusion annotation list, always passing
 * true as the writer's third constructor flag.
 */
package com.garmin.monkeybrains.compiler2.apigen;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.project.ProjectIrWriter;

import java.util.List;

public class ApiGenerator extends ProjectIrWriter
{
    public ApiGenerator(Namespace namespace, List<String> exclusionAnnotations) {
        super(namespace, exclusionAnnotations, true);
    }
}
