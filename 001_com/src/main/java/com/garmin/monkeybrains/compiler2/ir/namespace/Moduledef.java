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

/**
 * A container for other modules and types.
 */
public class Moduledef extends Valuedef {
    /**
     * Context for a module's member
     */
    public static class MemberContext {
        /**
         * Holds a member and the file and line where it was first defined. Clone builds new
         * contexts rather than sharing these.
         */
        private final Valuedef mValuedef;
        private final String mFile;
        private final int mLine;

        MemberContext(Valuedef valuedef, String file, int line){
            mValuedef = valuedef;
            mFile = file;
            mLine = line;
        }

        /**
         * Gets the module's member
         * @return Module's member
         */
        public Valuedef getMember(){
            return mValuedef;
        }

        /**
         * Gets the file where the member was defined
         * @return Member's defined file
         */
        public String getFile(){
            return mFile;
        }

        /**
         * Get the line where the member was defined
         * @return Member's defined line
         */
        public int getLine(){
            return mLine;
        }

        /**
         * Gets the member's file and line in the format of "file:line"
         * @return Member's file and line
         */
        public String getFileLine(){
            // For a member defined on line 12 of foo.mc this gives "foo.mc:12".
            return mFile + ":" + Integer.toString(mLine);
        }

    }

    @Override
    public Value.Type getValueType() {
        return Value.Type.MODULEDEF;
    }

    @Override
    public SymbolKind getSymbolKind() {
        return SymbolKind.Module;
    }

    /**
     * Constructs a new Moduledef
     */
    public Moduledef() {
        super();
        // Every module reports the Lang.Moduledef id as its definition type.
        mDefType = NamespaceId.parse(NamespaceId.LABEL_NAMESPACEID_MODULEDEF);
        mMembers = new HashMap<>();
        mInitializers = new ArrayList<>();
        mLexicalTypes = new HashSet<>();
        // This starts false, and setInitEmpty can only ever set it to true.
        mInitEmpty = false;
    }

    /**
     * Adds a new member with the given name to the Moduledef with the member file and line info from fileInfo. Does
     * nothing and returns false if the module already has a member stored with the given name.
     * @param name The name of the added member
     * @param member The added member
     * @param fileInfo FileInfo with member's defined file and line
     * @return True if the member was added successfully
     */
    public boolean addMember(String name, Valuedef member, FileInfo fileInfo){
        // putIfAbsent returns null only when the name was free, so the first definition of a name
        // wins and keeps its file and line. Later ones are dropped. fileInfo is read before the
        // check, so it must be non-null even for a duplicate name.
        return mMembers.putIfAbsent(name, new MemberContext(member, fileInfo.getFile(), fileInfo.getLine())) == null;
    }

    /**
     * Gets the member with the given name in this Moduledef.
     * @param name the member's name
     * @return the member, or null if there is none
     */
    public Valuedef getMember(String name){
        Moduledef.MemberContext memberCtx = mMembers.get(name);
        if(memberCtx != null){
            return memberCtx.getMember();
        }
        return null;
    }

    /**
     * Gets the member with the given name in this Moduledef. The namespace is currently ignored.
     * @param name the member's name
     * @param ns unused namespace
     * @return the member
     */
    public Valuedef getMember(String name, Namespace ns) {
        // The namespace has no effect on the lookup; this behaves the same as getMember(name).
        return getMember(name);
    }

    /**
     * Gets the context of the member in this Moduledef if it exists. Includes the member and its definition file and line
     * @param name Name of the member
     * @return MemberContext holding context of member
     */
    public MemberContext getMemberContext(String name){
        return mMembers.get(name);
    }

    /**
     * Gets a Set of all this Moduledef's member names.
     * @return the Set of members
     */
    public Set<String> getMemberNames() {
        // This is the map's live key view. Its order is unspecified, and removing a name from it
        // removes that member from the module.
        return mMembers.keySet();
    }

    /**
     * Gets all this Moduledef's member variables
     * @return the member variables
     */
    public List<Variabledef> getMemberVariables() {
        List<Variabledef> memberVars = new ArrayList<>();
        for(MemberContext memberCtx : mMembers.values()){
            Valuedef member = memberCtx.getMember();
            if( member instanceof Variabledef){
                memberVars.add((Variabledef)member);
            }
        }
        return memberVars;
    }

    /**
     * Gets all this Moduledef's member functions
     * @return the member functions
     */
    public List<Functiondef> getMemberFunctions() {
        List<Functiondef> memberFunctions = new ArrayList<>();
        for(MemberContext memberCtx : mMembers.values()){
            Valuedef member = memberCtx.getMember();
            if( member instanceof Functiondef){
                memberFunctions.add((Functiondef)member);
            }
        }
        return memberFunctions;
    }

