package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TypeUtils {

    /**
     * Returns the type corresponding to the value, or null if the type is Null.
     */
    public static NamespaceId getTypeFromValue(PrimitiveValue v) {
        if (v instanceof BooleanValue) {
            return NamespaceId.parse("$.Toybox.Lang.Boolean");
        } else if (v instanceof NumberValue) {
            Object o = ((NumberValue)v).getValue();
            if (o instanceof Integer) {
                return NamespaceId.parse("$.Toybox.Lang.Number");
            } else if (o instanceof Float) {
                return NamespaceId.parse("$.Toybox.Lang.Float");
            } else if (o instanceof Long) {
                return NamespaceId.parse("$.Toybox.Lang.Long");
            } else if (o instanceof Double) {
                return NamespaceId.parse("$.Toybox.Lang.Double");
            } else {
                // Any other Number subclass, such as Short or Byte, throws instead of mapping.
                throw new CompilerException("Cannot parse type from number value '" + v.toString() + "'");
            }
        } else if (v instanceof StringValue) {
            return NamespaceId.parse("$.Toybox.Lang.String");
        } else if (v instanceof CharacterValue) {
            return NamespaceId.parse("$.Toybox.Lang.Char");
        } else if (v instanceof SymbolValue) {
            return NamespaceId.parse("$.Toybox.Lang.Symbol");
        } else if (v instanceof NullValue) {
            return null;
        } else {
            throw new CompilerException("Cannot parse type from value '" + v.toString() + "'");
        }
    }


    /**
     * Returns the passed-in type in list form. This can result in the input being distributed across multiple types
     * in cases where a PolyType is passed-in. In all other cases returns a list containing the single passed-in parameter.
     */
    public static List<Type> getTypeList(Type x) {
        List<Type> types = new ArrayList<>();
        // A null type gives an empty list.
        if (x instanceof PolyType) {
            types.addAll(PolyType.expandPolyType((PolyType) x));
        } else if (x != null) {
            types.add(x);
        }
        return types;
    }

    /**
     * Gets types with typedefs included.
     * Unlike getTypeList(), this traverses the polytype(s) in parameter x itself and keeps
     * typedef PolyTypes whole instead of expanding them.
     */
    public static List<Type> getTypeListWithTypedefs(Type x) {
        List<Type> types = new ArrayList<>();
        if (x instanceof PolyType) {
            PolyType polyType = (PolyType) x;
            // A typedef stays as one entry. Other PolyTypes are flattened recursively, so nested
            // unions end up as a single flat list.
            if (polyType.isTypedef()) {
                types.add(x);
            } else {
                for (Type t : polyType.getOrderedTypes()) {
                    types.addAll(getTypeListWithTypedefs(t));
                }
            }
        } else if (x != null) {
            types.add(x);
        }
        return types;
    }

    /**
     * Merges A and B, returning the single type if only one remains, otherwise a PolyType.
     */
    public static Type mergeTypes(Type a, Type b) {
        // Types from a come first, followed by types from b that are not already present by
        // equals. Number merged with (Number|String) gives Number|String. Two nulls give a
        // PolyType with no members.
        List<Type> aTypes = TypeUtils.getTypeList(a);
        List<Type> bTypes = TypeUtils.getTypeList(b);
        for (Type bType : bTypes) {
            if (!aTypes.contains(bType)) {
                aTypes.add(bType);
            }
        }
        if (aTypes.size() == 1) {
            return aTypes.get(0);
        } else {
            return new PolyType(NamespaceId.UNKNOWN, aTypes);
        }
    }

    /**
     * Resolves the inner-most enum's value type, returning it. Returns the passed-in type
     * if it is not an enum.
     */
    public static Type getEnumType(Type type) {
        if (type instanceof EnumType) {
            type = ((EnumType) type).getValueType();
        }
        // Tracking visited values stops the loop on a cyclic chain of enum value types. The type
        // at which the repeat was found is returned.
        Set<EnumValueType> visited = new HashSet<>();
        while (type instanceof EnumValueType && !visited.contains(type)) {
            visited.add((EnumValueType) type);
            type = ((EnumValueType) type).getValueType();
        }
        return type;
    }

}
