package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.types.WeakReferenceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Types the weak references a call makes or reads: Object.weak returns a weak reference to the
 * object's own type, and WeakReference.get returns the referenced type or null, as the object
 * may be gone.
 */
public class WeakReferenceFunctionMutator {
  public static final NamespaceId WEAK_METHOD = NamespaceId.parse("$.Toybox.Lang.Object.weak");
  public static final NamespaceId GET_METHOD = NamespaceId.parse("$.Toybox.Lang.WeakReference.get");

  /**
   * @param srcType The type of the object weak is called on
   * @param inFunc  The parsed function definition
   * @return a copy of the function returning a weak reference to srcType
   */
  public static Functiondef modifyWeakFunctiondef(Type srcType, Functiondef inFunc) {
    Functiondef result = new Functiondef(inFunc.getArguments(), new WeakReferenceType(NamespaceId.WEAKREFERENCE, srcType));
    result.setId(inFunc.getId());
    return result;
  }

  /**
   * @param namespace The namespace
   * @param srcType   The weak reference get is called on
   * @param inFunc    The parsed function definition
   * @return a copy of the function returning the referenced type or null
   */
  public static Functiondef modifyGetFunctiondef(Namespace namespace, WeakReferenceType srcType, Functiondef inFunc) {
    List<Type> types = new ArrayList<>(TypeUtils.getTypeList(srcType.getReferencedObjectType()));
    types.add(new NullType());
    Functiondef result = new Functiondef(inFunc.getArguments(), new PolyType(NamespaceId.UNKNOWN, types));
    result.setId(inFunc.getId());
    return result;
  }
}