    /**
     * Gets the Collection of all MemberContexts in this Moduledef
     * @return Collection of MemberContexts
     */
    public Collection<MemberContext> getMembers(){
        // This is a live view of the map's values in unspecified order. Removing from it removes
        // members from this module.
        return mMembers.values();
    }

    /**
     * Adds a lexical type to this Moduledef. Lexical types are types which have a direct lexical relationship with this
     * Moduledef.
     * @param lexicalType Lexical type to add
     */
    public void addLexicalType(Valuedef lexicalType){
        mLexicalTypes.add(lexicalType);
    }

    /**
     * Gets all of this Moduledef's lexical types. Lexical types are types which have a direct lexical relationship with
     * this Moduledef.
     * @return the Set of lexical types
     */
    public Set<Valuedef> getLexicalTypes() {
        // The internal set is returned, so callers that add to it change this module.
        return mLexicalTypes;
    }

    /**
     * Adds an initializer to this Moduledef.
     * @param initializer Functiondef to add as an initializer
     */
    public void addInitializer(Functiondef initializer){
        mInitializers.add(initializer);
    }

    /**
     * Gets this Moduledef's initializers.
     * @return List of initializers
     */
    public List<Functiondef> getInitializers() {
        // The internal list is returned, so callers that add to it change this module.
        return mInitializers;
    }

    /**
     * Returns whether or not Moduledef's internal initializers are empty
     * @return True if initializer is empty
     */
    public boolean isInitEmpty(){
        return mInitEmpty;
    }

    /**
     * Sets initEmpty to true.
     */
    public void setInitEmpty(){
        mInitEmpty = true;
    }

    @Override
    public Valuedef clone() {
        Moduledef clone = new Moduledef();

        // Descriptive fields are passed across as they are. Members and initializers below are
        // cloned one by one, while lexical types are shared with this module.
        clone.setId(mId);
        clone.setProperties(mProperties);
        clone.setVisibility(mVisibility);
        clone.setDocumentation(mDocumentation);
        clone.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);

        for (String memberName : getMemberNames()) {
            var memberContext = getMemberContext(memberName);
            var memberInfo = new FileInfo(memberContext.getFile(), memberContext.getLine());
            // Each member is cloned and rewrapped with the same file and line, so edits to the
            // clone's members do not reach this module.
            clone.addMember(memberName, memberContext.getMember().clone(), memberInfo);
        }

        for (Functiondef initializer: getInitializers()) {
            clone.addInitializer((Functiondef) initializer.clone());
        }

        for (Valuedef lexicalType : getLexicalTypes()) {
            // Lexical types are added by reference, not cloned.
            clone.addLexicalType(lexicalType);
        }

        clone.mInitEmpty = mInitEmpty;

        return clone;
    }

    /**
     * Gets this Moduledef's Moduledef children
     * @return Moduledef children
     */
    public List<Moduledef> getChildren() {
        List<Moduledef> children = new ArrayList<>();
        for(MemberContext memberCtx : mMembers.values()) {
            Valuedef member = memberCtx.getMember();
            if (member instanceof Moduledef) {
                children.add((Moduledef) member);
            }
        }

        return children;
    }

    /**
     * Gets a List of every member and initializer.
     * @return List of all this Moduledef's fields
     */
    public List<Valuedef> getFields() {
        List<Valuedef> fields = new ArrayList<>();

        for(MemberContext memberCtx : mMembers.values()){
            Valuedef member = memberCtx.getMember();
            // instanceof is false only for a null member, so this skips members stored as null.
            if (member instanceof Valuedef) {
                fields.add(member);
            }
        }

        // Initializers come after all members, in the order they were added. The members before
        // them follow the map's unspecified order.
        fields.addAll(mInitializers);

        return fields;
    }

    /**
     * Returns whether the given symbol under this Moduledef's id is an excluded member of the given Namespace.
     * @param symbol String symbol to check
     * @param namespace Namespace that holds the exclusions
     * @return Whether the member with the given symbol is excluded
     */
    public boolean hasExcludedMember(String symbol, Namespace namespace) {
        // The symbol is appended to this module's id and split on dots, so "a.b" adds two modules.
        NamespaceId memberId = NamespaceId.get(getId(), symbol);
        return namespace.isExcludedMember(memberId);
    }

    /**
     * Gets the signature for this Valuedef in the format of 'module &lt;NAMESPACE_ID&gt;'
     * @return Signature for this Valuedef.
     */
    @Override
    public String getSignature(){
        String generatedNamespaceId = WriterUtils.getMarkdownId(mId);
        return String.format("module %s", generatedNamespaceId);
    }

    private final Map<String, MemberContext> mMembers;
    private final List<Functiondef> mInitializers;
    private final Set<Valuedef> mLexicalTypes;
    private boolean mInitEmpty;
}
