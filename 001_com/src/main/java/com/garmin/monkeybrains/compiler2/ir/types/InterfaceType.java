/*
 * Represents a structural type given by named members (variables and functions), checked either as
 * a full interface or as a looser "has" check. Members are stored by name, and instanceOf compares
 * them against a Moduledef (looking up superclasses through the Namespace), another InterfaceType,
 * Any or a PolyType. setId also assigns each member an id nested under the interface's id.
 * toString and toStringFromPolyType render the members into "interface { ... }" or "has { ... }"
 * text, the latter asking PolyType how to print member types relative to an enclosing union.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InterfaceType implements Type {

	/**
	 * Each rendered member ends in "; ", so the closing brace follows a space: a single untyped
	 * variable x gives "interface { var x; }", and no members gives "interface { }".
	 */
	public static final String INTERFACE_PATTERN = "interface { %s}";
	public static final String HAS_PATTERN = "has { %s}";
	public static final String FUNCTION_PATTERN = "function %s(%s)%s; ";
	public static final String VAR_PATTERN = "var %s%s; ";
	public static final String ARG_PATTERN = "%s%s";

	private NamespaceId mId;
	private NamespaceId mParentId;
	/**
	 * Maps each member name to its Valuedef; as a HashMap its iteration order, and so the member
	 * order in toString, is not fixed.
	 */
	private final Map<String, Valuedef> mMembers;
	private final Properties mProps;
	/**
	 * Chooses has-check or full interface matching in instanceOf against a Moduledef, and
	 * HAS_PATTERN or INTERFACE_PATTERN in toString.
	 */
	private boolean mIsHasCheck;
		
	public InterfaceType() {
		this(false);
	}
	
	/**
	 * The id stays UNKNOWN until setId is called, and the parent is always OBJECT unless a
	 * subclass calls setParentId.
	 */
	public InterfaceType(boolean isHasCheck) {
		mMembers = new HashMap<>();
		mProps = new Properties();
		mId = NamespaceId.UNKNOWN;
		mIsHasCheck = isHasCheck;
		setParentId(NamespaceId.OBJECT);
	}

	public void addValuedef(String name, Valuedef v) {
		mMembers.put(name, v);
	}
	
	public Valuedef getValuedef(String name) {
		return mMembers.get(name);
	}
	
	public Map<String, Valuedef> getMembers() {
		return mMembers;
	}
	
	/**
	 * putAll replaces any existing member with the same name.
	 */
	public void addMembers(Map<String, Valuedef> members) {
		mMembers.putAll(members);
	}
	
	/**
	 * This type's members are copied first and the argument's second, so on a name clash the
	 * argument's Valuedef wins; the result is a has-check only if both inputs are, and its id is
	 * UNKNOWN.
	 */
	public InterfaceType merge(InterfaceType type) {
		InterfaceType result = new InterfaceType(type.isHasCheck() && isHasCheck());
		result.addMembers(getMembers());
		result.addMembers(type.getMembers());
		return result;
	}

	public NamespaceId getParentId() {
		return mParentId;
	}

	protected void setParentId(NamespaceId mParentId) {
		this.mParentId = mParentId;
	}
	
	// Looks the member up in the module and, for classes, up the superclass chain
	private Valuedef findMember(String key, Moduledef module, Namespace namespace) {
		Valuedef result = null;
		while (result == null) {
			result = module.getMember(key);
			if (result != null) {
				break;
			}
			
			// The climb ends at OBJECT or at a module that is not a Classdef; otherwise it moves
			// to the superclass resolved through the namespace, so a member declared on any
			// ancestor class is found.
			if (module.getId().equals(NamespaceId.OBJECT) || !(module instanceof Classdef)) {
				break;
			}
			
			module =
				(Moduledef)namespace.find(
						((Classdef)module).getSuperClass());
		}
		return result;
	}
	
	/**
	 * Returns true when every member is either found on module or its ancestors or reported by
	 * module.hasExcludedMember; an interface with no members always gives true.
	 */
	public boolean instanceOfExcluded(Namespace namespace, Moduledef module) {
		for (String key: mMembers.keySet()) {
			Valuedef includedMember = findMember(key, module, namespace);
			if (includedMember == null && !module.hasExcludedMember(key, namespace)) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		// References are swapped for the type registered under their id, so a class instance is
		// matched through its Moduledef's members.
		if (x instanceof ObjectInstance || x instanceof WeakReferenceType) {
			NamespaceId id = x.getId();
			x = namespace.find(id);
		}
		
		if (x instanceof Moduledef) {
			Moduledef that = (Moduledef)x;
			for (String key: mMembers.keySet()) {
				Valuedef thisValue = mMembers.get(key);
				Valuedef thatValue = findMember(key, that, namespace);
				// With a has-check, a member only has to exist on that or an ancestor; otherwise
				// it must also equal the declared Valuedef, so a same-named member of a different
				// kind or type gives NO.
				if ((!isHasCheck() || thatValue == null) && !thisValue.equals(thatValue)) {
					return QuantumResult.NO;
				}
			}
			
			return QuantumResult.YES;
		} else if (x instanceof InterfaceType) {
			InterfaceType that = (InterfaceType)x;
			for (String key: mMembers.keySet()) {
				Valuedef thisValue = mMembers.get(key);
				Valuedef thatValue = that.mMembers.get(key);
				if (!thisValue.equals(thatValue)) {
					return QuantumResult.NO;
				}
			}
			
			return QuantumResult.YES;
		} else if (x instanceof Any) {
			return QuantumResult.MAYBE;
		} else if (x instanceof PolyType) {
			// A union is handed to checkPolyType, which asks whether this type is an instance of
			// each of its alternatives and merges the answers.
			return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
		} else {
			return QuantumResult.NO;
		}
	}
	
	@Override
	public NamespaceId getId() {
		return mId;
	}
	
	@Override
	public void setId(NamespaceId id) {
		// Assigning an id also re-ids the members: a member named n gets NamespaceId.get(id, n),
		// so members added later keep their old ids until setMemberIds runs again.
		mId = id;
		setMemberIds(id);
	}
	
	public void setMemberIds(NamespaceId id) {
		for (String name: mMembers.keySet()) {
			Valuedef value = mMembers.get(name);
			value.setId(NamespaceId.get(id, name));
		}
	}
	
	public void setHasCheck() {
		mIsHasCheck = true;
	}
	
	public boolean isHasCheck() {
		return mIsHasCheck;
	}
	
	@Override
	public Properties getProperties() {
		return mProps;
	}
	
	@Override
	public String toString() {
		StringBuilder content = new StringBuilder();
		for (String name: mMembers.keySet()) {
			Valuedef value = mMembers.get(name);
			if (value instanceof Variabledef) {
				Variabledef var = (Variabledef)value;
				String type = "";
				// Types that are Any are left out, giving "var x; " rather than "var x as ...; ".
				if (!(var.getType() instanceof Any)) {
					type = " as "+var.getType().toString();
				}
				content.append(String.format(VAR_PATTERN, name, type));
			} else if (value instanceof Functiondef) {
				Functiondef func = (Functiondef)value;
				boolean first = true;
				StringBuilder args = new StringBuilder();
				// Arguments are joined by a comma without a space: untyped a and b with no return
				// type give "function f(a,b); ".
				for (NameTypePair arg: func.getArguments()) {
					if (first) {
						first = false;
					} else {
						args.append(',');
					}
					
					String type = "";
					if (!(arg.getType() instanceof Any)) {
						type = " as "+arg.getType().toString();
					}
					
					args.append(
						String.format(
							ARG_PATTERN, arg.getName(), type));
				}
				
				String returnType = "";
				if (!(func.getReturnType() instanceof Any)) {
					returnType = " as "+func.getReturnType().toString();
				}
				
				content.append(
					String.format(
						FUNCTION_PATTERN, name, args.toString(), returnType));
			}
		}

		// The same member text goes into either wrapper, so the has-check flag only changes the
		// leading word.
		String pattern = isHasCheck() ? HAS_PATTERN : INTERFACE_PATTERN;
		return String.format(pattern, content.toString());
	}

	/**
	 * Same output as toString, but each non-Any member type is printed through
	 * PolyType.getTypeStringFromPolyType with parent, so a type that leads back into the parent
	 * union prints by name instead of being expanded.
	 */
	public String toStringFromPolyType(PolyType parent) {
		StringBuilder content = new StringBuilder();
		for (String name: mMembers.keySet()) {
			Valuedef value = mMembers.get(name);
			if (value instanceof Variabledef) {
				Variabledef var = (Variabledef)value;
				String type = "";
				if (!(var.getType() instanceof Any)) {
					Type varType = var.getType();
					String varString =
						PolyType.getTypeStringFromPolyType(varType, parent);
					type = " as "+varString;
				}
				content.append(String.format(VAR_PATTERN, name, type));
			} else if (value instanceof Functiondef) {
				Functiondef func = (Functiondef)value;
				boolean first = true;
				StringBuilder args = new StringBuilder();
				for (NameTypePair arg: func.getArguments()) {
					if (first) {
						first = false;
					} else {
						args.append(',');
					}
					
					String type = "";
					if (!(arg.getType() instanceof Any)) {
						Type argType = arg.getType();
						String argString =
							PolyType.getTypeStringFromPolyType(argType, parent);
						type = " as "+argString;
					}
					
					args.append(
						String.format(
							ARG_PATTERN, arg.getName(), type));
				}
				
				String returnType = "";
				if (!(func.getReturnType() instanceof Any)) {
					Type funcReturnType = func.getReturnType();
					String funcReturnString =
						PolyType.getTypeStringFromPolyType(
							funcReturnType, parent);
					returnType = " as "+funcReturnString;
				}
				
				content.append(
					String.format(
						FUNCTION_PATTERN, name, args.toString(), returnType));
			}
		}

		String pattern = isHasCheck() ? HAS_PATTERN : INTERFACE_PATTERN;
		return String.format(pattern, content.toString());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof InterfaceType) {
			InterfaceType that = (InterfaceType)obj;
			// Only the member maps are compared; id, parent id and the has-check flag do not
			// affect equality.
			return mMembers.equals(that.mMembers);
		} else {
			return false;
		}
	}
}
