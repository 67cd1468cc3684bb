package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

/**
 * Identifies a variable whose type can be substituted: a register,
 * a variable definition or a member. Two instances are equal when
 * they print the same.
 */
public class SubstitutionVariable
{
   private final RegisterValue mRegister;
   private NamespaceId mId;
   private Variabledef mVariabledef;

   /**
    * Variable constructor
    * @param variabledef     The variable definition
    */
   public SubstitutionVariable(Variabledef variabledef)
   {
      // This also stores the definition's id, so isMember() is true and identity, printing and
      // hashing go by that id. variabledef must be non-null.
      this(null, variabledef, variabledef.getId());
   }

   /**
    * Register constructor
    * @param register     The register
    */

   public SubstitutionVariable(RegisterValue register)
   {
      this(register, null, null);
   }

   /**
    * Member constructor
    * @param id     The name of the member to resolve
    */
   public SubstitutionVariable(NamespaceId id)
   {
      this(null, null, id);
   }

   /**
    * Full constructor
    */
   public SubstitutionVariable(RegisterValue register, Variabledef variabledef, NamespaceId id)
   {
      mRegister = register;
      mVariabledef = variabledef;
      mId = id;
   }

   public RegisterValue getRegisterValue()
   {
      return mRegister;
   }

   public boolean isMember()
   {
      return mId != null;
   }

   public Type getType()
   {
      if (mVariabledef == null)
      {
         // Without a definition, a member is typed Any and a plain register has no type (null).
         return isMember() ? new Any() : null;
      }
      return mVariabledef.getType();
   }

   public NamespaceId getId()
   {
      return mId;
   }

   public PrimitiveValue getConstantValue()
   {
      if (mVariabledef == null)
      {
         return null;
      }
      // Only constant definitions report their initial value.
      return mVariabledef.isConstVal() ? mVariabledef.getInitialValue() : null;
   }

   public boolean isToyboxVar()
   {
      if (mVariabledef == null)
      {
         return false;
      }
      return mVariabledef.isToyboxVar();
   }

   @Override
   public String toString()
   {
      if (isMember())
         return mId.toString();
      // toString and hashCode read mId if set, else mRegister, so at least one of them must be
      // non-null.
      return mRegister.toString();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof SubstitutionVariable)
      {
         // Equality compares printed names, so a register and a member that print alike are equal.
         return this.toString().equals(obj.toString());
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      int hash = 3;
      hash = 53 * hash + (this.isMember() ? this.mId.hashCode() : this.mRegister.hashCode());
      return hash;
   }
}
