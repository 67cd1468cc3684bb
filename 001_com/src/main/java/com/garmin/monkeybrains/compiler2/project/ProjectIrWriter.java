/*
 * Renders a compiler namespace as indented textual IR, either a whole module tree or one function.
 * Output goes into a stack of StringBuilders: each module pushes a buffer and emits its types,
 * enums, initializers and members into it. The module's header and closing brace are then wrapped
 * around that buffer, and the result goes to the enclosing buffer, or to the writer at the
 * outermost level. A type table built first groups type contexts by parent namespace, so each
 * module can find its type aliases and enum documentation. In an API build the root is the Toybox
 * module, function bodies and private members are left out, some annotations are dropped or
 * hashed, and file paths are made relative.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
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
import java.util.Stack;

/**
 * This is used to print compiler IR for an application project.
 */
public class ProjectIrWriter {

	private static final String API_FOLDER = "api";
	/**
	 * Annotation keys dropped entirely from API build output, filled once by the static block
	 * below.
	 */
	private static final List<String> HIDDEN_API_ANNOTATIONS = new ArrayList<>();

	private final Namespace mNamespace;
	/**
	 * Parent namespace id to (last id segment to type context); filled by buildTypeTable and read
	 * by emitTypes and printEnums.
	 */
	private final Map<NamespaceId, Map<String, Namespace.TypeContext>> mTypeMap;
	private final List<String> mExclusions;
	private final boolean mApiBuild;

	private PrintWriter mOut;
	/**
	 * One buffer per open module; emit always writes to the top buffer, so a buffer must be pushed
	 * before anything is emitted.
	 */
	private Stack<StringBuilder> mPrintStack;
	private int mTabLevel;
	private List<String> mInclusions;
	/**
	 * True while a module that is not hidden is being printed, cleared when that module finishes.
	 */
	private boolean mIsIncluded;

	/**
	 * Pairs an enum member's name with its definition so printEnums can group members by enum
	 * type.
	 */
	class EnumValue {
		String name;
		Variabledef value;
	}

	static {
		HIDDEN_API_ANNOTATIONS.add("apiSymbols");
		HIDDEN_API_ANNOTATIONS.add("initialized");
		HIDDEN_API_ANNOTATIONS.add("primitiveClass");
		HIDDEN_API_ANNOTATIONS.add("requiresPermission");
		HIDDEN_API_ANNOTATIONS.add("typecheck");
	}

	/**
	 * Creates a new ProjectIrWriter.
	 * @param namespace Namespace to print from.
	 */
	public ProjectIrWriter(Namespace namespace) {
		// Defaults to no exclusion annotations and a non-API build.
		this(namespace, new ArrayList<String>(), false);
	}

	/**
	 * Creates a new ProjectIrWriter.
	 * @param namespace Namespace to print from.
	 * @param exclusionAnnotations Annotations to exclude.
	 * @param apiBuild Whether this is an API build.
	 */
	public ProjectIrWriter(Namespace namespace, List<String> exclusionAnnotations, boolean apiBuild) {
		mNamespace = namespace;
		mTypeMap = new HashMap<>();
		mExclusions = exclusionAnnotations;
		mApiBuild = apiBuild;
		mOut = null;
		mPrintStack = new Stack<>();
		mInclusions = null;
		mTabLevel = 0;
	}

	/**
	 * Print this namespace to the given writer.
	 * @param out The print writer to print to.
	 */
	public void print(PrintWriter out) {
		mOut = out;
		// The type table must exist before printing, because emitTypes and printEnums read it per
		// module.
		buildTypeTable();

		// An API build prints the Toybox tree; a normal build prints the globals tree, in which
		// Toybox itself is skipped by printModuledef.
		NamespaceId globalId = (mApiBuild) ? NamespaceId.TOYBOX : NamespaceId.GLOBALS;
		Moduledef module = (Moduledef) mNamespace.find(globalId);
		printModuledef(module);
		mOut.flush();
	}

