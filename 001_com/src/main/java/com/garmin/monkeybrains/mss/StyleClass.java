/*
 * Holds one style class's properties in two maps, both keyed by property name, and writes them out
 * as a Monkey C module of constants. The raw text and source location are stored by the
 * three-argument addProperty and used for duplicate checks. The typed ValueTypePair stored by the
 * two-argument overload is what write emits, so a property whose type was not recognized appears
 * in the raw map only.
 */
package com.garmin.monkeybrains.mss;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.languageserver.project.Location;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.Token;

/**
 * A style class for mss css style file.
 */
public class StyleClass {

  /**
   * Each type string fills the "as" clause of an emitted constant; APICONSTANT and ARRAY have
   * empty strings and are written without one.
   */
  public enum ValueType {
    NUMBER("Number"),
    LONG("Long"),
    FLOAT("Float"),
    DOUBLE("Double"),
    STRING("String"),
    BOOLEAN("Boolean"),
    SYBMOL("Symbol"),
    APICONSTANT(""),
    ARRAY("");

    private final String mArg;
    private ValueType(String arg) {
      mArg = arg;
    }

    public String getTypeString() {
      return mArg;
    }
  }

  public static class ValueTypePair {
    private final String mValue;
    private final ValueType mType;

    public ValueTypePair(String value, ValueType type) {
      mValue = value;
      mType = type;
    }

    public String getValue() {
      return mValue;
    }

    public ValueType getType() {
      return mType;
    }
  }

  /**
   * A repeated id overwrites its earlier value and location in each map.
   */
  private final Map<String, String> mProperties = new HashMap<>();
  private final HashMap<String, ValueTypePair> mPropertiesWithTypes = new HashMap<>();
  private final Map<String, Location> mPropertyLocations;
  private final File mFile;

  public StyleClass(String filename, Token token) {
    mFile = new File(filename);
    mPropertyLocations = new HashMap<>();
  }

  public void addProperty(String id, String value, Token token) {
    mProperties.put(id, value);
    mPropertyLocations.put(id, getLocation(token));
  }

  public void addProperty(String id, ValueTypePair valueTypePair) {
    mPropertiesWithTypes.put(id, valueTypePair);
  }

  public boolean hasProperty(String id) {
    return mProperties.containsKey(id);
  }

  public Map<String, String> getProperties() {
    return mProperties;
  }

  /**
   * Nothing is emitted when there are no typed properties. Constants come out in HashMap order,
   * not source order. For example, the id "color" with ("0xFF0000", NUMBER) is written as "const
   * color as Number = 0xFF0000;".
   */
  public void write(String moduleName, MonkeyCWriter writer, NamespaceId cur) {
    cur = NamespaceId.get(cur, moduleName);
    if (!mPropertiesWithTypes.isEmpty()) {
      writer.emitLine(String.format("module %s {", moduleName));
      for (Map.Entry<String, ValueTypePair> property : mPropertiesWithTypes.entrySet()) {
        String id = property.getKey();
        ValueTypePair valueTypePair = property.getValue();
        ValueType valueType = valueTypePair.getType();
        String value = valueTypePair.getValue();
        switch (valueType) {
          case NUMBER:
          case FLOAT:
          case SYBMOL:
          case BOOLEAN:
          case LONG:
          case DOUBLE:
          case STRING:
            writer.emitLine("const " + id + " as " + valueType.getTypeString() + " = " + value + ";");
            break;
          case APICONSTANT:
          case ARRAY:
            writer.emitLine("const " + id + " = " + value + ";");
            break;
        }
      }
      writer.emitLine(String.format("} // %s", moduleName));
    }
  }

  private Location getLocation(Token token) {
    // The Location line is zero-based, so the token's one-based line number is reduced by 1; the
    // column is the token's character position in its line.
    return new Location(mFile, token.getLine()-1, token.getCharPositionInLine());
  }
}
