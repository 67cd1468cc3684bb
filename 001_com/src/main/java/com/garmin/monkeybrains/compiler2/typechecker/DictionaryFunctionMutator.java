package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds specialized Dictionary function definitions whose return type follows the value type
 * stored for a specific key of a {@link DictionaryType}.
 *
 */
public class DictionaryFunctionMutator {

    public static final NamespaceId DICTIONARY_GET = NamespaceId.parse("$.Toybox.Lang.Dictionary.get");
    public static final NamespaceId DICTIONARY_PUT = NamespaceId.parse("$.Toybox.Lang.Dictionary.put");

    /**
     * Dictionary.get is given the return type stored for this one key, and its arguments are left
     * unchanged.
     */
    static Functiondef modifyGetFunctiondef(DictionaryType dictionaryType, Functiondef inFunc, PrimitiveValue key) {
        Type valueType = dictionaryType.getTypeFor(key);

        // Set the return type of Dictionary.get() to be the value for the specific key.  Note that
        // if the dictionary doesn't currently have this key, null could be returned, so set the
        // return type to be the value type or null.
        List<Type> types = new ArrayList<>();
        // An unknown key gives a null valueType, so the return type is a PolyType holding only
        // Null.
        if (valueType != null) {
            types.add(valueType);
        }
        types.add(new NullType());

        Functiondef result = new Functiondef(inFunc.getArguments(), new PolyType(NamespaceId.UNKNOWN, types));

        // Copy the original ID to the new function def
        result.setId(inFunc.getId());

        return result;
    }
}
