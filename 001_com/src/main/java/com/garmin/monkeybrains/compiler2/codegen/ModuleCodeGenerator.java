/*
 * Renders one module, class or class-statics namespace as a text CLASSDEF block. The block opens
 * with a header: app-type flags, an optional permission marker, the superclass, the statics entry,
 * the module id and the nearest enclosing module. After the header come one line per member giving
 * its flags and a typed value, and then END. process collects the header data and writes the
 * generated superclass and initializer fields. It passes user members to writeMembers, which uses
 * buildFlags, and then checks the field total against a limit that depends on opcode version. A
 * class with statics makes one recursive call that appends its statics block after its own.
 * Members also fill shared context state: visible symbols, the string and container tables, and
 * debug info.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.CodeGenerator;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.TypeChecker;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.ByteArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.ContainerValue;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class ModuleCodeGenerator {

   /**
    * Keywords written into the block; each member line ends with one of the value keywords
    * followed by an operand and a semicolon.
    */
   private static final String LABEL_CLASSDEF                  = "CLASSDEF";
   private static final String LABEL_CLASSDEF_END              = "END";
   private static final String LABEL_APPTYPE                   = "APPTYPE";
   private static final String LABEL_PERMISSION_REQUIRED       = "PERMISSIONREQUIRED";
   private static final String LABEL_EXTENDS                   = "EXTENDS";
   private static final String LABEL_STATIC_ENTRY              = "STATICENTRY";
   private static final String LABEL_MODULE_ID                 = "MODULEID";
   private static final String LABEL_PARENT                    = "PARENT";
   private static final String LABEL_MODULE                    = "MODULE";
   private static final String LABEL_CLASS                     = "CLASS";
   private static final String LABEL_METHOD                    = "METHOD";
   private static final String LABEL_INT                       = "INT";
   private static final String LABEL_FLOAT                     = "FLOAT";
   private static final String LABEL_LONG                      = "LONG";
   private static final String LABEL_DOUBLE                    = "DOUBLE";
   private static final String LABEL_BOOLEAN                   = "BOOLEAN";
   private static final String LABEL_SYMBOL                    = "SYMBOL";
   private static final String LABEL_STRING                    = "STRING";
   private static final String LABEL_CHAR                      = "CHAR";
   private static final String LABEL_BYTEARRAY                 = "BYTEARRAY";
   private static final String LABEL_ARRAY                     = "ARRAY";
   private static final String LABEL_HASH                      = "HASH";
   private static final String LABEL_NULL                      = "NULL";

   /**
    * Indentation levels: the CLASSDEF and END lines use two spaces, header properties use four,
    * and member lines use six followed by "name flags ".
    */
   private static final String FORMAT_CLASSDEF                 = "  %s";
   private static final String FORMAT_CLASSDEF_PROP            = "    %s";
   private static final String FORMAT_MEMBER_FLAGS             = "      %s %d ";

   /**
    * Upper bound on generated plus written member fields: 255 without V2 opcodes and 65535 with
    * them.
    */
   private static final int    MAX_NUM_V1_FIELDS               = 0xFF;
   private static final int    MAX_NUM_V2_FIELDS               = 0xFFFF;

   private final CodeGeneratorContext mContext;
   private final CodeGenerator        mCodeGenerator;
   private final Namespace            mNamespace;
   /**
    * Replaced by a new writer on every process call and shared with writeMembers, so output from
    * one call goes only to that call's buffer.
    */
   private PrintWriter                mWriter;

   public ModuleCodeGenerator(CodeGenerator codeGenerator, CodeGeneratorContext context) {
      mCodeGenerator     = codeGenerator;
      mContext           = context;
      mNamespace         = context.getNamespace();
      mWriter            = null;
   }

   /**
    * Treats the namespace as an ordinary module or class, not as a statics block.
    */
   public String process(Moduledef moduledef) {
      return process(moduledef, false);
   }

   /**
    * The statics flag marks the nested call that writes a class's statics block. It changes member
    * flags, how the parent is resolved and the wording of error messages. Returns the complete
    * block text, including any appended statics block.
    */
   public String process(Moduledef moduledef, boolean statics) {
      StringWriter output = new StringWriter();
      mWriter = new PrintWriter(output);
      boolean isApiBuild = mContext.isApiBuild();

      boolean isClassdef = moduledef instanceof Classdef;
      // For modules and statics blocks every member is written. A non-static class replaces this
      // list with its non-static members only.
      List<String> members = new ArrayList<String>(moduledef.getMemberNames());

      NamespaceId moduleId = moduledef.getId();
      String label = moduleId.getLabel(isApiBuild);
      NamespaceId parentId = moduleId.getParent();
      // Stays null when no device is configured, and the app-type flag is then computed without a
      // version.
      ConnectIQVersion version = null;
      CompilerContext compilerContext = mContext.getCompilerContext();
      Device device = compilerContext.getDevice();
      if (device != null) {
         version = device.getConnectIQVersion(compilerContext.getPartNumber());
      }

      Properties props = moduledef.getProperties();
      short appTypesFlag = PropertiesHandler.generateAppTypesFlag(props, version, isApiBuild);
      boolean requiresPermission = PropertiesHandler.requiresPermission(props);

      String superClassLabel = null;
      NamespaceId superClassId = null;
      NamespaceId staticEntryId = null;
      // Superclass, statics entry and the circularity check apply only to a class block. The
      // statics block of a class skips all three.
      if (isClassdef && !statics) {
         Classdef classdef = (Classdef)moduledef;
         members = new ArrayList<String>(classdef.getNonStaticMemberNames());
         if (classdef.hasStatics()) {
            staticEntryId = classdef.getStatics().getId();
         }
         // A circular hierarchy is recorded as an error at the class's @file/@line properties,
         // which default to "Unknown" and -1. Generation then continues.
         if (TypeChecker.hasCircularInheritance(mNamespace, classdef)) {
            Properties p = classdef.getProperties();
            String file = p.getProperty("@file", "Unknown");
            String line = p.getProperty("@line", "-1");
            FileInfo fileInfo = new FileInfo(file, Integer.valueOf(line).intValue());
            String message = String.format("Class '%s' has circular inheritance hierarchy.", moduleId);
            mContext.getCompilerContext().addError(fileInfo, message);
         }
         // Object is the root class, so it gets no EXTENDS line and no superclass field.
         if (!classdef.getId().equals(NamespaceId.OBJECT)) {  // no super class for Object
            superClassId = classdef.getSuperClass();
            // In a non-API build, a superclass under Toybox is still labelled in API form, while
            // any other superclass uses this build's labels.
            if (!isApiBuild && superClassId.startsWith(NamespaceId.TOYBOX)) {
               superClassLabel = superClassId.getLabel(true);
            } else {
               superClassLabel = superClassId.getLabel(isApiBuild);
            }
         }
      }

      // A statics block's id sits one level below its class. Stepping up once makes the parent
      // search start at the class's own parent.
      if (!parentId.isEmpty() && statics) {
         parentId = parentId.getParent();  // adjust statics module id for not adding statics to parent modules
      }

      // The block label comes first, followed by "  CLASSDEF" and the indented header properties.
      mWriter.println(String.format("%s:", label));
      mWriter.println(String.format(FORMAT_CLASSDEF, LABEL_CLASSDEF));
      String prop = String.format(FORMAT_CLASSDEF_PROP + " %d", LABEL_APPTYPE, appTypesFlag);
      mWriter.println(prop);
      if (requiresPermission) {
         prop = String.format(FORMAT_CLASSDEF_PROP, LABEL_PERMISSION_REQUIRED);
         mWriter.println(prop);
      }
      if (superClassId != null) {
         prop = String.format(FORMAT_CLASSDEF_PROP + " @%s", LABEL_EXTENDS, superClassLabel);
         mWriter.println(prop);
      }
      if (staticEntryId != null) {
         prop = String.format(FORMAT_CLASSDEF_PROP + " %s", LABEL_STATIC_ENTRY, staticEntryId.getLabel(isApiBuild));
         mWriter.println(prop);
      }

      // MODULEID is written only for plain modules, and it repeats the block label.
      if (!isClassdef && !statics) { // write moduleId for modules
         prop = String.format(FORMAT_CLASSDEF_PROP + " %s", LABEL_MODULE_ID, label);
         mWriter.println(prop);
      }

      // API builds write no PARENT entry when the parent is the globals namespace.
      if (!parentId.isEmpty() && (!isApiBuild || !parentId.equals(NamespaceId.GLOBALS))) {
         String parentLabel = parentId.getLabel(isApiBuild);
         Type type = mNamespace.find(parentId);
         // Climbs the ancestors until it reaches a plain module. That module is written as PARENT
         // and the loop stops. The loop also stops, writing nothing, on an empty label or an id
         // the namespace can't resolve.
         while (!parentLabel.isEmpty() && type != null) {
            // only write parent entry for Modules, not Classes nor Statics
            if (type instanceof Moduledef && !(type instanceof Classdef)) {
               prop = String.format(FORMAT_CLASSDEF_PROP + " %s", LABEL_PARENT, parentLabel);
               mWriter.println(prop);
               break;
            }
            parentId = parentId.getParent();
            parentLabel = parentId.getLabel(isApiBuild);
            type = mNamespace.find(parentId);
         }
      }

      // Fields written here, before the user members, count toward the limit as generated.
      int numGeneratedFields = 0;
      if (superClassId != null) {
         // Per the bit meanings in buildFlags, 7 combines the method (1), protected (2) and static
         // (4) bits. The superclass appears as a field named by the last part of its id, with
         // value CLASS @label.
         int flags = 7;
         String field = String.format(FORMAT_MEMBER_FLAGS, superClassId.getLastModule(), flags);
         field = field + String.format("%s @%s;", LABEL_CLASS, superClassLabel);
         mWriter.println(field);
         numGeneratedFields++;
      }
      // Only the first initializer gets a field. 3 combines the method (1) and protected (2) bits.
      if (!moduledef.getInitializers().isEmpty()) {
         NamespaceId initId = moduledef.getInitializers().get(0).getId();
         int flags = 3;
         String field = String.format(FORMAT_MEMBER_FLAGS, initId.getLastModule(), flags);
         // When the initializer is empty, the field points at a shared return routine, and the
         // context decides which of the two labels to use.
         if (moduledef.isInitEmpty()) {
            // empty initializers point to a shared return function
            if (mContext.initReturnFunction()) {
               field = field + String.format("%s @%s;", LABEL_METHOD, "<initReturnFunction>");
            } else {
               field = field + String.format("%s @%s;", LABEL_METHOD, "<returnFunction>");
            }
         } else {
            field = field + String.format("%s @%s;", LABEL_METHOD, initId.getLabel(isApiBuild));
         }
         mWriter.println(field);
         numGeneratedFields++;
      }

      // Counts only the member lines actually written. Skipped Rez modules and dropped constants
      // are not counted.
      int numUserFields = writeMembers(members, moduledef, isApiBuild, statics);

      // Example without V2: 1 generated field plus 255 user fields gives 256, which is over 255,
      // so an error is recorded. The block is still written in full.
      int maxNumFields = mContext.supportsV2Opcodes() ? MAX_NUM_V2_FIELDS : MAX_NUM_V1_FIELDS;
      if (numGeneratedFields + numUserFields > maxNumFields) {
         boolean isStatics = moduleId.equals(NamespaceId.STATICS);
         // For the global statics container, exceeding the limit while Rez.Styles are generated
         // gets a dedicated message naming options that drop them.
         if (isStatics && !mCodeGenerator.skipRezStyles()) {
            // statics container exceeds the limit while Rez.Styles are generated:
            mContext.getCompilerContext().addError("Personality UI requires optimizations to be enabled. Please use option '-O0,enable-constant-folding,enable-lexical-only-constants' or '--no-gen-styles' to remove Rez.Styles.");
         } else {
            // In a statics block, errors name the owning class rather than the statics namespace.
            if (statics) moduleId = moduleId.getParent(); // adjust statics module id to class
            String membersString;
            if (isClassdef) {
               membersString = "instance members (including initialize function) in class";
            } else if (statics) {
               membersString = "static members in class";
            } else {
               membersString = "members in module";
            }

            // The statics container and globals each hold one entry that this message counts as
            // generated, not as a user member. Example for globals: 2 generated and 256 user
            // fields become "Found 255 members in module 'globals', exceeding the limit of 253."
            if (isStatics) { // count one statics entry as generated
               numUserFields--;
               numGeneratedFields++;
            }
            boolean isGlobals = moduleId.equals(NamespaceId.GLOBALS);
            if (isGlobals) { // count one globals entry as generated
               numUserFields--;
               numGeneratedFields++;
            }

            String message = null;
            if (isStatics) {
               message = String.format("Found %d static modules, exceeding the limit of %d.",
                                       numUserFields, (maxNumFields - numGeneratedFields));
            } else {
               message = String.format("Found %d %s '%s', exceeding the limit of %d.",
                                       numUserFields, membersString, isGlobals ? "globals" : moduleId, (maxNumFields - numGeneratedFields));
            }

            // These two containers have no source position, so the error carries no file info. Any
            // other namespace reports at its declaration's file and line.
            if (isStatics || isGlobals) { // special case for statics & globals container
               mContext.getCompilerContext().addError(message);
            } else {
               Namespace.ModuledefContext moduleContext = mNamespace.getModuledefContext(moduleId);
               FileInfo info = new FileInfo(moduleContext.getFile(), moduleContext.getLine());
               mContext.getCompilerContext().addError(info, message);
            }
         }
      }

      // The END line closes this block before any statics block is appended.
      mWriter.println(String.format(FORMAT_CLASSDEF, LABEL_CLASSDEF_END));

      if (staticEntryId != null) {
         Classdef classdef = (Classdef)moduledef;
         // The receiver is the outer writer, read before this recursive call replaces mWriter. The
         // statics block text therefore lands right after this block's END.
         mWriter.print(process(classdef.getStatics(), true));
      }

      mWriter.flush();

      // The writer wraps a StringWriter, so after the flush the buffer holds everything printed
      // during this call.
      return output.toString();
   }

   // Writes members
   //   Returns number of non null members written
   private int writeMembers(List<String> members, Moduledef moduledef, boolean isApiBuild, boolean statics) {
      // Gates the LONG, DOUBLE, CHAR and container encodings below. Without V2, numbers other than
      // Integer or Float, and chars, become NULL.
      boolean supportsV2Opcodes = mContext.supportsV2Opcodes();
      NamespaceId moduledefId = moduledef.getId();
      boolean isClassdef = moduledef instanceof Classdef;
      boolean isStaticsClassdef = moduledefId.equals(NamespaceId.STATICS);
      boolean isGlobalsClassdef = moduledefId.equals(NamespaceId.GLOBALS);
      String moduledefLabel = moduledefId.getLabel(isApiBuild);

      DebugInfo debugInfo = mContext.getDebugInfo();
      // These sets come from the context. When both are null, every initialized constant is
      // written.
      HashSet<SymbolValue> unknownSymbols = mContext.getUnknownSymbols();
      HashSet<NamespaceId> includedConstants = mContext.getIncludedConstants();
      List<String> protectedSymbols = new ArrayList<String>();
      protectedSymbols.add("");  // always add default protected symbol, for class constants

      int numFields = 0;
      // Sorts the caller's list in place, so members come out in name order whatever order the
      // moduledef stores them in.
      Collections.sort(members);

      for (String member : members) {
         Valuedef v = moduledef.getMember(member);
         Valuedef.Visibility visibility = v.getVisibility();
         Properties props = v.getProperties();

         int flags = 0;
         // Private methods and variables are written under a name mangled with the owning label.
         // Private nested modules keep their plain name.
         if ((v instanceof Functiondef || v instanceof Variabledef) && visibility == Valuedef.Visibility.PRIVATE) {
            member = Utils.mangleSymbol(member, moduledefLabel, isApiBuild);
         }

         // For non-API only, add any annotations to a map so that they can be saved to the debug file
         if (!isApiBuild) {
            List<String> annotations = PropertiesHandler.getAnnotations(props);
            if (!annotations.isEmpty()) {

               // Skip nested modules outside of classes and enum variables.
               if ((isClassdef || !(v instanceof Moduledef)) &&
                   !(v instanceof Variabledef && ((Variabledef)v).isEnum())) {
                  debugInfo.addAnnotation(v.getId(), annotations);
               }
            }
         }

         // Every entry in the statics container has flags 0. Everywhere else the flags come from
         // the member's kind and visibility.
         if (!isStaticsClassdef) {
            flags = buildFlags(v, statics);
         }

         String field = String.format(FORMAT_MEMBER_FLAGS, member, flags);

         if (v instanceof Moduledef) {
            NamespaceId moduleId = v.getId();
            RezModuleHandler rezHandler = mContext.getRezHandler();
            // Background, glance and Rez.Styles modules are left out entirely when their feature
            // is unavailable or styles are skipped. They get no line and no count.
            if ((rezHandler.isBackgroundRezModule(moduleId) && !mContext.isBackgroundAvailable()) ||
                (rezHandler.isGlanceRezModule(moduleId)     && !mContext.isGlanceAvailable()) ||
                (rezHandler.isRezStylesModule(moduleId)     && mCodeGenerator.skipRezStyles())) {
               continue;
            } else if (v instanceof Classdef) {
               String label = moduleId.getLabel(isApiBuild);
               field = field + String.format("%s @%s;", LABEL_CLASS, label);
               if (!isApiBuild) debugInfo.addVisibleSymbol(label);
               mContext.addVisibleSymbol(moduleId, member, props);
            } else if (isStaticsClassdef) {
               field = field + String.format("%s @%s;", LABEL_MODULE, moduleId.getLabel(isApiBuild));
               if (!isApiBuild) debugInfo.addVisibleSymbol(member);
            } else if (isGlobalsClassdef && moduleId.equals(NamespaceId.TOYBOX)) {
               // if toybox exists, table record is dummy empty classdef, nulled in code generation:
               field = String.format(FORMAT_MEMBER_FLAGS + "%s;", member, 0, LABEL_NULL);
            } else {
               // Other nested modules are written as MODULE followed by the label without the @
               // sign that the class and statics forms use.
               field = field + String.format("%s %s;", LABEL_MODULE, moduleId.getLabel(isApiBuild));
               mContext.addVisibleSymbol(moduleId, member, props);
            }
         } else {
            NamespaceId id = v.getId();
            mContext.addVisibleSymbol(id, member, props);
            // Collects the short names of protected members. These are recorded for API builds at
            // the end of the method.
            if (visibility == Valuedef.Visibility.PROTECTED) {
               protectedSymbols.add(id.getLastModule());
            }

            if (v instanceof Functiondef) {
               Function f = ((Functiondef)v).getFunction();
               // Native functions are bound to a fixed address for the current build type, written
               // in hex. Having no address for that build type stops compilation.
               if (f.isNative()) {
                  Integer address = f.getAddress(mContext.getCompilerContext().getBuildType());
                  if (address == null) {
                     throw new CompilerException("Generating code for invalid address for native function '" + id.toString() + "'.");
                  }
                  field = field + String.format("%s 0x%s;", LABEL_METHOD, Integer.toHexString(address));
               } else if (f.isEmptyFunction()) {
                  field = field + String.format("%s @%s;", LABEL_METHOD, "<returnFunction>");
               } else {
                  field = field + String.format("%s @%s;", LABEL_METHOD, id.getLabel(isApiBuild));
               }
            } else if (v instanceof Variabledef) {
               Variabledef variabledef = (Variabledef)v;
               PrimitiveValue initialValue = variabledef.getInitialValue();
               if (initialValue != null) {
                  // Determine whether a constant with only lexical uses needs to be written
                  boolean write = true;
                  // A constant is dropped (field becomes null) only when all of these hold: it is
                  // a constant, it is not referenced as an unknown symbol, it is not in the
                  // included set, and its properties allow lexical-only removal.
                  if ((unknownSymbols != null) || (includedConstants != null)) {
                     write =
                     // Constant declarations are not written unless they are in one of the sets collected during optimization
                        !variabledef.isConstVal() ||
                        unknownSymbols.contains(new SymbolValue(member)) ||
                        includedConstants.contains(id) ||
                        !PropertiesHandler.removeLexicalOnlyConstant(variabledef.getProperties());
                  }
                  if (write) {
                     if (initialValue instanceof NumberValue) {
                        Number numberValue = ((NumberValue)initialValue).getValue();
                        if (numberValue instanceof Integer) {
                           field = field + String.format("%s %s;", LABEL_INT, ((Integer)numberValue).toString());
                        } else if (numberValue instanceof Float) {
                           field = field + String.format("%s %s;", LABEL_FLOAT, ((Float)numberValue).toString());
                        } else if (supportsV2Opcodes) {
                           // Longs are written with their int value only when they fit 32 bits.
                           // For example, 5L gives "LONG 5;", while 3000000000L gives "LONG 0;".
                           // Any other number type is written as "DOUBLE 0;".
                           if (numberValue instanceof Long) {
                              Long l = (Long)numberValue;
                              if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {
                                 field = field + String.format("%s %s;", LABEL_LONG, Integer.toString(l.intValue()));
                              } else {
                                 field = field + String.format("%s 0;", LABEL_LONG);
                              }
                           } else {
                              field = field + String.format("%s 0;", LABEL_DOUBLE);
                           }
                        } else {
                           field = field + String.format("%s;", LABEL_NULL);
                        }
                     } else if (initialValue instanceof BooleanValue) {
                        int bool = ((BooleanValue)initialValue).getValue() ? 1 : 0;
                        field = field + String.format("%s %d;", LABEL_BOOLEAN, bool);
                     } else if (initialValue instanceof SymbolValue) {
                        String name = ((SymbolValue)initialValue).getName();
                        field = field + String.format("%s %s;", LABEL_SYMBOL, name);
                        mContext.addVisibleSymbol(name, props);
                     } else if (initialValue instanceof StringValue) {
                        // The string text goes into the shared string table, and the field refers
                        // to it by its label.
                        String strLabel = mContext.getStringTable().addString(((StringValue) initialValue).getValue());
                        field = field + String.format("%s @%s;", LABEL_STRING, strLabel);
                     } else if (initialValue instanceof CharacterValue) {
                        // Chars are written as their numeric code, for example 'A' as "CHAR 65;".
                        // Without V2 they become NULL.
                        if (supportsV2Opcodes) {
                           int charValue = ((CharacterValue)initialValue).getValue();
                           field = field + String.format("%s %s;", LABEL_CHAR, Integer.toString(charValue));
                        } else {
                           field = field + String.format("%s;", LABEL_NULL);
                        }
                     } else if (initialValue instanceof NullValue) {
                        field = field + String.format("%s;", LABEL_NULL);
                     } else if (initialValue instanceof ContainerValue && supportsV2Opcodes) {
                        ContainerValue container = (ContainerValue)initialValue;
                        String containerLabel = mContext.getContainerTable().addContainer(container);
                        if (initialValue instanceof ByteArrayValue) {
                           field = field + String.format("%s @%s;", LABEL_BYTEARRAY, containerLabel);
                        } else if (initialValue instanceof ArrayValue) {
                           field = field + String.format("%s @%s;", LABEL_ARRAY, containerLabel);
                        } else {
                           field = field + String.format("%s @%s;", LABEL_HASH, containerLabel);
                        }
                     } else {
                        throw new CompilerException("Generating code for unsupported variable type '" + initialValue.toString() + "'.");
                     }
                  } else {
                     // A null field means nothing is written or counted for this member.
                     field = null;
                  }
               } else {
                  // A variable with no initial value is written as NULL.
                  field = field + String.format("%s;", LABEL_NULL);
               }
            } else {
               throw new CompilerException("Generating code for unsupported member type '" + v.toString() + "'.");
            }
         }

         if (field != null) {
            numFields++;
            mWriter.println(field);
         }
      }

      // API builds record a protected-symbol entry for every class except Object. The list always
      // contains at least the default empty symbol.
      if (isClassdef && isApiBuild && !moduledefId.equals(NamespaceId.OBJECT)) {
         // add protected symbols even if no symbols present
         debugInfo.addProtectedClassEntry((Classdef)moduledef, protectedSymbols);
      }
      return numFields;
   }

   /**
    * Computes a member's flag bits from its kind, its visibility and whether the current block
    * holds statics. For example, a protected method in a statics block gives 1|4|2 = 7.
    */
   private int buildFlags(Valuedef v, boolean statics) {
      Valuedef.Visibility visibility = v.getVisibility();

      int result = 0;
      if (v instanceof Moduledef) {
         // 5 sets both the 1 and 4 bits, so nested modules always carry the static bit as well.
         result |= 5; // Indicate that the member is a moduledef
      }
      if (v instanceof Functiondef) {
         result |= 1; // Indicate that the member is a method
      }
      // Comes from the block being written, not the member, so every member of a statics block
      // gets bit 4.
      if (statics) {
         result |= 4; // Indicate that the member is a static member
      }
      if (visibility == Valuedef.Visibility.PROTECTED) {
         result |= 2; // Indicate that the member is a protected member
      }
      if (v instanceof Variabledef && ((Variabledef)v).isConstVal()) {
         result |= 1; // Constants share the method flag
      }

      return result;
   }

}
