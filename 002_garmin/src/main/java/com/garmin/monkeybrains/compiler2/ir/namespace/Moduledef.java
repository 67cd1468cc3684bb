/*
 * Holds a module's contents: named members, each paired with the file and line where it was
 * defined, a list of initializer functions, a set of lexical types and an init-empty flag that can
 * only be set. Each name is added once and the first definition wins. The typed getters filter the
 * member map by subclass. Clones copy each member and initializer through their own clone methods,
 * while sharing the lexical type entries.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.SymbolKind;

public class Moduledef extends Valuedef {
    /**
     * Pair of a member's Valuedef and the location in the file it's defined
     */
    public static class MemberContext {
        private final Valuedef mValuedef;
        private final String mFile;
        private final int mLine;

        MemberContext(Valuedef value, String file, int line) {
            mValuedef = value;
            mFile = file;
            mLine = line;
        }

        public Valuedef getMember() {
            return mValuedef;
        }

        public String getFile() {
            return mFile;
        }

        public int getLine() {
            return mLine;
        }

        /**
         * Joins file and line with a colon, e.g. "app.mc" and 12 give "app.mc:12".
         */
        public String getFileLine() {
            return mFile + ":" + Integer.toString(mLine);
        }
    }

    private final Map<String, MemberContext> mMembers;
    /**
     * Initializers are kept apart from named members and appended after them by getFields.
     */
    private final List<Functiondef> mInitializers;
    private final Set<Valuedef> mLexicalTypes;
    private boolean mInitEmpty;

    public Moduledef() {
        mDefType = NamespaceId.parse("$.Toybox.Lang.Moduledef");
        mMembers = new HashMap<>();
        mInitializers = new ArrayList<>();
        mLexicalTypes = new HashSet<>();
        mInitEmpty = false;
    }

    public boolean addMember(String name, Valuedef member, FileInfo fileInfo) {
        // putIfAbsent keeps the first definition of a name: a duplicate leaves the existing entry
        // untouched and returns false, while a new name returns true.
        return mMembers.putIfAbsent(name, new MemberContext(member, fileInfo.getFile(), fileInfo.getLine())) == null;
    }

    public Valuedef getMember(String name) {
        MemberContext memberCtx = mMembers.get(name);
        if (memberCtx != null) {
            return memberCtx.getMember();
        }
        return null;
    }

    /**
     * The namespace is ignored; lookup is by name alone.
     */
    public Valuedef getMember(String name, Namespace namespace) {
        return getMember(name);
    }

    public MemberContext getMemberContext(String name) {
        return mMembers.get(name);
    }

    public Set<String> getMemberNames() {
        // The returned set is the map's live key view, so it tracks later addMember calls.
        return mMembers.keySet();
    }

    /**
     * Iterates a HashMap, so the order of the returned variables is unspecified; the same holds
     * for the other filtered getters.
     */
    public List<Variabledef> getMemberVariables() {
        List<Variabledef> members = new ArrayList<>();
        for (MemberContext member : mMembers.values()) {
            Valuedef value = member.getMember();
            if (value instanceof Variabledef) {
                members.add((Variabledef)value);
            }
        }

        return members;
    }

    public List<Functiondef> getMemberFunctions() {
        List<Functiondef> members = new ArrayList<>();
        for (MemberContext member : mMembers.values()) {
            Valuedef value = member.getMember();
            if (value instanceof Functiondef) {
                members.add((Functiondef)value);
            }
        }

        return members;
    }

    public Collection<MemberContext> getMembers() {
        // This is also a live view of the map values.
        return mMembers.values();
    }

    public void addLexicalType(Valuedef value) {
        mLexicalTypes.add(value);
    }

    public Set<Valuedef> getLexicalTypes() {
        return mLexicalTypes;
    }

    public void addInitializer(Functiondef initializer) {
        mInitializers.add(initializer);
    }

    public List<Functiondef> getInitializers() {
        return mInitializers;
    }

    public boolean isInitEmpty() {
        return mInitEmpty;
    }

    public void setInitEmpty() {
        // Nothing clears the flag once it is set.
        mInitEmpty = true;
    }

    @Override
    public Valuedef clone() {
        Moduledef result = new Moduledef();
        result.setId(mId);
        result.setProperties(mProperties);
        result.setVisibility(mVisibility);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);

        // Each member is cloned and re-added with its recorded file and line rebuilt as a
        // FileInfo, so the copy's members keep their definition locations.
        for (String member : getMemberNames()) {
            MemberContext memberContext = getMemberContext(member);
            FileInfo fileInfo = new FileInfo(memberContext.getFile(), memberContext.getLine());
            result.addMember(member, memberContext.getMember().clone(), fileInfo);
        }

        for (Functiondef functiondef : getInitializers()) {
            result.addInitializer((Functiondef)functiondef.clone());
        }

        for (Valuedef entry : getLexicalTypes()) {
            // Lexical type entries are added as they are rather than cloned.
            result.addLexicalType(entry);
        }

        return result;
    }

    public List<Moduledef> getChildren() {
        List<Moduledef> children = new ArrayList<>();
        for (MemberContext member : mMembers.values()) {
            Valuedef value = member.getMember();
            if (value instanceof Moduledef) {
                children.add((Moduledef)value);
            }
        }

        return children;
    }

    /**
     * Returns every member value followed by all initializers, so initializers come last.
     */
    public List<Valuedef> getFields() {
        List<Valuedef> members = new ArrayList<>();
        for (MemberContext member : mMembers.values()) {
            Valuedef value = member.getMember();
            if (value instanceof Valuedef) {
                members.add(value);
            }
        }
        members.addAll(mInitializers);

        return members;
    }

    @Override
    public Value.Type getValueType() {
        return Value.Type.MODULEDEF;
    }

    @Override
    public SymbolKind getSymbolKind() {
        return SymbolKind.Module;
    }

    public boolean hasExcludedMember(String symbol, Namespace namespace) {
        // The candidate id joins this module's id with the symbol, and the namespace alone decides
        // exclusion; hasExcludedFunction does the same against the function exclusion check.
        NamespaceId curId = NamespaceId.get(getId(), symbol);
        return namespace.isExcludedMember(curId);
    }

    public boolean hasExcludedFunction(String symbol, Namespace namespace) {
        NamespaceId curId = NamespaceId.get(getId(), symbol);
        return namespace.isExcludedFunction(curId);
    }

    @Override
    public String getSignature() {
        String link = WriterUtils.getMarkdownId(mId);
        // Yields "module " followed by the markdown form of the id.
        return String.format("module %s", link);
    }
}
