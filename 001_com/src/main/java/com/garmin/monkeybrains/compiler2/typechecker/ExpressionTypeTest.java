package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumValueType;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Determines the type resolution for operations that typically indicate
 * we are dealing with a number type (Integer, Long, Double and Float). This class will also guess our operation
 * result type when we have any, meaning we will have to deal with this at runtime. */
public class ExpressionTypeTest {

  /**
   * Describes one operand combination that has no result type. b is null for a unary operation,
   * and op keeps only the operation's name.
   */
  public class Error {
    public Type a;
    public Type b;
    public String op;

    public Error(Type leftType, Type rightType, InfixOperation.OperationType operation) {
      this.a = leftType;
      this.b = rightType;
      this.op = operation.toString();
    }
  }
  /**
   * Keys are the left letter followed by the right letter, as produced by getTypeLetter. Lookups
   * are exact, so a "*" entry applies only to a side whose type has no letter of its own.
   */
  private static final Map<String, String> ADD_MAP = new HashMap<>();
  static {
    // First letter is type class
    ADD_MAP.put("II", "I"); //Integer + Integer = Integer
    ADD_MAP.put("IF", "F"); //Integer + Float = Float
    ADD_MAP.put("IL", "L"); //Integer + Long = Long
    ADD_MAP.put("ID", "D"); //Integer + Double = Double
    ADD_MAP.put("IS", "S"); //Integer + String = String
    ADD_MAP.put("IC", "C"); //Integer + Char = Char

    ADD_MAP.put("FI", "F"); //Float + Integer = Float
    ADD_MAP.put("LI", "L"); //Long + Integer = Long
    ADD_MAP.put("DI", "D"); //Double + Integer = Double
    ADD_MAP.put("SI", "S"); //String + Integer = String
    ADD_MAP.put("CI", "C"); //Char + Integer = Char

    ADD_MAP.put("FF", "F"); //Float + Float = Float
    ADD_MAP.put("FL", "D"); //Float + Long = Double
    ADD_MAP.put("FD", "D"); //Float + Double = Double
    ADD_MAP.put("FS", "S"); //Float + String = String

    ADD_MAP.put("LF", "D");//Long + Float = Double
    ADD_MAP.put("DF", "D"); //Double + Float = Double
    ADD_MAP.put("SF", "S"); //String + Float = String

    ADD_MAP.put("LL", "L"); //Long + Long = Long
    ADD_MAP.put("LD", "D");//Long + Double = Double
    ADD_MAP.put("LS", "S");//Long + String = String

    ADD_MAP.put("DL", "D");//Double + Long = Double
    ADD_MAP.put("SL", "S");//String + Long = String

    ADD_MAP.put("DD", "D"); //Double + Double =  Double
    ADD_MAP.put("DS", "S");//Double + String = String

    ADD_MAP.put("SD", "S");//String + Double = String

    ADD_MAP.put("SS", "S");//String + String = String
    // Char + Long and Long + Char are absent here. getTypeResult adds them only for versions that
    // support them.
    ADD_MAP.put("SC", "S");//String + Char = String
    ADD_MAP.put("SB", "S");//String + Boolean = String
    ADD_MAP.put("SY", "S");//String + Symbol = String

    ADD_MAP.put("CS", "S");//Char + String = String
    ADD_MAP.put("BS", "S");//Boolean + String = String
    ADD_MAP.put("YS", "S");//Symbol + String = String

    // "*" is not a wildcard in runTest. "S*" matches only a String paired with a type outside the
    // lettered set, such as a user class.
    ADD_MAP.put("S*", "S");//String + Anything = String
    ADD_MAP.put("*S", "S");//Anything + String = String

    ADD_MAP.put("SN", "S"); //String + NULL = String
    ADD_MAP.put("NS", "S"); //NULL + String = String

    // Two Chars added together give a String, not a Char.
    ADD_MAP.put("CC", "S");//Char + Char = String
  }

