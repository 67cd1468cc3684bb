/*
 * Refers to a class by its NamespaceId and answers type questions by resolving that id in the
 * Namespace each time. instanceOf delegates to the Classdef found there, and an id that does not
 * resolve to a Classdef is matched as a NullType. Equality and hashing rest on the id alone.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Objects;
import java.util.Properties;

public class ObjectInstance implements Type {

	private NamespaceId mId;
	private final Properties mProps;

	public ObjectInstance(NamespaceId id) {
		mId = id;
		mProps = new Properties();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ObjectInstance) {
			// Two instances are equal when their ids are equal, both null included.
			return Objects.equals(mId, ((ObjectInstance)obj).getId());
		} else if (obj instanceof Type) {
			// Any other Type with the same non-null id is equal too, so an instance can equal the
			// definition it names; when either id is null the result is false.
			Type that = (Type)obj;
			NamespaceId thatId = that.getId();
			if (mId != null && thatId != null) {
				return mId.equals(thatId);
			}
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mId);
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		Classdef myclassdef = null;
		// The lookup runs on every call, so the answer follows whatever is registered under mId at
		// that moment.
		Type classdefType = namespace.find(mId);
		if (classdefType instanceof Classdef) {
			myclassdef = (Classdef)classdefType;
			return myclassdef.instanceOf(namespace, x, makeCollectionsEqual);
		} else {
			// Unknown class: treated like a Null type
			NullType nullType = new NullType();
			return nullType.instanceOf(namespace, x, makeCollectionsEqual);
		} 
		
	}

	@Override
	public NamespaceId getId() {
		return mId;
	}

	@Override
	public void setId(NamespaceId id) {
		mId = id;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when no id is set.
		return String.valueOf(mId);
	}
	
	@Override
	public Properties getProperties() {
		return mProps;
	}
}
