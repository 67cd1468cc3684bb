/*
 * Collects, for each style id, the set of property names used in its statements, while the tree is
 * walked. The current style id is set when a style id node is exited and cleared when its class is
 * exited; statements seen in between are added to that id's PropertyContext. A style id that
 * appears again reuses its existing context, so the properties of both classes merge.
 */
package com.garmin.monkeybrains.mss;

import com.garmin.connectiq.common.antlr.mss.MssBaseListener;
import com.garmin.connectiq.common.antlr.mss.MssParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyListener extends MssBaseListener {

  /**
   * Names from the id token go into both sets, and names from the prop token go only into the
   * all-properties set.
   */
  public static class PropertyContext {

    private final Set<String> mUserProperties;
    private final Set<String> mAllProperties;

    public PropertyContext() {
      mUserProperties = new HashSet<>();
      mAllProperties = new HashSet<>();
    }

    public Set<String> getUserProperties() {
      return mUserProperties;
    }

    public Set<String> getAllProperties() {
      return mAllProperties;
    }

    public void addUserProperty(String prop) {
      mUserProperties.add(prop);
      mAllProperties.add(prop);
    }

    public void addProperty(String prop) {
      mAllProperties.add(prop);
    }
  }

  private final Map<String, PropertyContext> mProperties;
  private String mStyleId;

  public PropertyListener() {
    mProperties = new HashMap<>();
  }

  public Map<String, PropertyContext> getProperties() {
    return mProperties;
  }

  @Override
  public void exitStyleId(MssParser.StyleIdContext ctx) {
    mStyleId = ctx.getText();
    // Keeps the existing context for a repeated style id instead of replacing it.
    if (!mProperties.containsKey(mStyleId)) {
      mProperties.put(mStyleId, new PropertyContext());
    }
  }

  @Override
  public void exitPropertyStatement(MssParser.PropertyStatementContext ctx)  {
    // Statements met while no style id is current are ignored; a statement with neither token adds
    // nothing.
    if (mStyleId != null && mProperties.containsKey(mStyleId)) {
      PropertyContext propCtx = mProperties.get(mStyleId);
      String property = null;
      if (ctx.id != null) {
        property = ctx.id.getText();
        propCtx.addUserProperty(property);
      } else if (ctx.prop != null) {
        property = ctx.prop.getText();
        propCtx.addProperty(property);
      }
    }
  }

  @Override
  public void exitStyleClass(MssParser.StyleClassContext ctx) {
    mStyleId = null;
  }
}
