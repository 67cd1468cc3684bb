/*
 * Expands variable references, held as LookupValue entries, in local variable and qualifier
 * property values, and builds the fully resolved Qualifier for one device. evaluateLocals runs
 * first: locals are resolved against each other, then every qualifier's properties are resolved
 * against those locals in a single pass. evaluateDevice then resolves one device's qualifier
 * properties against the other qualifiers and the project manifest, rejects groupings outside
 * barrelPath, and passes the path properties through JungleManager.getValidPaths. Both routes go
 * through resolve, which calls resolveValue for each entry and runs further passes until no new
 * lookup appears; the qualifier route writes partial results back into the caller's map as it
 * goes.
 */
package com.garmin.monkeybrains.jungle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import com.garmin.monkeybrains.jungle.JungleProcessor.Property;
import com.garmin.monkeybrains.jungle.Qualifier.QualifierProperty;
import com.garmin.monkeybrains.jungle.Qualifier.QualifierPropertyList;

public class JungleEvaluator {
	/**
	 * Supplies path filtering, the manifest file, the qualifier name check and the sinks for
	 * errors and warnings.
	 */
	final private JungleManager mManager;
	/**
	 * Device name sent with every error and warning; set on entry to evaluateDevice and reset to
	 * null when it returns normally, so messages raised during evaluateLocals carry null.
	 */
	private String mDevice;
	
	/**
	 * Selects how lookups resolve: LOCALS_IN_LOCAL and QUALIFIERS_IN_QUALIFIER repeat passes until
	 * no lookup is left, while LOCALS_IN_QUALIFIER makes one pass and leaves unknown names as they
	 * are.
	 */
	public enum ResolutionType {
		LOCALS_IN_LOCAL,
		LOCALS_IN_QUALIFIER,
		QUALIFIERS_IN_QUALIFIER
	}
	
	/**
	 * Carries the value being resolved plus its source file and line; resolve reads the type,
	 * language and barrel keys to pick which Qualifier setter receives a partial result.
	 */
	public class LvalueContext {
		/**
		 * Not final: resolve replaces it with the partly expanded list before each further pass.
		 */
		private ArrayList<StringValue> mValue;
		final private File mFile;
		final private int mLine;
		final private JungleProcessor.Property mType;
		/**
		 * Key into the language resources map; the calls in this class set it only for
		 * LANGUAGE_RESOURCE and pass null otherwise.
		 */
		final private String mLanguage;
		/**
		 * Key into the barrel annotations map; the calls in this class set it only for
		 * BARREL_ANNOTATIONS.
		 */
		final private String mBarrel;
		
		public LvalueContext(ArrayList<StringValue> value, File file, int line, JungleProcessor.Property type, String language, String barrel) {
			mValue = value;
			mFile = file;
			mLine = line;
			mType = type;
			mLanguage = language;
			mBarrel = barrel;
		}
		
		public void setValue(ArrayList<StringValue> value) {
			mValue = value;
		}
		
		public ArrayList<StringValue> getValue() {
			return mValue;
		}
		
		public File getFile() {
			return mFile;
		}
		
		public int getLine() {
			return mLine;
		}
		
		public JungleProcessor.Property getType() {
			return mType;
		}
		
		public String getLanguage() {
			return mLanguage;
		}
		
		public String getBarrel() {
			return mBarrel;
		}
	}
	
	public JungleEvaluator(JungleManager manager) {
		mManager = manager;
		mDevice = null;
	}

	// Resolve all local variables. First resolve all local to local references, then local to qualifier references.
	public HashMap<String, RValue> evaluateLocals(HashMap<String, RValue> locals, HashMap<String, RValue> qualifiers) {
		// Order matters: qualifier properties may name locals, so locals are fully expanded before
		// being substituted into qualifiers.
		HashMap<String, RValue> resolvedLocals = resolveLocalLocals(locals);
    	return resolveQualifierLocals(resolvedLocals, qualifiers);
	}

	// Resolve all local to local references.
	private HashMap<String, RValue> resolveLocalLocals(HashMap<String, RValue> locals) {
    	// Shallow copy used as the lookup table; each finished local is put back so later locals
    	// see its expanded value. The RValue objects are shared with locals, so the setRValue done
    	// inside resolve also changes the entries of the caller's map.
    	HashMap<String, RValue> resolvedLocals = new HashMap<String, RValue>(locals);
    	
		for(String l : locals.keySet()) {
			// A fresh RValue is stored, keeping the original file and line from ctx.
			RValue resolvedLocal = new RValue();
    		AssignmentContext ctx = locals.get(l).getContext();
    		// NONE is passed because the LOCALS_IN_LOCAL branch of resolve never reads the
    		// property type.
    		resolvedLocal.setRValue(resolve(l, new LvalueContext(locals.get(l).getRValue(), ctx.getFile(), ctx.getLine(), JungleProcessor.Property.NONE, null, null), resolvedLocals, ResolutionType.LOCALS_IN_LOCAL), ctx);
    		resolvedLocals.put(l, resolvedLocal);
    	}
		
		return resolvedLocals;
	}
	
