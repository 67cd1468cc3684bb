/*
 * Models a class definition as a module that also records a possibly unresolved parent class id.
 * normalize first normalizes the class's own members with the class pushed on the scope stack. It
 * then tries to resolve the extends id against each enclosing scope, innermost first, and replaces
 * it with the id of the entry it finds.
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.io.File;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a Monkey-C 'class' definition
 * AKA 'classdef'
 */
public class MonkeyClass extends Module {

    private ModuleId mExtends;

    public MonkeyClass(ModuleId aParent, String aName, File aFile, int aLine, boolean isSeeNoEvil) {
        super(aParent, aName, aFile, aLine, isSeeNoEvil);
        setType(EntryType.CLASS);
    }

    public ModuleId getExtends() {
        return mExtends;
    }
    public void setExtends(ModuleId extnds){
        mExtends = extnds;
    }

    /**
     * The class is pushed only for its members' normalization and popped before lookup, so the
     * parent class is searched from the enclosing scope outward, never inside the class itself.
     * When no scope resolves it, mExtends keeps its parsed value.
     */
    @Override
    public void normalize(Deque<Module> aScopeStack) {
        aScopeStack.push(this);
        super.normalize(aScopeStack);
        aScopeStack.pop();
        
        if (null == mExtends) {
            return;
        }

        List<String> headTokens = mExtends.decompose();

        // Resolve the parent class against each enclosing scope, innermost first
        Iterator<Module> it = aScopeStack.iterator();
        while (it.hasNext()) {
            Module scope = it.next();
            ModuleEntry found = null;
            // Walks the dotted path. A token equal to the current scope's own name matches that
            // scope without descending. Any other token must be a child Module to go on, otherwise
            // the walk stops. For example, "A.B" inside scope Outer finds child module A, then B
            // inside A.
            for ( String headToken : headTokens ) {
                String shortName = scope.getShortName();
                if (shortName.equals(headToken)) {
                    found = scope;
                } else {
                    found = scope.find(headToken);
                    if (found instanceof Module) {
                        scope = (Module) found;
                    } else {
                        break;
                    }
                }
            }

            // found holds the last lookup, so a path that broke on a missing token is null here
            // and the next outer scope is tried.
            if ( null != found ) {
                mExtends = found.getModuleId();
                return;
            }
        }
    }
}
