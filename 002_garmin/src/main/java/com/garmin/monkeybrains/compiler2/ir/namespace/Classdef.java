/*
 * Models a class in the compiler's namespace: its superclass link, its direct subclasses, the
 * instance members it inherits from Moduledef, and a separate statics module that is created with
 * the first static member. Member lookups check the statics module before instance members.
 * getMember, hasExcludedMember and hasExcludedFunction walk the superclass chain, resolving each
 * superclass id through a Namespace until Object has been visited. instanceOf answers YES, NO or
 * MAYBE to whether a given type can be an instance of this class, and clone copies members and
 * instance initializers by cloning each one. The static initializer should be set before the first
 * static member is added, because the statics module takes the initializer present when it is
 * created.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.CallbackType;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.ExcludedType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.TupleType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.types.WeakReferenceType;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.lsp4j.SymbolKind;

public class Classdef extends Moduledef {
    /**
     * Defaults to Object, so a class with no declared parent ends every chain walk at Object.
     */
    private NamespaceId mSuperClass;
    /**
     * Holds direct subclasses only; addAllSubClasses expands them transitively.
     */
    private List<NamespaceId> mSubClasses;
    private Moduledef mStatics;
    private Functiondef mStaticsInit;
    private boolean mHasCircularInheritance;

    public Classdef() {
        mDefType = NamespaceId.parse("$.Toybox.Lang.Classdef");
        mStatics = null; // created lazily by addStaticMember
        mStaticsInit = null;
        mSuperClass = NamespaceId.OBJECT;
        mSubClasses = new ArrayList<NamespaceId>();
        mHasCircularInheritance = false;
    }

    public void setSuperClass(NamespaceId parent) {
        mSuperClass = parent;
    }

    public NamespaceId getSuperClass() {
        return mSuperClass;
    }

    public void setCircularInheritance() {
        mHasCircularInheritance = true;
    }

    public boolean hasCircularInheritance() {
        return mHasCircularInheritance;
    }

    public void setSubClasses(List<NamespaceId> subClasses) {
        mSubClasses = subClasses;
    }

    public List<NamespaceId> getSubClasses() {
        return mSubClasses;
    }

    /**
     * Collects every transitive subclass into result, depth first. The contains check skips ids
     * already gathered, which also stops a cycle in the subclass lists from recursing forever. For
     * example, if A has subclasses B and C, and B has D, the result is [B, D, C]. An id that does
     * not resolve to a Classdef is added but not expanded.
     */
    public void addAllSubClasses(Namespace namespace, List<NamespaceId> result) {
        for (NamespaceId subClass : mSubClasses) {
            if (!result.contains(subClass)) {
                result.add(subClass);
                // Get the subclass type
                Type subClassType = namespace.find(subClass);
                // Add all subclasses of subclass
                if (subClassType instanceof Classdef) {
                    ((Classdef) subClassType).addAllSubClasses(namespace, result);
                }
            }
        }
    }

    public boolean addStaticMember(String name, Valuedef value, FileInfo fileInfo) {
        // getMember checks both statics and instance members, so a static cannot share a name with
        // any existing member of this class; false reports the clash.
        if (getMember(name) != null) {
            return false;
        }

        // The statics module is built on first use and takes whatever static initializer is set at
        // that moment; an initializer set later through addStaticsInitializer is not attached to a
        // module that already exists.
        if (!hasStatics()) {
            mStatics = new Moduledef();
            mStatics.setId(NamespaceId.get(mId, "<statics>"));
            mStatics.addInitializer(mStaticsInit);
        }
        return mStatics.addMember(name, value, fileInfo);
    }

    public boolean hasStatics() {
        return mStatics != null;
    }

    /**
     * Drops both the statics module and its initializer, so a later addStaticMember starts a new
     * module with no initializer.
     */
    public void removeStatics() {
        mStatics = null;
        mStaticsInit = null;
    }

    public Moduledef getStatics() {
        return mStatics;
    }

    /**
     * Calls the Moduledef version directly to bypass the overridden getMemberNames, which would
     * add the static names.
     */
    public Set<String> getNonStaticMemberNames() {
        return super.getMemberNames();
    }

    /**
     * Gets the member names which are private members.
     */
    public Set<String> getPrivateMemberNames() {
        Set<String> names = new HashSet<String>();
        // getMemberNames here is the override, so private statics are included too.
        for (String m : getMemberNames()) {
            Valuedef v = getMember(m);
            if (v.getVisibility() == Valuedef.Visibility.PRIVATE) {
                names.add(m);
            }
        }
        return names;
    }

    public Functiondef getStaticInitializer() {
        return mStaticsInit;
    }

    @Override
    public boolean addMember(String name, Valuedef member, FileInfo fileInfo) {
        // Mirrors the check in addStaticMember: an instance member may not reuse a static name.
        if (hasStatics()) {
            Moduledef statics = getStatics();
            if (statics.getMember(name) != null) {
                return false;
            }
        }
        return super.addMember(name, member, fileInfo);
    }

    @Override
    public Valuedef getMember(String name) {
        Valuedef value = null;
        if (hasStatics()) {
            // statics may not exist
            value = mStatics.getMember(name);
        }

        // A static wins over an instance member of the same name, though the add methods normally
        // keep the two sets of names apart.
        if (value == null) {
            value = super.getMember(name);
        }
        return value;
    }

    @Override
    public Valuedef getMember(String symbol, Namespace namespace) {
        return getMember(symbol, namespace, true);
    }

    /**
     * Walks this class and each ancestor up to and including Object. For class B extends A, the
     * visits are B, A, then Object, and the loop stops once the class just checked is Object. When
     * searchStatics is true, the whole chain is first searched for statics only, so an inherited
     * static shadows an instance member of this class. The second pass uses getMember, which
     * checks statics again at each level.
     */
    public Valuedef getMember(String symbol, Namespace namespace, boolean searchStatics) {
        Classdef prev = null;
        Classdef cur = this;

        if (searchStatics) {
            do {
                Valuedef s = null;
                if (cur.hasStatics()) {
                    Moduledef statics = cur.getStatics();
                    s = statics.getMember(symbol);
                }

                if (s != null) {
                    return s;
                }

                prev = cur;
                // Each superclass id is resolved through the namespace and cast to Classdef, so
                // every ancestor up to Object must be a Classdef there.
                cur = (Classdef)namespace.find(cur.getSuperClass());

            } while(!prev.getId().equals(NamespaceId.OBJECT));
            //we've hit the end of the inheritance chain (or there was none to search)

            prev = null;
            // Reset so that the instance pass starts again from this class.
            cur = this;
        }

        do {
            Valuedef s = cur.getMember(symbol);
            if (s != null) {
                return s;
            }

            prev = cur;
            cur = (Classdef)namespace.find(cur.getSuperClass());

        } while(!prev.getId().equals(NamespaceId.OBJECT));
        //we've hit the end of the inheritance chain (or there was none to search)

        return null;
    }

    @Override
    public boolean hasExcludedMember(String symbol, Namespace namespace) {
        Classdef prev = null;
        Classdef cur = this;

        do {
            // Exclusion is checked by the member's full id under each class in turn: B.foo, then
            // A.foo, and so on up the chain.
            NamespaceId curId = NamespaceId.get(cur.getId(),symbol);

            if (namespace.isExcludedMember(curId)) {
                return true;
            }

            prev = cur;
            cur = (Classdef)namespace.find(cur.getSuperClass());

        } while(!prev.getId().equals(NamespaceId.OBJECT));
        //we've hit the end of the inheritance chain (or there was none to search)

        return false;
    }

    @Override
    public boolean hasExcludedFunction(String symbol, Namespace namespace) {
        Classdef prev = null;
        Classdef cur = this;

        do {
            NamespaceId curId = NamespaceId.get(cur.getId(),symbol);

            if (namespace.isExcludedFunction(curId)) {
                return true;
            }

            // The nearest class decides: a member that is excluded at this level, but not as an
            // excluded function, ends the search with false before any ancestor is checked.
            if (namespace.isExcludedMember(curId)) {
                return false;
            }

            prev = cur;
            cur = (Classdef)namespace.find(cur.getSuperClass());

        } while(!prev.getId().equals(NamespaceId.OBJECT));
        //we've hit the end of the inheritance chain (or there was none to search)

        return false;
    }

    @Override
    public MemberContext getMemberContext(String name) {
        if (hasStatics()) {
            MemberContext ctx = mStatics.getMemberContext(name);
            if (ctx != null) {
                return ctx;
            }
        }
        return super.getMemberContext(name);
    }

    @Override
    public Set<String> getMemberNames() {
        // Builds a new set that merges instance and static names, so changes to it do not reach
        // either module.
        Set<String> names = new HashSet<String>();
        names.addAll(super.getMemberNames());
        if (hasStatics()) {
            names.addAll(mStatics.getMemberNames());
        }
        return names;
    }

    /**
     * When addStaticsToId is true, the initializer's own id gets the statics label, so the
     * Functiondef object itself is changed and not only stored.
     */
    public void addStaticsInitializer(Functiondef initializer, boolean addStaticsToId) {
        mStaticsInit = initializer;
        if (addStaticsToId) {
            mStaticsInit.getId().addStaticsLabel();
        }
    }

    public List<Variabledef> getMemberVariables(Namespace namespace, boolean includeSuperClass) {
        // Appends to the list returned by Moduledef: first this class's instance variables, then
        // its statics, then, recursively, the superclass chain up to but not including Object.
        List<Variabledef> members = super.getMemberVariables();
        if (hasStatics()) {
            members.addAll(mStatics.getMemberVariables());
        }

        // if includeSuperClass == true, also collect the member variables up the superclass chain
        if (includeSuperClass) {
            NamespaceId superClassId = mSuperClass;
            if (!mSuperClass.equals(NamespaceId.OBJECT)) {
                Classdef superClass = (Classdef)namespace.find(superClassId);
                members.addAll(superClass.getMemberVariables(namespace, true));
            }
        }
        return members;
    }

    public List<Functiondef> getMemberFunctions(Namespace namespace) {
        List<Functiondef> members = super.getMemberFunctions();
        if (hasStatics()) {
            members.addAll(mStatics.getMemberFunctions());
        }
        return members;
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    /**
     * Asks whether a value of type x can be an instance of this class and answers YES, NO or
     * MAYBE. x is first passed through TypeUtils.getEnumType, and any case that matches nothing
     * falls through to NO.
     */
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType polyTypeParent) {
        x = TypeUtils.getEnumType(x);

        if (x instanceof Any) {
            return QuantumResult.MAYBE;
        } else if (x instanceof CollectionType){
            CollectionType xCollection = (CollectionType) x;
            NamespaceId id = xCollection.getCollectionTypeId();
            NamespaceId thisId = getId();
            // For example, with this class as Array and x an Array of Number, makeCollectionsEqual
            // gives MAYBE because the value type is not Any. Without that flag, or for a
            // collection built from a tuple, the answer is YES. A different collection id still
            // gives YES when this class is Object.
            if (id.equals(thisId)) {
                if (xCollection.isFromTuple()) {
                    return QuantumResult.YES;
                }
                if (makeCollectionsEqual) {
                    if (!(xCollection.getValueType() instanceof Any) ||
                        ((!xCollection.isArray() && !(xCollection.getKeyType() instanceof Any)))) {
                        return QuantumResult.MAYBE;
                    } else {
                        return QuantumResult.YES;
                    }
                } else {
                    return QuantumResult.YES;
                }
            } else if (NamespaceId.OBJECT.equals(thisId)) {
                return QuantumResult.YES;
            }
        } else if (x instanceof DictionaryType){
            NamespaceId id = NamespaceId.DICTIONARY;
            NamespaceId thisId = getId();
            if (id.equals(thisId) || NamespaceId.OBJECT.equals(thisId)) {
                return QuantumResult.YES;
            }
        } else if (x instanceof TupleType){
            NamespaceId id = NamespaceId.ARRAY;
            NamespaceId thisId = getId();
            if (id.equals(thisId) || NamespaceId.OBJECT.equals(thisId)) {
                return QuantumResult.YES;
            }
        } else if (x instanceof CallbackType){
            NamespaceId id = NamespaceId.METHOD;
            NamespaceId thisId = getId();
            if (id.equals(thisId) || NamespaceId.OBJECT.equals(thisId)) {
                return QuantumResult.YES;
            }
        } else if (x instanceof Classdef || x instanceof ObjectInstance || x instanceof WeakReferenceType) {
            Classdef that;
            // x is resolved to its declaration, and its superclass chain is walked looking for
            // this class's id. A match gives YES and reaching Object gives NO, while a cycle or an
            // unresolved parent breaks out of the loop to NO.
            Type thatType = namespace.find(x.getId());
            if (thatType instanceof Classdef) {
                ArrayList<NamespaceId> parents = new ArrayList<NamespaceId>();
                that = (Classdef)thatType;
                while (true) {
                    NamespaceId thatId = that.getId();

                    if (getId().equals(thatId)) {
                        return QuantumResult.YES;
                    } else if (thatId.equals(NamespaceId.OBJECT)) {
                        return QuantumResult.NO;
                    } else if (parents.contains(thatId)) {
                        //circular inheritance
                        break;
                    } else {
                        parents.add(thatId);
                        NamespaceId parent = that.getSuperClass();
                        that = (Classdef)namespace.find(parent);
                        if (that == null) {
                            break;
                        }
                    }
                }
            } else if (!(thatType instanceof ObjectInstance)) {
                // A resolved type that is not a Classdef is checked again in its resolved form,
                // and an ObjectInstance result falls through to NO.
                return instanceOf(namespace, thatType, makeCollectionsEqual, polyTypeParent);
            }
        } else if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace,this, makeCollectionsEqual);
        } else if (x instanceof InterfaceType) {
            // A match against the interface is weakened to MAYBE rather than passed on as YES.
            if (((InterfaceType) x).instanceOf(namespace, this, makeCollectionsEqual, polyTypeParent) == QuantumResult.YES) {
                return QuantumResult.MAYBE;
            }
        } else if (x instanceof ExcludedType) {
                return QuantumResult.YES;
        }
        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId() {
        return mId;
    }

    @Override
    public Value.Type getValueType(){
        return Value.Type.CLASSDEF;
    }

    // the fields of this class plus a protected copy of the superclass
    public List<Valuedef> getFields(Namespace namespace) {
        List<Valuedef> members = super.getFields();

        Type superClass = namespace.find(mSuperClass);
        if (superClass instanceof Classdef) {
            // A clone with PROTECTED visibility is added, so the namespace's own superclass
            // Classdef keeps its visibility.
            Classdef superClassValue = (Classdef)((Classdef)superClass).clone();
            superClassValue.setVisibility(Valuedef.Visibility.PROTECTED);
            members.add(superClassValue);
        }

        return members;
    }

    @Override
    public Valuedef clone() {
        // Builds the copy through the add methods, so name clashes are checked again. The subclass
        // list object is shared rather than copied, and the static initializer Functiondef is
        // reused as it is.
        Classdef result = new Classdef();
        result.setId(mId);
        result.setProperties(mProperties);
        result.setVisibility(mVisibility);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
        result.setSubClasses(mSubClasses);

        for (String member : getNonStaticMemberNames()) {
            Moduledef.MemberContext memberContext = getMemberContext(member);
            FileInfo fileInfo = new FileInfo(memberContext.getFile(), memberContext.getLine());
            result.addMember(member, memberContext.getMember().clone(), fileInfo);
        }

        for (Functiondef functiondef : getInitializers()) {
            result.addInitializer((Functiondef) functiondef.clone());
        }

        result.setSuperClass(mSuperClass);

        if (mStaticsInit != null) {
            // Set before the static members are added, so the statics module built by
            // addStaticMember receives it; false avoids labelling the shared initializer's id a
            // second time.
            result.addStaticsInitializer(mStaticsInit, false);
        }

        if (mStatics != null) {
            for (String name : mStatics.getMemberNames()) {
                // getMemberContext checks statics first, so each name here gets the context of its
                // static member.
                Moduledef.MemberContext memberContext = getMemberContext(name);
                FileInfo fileInfo = new FileInfo(memberContext.getFile(), memberContext.getLine());
                result.addStaticMember(name, memberContext.getMember().clone(), fileInfo);
            }
        }

        return result;
    }

    @Override
    public SymbolKind getSymbolKind() {
        return SymbolKind.Class;
    }

    @Override
    public String getSignature() {
        return WriterUtils.getClassSignature(this, WriterUtils.Format.MARKDOWN_LINKS);
    }
}
