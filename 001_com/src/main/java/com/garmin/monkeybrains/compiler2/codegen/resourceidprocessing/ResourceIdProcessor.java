/*
 * Rewrites the IR so that loads of the ResourceId type resolve to Lang.Number instead. process
 * walks each module in the namespace, skipping Toybox ones in PRG builds, and gathers its
 * initializers, its static initializers and its member functions. It hands each of these to
 * processFunction. processFunction scans the operations in order and remembers which registers
 * hold the Lang module, so that a later ResourceId lookup on them can be swapped. It replaces the
 * function only when something changed.
 */
package com.garmin.monkeybrains.compiler2.codegen.resourceidprocessing;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * On devices without resource id support a resource id is a Number, and Toybox.Lang has no
 * ResourceId class. The ResourceIdProcessor makes each load of Lang.ResourceId in the IR load
 * Lang.Number instead, so checks such as "instanceof ResourceId" still hold on those devices.
 */
public class ResourceIdProcessor {
	/**
	 * Symbol name put in place of ResourceId, both as a member name on Lang and as the last part
	 * of a module id.
	 */
	private static final String NUMBER = "Number";

	private final CompilerContext mCompilerContext;
	private final Namespace mNamespace;

	public ResourceIdProcessor(CodeGeneratorContext codeGeneratorContext) {
		mCompilerContext = codeGeneratorContext.getCompilerContext();
		mNamespace = codeGeneratorContext.getNamespace();
	}

	/**
	 * Processes the initializers and member functions of every module, skipping Toybox in PRG
	 * builds.
	 */
	public void process() {
		boolean isPrgBuild = mCompilerContext.getBuildType() == Compiler2.BuildType.PRG;
		for (NamespaceId id : mNamespace.getNamespaces()) {
			Type t = mNamespace.find(id);
			// Namespace entries that are not modules are skipped; in PRG builds Toybox's own
			// functions are left as they are.
			if ((isPrgBuild && id.startsWith(NamespaceId.TOYBOX)) || !(t instanceof Moduledef)) {
				continue;
			}
			Moduledef moduledef = (Moduledef) t;
			List<Functiondef> functions = new ArrayList<>(moduledef.getInitializers());
			// For a class with statics, the static initializers are processed alongside the
			// instance initializers.
			if (moduledef instanceof Classdef && ((Classdef) moduledef).hasStatics()) {
				functions.addAll(((Classdef) moduledef).getStatics().getInitializers());
			}
			for (String name : moduledef.getMemberNames()) {
				Valuedef member = moduledef.getMember(name);
				if (member instanceof Functiondef) {
					functions.add((Functiondef) member);
				}
			}
			for (Functiondef functiondef : functions) {
				processFunction(functiondef);
			}
		}
	}

	private void processFunction(Functiondef functiondef) {
		Function function = functiondef.getFunction();
		// A missing or native function has no IR operations to rewrite.
		if (function == null || function.isNative()) {
			return;
		}
		// Registers holding the Toybox.Lang module
		Set<RegisterValue> langRegisters = new HashSet<>();
		List<BaseNode> newOps = new ArrayList<>();
		boolean modified = false;

		// Order matters here: a register enters langRegisters only when its Lang load is reached,
		// so only member accesses after that load are matched.
		for (BaseNode op : function.getOperations()) {
			if (op instanceof RegisterAssignment) {
				RegisterValue reg = ((RegisterAssignment) op).getResult();
				BaseNode regOp = ((RegisterAssignment) op).getOperation();
				if (regOp instanceof ModuleAccess) {
					NamespaceId module = ((ModuleAccess) regOp).getModule();
					if (module.equals(NamespaceId.LANG)) {
						langRegisters.add(reg);
					} else if (module.equals(NamespaceId.RESOURCEID)) {
						// A direct module access to ResourceId becomes an access to Lang.Number
						// and keeps the same result register.
						op = new RegisterAssignment(reg, new ModuleAccess(NamespaceId.get(NamespaceId.LANG, NUMBER)));
						modified = true;
					}
				} else if (regOp instanceof ObjectMemberAccess) {
					ObjectMemberAccess access = (ObjectMemberAccess) regOp;
					// Only a member lookup by symbol on a known Lang register matches. For
					// example, r1 = Lang; r2 = r1.ResourceId becomes r2 = r1.Number.
					if (langRegisters.contains(access.getObject()) && (access.getSymbol() instanceof SymbolValue)
							&& ((SymbolValue) access.getSymbol()).getName().equals(NamespaceId.LABEL_RESOURCEID)) {
						op = new RegisterAssignment(reg, new ObjectMemberAccess(access.getObject(), new SymbolValue(NUMBER)));
						modified = true;
					}
				}
			}
			// Each op, rewritten or not, keeps its original position.
			newOps.add(op);
		}

		// The function is rebuilt from its signature only when a rewrite happened, so functions
		// that were not touched keep their existing object.
		if (modified) {
			Function result = function.cloneSignature();
			for (BaseNode op : newOps) {
				result.add(op);
			}
			functiondef.setFunction(result);
		}
	}
}
