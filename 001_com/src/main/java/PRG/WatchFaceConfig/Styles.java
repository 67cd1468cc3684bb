/*
 * Defines an immutable protocol-buffer message holding a repeated list of Style entries (field 1)
 * and an optional int32 defaultStyleIdx (field 2), plus a mutable Builder used to create and
 * change it. Data comes in through the static parseFrom methods or the Builder: PARSER runs
 * Builder.mergeFrom over a CodedInputStream and then buildPartial copies the builder's state into
 * a new Styles. Output goes out through writeTo and getSerializedSize, which must agree on field
 * order and presence. The message caches its initialization result, size and hash because it
 * cannot change after construction. The Builder keeps its list either as a plain java.util.List
 * or, once a nested builder is requested, inside a RepeatedFieldBuilderV3, and every styles method
 * branches on which of the two is active.
 */
package PRG.WatchFaceConfig;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.List;

/**
 * Instances are only created through the Builder, the parser or the shared DEFAULT_INSTANCE, so a
 * Styles object never changes after construction.
 */
public final class Styles extends
        GeneratedMessageV3 implements
        StylesOrBuilder {
private static final long serialVersionUID = 0L;
  // Use Styles.newBuilder() to construct.
  private Styles(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and newInstance, so an empty message has an empty list rather than
   * null and callers can iterate styles_ without a null check.
   */
  private Styles() {
    styles_ = java.util.Collections.emptyList();
  }

  /**
   * Returns a fresh empty message with no styles and defaultStyleIdx unset.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new Styles();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Styles_descriptor;
  }

  /**
   * Links the descriptor's fields to this class and Builder, so reflective calls such as setField
   * and clearField in the Builder can reach the accessors by name.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Styles_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Styles.class, Builder.class);
  }

  /**
   * In the message only bit 0x1 is used, and it records whether defaultStyleIdx was explicitly
   * set; the Builder uses a different bit layout that buildPartial translates.
   */
  private int bitField0_;
  public static final int STYLES_FIELD_NUMBER = 1;
  /**
   * Holds the list handed over by buildPartial or by the field builder; every read path uses it
   * directly without copying.
   */
  private List<Style> styles_;
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  @Override
  public List<Style> getStylesList() {
    // Returns the stored list itself rather than a copy.
    return styles_;
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  @Override
  public List<? extends StyleOrBuilder>
      getStylesOrBuilderList() {
    return styles_;
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  @Override
  public int getStylesCount() {
    return styles_.size();
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  @Override
  public Style getStyles(int index) {
    return styles_.get(index);
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  @Override
  public StyleOrBuilder getStylesOrBuilder(
      int index) {
    return styles_.get(index);
  }

  public static final int DEFAULTSTYLEIDX_FIELD_NUMBER = 2;
  /**
   * Stays 0 when unset; only hasDefaultStyleIdx tells an explicit 0 from an absent field.
   */
  private int defaultStyleIdx_;
  /**
   * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
   * @return Whether the defaultStyleIdx field is set.
   */
  @Override
  public boolean hasDefaultStyleIdx() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
   * @return The defaultStyleIdx.
   */
  @Override
  public int getDefaultStyleIdx() {
    return defaultStyleIdx_;
  }

  /**
   * Tri-state cache: -1 means not yet computed, 0 means false, 1 means true; caching is sound
   * because the message cannot change.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields of its own, so it is initialized exactly when every
    // contained Style is; an empty list yields true.
    for (int i = 0; i < getStylesCount(); i++) {
      if (!getStyles(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Styles are written first in list order, then field 2, so output is in field-number order;
    // getSerializedSize must add the same parts or length prefixes will be wrong.
    for (int i = 0; i < styles_.size(); i++) {
      output.writeMessage(1, styles_.get(i));
    }
    // Writes field 2 only when set, so an unset index costs no bytes while an explicit 0 is still
    // sent.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(2, defaultStyleIdx_);
    }
    // Fields not known to this schema that were read during parsing are written back, so a
    // parse-then-write round trip keeps them.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1, so any non-negative cached value is reused without recounting.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < styles_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(1, styles_.get(i));
    }
    // For example, defaultStyleIdx = 3 adds 2 bytes (one tag byte plus one varint byte), while a
    // negative value adds 11 because int32 negatives are encoded as 10-byte varints.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(2, defaultStyleIdx_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Two messages are equal only if their style lists, the presence and value of defaultStyleIdx,
    // and their unknown fields all match.
    if (obj == this) {
     return true;
    }
    // A non-Styles argument is left to the superclass comparison.
    if (!(obj instanceof Styles)) {
      return super.equals(obj);
    }
    Styles other = (Styles) obj;

    if (!getStylesList()
        .equals(other.getStylesList())) return false;
    // An explicit 0 and an unset index compare unequal, because presence is checked before the
    // value.
    if (hasDefaultStyleIdx() != other.hasDefaultStyleIdx()) return false;
    if (hasDefaultStyleIdx()) {
      if (getDefaultStyleIdx()
          != other.getDefaultStyleIdx()) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 serves as the "not computed" marker, so a hash that really comes out as 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list and an unset index add nothing, which keeps equal messages hashing equally as
    // equals requires.
    if (getStylesCount() > 0) {
      hash = (37 * hash) + STYLES_FIELD_NUMBER;
      hash = (53 * hash) + getStylesList().hashCode();
    }
    if (hasDefaultStyleIdx()) {
      hash = (37 * hash) + DEFAULTSTYLEIDX_FIELD_NUMBER;
      hash = (53 * hash) + getDefaultStyleIdx();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each overload hands the bytes to PARSER; the variants taking a registry pass it through so
   * extensions can be recognized while parsing.
   */
  public static Styles parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Styles parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Styles parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Styles parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Styles parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Styles parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * InputStream variants go through the parseWithIOException helpers so stream failures surface as
   * IOException rather than being wrapped.
   */
  public static Styles parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Styles parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and parses only that many bytes, which lets several
   * messages share one stream.
   */
  public static Styles parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static Styles parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Styles parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Styles parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE gives a builder with no styles and defaultStyleIdx unset.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Styles prototype) {
    // Copies every set field of prototype into the new builder through mergeFrom(Styles).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so a plain new Builder is returned and the merge
    // is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is told of changes made through this builder, which is how nested builders
    // propagate edits upward.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code PRG.WatchFaceConfig.Styles}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      StylesOrBuilder {
    /**
     * Returns the same descriptor as the message class, so reflection on a builder and on a built
     * message sees the same schema.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Styles_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Styles_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Styles.class, Builder.class);
    }

    // Construct using Styles.newBuilder()
    private Builder() {

    }

    /**
     * Used when this builder is nested inside another message's builder, so onChanged can notify
     * that parent.
     */
    private Builder(
        BuilderParent parent) {
      super(parent);
    }
    @Override
    public Builder clear() {
      // Resets both storage modes: the plain list is replaced by the shared empty list, while an
      // active field builder is emptied in place and styles_ is left null.
      super.clear();
      if (stylesBuilder_ == null) {
        styles_ = java.util.Collections.emptyList();
      } else {
        styles_ = null;
        stylesBuilder_.clear();
      }
      // Clearing bit 0x1 marks the list as not owned, so the next edit copies it before changing
      // it.
      bitField0_ = (bitField0_ & ~0x00000001);
      defaultStyleIdx_ = 0;
      // Clearing bit 0x2 makes hasDefaultStyleIdx false again.
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Styles_descriptor;
    }

    @Override
    public Styles getDefaultInstanceForType() {
      return Styles.getDefaultInstance();
    }

    @Override
    public Styles build() {
      // Throws if any contained Style reports itself uninitialized; buildPartial skips that check.
      Styles result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Styles buildPartial() {
      // Builder bit 0x1 means "list is owned and mutable" and bit 0x2 means "defaultStyleIdx set";
      // only the latter carries over, moved to bit 0x1 in the message.
      Styles result = new Styles(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (stylesBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          // The list is wrapped as unmodifiable and ownership is dropped, so later builder edits
          // copy it instead of changing the list the built message now shares.
          styles_ = java.util.Collections.unmodifiableList(styles_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.styles_ = styles_;
      } else {
        result.styles_ = stylesBuilder_.build();
      }
      // For example, builder bits 0x3 (owned list, index set) give message bits 0x1, and builder
      // bits 0x1 give message bits 0.
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.defaultStyleIdx_ = defaultStyleIdx_;
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ = to_bitField0_;
      // Tells the base builder that a message was built from it, which affects whether later
      // changes are reported to a parent.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // Non-Styles messages fall back to the superclass's field-by-field merge.
      if (other instanceof Styles) {
        return mergeFrom((Styles)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Styles other) {
      // Merging the empty default instance would change nothing, so it returns at once.
      if (other == Styles.getDefaultInstance()) return this;
      if (stylesBuilder_ == null) {
        // Repeated fields merge by appending, so other's styles follow the existing ones in order.
        if (!other.styles_.isEmpty()) {
          if (styles_.isEmpty()) {
            // With an empty local list, other's list is adopted by reference and the owned bit
            // cleared, so a later change copies it first and never alters other.
            styles_ = other.styles_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureStylesIsMutable();
            styles_.addAll(other.styles_);
          }
          onChanged();
        }
      } else {
        if (!other.styles_.isEmpty()) {
          // An empty field builder is thrown away so other's list can be adopted by reference as
          // in list mode; a new field builder is made only when alwaysUseFieldBuilders is set.
          if (stylesBuilder_.isEmpty()) {
            stylesBuilder_.dispose();
            stylesBuilder_ = null;
            styles_ = other.styles_;
            bitField0_ = (bitField0_ & ~0x00000001);
            stylesBuilder_ = 
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getStylesFieldBuilder() : null;
          } else {
            stylesBuilder_.addAllMessages(other.styles_);
          }
        }
      }
      // A set index in other overwrites this builder's value; an unset one leaves it as it is.
      if (other.hasDefaultStyleIdx()) {
        setDefaultStyleIdx(other.getDefaultStyleIdx());
      }
      // Unknown fields from other are combined with this builder's, not replacing them.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Unlike the message, this is recomputed on every call because the builder's contents can
      // change.
      for (int i = 0; i < getStylesCount(); i++) {
        if (!getStyles(i).isInitialized()) {
          return false;
        }
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any bytes are read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with the length-delimited wire type: each occurrence appends one
            // parsed Style, so repeated entries keep their stream order.
            case 10: {
              Style m =
                  input.readMessage(
                      Style.PARSER,
                      extensionRegistry);
              if (stylesBuilder_ == null) {
                ensureStylesIsMutable();
                styles_.add(m);
              } else {
                stylesBuilder_.addMessage(m);
              }
              break;
            } // case 10
            // Tag 16 is field 2 with the varint wire type; if it appears more than once the last
            // value wins.
            case 16: {
              defaultStyleIdx_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            // Any other tag is kept as an unknown field; parseUnknownField returns false only on
            // an end-group tag, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // An I/O failure wrapped inside the protobuf exception is rethrown as the original
        // IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder still learns of the fields merged
        // before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bit 0x1 marks styles_ as a private mutable copy; bit 0x2 marks defaultStyleIdx as set.
     */
    private int bitField0_;

    /**
     * Starts as the shared immutable empty list, so a builder with no edits allocates nothing.
     */
    private List<Style> styles_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: the first edit copies whatever list is held (possibly shared with a message
     * or with another builder's source) into a new ArrayList, and later edits reuse that copy.
     */
    private void ensureStylesIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        styles_ = new java.util.ArrayList<Style>(styles_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Null until a nested Style builder is requested; once created it replaces styles_ as the only
     * storage for the list.
     */
    private RepeatedFieldBuilderV3<
        Style, Style.Builder, StyleOrBuilder> stylesBuilder_;

    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public List<Style> getStylesList() {
      // List mode returns a read-only view, so callers cannot bypass ensureStylesIsMutable or
      // onChanged.
      if (stylesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(styles_);
      } else {
        return stylesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public int getStylesCount() {
      if (stylesBuilder_ == null) {
        return styles_.size();
      } else {
        return stylesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Style getStyles(int index) {
      if (stylesBuilder_ == null) {
        return styles_.get(index);
      } else {
        return stylesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder setStyles(
        int index, Style value) {
      // Null is rejected here only in list mode; in field-builder mode the value goes straight to
      // setMessage.
      if (stylesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureStylesIsMutable();
        styles_.set(index, value);
        onChanged();
      } else {
        stylesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder setStyles(
        int index, Style.Builder builderForValue) {
      // The builder argument is built immediately, so later changes to it do not reach this list.
      if (stylesBuilder_ == null) {
        ensureStylesIsMutable();
        styles_.set(index, builderForValue.build());
        onChanged();
      } else {
        stylesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder addStyles(Style value) {
      // Appends at the end; the indexed overloads insert and shift later entries right.
      if (stylesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureStylesIsMutable();
        styles_.add(value);
        onChanged();
      } else {
        stylesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder addStyles(
        int index, Style value) {
      if (stylesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureStylesIsMutable();
        styles_.add(index, value);
        onChanged();
      } else {
        stylesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder addStyles(
        Style.Builder builderForValue) {
      if (stylesBuilder_ == null) {
        ensureStylesIsMutable();
        styles_.add(builderForValue.build());
        onChanged();
      } else {
        stylesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder addStyles(
        int index, Style.Builder builderForValue) {
      if (stylesBuilder_ == null) {
        ensureStylesIsMutable();
        styles_.add(index, builderForValue.build());
        onChanged();
      } else {
        stylesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder addAllStyles(
        Iterable<? extends Style> values) {
      // Copies into an owned list first so the shared list is never changed.
      if (stylesBuilder_ == null) {
        ensureStylesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, styles_);
        onChanged();
      } else {
        stylesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder clearStyles() {
      // Drops ownership together with the list, so the next add makes a fresh ArrayList.
      if (stylesBuilder_ == null) {
        styles_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        stylesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Builder removeStyles(int index) {
      // The copy is made before the removal, so an out-of-range index leaves an owned copy behind
      // while still throwing from the list.
      if (stylesBuilder_ == null) {
        ensureStylesIsMutable();
        styles_.remove(index);
        onChanged();
      } else {
        stylesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Style.Builder getStylesBuilder(
        int index) {
      // Switches the builder to field-builder mode if it is not already, so the returned
      // Style.Builder stays linked and its edits show up in the next build.
      return getStylesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public StyleOrBuilder getStylesOrBuilder(
        int index) {
      // Returns the stored message in list mode, or the live nested builder if one exists for that
      // index in field-builder mode.
      if (stylesBuilder_ == null) {
        return styles_.get(index);  } else {
        return stylesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public List<? extends StyleOrBuilder>
         getStylesOrBuilderList() {
      if (stylesBuilder_ != null) {
        return stylesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(styles_);
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Style.Builder addStylesBuilder() {
      // Appends an empty Style and returns its builder for in-place editing; this permanently
      // switches storage to field-builder mode.
      return getStylesFieldBuilder().addBuilder(
          Style.getDefaultInstance());
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public Style.Builder addStylesBuilder(
        int index) {
      return getStylesFieldBuilder().addBuilder(
          index, Style.getDefaultInstance());
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
     */
    public List<Style.Builder>
         getStylesBuilderList() {
      // Forces field-builder mode and returns builders for every entry, so each is editable in
      // place.
      return getStylesFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        Style, Style.Builder, StyleOrBuilder>
        getStylesFieldBuilder() {
      // Hands the current list and its ownership flag to the field builder and then nulls styles_;
      // from then on every styles method takes the stylesBuilder_ branch.
      if (stylesBuilder_ == null) {
        stylesBuilder_ = new RepeatedFieldBuilderV3<
            Style, Style.Builder, StyleOrBuilder>(
                styles_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        styles_ = null;
      }
      return stylesBuilder_;
    }

    /**
     * Meaningful only while bit 0x2 is set; otherwise it reads as the default 0.
     */
    private int defaultStyleIdx_ ;
    /**
     * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
     * @return Whether the defaultStyleIdx field is set.
     */
    @Override
    public boolean hasDefaultStyleIdx() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
     * @return The defaultStyleIdx.
     */
    @Override
    public int getDefaultStyleIdx() {
      return defaultStyleIdx_;
    }
    /**
     * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
     * @param value The defaultStyleIdx to set.
     * @return This builder for chaining.
     */
    public Builder setDefaultStyleIdx(int value) {
      // Setting 0 still marks the field present, so it will be written and compared as set.
      bitField0_ |= 0x00000002;
      defaultStyleIdx_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
     * @return This builder for chaining.
     */
    public Builder clearDefaultStyleIdx() {
      // Returns the value to the default 0 and clears presence, so the field will not be written.
      bitField0_ = (bitField0_ & ~0x00000002);
      defaultStyleIdx_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * Shared empty instance returned by getDefaultInstance; it is also the comparison target in
   * mergeFrom and toBuilder.
   */
  private static final Styles DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Styles();
  }

  public static Styles getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses into a fresh builder and returns buildPartial, so this method itself does not check
   * isInitialized.
   */
  @Deprecated public static final Parser<Styles>
      PARSER = new AbstractParser<Styles>() {
    @Override
    public Styles parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Each failure path attaches what was read so far as the unfinished message, letting
        // callers inspect partial data.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Other I/O failures are wrapped so this method only throws
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  /**
   * Returns the same PARSER as the field, giving access without naming the field directly.
   */
  public static Parser<Styles> parser() {
    return PARSER;
  }

  @Override
  public Parser<Styles> getParserForType() {
    return PARSER;
  }

  @Override
  public Styles getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
