package PRG.WatchFaceConfig;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access to a table of optional styles, repeated data fields and two optional color sets.
 * Check the has methods before relying on an optional field.
 */
public interface TableOrBuilder extends
        MessageOrBuilder {

  /**
   * @return Whether the styles field is set.
   */
  boolean hasStyles();
  /**
   * @return The styles.
   */
  Styles getStyles();
  StylesOrBuilder getStylesOrBuilder();

  List<Data>
      getDataFieldsList();
  Data getDataFields(int index);
  int getDataFieldsCount();
  List<? extends DataOrBuilder>
      getDataFieldsOrBuilderList();
  DataOrBuilder getDataFieldsOrBuilder(
      int index);

  /**
   * @return Whether the accentColors field is set.
   */
  boolean hasAccentColors();
  /**
   * @return The accentColors.
   */
  Colors getAccentColors();
  ColorsOrBuilder getAccentColorsOrBuilder();

  /**
   * @return Whether the dataColors field is set.
   */
  boolean hasDataColors();
  /**
   * @return The dataColors.
   */
  Colors getDataColors();
  ColorsOrBuilder getDataColorsOrBuilder();
}
