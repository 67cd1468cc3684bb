package com.garmin.connectiq.common.monkeyc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Symbol {

    /*
     * This pattern should match what the compiler generates for display of private symbols.
     */
    private static Pattern PRIVATE_SYMBOL_PATTERN = Pattern.compile("<(?<scope>[a-zA-Z_0-9/]*)[<>]>(?<symbol>[a-zA-Z_0-9]*)>");

    /**
     * Gets the unmangled symbol name. If the symbol is not name mangled, the input will be returned.
     * @param mangledSymbol symbol name
     * @return unmangled symbol
     */
    public static String unmangleSymbol(String mangledSymbol){
        Matcher m = getPrivateSymbolMatcher(mangledSymbol);
        return m.matches() ? m.group("symbol") : mangledSymbol;
    }

    /**
     * Gets the unmangled symbol scope. If the symbol is not name mangled, null will be returned.
     * @param mangledSymbol symbol name
     * @return unmangled scope
     */
    public static String unmangleScope(String mangledSymbol){
        Matcher m = getPrivateSymbolMatcher(mangledSymbol);
        return m.matches() ? m.group("scope") : null;
    }

    /**
     * Checks if a symbol name is a compiler generated mangled symbol.
     * @param mangledSymbol symbol name
     * @return true if the symbol is mangled, false otherwise.
     */
    public static boolean isMangledSymbol(String mangledSymbol){
        Matcher m = getPrivateSymbolMatcher(mangledSymbol);
        return m.matches();
    }

    /**
     * Checks if a symbol name is a PRG mangled symbol
     * @param mangledSymbol symbol name
     * @return true if the symbol is a PRG mangled symbol, false otherwise.
     */
    public static boolean isMangledPRGSymbol(String mangledSymbol) {
        // Looks only for the substring, so a name like "a<>b" counts here even though
        // isMangledSymbol rejects it.
        return mangledSymbol.contains("<>");
    }

    /**
     * Checks if a symbol name is an API mangled symbol
     * @param mangledSymbol symbol name
     * @return true if the symbol is an API mangled symbol, false otherwise.
     */
    public static boolean isMangledAPISymbol(String mangledSymbol) {
        return mangledSymbol.contains(">>");
    }

    private static Matcher getPrivateSymbolMatcher(String mangledSymbol){
        return PRIVATE_SYMBOL_PATTERN.matcher(mangledSymbol);
    }

    private final String mName;

    public Symbol(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object other) {
        // isAssignableFrom also accepts subclasses of Symbol.
        if((other == null) || !Symbol.class.isAssignableFrom(other.getClass())) {
            return false;
        }

        Symbol otherSymbol = (Symbol) other;

        if (!mName.equals(otherSymbol.mName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Depends only on mName, just as equals does, so equal symbols always hash alike. For a
        // non-null name the result is 371 + name.hashCode().
        int hash = 7;
        hash = 53 * hash + (this.mName != null ? this.mName.hashCode() : 0);
        return hash;
    }

}
