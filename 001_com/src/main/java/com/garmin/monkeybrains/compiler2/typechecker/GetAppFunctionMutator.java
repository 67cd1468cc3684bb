package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.List;

/**
 * Narrows the return type of Toybox.Application.getApp to the application's own class.
 */
public class GetAppFunctionMutator {
  public static final NamespaceId GET_APP = NamespaceId.parse("$.Toybox.Application.getApp");
  public static final NamespaceId APP_BASE = NamespaceId.parse("$.Toybox.Application.AppBase");

  /** 
    * On getApp we attempt to replace the return type if only one entrypoint
    * is present.
    *
    * @param namespace is the namespace to get our Classdef from
    * @param entryPoints is the list of entry points
    * @param inFunc The parsed function definition
    * @return Will be the original function. 
    */
  public static Functiondef modifyFunctiondef(Namespace namespace, List<NamespaceId> entryPoints,
                                              Functiondef inFunc) {
    // result is the same object as inFunc, so setReturnType changes the caller's function in
    // place.
    Functiondef result = inFunc;

    // With zero or several entry points the return type is left as declared.
    if (entryPoints.size() != 1) {
      // Only a single entry point gives getApp a definite return type
      return result;
    }

    for (NamespaceId id:entryPoints) {
      if (id == NamespaceId.UNKNOWN) {
        continue;
      }

      Type type = namespace.find(id);
      Type appBase = namespace.find(APP_BASE);
      if (type instanceof Classdef && appBase instanceof Classdef) {
        // The return type changes only on a definite YES. MAYBE or NO leaves it unchanged.
        if (appBase.instanceOf(namespace, type) == Type.QuantumResult.YES) {
          result.setReturnType(type);
          break;
        }
      }
    }

    return result;
  }
}