  /**
   * Used for SUB, MUL and DIV. There are no String or Char entries, so those operands give no
   * result.
   */
  private static final Map<String, String> MATH_MAP = new HashMap<>();
  static {
    // First letter is type class
    MATH_MAP.put("II", "I"); //Integer + Integer = Integer
    MATH_MAP.put("IF", "F"); //Integer + Float = Float
    MATH_MAP.put("IL", "L"); //Integer + Long = Long
    MATH_MAP.put("ID", "D"); //Integer + Double = Double

    MATH_MAP.put("FI", "F"); //Float + Integer = Float
    MATH_MAP.put("LI", "L"); //Long + Integer = Long
    MATH_MAP.put("DI", "D"); //Double + Integer = Double

    MATH_MAP.put("FF", "F"); //Float + Float = Float
    MATH_MAP.put("FL", "D"); //Float + Long = Double
    MATH_MAP.put("FD", "D"); //Float + Double = Double

    MATH_MAP.put("LF", "D");//Long + Float = Double
    MATH_MAP.put("DF", "D"); //Double + Float = Double

    MATH_MAP.put("LL", "L"); //Long + Long = Long
    MATH_MAP.put("LD", "D");//Long + Double = Double

    MATH_MAP.put("DL", "D");//Double + Long = Double

    MATH_MAP.put("DD", "D"); //Double + Double =  Double
  }

  /**
   * Char compares only with Number or Char. Every entry yields Boolean.
   */
  private static final Map<String, String> COMPARISON_MAP = new HashMap<>();
  static {
    // First letter is type class
    COMPARISON_MAP.put("II", "B"); //Integer < Integer = Boolean
    COMPARISON_MAP.put("IF", "B"); //Integer < Float = Boolean
    COMPARISON_MAP.put("IL", "B"); //Integer < Long = Boolean
    COMPARISON_MAP.put("ID", "B"); //Integer < Double = Boolean
    COMPARISON_MAP.put("IC", "B"); //Integer < Char = Boolean

    COMPARISON_MAP.put("FI", "B"); //Float < Integer = Boolean
    COMPARISON_MAP.put("LI", "B"); //Long < Integer = Boolean
    COMPARISON_MAP.put("DI", "B"); //Double < Integer = Boolean
    COMPARISON_MAP.put("CI", "B"); //Char < Integer = Boolean

    COMPARISON_MAP.put("FF", "B"); //Float < Float = Boolean
    COMPARISON_MAP.put("FL", "B"); //Float < Long = Boolean
    COMPARISON_MAP.put("FD", "B"); //Float < Double = Boolean

    COMPARISON_MAP.put("LF", "B");//Long < Float = Boolean
    COMPARISON_MAP.put("DF", "B"); //Double < Float = Boolean

    COMPARISON_MAP.put("LL", "B"); //Long < Long = Boolean
    COMPARISON_MAP.put("LD", "B");//Long < Double = Boolean

    COMPARISON_MAP.put("DL", "B");//Double < Long = Boolean

    COMPARISON_MAP.put("DD", "B"); //Double < Double = Boolean

    COMPARISON_MAP.put("CC", "B");//Char < Char = Boolean
  }

  /**
   * Also used for MOD, so MOD accepts only Number and Long. A Long on either side makes the result
   * Long.
   */
  private static final Map<String, String> BITSHIFT_MAP = new HashMap<>();
  static {
    BITSHIFT_MAP.put("II", "I"); //Integer + Integer = Integer
    BITSHIFT_MAP.put("IL", "L"); //Integer + Long = Long

    BITSHIFT_MAP.put("LI", "L"); //Long + Integer = Long
    BITSHIFT_MAP.put("LL", "L"); //Long + Long = Long
  }

  /**
   * Shared by BITAND, BITOR and XOR. Two Booleans are accepted as well and give Boolean.
   */
  private static final Map<String, String> BIT_AND_OR_MAP = new HashMap<>();
  static {
    BIT_AND_OR_MAP.put("II", "I"); //Integer BITAND Integer = Integer
    BIT_AND_OR_MAP.put("IL", "L"); //Integer BITAND Long = Long
    BIT_AND_OR_MAP.put("LI", "L");//Long BITAND Integer = Long
    BIT_AND_OR_MAP.put("LL", "L"); //Long BITAND Long = Long
    BIT_AND_OR_MAP.put("BB", "B"); //Boolean BITAND Boolean = Boolean
  }

