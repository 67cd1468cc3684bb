package com.garmin.monkeybrains.jungle;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Represents a qualifer section of a project file */
public class Qualifier extends RValue {
    /** Stores information pertaining to a qualifier property.
     * Holds the value of the property in a set including the context of the propertys declaration.
    */
    public static class QualifierProperty {
        /**
         * Shared with subclasses so QualifierPropertyList.add can keep its list and this set in
         * step.
         */
        protected HashSet<StringValue> mPropertySet;
        // Context of where this property was created.
        private AssignmentContext mContext;
        
        /** Constructor that accepts a hashset of StringValue for a specific qualifer property.
        */
        public QualifierProperty(HashSet<StringValue> set) {
            // The given set is kept, not copied, so later changes through either reference are
            // seen by both.
            mPropertySet = set;
            // Default context until setPropertyContext is called. Every Qualifier setter replaces
            // it.
            mContext = new AssignmentContext(null,0);
        }
        
        /** Returns this properties value in a string set */
        public HashSet<StringValue> getPropertySet() {
            return mPropertySet;
        }
        
        /** Used to set the context of where this property was created. */
        public void setPropertyContext(AssignmentContext ctx) {
            mContext = ctx;
        }
        
        /** Returns the context of where this property was created. */
        public AssignmentContext getPropertyContext() {
            return mContext;
        }
        
        /** Adds a list of StringValues to property set */
        public void addAll(List<StringValue> values) {
            // Only the set grows here. On a QualifierPropertyList the ordered list is left
            // unchanged.
            mPropertySet.addAll(values);
        }
        
        /** Adds a single string to property value */
        public void addToSet(StringValue value){
            mPropertySet.add(value);
        }
        
        /** Compares another QualifierProperty by set */
        @Override
        public boolean equals(Object o) {
            // Only the sets are compared. The context is ignored, and so are the list order and
            // repeats of a QualifierPropertyList.
            if (o instanceof QualifierProperty) {
                QualifierProperty p = (QualifierProperty) o;
                return mPropertySet.equals(p.getPropertySet());
            }
            return false;
        }
        
    }
    /** Stores information pertaining to a qualifier property that is a list.
     * Stores all the information from QualifierProperty but accepts an array list instead of a hash set.
    */  
    public static class QualifierPropertyList extends QualifierProperty {
        /**
         * Keeps insertion order and repeated entries. The inherited set serves membership tests.
         */
        private ArrayList<StringValue> mPropertyList;
        
        public QualifierPropertyList(ArrayList<StringValue> list, HashSet<StringValue> set) {
            super(set);
            mPropertyList = list;
        }
        
        public ArrayList<StringValue> getPropertyList() {
            return mPropertyList;
        }
        
        /**
         * Use this rather than addAll or addToSet on a list property, because only this updates
         * both the list and the set.
         */
        public void add(StringValue value) {
            mPropertyList.add(value);
            mPropertySet.add(value);
        }
    }
    
    private QualifierProperty mSourceProperty;
    private QualifierProperty mExcludeAnnotationsProperty;
    private QualifierPropertyList mPersonalityProperty;
    private QualifierPropertyList mResourceProperty;
    private HashMap<String, QualifierPropertyList> mLanguageResourcesProperties;
    private QualifierProperty mBarrelProperty;
    private HashMap<String, QualifierProperty> mBarrelAnnotationsProperties;
    
    /**
     * Every property starts empty with the default context, so the getters and print find no null
     * field after this constructor.
     */
    public Qualifier() {
        mSourceProperty = new QualifierProperty(new HashSet<StringValue > ());
        mExcludeAnnotationsProperty = new QualifierProperty(new HashSet<StringValue > ());
        mPersonalityProperty = new QualifierPropertyList(new ArrayList<StringValue > (),new HashSet<StringValue > ());
        mResourceProperty = new QualifierPropertyList(new ArrayList<StringValue > (),new HashSet<StringValue > ());
        mLanguageResourcesProperties = new HashMap<String, QualifierPropertyList> ();
        mBarrelProperty = new QualifierProperty(new HashSet<StringValue > ());
        mBarrelAnnotationsProperties = new HashMap<String, QualifierProperty> ();
    }
    /** Constructor that accepts a prior qualifier to copy.
    */
    public Qualifier(Qualifier qualifer) {
        // Source, exclude and barrel values are rebuilt into fresh sets, so the copy can grow them
        // without touching qualifer. Each keeps the context it had in qualifer.
        setSourcePath(qualifer.getSourcePath(),qualifer.getSourceProperty().getPropertyContext());
        setExcludeAnnotations(qualifer.getExcludeAnnotations(),qualifer.getExcludeAnnotationsProperty().getPropertyContext());
        // The personality and resource getters return the stored ArrayList objects and the setters
        // keep them as given, so the copy shares these lists with qualifer.
        setPersonalityPath(qualifer.getPersonalityPath(),qualifer.getPersonalityProperty().getPropertyContext());
        setResourcePath(qualifer.getResourcePath(),qualifer.getResourceProperty().getPropertyContext());
        // Only the map is copied. Its QualifierPropertyList entries and their contexts are the
        // same objects as in qualifer.
        setLanguageResourcesProperties(qualifer.getLanguageResourcesProperties());
        setBarrelPath(qualifer.getBarrelPath(),qualifer.getBarrelProperty().getPropertyContext());
        // Only the map is copied. Its QualifierProperty entries are the same objects as in
        // qualifer.
        setBarrelAnnotationsProperties(qualifer.getBarrelAnnotationsProperties());
    }

