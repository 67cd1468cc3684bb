package com.garmin.monkeybrains.compiler2.project;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.CallbackType;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.TupleType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.WeakReferenceType;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that format classes, functions, variables and types as Monkey C signature strings,
 * optionally with Markdown links around IDs.
 *
 */
public class WriterUtils {

    /**
     * String format to create a Markdown link where the link is a class, function, or type ID
     */
    public static final String MARKDOWN_LINK_ID = "{%s}";

    /**
     * For writing types, either add Markdown links or not
     */
    public enum Format {
        /**
         * MIR and MARKDOWN_NO_LINKS differ only by name here; both print plain names, because
         * addLinks() is true for MARKDOWN_LINKS alone.
         */
        MARKDOWN_LINKS,
        MARKDOWN_NO_LINKS,
        MIR;

        public boolean addLinks() {
            return this == MARKDOWN_LINKS;
        }
    }

    /**
     * A superclass of OBJECT is left out. Without links the class name is cut to its last module,
     * but the superclass keeps its full ID, as getId is used rather than getName.
     */
    public static String getClassSignature(Classdef classdef, Format format) {
        NamespaceId superClass = classdef.getSuperClass();
        if (superClass.equals(NamespaceId.OBJECT)) {
            return String.format("class %s", getName(classdef.getId(), format));
        } else {
            return String.format("class %s extends %s", getName(classdef.getId(), format),
                    getId(superClass, format));
        }
    }

    /**
     * Visibility and static appear only for class members, each with a trailing space so the parts
     * join without gaps. Untyped (Any) arguments and return types get no " as" clause.
     */
    public static String getFunctionSignature(Functiondef functiondef, boolean isClassMember, Format format) {

        // See if we have access level or is static
        String visibility = "";
        String isStatic = "";
        if (isClassMember) {
            visibility = String.format("%s ", functiondef.getVisibility().toString());
            isStatic = functiondef.isStatic() ? String.format("%s ", "static") : "";
        }

        // Arguments
        boolean first = true;
        StringBuilder argBuilder = new StringBuilder();
        for (NameTypePair arg : functiondef.getArguments()) {
            String argString = getArgumentString(arg, format);
            if (first) {
                first = false;
            } else {
                argBuilder.append(", ");
            }
            argBuilder.append(argString);
        }

        // Return type
        String returnType = "";
        if (!(functiondef.getReturnType() instanceof Any)) {
            returnType = String.format(" as %s", getTypeName(functiondef.getReturnType(), format));
        }

        // Function name. If the function does not have an ID, it is likely a method defined within an
        // interface, so get the symbol from the function definition.
        String funcName;
        NamespaceId funcId = functiondef.getId();
        // The null check must come first, since getName would dereference a missing ID. Interface
        // functions print their bare symbol even when they have an ID.
        if (funcId == null || functiondef.isInterfaceFunc()) {
            funcName = functiondef.getSymbol();
        } else {
            funcName = getName(functiondef.getId(), format);
        }

        // Format the signature
        return String.format("%s%sfunction %s(%s)%s", visibility, isStatic, funcName, argBuilder.toString(),
                returnType);
    }

    /**
     * @param arg The argument
     * @return The argument in Monkey C signature form
     */
    public static String getArgumentString(NameTypePair arg, Format format) {
        String name = arg.getName();
        String type = "";
        if (!(arg.getType() instanceof Any)) {
            type = String.format(" as %s", getTypeName(arg.getType(), format));
        }
        // Gives "x as Number" for a typed argument and just "x" when the type is Any.
        return String.format("%s%s", name, type);
    }

    /**
     * @param var The variable
     * @return A string Monkey C signature form of the variable
     */
    public static String getVariableSignature(Variabledef var, boolean isClassMember, Format format) {

        // See if we have access level or is static
        String visibility = "";
        String isStatic = "";
        if (isClassMember) {
            visibility = String.format("%s ", var.getVisibility().toString());
            isStatic = var.isStatic() ? String.format("%s ", "static") : "";
        }

        String varDef = String.format("%s ", var.isConstVal() ? "const" : "var");

        // Type
        String varType = "";
        if (!(var.getType() instanceof Any)) {
            varType = String.format(" as %s", getTypeName(var.getType(), format));
        }

        String varName;
        // An interface member name takes precedence over the ID, so such variables never get a
        // Markdown link.
        if (var.getInterfaceName() != null) {
            varName = var.getInterfaceName();
        } else {
            varName = getName(var.getId(), format);
        }
        // Format the signature
        return String.format("%s%s%s%s%s", visibility, isStatic, varDef, varName, varType);
    }