  /**
   * Unary tables are keyed by a single letter, because runTest uses only the left letter when b is
   * null.
   */
  private static final Map<String, String> BIT_NOT_MAP = new HashMap<>();
  static {
    BIT_NOT_MAP.put("I", "I"); //BITNOT Integer = Integer
    BIT_NOT_MAP.put("L", "L"); //BITNOT Long = Long
  }

  /**
   * AND and OR type-check only when both sides are Boolean.
   */
  private static final Map<String, String> LOGICAL_MAP = new HashMap<>();
  static {
    LOGICAL_MAP.put("BB", "B"); //Boolean + Boolean = Boolean
  }

  private static final Map<String, String> NOT_MAP = new HashMap<>();
  static {
    NOT_MAP.put("B", "B"); //! Boolean = Boolean
  }

  /**
   * Used for CANHAZPLZ. The right side must be a Symbol. There is no "NY" entry, so a null left
   * side is rejected.
   */
  private static final Map<String, String> HAS_MAP = new HashMap<>();
  static {
    HAS_MAP.put("IY", "B"); //Integer + Symbol = Boolean
    HAS_MAP.put("FY", "B"); //Float + Symbol = Boolean
    HAS_MAP.put("DY", "B"); //Double + Symbol = Boolean
    HAS_MAP.put("LY", "B"); //Long + Symbol = Boolean
    HAS_MAP.put("BY", "B"); //Boolean + Symbol = Boolean
    HAS_MAP.put("SY", "B"); //String + Symbol = Boolean
    HAS_MAP.put("CY", "B"); //Char + Symbol = Boolean
    HAS_MAP.put("YY", "B"); //Symbol + Symbol = Boolean
    HAS_MAP.put("*Y", "B"); //anything + Symbol = Boolean

  }

  /**
   * Only the presence of a key matters here. The value is never turned into a type.
   */
  private static final Map<String, String> EQUALS_WARNING_MAP = new HashMap<>();
  static { // Combos that report an error on equality when the version lacks float/char equals support
    EQUALS_WARNING_MAP.put("FL", "B");
    EQUALS_WARNING_MAP.put("LF", "B");
    EQUALS_WARNING_MAP.put("DC", "B");
    EQUALS_WARNING_MAP.put("CD", "B");
    EQUALS_WARNING_MAP.put("FC", "B");
    EQUALS_WARNING_MAP.put("CF", "B");
    EQUALS_WARNING_MAP.put("LC", "B");
    EQUALS_WARNING_MAP.put("CL", "B");
  }

  /**
   * NullType is tested before the id lookup so it gets its own letter. Any other unlisted id, for
   * example a user class, becomes "*".
   */
  private String getTypeLetter(Type type) {
    if (type instanceof NullType) {
      return "N";
    }
    switch (type.getId().toString()) {
      case "$.Toybox.Lang.Number":
        return "I";
      case "$.Toybox.Lang.Float":
        return "F";
      case "$.Toybox.Lang.Long":
        return "L";
      case "$.Toybox.Lang.Double":
        return "D";
      case "$.Toybox.Lang.Boolean":
        return "B";
      case "$.Toybox.Lang.String":
        return "S";
      case "$.Toybox.Lang.Char":
        return "C";
      case "$.Toybox.Lang.Symbol":
        return "Y";
      default:
        return "*";
    }
  }

  /**
   * Inverse of getTypeLetter. "N" gives a NullType, and an unknown letter, including "*", gives
   * Any.
   */
  private Type getType(String type) {
    NamespaceId id = NamespaceId.UNKNOWN;
    switch (type) {
      case "I":
        id = NamespaceId.NUMBER;
        break;
      case "F":
        id = NamespaceId.FLOAT;
        break;
      case "L":
        id = NamespaceId.LONG;
        break;
      case "D":
        id = NamespaceId.DOUBLE;
        break;
      case "B":
        id = NamespaceId.BOOLEAN;
        break;
      case "S":
        id = NamespaceId.STRING;
        break;
      case "C":
        id = NamespaceId.CHAR;
        break;
      case "Y":
        id = NamespaceId.SYMBOL;
        break;
      case "N":
        return new NullType();
      default:
        return new Any();
    }

    return new ObjectInstance(id);
  }

