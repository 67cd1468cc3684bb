package com.garmin.monkeybrains.jungle;

import com.garmin.connectiq.common.antlr.jungle.JungleBaseListener;
import com.garmin.connectiq.common.antlr.jungle.JungleParser;
import com.garmin.monkeybrains.languageserver.project.JungleFileContext;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.SymbolContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Walks a jungle parse tree and collects annotation names with their source locations for
 * highlighting and hover. Lookups resolve at exit time, so they only see locals and qualifiers
 * from instructions that have already exited.
 */
public class AnnotationListener extends JungleBaseListener {
    /**
     * For example, barrel "Foo" and annotation "bar" give the key "Foo.bar".
     */
    public static final String BARREL_ANNOTATION_FORMAT = "%s.%s";
    /**
     * Holds an assignment's right-hand side and caches what it resolves to. A null value map means
     * it has not been resolved yet.
     */
    private static class LocalValue {
        private final JungleParser.RvalueContext mRValueContext;
        private Map<String, Location> mValues;
        
        public LocalValue(JungleParser.RvalueContext rValueCtx) {
            mRValueContext = rValueCtx;
            mValues = null;
        }
        
        public boolean hasValues() {
            return mValues != null;
        }
        
        public Map<String, Location> getValues() {
            return mValues;
        }
        
        public void setValues(Map<String, Location> values) {
            mValues = values;
        }
        
        public JungleParser.RvalueContext getRValueContext() {
            return mRValueContext;
        }
    }
    private final File mFile;
    
    /*
     * This maps an annotation string to list of locations (with ranges) to highlight
     */
    private final Map<String, Set<Location>> mAnnotations;
    private final Map<String, LocalValue> mLocals;
    private final Map<String, Set<Location>> mLocalLocations;
    
    /*
     * Keep track of all the possible annotation locations, we use this to resolve our hover ranges
     */
    private final NavigableMap<Location, SymbolContext> mLocations;

    /*
     * Annotation identifiers may be qualified using device or annotations.
     * <deviceId>.annotations or <deviceId>.excludeAnnotations
     * 
     * These are kept separate from the main annotations.
     */
    private final Map<String, Map<String, Location>> mQualifiers;

    /*
     * The set of references currently being resolved
     * 
     * A reference that is already being searched is skipped, so cyclic references end
     * 
     * Ex: (foo, bar, foo) where `foo` is a reference, and `bar` is a raw annotation
     *      mCurSearching.contains(foo) => true,  skip it
     */
    private final Set<String> mCurSearching;

    public AnnotationListener(File file) {
        mFile = file;
        mAnnotations = new HashMap<>();
        mLocals = new HashMap<>();
        mLocalLocations = new HashMap<>();
        mLocations = new TreeMap<>();
        mQualifiers = new HashMap<>();
        mCurSearching = new HashSet<>();
    }
    
    public Map<String, Set<Location>> getAnnotations() {
        return mAnnotations;
    }
    
    public Map<String, Set<Location>> getLocals() {
        return mLocalLocations;
    }
    
    public NavigableMap<Location, SymbolContext> getLocations() {
        return mLocations;
    }

    @Override
    public void exitInstruction(JungleParser.InstructionContext ctx) {
        // Instructions without an lvalueId are ignored here. Qualifier instructions arrive through
        // exitQualifierInstruction.
        if (ctx.lvalueId() == null) {
            return;
        }

        final JungleParser.LvalueIdContext idCtx = ctx.lvalueId();
        // A later assignment to the same name replaces the earlier one, including any cached
        // values.
        mLocals.put(idCtx.getText(), new LocalValue(ctx.rvalue()));
        addLocal(idCtx);
    }

    @Override
    public void exitQualifierInstruction(JungleParser.QualifierInstructionContext ctx) {
        JungleParser.AnnotationPropertyContext propertyCtx = ctx.annotationProperty();
        if (propertyCtx == null) {
            return;
        }
        String barrelName = null;
        // Only barrel annotation properties and excludeAnnotations continue past this point. Every
        // other property returns without recording anything.
        if(propertyCtx.barrelAnnotationProperty() != null) {
            /*
             * Barrel annotations, map to: <qualifier>.<barrelName>.<_annotations|_excludeAnnotations>, but are implicit in: 
             * <qualifier>._annotations OR <qualifier>._excludeAnnotations
             */
            final JungleParser.BarrelContext barrelCtx = propertyCtx.barrel();
            if (barrelCtx == null) {
                return;
            }
            barrelName = barrelCtx.getText();
        } else if (propertyCtx.EXCLUDEANNOTATIONS() == null) {
            /*
             * Not a barrel context, make sure we're not also on an excludeAnnotations context
             */
            return;
        }
        
        final JungleParser.AnnotationValueContext valueCtx = ctx.annotationValue();
        if (valueCtx == null) {
            return;
        }
        
        final List<JungleParser.AnnotationContext> annotations = new ArrayList<>();
        if (valueCtx.annotationList() != null) {
            annotations.addAll(valueCtx.annotationList().annotation());
        } else if(valueCtx.annotation() != null) {
            annotations.add(valueCtx.annotation());
        }
        
        final Map<String, Location> result = new HashMap<>();
        for (JungleParser.AnnotationContext annotationCtx : annotations ) {
            // If two annotations resolve to the same name, the later location wins.
            result.putAll(resolveAnnotation(annotationCtx, barrelName));
        }

        // Only device-qualified properties are stored, keyed as "<deviceId>.<property text>", so a
        // later lookup of exactly that text gets these values. Without a deviceId, the annotations
        // are still recorded by resolveAnnotation.
        if (ctx.deviceId() != null) {
            final String lvalue = ctx.deviceId().getText() + "." +  propertyCtx.getText();
            mQualifiers.put(lvalue, result);
        }
    }