	/**
	 * Prints a single function into its own buffer; it does not build the type table, since only
	 * printFunctiondef and emit are reached.
	 */
	public void print(Logger.FunctiondefLogContext functiondefCtx, PrintWriter out) {
		mOut = out;
		// emit appends to the top of the print stack, so a temporary buffer is needed even though
		// there is no module around it.
		mPrintStack.push(new StringBuilder());

		printFunctiondef(functiondefCtx.getFunctiondef(), functiondefCtx.getInClass());

		mOut.append(mPrintStack.pop().toString());
		mOut.flush();
	}

	/**
	 * Builds the internal type map.
	 */
	private void buildTypeTable() {
		// Each type is filed under its parent id and last segment; two types with the same last
		// segment under one parent leave only the later one.
		for (NamespaceId id : mNamespace.getTypes()) {
			String name = id.getLastModule();
			NamespaceId parent = id.getParent();

			Map<String, Namespace.TypeContext> types;
			if (mTypeMap.containsKey(parent)) {
				types = mTypeMap.get(parent);
			} else {
				types = new HashMap<>();
				mTypeMap.put(parent, types);
			}

			types.put(name, mNamespace.getTypeContext(id));
		}
	}

	/**
	 * Emits one "type Name as Type;" line per alias declared directly in this module; enum types
	 * are skipped because printEnums writes them in full.
	 */
	private void emitTypes(Moduledef module) {
		Map<String, Namespace.TypeContext> types = mTypeMap.get(module.getId());
		if (types == null) {
			return;
		}

		for (String name : types.keySet()) {
			Namespace.TypeContext typeCtx = types.get(name);
			Type type = typeCtx.getType();
			if (type instanceof EnumType) {
				continue;
			}

			Valuedef value = typeCtx.getValuedef();
			// Documentation is only emitted when the type came from a Typedef.
			if (value instanceof Typedef) {
				emitDocumentation(value.getDocumentation());
			}

			String typeString = String.format("type %s as %s;", name,
				WriterUtils.getTypeName(type, WriterUtils.Format.MIR, true));
			emit(typeString);
		}
	}

	/**
	 * Wraps the module's already emitted content: documentation, annotations and the "module Name
	 * {" header go at the start of the top buffer and the closing brace at its end, all indented
	 * at the current tab level.
	 */
	private void emitModule(Moduledef moduledef) {
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < mTabLevel; ++i) {
			tabs.append("    ");
		}

		StringBuilder module = new StringBuilder();
		List<CommentLine> documentation = moduledef.getDocumentation();
		if (!documentation.isEmpty()) {
			for (CommentLine comment : documentation) {
				String commentOutput = tabs.toString() + comment.getText() + "\n";
				module.append(commentOutput);
			}
		}

		String annotations = getAnnotations(moduledef);
		if (null != annotations) {
			module.append(tabs.toString() + annotations + "\n");
		}

		module.append(String.format("%smodule %s {\n", tabs.toString(), moduledef.getId().getLastModule()));

