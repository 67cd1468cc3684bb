/*
 * A universal type that reports YES for every instanceOf check and ignores the namespace and its
 * argument. It always reports the ANY id and ignores attempts to change it. Asking it for
 * properties throws a CompilerException, and every Any instance equals every other.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class Any implements Type {
   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x) {
      return instanceOf(namespace, x, false);
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
      return QuantumResult.YES;
   }

   @Override
   public NamespaceId getId() {
      return NamespaceId.ANY;
   }

   @Override
   public void setId(NamespaceId id) {

   }

   @Override
   public String toString() {
      return "Any";
   }

   @Override
   public Properties getProperties() {
      throw new CompilerException("Properties are invalid for the Any type");
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof Any;
   }
}
