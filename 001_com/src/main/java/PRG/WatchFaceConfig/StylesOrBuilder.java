package PRG.WatchFaceConfig;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access shared by Styles and its Builder, so callers can read either one without building.
 * hasDefaultStyleIdx separates an explicit 0 from an unset index.
 */
public interface StylesOrBuilder extends
        MessageOrBuilder {

  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  List<Style>
      getStylesList();
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  Style getStyles(int index);
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  int getStylesCount();
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  List<? extends StyleOrBuilder>
      getStylesOrBuilderList();
  /**
   * <code>repeated .PRG.WatchFaceConfig.Style styles = 1;</code>
   */
  StyleOrBuilder getStylesOrBuilder(
      int index);

  /**
   * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
   * @return Whether the defaultStyleIdx field is set.
   */
  boolean hasDefaultStyleIdx();
  /**
   * <code>optional int32 defaultStyleIdx = 2 [default = 0];</code>
   * @return The defaultStyleIdx.
   */
  int getDefaultStyleIdx();
}
