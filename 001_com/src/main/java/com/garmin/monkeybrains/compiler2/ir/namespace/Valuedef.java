/*
 * Abstract base for named namespace definitions that also act as types. It holds the state
 * subclasses share and copy in their clone methods: id, visibility, static flag, properties,
 * documentation comments, Markdown link and text, and a source Position. Identity is by id, since
 * instanceOf, equals and hashCode all compare or hash mId. Subclasses supply the runtime value
 * type, the LSP symbol kind and the signature text.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.speaknoevil.CommentLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SymbolKind;

public abstract class Valuedef implements Type {

   public enum Visibility {
      PUBLIC,
      PROTECTED,
      PRIVATE;

      /**
       * Keys are the lowercase constant names plus the alias "hidden", which maps to PROTECTED.
       * The map is filled once, in the static block below.
       */
      private static final Map<String, Visibility> visibilityMap = new HashMap<>();

      /**
       * Lookup is exact and case-sensitive, so "Private" or any unknown word returns null rather
       * than a default.
       */
      public static Visibility getVisiblity(String v) {
         return visibilityMap.get(v);
      }

      static {
         for (Visibility v : values()) {
            visibilityMap.put(v.toString().toLowerCase(), v);
         }
         visibilityMap.put("hidden", Valuedef.Visibility.PROTECTED);
      }

      /**
       * Lowercase names match the map keys, so getVisiblity(v.toString()) returns v for each
       * constant.
       */
      public String toString() {
         return this.name().toLowerCase();
      }
   }

   /** The ID associated with this definition */
   protected NamespaceId     mId            = null;
   protected Visibility      mVisibility    = Visibility.PUBLIC;
   protected Properties      mProperties    = new Properties();
   protected NamespaceId     mDefType       = null;
   protected boolean         mIsStatic      = false;
   protected List<CommentLine>
                             mDocumentation = new ArrayList<>();
   protected String          mMarkdownDocumentation = null;
   protected String          mMarkdownLink = null;
   protected Position        mApiMirPosition = null;

   public Visibility getVisibility() {
      return mVisibility;
   }

   public void setVisibility(Visibility visibility) {
      mVisibility = visibility;
   }

   public boolean isStatic() {
      return mIsStatic;
   }

   /**
    * The flag can only be turned on; no method here clears it.
    */
   public void setStatic() {
      mIsStatic = true;
   }

   abstract public Value.Type getValueType();

   abstract public SymbolKind getSymbolKind();

   abstract public String getSignature();

   @Override
   public Properties getProperties() {
      return mProperties;
   }

   /**
    * Stores the given object itself rather than a copy, so changes made through either holder are
    * seen by both.
    */
   public void setProperties(Properties props) {
      mProperties = props;
   }

   public List<CommentLine> getDocumentation() {
      return mDocumentation;
   }

   public void setDocumentation(List<CommentLine> documentation) {
      mDocumentation = documentation;
   }

   public String getMarkdownDocumentation() {
      return mMarkdownDocumentation;
   }

   public String getMarkdownLink() {
      return mMarkdownLink;
   }

   public void setMarkdownDocumentation(String link, String documentation) {
      mMarkdownLink = link;
      mMarkdownDocumentation = documentation;
   }

   public Position getApiMirPosition() {
      return mApiMirPosition;
   }

   public void setApiMirPosition(Position pos) {
      mApiMirPosition = pos;
   }

   @Override
   public NamespaceId getId() {
      return mId;
   }

   @Override
   public void setId(NamespaceId id) {
      mId = id;
   }

   @Override
   public String toString() {
      if (mId != null) {
         return mId.toString();
      }
      return null;
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x) {
      return instanceOf(namespace, x, false);
   }

   @Override
   public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
      // Matching uses ids alone: YES only when both ids are equal, including when both are null.
      // The namespace and the collection flag are ignored.
      if (Objects.equals(mId, x.getId())) {
         return QuantumResult.YES;
      }
      return QuantumResult.NO;
   }

   @Override
   public boolean equals(Object obj) {
      // Any Type, not only a Valuedef, compares equal when its id matches. So a definition equals
      // a type object that carries the same id.
      if (obj == null || !(obj instanceof Type)) {
         return false;
      }
      NamespaceId objId = ((Type)obj).getId();
      return Objects.equals(mId, objId);
   }

   @Override
   abstract public Valuedef clone();

   @Override
   public int hashCode() {
      // Hashing the id keeps this consistent with the id-based equals above, because equal ids
      // give equal hashes.
      return mId.hashCode();
   }
}
