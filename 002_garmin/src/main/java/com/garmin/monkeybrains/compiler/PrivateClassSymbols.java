/*
 * Records private member names per scope and maps each one to a mangled name. An outer map keyed
 * by scope holds one PrivateClassContext per scope, created on the first insert for that scope.
 * mangleSymbol builds the mangled names that callers then store here.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.monkeyc.Symbol;

import java.util.HashMap;
import java.util.Map;

public class PrivateClassSymbols {
    /**
     * Name-to-mangled-name map for one scope; adding a name again overwrites its earlier mapping.
     */
    public static class PrivateClassContext {
        private final Map<String, String> mPrivateSymbols;

        public PrivateClassContext() {
            mPrivateSymbols = new HashMap<>();
        }

        public Map<String, String> getPrivateSymbols() {
            return mPrivateSymbols;
        }

        public void addPrivateSymbol(String symbolName, String mangledName) {
            mPrivateSymbols.put(symbolName, mangledName);
        }

        public Boolean hasPrivateSymbol(String symbolName) {
            return mPrivateSymbols.containsKey(symbolName);
        }

        public String getMangledName(String symbolName) {
            // Unknown names come back unchanged, so callers can map any name without checking
            // first.
            return mPrivateSymbols.getOrDefault(symbolName, symbolName);
        }
    }

    public static String mangleSymbol(String unmangledSymbol, String label, boolean isApiBuild) {
        // Already-mangled input is returned as is, so mangling twice gives the same result.
        if (Symbol.isMangledSymbol(unmangledSymbol)) {
            return unmangledSymbol;
        }
        // For label Foo and symbol bar this yields <Foo/<>bar> normally and <Foo_>>bar> in an API
        // build.
        return String.format(
                "<%s%s%s>",
                label,
                isApiBuild ? "_>>"
                           : "/<>",
                unmangledSymbol);
    }

    private final HashMap<String, PrivateClassContext> mPrivateClassSymbols;

    PrivateClassSymbols() {
        mPrivateClassSymbols = new HashMap<>();
    }

    public HashMap<String, PrivateClassContext> getPrivateClassSymbols() {
        return mPrivateClassSymbols;
    }

    public void addPrivateClassSymbol(String symbolScope, String symbolName, String mangledName) {
        PrivateClassContext privateSymbols = mPrivateClassSymbols.get(symbolScope);
        // A scope's context is created on the first symbol added to it.
        if (privateSymbols == null) {
            privateSymbols = new PrivateClassContext();
            mPrivateClassSymbols.put(symbolScope, privateSymbols);
        }
        privateSymbols.addPrivateSymbol(symbolName, mangledName);
    }

    public Boolean containsKey(String symbolScope) {
        return mPrivateClassSymbols.containsKey(symbolScope);
    }

    public Boolean hasPrivateSymbol(String symbolScope, String symbolName) {
        PrivateClassContext privateSymbols = mPrivateClassSymbols.get(symbolScope);
        // An unknown scope answers false rather than throwing.
        if (privateSymbols != null) {
            return privateSymbols.hasPrivateSymbol(symbolName);
        }
        return false;
    }

    public PrivateClassContext getPrivateContext(String symbolScope) {
        return mPrivateClassSymbols.get(symbolScope);
    }
}