	// Resolve all local to qualifier references.
    private HashMap<String, RValue> resolveQualifierLocals(HashMap<String, RValue> resolvedLocals, HashMap<String, RValue> qualifiers) {
    	// Edits the qualifiers map in place and returns the same map; each entry is replaced only
    	// after all its properties are done, so every read below sees the unresolved original.
    	for(String q : qualifiers.keySet()) {
    		// Lookup the value of every valid Qualifier property based on result of previous local variable resolutions.
    		Qualifier qualifier = new Qualifier((Qualifier) qualifiers.get(q));
    		// Each property is resolved with its own assignment context so errors point at the
    		// line that set that property.
    		AssignmentContext ctx = ((Qualifier) qualifiers.get(q)).getSourceProperty().getPropertyContext();
    		// LOCALS_IN_QUALIFIER never repeats a pass, so a reference to a name that is not a
    		// local, such as another qualifier, stays a LookupValue for evaluateDevice.
    		ArrayList<StringValue> resolved = resolve(q, new LvalueContext(((Qualifier) qualifiers.get(q)).getSourcePath(), ctx.getFile(), ctx.getLine(), Property.SOURCE, null, null), resolvedLocals, ResolutionType.LOCALS_IN_QUALIFIER);
    		qualifier.setSourcePath(resolved, ctx);
    		ctx = ((Qualifier) qualifiers.get(q)).getExcludeAnnotationsProperty().getPropertyContext();
    		resolved = resolve(q, new LvalueContext(((Qualifier) qualifiers.get(q)).getExcludeAnnotations(), ctx.getFile(), ctx.getLine(), Property.EXCLUDE_ANNOTATIONS, null, null), resolvedLocals, ResolutionType.LOCALS_IN_QUALIFIER);
    		qualifier.setExcludeAnnotations(resolved, ctx);
    		ctx = ((Qualifier) qualifiers.get(q)).getResourceProperty().getPropertyContext();
    		resolved = resolve(q, new LvalueContext(((Qualifier) qualifiers.get(q)).getResourcePath(), ctx.getFile(), ctx.getLine(), Property.RESOURCE, null, null), resolvedLocals, ResolutionType.LOCALS_IN_QUALIFIER);
    		qualifier.setResourcePath(resolved, ctx);
    		ctx = ((Qualifier) qualifiers.get(q)).getPersonalityProperty().getPropertyContext();
    		resolved = resolve(q, new LvalueContext(((Qualifier) qualifiers.get(q)).getPersonalityPath(), ctx.getFile(), ctx.getLine(), Property.PERSONALITY, null, null), resolvedLocals, ResolutionType.LOCALS_IN_QUALIFIER);
    		qualifier.setPersonalityPath(resolved, ctx);
    		// Each language key is resolved on its own and written back under the same key.
    		for(Entry<String, QualifierPropertyList> e : ((Qualifier) qualifiers.get(q)).getLanguageResourcesProperties().entrySet()) {
    			ctx = e.getValue().getPropertyContext();
    			resolved = resolve(q, new LvalueContext(e.getValue().getPropertyList(), ctx.getFile(), ctx.getLine(), Property.LANGUAGE_RESOURCE, e.getKey(), null), resolvedLocals, ResolutionType.LOCALS_IN_QUALIFIER);
    			qualifier.setSingleLanguageResources(e.getKey(), resolved, ctx);    			
    		}
    		ctx = ((Qualifier) qualifiers.get(q)).getBarrelProperty().getPropertyContext();
    		resolved = resolve(q, new LvalueContext(((Qualifier) qualifiers.get(q)).getBarrelPath(), ctx.getFile(), ctx.getLine(), Property.BARREL, null, null), resolvedLocals, ResolutionType.LOCALS_IN_QUALIFIER);
    		qualifier.setBarrelPath(resolved, ctx);
    		for(Entry<String, QualifierProperty> e : ((Qualifier) qualifiers.get(q)).getBarrelAnnotationsProperties().entrySet()) {
    			ctx = e.getValue().getPropertyContext();
    			// The property set is copied into a list because LvalueContext holds an ArrayList;
    			// the map key travels in the barrel slot.
    			resolved = resolve(q, new LvalueContext(new ArrayList<StringValue>(e.getValue().getPropertySet()), ctx.getFile(), ctx.getLine(), Property.BARREL_ANNOTATIONS, null, e.getKey()), resolvedLocals, ResolutionType.LOCALS_IN_QUALIFIER);
    			qualifier.setSingleBarrelAnnotations(e.getKey(), resolved, ctx);
    		}
    		
    		// Setting the value of an existing key is not a structural change, so the keySet
    		// iteration stays valid.
    		qualifiers.put(q, qualifier);
    	}

    	return qualifiers;
    }
    