    /**
     * @param type The {@link Type} for which to get the name.
     * @param format Type format specification.
     * @return The Monkey C name of the type.
     */
    public static String getTypeName(Type type, Format format) {
        return getTypeName(type, format, false);
    }

    /**
     * @param type The {@link Type} for which to get the name.
     * @param format Type format specification.
     * @param isTypedef Whether the type is a typedef.
     * @return The Monkey C name of the type.
     */
    public static String getTypeName(Type type, Format format, boolean isTypedef) {
        // Structured types are spelled out from their parts and never go through toString below.
        // Each branch passes a null parent, so no circularity check is made at the top level.
        if (type instanceof CallbackType) {
            return getCallbackName((CallbackType)type, format);
        } else if (type instanceof CollectionType) {
            return getCollectionName((CollectionType)type, null, format);
        } else if (type instanceof DictionaryType) {
            return getDictionaryName((DictionaryType)type, null, format);
        } else if (type instanceof InterfaceType) {
            return getInterfaceName((InterfaceType)type, format);
        } else if (type instanceof PolyType) {
            return getPolyTypeName((PolyType)type, format, isTypedef);
        } else if (type instanceof WeakReferenceType) {
            return getWeakReferenceName((WeakReferenceType) type, format);
        } else if (type instanceof TupleType) {
            return getTupleTypeName((TupleType)type, format);
        }

        String typeString = type.toString();

        // If the string is just the id, then we have to make the id into a markdown link
        if (format.addLinks() && typeString.equals(type.getId().toString())) {

            if (type instanceof Valuedef) {
                // Use the Markdown link that matches where this type was defined
                Valuedef typeValue = (Valuedef)type;
                // A Valuedef that knows where it was defined gets an HTML anchor to that place.
                // The brace form is the fallback.
                String markdownLink = typeValue.getMarkdownLink();
                if (markdownLink != null) {
                    return String.format("<a href='%s'>%s</a>", markdownLink, typeString);
                }
            }

            // Just use the ID as a markdown link
            return String.format(MARKDOWN_LINK_ID, typeString);

        } else {

            // Return the string
            return typeString;
        }
    }

    public static String getMarkdownId(NamespaceId id) {
        return String.format(MARKDOWN_LINK_ID, id);
    }

    private static String getId(NamespaceId id, Format format) {
        if (format.addLinks()) {
            return getMarkdownId(id);
        } else {
            return id.toString();
        }
    }

    /**
     * Gets the last module in a NamespaceId for non MARKDOWN_LINKS format, else returns the markdown ID
     */
    private static String getName(NamespaceId id, Format format) {
        if (format.addLinks()) {
            return getMarkdownId(id);
        } else {
            return id.getLastModule();
        }
    }

    /**
     * Get the typename of a {@link DictionaryType} with markdown links around IDs.
     *
     * @param type The {@link DictionaryType} of interest
     * @param parent Parent to check for circularity purposes, null if not checking for circularity
     * @param format Type format specification
     * @return The typename represented as a string.
     */
    private static String getDictionaryName(DictionaryType type, PolyType parent, Format format) {
        // Gives "{k1 as T1, k2 as T2}". Keys print through PrimitiveValue.toString in key set
        // order, and an empty key set gives "{}".
        StringBuilder base = new StringBuilder();
        base.append('{');

        // Build the key and value string
        boolean first = true;
        Set<PrimitiveValue> keys = type.getKeySet();
        for (PrimitiveValue key : keys) {
            // Separate by commas
            if (first) {
                first = false;
            } else {
                base.append(", ");
            }

            // Append keys and values
            base.append(key.toString());
            base.append(" as ");
            Type keyType = type.getTypeFor(key);
            String keyString = null;

            // Keep track of circularity
            if (parent != null && keyType instanceof PolyType) {
                // Check for circularity now that we know the parent of the PolyType
                List<Type> poly = Arrays.asList(parent, keyType);
                if (PolyType.isCircular(new PolyType(null, poly))) {
                    keyString = circularTypeToString((PolyType) keyType, format);
                }
            }

            // If we didn't get a string for the key type yet, get the type name
            if (keyString == null) {
                keyString = getTypeName(keyType, format);
            }

            // Append the key value type string
            base.append(keyString);
        }

        base.append('}');
        return base.toString();
    }