		// Inserting at index 0 is what lets the header be written after the body, once it is known
		// whether the body is emitted at all.
		mPrintStack.peek().insert(0, module.toString());
		mPrintStack.peek().append(tabs.toString() + "}");
	}

	private void emit(String output) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < mTabLevel; ++i) {
			out.append("    ");
		}

		out.append(output);

		mPrintStack.peek().append(out.toString() + "\n");
	}

	/**
	 * Prints a module and everything under it; the root call writes straight to the writer, nested
	 * calls append to the parent's buffer.
	 */
	private void printModuledef(Moduledef module) {
		boolean hidden = isEntryHidden(module);
		boolean inclusions = (null != mInclusions);
		boolean globalModule = module.getId().equals(NamespaceId.GLOBALS);

		if (hidden) {
			if (!inclusions) {
				return;
			}
		} else {
			mIsIncluded = true;
		}

		// Ordered after the hidden check, so in a non-API build the Toybox module is skipped even
		// when it is not hidden.
		if (!mApiBuild && module.getId().equals(NamespaceId.TOYBOX)) {
			return;
		}

		// A fresh buffer keeps this module's content apart so emitModule can wrap it afterwards.
		mPrintStack.push(new StringBuilder());
		if (globalModule) {
			visitModuleContent(module);
		} else {
			// Non-global modules get one more indent level and an empty <init> block before their
			// content; globals are printed without a wrapper.
			++mTabLevel;
			emit(String.format("%s {", "<init>"));
			emit("}");
			visitModuleContent(module);
			--mTabLevel;
		}

		StringBuilder moduleStmts = mPrintStack.peek();
		// With no inclusion list this is always true, so every module that reaches this point is
		// wrapped and appended.
		boolean hasModuleStmts = !inclusions || moduleStmts.length() > 0;
		if (hasModuleStmts && !globalModule) {
			emitModule(module);
		}
		mPrintStack.pop();

		// An empty stack after the pop means this was the root module, so its text goes directly
		// to the writer.
		if (mPrintStack.size() > 0) {
			if (hasModuleStmts) {
				mPrintStack.peek().append(moduleStmts.toString() + "\n");
			}
		} else {
			mOut.append(moduleStmts.toString());
		}

		if (!hidden) {
			mIsIncluded = false;
		}
	}

	/**
	 * Emits documentation, annotations and the class signature, then an empty instance <init>
	 * block, a "static" line with another empty <init> block, and the class members one level
	 * deeper.
	 */
	private void printClassdef(Classdef clazz) {
		if (isEntryHidden(clazz)) {
			return;
		}

		emitDocumentation(clazz);

		String annotations = getAnnotations(clazz);
		if (annotations != null) {
			emit(annotations);
		}
		emit(WriterUtils.getClassSignature(clazz, WriterUtils.Format.MIR) + " {");

		++mTabLevel;
		emit(String.format("%s {", "<init>"));
		emit("}");
		emit("static");
		emit(String.format("%s {", "<init>"));
		emit("}");
		visitModuleContent(clazz);
		--mTabLevel;

		emit("}");
	}

	private void printVariabledef(Variabledef var, boolean isClassMember) {
		// Named enum members are written by printEnums inside their enum block, so they are
		// skipped here to avoid printing them twice.
		if (var.isNamedEnum()) {
			return;
		}

		emitDocumentation(var);

		String annotations = getAnnotations(var);
		if (annotations != null) {
			emit(annotations);
		}

		String signature = WriterUtils.getVariableSignature(var, isClassMember, WriterUtils.Format.MIR);
		String initialValue = "";
		// Without an initial value the line is just the signature and a semicolon.
		if (null != var.getInitialValue())
			initialValue = String.format(" = %s", var.getInitialValue().toString());

		String result = String.format("%s%s;", signature, initialValue);
		emit(result);
	}

	private void printFunctiondef(Functiondef functiondef, boolean isClassMember) {
		emitDocumentation(functiondef);

		String annotations = getAnnotations(functiondef);
		if (annotations != null) {
			emit(annotations);
		}
		String funcSignature = WriterUtils.getFunctionSignature(functiondef, isClassMember, WriterUtils.Format.MIR) + " {";
		// An API build prints only the signature with an empty body, e.g. "function foo() {}";
		// otherwise each operation is printed on its own line one level deeper.
		if (mApiBuild) {
			emit(String.format("%s}", funcSignature));
		} else {
			emit(funcSignature);
			++mTabLevel;
			for (BaseNode op : functiondef.getFunction().getOperations()) {
				emit(op.toString());
			}
			--mTabLevel;
			emit("}");
		}
	}

	private void emitDocumentation(Valuedef value) {
		emitDocumentation(value.getDocumentation());
	}

	private void emitDocumentation(List<CommentLine> documentation) {
		for (CommentLine line : documentation) {
			emit(line.getText());
		}
	}

	/**
	 * Returns null when there are no properties, otherwise a line such as "[a = 1; b = 2; ]" with
	 * keys in sorted order.
	 */
	private String getAnnotations(Type value) {
		if (value.getProperties().isEmpty()) {
			return null;
		}

		StringBuilder result = new StringBuilder("[");
		// Use a predictable ordering for the annotations
		List<String> sortedKeys = new ArrayList<>();
		for (Object obj : value.getProperties().keySet()) {
			sortedKeys.add(String.valueOf(obj));
		}
		Collections.sort(sortedKeys);

		Path apiDirectory = null;
		for (String key : sortedKeys) {
			String prop = value.getProperties().getProperty(key);
			// The @file value becomes a quoted absolute path; in an API build it is made relative
			// to the parent of the nearest ancestor folder named "api".
			if (key.equals("@file")) {
				File file = new File(prop);
				Path path = Paths.get(file.getAbsolutePath());

				// Example: /sdk/api/Toybox/Foo.mc finds /sdk/api, whose parent is /sdk, and prints
				// "api/Toybox/Foo.mc". The api folder is looked up once per call and reused.
				if (mApiBuild) {
					if (apiDirectory == null) {
						File parentFile = file.getParentFile();
						while (parentFile != null) {
							if (parentFile.getName().equals(API_FOLDER)) {
								apiDirectory = Paths.get(parentFile.getAbsolutePath());
								break;
							}
							parentFile = parentFile.getParentFile();
						}
					}

					if (apiDirectory != null) {
						Path apiParentPath = apiDirectory.getParent();
						// If the path equals that parent, it is left absolute instead of becoming
						// an empty relative path.
						if (path.compareTo(apiParentPath) != 0) {
							path = apiParentPath.relativize(path);
						}
					}
				}

				prop = String.format("\"%s\"", path.toString());
			} else if ((mExclusions.contains(key) && mInclusions == null) ||
					   (mApiBuild && HIDDEN_API_ANNOTATIONS.contains(key))) {
				continue; // skip see no evil annotations
			} else if (mApiBuild && key.startsWith("has")) {
				// In an API build, keys starting with "has" are replaced by a fixed-length SHA-256
				// name, keeping the value unchanged.
				key = "@annotation_" + hashAnnotation(key);
			}
			result.append(String.format("%s = %s; ", key, prop));
		}
		result.append("]");

		return result.toString();
	}

	/**
	 * Returns the SHA-256 of the UTF-8 bytes as lowercase hex, wrapping a missing algorithm in a
	 * CompilerException.
	 */
	private String hashAnnotation(String annotation) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			throw new CompilerException("Error hashing annotation: " + ex.getMessage());
		}

		md.update(annotation.getBytes(StandardCharsets.UTF_8));
		byte[] digest = md.digest();
		// BigInteger drops leading zero bytes, so the %064x padding keeps the result at 64 hex
		// digits.
		return String.format("%064x", new BigInteger(1, digest));
	}

	/**
	 * Emission order is type aliases, enums, non-empty initializers (non-API builds only), then
	 * members in the order getMemberNames returns.
	 */
	private void visitModuleContent(Moduledef module) {
		boolean isClass = module instanceof Classdef;

		if (mInclusions == null) {
			emitTypes(module);
		}

		printEnums(module, isClass);

		if (!mApiBuild) {
			for (Functiondef init : module.getInitializers()) {
				if (init.getFunction().getOperations().size() > 0) {
					printFunctiondef(init, isClass);
				}
			}
		}

		// Print out all module members
		for (String member : module.getMemberNames()) {
			Valuedef value = module.getMember(member);
			// API builds omit private members; other members are skipped when isEntryHidden says
			// so.
			if (mApiBuild && value.getVisibility() == Valuedef.Visibility.PRIVATE) {
				continue;
			} else if (isEntryHidden(value)) {
				if (!(mInclusions != null && (value instanceof Moduledef))) {
					continue;
				}
			}

			// Members of any other Valuedef subtype are silently not printed.
			if (value instanceof Classdef) {
				printClassdef((Classdef) value);
			} else if (value instanceof Moduledef) {
				printModuledef((Moduledef) value);
			} else if (value instanceof Functiondef) {
				printFunctiondef((Functiondef) value, isClass);
			} else if (value instanceof Variabledef) {
				printVariabledef((Variabledef) value, isClass);
			}
		}
	}

	/**
	 * Groups this module's named enum members by the last segment of their enum type id and prints
	 * one enum block per group.
	 */
	private void printEnums(Moduledef module, boolean isClass) {
		// Write out any enumerations in the module
		Map<String, List<EnumValue>> enums = new HashMap<>();
		for (String name : module.getMemberNames()) {
			Valuedef value = module.getMember(name);
			if (!(value instanceof Variabledef)) {
				continue;
			}

			Variabledef var = (Variabledef) value;
			if (!var.isNamedEnum()) {
				continue;
			}

			EnumType enumType = var.getEnumType();
			String enumName = enumType.getId().getLastModule();

			// A member is dropped if its enum type or the member itself is excluded, or if it is
			// private in an API build.
			if (isEnumEntryHidden(enumType, value) || (mApiBuild && value.getVisibility() == Valuedef.Visibility.PRIVATE)) {
				continue;
			}

			if (!enums.containsKey(enumName)) {
				enums.put(enumName, new LinkedList<EnumValue>());
			}

			EnumValue enumValue = new EnumValue();
			enumValue.name = name;
			enumValue.value = (Variabledef) value;
			enums.get(enumName).add(enumValue);
		}

		// The enum's documentation comes from the type table entry for this module and enum name.
		Map<String, Namespace.TypeContext> types = mTypeMap.get(module.getId());
		for (String name : enums.keySet()) {
			List<EnumValue> enumValues = enums.get(name);
			// The group's first member supplies the enum's annotations, visibility and static flag
			// for the whole block.
			Variabledef enumVar = enumValues.get(0).value;

			Namespace.TypeContext typeCtx = types.get(name);
			emitDocumentation(typeCtx.getValuedef().getDocumentation());
			String annotations = getAnnotations(enumVar.getEnumType());
			if (annotations != null) {
				emit(annotations);
			}

			String visibility = "";
			String isStatic = "";
			// Visibility and static prefixes are only written for enums inside classes, e.g.
			// "public static enum Color {".
			if (isClass) {
				visibility = String.format("%s ", enumVar.getVisibility().toString());
				isStatic = enumVar.isStatic() ? String.format("%s ", "static") : "";
			}

			emit(String.format("%s%senum %s {", visibility, isStatic, name));

			++mTabLevel;

			for (EnumValue enumValue : enumValues) {
				emitDocumentation(enumValue.value);
				annotations = getAnnotations(enumValue.value);
				if (annotations != null) {
					emit(annotations);
				}
				PrimitiveValue initialValue = enumValue.value.getInitialValue();
				if (initialValue != null) {
					// Members with an initial value print as "NAME = value,", others as "NAME,".
					emit(String.format("%s = %s,", enumValue.name, initialValue.toString()));
				} else {
					emit(String.format("%s,", enumValue.name));
				}
			}
			--mTabLevel;
			emit("}");
		}
	}

	/**
	 * Without an inclusion list, an entry is hidden when any exclusion annotation on it has the
	 * exact string value "true".
	 */
	private boolean isEntryHidden(Valuedef value) {
		Properties props = value.getProperties();
		if (mInclusions != null) {
			if (!mIsIncluded) {
				for (String inclusion : mInclusions) {
					if (!props.containsKey(inclusion)) {
						return true;
					}
				}
			}
		} else {
			for (String exclusion : mExclusions) {
				if (props.containsKey(exclusion)) {
					String seeNoEvil = (String) props.get(exclusion);
					if (seeNoEvil.equals("true")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Hides an enum member when an exclusion annotation on its enum type is "true" or its text
	 * contains the member's name, e.g. a value "RED,BLUE" hides RED; otherwise the member's own
	 * annotations decide.
	 */
	private boolean isEnumEntryHidden(Type type, Valuedef value) {
		String name = value.getId().getLastModule();
		Properties typeProps = type.getProperties();
		if (mInclusions != null) {
			if (!mIsIncluded) {
				for (String inclusion : mInclusions) {
					if (typeProps.containsKey(inclusion)) {
						String include = (String) typeProps.get(inclusion);
						if (include.contains(name)) {
							return false;
						}
					}
				}
			}
		} else {
			for (String exclusion : mExclusions) {
				if (typeProps.containsKey(exclusion)) {
					String seeNoEvil = (String) typeProps.get(exclusion);
					if (seeNoEvil.equals("true")) {
						return true;
					}

					// This is a substring test against the whole annotation value, not a match
					// against separate names.
					if (seeNoEvil.contains(name)) {
						return true;
					}
				}
			}
		}
		return isEntryHidden(value);
	}
}