	// Return a Qualifier instance for a device with all Qualifier properties resolved and containing valid paths only.
	public Qualifier evaluateDevice(String device, HashMap<String, RValue> qualifiers) {
		// Recorded so every error and warning below is attributed to this device.
		mDevice = device;
		// The device must be a key in qualifiers, since its qualifier is dereferenced throughout;
		// this copy starts unresolved and each property is overwritten with its resolved,
		// validated value.
		Qualifier resolvedQualifier = new Qualifier((Qualifier) qualifiers.get(device));
		
		// For each Qualifier property, resolve all variable references and validate paths by filtering out any invalid
		// paths.
		AssignmentContext ctx = ((Qualifier) qualifiers.get(device)).getSourceProperty().getPropertyContext();
		// QUALIFIERS_IN_QUALIFIER may put partly resolved copies of this qualifier into the
		// qualifiers map, so later reads of qualifiers.get(device) can see those updates.
		List<StringValue> resolved = resolve(device, new LvalueContext(((Qualifier) qualifiers.get(device)).getSourcePath(), ctx.getFile(), ctx.getLine(), Property.SOURCE, null, null), qualifiers, ResolutionType.QUALIFIERS_IN_QUALIFIER);
		// A group outside barrelPath empties the whole property, not just the group.
		if(checkForGroupValues(resolved)) {
			error("Invalid grouping detected in the 'sourcePath' property. Groupings are only valid within the 'barrelPath' property.", ctx.getFile(), ctx.getLine());
			resolved = new ArrayList<StringValue>();
		}
		// Filtering runs after resolution so only expanded paths are checked; if it throws, the
		// unfiltered list is kept and an error is reported.
		try {
			resolved = mManager.getValidPaths(device, JungleProcessor.Property.SOURCE, resolved, ctx);
		} catch (IOException e) {
			error("IOException: " + e.getMessage(), ctx.getFile(), ctx.getLine());
		}
		resolvedQualifier.setSourcePath(resolved, ctx);
		
		ctx = ((Qualifier) qualifiers.get(device)).getExcludeAnnotationsProperty().getPropertyContext();
		resolved = resolve(device, new LvalueContext(((Qualifier) qualifiers.get(device)).getExcludeAnnotations(), ctx.getFile(), ctx.getLine(), Property.EXCLUDE_ANNOTATIONS, null, null), qualifiers, ResolutionType.QUALIFIERS_IN_QUALIFIER);
		if(checkForGroupValues(resolved)) {
			error("Invalid grouping detected in the 'excludeAnnotations' property. Groupings are only valid within the 'barrelPath' property.", ctx.getFile(), ctx.getLine());
			resolved = new ArrayList<StringValue>();
		}
		// Unlike the path properties, this value is not passed through getValidPaths.
		resolvedQualifier.setExcludeAnnotations(resolved, ctx); 
		
		ctx = ((Qualifier) qualifiers.get(device)).getResourceProperty().getPropertyContext();
		resolved = resolve(device, new LvalueContext(((Qualifier) qualifiers.get(device)).getResourcePath(), ctx.getFile(), ctx.getLine(), Property.RESOURCE, null, null), qualifiers, ResolutionType.QUALIFIERS_IN_QUALIFIER);
		if(checkForGroupValues(resolved)) {
			error("Invalid grouping detected in the 'resourcePath' property. Groupings are only valid within the 'barrelPath' property.", ctx.getFile(), ctx.getLine());
			resolved = new ArrayList<StringValue>();
		}
		try {
			resolved = mManager.getValidPaths(device, JungleProcessor.Property.RESOURCE, resolved, ctx);
		} catch (IOException e) {
			error("IOException: " + e.getMessage(), ctx.getFile(), ctx.getLine());
		}
		// Rebuild the resource path, warning of any duplicates.
		resolvedQualifier.setResourcePath(new ArrayList<StringValue>(), ctx);
		for(StringValue s: resolved) { 
			if(resolvedQualifier.duplicateResource(s)) {
				warning("Resource path '" + s.toString() + "' already exists in the resource path. These resources will be overriden with higher precedence.", ctx.getFile(), ctx.getLine());
			}
			resolvedQualifier.addResourcePath(s);
		}
		
		ctx = ((Qualifier) qualifiers.get(device)).getPersonalityProperty().getPropertyContext();
		resolved = resolve(device, new LvalueContext(((Qualifier) qualifiers.get(device)).getPersonalityPath(), ctx.getFile(), ctx.getLine(), Property.PERSONALITY, null, null), qualifiers, ResolutionType.QUALIFIERS_IN_QUALIFIER);
		if(checkForGroupValues(resolved)) {
			error("Invalid grouping detected in the 'personality' property. Groupings are only valid within the 'barrelPath' property.", ctx.getFile(), ctx.getLine());
			resolved = new ArrayList<StringValue>();
		}
	    try {
			resolved = mManager.getValidPaths(device, JungleProcessor.Property.PERSONALITY, resolved, ctx);
		} catch (IOException e) {
			error("IOException: " + e.getMessage(), ctx.getFile(), ctx.getLine());
		}
		// Rebuild the personality path, warning of any duplicates.
		resolvedQualifier.setPersonalityPath(new ArrayList<StringValue>(), ctx);
		for(StringValue s: resolved) { 
			if(resolvedQualifier.duplicatePersonality(s)) {
				warning("Personality path '" + s.toString() + "' already exists in the personality path. These resources will be overriden with higher precedence.", ctx.getFile(), ctx.getLine());
			}
			resolvedQualifier.addPersonalityPath(s);
		}
		
		// Each language key goes through the same resolve, grouping check, path filtering and
		// rebuild, with duplicates checked within that key.
		for(Entry<String, QualifierPropertyList> l : ((Qualifier) qualifiers.get(device)).getLanguageResourcesProperties().entrySet()) {
			ctx = l.getValue().getPropertyContext();
			resolved = resolve(device, new LvalueContext(l.getValue().getPropertyList(), ctx.getFile(), ctx.getLine(), Property.LANGUAGE_RESOURCE, l.getKey(), null), qualifiers, ResolutionType.QUALIFIERS_IN_QUALIFIER);
			if(checkForGroupValues(resolved)) {
				error("Invalid grouping detected in the 'lang' property. Groupings are only valid within the 'barrelPath' property.", ctx.getFile(), ctx.getLine());
				resolved = new ArrayList<StringValue>();
			}
			try {
				resolved = mManager.getValidPaths(device, JungleProcessor.Property.LANGUAGE_RESOURCE, resolved, ctx);
			} catch (IOException e) {
				error("IOException: " + e.getMessage(), ctx.getFile(), ctx.getLine());
			}
			// Rebuild the language resource path, warning of any duplicates.
			resolvedQualifier.setSingleLanguageResources(l.getKey(), new ArrayList<StringValue>(), ctx);
			for(StringValue s: resolved) {
				if(resolvedQualifier.duplicateLanguageResource(l.getKey(), s)) {
					warning("Resource path '" + s.toString() + "' already exists in the resource path. These resources will be overriden with higher precedence.", ctx.getFile(), ctx.getLine());
				}
				resolvedQualifier.addSingleLanguageResource(l.getKey(), s);
			}
		}
		
		ctx = ((Qualifier) qualifiers.get(device)).getBarrelProperty().getPropertyContext();
		resolved = resolve(device, new LvalueContext(((Qualifier) qualifiers.get(device)).getBarrelPath(), ctx.getFile(), ctx.getLine(), Property.BARREL, null, null), qualifiers, ResolutionType.QUALIFIERS_IN_QUALIFIER);
		// The grouping check below runs on the list that getValidPaths returns, not on the raw
		// resolved list.
		try {
			resolved = mManager.getValidPaths(device, JungleProcessor.Property.BARREL, resolved, ctx);
		} catch (IOException e) {
			error("IOException: " + e.getMessage(), ctx.getFile(), ctx.getLine());
		}
		// barrelPath is the only property allowed groups, and every member of a group must end in
		// .jungle; one bad member empties the whole property.
		if(!validateJungleGroupings(resolved)) {
			error("Invalid grouping detected in the 'barrelPath' property. Only Jungle files can be grouped indicating a Monkey Barrel project dependency.", ctx.getFile(), ctx.getLine());
			resolved = new ArrayList<StringValue>();
		}
		resolvedQualifier.setBarrelPath(resolved, ctx);
		
		// Barrel annotations get the grouping check but no path filtering; the entry key is the
		// barrel whose annotations these are.
		for(Entry<String, QualifierProperty> e : ((Qualifier) qualifiers.get(device)).getBarrelAnnotationsProperties().entrySet()) {
			ctx = e.getValue().getPropertyContext();
			resolved = resolve(device, new LvalueContext(new ArrayList<StringValue>(e.getValue().getPropertySet()), ctx.getFile(), ctx.getLine(), Property.BARREL_ANNOTATIONS, null, e.getKey()), qualifiers, ResolutionType.QUALIFIERS_IN_QUALIFIER);
			if(checkForGroupValues(resolved)) {
				error("Invalid grouping detected in the 'annotations' property. Groupings are only valid within the 'barrelPath' property.", ctx.getFile(), ctx.getLine());
				resolved = new ArrayList<StringValue>();
			}
			resolvedQualifier.setSingleBarrelAnnotations(e.getKey(), new ArrayList<StringValue>(resolved), ctx);
		}
		
		// Reset so later messages are not tagged with this device; an exception escaping above
		// would skip it.
		mDevice = null;
		return resolvedQualifier;
	}
	
