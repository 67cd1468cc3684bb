/*
 * Renders a compiler namespace tree as indented text, either the whole tree from the globals
 * module (or the toybox module in an API build) or a single function. The whole-tree path first
 * groups every type by its parent namespace, then walks modules recursively, printing each
 * module's types, enums, initializers and members, with classes, submodules, functions and
 * variables each handled by their own printer. Output goes into a stack of string buffers, one per
 * module being printed, so a module's header can be prepended once its body is known; a finished
 * buffer is appended to its parent or, at the outermost level, written to the writer. Indentation
 * is the shared mTabLevel counter. API builds print no function bodies, private members or
 * initializers, and rewrite some annotation keys.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Typedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.speaknoevil.CommentLine;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

public class ProjectIrWriter {
    private static final String API_FOLDER = "api";
    /**
     * Pairs an enum member's name with its variable definition while printEnums groups members by
     * enum.
     */
    class EnumValue {
        String name;
        Variabledef value;
    }

    /**
     * Annotation keys dropped from annotation blocks in API builds; hideFromDocumentation may be
     * replaced by other keys in getAnnotations.
     */
    private static final List<String> HIDDEN_API_ANNOTATIONS = new ArrayList<String>();
    static {
        HIDDEN_API_ANNOTATIONS.add("apiSymbols");
        HIDDEN_API_ANNOTATIONS.add("initialized");
        HIDDEN_API_ANNOTATIONS.add("primitiveClass");
        HIDDEN_API_ANNOTATIONS.add("requiresPermission");
        HIDDEN_API_ANNOTATIONS.add("typecheck");
        HIDDEN_API_ANNOTATIONS.add("hideFromDocumentation");
    }


    private final Namespace mNamespace;
    /**
     * Parent namespace id to (last name component to type context), filled by buildTypeTable and
     * read per module by emitTypes and printEnums.
     */
    private final Map<NamespaceId, Map<String, Namespace.TypeContext>> mTypeMap;

    /**
     * Annotation keys that getAnnotations never prints; also passed to the properties handler that
     * decides which entries are hidden.
     */
    private final List<String> mExclusions;
    private final boolean mApiBuild;
    private final PropertiesHandler mPropertiesHandler;
    private PrintWriter mOut;
    /**
     * One buffer per module being printed; emit always appends to the top buffer, so a buffer must
     * be pushed before anything is emitted.
     */
    private Stack<StringBuilder> mPrintStack;
    private int mTabLevel;

    public ProjectIrWriter(Namespace namespace) {
        // No exclusions, no included-API set and a non-API build.
        this(namespace, new ArrayList<String>(), null, false);
    }

    public ProjectIrWriter(Namespace namespace, List<String> exclusionAnnotations, Set<String> includedApis, boolean apiBuild) {
        mNamespace = namespace;
        mTypeMap = new HashMap<>();
        mExclusions = exclusionAnnotations;
        mApiBuild = apiBuild;
        // The context exists only so the properties handler knows which build type it is filtering
        // for.
        CompilerContext ctx = new Compiler2Context(apiBuild ? Compiler2.BuildType.API : Compiler2.BuildType.PRG, null);
        mPropertiesHandler = new PropertiesHandler(exclusionAnnotations, ctx, includedApis);
        mOut = null;
        mPrintStack = new Stack<>();
        mTabLevel = 0;
    }

    public void print(PrintWriter out) {
        mOut = out;
        // The table is added to, never cleared, so calling print again just overwrites the same
        // entries.
        buildTypeTable();

        NamespaceId globalId = mApiBuild ? NamespaceId.TOYBOX : NamespaceId.GLOBALS;
        // The root id is assumed to resolve to a module definition; anything else fails this cast.
        Moduledef module = (Moduledef)mNamespace.find(globalId);
        printModuledef(module);
        mOut.flush();
    }

    public void print(Logger.FunctiondefLogContext functiondefCtx, PrintWriter out) {
        mOut = out;

        // This path needs its own buffer because emit writes to the top of the stack; the type
        // table is not built here, since functions never look it up.
        mPrintStack.push(new StringBuilder());
        printFunctiondef(functiondefCtx.getFunctiondef(), functiondefCtx.getInClass());
        mOut.append(mPrintStack.pop().toString());
        mOut.flush();
    }

    /**
     * A type whose id is A.B.T is stored under key A.B with name T, so each module can later fetch
     * only the types declared directly inside it.
     */
    private void buildTypeTable() {
        for (NamespaceId id : mNamespace.getTypes()) {
            String name = id.getLastModule();
            NamespaceId parent = id.getParent();

            Map<String, Namespace.TypeContext> types;
            if (mTypeMap.containsKey(parent)) {
                types = mTypeMap.get(parent);
            }
            else {
                types = new HashMap<>();
                mTypeMap.put(parent, types);
            }
            types.put(name, mNamespace.getTypeContext(id));
        }
    }

    private void emitTypes(Moduledef module) {
        final Map<String, Namespace.TypeContext> types = mTypeMap.get(module.getId());
        // Modules that declare no types have no entry in the table.
        if (types == null) {
            return;
        }

        // Iteration follows HashMap order, so types are not printed in declaration order.
        for (final String name : types.keySet()) {
            final Namespace.TypeContext typeCtx = types.get(name);
            final Type type = typeCtx.getType();

            // Enum types are printed by printEnums
            if (type instanceof EnumType) {
                continue;
            }

            final Valuedef value = typeCtx.getValuedef();
            // Only documentation from a Typedef value is printed; other values producing a type
            // get the line alone.
            if (value instanceof Typedef) {
                emitDocumentation(value.getDocumentation());
            }
            final String typeString = String.format("type %s as %s;", name, WriterUtils.getTypeName(type, WriterUtils.Format.MIR, true));
            emit(typeString);
        }
    }

    /**
     * Runs after the module body is already in the top buffer, so the header (documentation,
     * annotations, "module Name {") is inserted at position 0 and the closing brace appended, both
     * at the current indentation.
     */
    private void emitModule(Moduledef moduledef) {
        final StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < mTabLevel; i++) {
            tabs.append("    ");
        }
        final StringBuilder module = new StringBuilder();

        List<CommentLine> documentation = moduledef.getDocumentation();

        if (!documentation.isEmpty()) {
            for (final CommentLine comment : documentation) {
                module.append(tabs.toString() + comment.getText() + "\n");
            }
        }

        final String annotations = getAnnotations(moduledef);
        if (annotations != null) {
            module.append(tabs.toString() + annotations + "\n");
        }

        module.append(String.format("%smodule %s {\n", tabs.toString(), moduledef.getId().getLastModule()));
        // Inserting at the front is needed because the body was emitted before the module was
        // known to be non-empty.
        mPrintStack.peek().insert(0, module.toString());
        mPrintStack.peek().append(tabs.toString() + "}");
    }

    private void emit(String output) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < mTabLevel; i++) {
            out.append("    ");
        }
        out.append(output);
        mPrintStack.peek().append(out.toString() + "\n");
    }

    private void printModuledef(Moduledef module) {
        final boolean hidden = isEntryHidden(module);
        // The globals module is printed without a wrapper or extra indentation.
        final boolean globalModule = module.getId().equals(NamespaceId.GLOBALS);

        if (hidden) {
            return;
        }

        // Hide toybox entries, unless this is an api build
        if (!mApiBuild) {
            if (module.getId().equals(NamespaceId.TOYBOX)) {
                return;
            }
        }

        // A fresh buffer lets the method measure whether this module produced any output.
        mPrintStack.push(new StringBuilder());
        if (globalModule) {
            visitModuleContent(module);
        }
        else {
            // The body is indented one level deeper; the level is restored before emitModule so
            // the header lines up with the enclosing scope.
            mTabLevel++;
            // These two lines are written for every non-global module, so its buffer is never
            // empty and the emptiness check below only decides anything for the globals module.
            emit(String.format("%s {", "<init>"));
            emit("}");
            visitModuleContent(module);
            mTabLevel--;
        }
        // The reference is taken before the pop so the finished text can still be handed to the
        // parent or the writer.
        final StringBuilder moduleStmts = mPrintStack.peek();
        final boolean hasModuleStmts = moduleStmts.length() > 0;

        if (hasModuleStmts && !globalModule) {
            emitModule(module);
        }
        mPrintStack.pop();

        // Nested modules are appended to their parent's buffer with a trailing newline; only the
        // outermost call writes to the writer.
        if (mPrintStack.size() > 0) {
            if (hasModuleStmts) {
                mPrintStack.peek().append(moduleStmts.toString() + "\n");
            }
        }
        else {
            mOut.append(moduleStmts.toString());
        }
    }

    private void printClassdef(Classdef clazz) {
        if (isEntryHidden(clazz)) {
            return;
        }

        emitDocumentation(clazz);

        final String annotations = getAnnotations(clazz);
        if (annotations != null) {
            emit(annotations);
        }

        // Every class gets empty instance and static "<init>" blocks before its members.
        emit(WriterUtils.getClassSignature(clazz, WriterUtils.Format.MIR) + " {");
        mTabLevel++;
        emit(String.format("%s {", "<init>"));
        emit("}");
        emit("static");
        emit(String.format("%s {", "<init>"));
        emit("}");
        visitModuleContent(clazz);
        mTabLevel--;
        emit("}");
    }

    private void printVariabledef(Variabledef var, boolean isClassMember) {
        // Members belonging to a named enum are printed together inside the enum block instead.
        if (var.isNamedEnum()) {
            // Printed in printEnums
            return;
        }

        emitDocumentation(var);

        final String annotations = getAnnotations(var);
        if (annotations != null) {
            emit(annotations);
        }

        final String signature = WriterUtils.getVariableSignature(var, isClassMember, WriterUtils.Format.MIR);

        String initialValue = "";
        // A variable with an initial value prints as "signature = value;", otherwise as
        // "signature;".
        if (var.getInitialValue() != null) {
            initialValue = String.format(" = %s", var.getInitialValue().toString());
        }

        final String result = String.format("%s%s;", signature, initialValue);
        emit(result);
    }

    private void printFunctiondef(Functiondef functiondef, boolean isClassMember) {
        emitDocumentation(functiondef);

        final String annotations = getAnnotations(functiondef);
        if (annotations != null) {
            emit(annotations);
        }

        final String funcSignature = WriterUtils.getFunctionSignature(functiondef, isClassMember, WriterUtils.Format.MIR) + " {";

        // An API build prints the signature and closing brace on one line with no body.
        if (mApiBuild) {
            // Do not print the function body
            emit(String.format("%s}", funcSignature));
        }
        else {
            emit(funcSignature);

            mTabLevel++;
            // Each operation prints via its own toString on one line, one level deeper than the
            // signature.
            for (final BaseNode op : functiondef.getFunction().getOperations()) {
                emit(op.toString());
            }
            mTabLevel--;

            emit("}");
        }
    }

    private void emitDocumentation(final Valuedef value) {
        emitDocumentation(value.getDocumentation());
    }

    private void emitDocumentation(final List<CommentLine> documentation) {
        for (final CommentLine line : documentation) {
            emit(line.getText());
        }
    }

    /**
     * Returns null when there are no properties, otherwise a bracketed list in sorted key order,
     * e.g. properties {b=2, a=1} give "[a = 1; b = 2; ]"; if every key is skipped the result is
     * "[]", not null.
     */
    private String getAnnotations(final Type value) {
        if (value.getProperties().isEmpty()) {
            return null;
        }

        final StringBuilder result = new StringBuilder("[");

        final List<String> sortedKeys = new ArrayList<>();
        for (final Object obj : value.getProperties().keySet()) {
            sortedKeys.add(String.valueOf(obj));
        }
        Collections.sort(sortedKeys);

        // Cached only within this call; only the "@file" key uses it.
        Path apiDirectory = null;
        for (String key : sortedKeys) {
            String prop = value.getProperties().getProperty(key);
            // "@file" is checked before the exclusion list, so it is printed even if listed as
            // excluded.
            if (key.equals("@file")) {
                final File file = new File(prop);
                Path path = Paths.get(file.getAbsolutePath());
                if (mApiBuild) {
                    // In an api build, try to normalize files based on the "api" directory.
                    if (apiDirectory == null) {
                        // Search the file hierarchy for the first "api" folder.
                        File parent = file.getParentFile();
                        // Walks upward to the nearest ancestor directory named "api".
                        while (parent != null) {
                            if (parent.getName().equals(API_FOLDER)) {
                                apiDirectory = Paths.get(parent.getAbsolutePath());
                                break;
                            }
                            parent = parent.getParentFile();
                        }
                    }
                    if (apiDirectory != null) {
                        final Path apiParentPath = apiDirectory.getParent();
                        // Paths are made relative to the folder containing "api", so /x/api/Foo.mc
                        // becomes api/Foo.mc; a path equal to that folder is left absolute.
                        if (path.compareTo(apiParentPath) != 0) {
                            path = apiParentPath.relativize(path);
                        }
                    }
                }
                // The path is printed as a quoted string.
                prop = String.format("\"%s\"", path.toString());
            }
            else if (mExclusions.contains(key)) {
                continue;
            }
            else if (mApiBuild && HIDDEN_API_ANNOTATIONS.contains(key)) {
                // When "privateApi" is excluded, hideFromDocumentation is replaced by typecheck =
                // internal and languageServer = do_not_complete.
                if (key.equals("hideFromDocumentation") && mExclusions.contains("privateApi")) {
                    result.append(String.format("%s = %s; ", "typecheck", "internal"));
                    result.append(String.format("%s = %s; ", "languageServer", "do_not_complete"));
                }
                continue;
            }
            else if (mApiBuild && key.startsWith("has")) {
                // API-build keys starting with "has" are replaced by a fixed hash-based name; the
                // value is printed unchanged.
                key = "@annotation_" + hashAnnotation(key);
            }
            result.append(String.format("%s = %s; ", key, prop));
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex digits; signum 1 keeps the number
     * positive and %064x restores leading zeros BigInteger drops, so equal names always give equal
     * keys.
     */
    private String hashAnnotation(String annotation) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException ex) {
            // The checked exception is rethrown as a CompilerException carrying its message.
            throw new CompilerException("Error hashing annotation: " + ex.getMessage());
        }
        md.update(annotation.getBytes(StandardCharsets.UTF_8));
        byte[] digest = md.digest();
        return String.format("%064x", new BigInteger(1, digest));
    }

    /**
     * Prints a module's or class's content in a fixed order: types, enums, initializers, then
     * members.
     */
    private void visitModuleContent(Moduledef module) {
        final boolean isClass = (module instanceof Classdef);

        emitTypes(module);

        printEnums(module, isClass);

        // Initializers print only when they have operations, and never in an API build.
        if (!mApiBuild) {
            // Only initializers that have operations
            for (final Functiondef init : module.getInitializers()) {
                if (init.getFunction().getOperations().size() > 0) {
                    printFunctiondef(init, isClass);
                }
            }
        }

        // Members print in the order getMemberNames returns them.
        for (final String member : module.getMemberNames()) {
            final Valuedef value = module.getMember(member);

            if (mApiBuild && value.getVisibility() == Valuedef.Visibility.PRIVATE) {
                continue;
            }
            else if (isEntryHidden(value) && !(value instanceof Moduledef)) {
                // Hidden modules are skipped in printModuledef
                continue;
            }

            if (value instanceof Classdef) {
                printClassdef((Classdef) value);
            }
            else if (value instanceof Moduledef) {
                printModuledef((Moduledef) value);
            }
            else if (value instanceof Functiondef) {
                printFunctiondef((Functiondef) value, isClass);
            }
            else if (value instanceof Variabledef) {
                printVariabledef((Variabledef)value, isClass);
            }
        }
    }

    /**
     * Groups named-enum variables by the last name component of their enum type, then prints one
     * enum block per group.
     */
    private void printEnums(final Moduledef module, final boolean isClass) {
        // enum names to values
        final Map<String, List<EnumValue>> enums = new HashMap<>();
        for (final String name : module.getMemberNames()) {
            final Valuedef value = module.getMember(name);
            if (value instanceof Variabledef) {
                final Variabledef var = (Variabledef)value;
                if(var.isNamedEnum()) {
                    final EnumType enumType = var.getEnumType();
                    final String enumName = enumType.getId().getLastModule();

                    // Hidden or (in API builds) private values are dropped; an enum whose values
                    // are all dropped gets no block.
                    if (isEntryHidden(value) || (mApiBuild && value.getVisibility() == Valuedef.Visibility.PRIVATE)) {
                        continue;
                    }

                    if (!enums.containsKey(enumName)) {
                        enums.put(enumName, new LinkedList<EnumValue>());
                    }

                    final EnumValue enumValue = new EnumValue();
                    enumValue.name = name;
                    enumValue.value = (Variabledef) value;
                    enums.get(enumName).add(enumValue);
                }
            }
        }

        // Every enum name is expected to have an entry here, which requires buildTypeTable to have
        // run first.
        final Map<String, Namespace.TypeContext> types = mTypeMap.get(module.getId());
        for (final String name : enums.keySet()) {
            final List<EnumValue> enumValues = enums.get(name);
            // The first collected value supplies the enum's annotations and, inside a class, its
            // visibility and static modifiers.
            final Variabledef enumVar = enumValues.get(0).value;
            final Namespace.TypeContext typeCtx = types.get(name);

            emitDocumentation(typeCtx.getValuedef().getDocumentation());

            String annotations = getAnnotations(enumVar.getEnumType());
            if (annotations != null) {
                emit(annotations);
            }

            String visibility = "";
            String isStatic = "";
            // Modifiers are printed only for enums declared inside a class.
            if (isClass) {
                visibility = String.format("%s ", enumVar.getVisibility().toString());
                isStatic = enumVar.isStatic() ? String.format("%s ", "static"):"";
            }
            emit(String.format("%s%senum %s {", visibility, isStatic, name));
            mTabLevel++;
            for (final EnumValue enumValue : enumValues) {
                emitDocumentation(enumValue.value);

                annotations = getAnnotations(enumValue.value);
                if (annotations != null) {
                    emit(annotations);
                }

                // Each value prints as "NAME = value," or "NAME,", with a trailing comma after the
                // last one too.
                final PrimitiveValue initialValue = enumValue.value.getInitialValue();
                if (initialValue != null) {
                    emit(String.format("%s = %s,", enumValue.name, initialValue.toString()));
                }
                else {
                    emit(String.format("%s,", enumValue.name));
                }
            }
            mTabLevel--;
            emit("}");
        }
    }

    /**
     * Hiding is decided by the properties handler from the exclusion annotations and included-API
     * set given to the constructor.
     */
    private boolean isEntryHidden(final Valuedef value) {
        final Properties props = value.getProperties();
        return mPropertiesHandler.isExcluded(props);
    }
}