    /** Constructor that also accepts an assignment context.
    */
    public Qualifier(Qualifier qualifer, AssignmentContext ctx) {
        // Every property here takes ctx instead of the context it had in qualifer.
        setSourcePath(qualifer.getSourcePath(),ctx);
        setExcludeAnnotations(qualifer.getExcludeAnnotations(),ctx);
        setPersonalityPath(qualifer.getPersonalityPath(),ctx);
        setResourcePath(qualifer.getResourcePath(),ctx);
        // The map entries are shared with qualifer, so this also sets the context of qualifer's
        // language entries to ctx.
        setLanguageResources(qualifer.getLanguageResourcesProperties(),ctx);
        setBarrelPath(qualifer.getBarrelPath(),ctx);
        // Like the language map, this also sets the context of qualifer's barrel annotation
        // entries to ctx.
        setBarrelAnnotations(qualifer.getBarrelAnnotationsProperties(),ctx);
    }
    /** Sets the source property value using a string list, set and creates the assignment context for the property.
    */
    public void setSourcePath(List<StringValue> sourcePath, AssignmentContext ctx) {
        // Duplicates collapse and the list order is lost. getSourcePath later returns the values
        // in hash set order.
        mSourceProperty = new QualifierProperty(new HashSet<StringValue> (sourcePath));
        mSourceProperty.setPropertyContext(ctx);
    }
    /** Adds more string values to the source property list.
    */
    public void addSourcePath(List<StringValue> sourcePath) {
        // Keeps the context set by setSourcePath.
        mSourceProperty.addAll(sourcePath);
    }
    /** Set the file annotations to ignore property.
    */
    public void setExcludeAnnotations(List<StringValue> annotations, AssignmentContext ctx) {
        mExcludeAnnotationsProperty = new QualifierProperty(new HashSet<StringValue> (annotations));
        mExcludeAnnotationsProperty.setPropertyContext(ctx);
    }
    /** Add more annotations to ignore property.
    */
    public void addExcludeAnnotations(List<StringValue> annotations) {
        mExcludeAnnotationsProperty.addAll(annotations);
    }
    /** Set the devices personality property.
    */
    public void setPersonalityPath(ArrayList<StringValue> personalityPath, AssignmentContext ctx) {
        // The list itself is kept, not copied. The set is a separate copy used by
        // duplicatePersonality.
        mPersonalityProperty = new QualifierPropertyList(personalityPath,new HashSet<StringValue> (personalityPath));
        mPersonalityProperty.setPropertyContext(ctx);
        
    }
    /** Add a new personality property to the personality property list.
    */
    public void addPersonalityPath(StringValue personality) {
        mPersonalityProperty.add(personality);
    }
    /** Set a devices resource paths.
    */
    public void setResourcePath(ArrayList<StringValue> resourcePath, AssignmentContext ctx) {
        // The list itself is kept, not copied. The set is a separate copy used by
        // duplicateResource.
        mResourceProperty = new QualifierPropertyList(resourcePath,new HashSet<StringValue> (resourcePath));
        mResourceProperty.setPropertyContext(ctx);
    }
    /** Add a new resource path to the resource path list.
    */
    public void addResourcePath(StringValue resource) {
        mResourceProperty.add(resource);
    }
    /** Set a map of all the language specific resources properties.
    */
    public void setLanguageResourcesProperties(HashMap<String, QualifierPropertyList> langResources) {
        // Adding or removing keys later does not affect the passed map, but the entries are the
        // caller's objects.
        mLanguageResourcesProperties = new HashMap<String, QualifierPropertyList> (langResources);
    }
    /** Set a map of all the language specific resources available to the qualifier, but also set the assignment context.
    */
    public void setLanguageResources(HashMap<String, QualifierPropertyList> langResources, AssignmentContext ctx) {
        mLanguageResourcesProperties = new HashMap<String, QualifierPropertyList> (langResources);
        // Setting ctx reaches the QualifierPropertyList objects that the caller's map still holds.
        for (Map.Entry<String, QualifierPropertyList> e : mLanguageResourcesProperties.entrySet()) {
            e.getValue().setPropertyContext(ctx);
        }
    }
    /** Set a single language's language specific resources properties with an assignment context.
    */
    public void setSingleLanguageResources(String language, ArrayList<StringValue> langResources, AssignmentContext ctx) {
        QualifierPropertyList list = new QualifierPropertyList(langResources,new HashSet<StringValue> (langResources));
        list.setPropertyContext(ctx);
        // Replaces any earlier entry for this language, including its context.
        mLanguageResourcesProperties.put(language,list);
    }
    /** Add a new resource to a specific languages resource list.  
    */
    public void addSingleLanguageResource(String language, StringValue path) {
        // The language must already have an entry from setSingleLanguageResources or one of the
        // map setters. Otherwise get returns null and this throws NullPointerException.
        mLanguageResourcesProperties.get(language).add(path);
    }    
    /** Set a barrel property with an assignment context.
    */
    public void setBarrelPath(List<StringValue> barrelPath, AssignmentContext ctx) {
        mBarrelProperty = new QualifierProperty(new HashSet<StringValue> (barrelPath));
        mBarrelProperty.setPropertyContext(ctx);
    }
    /** Add a list of more barrel properties to the barrel property list.
    */
    public void addBarrelPath(List<StringValue> barrelPath) {
        mBarrelProperty.addAll(barrelPath);
    }
    /** Set the barrel annotation properties using a map of qualifier objects.
    */
    public void setBarrelAnnotationsProperties(HashMap<String, QualifierProperty> barrelAnnotations) {
         mBarrelAnnotationsProperties = new HashMap<String, QualifierProperty> (barrelAnnotations);
    }
    /** Set a map of all the barrel annotations available to the qualifier, but also set the assignment context.
    */
    public void setBarrelAnnotations(HashMap<String, QualifierProperty> barrelAnnotations, AssignmentContext ctx) {
         mBarrelAnnotationsProperties = new HashMap<String, QualifierProperty> (barrelAnnotations);
        for (Map.Entry<String, QualifierProperty> e : mBarrelAnnotationsProperties.entrySet()) {
            e.getValue().setPropertyContext(ctx);
        }
    }
    /** Set the annotations for a single barrel with an assignment context.
    */
    public void setSingleBarrelAnnotations(String barrel, List<StringValue> annotations, AssignmentContext ctx) {
        QualifierProperty set = new QualifierProperty(new HashSet<StringValue>(annotations));
        set.setPropertyContext(ctx);
        // Replaces any earlier annotations for this barrel, including their context.
        mBarrelAnnotationsProperties.put(barrel,set);
    } 
    /** Add a list of annotations to the annotations list for a specific barrel.  
    */
    public void addSingleBarrelAnnotations(String barrel, List<StringValue> annotations) {
        // The barrel must already have an entry from setSingleBarrelAnnotations or one of the map
        // setters. Otherwise this throws NullPointerException.
        mBarrelAnnotationsProperties.get(barrel).addAll(annotations);
    }
    /** Get the source path property.
    */
    public QualifierProperty getSourceProperty() {
        return mSourceProperty;
    }
    /** Compile the source path into an array list and returns the array list.
    */
    public ArrayList<StringValue> getSourcePath() {
        // A new list on each call, so changes to it don't reach the property. Order follows the
        // hash set, not the declaration order.
        return new ArrayList<StringValue>(mSourceProperty.getPropertySet());
    }
    /** Get the exclude annotation property.
    */
    public QualifierProperty getExcludeAnnotationsProperty() {
        return mExcludeAnnotationsProperty;
    }
    /** Compile the exclude annotations into an array list and returns the array list.
    */
    public ArrayList<StringValue> getExcludeAnnotations() {
        return new ArrayList<StringValue>(mExcludeAnnotationsProperty.getPropertySet());
    }
    /** Get the personality property.
    */
    public QualifierPropertyList getPersonalityProperty() {
        return mPersonalityProperty;
    }
    /** Returns the personality list.
    */
    public ArrayList<StringValue> getPersonalityPath() {
        // Returns the stored list. Adding to it directly bypasses the set that
        // duplicatePersonality checks.
        return mPersonalityProperty.getPropertyList();
    }
    /** Get the resource path property.
    */
    public QualifierPropertyList getResourceProperty() {
        return mResourceProperty;
    }
    /** Returns the resource path list.
    */
    public ArrayList<StringValue> getResourcePath() {
        // Returns the stored list. Adding to it directly bypasses the set that duplicateResource
        // checks.
        return mResourceProperty.getPropertyList();
    }
    /** Get the language specific resources properties.
    */
    public HashMap<String, QualifierPropertyList> getLanguageResourcesProperties() {
        return mLanguageResourcesProperties;
    }
    /** Get the language specific resources list for a language, or an empty list if there is none.
    */
    public ArrayList<StringValue> getSingleLanguageResources(String language) {
        // Returns the stored list when present, so callers may change it. The empty fallback is a
        // fresh list that is never stored.
        if(mLanguageResourcesProperties.get(language) != null) {
            return mLanguageResourcesProperties.get(language).getPropertyList();
        }
        return new ArrayList<StringValue>();
    }
    /** Get the barrel path property.
    */
    public QualifierProperty getBarrelProperty() {
        return mBarrelProperty;
    }
    /** Compile the barrel path properties into an array list and return the array list.
    */
    public ArrayList<StringValue> getBarrelPath() {
        return new ArrayList<StringValue>(mBarrelProperty.getPropertySet());
    }
    