	/**
	 * Expands one property value: plain entries go through resolveValue one by one, members of a
	 * GroupValue are resolved and rewrapped as one new group, and the flag turns false once any
	 * call reports a new lookup. In the two recursive modes a false flag starts another pass on
	 * the expanded list; for a chain a -> b -> c, pass one turns $(b) into $(c) and pass two into
	 * c's value, while a -> b -> a comes back as a self-reference and is caught.
	 */
	private ArrayList<StringValue> resolve(String lvalue, LvalueContext ctx, HashMap<String, RValue> values, ResolutionType type) {
		// Boxed Boolean; the ternaries below keep it false once any entry reports a leftover
		// lookup.
		Boolean resolved = true;
		ArrayList<StringValue> value = null;
		ArrayList<StringValue> resolvedValue = new ArrayList<StringValue>();
		
		// For each value in the property
		for(StringValue v : ctx.getValue()) {
			// For each GroupValue in the property resolve all variable references within the group.
			if(v instanceof GroupValue) {
				ArrayList<StringValue> resolvedGroupValue = new ArrayList<StringValue>();
				for(StringValue gv : ((GroupValue) v).getGroupValues()) {
					value = new ArrayList<StringValue>();
					Boolean result = resolveValue(value, gv, lvalue, ctx, values, type);
					resolved = resolved ? result : resolved;
					resolvedGroupValue.addAll(value);
				}
				// The group stays a single entry even if its members expanded into several values.
				resolvedValue.add(new GroupValue(resolvedGroupValue));
				continue;
			}
			
			// Resolve all variable references not in a group.
			value = new ArrayList<StringValue>();
			Boolean result = resolveValue(value, v, lvalue, ctx, values, type);
			resolved = resolved ? result : resolved;
			resolvedValue.addAll(value);
		}
		
		// Context for write-backs, taken from the property being resolved.
		AssignmentContext aCtx = new AssignmentContext(ctx.getFile(), ctx.getLine());
		if(!resolved && type == ResolutionType.LOCALS_IN_LOCAL) {
			// Recurse on the resolved local variables containing still to be resolved local variable references.
			values.get(lvalue).setRValue(resolvedValue, aCtx);
			ctx.setValue(resolvedValue);
			return resolve(lvalue, ctx, values, type);
		} else if(!resolved && type == ResolutionType.QUALIFIERS_IN_QUALIFIER) {
			// Recurse on the resolved Qualifier properties containing still to be resolved qualifier variable references.
			Qualifier updated = new Qualifier((Qualifier) values.get(lvalue));
			
			// Update the Qualifier object with the resolved property, then resolve the updated property again.
			// Recursion will continue until all properties have been resolved.
			switch(ctx.getType()) {
			case SOURCE:
				updated.setSourcePath(resolvedValue, aCtx);
				break;				
			case EXCLUDE_ANNOTATIONS:
				updated.setExcludeAnnotations(resolvedValue, aCtx);
				break;				
			case RESOURCE:
				updated.setResourcePath(resolvedValue, aCtx);
				break;
			case PERSONALITY:
				updated.setPersonalityPath(resolvedValue, aCtx);
				break;
			case BARREL:
				updated.setBarrelPath(resolvedValue, aCtx);
				break;
			case LANGUAGE_RESOURCE:
				updated.setSingleLanguageResources(ctx.getLanguage(), resolvedValue, aCtx);
				break;
			case BARREL_ANNOTATIONS:
				updated.setSingleBarrelAnnotations(ctx.getBarrel(), resolvedValue, aCtx);
				break;
			// NONE and any other type write nothing back, though the map update and the further
			// pass still happen.
			default:
				break;
			}
			// The updated copy replaces the entry so the next pass, and lookups into this
			// qualifier's other properties, read the expanded value.
			values.put(lvalue, updated);
			ctx.setValue(resolvedValue);
			return resolve(lvalue, ctx, values, type);
		}
		else {
			// Reached when every entry resolved, or after the single pass of LOCALS_IN_QUALIFIER.
			return resolvedValue;
		}
	}
	
