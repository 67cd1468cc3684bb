/*
 * Holds one variable definition: its declared type (Any when none is given), an optional primitive
 * or styles-array initial value, const and enum flags, and class-member, interface-name and toybox
 * markers. Type checks delegate to the held type after unwrapping an EnumValueType argument.
 * Equality compares the enum type for named enums and the declared type otherwise. getValueType
 * maps the Java class of the initial value to an assembler value kind. clone rebuilds through the
 * constructor that matches the enum flag and then copies the id, visibility, properties,
 * documentation, class-member and static state.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.Cycleable;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumValueType;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.StylesArray;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import org.eclipse.lsp4j.SymbolKind;

/**
 * Variabledef represents top-level and class variables.
 *
 */
public class Variabledef extends Valuedef implements Cycleable
{
    private final boolean mConstVal;
    private final EnumType mEnumType;
    private PrimitiveValue mInitialValue;
    private StylesArray mInitialArrayValue;
    /**
     * Set from the constructor argument or to a new Any when that argument is null, so it is not
     * null right after construction.
     */
    private Type mVarType;
    private String mInterfaceName;
    private boolean mIsEnum;
    /**
     * Sticky flag: once a non-Any type has been seen it stays true, even if the type is later
     * reset to Any.
     */
    private boolean mIsTyped;
    private boolean mIsClassMember;
    private boolean mIsToyboxVar;

    public Variabledef(PrimitiveValue initialValue, boolean constVal, Type varType)
    {
        // Delegates with a null enum type and then clears mIsEnum, because the four-argument
        // constructor sets it true. Whether a definition is an enum therefore depends on which
        // constructor built it, not on whether an enum type is present; isNamedEnum is the
        // separate check for that.
        this(initialValue, constVal, varType, null);
        mIsEnum = false;
    }

    public Variabledef(PrimitiveValue initialValue, boolean constVal, Type varType, EnumType enumType)
    {
        if (varType != null) {
            mVarType = varType;
        } else {
            mVarType = new Any();
        }
        mInitialValue = initialValue;
        mInitialArrayValue = null;
        mConstVal = constVal;
        mEnumType = enumType;
        // Every construction through this overload is marked as an enum; the three-argument
        // overload resets this afterwards.
        mIsEnum = true;
        mIsTyped = !(mVarType instanceof Any);
        mIsClassMember = false;
        mIsToyboxVar = false;
    }

    public boolean isConstVal()
    {
        return mConstVal;
    }

    public boolean isNamedEnum()
    {
        return mEnumType != null;
    }

    public boolean isEnum()
    {
        return mIsEnum;
    }

    public Type getType()
    {
        return mVarType;
    }

    public void setType(Type type)
    {
        mVarType = type;
        // The OR keeps an earlier true value: setting Number and then Any leaves isTyped() true.
        mIsTyped = mIsTyped || !(mVarType instanceof Any);
    }

    public boolean isTyped()
    {
        return mIsTyped;
    }

    public PrimitiveValue getInitialValue()
    {
        return mInitialValue;
    }

    public EnumType getEnumType()
    {
        return mEnumType;
    }

    public void setInitialValue(PrimitiveValue value)
    {
        mInitialValue = value;
    }

    public StylesArray getInitialArrayValue()
    {
        return mInitialArrayValue;
    }

    public void setInitialArrayValue(StylesArray value)
    {
        mInitialArrayValue = value;
    }

    public void setIsClassMember()
    {
        mIsClassMember = true;
    }

    public boolean isClassMember()
    {
        return mIsClassMember;
    }

    public void setInterfaceName(String name)
    {
        mInterfaceName = name;
    }

    public String getInterfaceName()
    {
        return mInterfaceName;
    }

    public Integer getNumericConstantValue()
    {
        final PrimitiveValue initial = getInitialValue();
        // Yields a value only for a const whose initial value is a NumberValue; anything else
        // returns null. intValue() narrows a long and truncates a float, so a const 2.9 yields 2.
        if (isConstVal() && initial instanceof NumberValue) {
            return ((NumberValue) initial).getValue().intValue();
        }
        return null;
    }

    public void setToyboxVar(boolean isToyboxVar)
    {
        mIsToyboxVar = isToyboxVar;
    }

    public boolean isToyboxVar()
    {
        return mIsToyboxVar;
    }