    /*
     * Kept up with the lvalues, to map ids to annotation ids.
     */
    @Override
    public void exitLvalue(JungleParser.LvalueContext ctx) {
        if (ctx.lvalueId() != null) {
            addLocal(ctx.lvalueId());
        }
    }
    
    private void addLocal(JungleParser.LvalueIdContext ctx) {
        String value = ctx.getText();
        
        /*
         * Add it to the locations, this is used to resolve annotations when we hover over them!
         */
        Location location = Location.getLocation(mFile, ctx.start, value);
        // Locations are TreeMap keys, so Location ordering drives hover lookup, and an equal
        // location replaces the earlier symbol.
        mLocations.put(location, new SymbolContext(value, SymbolContext.SymbolType.NAMESPACE_SYMBOL));

        // Each occurrence of a name adds another location to that name's set.
        if(mLocalLocations.containsKey(value)) {
            mLocalLocations.get(value).add(location);
        } else {
            Set<Location> locations = new HashSet<>();
            locations.add(location);
            mLocalLocations.put(value, locations);          
        }
    }
    
    /**
     * Resolve the annotation used.
     *
     * If the annotation is resolved from a variable, apply the modifiers to all resolved values.
     *
     * Add the resolved annotation to the full list if it is not there yet.
     *
     * @param ctx - The jungle annotation context.
     * @param barrelModule - The barrel the annotation belongs to, or null.
     * @return A list of jungle annotation locations
     */
    private Map<String, Location> resolveAnnotation(JungleParser.AnnotationContext ctx, String barrelModule) {
        Map<String, Location> result = new HashMap<>();
        if (ctx.annotationId() != null) {
            final JungleParser.AnnotationIdContext idCtx = ctx.annotationId();
            
            /*
             * Always use the qualified (hover text) when adding locations
             */
            String value = ctx.getText();
            
            /*
             * Qualified string annotating $(annotationId).
             */
            boolean isString = idCtx.STRING() != null;
            if (isString) {
                /*
                 * Clean up qualified literals
                 */
                value = value.substring(1, value.length() - 1);
                
                /*
                 * Don't resolve invalid annotations
                 */
                if (!value.matches("([a-zA-Z_]|[\\u0080-\\ufffe])([a-zA-Z0-9_]|[\\u0080-\\ufffe])*")) {
                    return result;
                }
            }
            
            // The location and symbol use the unprefixed value. The barrel prefix appears only in
            // the mAnnotations key.
            Location location = Location.getLocation(mFile, idCtx.start, value, isString);

            String annotation = value;
            if (barrelModule != null) {
                annotation = String.format(BARREL_ANNOTATION_FORMAT, barrelModule, value);
            }
            mLocations.put(location, new JungleFileContext.JungleAnnSymbolContext(value, barrelModule));
            if (mAnnotations.containsKey(annotation)) {
                mAnnotations.get(annotation).add(location);
            } else {
                Set<Location> locations = new HashSet<>();
                locations.add(location);
                mAnnotations.put(annotation, locations);
            }
            // The result is keyed without the barrel prefix.
            result.put(value, location);
        } else if (ctx.lookup() != null) {            
            // Resolved names are stored under the barrel-prefixed key. An entry with a null
            // location, produced by start or end affixes, still creates its key in mAnnotations
            // with an empty set, but adds nothing to mLocations.
            final Map<String, Location> annotations = resolveLookup(ctx.lookup());
            for (Map.Entry<String, Location> annotation : annotations.entrySet()) {
                String key = annotation.getKey();
                String barrelAnn = key;
                if (barrelModule != null) {
                    barrelAnn = String.format(BARREL_ANNOTATION_FORMAT, barrelModule, key);
                }
                final Location value = annotation.getValue();
                if (mAnnotations.containsKey(barrelAnn)) {
                    if (value != null) {
                        mAnnotations.get(barrelAnn).add(value);
                        mLocations.put(value, new JungleFileContext.JungleAnnSymbolContext(key, barrelModule));
                    }
                } else {
                    final Set<Location> locations = new HashSet<>();
                    if (value != null) {
                        locations.add(value);
                        mLocations.put(value, new JungleFileContext.JungleAnnSymbolContext(key, barrelModule));
                    }
                    mAnnotations.put(barrelAnn, locations);
                }
            }
            // The lookup map is returned unprefixed and may hold null locations.
            return annotations;
        }
        return result;
    }

