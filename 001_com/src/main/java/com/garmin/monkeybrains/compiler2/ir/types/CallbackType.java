/*
 * Models a method-reference type: a fixed argument list and a return type, exposed as an interface
 * with a single "invoke" member. The constructor builds a Functiondef for that signature,
 * registers it under "invoke" and sets the parent id to METHOD, and setId keeps the invoke id
 * under the current id. instanceOf compares signatures with other callbacks, defers to PolyType,
 * and treats matching objects and classes as possible matches. toString writes Toybox.Lang.Method
 * type syntax, and equality compares the invoke definitions.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.List;
import java.util.Properties;

public class CallbackType extends InterfaceType implements Type {
   /**
    * Starts as the Method id and is replaced by setId. It is also the id looked up in the
    * namespace when matching objects and classes.
    */
   private NamespaceId       mId = NamespaceId.METHOD;
   private final List<NameTypePair>
                             mArguments;
   private final Type        mReturnType;
   private final Properties  mProps;
   private final Functiondef mInvoke;
   /**
    * The id of the function the callback refers to; null when the two-argument constructor is
    * used.
    */
   private final NamespaceId mFunctionId;

   private static final String INVOKE = "invoke";

   public CallbackType(List<NameTypePair> args, Type retType) {
      this(args, retType, null);
   }

   public CallbackType(List<NameTypePair> args, Type retType, NamespaceId functionId) {
      mArguments = args;
      mReturnType = retType;
      mFunctionId = functionId;
      mProps = new Properties();
      mInvoke = new Functiondef(args, retType);
      mInvoke.setId(NamespaceId.METHOD_INVOKE);
      addValuedef(INVOKE, mInvoke);
      setParentId(NamespaceId.METHOD);
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x) {
      return instanceOf(namespace, x, false);
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
      // Any is only a possible match, never a definite one.
      if (x instanceof Any) {
         return QuantumResult.MAYBE;
      }
      if (x instanceof CallbackType) {
         CallbackType that = (CallbackType) x;
         // A match needs equal argument counts, then YES for each argument position and for the
         // return type, always testing this side against the other. For example, (a as Number)
         // against (x as Number, y as Number) fails at the count check.
         if (mArguments.size() != that.mArguments.size()) {
            return QuantumResult.NO;
         }
         for (int i = 0; i < mArguments.size(); i++) {
            Type thisArg = mArguments.get(i).getType();
            Type thatArg = that.mArguments.get(i).getType();
            if (thisArg.instanceOf(namespace, thatArg, makeCollectionsEqual) != QuantumResult.YES) {
               return QuantumResult.NO;
            }
         }
         if (mReturnType.instanceOf(namespace, that.mReturnType, makeCollectionsEqual) != QuantumResult.YES) {
            return QuantumResult.NO;
         }
         return QuantumResult.YES;
      } else if (x instanceof PolyType) {
         return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
      } else if (x instanceof ObjectInstance || x instanceof Classdef) {
         // Object instances and classes become MAYBE only when they are instances of whatever the
         // namespace holds under this type's id; otherwise they fall through to NO.
         if (x.instanceOf(namespace, namespace.find(mId)) == QuantumResult.YES) {
            return QuantumResult.MAYBE;
         }
      }
      return QuantumResult.NO;
   }

   @Override
   public NamespaceId getId() {
      return mId;
   }

   @Override
   public void setId(NamespaceId id) {
      mId = id;
      // The invoke member is renamed to sit under the new id, so its id keeps following this
      // type's id.
      mInvoke.setId(NamespaceId.get(id, INVOKE));
   }

   public List<NameTypePair> getArguments() {
      return mArguments;
   }

   public Type getReturnType() {
      return mReturnType;
   }

   public NamespaceId getFunctionId() {
      return mFunctionId;
   }

   @Override
   public Properties getProperties() {
      return mProps;
   }

   @Override
   public String toString() {
      // Produces text of the form "($.Toybox.Lang.Method(a as T, b as U) as R)"; with no arguments
      // the inner parentheses stay empty.
      StringBuilder base = new StringBuilder("(");
      base.append("$.Toybox.Lang.Method");
      base.append("(");
      boolean first = true;
      for (NameTypePair arg : mArguments) {
         if (first) {
            first = false;
         } else {
            base.append(", ");
         }
         base.append(arg.getName());
         base.append(" as ");
         base.append(arg.getType().toString());
      }
      base.append(") as ");
      base.append(mReturnType.toString());
      base.append(")");
      return base.toString();
   }

   @Override
   public String toStringFromPolyType(PolyType parent) {
      // Same layout as toString, but each argument type and the return type are rendered through
      // PolyType.getTypeStringFromPolyType relative to the enclosing PolyType.
      StringBuilder base = new StringBuilder("(");
      base.append("$.Toybox.Lang.Method");
      base.append("(");
      boolean first = true;
      for (NameTypePair arg : mArguments) {
         if (first) {
            first = false;
         } else {
            base.append(", ");
         }
         base.append(arg.getName());
         base.append(" as ");
         base.append(PolyType.getTypeStringFromPolyType(arg.getType(), parent));
      }
      base.append(") as ");
      base.append(PolyType.getTypeStringFromPolyType(mReturnType, parent));
      base.append(")");
      return base.toString();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof CallbackType) {
         CallbackType that = (CallbackType) obj;
         // Equality depends only on the invoke Functiondef, so mId and the function id play no
         // part.
         return mInvoke.equals(that.mInvoke);
      }
      return false;
   }
}
