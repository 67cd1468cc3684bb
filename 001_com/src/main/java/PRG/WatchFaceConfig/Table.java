/*
 * Holds a protocol buffer message with an optional Styles, a repeated list of Data entries and two
 * optional Colors values, together with a Builder that assembles it and a PARSER that reads it
 * from bytes. Every static parseFrom overload hands its input to PARSER, which fills a fresh
 * Builder through Builder.mergeFrom and returns buildPartial. Callers can also fill a Builder by
 * hand and call build or buildPartial, which copy the builder's state into a new Table that is
 * never changed afterwards. Table and Builder use different presence-bit layouts, and buildPartial
 * converts one into the other. Serialized size, hash code and the initialization check are
 * computed on first use and cached on the message.
 */
package PRG.WatchFaceConfig;

/**
 * Fields of a Table are assigned only by the constructors and by Builder.buildPartial before the
 * object is returned, so a built Table can be shared and its cached values stay correct.
 */
public final class Table extends
        com.google.protobuf.GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:PRG.WatchFaceConfig.Table)
        TableOrBuilder {
private static final long serialVersionUID = 0L;
  // Use Table.newBuilder() to construct.
  private Table(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and newInstance; dataFields_ is set to the shared empty list so the
   * list getters and getDataFieldsCount never meet null on an empty Table.
   */
  private Table() {
    dataFields_ = java.util.Collections.emptyList();
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a new empty Table for the runtime's reflective instance creation; the parameter only
    // gives the method a distinct signature.
    return new Table();
  }

  @java.lang.Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from the MBWatchFaceConfig class, and hashCode also mixes it in.
    return PRG.WatchFaceConfig.MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Table_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to Table and Builder on first
    // use and returns the same table afterwards, so reflective getField and setField calls resolve
    // through it.
    return PRG.WatchFaceConfig.MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Table_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            PRG.WatchFaceConfig.Table.class, PRG.WatchFaceConfig.Table.Builder.class);
  }

  /**
   * Presence bits of a built Table: 0x1 for styles, 0x2 for accentColors, 0x4 for dataColors. The
   * repeated dataFields needs no bit, because an empty list means absent. Builder.bitField0_ uses
   * a different layout, and buildPartial maps one onto the other.
   */
  private int bitField0_;
  /**
   * hashCode uses these field-number constants, while writeTo and getSerializedSize use the
   * literals 1 to 4, so the two sets must agree.
   */
  public static final int STYLES_FIELD_NUMBER = 1;
  private PRG.WatchFaceConfig.Styles styles_;
  /**
   * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
   * @return Whether the styles field is set.
   */
  @java.lang.Override
  public boolean hasStyles() {
    // Presence comes only from bit 0x1 and not from whether styles_ is null, so a styles value
    // explicitly set to the Styles default instance still counts as present and is written by
    // writeTo.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
   * @return The styles.
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.Styles getStyles() {
    // Never returns null: an unset field reads as the Styles default instance, so hasStyles is the
    // only way to tell unset from set-but-empty.
    return styles_ == null ? PRG.WatchFaceConfig.Styles.getDefaultInstance() : styles_;
  }
  /**
   * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.StylesOrBuilder getStylesOrBuilder() {
    return styles_ == null ? PRG.WatchFaceConfig.Styles.getDefaultInstance() : styles_;
  }

  public static final int DATAFIELDS_FIELD_NUMBER = 2;
  /**
   * The list is held by reference, and every getter below hands out this same object without
   * copying or wrapping it again.
   */
  private java.util.List<PRG.WatchFaceConfig.Data> dataFields_;
  /**
   * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
   */
  @java.lang.Override
  public java.util.List<PRG.WatchFaceConfig.Data> getDataFieldsList() {
    // Returns the stored list itself. buildPartial stores a Collections.unmodifiableList wrapper,
    // a list taken over from another Table, or the list built by the field builder.
    return dataFields_;
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
   */
  @java.lang.Override
  public java.util.List<? extends PRG.WatchFaceConfig.DataOrBuilder> 
      getDataFieldsOrBuilderList() {
    return dataFields_;
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
   */
  @java.lang.Override
  public int getDataFieldsCount() {
    // Zero for both an empty Table and the default instance, because the no-arg constructor stores
    // an empty list.
    return dataFields_.size();
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.Data getDataFields(int index) {
    // An index outside 0 to count minus 1 throws IndexOutOfBoundsException from the underlying
    // list.
    return dataFields_.get(index);
  }
  /**
   * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.DataOrBuilder getDataFieldsOrBuilder(
      int index) {
    return dataFields_.get(index);
  }

  public static final int ACCENTCOLORS_FIELD_NUMBER = 3;
  private PRG.WatchFaceConfig.Colors accentColors_;
  /**
   * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
   * @return Whether the accentColors field is set.
   */
  @java.lang.Override
  public boolean hasAccentColors() {
    // accentColors uses bit 0x2 in the built message but bit 0x4 in Builder, because the builder
    // spends 0x2 on list ownership.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
   * @return The accentColors.
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.Colors getAccentColors() {
    // Like getStyles, this falls back to the Colors default instance, so an unset value and an
    // empty value read alike here.
    return accentColors_ == null ? PRG.WatchFaceConfig.Colors.getDefaultInstance() : accentColors_;
  }
  /**
   * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.ColorsOrBuilder getAccentColorsOrBuilder() {
    return accentColors_ == null ? PRG.WatchFaceConfig.Colors.getDefaultInstance() : accentColors_;
  }

  public static final int DATACOLORS_FIELD_NUMBER = 4;
  private PRG.WatchFaceConfig.Colors dataColors_;
  /**
   * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
   * @return Whether the dataColors field is set.
   */
  @java.lang.Override
  public boolean hasDataColors() {
    // dataColors uses bit 0x4 here and bit 0x8 in Builder.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
   * @return The dataColors.
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.Colors getDataColors() {
    return dataColors_ == null ? PRG.WatchFaceConfig.Colors.getDefaultInstance() : dataColors_;
  }
  /**
   * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
   */
  @java.lang.Override
  public PRG.WatchFaceConfig.ColorsOrBuilder getDataColorsOrBuilder() {
    return dataColors_ == null ? PRG.WatchFaceConfig.Colors.getDefaultInstance() : dataColors_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 0 means known false and 1 means known
   * true. The cache stays valid because the fields never change after build.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    // The cache is read once into a local, and only a -1 value falls through to the full check
    // below.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only present submessages are checked; an unset optional field is skipped, so absence alone
    // never makes a Table uninitialized. Every Data entry is checked in order. With three entries
    // where the second fails, the loop returns false at i = 1, caches 0 and never looks at the
    // third.
    if (hasStyles()) {
      if (!getStyles().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < getDataFieldsCount(); i++) {
      if (!getDataFields(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    if (hasAccentColors()) {
      if (!getAccentColors().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    if (hasDataColors()) {
      if (!getDataColors().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    // Reached only when each present submessage and each list entry passed, and the true result is
    // cached for later calls.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Fields go out in ascending field-number order 1, 2, 3, 4, each Data entry as its own field-2
    // record, and unknown fields come last, so bytes that were read but not recognised survive a
    // round trip.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getStyles());
    }
    for (int i = 0; i < dataFields_.size(); i++) {
      output.writeMessage(2, dataFields_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(3, getAccentColors());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(4, getDataColors());
    }
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize, inherited from the base class, holds -1 until the first call stores the
    // computed total.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Each computeMessageSize counts the tag, the length varint and the payload. A Data entry
    // whose payload is 5 bytes adds 1 tag byte (18 fits in one byte), 1 length byte and 5 payload
    // bytes, 7 in all.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, getStyles());
    }
    for (int i = 0; i < dataFields_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, dataFields_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, getAccentColors());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(4, getDataColors());
    }
    // Unknown fields are counted so that the size matches exactly what writeTo emits.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    // For an argument that is not a Table, the result comes from the superclass comparison instead
    // of a direct false.
    if (!(obj instanceof PRG.WatchFaceConfig.Table)) {
      return super.equals(obj);
    }
    PRG.WatchFaceConfig.Table other = (PRG.WatchFaceConfig.Table) obj;

    // Presence is compared before value because the getters return default instances. An unset
    // styles and a styles set to the default instance read equal through getStyles, and only the
    // has-check tells them apart.
    if (hasStyles() != other.hasStyles()) return false;
    if (hasStyles()) {
      if (!getStyles()
          .equals(other.getStyles())) return false;
    }
    // The lists are compared with List.equals, element by element and in order, so [a, b] and [b,
    // a] are unequal.
    if (!getDataFieldsList()
        .equals(other.getDataFieldsList())) return false;
    if (hasAccentColors() != other.hasAccentColors()) return false;
    if (hasAccentColors()) {
      if (!getAccentColors()
          .equals(other.getAccentColors())) return false;
    }
    if (hasDataColors() != other.hasDataColors()) return false;
    if (hasDataColors()) {
      if (!getDataColors()
          .equals(other.getDataColors())) return false;
    }
    // Unknown fields take part, so two Tables with identical known fields but different
    // unrecognised bytes are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero serves as the "not computed" marker, so a hash that happens to be 0 is recomputed on
    // every call, which still gives the same answer.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // The hash starts at 41 and folds in the descriptor with 19. Each present field adds its
    // number with 37 and its value with 53, and the unknown fields are added with 29. Equal Colors
    // in accentColors only versus dataColors only fold in 3 versus 4 before the value, so those
    // two Tables usually hash apart. Absent fields and an empty list add nothing, which matches
    // equals. Integer overflow simply wraps.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasStyles()) {
      hash = (37 * hash) + STYLES_FIELD_NUMBER;
      hash = (53 * hash) + getStyles().hashCode();
    }
    if (getDataFieldsCount() > 0) {
      hash = (37 * hash) + DATAFIELDS_FIELD_NUMBER;
      hash = (53 * hash) + getDataFieldsList().hashCode();
    }
    if (hasAccentColors()) {
      hash = (37 * hash) + ACCENTCOLORS_FIELD_NUMBER;
      hash = (53 * hash) + getAccentColors().hashCode();
    }
    if (hasDataColors()) {
      hash = (37 * hash) + DATACOLORS_FIELD_NUMBER;
      hash = (53 * hash) + getDataColors().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The parseFrom overloads all delegate to PARSER. Through AbstractParser they also reject a
   * result that fails isInitialized, and malformed bytes surface as
   * InvalidProtocolBufferException.
   */
  public static PRG.WatchFaceConfig.Table parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream variants go through parseWithIOException, so a plain IOException from the stream
    // reaches the caller as itself and is not wrapped.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited form first reads a varint length and then exactly that many bytes, so several
   * Tables can follow one another in one stream; it returns null when the stream is already at its
   * end.
   */
  public static PRG.WatchFaceConfig.Table parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static PRG.WatchFaceConfig.Table parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static PRG.WatchFaceConfig.Table parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * DEFAULT_INSTANCE.toBuilder takes the short path in toBuilder, so this yields an empty Builder
   * without running any merge.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(PRG.WatchFaceConfig.Table prototype) {
    // The prototype's present fields and list entries are merged into the new builder. Its list is
    // taken over by reference until the builder first edits it, as mergeFrom(Table) describes.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom; any other Table is copied
    // field by field.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
    // A builder with a parent reports its changes upward through onChanged, so an enclosing
    // builder learns when this nested one is edited.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code PRG.WatchFaceConfig.Table}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:PRG.WatchFaceConfig.Table)
      PRG.WatchFaceConfig.TableOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return PRG.WatchFaceConfig.MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Table_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PRG.WatchFaceConfig.MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Table_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PRG.WatchFaceConfig.Table.class, PRG.WatchFaceConfig.Table.Builder.class);
    }

    // Construct using PRG.WatchFaceConfig.Table.newBuilder()
    private Builder() {
      // Plain builders rely on maybeForceBuilderInitialization to decide whether field builders
      // are made at once or lazily.
      maybeForceBuilderInitialization();
    }

    private Builder(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the runtime flag alwaysUseFieldBuilders is on, every sub-field switches to its field
     * builder immediately. Otherwise plain fields are used until an accessor first needs a field
     * builder.
     */
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getStylesFieldBuilder();
        getDataFieldsFieldBuilder();
        getAccentColorsFieldBuilder();
        getDataColorsFieldBuilder();
      }
    }
    @java.lang.Override
    public Builder clear() {
      // super.clear resets state held by the base builder, such as unknown fields, before this
      // class resets its own fields.
      super.clear();
      // Each field is reset in whichever storage currently holds it. The plain field is nulled if
      // no field builder exists; otherwise the field builder is cleared in place and kept.
      if (stylesBuilder_ == null) {
        styles_ = null;
      } else {
        stylesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000001);
      if (dataFieldsBuilder_ == null) {
        // With no list builder, the shared empty list is installed, and clearing bit 0x2 just
        // after marks it as not owned, so the next add copies it into a fresh ArrayList instead of
        // writing into the immutable empty list.
        dataFields_ = java.util.Collections.emptyList();
      } else {
        // Once a list builder exists it alone holds the entries, so dataFields_ stays null and
        // only the builder is cleared.
        dataFields_ = null;
        dataFieldsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      if (accentColorsBuilder_ == null) {
        accentColors_ = null;
      } else {
        accentColorsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      if (dataColorsBuilder_ == null) {
        dataColors_ = null;
      } else {
        dataColorsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return PRG.WatchFaceConfig.MBWatchFaceConfig.internal_static_PRG_WatchFaceConfig_Table_descriptor;
    }

    @java.lang.Override
    public PRG.WatchFaceConfig.Table getDefaultInstanceForType() {
      return PRG.WatchFaceConfig.Table.getDefaultInstance();
    }

    @java.lang.Override
    public PRG.WatchFaceConfig.Table build() {
      // build differs from buildPartial only in rejecting a result whose present submessages fail
      // isInitialized, by throwing UninitializedMessageException.
      PRG.WatchFaceConfig.Table result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public PRG.WatchFaceConfig.Table buildPartial() {
      PRG.WatchFaceConfig.Table result = new PRG.WatchFaceConfig.Table(this);
      // from_bitField0_ is a snapshot of the builder bits, and to_bitField0_ collects the message
      // bits: builder 0x1 becomes 0x1, 0x4 becomes 0x2 and 0x8 becomes 0x4, while 0x2 records list
      // ownership and is not carried over. Builder bits 0xD (styles, accent, data colors, list not
      // owned) become message bits 0x7.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        if (stylesBuilder_ == null) {
          result.styles_ = styles_;
        } else {
          result.styles_ = stylesBuilder_.build();
        }
        to_bitField0_ |= 0x00000001;
      }
      if (dataFieldsBuilder_ == null) {
        // When the builder owns a mutable ArrayList, the list is wrapped unmodifiable and
        // ownership bit 0x2 is cleared. The new Table and the builder then share that list, and
        // any later builder edit goes through ensureDataFieldsIsMutable, which copies first, so
        // the built Table never sees it.
        if (((bitField0_ & 0x00000002) != 0)) {
          dataFields_ = java.util.Collections.unmodifiableList(dataFields_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.dataFields_ = dataFields_;
      } else {
        // In field-builder mode the list builder produces the list for the result, and the plain
        // field is not used.
        result.dataFields_ = dataFieldsBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        if (accentColorsBuilder_ == null) {
          result.accentColors_ = accentColors_;
        } else {
          result.accentColors_ = accentColorsBuilder_.build();
        }
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        if (dataColorsBuilder_ == null) {
          result.dataColors_ = dataColors_;
        } else {
          result.dataColors_ = dataColorsBuilder_.build();
        }
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ = to_bitField0_;
      // onBuilt lets the base builder record that its current contents were just built, which
      // affects when later changes notify a parent builder.
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      // This override and the ones that follow only delegate to the superclass, narrowing the
      // return type to Builder so calls can be chained.
      return super.clone();
    }
    @java.lang.Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, java.lang.Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A Table argument takes the typed merge below; any other Message is merged by the
      // superclass through reflection over its fields.
      if (other instanceof PRG.WatchFaceConfig.Table) {
        return mergeFrom((PRG.WatchFaceConfig.Table)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(PRG.WatchFaceConfig.Table other) {
      // Merging the default instance is a no-op, and the method returns before even calling
      // onChanged.
      if (other == PRG.WatchFaceConfig.Table.getDefaultInstance()) return this;
      // Optional submessages present in other are merged through mergeStyles and its siblings
      // rather than simply replaced.
      if (other.hasStyles()) {
        mergeStyles(other.getStyles());
      }
      if (dataFieldsBuilder_ == null) {
        // List entries are appended after the existing ones: [a] merged with [b, c] gives [a, b,
        // c]. When this list is empty, other's list is taken over by reference with no copy, and
        // bit 0x2 is cleared so the next edit copies it into a new ArrayList first.
        if (!other.dataFields_.isEmpty()) {
          if (dataFields_.isEmpty()) {
            dataFields_ = other.dataFields_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureDataFieldsIsMutable();
            dataFields_.addAll(other.dataFields_);
          }
          onChanged();
        }
      } else {
        if (!other.dataFields_.isEmpty()) {
          // In field-builder mode with an empty builder, the builder is disposed and other's list
          // is taken over directly. A new field builder is created only when
          // alwaysUseFieldBuilders is set; a non-empty builder has other's messages appended
          // instead.
          if (dataFieldsBuilder_.isEmpty()) {
            dataFieldsBuilder_.dispose();
            dataFieldsBuilder_ = null;
            dataFields_ = other.dataFields_;
            bitField0_ = (bitField0_ & ~0x00000002);
            dataFieldsBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getDataFieldsFieldBuilder() : null;
          } else {
            dataFieldsBuilder_.addAllMessages(other.dataFields_);
          }
        }
      }
      if (other.hasAccentColors()) {
        mergeAccentColors(other.getAccentColors());
      }
      if (other.hasDataColors()) {
        mergeDataColors(other.getDataColors());
      }
      // Unknown fields of other are merged as well, so unrecognised bytes survive toBuilder and
      // newBuilder(prototype).
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // Performs the same checks as Table.isInitialized but caches nothing, because the builder's
      // contents can still change between calls.
      if (hasStyles()) {
        if (!getStyles().isInitialized()) {
          return false;
        }
      }
      for (int i = 0; i < getDataFieldsCount(); i++) {
        if (!getDataFields(i).isInitialized()) {
          return false;
        }
      }
      if (hasAccentColors()) {
        if (!getAccentColors().isInitialized()) {
          return false;
        }
      }
      if (hasDataColors()) {
        if (!getDataColors().isInitialized()) {
          return false;
        }
      }
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected up front, before any input is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which ends the loop. Each tag is the field
          // number shifted left by 3 or'ed with the wire type 2 for length-delimited data: 10, 18,
          // 26 and 34 for fields 1 to 4. Any other tag, including field 1 sent with a different
          // wire type, goes to the default branch and is kept as an unknown field.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10:
              {
                // Field 1 is read straight into the field builder's child builder, so a second
                // occurrence merges into the first instead of replacing it, and presence bit 0x1
                // is set.
                input.readMessage(
                    getStylesFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
            case 18:
              {
                // Each tag-18 record is parsed into a complete Data and appended, so repeated
                // records accumulate in stream order, using whichever list storage is active.
                PRG.WatchFaceConfig.Data m =
                    input.readMessage(
                        PRG.WatchFaceConfig.Data.PARSER,
                        extensionRegistry);
                if (dataFieldsBuilder_ == null) {
                  ensureDataFieldsIsMutable();
                  dataFields_.add(m);
                } else {
                  dataFieldsBuilder_.addMessage(m);
                }
                break;
              } // case 18
            case 26:
              {
                input.readMessage(
                    getAccentColorsFieldBuilder().getBuilder(),
                    extensionRegistry);
                // This sets builder bit 0x4 for accentColors, not the message's 0x2; buildPartial
                // later converts it.
                bitField0_ |= 0x00000004;
                break;
              } // case 26
            case 34:
              {
                input.readMessage(
                    getDataColorsFieldBuilder().getBuilder(),
                    extensionRegistry);
                // dataColors sets builder bit 0x8, which buildPartial maps to message bit 0x4.
                bitField0_ |= 0x00000008;
                break;
              } // case 34
            default:
              {
                // parseUnknownField stores the field among the unknown fields and returns false
                // only for an end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // When the protobuf exception only wraps an IOException from the stream, that original
        // IOException is thrown instead.
        throw e.unwrapIOException();
      } finally {
        // Running onChanged in finally means parent builders hear about fields already merged,
        // even when parsing fails partway through.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder bits: 0x1 styles set, 0x2 dataFields_ is a private ArrayList this builder may mutate
     * (ownership, not presence), 0x4 accentColors set, 0x8 dataColors set.
     */
    private int bitField0_;

    /**
     * Each singular submessage lives either in its plain field or, once created, in its field
     * builder, and never in both; the accessors branch on whether the field builder is null.
     */
    private PRG.WatchFaceConfig.Styles styles_;
    private com.google.protobuf.SingleFieldBuilderV3<
        PRG.WatchFaceConfig.Styles, PRG.WatchFaceConfig.Styles.Builder, PRG.WatchFaceConfig.StylesOrBuilder> stylesBuilder_;
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     * @return Whether the styles field is set.
     */
    public boolean hasStyles() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     * @return The styles.
     */
    public PRG.WatchFaceConfig.Styles getStyles() {
      // Once getStylesFieldBuilder has run, styles_ is null and the value is read from
      // stylesBuilder_.
      if (stylesBuilder_ == null) {
        return styles_ == null ? PRG.WatchFaceConfig.Styles.getDefaultInstance() : styles_;
      } else {
        return stylesBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     */
    public Builder setStyles(PRG.WatchFaceConfig.Styles value) {
      // The null check guards only the plain path; on the field-builder path the value goes
      // straight to stylesBuilder_.setMessage.
      if (stylesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        styles_ = value;
        onChanged();
      } else {
        stylesBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     */
    public Builder setStyles(
        PRG.WatchFaceConfig.Styles.Builder builderForValue) {
      if (stylesBuilder_ == null) {
        // builderForValue.build() throws if that builder's contents are not initialized. A built
        // snapshot is stored, so later edits to builderForValue do not reach this field.
        styles_ = builderForValue.build();
        onChanged();
      } else {
        stylesBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     */
    public Builder mergeStyles(PRG.WatchFaceConfig.Styles value) {
      if (stylesBuilder_ == null) {
        // An existing, non-null value that is not the default instance is merged with the incoming
        // one into a new Styles. If styles is unset, null or the default instance, value simply
        // replaces it, so mergeStyles(x) on an unset field stores x itself.
        if (((bitField0_ & 0x00000001) != 0) &&
          styles_ != null &&
          styles_ != PRG.WatchFaceConfig.Styles.getDefaultInstance()) {
          styles_ =
            PRG.WatchFaceConfig.Styles.newBuilder(styles_).mergeFrom(value).buildPartial();
        } else {
          styles_ = value;
        }
        onChanged();
      } else {
        stylesBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     */
    public Builder clearStyles() {
      if (stylesBuilder_ == null) {
        styles_ = null;
        onChanged();
      } else {
        stylesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000001);
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     */
    public PRG.WatchFaceConfig.Styles.Builder getStylesBuilder() {
      // The field is marked present before the child builder is returned, so merely asking for it
      // makes hasStyles true and build writes field 1 even when nothing is set on the child.
      bitField0_ |= 0x00000001;
      onChanged();
      return getStylesFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     */
    public PRG.WatchFaceConfig.StylesOrBuilder getStylesOrBuilder() {
      if (stylesBuilder_ != null) {
        return stylesBuilder_.getMessageOrBuilder();
      } else {
        return styles_ == null ?
            PRG.WatchFaceConfig.Styles.getDefaultInstance() : styles_;
      }
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Styles styles = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        PRG.WatchFaceConfig.Styles, PRG.WatchFaceConfig.Styles.Builder, PRG.WatchFaceConfig.StylesOrBuilder> 
        getStylesFieldBuilder() {
      // The first call moves the current value, or the default instance if unset, into a new
      // SingleFieldBuilderV3 and nulls styles_. From then on every styles accessor in this builder
      // goes through stylesBuilder_.
      if (stylesBuilder_ == null) {
        stylesBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            PRG.WatchFaceConfig.Styles, PRG.WatchFaceConfig.Styles.Builder, PRG.WatchFaceConfig.StylesOrBuilder>(
                getStyles(),
                getParentForChildren(),
                isClean());
        styles_ = null;
      }
      return stylesBuilder_;
    }

    private java.util.List<PRG.WatchFaceConfig.Data> dataFields_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write guard: with bit 0x2 clear, dataFields_ may be the shared empty list or a list
     * shared with a built Table, so it is copied into a new ArrayList before the first mutation.
     * After buildPartial shares [a, b], addDataFields(c) copies to a new [a, b] and appends c, and
     * the built Table keeps [a, b].
     */
    private void ensureDataFieldsIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        dataFields_ = new java.util.ArrayList<PRG.WatchFaceConfig.Data>(dataFields_);
        bitField0_ |= 0x00000002;
      }
    }

    private com.google.protobuf.RepeatedFieldBuilderV3<
        PRG.WatchFaceConfig.Data, PRG.WatchFaceConfig.Data.Builder, PRG.WatchFaceConfig.DataOrBuilder> dataFieldsBuilder_;

    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public java.util.List<PRG.WatchFaceConfig.Data> getDataFieldsList() {
      // On the plain path callers get a read-only view, so all changes must go through the builder
      // methods, which keep the ownership bit right.
      if (dataFieldsBuilder_ == null) {
        return java.util.Collections.unmodifiableList(dataFields_);
      } else {
        return dataFieldsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public int getDataFieldsCount() {
      if (dataFieldsBuilder_ == null) {
        return dataFields_.size();
      } else {
        return dataFieldsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public PRG.WatchFaceConfig.Data getDataFields(int index) {
      if (dataFieldsBuilder_ == null) {
        return dataFields_.get(index);
      } else {
        return dataFieldsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder setDataFields(
        int index, PRG.WatchFaceConfig.Data value) {
      if (dataFieldsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDataFieldsIsMutable();
        // An out-of-range index throws IndexOutOfBoundsException, possibly after the list has
        // already been copied.
        dataFields_.set(index, value);
        onChanged();
      } else {
        dataFieldsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder setDataFields(
        int index, PRG.WatchFaceConfig.Data.Builder builderForValue) {
      if (dataFieldsBuilder_ == null) {
        ensureDataFieldsIsMutable();
        dataFields_.set(index, builderForValue.build());
        onChanged();
      } else {
        dataFieldsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder addDataFields(PRG.WatchFaceConfig.Data value) {
      // A null value is rejected on the plain path before the list is copied or changed.
      if (dataFieldsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDataFieldsIsMutable();
        dataFields_.add(value);
        onChanged();
      } else {
        dataFieldsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder addDataFields(
        int index, PRG.WatchFaceConfig.Data value) {
      if (dataFieldsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDataFieldsIsMutable();
        // Inserting at index shifts later entries up: adding x at 1 in [a, b] gives [a, x, b].
        dataFields_.add(index, value);
        onChanged();
      } else {
        dataFieldsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder addDataFields(
        PRG.WatchFaceConfig.Data.Builder builderForValue) {
      if (dataFieldsBuilder_ == null) {
        ensureDataFieldsIsMutable();
        dataFields_.add(builderForValue.build());
        onChanged();
      } else {
        dataFieldsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder addDataFields(
        int index, PRG.WatchFaceConfig.Data.Builder builderForValue) {
      if (dataFieldsBuilder_ == null) {
        ensureDataFieldsIsMutable();
        dataFields_.add(index, builderForValue.build());
        onChanged();
      } else {
        dataFieldsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder addAllDataFields(
        java.lang.Iterable<? extends PRG.WatchFaceConfig.Data> values) {
      if (dataFieldsBuilder_ == null) {
        ensureDataFieldsIsMutable();
        // The library's addAll helper appends values in iteration order onto the now-owned
        // ArrayList.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, dataFields_);
        onChanged();
      } else {
        dataFieldsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder clearDataFields() {
      if (dataFieldsBuilder_ == null) {
        // The shared empty list is restored and ownership is dropped, with no copy made.
        dataFields_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        dataFieldsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public Builder removeDataFields(int index) {
      if (dataFieldsBuilder_ == null) {
        ensureDataFieldsIsMutable();
        // Removing shifts later entries down: removing index 0 from [a, b, c] leaves [b, c].
        dataFields_.remove(index);
        onChanged();
      } else {
        dataFieldsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public PRG.WatchFaceConfig.Data.Builder getDataFieldsBuilder(
        int index) {
      // Asking for a per-entry builder switches the whole list into field-builder mode for the
      // rest of this Builder's life.
      return getDataFieldsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public PRG.WatchFaceConfig.DataOrBuilder getDataFieldsOrBuilder(
        int index) {
      if (dataFieldsBuilder_ == null) {
        return dataFields_.get(index);  } else {
        return dataFieldsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public java.util.List<? extends PRG.WatchFaceConfig.DataOrBuilder> 
         getDataFieldsOrBuilderList() {
      if (dataFieldsBuilder_ != null) {
        return dataFieldsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(dataFields_);
      }
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public PRG.WatchFaceConfig.Data.Builder addDataFieldsBuilder() {
      // A default Data entry is appended and its builder returned; the entry stays in the list
      // even if it is never edited.
      return getDataFieldsFieldBuilder().addBuilder(
          PRG.WatchFaceConfig.Data.getDefaultInstance());
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public PRG.WatchFaceConfig.Data.Builder addDataFieldsBuilder(
        int index) {
      return getDataFieldsFieldBuilder().addBuilder(
          index, PRG.WatchFaceConfig.Data.getDefaultInstance());
    }
    /**
     * <code>repeated .PRG.WatchFaceConfig.Data dataFields = 2;</code>
     */
    public java.util.List<PRG.WatchFaceConfig.Data.Builder> 
         getDataFieldsBuilderList() {
      // This also forces field-builder mode, so the returned list reflects the entries held by
      // dataFieldsBuilder_.
      return getDataFieldsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        PRG.WatchFaceConfig.Data, PRG.WatchFaceConfig.Data.Builder, PRG.WatchFaceConfig.DataOrBuilder> 
        getDataFieldsFieldBuilder() {
      if (dataFieldsBuilder_ == null) {
        // Bit 0x2 is passed so the list builder knows whether it may mutate dataFields_ in place
        // or must copy it first. After the handover dataFields_ is nulled and the list builder
        // holds the entries.
        dataFieldsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            PRG.WatchFaceConfig.Data, PRG.WatchFaceConfig.Data.Builder, PRG.WatchFaceConfig.DataOrBuilder>(
                dataFields_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        dataFields_ = null;
      }
      return dataFieldsBuilder_;
    }

    private PRG.WatchFaceConfig.Colors accentColors_;
    private com.google.protobuf.SingleFieldBuilderV3<
        PRG.WatchFaceConfig.Colors, PRG.WatchFaceConfig.Colors.Builder, PRG.WatchFaceConfig.ColorsOrBuilder> accentColorsBuilder_;
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     * @return Whether the accentColors field is set.
     */
    public boolean hasAccentColors() {
      // Builder bit 0x4 marks accentColors; the built Table uses 0x2 for the same field.
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     * @return The accentColors.
     */
    public PRG.WatchFaceConfig.Colors getAccentColors() {
      if (accentColorsBuilder_ == null) {
        return accentColors_ == null ? PRG.WatchFaceConfig.Colors.getDefaultInstance() : accentColors_;
      } else {
        return accentColorsBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     */
    public Builder setAccentColors(PRG.WatchFaceConfig.Colors value) {
      if (accentColorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        accentColors_ = value;
        onChanged();
      } else {
        accentColorsBuilder_.setMessage(value);
      }
      // The presence bit is set after either path, so a value equal to the default instance still
      // counts as present.
      bitField0_ |= 0x00000004;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     */
    public Builder setAccentColors(
        PRG.WatchFaceConfig.Colors.Builder builderForValue) {
      if (accentColorsBuilder_ == null) {
        accentColors_ = builderForValue.build();
        onChanged();
      } else {
        accentColorsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     */
    public Builder mergeAccentColors(PRG.WatchFaceConfig.Colors value) {
      // This uses the same merge-or-replace rule as mergeStyles: a present, non-default value is
      // merged, and anything else is replaced by value.
      if (accentColorsBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0) &&
          accentColors_ != null &&
          accentColors_ != PRG.WatchFaceConfig.Colors.getDefaultInstance()) {
          accentColors_ =
            PRG.WatchFaceConfig.Colors.newBuilder(accentColors_).mergeFrom(value).buildPartial();
        } else {
          accentColors_ = value;
        }
        onChanged();
      } else {
        accentColorsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000004;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     */
    public Builder clearAccentColors() {
      if (accentColorsBuilder_ == null) {
        accentColors_ = null;
        onChanged();
      } else {
        accentColorsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     */
    public PRG.WatchFaceConfig.Colors.Builder getAccentColorsBuilder() {
      // As with getStylesBuilder, asking for the child builder alone marks accentColors present.
      bitField0_ |= 0x00000004;
      onChanged();
      return getAccentColorsFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     */
    public PRG.WatchFaceConfig.ColorsOrBuilder getAccentColorsOrBuilder() {
      if (accentColorsBuilder_ != null) {
        return accentColorsBuilder_.getMessageOrBuilder();
      } else {
        return accentColors_ == null ?
            PRG.WatchFaceConfig.Colors.getDefaultInstance() : accentColors_;
      }
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors accentColors = 3;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        PRG.WatchFaceConfig.Colors, PRG.WatchFaceConfig.Colors.Builder, PRG.WatchFaceConfig.ColorsOrBuilder> 
        getAccentColorsFieldBuilder() {
      if (accentColorsBuilder_ == null) {
        // The current value moves into the new field builder, and accentColors_ is nulled so only
        // one storage holds it.
        accentColorsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            PRG.WatchFaceConfig.Colors, PRG.WatchFaceConfig.Colors.Builder, PRG.WatchFaceConfig.ColorsOrBuilder>(
                getAccentColors(),
                getParentForChildren(),
                isClean());
        accentColors_ = null;
      }
      return accentColorsBuilder_;
    }

    private PRG.WatchFaceConfig.Colors dataColors_;
    private com.google.protobuf.SingleFieldBuilderV3<
        PRG.WatchFaceConfig.Colors, PRG.WatchFaceConfig.Colors.Builder, PRG.WatchFaceConfig.ColorsOrBuilder> dataColorsBuilder_;
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     * @return Whether the dataColors field is set.
     */
    public boolean hasDataColors() {
      // Builder bit 0x8 marks dataColors; the built Table uses 0x4.
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     * @return The dataColors.
     */
    public PRG.WatchFaceConfig.Colors getDataColors() {
      if (dataColorsBuilder_ == null) {
        return dataColors_ == null ? PRG.WatchFaceConfig.Colors.getDefaultInstance() : dataColors_;
      } else {
        return dataColorsBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     */
    public Builder setDataColors(PRG.WatchFaceConfig.Colors value) {
      if (dataColorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        dataColors_ = value;
        onChanged();
      } else {
        dataColorsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     */
    public Builder setDataColors(
        PRG.WatchFaceConfig.Colors.Builder builderForValue) {
      if (dataColorsBuilder_ == null) {
        dataColors_ = builderForValue.build();
        onChanged();
      } else {
        dataColorsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     */
    public Builder mergeDataColors(PRG.WatchFaceConfig.Colors value) {
      if (dataColorsBuilder_ == null) {
        // The same merge-or-replace rule as for the other submessages applies, keyed on bit 0x8.
        if (((bitField0_ & 0x00000008) != 0) &&
          dataColors_ != null &&
          dataColors_ != PRG.WatchFaceConfig.Colors.getDefaultInstance()) {
          dataColors_ =
            PRG.WatchFaceConfig.Colors.newBuilder(dataColors_).mergeFrom(value).buildPartial();
        } else {
          dataColors_ = value;
        }
        onChanged();
      } else {
        dataColorsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     */
    public Builder clearDataColors() {
      if (dataColorsBuilder_ == null) {
        dataColors_ = null;
        onChanged();
      } else {
        dataColorsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      return this;
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     */
    public PRG.WatchFaceConfig.Colors.Builder getDataColorsBuilder() {
      // Obtaining this child builder marks dataColors present, so build will emit field 4 even if
      // the child stays empty.
      bitField0_ |= 0x00000008;
      onChanged();
      return getDataColorsFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     */
    public PRG.WatchFaceConfig.ColorsOrBuilder getDataColorsOrBuilder() {
      if (dataColorsBuilder_ != null) {
        return dataColorsBuilder_.getMessageOrBuilder();
      } else {
        return dataColors_ == null ?
            PRG.WatchFaceConfig.Colors.getDefaultInstance() : dataColors_;
      }
    }
    /**
     * <code>optional .PRG.WatchFaceConfig.Colors dataColors = 4;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        PRG.WatchFaceConfig.Colors, PRG.WatchFaceConfig.Colors.Builder, PRG.WatchFaceConfig.ColorsOrBuilder> 
        getDataColorsFieldBuilder() {
      if (dataColorsBuilder_ == null) {
        // Passing getDataColors() seeds the field builder with the default instance when the field
        // is unset.
        dataColorsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            PRG.WatchFaceConfig.Colors, PRG.WatchFaceConfig.Colors.Builder, PRG.WatchFaceConfig.ColorsOrBuilder>(
                getDataColors(),
                getParentForChildren(),
                isClean());
        dataColors_ = null;
      }
      return dataColorsBuilder_;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Both unknown-field overrides only delegate, fixing the return type to Builder for
      // chaining.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:PRG.WatchFaceConfig.Table)
  }

  // @@protoc_insertion_point(class_scope:PRG.WatchFaceConfig.Table)
  private static final PRG.WatchFaceConfig.Table DEFAULT_INSTANCE;
  static {
    // Created once when the class is initialized. toBuilder and mergeFrom compare against it by
    // identity, which relies on it being this single instance.
    DEFAULT_INSTANCE = new PRG.WatchFaceConfig.Table();
  }

  public static PRG.WatchFaceConfig.Table getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Marked deprecated; parser() and getParserForType return this same object.
   */
  @java.lang.Deprecated public static final com.google.protobuf.Parser<Table>
      PARSER = new com.google.protobuf.AbstractParser<Table>() {
    @java.lang.Override
    public Table parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // parsePartialFrom fills a fresh Builder and returns buildPartial without any initialization
      // check. On each failure below, the thrown exception carries whatever was read so far
      // through setUnfinishedMessage.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // An UninitializedMessageException is turned into an InvalidProtocolBufferException, so
        // callers deal with one exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other IOException is wrapped, so this method only ever throws
        // InvalidProtocolBufferException.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<Table> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<Table> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public PRG.WatchFaceConfig.Table getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