    /**
     * Resolve the lookup.
     * <p>
     * 1. Search to see if this is a variable 2.a If it is a variable, resolve it's lvalue 2.b If not
     * a variable, return the original value 3. Apply the start and end Ids.
     *
     * @param ctx - The jungle lookup context.
     * @return The resolved value(s).
     */
    private Map<String, Location> resolveLookup(JungleParser.LookupContext ctx) {
        final Map<String, Location> values = new HashMap<>();
        
        /*
         * Jungle grammar isn't perfect, technically you can have any type of value here
         * 
         * Ex: $.manifest.<foo> || $.manifest.<baz.bar> || $.manifest.<lit.qual>
         */
        if (ctx.lvalue() == null) {
            // No lvalue means nothing resolves.
            return values;
        }

        String local = ctx.lvalue().getText();

        // find the original lval we are looking up
        // lvalue could be a local or could be in the global annotations scope
        if (mLocals.containsKey(local)) {
            // A reference already under resolution contributes nothing, which ends cycles. The
            // name is removed afterwards so that sibling references to the same local still
            // resolve.
            if (mCurSearching.contains(local)) {
                return values;
            }
            mCurSearching.add(local);
            values.putAll(resolveLocalValue(mLocals.get(local)));
            mCurSearching.remove(local);
        } else if(mQualifiers.containsKey(local)) {
            // The values are copied into this method's own map, so applying affixes below leaves
            // the stored qualifier untouched.
            values.putAll(mQualifiers.get(local));
        } else {
            // An unknown name resolves to nothing, not to its literal text.
            return values;
        }
        
        String start = "";
        if (ctx.startId != null) {
            start = ctx.startId.getText();
        } else if(ctx.startString != null) {
            start = ctx.startString.getText();
            // Quoted affixes lose their surrounding quotes.
            start = start.substring(1, start.length() - 1);
        }
        
        String end = "";
        if (ctx.endId != null) {
            end = ctx.endId.getText();
        } else if (ctx.endString != null) {
            end = ctx.endString.getText();
            end = end.substring(1, end.length() - 1);
        }
        
        // Without affixes, the original locations are kept.
        if (start.isEmpty() && end.isEmpty()) {
            return values;
        }
        
        final Map<String, Location> result = new HashMap<>();
        for (String value : values.keySet()) {
            // Affixed names get a null location because the combined text does not appear in the
            // file. For example, start "pre_", value "foo" and end "_x" give "pre_foo_x". These
            // names are not checked against the identifier pattern.
            result.put(start + value + end, null);
        }
        
        return result;
    }
    
    /**
     * Resolve from a jungle lvalue. A single lvalue may have multiple values that resolve
     * from it.
     * 
     * @param local - The local value to resolve
     * @return The resolved value(s)
     */
    private Map<String, Location> resolveLocalValue(LocalValue local) {
        // The cached map itself is returned, not a copy.
        if(local.hasValues()) {
            return local.getValues();
        }
        
        Map<String, Location> result = new HashMap<>();
        JungleParser.RvalueContext ctx = local.getRValueContext();
        if (ctx.value() != null) {
            result.putAll(visitValue(ctx.value()));
        } else if (ctx.list() != null) {
            for (JungleParser.ValueContext valueCtx : ctx.list().value()) {
                result.putAll(visitValue(valueCtx));
            }
        }
        // Empty or partial results are cached too. A local first resolved inside a cycle keeps the
        // values the cycle cut off, even when it is looked up again later.
        local.setValues(result);
        return result;
    }

    /**
     * Resolve a jungle value.
     *
     * @param ctx The jungle value context.
     * @return The resolved value.
     */
    private Map<String, Location> visitValue(JungleParser.ValueContext ctx) {
        Map<String, Location> result = new HashMap<>();
        if (ctx.rvalueId() != null) {
            String text = ctx.getText();
            // Unquoted ids are recorded without the identifier check.
            Location location = Location.getLocation(mFile, ctx.rvalueId().start, text, false);
            result.put(text, location);
        } else if(ctx.STRING() != null) {
            String value = ctx.STRING().getText();
            value = value.substring(1, value.length() - 1);
            // Quoted values follow the same identifier rule as resolveAnnotation. Values that fail
            // it are dropped.
            if (value.matches("([a-zA-Z_]|[\\u0080-\\ufffe])([a-zA-Z0-9_]|[\\u0080-\\ufffe])*")) {
                Location location = Location.getLocation(mFile, ctx.start, value, true);
                result.put(value, location);
            }
        } else if (ctx.lookup() != null) {
            // A nested lookup recurses, and mCurSearching stops cycles.
            return resolveLookup(ctx.lookup());
        }
        return result;
    }
}
