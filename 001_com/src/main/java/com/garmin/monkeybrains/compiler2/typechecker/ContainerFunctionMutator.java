/*
 * Rewrites a generic Toybox Array or Dictionary method definition so that its argument and return
 * types follow the key and value types of one concrete CollectionType. modifyFunctiondefs matches
 * the incoming function's ID against fixed method IDs and builds a fresh Functiondef for each
 * recognised one. Any other ID, including ARRAY_SIZE, which has no branch, gets back the same
 * input object. In every case the original ID is written onto the returned definition before it is
 * returned.
 */
package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.VoidType;

import java.util.ArrayList;
import java.util.List;

public class ContainerFunctionMutator {

    /**
     * Each ID is matched with equals against the incoming function's ID, so a parsed form that
     * differs from the ID the definition carries would leave that method unspecialised.
     */
    public static final NamespaceId ARRAY_ADD = NamespaceId.parse("$.Toybox.Lang.Array.add");
    public static final NamespaceId ARRAY_ADD_ALL = NamespaceId.parse("$.Toybox.Lang.Array.addAll");
    public static final NamespaceId ARRAY_INDEX_OF = NamespaceId.parse("$.Toybox.Lang.Array.indexOf");
    public static final NamespaceId ARRAY_REMOVE = NamespaceId.parse("$.Toybox.Lang.Array.remove");
    public static final NamespaceId ARRAY_REMOVE_ALL = NamespaceId.parse("$.Toybox.Lang.Array.removeAll");
    public static final NamespaceId ARRAY_REVERSE = NamespaceId.parse("$.Toybox.Lang.Array.reverse");
    public static final NamespaceId ARRAY_SIZE = NamespaceId.parse("$.Toybox.Lang.Array.size");
    public static final NamespaceId ARRAY_SLICE = NamespaceId.parse("$.Toybox.Lang.Array.slice");

    private static final NamespaceId DICTIONARY_GET = NamespaceId.parse("$.Toybox.Lang.Dictionary.get");
    private static final NamespaceId DICTIONARY_HAS_KEY = NamespaceId.parse("$.Toybox.Lang.Dictionary.hasKey");
    private static final NamespaceId DICTIONARY_KEYS = NamespaceId.parse("$.Toybox.Lang.Dictionary.keys");
    private static final NamespaceId DICTIONARY_PUT = NamespaceId.parse("$.Toybox.Lang.Dictionary.put");
    private static final NamespaceId DICTIONARY_REMOVE = NamespaceId.parse("$.Toybox.Lang.Dictionary.remove");
    private static final NamespaceId DICTIONARY_VALUES = NamespaceId.parse("$.Toybox.Lang.Dictionary.values");

    /**
     * inFunc must have a non-null ID, because id.equals is called on it before any branch.
     * Example: for an Array whose value type is Number, add becomes a function taking x as Number
     * and returning the collection type itself.
     */
    static Functiondef modifyFunctiondefs(CollectionType collectionType, Functiondef inFunc) {
        NamespaceId id = inFunc.getId();
        List<NameTypePair> args = new ArrayList<>();
        // Starting from the input means an unmatched ID falls through with its original arguments
        // and return type.
        Functiondef result = inFunc;
        if (id.equals(ARRAY_ADD)) {
            args.add(new NameTypePair("x", collectionType.getValueType()));
            result = new Functiondef(args, collectionType);
        } else if (id.equals(ARRAY_ADD_ALL)) {
            args.add(new NameTypePair("x", collectionType));
            result = new Functiondef(args, collectionType);
        } else if (id.equals(ARRAY_INDEX_OF)) {
            args.add(new NameTypePair("x", collectionType.getValueType()));
            result = new Functiondef(args, new ObjectInstance(NamespaceId.NUMBER));
        } else if (id.equals(ARRAY_REMOVE)) {
            args.add(new NameTypePair("x", collectionType.getValueType()));
            result = new Functiondef(args, new ObjectInstance(NamespaceId.BOOLEAN));
        } else if (id.equals(ARRAY_REMOVE_ALL)) {
            args.add(new NameTypePair("x", collectionType.getValueType()));
            result = new Functiondef(args, new ObjectInstance(NamespaceId.BOOLEAN));
        } else if (id.equals(ARRAY_REVERSE)) {
            // reverse takes no arguments, so args stays empty and only the return type is
            // specialised.
            result = new Functiondef(args, collectionType);
        } else if (id.equals(ARRAY_SLICE)) {
            // slice keeps the original argument list, because its arguments are indexes rather
            // than elements; only the return type follows the collection.
            result = new Functiondef(inFunc.getArguments(), collectionType);

        } else if (id.equals(DICTIONARY_GET)) {
            args.add(new NameTypePair("x", collectionType.getKeyType()));
            List<Type> types = new ArrayList<>();
            types.add(collectionType.getValueType());
            types.add(new NullType());
            // The key may be absent at run time, so the result is the value type or Null. An
            // UNKNOWN ID makes WriterUtils print this as its members joined by " or " rather than
            // as a single named type.
            result = new Functiondef(args, new PolyType(NamespaceId.UNKNOWN, types));

        } else if (id.equals(DICTIONARY_HAS_KEY)) {
            args.add(new NameTypePair("x", collectionType.getKeyType()));
            result = new Functiondef(args, new ObjectInstance(NamespaceId.BOOLEAN));

        } else if (id.equals(DICTIONARY_KEYS)) {
            // The result is a new CollectionType built from the dictionary's key type, so code
            // using the returned keys sees that type.
            result = new Functiondef(args, new CollectionType(collectionType.getKeyType()));

        } else if (id.equals(DICTIONARY_PUT)) {
            args.add(new NameTypePair("key", collectionType.getKeyType()));
            args.add(new NameTypePair("value", collectionType.getValueType()));
            result = new Functiondef(args, new VoidType());

        } else if (id.equals(DICTIONARY_REMOVE)) {
            args.add(new NameTypePair("x", collectionType.getKeyType()));
            result = new Functiondef(args, new VoidType());

        } else if (id.equals(DICTIONARY_VALUES)) {
            result = new Functiondef(args, new CollectionType(collectionType.getValueType()));
        }

        // Set the ID of the function
        result.setId(id);
        return result;
    }
}
