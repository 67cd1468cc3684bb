package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

/**
 *
 * This class stores a substitutable variable and, in the case when that variable
 * contains a Boolean value, will store the  types that the variable concretely has
 * within each of the binary conditional jump instructions in which it appears.
 */
public class Substitution
{
   /**
    * This class contains the concrete type and whether the control
    * flow from the instruction is reachable.
    */
   public static class SubstitutionType
   {
      private Type mType;
      private boolean mIsReachable;

      public SubstitutionType(Type type, boolean isReachable)
      {
         mType = type;
         mIsReachable = isReachable;
      }

      public Type getType()
      {
         return mType;
      }

      public boolean isReachable()
      {
         return mIsReachable;
      }

      public void clearType()
      {
         mType = null;
      }

      /**
       * Clearing here drops the not-reachable mark, so the flag becomes true rather than false.
       */
      public void clearReachable()
      {
         mIsReachable = true;
      }

      @Override
      public String toString()
      {
         // A cleared type prints as "no sub".
         if (mType == null)
            return String.format("%s%s", "no sub", mIsReachable ? "" : " (not reachable)");
         return String.format("%s%s", mType.toString(), mIsReachable ? "" : " (not reachable)");
      }

      @Override
      public SubstitutionType clone()
      {
         return new SubstitutionType(mType, mIsReachable);
      }
   }

   private SubstitutionVariable mVariable;
   private SubstitutionType mIfType;
   private SubstitutionType mElseType;

   /**
    * Constructor
    * @param id         The name of the class or enum in which the substitution applies.
    */
   public Substitution(NamespaceId id)
   {
      // Module-level form: there is no variable, the if branch holds an instance of id, the else
      // branch has no type, and both are reachable.
      this(null,
           new SubstitutionType(new ObjectInstance(id), true),
           new SubstitutionType(null, true));
   }

   public Substitution(SubstitutionVariable variable, SubstitutionType ifType, SubstitutionType elseType)
   {
      mVariable = variable;
      mIfType = ifType;
      mElseType = elseType;
   }

   /**
    * Returns whether or not this substitution applies at the module-level.
    */
   public boolean moduleSubstitution()
   {
      return mVariable == null;
   }

   /**
    * The substitutable variable
    */
   public SubstitutionVariable getVariable()
   {
      return mVariable;
   }

   /**
    * The concrete type of the substitutable variable in the if branch
    * of the instruction.
    */
   public SubstitutionType getIfType()
   {
      return mIfType;
   }

   /**
    * The concrete type of the substitutable variable in the else branch
    * of the instruction.
    */

   public SubstitutionType getElseType()
   {
      return mElseType;
   }

   public void clearIf()
   {
      mIfType.clearType();
   }

   public void clearElse()
   {
      mElseType.clearType();
   }

   /**
    * With isAnd, the else branch is marked reachable; otherwise the if branch is.
    */
   public void clearReachable(boolean isAnd)
   {
      if (isAnd)
      {
         mElseType.clearReachable();
      }
      else
      {
         mIfType.clearReachable();
      }
   }

   @Override
   public Substitution clone()
   {
      // The two SubstitutionTypes are copied, so clearing a clone leaves this one unchanged. The
      // variable and Type objects stay shared.
      SubstitutionType ifClone = mIfType.clone();
      SubstitutionType elseClone = mElseType.clone();
      return new Substitution(mVariable, ifClone, elseClone);
   }

   @Override
   public String toString()
   {
      // A module-level substitution prints its variable as "null".
      return String.format("%s: (if: %s), (else: %s)", mVariable, mIfType.toString(), mElseType.toString());
   }
}
