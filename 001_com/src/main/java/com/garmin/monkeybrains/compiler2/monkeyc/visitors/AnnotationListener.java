/*
 * Collects annotation names as a parse-tree walk leaves each annotation list, and records every
 * source location where each name appears. Each identifier found goes through addAnnotation, which
 * fills two maps in step. One map goes from a name to the set of its locations; the other goes
 * from each location to a symbol context tagged as an annotation. The getters hand out the live
 * maps, so callers see any additions made afterwards.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseListener;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.project.SymbolContext;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Listens for exit annotation block to capture annotations
 */
public class AnnotationListener extends MonkeyC2020BaseListener {

    private final Map<String, Set<Location>> mAnnotations;
    /**
     * This is a TreeMap, so entries are ordered by Location's natural ordering and support
     * nearest-key lookups by position.
     */
    private final NavigableMap<Location, MonkeyCSymbolContext> mLocations;
    private final File mFile;

    /**
     * Constructor.
     *
     * @param file The file being parsed
     */
    public AnnotationListener(File file) {
        mAnnotations = new HashMap<>();
        mLocations = new TreeMap<>();
        mFile = file;
    }

    public Map<String, Set<Location>> getAnnotations() {
        return mAnnotations;
    }

    public NavigableMap<Location, MonkeyCSymbolContext> getLocations() {
        return mLocations;
    }

    @Override
    public void exitAnnotations(MonkeyC2020Parser.AnnotationsContext ctx) {
        // Only a list closed by its right parenthesis is read, so an unfinished annotation list
        // adds nothing.
        if (ctx.RPAREN() != null && ctx.annotation() != null) {
            for (MonkeyC2020Parser.AnnotationContext a : ctx.annotation()) {
                MonkeyC2020Parser.AnnotationIdContext id = a.annotationId();
                if (id != null) {
                    MonkeyC2020Parser.SymbolrefIdContext sym = id.symbolrefId();
                    // The identifier is either the plain id or, when that is absent, the id inside
                    // the array form of the symbol reference.
                    if (sym.id != null) {
                        addAnnotation(sym.id);
                    } else {
                        addAnnotation(sym.symbolrefIdArray().id);
                    }
                }
            }
        }
    }

    private void addAnnotation(MonkeyC2020Parser.SymbolOrKeywordContext id) {
        String text = id.getText();
        Location loc = Location.getLocation(mFile, id.start, text);
        mLocations.put(loc, new MonkeyCSymbolContext(text, SymbolContext.SymbolType.ANNOTATION));
        // A repeated name adds its location to the existing set; because it is a set, a second hit
        // at an equal location adds nothing new.
        if (mAnnotations.containsKey(text)) {
            mAnnotations.get(text).add(loc);
        } else {
            Set<Location> set = new HashSet<>();
            set.add(loc);
            mAnnotations.put(text, set);
        }
    }
}
