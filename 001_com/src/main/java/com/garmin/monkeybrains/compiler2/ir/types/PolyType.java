/*
 * Models a union of types, rendered as "A or B", and decides instanceOf between unions and other
 * types with the three-valued QuantumResult. mTypes is sorted by NamespaceId on construction and
 * in setTypes so equality does not depend on the given order, while mOrderedTypes keeps that
 * order. Static helpers flatten nested unions, detect a union reached twice and choose the
 * printable form of a member relative to its parent union; toString and the toStringFromPolyType
 * methods of member types call back into them. Unions flagged circular are skipped during matching
 * and returned unflattened by getAllTypes.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PolyType implements Type {

	public static final String LABEL_POLYTYPE = "PolyType";
	
	/**
	 * Walks nested unions breadth-first and returns true as soon as a PolyType already seen,
	 * including the starting one, is reached again.
	 */
	public static boolean isCircular(PolyType type) {
		List<Type> items = new ArrayList<>(type.getTypes());
		Set<PolyType> seenPolyTypes = new HashSet<>();
		seenPolyTypes.add(type);
		
		while (!items.isEmpty()) {
			Type item = items.remove(0);
			if (item instanceof PolyType) {
				if (seenPolyTypes.contains(item)) {
					return true;
				}
				
				PolyType itemPolyType = (PolyType)item;
				items.addAll(itemPolyType.getTypes());
				seenPolyTypes.add(itemPolyType);
			}
		}
		return false;
	}
	
	/**
	 * Flattens nested unions into their non-union members; each PolyType is expanded once, but
	 * repeated non-union members are kept, so the walk ends even when unions contain each other.
	 */
	public static List<Type> expandPolyType(PolyType type) {
		List<Type> result = new ArrayList<>();
		List<Type> items = new ArrayList<>(type.getTypes());
		Set<PolyType> addedPolyTypes = new HashSet<>();
		addedPolyTypes.add(type);
		
		while (!items.isEmpty()) {
			Type item = items.remove(0);
			if (item instanceof PolyType) {
				if (!addedPolyTypes.contains(item)) {
					PolyType itemPolyType = (PolyType)item;
					items.addAll(itemPolyType.getTypes());
					addedPolyTypes.add(itemPolyType);
				}
			} else {
				result.add(item);
			}
		}
		
		return result;
	}

	
	public static String getTypeStringFromPolyType(Type t, PolyType parent) {
		String result = null;
		if (t instanceof PolyType) {
			PolyType valuePoly = (PolyType)t;
			// Wrapping parent and t in one temporary union lets isCircular detect whether t leads
			// back to parent.
			List<Type> poly = Arrays.asList(parent, t);
			// A named union, or one that reaches the parent, prints by name; an unnamed
			// non-circular union falls through with a null result to its own toString.
			if (valuePoly.isTypedef() || PolyType.isCircular(new PolyType(null, poly))) {
				result = valuePoly.circularTypeToString();
			}
		} else if (t instanceof TupleType) {
			result = ((TupleType)t).toStringFromPolyType(parent);
		} else if (t instanceof CollectionType) {
			result = ((CollectionType)t).toStringFromPolyType(parent);
		} else if (t instanceof DictionaryType) {
			result = ((DictionaryType)t).toStringFromPolyType(parent);
		} else if (t instanceof CallbackType) {
			result = ((CallbackType)t).toStringFromPolyType(parent);
		} else if (t instanceof InterfaceType) {
			result = ((InterfaceType)t).toStringFromPolyType(parent);
		}
		
		if (result == null) {
			result = t.toString();
		}
		
		return result;
	}

	
	private NamespaceId mId;
	private List<Type> mTypes;
	private List<Type> mOrderedTypes;
	private final Properties mProps;
	private boolean mIsCircular;
	
	public PolyType(NamespaceId id) {
		this(id, new ArrayList<>());
	}
	
	public PolyType(NamespaceId id, List<Type> types) {
		mId = id;
		mTypes = types;
		mProps = new Properties();
		mIsCircular = false;
		
		// The copy is taken before sorting, and because mTypes is the caller's list itself, sort
		// reorders that list in place.
		mOrderedTypes = new ArrayList<>(types);
		sort();
	}
	
	public void sort() {
		Collections.sort(mTypes, new Comparator<Type>() {
			@Override
			public int compare(Type type1, Type type2) {
				// Types with a null id sort after all others; the rest follow NamespaceId order.
				NamespaceId n1 = type1.getId();
				NamespaceId n2 = type2.getId();
				if (n1 == null) {
					return (n2 == null ? 0 : 1);
				} else if (n2 == null) {
					return -1;
				}
				
				return n1.compareTo(n2);
			}
		});
	}

	public List<Type> getAllTypes() {
		// A circular union returns its own list unflattened, which keeps the recursion below from
		// following it.
		if (mIsCircular) {
			return mTypes;
		}
		
		List<Type> allTypes = new ArrayList<>();
		for (Type type: mTypes) {
			if (type instanceof PolyType) {
				allTypes.addAll(((PolyType)type).getAllTypes());
			} else {
				allTypes.add(type);
			}
		}
		return allTypes;
	}
	
	public void setCircular() {
		mIsCircular = true;
	}
	
	public boolean isCircular() {
		return mIsCircular;
	}
	
	/**
	 * Merges answers for two alternatives: equal answers stay, differing ones become MAYBE, so YES
	 * and NO give MAYBE.
	 */
	private QuantumResult test(QuantumResult before, QuantumResult cur) {
		return (before == cur) ? before : QuantumResult.MAYBE;
	}
	
	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		QuantumResult result = null;
		List<Type> items = new ArrayList<>();
		
		if (x instanceof ObjectInstance) {
			x = namespace.find(x.getId());
		}
		
		if (x instanceof PolyType) {
			if (this.equals(x)) {
				return QuantumResult.YES;
			}
			// A different union is checked member by member over its flattened types; an equal one
			// is YES straight away.
			items = PolyType.expandPolyType((PolyType)x);
		} else {
			items.add(x);
		}

		for (Type type: items) {
			QuantumResult testResult = QuantumResult.NO;
			if (type instanceof ObjectInstance) {
				type = namespace.find(type.getId());
				if (type == null) {
					// References that do not resolve are skipped; if none resolve, result stays
					// null and NO is returned.
					continue;
				}
			}
			
			if (type instanceof Any) {
				testResult = QuantumResult.MAYBE;
			} else {
				QuantumResult toTestResult = QuantumResult.NO;
				for (Type toTest: mTypes) {
					// circular members are skipped to avoid endless recursion
					if (toTest instanceof PolyType && ((PolyType)toTest).isCircular()) {
						continue;
					}
					
					// Per item, one YES among this union's members gives YES, otherwise any MAYBE
					// gives MAYBE, else NO; for example a member list of A and B against item A
					// gives YES.
					switch (toTest.instanceOf(namespace, type, makeCollectionsEqual)) {
						case MAYBE:
							toTestResult = 
								(toTestResult != QuantumResult.YES) ? 
									QuantumResult.MAYBE : QuantumResult.YES;
							break;
						case NO:
							break;
						case YES:
							toTestResult = QuantumResult.YES;
							break;
					}
				}
				testResult = toTestResult;
			}
			// Across the items of x all answers must agree: YES for one item and NO for another
			// yields MAYBE.
			result = (result == null) ? testResult : test(result, testResult);
		}
		
		if (result == null) {
			return QuantumResult.NO;
		} else {
			return result;
		}
	}

	public QuantumResult checkPolyType(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		QuantumResult result = null;
		// Asks whether x is an instance of each flattened alternative: any Any or MAYBE makes the
		// answer MAYBE, and mixed YES and NO answers also give MAYBE.
		for (Type type: PolyType.expandPolyType(this)) {
			if (type instanceof Any) {
				result = QuantumResult.MAYBE;
				continue;
			}
			
			QuantumResult instanceOf = x.instanceOf(namespace, type, makeCollectionsEqual);
			switch (instanceOf) {
				case MAYBE:
					result = QuantumResult.MAYBE;
					break;
				case NO:
				case YES: {
					if (result == null) {
						result = instanceOf;
					} else {
						result =
							(result != instanceOf) ?
								QuantumResult.MAYBE : instanceOf;
					}
					break;
				}
			}
		}
		
		if (result == null) {
			return QuantumResult.NO;
		} else {
			return result;
		}
	}

	@Override
	public NamespaceId getId() {
		return mId;
	}

	public boolean isTypedef() {
		// The id is compared by reference with UNKNOWN, so any other id, including null, counts as
		// a typedef.
		return mId != NamespaceId.UNKNOWN;
	}

	public List<Type> getTypes() {
		return mTypes;
	}
	
	public List<Type> getOrderedTypes() {
		return mOrderedTypes;
	}
	
	@Override
	public void setId(NamespaceId id) {
		mId = id;
	}

	/**
	 * As in the constructor, the given list is sorted in place and mOrderedTypes keeps a copy in
	 * the original order.
	 */
	public void setTypes(List<Type> types) {
		mTypes = types;
		mOrderedTypes = new ArrayList<>(types);
		sort();
	}
	
	@Override
	public String toString() {
		return toString(false);
	}
	
	/**
	 * Nested unions are inlined unless they are typedefs that are circular, or any typedef when
	 * fromCircular is set, which print by name; the LinkedHashSet drops repeated names while
	 * keeping first-seen order.
	 */
	public String toString(boolean fromCircular) {
		List<Type> types = new ArrayList<>(mTypes);
		Set<String> typeNames = new LinkedHashSet<>();
		while (!types.isEmpty()) {
			Type type = types.remove(0);
			if (type instanceof PolyType) {
				PolyType polyType = (PolyType)type;
				if (polyType.isTypedef() && (polyType.isCircular() || fromCircular)) {
					typeNames.add(polyType.getId().toString());
				} else {
					types.addAll(polyType.getTypes());
				}
			} else if (type instanceof CollectionType) {
				typeNames.add(((CollectionType)type).toStringFromPolyType(this));
			} else if (type instanceof DictionaryType) {
				typeNames.add(((DictionaryType)type).toStringFromPolyType(this));
			} else if (type instanceof TupleType) {
				typeNames.add(((TupleType)type).toStringFromPolyType(this));
			} else if (type instanceof CallbackType) {
				typeNames.add(((CallbackType)type).toStringFromPolyType(this));
			} else if (type instanceof InterfaceType) {
				typeNames.add(((InterfaceType)type).toStringFromPolyType(this));
			} else {
				typeNames.add(type.toString());
			}
		}
		
		return String.join(" or ", typeNames);
	}
	
	public String circularTypeToString() {
		// An unnamed union has no name to print, so it is expanded with named nested unions shown
		// by name.
		if (this.getId() == NamespaceId.UNKNOWN) {
			return toString(true);
		} else {
			return this.getId().toString();
		}
	}
	
	@Override
	public Properties getProperties() {
		return mProps;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PolyType) {
			PolyType that = (PolyType)obj;
			// Equality depends only on the sorted member lists; id and circular flag are ignored.
			return mTypes.equals(that.mTypes);
		} else {
			return false;
		}
	}
	
	/**
	 * Dictionary members are cloned before the key assignment is added, so this union's
	 * dictionaries stay unchanged; other members are shared, and the id and circular flag are
	 * carried over.
	 */
	public PolyType cloneWithUpdatedDictionary(Namespace namespace, PrimitiveValue key, Type value) {
		List<Type> types = new ArrayList<>();
		for (Type type: mTypes) {
			if (type instanceof DictionaryType) {
				DictionaryType dict = ((DictionaryType)type).clone();
				dict.addAssignment(namespace, null, key, value);
				types.add(dict);
			} else {
				types.add(type);
			}
		}
		PolyType newPoly = new PolyType(mId, types);
		if (isCircular()) {
			newPoly.setCircular();
		}
		
		return newPoly;
	}
	
	public PolyType cloneWithUpdatedTuple(NamespaceId method,
										  Type argType, 
										  PrimitiveValue startIndex, 
										  PrimitiveValue endIndex) {
		List<Type> types = new ArrayList<>();
		for (Type type: mTypes) {
			if (type instanceof TupleType) {
				Type result =
					((TupleType)type).doOperation(method, argType, startIndex, endIndex);
				// If the operation fails for any tuple member, the whole clone is abandoned and
				// null is returned.
				if (result == null) {
					return null;
				}
				types.add(result);
			} else {
				types.add(type);
			}
		}
		
		PolyType newPoly = new PolyType(mId, types);
		if (isCircular()) {
			newPoly.setCircular();
		}
		
		return newPoly;
	}
	
}