    @Override
    public void setId(NamespaceId id)
    {
        super.setId(id);
        // Only ever sets the flag. An id outside TOYBOX leaves an earlier setToyboxVar(true) in
        // place.
        if (id.startsWith(NamespaceId.TOYBOX)) {
            mIsToyboxVar = true;
        }
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x)
    {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual)
    {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent)
    {
        // An enum value type is reduced to its underlying value type, so an enum constant is
        // checked the same way as a plain value of that type.
        if (x instanceof EnumValueType) {
            x = ((EnumValueType) x).getValueType();
        }
        // Delegates to the declared type, so a variable typed Any answers YES to every query.
        return mVarType.instanceOf(namespace, x, makeCollectionsEqual, parent);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only Type arguments can compare equal; the comparison runs with no poly parent.
        if (obj instanceof Type) {
            return equalsFromPolyType((Type) obj, null);
        }
        return false;
    }

    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent) {
        if (type instanceof Variabledef) {
            final Variabledef that = (Variabledef) type;
            // A named enum contributes its enum type to the comparison, while any other variable
            // contributes its declared type, on each side independently.
            final Type thatType = that.isNamedEnum() ? that.getEnumType() : that.getType();
            final Type thisType = this.isNamedEnum() ? mEnumType : mVarType;
            // Cycleable types compare with the poly parent passed along; other types fall back to
            // plain equals. A non-Variabledef argument is never equal.
            if (thisType instanceof Cycleable) {
                return ((Cycleable)thisType).equalsFromPolyType(thatType, parent);
            } else if (thatType.equals(thisType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Value.Type getValueType()
    {
        // A null or unrecognised initial value falls through to NULL. The same happens for a
        // NumberValue whose boxed value is not Integer, Float, Long or Double.
        if (mInitialValue instanceof BooleanValue) {
            return Value.Type.BOOLEAN;
        } else if (mInitialValue instanceof NumberValue) {
            Object value = ((NumberValue) mInitialValue).getValue();
            if (value instanceof Integer) {
                return Value.Type.INT;
            } else if (value instanceof Float) {
                return Value.Type.FLOAT;
            } else if (value instanceof Long) {
                return Value.Type.LONG;
            } else if (value instanceof Double) {
                return Value.Type.DOUBLE;
            }
        } else if (mInitialValue instanceof StringValue) {
            return Value.Type.STRING;
        } else if (mInitialValue instanceof SymbolValue) {
            return Value.Type.SYMBOL;
        } 
        return Value.Type.NULL;
    }

    @Override
    public Valuedef clone()
    {
        Variabledef result;

        // The constructor is chosen to match mIsEnum so the copy keeps the enum flag. The
        // constructor recomputes mIsTyped from the current type, and setId re-derives the toybox
        // flag from the copied id.
        if (mIsEnum) {
            result = new Variabledef(mInitialValue, mConstVal, mVarType, mEnumType);
        } else {
            result = new Variabledef(mInitialValue, mConstVal, mVarType);
        }

        result.setId(mId);
        result.setVisibility(mVisibility);
        result.setProperties(mProperties);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
        if (mIsClassMember) {
            result.setIsClassMember();
        }

        if (mIsStatic) {
            result.setStatic();
        }
        return result;
    }

    @Override
    public SymbolKind getSymbolKind()
    {
        // Enum takes precedence over const, so an enum that is also const is reported as an enum
        // member.
        if (this.isEnum()) {
            return SymbolKind.EnumMember;
        }
        if (this.isConstVal()) {
            return SymbolKind.Constant;
        }
        return SymbolKind.Variable;
    }

    @Override
    public String getSignature() {
        String signature = WriterUtils.getVariableSignature(this, mIsClassMember, WriterUtils.Format.MARKDOWN_LINKS);
        if (this.isEnum()) {
            // enum values are shown to the user as "enum" instead of "const"
            signature = signature.replaceFirst("const", "enum");
        }

        // Constants with a known initial value get it appended, for example an initial value of 5
        // adds " = 5".
        if (this.isConstVal() && mInitialValue != null) {
            signature += String.format(" = %s", mInitialValue.toString());
        }
        return signature;
    }

    @Override
    public int hashCode()
    {
        // With no id yet, the hash comes from the interface name; once an id is set, the inherited
        // hash is used instead.
        if (mId == null) {
            return mInterfaceName.hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public String toStringFromPolyType(PolyType parent)
    {
        // The poly parent is ignored; the plain string form is used.
        return this.toString();
    }
}
