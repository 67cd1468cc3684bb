/*
 * Identifies one resource by an optional barrel symbol, a resource module and an id, and renders
 * it in two text forms. With a barrel, both forms start with the barrel name; without one, they
 * start from the module. Equality and hashing treat a null barrel as its own value, so two
 * references match only when all three parts match.
 */
package com.garmin.connectiq.common.resources;

import com.garmin.connectiq.common.monkeyc.Symbol;

import java.util.Objects;

public class ResourceReference
{
	private static final String RESOURCE_FILE_FORMAT_BARREL = "@%s.%s.%s";
	private static final String RESOURCE_FILE_FORMAT = "@%s.%s";

	private final Symbol mBarrelId;
	private final ResourceModule mModule;
	private final Symbol mId;

	public ResourceReference(Symbol barrelId, ResourceModule module, Symbol id) {
		mBarrelId = barrelId;
		mModule = module;
		mId = id;
	}

	public Symbol getBarrelModule() {
		return mBarrelId;
	}

	public ResourceModule getResourceModule() {
		return mModule;
	}

	public Symbol getResourceId() {
		return mId;
	}

	public String toResourceFileReference() {
		if (mBarrelId != null) {
			return String.format(RESOURCE_FILE_FORMAT_BARREL, mBarrelId.getName(), mModule.getModuleName(), mId.getName());
		}
		return String.format(RESOURCE_FILE_FORMAT, mModule.getModuleName(), mId.getName());
	}

	@Override
	public String toString() {
		if (mBarrelId != null) {
			return String.format("%s.Rez.%s.%s", mBarrelId.getName(), mModule.getModuleName(), mId.getName());
		}

		return String.format("Rez.%s.%s", mModule.getModuleName(), mId.getName());
	}

	@Override
	public boolean equals(Object other) {
		// isAssignableFrom also accepts subclasses, so a subclass instance can compare equal to a
		// plain reference.
		if (other == null || !ResourceReference.class.isAssignableFrom(other.getClass())) return false;
		ResourceReference otherManifest = (ResourceReference)other;

		// equals function is allowed to fail if the symbols are null
		if (!Objects.equals(mBarrelId,otherManifest.mBarrelId)) return false;
		if (!mModule.equals(otherManifest.mModule)) return false;
		if (!mId.equals(otherManifest.mId)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Null parts add 0, which agrees with the null-tolerant barrel check in equals.
		hash = 53 * hash + (this.mBarrelId != null ? this.mBarrelId.hashCode() : 0);
		hash = 53 * hash + (this.mModule != null ? this.mModule.hashCode() : 0);
		hash = 53 * hash + (this.mId != null ? this.mId.hashCode() : 0);
		return hash;
	}
}