  /**
   * With b null the key is just a, which is how the unary tables are looked up. A missing key
   * yields null.
   */
  private String runTest(Map<String, String> table, String a, String b) {
    String key = a;
    if (b != null) {
      key = a + b;
    }
    if (table.containsKey(key)) {
      return table.get(key);
    }
    return null;
  }

  /**
   * Flattens a type into its concrete member types. Nested PolyTypes and EnumTypes are expanded
   * recursively, and an enum value contributes its underlying value type.
   */
  private void buildTypeList(Type type, ArrayList<Type> result) {
    if (type instanceof PolyType) {
      PolyType polyWantsAType = (PolyType) type;
      for (Type t:PolyType.expandPolyType(polyWantsAType)) {
        buildTypeList(t, result);
      }
    } else if (type instanceof EnumValueType) {
      result.add(((EnumValueType)type).getValueType());
    } else if (type instanceof EnumType) {
      buildTypeList(((EnumType)type).getValueType(), result);
    } else {
      if (!result.contains(type)) {
        result.add(type);
      }
    }
  }

  private boolean containsNull(ArrayList<Type> aList) {
    for (Type type:aList) {
      if (type instanceof NullType) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks every pairing of a member of a with a member of b. The results are deduplicated, and
   * each failing pair is reported as an Error.
   */
  public Type getTypeFor(InfixOperation.OperationType op, Type a, Type b, Namespace namespace, List<Error> errors,
                         ConnectIQVersion version) {
    ArrayList<Type> aList = new ArrayList<>();
    ArrayList<Type> bList = new ArrayList<>();
    ArrayList<Type> resultList = new ArrayList<>();
    List<Error> nullErrors = new ArrayList<>();

    buildTypeList(a, aList);
    buildTypeList(b, bList);
    // Only an explicit PolyType can make null failures deferrable. A plain Null operand still
    // reports its failures directly.
    boolean aContainsNull = a instanceof PolyType && containsNull(aList);
    boolean bContainsNull = b instanceof PolyType && containsNull(bList);

    for (Type t1:aList) {
      for (Type t2:bList) {
        Type result = getTypeResult(op, t1, t2, namespace, errors, version);
        if (result != null) {
          if (!resultList.contains(result)) {
            resultList.add(result);
          }
        } else {
          // A failing pair where one side is Null and the other operand is a nullable union is
          // held back. For example, (String or Null) + Null: "SN" gives String and "NN" fails, so
          // the result is String with no error.
          if ((aContainsNull && t2 instanceof NullType) ||
              (t1 instanceof NullType && bContainsNull)) {
            nullErrors.add(new Error(t1, t2, op));
          } else {
            errors.add(new Error(t1, t2, op));
          }

        }
      }
    }

    // Returns null when no pairing works, the single type when all pairings agree, and otherwise a
    // PolyType of the distinct results.
    if (resultList.size() == 0) {
      // No combination produced a result, so the deferred null errors are reported as well
      errors.addAll(nullErrors);
      return null;
    } else if (resultList.size() == 1) {
      return resultList.get(0);
    } else {
      return new PolyType(NamespaceId.UNKNOWN, resultList);
    }
  }

  private Type getTypeResult(InfixOperation.OperationType op, Type a, Type b, Namespace namespace,
                             List<Error> errors, ConnectIQVersion version) {

    Map<String, String> table = null;
    // Tested before the operation switch, so an Any operand yields Any even for an operation that
    // would otherwise throw.
    if (a instanceof Any || b instanceof Any) {
      //If either a or b are unknown, the result is unknown
      return new Any();
    }

    if (a == null || b == null) {
      // Something has already gone wrong in type checking. Exiting early
      return null;
    }

    String aType = getTypeLetter(a);
    String bType = getTypeLetter(b);

    switch (op) {
      case ADD:
        // See if the version has long char math
        table = ADD_MAP;
        // A null version is treated as supporting every feature. The map is copied so the shared
        // static ADD_MAP is never changed.
        if (version == null || version.hasLongCharAdditionSupport()) {
          table = new HashMap<>(ADD_MAP);
          table.put("CL", "C");
          table.put("LC", "C");
        }
        break;
      case SUB:
      case MUL:
      case DIV:
        table = MATH_MAP;
        break;
      case GT:
      case GTE:
      case LT:
      case LTE:
        table = COMPARISON_MAP;
        break;
      case EQ:
      case NE:
        // A Boolean may be compared for equality only with a Boolean or with Null. Every other
        // pair yields Boolean.
        if ((aType.equals("B") && (!bType.equals("B") && !bType.equals("N"))) ||
            (bType.equals("B") && (!aType.equals("B")) && !aType.equals("N"))) {
          // This is an error case, either side can't be a Boolean without the other side
          return null;
        }
        if (version == null || version.hasFloatCharEqualsSupport()) {
          return getType("B");
        }
        // On versions without float/char equality support, a listed pair still yields Boolean but
        // also adds an Error. The caller therefore gets both a result and an error.
        String addWarning = runTest(EQUALS_WARNING_MAP, aType, bType);
        if (addWarning != null) {
          // Mixed float/long/double/char comparison: produce boolean out value but emit an error
          errors.add(new Error(a, b, op));
        }
        return getType("B");
      case SHL:
      case SHR:
      case MOD:
        table = BITSHIFT_MAP;
        break;
      case BITAND:
      case BITOR:
      case XOR:
        table = BIT_AND_OR_MAP;
        break;
      case AND:
      case OR:
        table = LOGICAL_MAP;
        break;
      // ISA is Boolean for any operand types.
      case ISA:
        return getType("B");
      case CANHAZPLZ:
        table = HAS_MAP;
        break;
      default:
        // If we add new binary operations, we must add a matching table
        throw new CompilerException("Unsupported operation "+op);
    }

    String c = runTest(table, aType, bType);
    if (c != null) {
      return getType(c);
    }

    return null;
  }

  /**
   * Unary counterpart of the binary getTypeFor. Null members get no deferral here: every failing
   * member is reported with a null right type.
   */
  public Type getTypeFor(InfixOperation.OperationType op, Type a, Namespace namespace,
                         List<Error> errors) {
    ArrayList<Type> aList = new ArrayList<>();
    ArrayList<Type> resultList = new ArrayList<>();

    buildTypeList(a, aList);

    for (Type t1:aList) {
      Type result = getTypeFor(op, t1, namespace);
      if (result != null) {
        if (!resultList.contains(result)) {
          resultList.add(result);
        }
      } else {
        errors.add(new Error(t1, null, op));
      }
    }

    if (resultList.size() == 0) {
      return null;
    } else if (resultList.size() == 1) {
      return resultList.get(0);
    } else {
      return new PolyType(NamespaceId.UNKNOWN, resultList);
    }
  }

  private Type getTypeFor(InfixOperation.OperationType op, Type a, Namespace namespace) {

    Map<String, String> table = null;
    if (a instanceof Any) {
      //If a is unknown, the result is unknown
      return new Any();
    }

    if (a == null) {
      // Something has already gone wrong in type checking. Exiting early
      return null;
    }

    String aType = getTypeLetter(a);

    switch (op) {
      case NOT:
        // NOT on Number or Long is typed as a bitwise complement. NOT on any other type must be
        // Boolean.
        if (aType.equals("I") || aType.equals("L")) {
          table = BIT_NOT_MAP;
        } else {
          table = NOT_MAP;
        }
        break;
      case COMPL:
        table = BIT_NOT_MAP;
        break;
      default:
        // If we add new preexpression operations, we must add a matching table
        throw new CompilerException("Unsupported operation "+op);
    }

    String c = runTest(table, aType, null);
    if (c != null) {
      return getType(c);
    }

    return null;
  }
}