    /**
     * Get the typename of a {@link PolyType} with markdown links around IDs.
     *
     * @param polyType The {@link PolyType} of interest
     * @param format Type format specification
     * @param isTypedef Whether the type is a typedef.
     * @return The typename represented as a string.
     */
    private static String getPolyTypeName(PolyType polyType, Format format, boolean isTypedef) {
        NamespaceId polyTypeId = polyType.getId();
        // A named PolyType prints as its ID unless a typedef body is being written, which must
        // show the members. The check compares by identity with NamespaceId.UNKNOWN.
        if (!isTypedef && polyTypeId != NamespaceId.UNKNOWN) {
            return getId(polyTypeId, format);
        } else {
            // Loop through the types in the polytype. If the type has an ID, then print it as a
            // markdown link, otherwise recursively print the subtypes.
            List<Type> types = new ArrayList<>(polyType.getOrderedTypes());
            // LinkedHashSet drops repeated names but keeps first-seen order, so "Number or (String
            // or Number)" prints as "Number or String".
            Set<String> typeNames = new LinkedHashSet<>();
            while (!types.isEmpty()) {
                Type type = types.remove(0);

                // Recurse through also checking for circularity
                if (type instanceof PolyType) {
                    NamespaceId id = type.getId();
                    if (id != NamespaceId.UNKNOWN) {
                        typeNames.add(getId(id, format));
                    } else {
                        types.addAll(((PolyType) type).getOrderedTypes());
                    }
                } else if (type instanceof CollectionType) {
                    // Collections and dictionaries get this PolyType as parent so their element
                    // types can be checked for circularity against it.
                    typeNames.add(getCollectionName((CollectionType)type, polyType, format));
                } else if (type instanceof DictionaryType) {
                    typeNames.add(getDictionaryName((DictionaryType) type, polyType, format));
                } else {
                    typeNames.add(getTypeName(type, format));
                }
            }

            // An empty PolyType yields an empty string.
            return String.join(" or ", typeNames);
        }
    }

    /**
     * @param collectionType The {@link CollectionType} of interest
     * @param parent Parent to check for circularity purposes, null if not checking for circularity
     * @param format Type format specification
     * @return The name of the collection
     */
    private static String getCollectionName(CollectionType collectionType, PolyType parent, Format format) {
        NamespaceId id = collectionType.getId();
        String collectionId = getId(id, format);

        // If the collection has a specified value type, indicate it in the typename
        if (id.equals(collectionType.getCollectionTypeId())) {

            // Get the value type string
            Type valueType = collectionType.getValueType();
            String value = null;
            // Keep track of circularity
            if (parent != null && valueType instanceof PolyType) {
                // Check for circularity now that we know the parent of the PolyType
                List<Type> poly = Arrays.asList(parent, valueType);
                if (PolyType.isCircular(new PolyType(null, poly))) {
                    value = circularTypeToString((PolyType) valueType, format);
                }
            }
            if (value == null) {
                value = getTypeName(valueType, format);
            }

            // If the collection is an array, it will only have a value.
            if (collectionType.isArray()) {

                // Arrays print as "Id<V>" and dictionaries as "Id<K,V>", with no space after the
                // comma.
                return String.format("%s<%s>", collectionId, value);

            // If the collection is a dictionary, it will have a key and value.
            } else {

                // Get the key type string
                Type keyType = collectionType.getKeyType();
                String key = null;
                // Keep track of circularity
                if (parent != null && keyType instanceof PolyType) {
                    // Check for circularity now that we know the parent of the PolyType
                    List<Type> poly = Arrays.asList(parent, keyType);
                    if (PolyType.isCircular(new PolyType(null, poly))) {
                        key = circularTypeToString((PolyType) keyType, format);
                    }
                }
                if (key == null) {
                    key = getTypeName(keyType, format);
                }

                return String.format("%s<%s,%s>", collectionId, key, value);
            }

        }
        return collectionId;
    }