    public HashMap<String, QualifierProperty> getBarrelAnnotationsProperties() {
        return mBarrelAnnotationsProperties;
    }
    /** Get the barrel annotation property for passed in barrel and return an array list.
    */
    public ArrayList<StringValue> getSingleBarrelAnnotations(String barrel) {
        if(mBarrelAnnotationsProperties.get(barrel)!=null) {
            // A copy, in hash set order. Changes to it are not kept.
            return new ArrayList<StringValue>(mBarrelAnnotationsProperties.get(barrel).getPropertySet());
        }
        return new ArrayList<StringValue>();
    }
    /** Return true if the passed in path property is already in the resource property.
    */
    public Boolean duplicateResource(StringValue path) {
        // StringValue equality ignores context, so the same text declared elsewhere still counts
        // as a duplicate.
        return mResourceProperty.getPropertySet().contains(path); 
    }
    /** Return true if the passed in personality property is already in the personality property list.
    */
    public Boolean duplicatePersonality(StringValue path) {
        return mPersonalityProperty.getPropertySet().contains(path);
    }
    /** Return true if the passed in path property is already in the language specific resource property.
    */
    public Boolean duplicateLanguageResource(String language, StringValue path) {
        // An unknown language has no entries, so nothing is a duplicate for it.
        if (mLanguageResourcesProperties.get(language) != null) {
            return mLanguageResourcesProperties.get(language).getPropertySet().contains(path);
        }
        return false;
    }
    /** Print all the qualifer information.
    */
    @Override
    public void print(PrintStream out) {
        out.println("sourcePath: ");
        if(mSourceProperty != null) {
            for (StringValue s : mSourceProperty.getPropertySet()) {
                out.println(s.toString());
            }
        }
        out.println();
        out.println("excludeAnnotations: ");
        if(mExcludeAnnotationsProperty != null) {
            for (StringValue a : mExcludeAnnotationsProperty.getPropertySet()) {
                out.println(a.toString());
            }
        }
        out.println();
        out.println("personality: ");
        if(mPersonalityProperty != null) {
            // Personality is printed from the set in hash order. Resource paths below come from
            // the list in insertion order, repeats included.
            for (StringValue a : mPersonalityProperty.getPropertySet()) {
                out.println(a.toString());
            }
        }
        out.println();
        out.println("resourcePath: ");
        if (mResourceProperty != null) {
            for (StringValue r: mResourceProperty.getPropertyList()) {
                out.println(r.toString());
            }
        }
        out.println();
        out.println("languageSpecificResources: ");
        if (mLanguageResourcesProperties != null) {
            for (Map.Entry<String, QualifierPropertyList> e : mLanguageResourcesProperties.entrySet()) {
                out.println();
                out.println(e.getKey() +":");
                for (StringValue l: e.getValue().getPropertyList()) {
                    out.println(l.toString());
                }
            }
        }
        out.println();
        out.println("barrelPath: ");
        if (mBarrelProperty != null) {
            for (StringValue b: mBarrelProperty.getPropertySet()) {
                out.println(b.toString());
            }
        }
        out.println();
        out.println("barrelAnnotations: ");
        if (mBarrelAnnotationsProperties != null) {
            for (Map.Entry<String, QualifierProperty> e : mBarrelAnnotationsProperties.entrySet()) {
                out.println();
                out.println(e.getKey() +":");
                for (StringValue a: e.getValue().getPropertySet()) {
                    out.println(a.toString());
                }
            }
        }
    }
}
