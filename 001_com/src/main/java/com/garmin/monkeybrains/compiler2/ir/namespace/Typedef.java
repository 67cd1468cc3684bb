/*
 * Wraps a PolyType so it can be stored and looked up as a named definition in a namespace. The
 * constructor takes its id and properties from the wrapped type. Type checks are passed straight
 * to that type, and equality compares wrapped types. getSignature renders a Markdown "typedef ...
 * as ..." line for documentation output.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import org.eclipse.lsp4j.SymbolKind;

public class Typedef extends Valuedef {
   private final PolyType mType;

   public Typedef(PolyType type) {
      setId(type.getId());
      setProperties(type.getProperties());
      mType = type;
   }

   public PolyType getType() {
      return mType;
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x) {
      return mType.instanceOf(namespace, x);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof Typedef) {
         Typedef that = (Typedef) obj;
         if (mType.equals(that.getType())) {
            return true;
         }
      }
      return false;
   }

   @Override
   public Value.Type getValueType() {
      return null;
   }

   @Override
   public Valuedef clone() {
      // The clone shares the same PolyType instance and carries over the documentation list plus
      // the Markdown link and text.
      Typedef result = new Typedef(mType);
      result.setDocumentation(mDocumentation);
      result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
      return result;
   }

   @Override
   public SymbolKind getSymbolKind() {
      return SymbolKind.Field;
   }

   @Override
   public String getSignature() {
      // The ordered member types are rewrapped in a PolyType with NamespaceId.UNKNOWN instead of
      // the typedef's own id before being rendered. The result reads like "typedef <linked id> as
      // <member types>".
      PolyType polyType = new PolyType(NamespaceId.UNKNOWN, mType.getOrderedTypes());
      String link = WriterUtils.getMarkdownId(mId);
      String types = WriterUtils.getTypeName(polyType, WriterUtils.Format.MARKDOWN_LINKS, true);
      return String.format("typedef %s as %s", link, types);
   }
}
