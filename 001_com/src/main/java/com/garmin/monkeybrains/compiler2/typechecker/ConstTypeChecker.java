package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.values.TBD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the untyped constants of a module a type. A constant with a literal value is typed when
 * the IR is read; one set from an expression has its value computed by the module's
 * initializers, and gets the type of that expression when it is built from literals, new
 * arrays and dictionaries, the module's typed constants and other modules' typed constants.
 */
public class ConstTypeChecker {

	private final Moduledef mModuledef;
	private final Namespace mNamespace;
	private final ConnectIQVersion mDeviceVersion;
	/** The operation that sets each register in the initializers. */
	private final Map<RegisterValue, BaseNode> mRegisters = new HashMap<>();

	/**
	 * The entry points play no part in typing constants.
	 */
	public ConstTypeChecker(Moduledef moduledef, Namespace namespace, List<NamespaceId> entryPoints,
			ConnectIQVersion deviceVersion) {
		mModuledef = moduledef;
		mNamespace = namespace;
		mDeviceVersion = deviceVersion;
	}

	public void process() {
		List<Functiondef> initializers = new ArrayList<>(mModuledef.getInitializers());
		if (mModuledef instanceof Classdef && ((Classdef) mModuledef).hasStatics()) {
			initializers.add(((Classdef) mModuledef).getStaticInitializer());
		}

		for (Functiondef initializer : initializers) {
			if (initializer == null || initializer.getFunction() == null) {
				continue;
			}
			for (BaseNode node : initializer.getFunction().getOperations()) {
				if (node instanceof RegisterAssignment) {
					RegisterAssignment assignment = (RegisterAssignment) node;
					mRegisters.put(assignment.getResult(), assignment.getOperation());
				} else if (node instanceof ObjectMemberAssignment) {
					processAssignment((ObjectMemberAssignment) node);
				}
			}
		}
	}

	/**
	 * Types the constant the assignment sets on self, when it is an untyped constant of this module.
	 */
	private void processAssignment(ObjectMemberAssignment assignment) {
		if (!(assignment.getObject() instanceof Self) || !(assignment.getSymbol() instanceof SymbolValue)) {
			return;
		}
		Valuedef member = mModuledef.getMember(((SymbolValue) assignment.getSymbol()).getName());
		if (member instanceof Variabledef) {
			Variabledef constant = (Variabledef) member;
			if (constant.isConstVal() && !constant.isTyped()) {
				Type type = getTypeFor(assignment.getValue());
				if (type != null) {
					constant.setType(type);
				}
			}
		}
	}

	/**
	 * @return true for a symbol looked up on self or in the current scope
	 */
	private static boolean isOwnMember(ObjectMemberAccess access) {
		return (access.getObject() instanceof Self || access.getObject() instanceof TBD)
				&& access.getSymbol() instanceof SymbolValue;
	}

	/**
	 * @return the type of the value, or null when it is not built from literals and typed constants alone
	 */
	private Type getTypeFor(BaseNode value) {
		if (value instanceof RegisterValue) {
			return getTypeFor(mRegisters.get(value));
		} else if (value instanceof NullValue) {
			return new NullType();
		} else if (value instanceof PrimitiveDataValue || value instanceof SymbolValue) {
			return new ObjectInstance(TypeUtils.getTypeFromValue((PrimitiveValue) value));
		} else if (value instanceof StackOperation) {
			// A dup gives the value it copies
			return getTypeFor(((StackOperation) value).getArgument());
		} else if (value instanceof ArrayAssignment) {
			// Filling a new array or dictionary gives the container
			return getTypeFor(((ArrayAssignment) value).getObject());
		} else if (value instanceof Creation) {
			switch (((Creation) value).getCreationType()) {
				case NEWA:
					return new ObjectInstance(NamespaceId.ARRAY);
				case NEWBA:
					return new ObjectInstance(NamespaceId.BYTEARRAY);
				case NEWD:
					return new ObjectInstance(NamespaceId.DICTIONARY);
				default:
					return null;
			}
		} else if (value instanceof ObjectMemberAccess && ((ObjectMemberAccess) value).getSymbol() instanceof SymbolValue) {
			// Another constant of this module, or of a module loaded by name (an API constant), that
			// already has a type
			ObjectMemberAccess access = (ObjectMemberAccess) value;
			String name = ((SymbolValue) access.getSymbol()).getName();
			BaseNode object = access.getObject() instanceof RegisterValue ? mRegisters.get(access.getObject()) : null;
			Valuedef member = isOwnMember(access) ? mModuledef.getMember(name)
					: object instanceof ModuleAccess ? mNamespace.findValue(NamespaceId.get(((ModuleAccess) object).getModule(), name)) : null;
			if (member instanceof Variabledef && ((Variabledef) member).isConstVal() && ((Variabledef) member).isTyped()) {
				return ((Variabledef) member).getType();
			}
		} else if (value instanceof InfixOperation) {
			InfixOperation operation = (InfixOperation) value;
			Type left = getTypeFor(operation.getLeft());
			Type right = getTypeFor(operation.getRight());
			if (left != null && right != null) {
				ExpressionTypeTest tester = new ExpressionTypeTest();
				List<ExpressionTypeTest.Error> errors = new ArrayList<>();
				return tester.getTypeFor(operation.getOp(), left, right, mNamespace, errors, mDeviceVersion);
			}
		}
		return null;
	}
}