	/**
	 * Appends the expansion of one entry v to resolvedValue and returns false only when, in a
	 * recursive mode, the expansion still holds a lookup. Every error path clears resolvedValue
	 * and returns true, so the failing entry contributes nothing and no further pass is requested.
	 * Locals read the named local's RValue; qualifiers read one named property of another
	 * qualifier, or the manifest for project.
	 */
	private boolean resolveValue(ArrayList<StringValue> resolvedValue, StringValue v, String lvalue, LvalueContext ctx, HashMap<String, RValue> values, ResolutionType type) {
		ArrayList<StringValue> lookupValue;
		AssignmentContext lookupCtx;
		
		// If the StringValue is not a LookupValue type add the value to the resolved value (the value is already resolved) and continue
		if(!(v instanceof LookupValue)) {
			resolvedValue.add(v);
			return true;
		}
		
		// Check for circular lookups, all lookups are indicated using the LookupValue class. If the lvalue
		// being resolved is the same as the StringValue being resolved to then user has setup a circular
		// reference that cannot be resolved.
		String lookupLvalue = ((LookupValue) v).getLvalue();
		
		// Only a direct self-reference is caught here; a longer cycle turns into one on a later
		// pass.
		if(lookupLvalue.equals(lvalue)) {
			if(type == ResolutionType.LOCALS_IN_LOCAL) {
				error("Circular lookup detected, the local variable '" + lookupLvalue + "' cannot be evaluated.", ctx.getFile(), ctx.getLine());
				resolvedValue.clear();
				return true;
			} else if(type == ResolutionType.QUALIFIERS_IN_QUALIFIER) {
				error("Circular lookup detected, the " + lookupLvalue + " qualifier property cannot be evaluated.", ctx.getFile(), ctx.getLine());
				resolvedValue.clear();
				return true;
			}
		}
		
		// Check for undefined lookups. A 'project' lookup is allowed when resolving Qualifier properties.
		if(!values.containsKey(lookupLvalue) &&
			!(type == ResolutionType.QUALIFIERS_IN_QUALIFIER && lookupLvalue.equals("project"))) {
			// Inside qualifiers an unknown name is an error, except project, which is handled
			// below.
			if(type == ResolutionType.QUALIFIERS_IN_QUALIFIER) {
				error("Qualifier '" + lookupLvalue + "' is undefined. Qualifier '" + lvalue + "' cannot be evaluated.", ctx.getFile(), ctx.getLine());
				resolvedValue.clear();
				return true;
			}
			else if(type == ResolutionType.LOCALS_IN_LOCAL && !mManager.validQualifier(lookupLvalue)) {
				error("Local variable '" + lookupLvalue + "' is undefined. '" + lvalue + "' cannot be evaluated.", ctx.getFile(), ctx.getLine());
				resolvedValue.clear();
				return true;
			}
			// Otherwise keep the unresolved lookup value as is.
			else {
				// Reached in LOCALS_IN_QUALIFIER for any unknown name and in LOCALS_IN_LOCAL for
				// qualifier names; returning true requests no further pass.
				resolvedValue.add(v);
				return true;
			}
		}
	
		// If there are no circular lookups or referencing undefined variable the value of the lookup reference can be used
		// to complete the resolution of this lvalue.
		lookupValue = null;
		// lookupCtx stays null for locals and for project, so values built from them carry a null
		// context.
		lookupCtx = null;
		if(type == ResolutionType.QUALIFIERS_IN_QUALIFIER) {
			// The lookup value needs to be fetched from the Qualifier properties that have already been resolved.
			// The lvalue name is always the qualifier name and the property value is the property name being referenced.
			
			// If the lvalue is 'project' then this is a special lookup for the project properties held by JungleManager.
			if(lookupLvalue.equals("project")) {
				String property = ((LookupValue) v).getProperty();
				
				// Currently only support the 'manifest' property.
				if(!property.equals("manifest")) {
					error("'" + property + "' is not a valid project property.", ctx.getFile(), ctx.getLine());
					resolvedValue.clear();
					return true;
				}
				
				// The manifest file may be undefined.
				File manifestFile = mManager.getManifestFile();
				if(manifestFile == null) {
					error("The project property 'manifest' is undefined.", ctx.getFile(), ctx.getLine());
					resolvedValue.clear();
					return true;
				}
				// The manifest's absolute path becomes a single plain value.
				lookupValue = new ArrayList<StringValue>(Collections.singletonList(new StringValue(manifestFile.getAbsolutePath())));
			} else {
				// This lookup is not for the project so check the type of property to store. Lookups with a sub property
				// are resolved as a sub property of 'lang' or of the barrel annotations. Lookups to any other properties
				// get the entire property value.
				LookupValue lv = (LookupValue) v;
				// A non-empty sub property selects one entry of lang or, for any other property
				// name, one entry of the barrel annotations map.
				if(lv.getSubProperty().length() > 0) {
					if(lv.getProperty().equals("lang")) {
						QualifierPropertyList property = ((Qualifier) values.get(lookupLvalue)).getLanguageResourcesProperties().get(((LookupValue) v).getSubProperty());
						if(property != null) {
							lookupCtx = property.getPropertyContext();
							lookupValue = new ArrayList<StringValue>(property.getPropertyList());
							// Groupings must be handled outside of lookups as they are only applicable in a barrelPath.
							// Check for groupings in the contents of the lang property being looked up.
			    			if(checkForGroupValues(lookupValue)) {
			    				error("Invalid grouping detected in the 'lang' property. Groupings are only valid within the 'barrelPath' property.", property.getPropertyContext().getFile(), property.getPropertyContext().getLine());
			    				resolvedValue.clear();
			    				return true;
			    			}
						}
						else {
							// A missing language key yields an empty list, so the reference
							// expands to nothing without an error.
							lookupValue = new ArrayList<StringValue>();
						}
					}
					else {
						QualifierProperty property = ((Qualifier) values.get(lookupLvalue)).getBarrelAnnotationsProperties().get(((LookupValue) v).getSubProperty());
						if(property != null) {
							lookupCtx = property.getPropertyContext();
							lookupValue = new ArrayList<StringValue>(property.getPropertySet());
							if(checkForGroupValues(lookupValue)) {
			    				error("Invalid grouping detected in the 'annotations' property. Groupings are only valid within the 'barrelPath' property.", ctx.getFile(), ctx.getLine());
			    				resolvedValue.clear();
			    				return true;
			    			}
						}
						else {
							// A missing barrel key likewise expands to nothing.
							lookupValue = new ArrayList<StringValue>();
						}
					}
				}
				else if(lv.getProperty().equals("sourcePath")) {
					QualifierProperty property = ((Qualifier) values.get(lookupLvalue)).getSourceProperty();
					lookupCtx = property.getPropertyContext();
					lookupValue = new ArrayList<StringValue>(property.getPropertySet());
					
	    			if(checkForGroupValues(lookupValue)) {
	    				error("Invalid grouping detected in the 'sourcePath' property. Groupings are only valid within the 'barrelPath' property.", property.getPropertyContext().getFile(), property.getPropertyContext().getLine());
	    				resolvedValue.clear();
	    				return true;
	    			}
				}
				else if(lv.getProperty().equals("excludeAnnotations")) {
					QualifierProperty property = ((Qualifier) values.get(lookupLvalue)).getExcludeAnnotationsProperty();
					lookupCtx = property.getPropertyContext();
					lookupValue = new ArrayList<StringValue>(property.getPropertySet());
					
	    			if(checkForGroupValues(lookupValue)) {
	    				error("Invalid grouping detected in the 'excludeAnnotations' property. Groupings are only valid within the 'barrelPath' property.", property.getPropertyContext().getFile(), property.getPropertyContext().getLine());
	    				resolvedValue.clear();
	    				return true;
	    			}
				}
				else if(lv.getProperty().equals("resourcePath")) {
					QualifierPropertyList property = ((Qualifier) values.get(lookupLvalue)).getResourceProperty();
					lookupCtx = property.getPropertyContext();
					lookupValue = new ArrayList<StringValue>(property.getPropertyList());

	    			if(checkForGroupValues(lookupValue)) {
	    				error("Invalid grouping detected in the 'resourcePath' property. Groupings are only valid within the 'barrelPath' property.", property.getPropertyContext().getFile(), property.getPropertyContext().getLine());
	    				resolvedValue.clear();
	    				return true;
	    			}
				}
				else if(lv.getProperty().equals("personality")) {
					QualifierPropertyList property = ((Qualifier) values.get(lookupLvalue)).getPersonalityProperty();
					lookupCtx = property.getPropertyContext();
					lookupValue = new ArrayList<StringValue>(property.getPropertyList());

	    			if(checkForGroupValues(lookupValue)) {
	    				error("Invalid grouping detected in the 'personality' property. Groupings are only valid within the 'barrelPath' property.", property.getPropertyContext().getFile(), property.getPropertyContext().getLine());
	    				resolvedValue.clear();
	    				return true;
	    			}
				}
				else if(lv.getProperty().equals("barrelPath")) {
					QualifierProperty property = ((Qualifier) values.get(lookupLvalue)).getBarrelProperty();
					lookupCtx = property.getPropertyContext();
					// barrelPath is the only looked-up property not checked for groups, since
					// groups are allowed there.
					lookupValue = new ArrayList<StringValue>(property.getPropertySet());
				}
				else {
					// Any other property name is rejected.
					error("'" + lv.getProperty() + "' is not a valid qualifier property.", ctx.getFile(), ctx.getLine());
					resolvedValue.clear();
					return true;
				}
			}
		} else {
			// values.get is non-null here because unknown names already returned above.
			lookupValue = values.get(lookupLvalue).getRValue();
		}
		
		// Set when the expansion brings in another lookup that needs a further pass.
		Boolean containsLookup = false;

		// Add each looked up value to the resolved value, combined with the text surrounding the lookup.
		for(StringValue lv : lookupValue) {
			// The text around the reference in v is attached to every looked-up value, so one
			// reference can become several entries.
			String startsWith = ((LookupValue) v).getStartsWith();
			StringValue endsWith = ((LookupValue) v).getEndsWith();
			
			if(lv instanceof LookupValue) {
				// A nested lookup keeps its own names and only gains the prefix, so the next pass
				// can expand it.
				LookupValue val = new LookupValue(startsWith + lv.toString(), startsWith, endsWith, ((LookupValue) lv).getLvalue(), ((LookupValue) lv).getProperty(), ((LookupValue) lv).getSubProperty());
				val.setContext(lookupCtx);
				resolvedValue.add(val);
				
				// In a recursive resolution context, flag the new lookup reference so the caller resolves it again.
				if(type == ResolutionType.LOCALS_IN_LOCAL || type == ResolutionType.QUALIFIERS_IN_QUALIFIER) {
					containsLookup = true;
				}
			}
			else if(lv instanceof PatternValue) {
				// The prefix is applied both to the full text and to the pattern's fixed leading
				// part.
				PatternValue val = new PatternValue(startsWith + lv.toString(), startsWith + ((PatternValue) lv).getStartsWith(), ((PatternValue) lv).getPattern(), ((PatternValue) lv).getType());
				val.setContext(lookupCtx);
				resolvedValue.add(val);
			}
			else if(lv instanceof GroupValue) {
				GroupValue gs = ((GroupValue) lv);
				ArrayList<StringValue> groupValues = new ArrayList<StringValue>();
				for(StringValue sv : gs.getGroupValues()) {
					if(sv instanceof LookupValue) {
						// Set in every mode, but only the two recursive modes act on it at the
						// end.
						containsLookup = true;
						LookupValue ls = (LookupValue) sv;
						groupValues.add(new LookupValue(startsWith + sv.toString(), startsWith, endsWith, ls.getLvalue(), ls.getProperty(), ls.getSubProperty()));
					}
					else if(sv instanceof PatternValue) {
						PatternValue ps = (PatternValue) sv;
						groupValues.add(new PatternValue(startsWith + sv.toString(), startsWith + ps.getStartsWith(), ps.getPattern(), ps.getType()));
					}
					else if(sv instanceof GroupValue) {
						// Groups inside groups are an error; the whole entry is dropped.
						error("Grouped values cannot be defined within another grouping.", ctx.getFile(), ctx.getLine());
						resolvedValue.clear();
						return true;
					}
					else {
						groupValues.add(new StringValue(startsWith + sv.toString()));
					}
				}
				GroupValue val = new GroupValue(groupValues);
				val.setContext(lookupCtx);
				resolvedValue.add(val);
			}
			else if(endsWith == null) {
				// No suffix: the value is only prefixed, so prefix src/ and value a give src/a.
				resolvedValue.add(new StringValue(startsWith + lv.toString(), lookupCtx));
			}
			else if(endsWith instanceof PatternValue) {
				PatternValue pattern = (PatternValue) endsWith;
				// The suffix's own text may hold the whole lookup, so the suffix is rebuilt from its parts.
				String suffix = pattern.getStartsWith() + (pattern.isRecursivePattern() ? PatternValue.RECURSIVE_PATTERN : PatternValue.NONRECURSIVE_PATTERN) + pattern.getPattern();
				// The looked-up text joins the pattern's fixed leading part, so matching starts
				// from prefix + value + the suffix's own lead.
				StringValue val = new PatternValue(startsWith + lv.toString() + suffix, startsWith + lv.toString() + pattern.getStartsWith(), pattern.getPattern(), pattern.getType());
				val.setContext(lookupCtx);
				resolvedValue.add(val);
			}
			else if(endsWith instanceof StringValue) {
				// Plain suffix: prefix src/, looked-up values [a, b] and suffix /gen give
				// src/a/gen and src/b/gen.
				resolvedValue.add(new StringValue(startsWith + lv.toString() + endsWith.toString(), lookupCtx));
			}
		}
		
		// False tells resolve to run another pass over the expanded list.
		if(containsLookup && (type == ResolutionType.LOCALS_IN_LOCAL || type == ResolutionType.QUALIFIERS_IN_QUALIFIER)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True as soon as any top-level entry is a group; members of groups are not inspected.
	 */
	private boolean checkForGroupValues(List<StringValue> values) {
		for(StringValue sv : values) {
			if(sv instanceof GroupValue) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only members of groups are checked, each needing a .jungle ending; ungrouped entries pass
	 * whatever their text, and an empty list passes.
	 */
	private boolean validateJungleGroupings(List<StringValue> values) {
		for(StringValue sv : values) {
			if(sv instanceof GroupValue) {
				for(StringValue j : ((GroupValue) sv).getGroupValues()) {
					if(!j.toString().endsWith(".jungle")) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Messages carry mDevice, which is null outside evaluateDevice.
	 */
	private void error(String msg, File file, int line) {
		mManager.error(mDevice, msg, file, line);
	}
	
	/**
	 * Warnings carry the same device tag as errors.
	 */
	private void warning(String msg, File file, int line) {
		mManager.warning(mDevice, msg, file, line);
	}
}