    /**
     * @param polyType The PolyType
     * @param format The format
     * @return A string representation for a PolyType that is recursive
     */
    private static String circularTypeToString(PolyType polyType, Format format) {
        NamespaceId id = polyType.getId();
        // A named circular type prints its raw ID with no Markdown link, whatever the format.
        if (id == NamespaceId.UNKNOWN) {
            return getTypeName(polyType, format);
        } else {
            return id.toString();
        }
    }

    /**
     * Get a string name for a {@link CallbackType}.
     *
     * @param callbackType The {@link CallbackType} of interest
     * @param format The format
     * @return The name of the callback type represented as a string.
     */
    private static String getCallbackName(CallbackType callbackType, Format format) {
        // Prints "(callback(a as T) as R)". Unlike argument strings, " as " is always written
        // here, even for Any.
        StringBuilder base = new StringBuilder("(");
        if (!format.addLinks()) {
            base.append("callback");
        } else {
            base.append(String.format(MARKDOWN_LINK_ID, "$.Toybox.Lang.Method"));
        }

        // Add arguments
        base.append("(");
        boolean first = true;
        for (NameTypePair arg : callbackType.getArguments()) {
            if (first) {
                first = false;
            } else {
                base.append(", ");
            }
            base.append(arg.getName());
            base.append(" as ");
            base.append(getTypeName(arg.getType(), format));
        }
        base.append(") as ");
        base.append(getTypeName(callbackType.getReturnType(), format));
        base.append(")");
        return base.toString();
    }


    /**
     * Get a string name for an {@link InterfaceType}
     * @param interfaceType The {@link InterfaceType} of interest
     * @param format The format
     * @return The name of the interface represented as a string
     */
    private static String getInterfaceName(InterfaceType interfaceType, Format format) {
        // Members print in the map's iteration order. Each one ends in "; ", so one variable gives
        // "interface { var x as Number; }" and no members give "interface { }".
        StringBuilder content = new StringBuilder();

        Map<String, Valuedef> members = interfaceType.getMembers();
        for (String name : members.keySet()) {
            Valuedef value = members.get(name);
            if (value instanceof Variabledef) {
                Variabledef var = (Variabledef)value;
                String type = "";
                Type varType = var.getType();
                if (!(varType instanceof Any)) {
                    type = " as " + getTypeName(varType, format);
                }
                content.append(String.format("var %s%s; ", name, type));
            } else if (value instanceof Functiondef) {
                Functiondef func = (Functiondef)value;
                boolean first = true;
                StringBuilder args = new StringBuilder();
                for (NameTypePair arg : func.getArguments()) {
                    if (first) {
                        first = false;
                    } else {
                        // Interface function arguments are joined by "," with no space, unlike
                        // function signatures.
                        args.append(',');
                    }

                    String type = "";
                    Type argType = arg.getType();
                    if (!(argType instanceof Any)) {
                        type = " as " + getTypeName(argType, format);
                    }

                    args.append(String.format("%s%s", arg.getName(), type));
                }

                String returnTypeStr = "";
                Type returnType = func.getReturnType();
                if (!(returnType instanceof Any)) {
                    returnTypeStr = " as " + getTypeName(returnType, format);
                }

                content.append(String.format("function %s(%s)%s; ", name, args.toString(), returnTypeStr));
            }
        }

        // A has-check prints as "has { ... }" with the same member list.
        String pattern = interfaceType.isHasCheck() ? "has { %s}" : "interface { %s}";
        return String.format(pattern, content.toString());
    }

    /**
     * Get a string name for an {@link WeakReferenceType}
     * @param weakRefType The {@link WeakReferenceType} of interest
     * @param format The format
     * @return The name of the weak reference represented as a string
     */
    private static String getWeakReferenceName(WeakReferenceType weakRefType, Format format) {
        // Only the ID is printed; no referenced type is shown.
        String id = getId(weakRefType.getId(), format);
        return id;
    }

    /**
     * Get string name for an {@link TupleType}
     * @param tupleType The TupleType
     * @param format The format
     * @return A string representation of the TupleType
     */
    private static String getTupleTypeName(TupleType tupleType, Format format) {
        // Gives "[A, B]", or "[]" for an empty tuple.
        StringBuilder base = new StringBuilder("[");

        // Build the types string
        boolean first = true;
        for (Type type : tupleType.getTypes()) {
            if (first) first = false;
            else base.append(", ");
            base.append(getTypeName(type, format));
        }

        base.append("]");

        return base.toString();
    }

}
