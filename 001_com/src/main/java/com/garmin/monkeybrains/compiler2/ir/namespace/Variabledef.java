/*
 * Describes a variable, constant or enum member. It records whether the value is constant and its
 * declared type, which is Any when none is given. It also holds an optional named enum type, an
 * initial primitive or styles-array value, and flags for class membership and for whether a real
 * type was ever supplied. Type checks go to the declared type after unwrapping enum value types,
 * and equality compares the enum or declared type rather than ids. The signature text and LSP
 * symbol kind follow from the enum and const flags.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumValueType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.StylesArray;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import org.eclipse.lsp4j.SymbolKind;

public class Variabledef extends Valuedef {
   private final boolean              mConstVal;
   private final EnumType             mEnumType;
   private PrimitiveValue             mInitialValue;
   private StylesArray                mInitialArrayValue;
   private Type                       mVarType;
   private String                     mInterfaceName;
   /**
    * True only for definitions built through the four-argument constructor alone; clone relies on
    * it to pick the matching constructor.
    */
   private boolean                    mIsEnum;
   /**
    * Once any non-Any type has been seen this stays true, even if setType later supplies Any.
    */
   private boolean                    mIsTyped;
   private boolean                    mIsClassMember;

   /**
    * Create a new variable or const that is not an enum member
    *
    * @param initialValue
    * @param constVal
    * @param varType
    */
   public Variabledef(PrimitiveValue initialValue, boolean constVal, Type varType) {
      // The four-argument constructor marks every definition as an enum member, so the flag is
      // cleared afterwards for plain variables and constants.
      this(initialValue, constVal, varType, null);
      mIsEnum = false;
   }

   /**
    * enumType may be null, in which case isNamedEnum is false while isEnum stays true.
    */
   public Variabledef(PrimitiveValue initialValue, boolean constVal, Type varType, EnumType enumType) {
      if (varType != null) {
         mVarType = varType;
      } else {
         // A missing type becomes Any, which accepts every type, so mVarType is not null after
         // construction.
         mVarType = new Any();
      }

      mInitialValue = initialValue;
      mInitialArrayValue = null;
      mConstVal = constVal;
      mEnumType = enumType;
      mIsEnum = true;
      mIsTyped = !(mVarType instanceof Any);
      mIsClassMember = false;
   }

   public boolean isConstVal() {
      return mConstVal;
   }

   public boolean isNamedEnum() {
      return mEnumType != null;
   }

   public boolean isEnum() {
      return mIsEnum;
   }

   public Type getType() {
      return mVarType;
   }

   public void setType(Type type) {
      mVarType = type;
      // OR-ing keeps the flag set: setting Number and then Any leaves isTyped true.
      mIsTyped = mIsTyped || !(mVarType instanceof Any);
   }

   public boolean isTyped() {
      return mIsTyped;
   }

   public PrimitiveValue getInitialValue() {
      return mInitialValue;
   }

   public EnumType getEnumType() {
      return mEnumType;
   }

   public void setInitialValue(PrimitiveValue value) {
      mInitialValue = value;
   }

   public StylesArray getInitialArrayValue() {
      return mInitialArrayValue;
   }

   public void setInitialArrayValue(StylesArray value) {
      mInitialArrayValue = value;
   }

   public void setIsClassMember() {
      mIsClassMember = true;
   }

   public void setInterfaceName(String name) {
      mInterfaceName = name;
   }

   public String getInterfaceName() {
      return mInterfaceName;
   }

   /**
    * Returns a value only for constants whose initial value is a NumberValue. The number is
    * narrowed with intValue, so a fractional value such as 2.5 gives 2. Non-constants, other value
    * kinds and a null initial value all give null.
    */
   public Integer getNumericConstantValue() {
      PrimitiveValue initial = getInitialValue();
      if (isConstVal() && initial instanceof NumberValue) {
         return ((NumberValue)initial).getValue().intValue();
      }
      return null;
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x) {
      return instanceOf(namespace, x, false);
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
      // An enum value is judged by its underlying value type. For example, a variable typed with
      // that same value type accepts the enum value.
      if (x instanceof EnumValueType) {
         x = ((EnumValueType)x).getValueType();
      }
      return mVarType.instanceOf(namespace, x, makeCollectionsEqual);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof Variabledef) {
         Variabledef that = (Variabledef) obj;
         // The named enum type is used when present, otherwise the declared type. Ids play no
         // part, so two differently named variables of the same type are equal.
         Type thatType = that.isNamedEnum() ? that.getEnumType() : that.getType();
         Type thisType = isNamedEnum() ? mEnumType : mVarType;
         if (thatType.equals(thisType)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public Value.Type getValueType() {
      // The result is chosen from the runtime class of the initial value; for example, a
      // NumberValue holding a Float gives FLOAT. A null initial value, or a number of any class
      // other than the four listed, falls through to NULL.
      if(mInitialValue instanceof BooleanValue){
         return Value.Type.BOOLEAN;
      }else if(mInitialValue instanceof NumberValue) {
         Object o = ((NumberValue)mInitialValue).getValue();
         if(o instanceof Integer){
            return Value.Type.INT;
         } else if(o instanceof Float){
            return Value.Type.FLOAT;
         } else if(o instanceof Long){
            return Value.Type.LONG;
         } else if(o instanceof Double) {
            return Value.Type.DOUBLE;
         }
      } else if(mInitialValue instanceof StringValue){
         return Value.Type.STRING;
      }else if(mInitialValue instanceof SymbolValue){
         return Value.Type.SYMBOL;
      }
      return Value.Type.NULL;
   }

   @Override
   public Valuedef clone() {
      Variabledef result;
      // Choosing the constructor by mIsEnum reproduces the enum flag, since the three-argument
      // constructor clears it. The copy shares the initial value, array value, properties and
      // documentation objects with this one.
      if (mIsEnum) {
         result = new Variabledef(mInitialValue, mConstVal, mVarType, mEnumType);
      } else {
         result = new Variabledef(mInitialValue, mConstVal, mVarType);
      }
      result.setId(mId);
      result.setInitialArrayValue(mInitialArrayValue);
      result.setInterfaceName(mInterfaceName);
      result.setVisibility(mVisibility);
      result.setProperties(mProperties);
      result.setDocumentation(mDocumentation);
      result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
      // These flags can only be set, so they are applied only when true here.
      if (mIsClassMember) {
         result.setIsClassMember();
      }
      if (mIsStatic) {
         result.setStatic();
      }
      return result;
   }

   @Override
   public SymbolKind getSymbolKind() {
      if (isEnum()) {
         return SymbolKind.EnumMember;
      }

      if (isConstVal()) {
         return SymbolKind.Constant;
      }

      return SymbolKind.Variable;
   }

   @Override
   public String getSignature() {
      String signature = WriterUtils.getVariableSignature(this, mIsClassMember, WriterUtils.Format.MARKDOWN_LINKS);
      if (isEnum()) {
         // Only the first "const" in the writer's text is replaced, turning the keyword into
         // "enum" for enum members.
         signature = signature.replaceFirst("const", "enum");
      }
      // Constants with an initial value get it appended after " = ", e.g. a signature ending "=
      // 5".
      if (isConstVal() && mInitialValue != null) {
         signature += String.format(" = %s", mInitialValue.toString());
      }
      return signature;
   }

   @Override
   public int hashCode() {
      if (mId == null) {
         // Without an id, fall back to the interface name as the identifying value.
         return mInterfaceName.hashCode();
      }
      return super.hashCode();
   }
}
