/*
 * Models a class in the namespace as a module with a superclass link, a subclass list and an
 * optional statics module that is created on the first static member. Lookups check the statics
 * module before the instance members, and inherited lookups walk the superclass chain through the
 * Namespace until the Object class has been searched, so each superclass id on that chain must
 * resolve to a Classdef. Static and instance members share one set of names: adding either kind
 * fails when the name is already taken by the other. instanceOf answers yes, maybe or no to
 * whether a value of this class can be treated as a given type.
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
     * Defaults to Object; the hierarchy walks below stop once Object has been searched.
     */
    private NamespaceId mSuperClass;
    private List<NamespaceId> mSubClasses;
    /**
     * Null until the first static member is added; hasStatics tests this field.
     */
    private Moduledef mStatics;
    /**
     * Set by addStaticsInitializer, and added to the statics module only at the moment that module
     * is created.
     */
    private Functiondef mStaticsInit;

    public Classdef() {
        mDefType = NamespaceId.parse("$.Toybox.Lang.Classdef");
        mStatics = null;
        mStaticsInit = null;
        mSuperClass = NamespaceId.OBJECT;
        mSubClasses = new ArrayList<>();
    }

    public void setSuperClass(NamespaceId parent) {
        mSuperClass = parent;
    }

    public NamespaceId getSuperClass() {
        return mSuperClass;
    }

    public void setSubClasses(List<NamespaceId> subClasses) {
        mSubClasses = subClasses;
    }

    public List<NamespaceId> getSubClasses() {
        return mSubClasses;
    }

    // Adds all subclasses recursively.
    public void addAllSubClasses(Namespace namespace, List<NamespaceId> result) {
        // Depth-first: each direct subclass is appended before its own subclasses, and the
        // contains check skips ids already in result, which also stops repeated visits. For A with
        // subclasses B and C, and B with D, result becomes B, D, C.
        for (NamespaceId subClass : mSubClasses) {
            if (!result.contains(subClass)) {
                result.add(subClass);
                // Ids that don't resolve to a Classdef are still listed but are not descended
                // into.
                Type subClassType = namespace.find(subClass);
                if (subClassType instanceof Classdef) {
                    ((Classdef) subClassType).addAllSubClasses(namespace, result);
                }
            }
        }
    }

    public boolean addStaticMember(String name, Valuedef value, FileInfo fileInfo) {
        // getMember checks both statics and instance members, so a name already used by either
        // kind is refused.
        if (getMember(name) != null) {
            return false;
        }

        if (!hasStatics()) {
            // The statics module gets the id <statics> under this class and receives whatever
            // statics initializer has been set so far.
            mStatics = new Moduledef();
            mStatics.setId(NamespaceId.get(mId, "<statics>"));
            mStatics.addInitializer(mStaticsInit);
        }
        return mStatics.addMember(name, value, fileInfo);
    }

    public boolean hasStatics() {
        return mStatics != null;
    }

    public void removeStatics() {
        mStatics = null;
        mStaticsInit = null;
    }

    public Moduledef getStatics() {
        return mStatics;
    }

    public Set<String> getNonStaticMemberNames() {
        return super.getMemberNames();
    }

    public Set<String> getPrivateMemberNames() {
        Set<String> names = new HashSet<>();
        // getMemberNames includes static names, so private statics are reported too; for those
        // names getMember returns the static definition.
        for (String m : getMemberNames()) {
            Valuedef v = getMember(m);
            if (v.getVisibility() == Visibility.PRIVATE) {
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
        // If we already have a static with this name, we cannot add the member.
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
        // Statics win over instance members, matching getMemberContext.
        Valuedef value = null;
        if (hasStatics()) {
            value = mStatics.getMember(name);
        }
        if (value == null) {
            value = super.getMember(name);
        }
        return value;
    }

    // Also search inherited members.
    @Override
    public Valuedef getMember(String symbol, Namespace namespace) {
        return getMember(symbol, namespace, true);
    }

    // Also search inherited members, optionally checking the statics hierarchy first.
    public Valuedef getMember(String symbol, Namespace namespace, boolean searchStatics) {
        // Each walk ends after the class whose id is Object has been searched; every superclass
        // reached before that must resolve to a Classdef.
        Classdef prev = null;
        Classdef cur = this;

        // Search for symbol in statics and statics class hierarchy.
        if (searchStatics) {
            // With searchStatics, any static in the hierarchy beats any instance member: if B
            // extends A, A has static x and B has instance x, this returns A's static x, while
            // without it the second walk returns B's x.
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
                cur = (Classdef)namespace.find(cur.getSuperClass());
            } while (!prev.getId().equals(NamespaceId.OBJECT));
            // Reset so the second walk starts again from this class.
            prev = null;
            cur = this;
        }

        do {
            // The one-argument getMember still checks this class's own statics first, so statics
            // are found here even when searchStatics is false.
            Valuedef s = cur.getMember(symbol);
            if (s != null) {
                return s;
            }
            prev = cur;
            cur = (Classdef)namespace.find(cur.getSuperClass());
        } while (!prev.getId().equals(NamespaceId.OBJECT));

        return null;
    }

    // Search parent classes to see if a member with this symbol is excluded.
    @Override
    public boolean hasExcludedMember(String symbol, Namespace namespace) {
        Classdef prev = null;
        Classdef cur = this;

        do {
            // Builds the full id of the symbol under each class in turn, e.g. the symbol under C
            // and then under C's superclass, and asks the namespace whether that id was excluded.
            NamespaceId curId = NamespaceId.get(cur.getId(), symbol);
            if (namespace.isExcludedMember(curId)) {
                return true;
            }
            prev = cur;
            cur = (Classdef)namespace.find(cur.getSuperClass());
        } while (!prev.getId().equals(NamespaceId.OBJECT));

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
        // A new set each call, so callers can change it without touching the class.
        Set<String> names = new HashSet<>();
        names.addAll(super.getMemberNames());
        if (hasStatics()) {
            names.addAll(mStatics.getMemberNames());
        }
        return names;
    }

    /**
     * Must be called before the first addStaticMember for the initializer to be added to the
     * statics module; a later call only replaces the stored field. When addStaticsToId is true the
     * initializer's own id is changed by adding the statics label.
     */
    public void addStaticsInitializer(Functiondef initializer, boolean addStaticsToId) {
        mStaticsInit = initializer;
        if (addStaticsToId) {
            mStaticsInit.getId().addStaticsLabel();
        }
    }

    // Includes statics and, if requested, superclass member variables.
    public List<Variabledef> getMemberVariables(Namespace namespace, boolean includeSuperClass) {
        // This class's variables and statics come first, then the superclass's, recursing up the
        // chain; the recursion stops below Object, so Object's variables are never added.
        List<Variabledef> members = super.getMemberVariables();
        if (hasStatics()) {
            members.addAll(mStatics.getMemberVariables());
        }

        if (includeSuperClass) {
            NamespaceId superClassId = mSuperClass;
            if (!mSuperClass.equals(NamespaceId.OBJECT)) {
                Classdef superClass = (Classdef)namespace.find(superClassId);
                members.addAll(superClass.getMemberVariables(namespace, true));
            }
        }

        return members;
    }

    // Includes statics.
    public List<Functiondef> getMemberFunctions(Namespace namespace) {
        // Only this class's own functions and its statics; unlike getMemberVariables the
        // superclass chain is not consulted.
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
        // Enum types are first replaced through TypeUtils.getEnumType before the cases below are
        // tried; any case that does not return falls through to NO.
        x = TypeUtils.getEnumType(x);
        if (x instanceof Any) {
            // x can accept any value and is unknown, which could be this classdef
            return QuantumResult.MAYBE;
        } else if (x instanceof CollectionType) {
            // We know that this classdef must be a collection with same id as x if this
            // is not a type from a tuple and the value type of x is Any.
            CollectionType xCollection = (CollectionType)x;
            NamespaceId id = xCollection.getCollectionTypeId();
            NamespaceId thisId = getId();
            // Matching ids: a collection from a tuple is always YES. With makeCollectionsEqual
            // only an untyped collection is YES, e.g. an array of Any or a dictionary with Any
            // keys and values, while an array of Number gives MAYBE; without the flag any matching
            // collection is YES.
            if (id.equals(thisId)) {
                if (xCollection.isFromTuple()) {
                    return QuantumResult.YES;
                }

                if (makeCollectionsEqual) {
                    if (xCollection.getValueType() instanceof Any && (xCollection.isArray() || xCollection.getKeyType() instanceof Any)) {
                        return QuantumResult.YES;
                    } else {
                        return QuantumResult.MAYBE;
                    }
                } else {
                    return QuantumResult.YES;
                }
            } else if (NamespaceId.OBJECT.equals(thisId)) {
                // An Object could be any of them.
                return QuantumResult.YES;
            }
        } else if (x instanceof DictionaryType) {
            // This classdef matches if it is the Dictionary class or Object.
            NamespaceId id = NamespaceId.DICTIONARY;
            // Any dictionary type matches only the Dictionary class or Object, whatever its key
            // and value types.
            NamespaceId thisId = getId();
            if (id.equals(thisId) || NamespaceId.OBJECT.equals(thisId)) {
                return QuantumResult.YES;
            }
        } else if (x instanceof TupleType) {
            //We know that this classdef must be an array if x is a tuple.
            NamespaceId id = NamespaceId.ARRAY;
            // Tuples match only the Array class or Object.
            NamespaceId thisId = getId();
            if (id.equals(thisId) || NamespaceId.OBJECT.equals(thisId)) {
                return QuantumResult.YES;
            }
        } else if (x instanceof CallbackType) {
            //We know that this classdef must be a method if x is a callback.
            NamespaceId id = NamespaceId.METHOD;
            NamespaceId thisId = getId();
            if (id.equals(thisId) || NamespaceId.OBJECT.equals(thisId)) {
                return QuantumResult.YES;
            }
        } else if (x instanceof Classdef || x instanceof ObjectInstance || x instanceof WeakReferenceType) {
            // We need to check if this classdef is a parent class of x.
            Type thatType = namespace.find(x.getId());
            if (thatType instanceof Classdef) {
                ArrayList<NamespaceId> parents = new ArrayList<>();
                Classdef that = (Classdef)thatType;
                do {
                    NamespaceId thatId = that.getId();
                    if (getId().equals(thatId)) {
                        return QuantumResult.YES;
                    } else if (thatId.equals(NamespaceId.OBJECT) || parents.contains(thatId)) {
                        break;
                    }

                    parents.add(thatId);
                    NamespaceId parent = that.getSuperClass();
                    // The walk also ends, giving NO, when a superclass id resolves to null.
                    that = (Classdef)namespace.find(parent);
                } while (that != null);
            } else if (!(thatType instanceof ObjectInstance)) {
                // A resolved type that is neither a Classdef nor an ObjectInstance is checked
                // again in its resolved form.
                return instanceOf(namespace, thatType, makeCollectionsEqual);
            }

            return QuantumResult.NO;
        } else if (x instanceof PolyType) {
            // Check if we match any of the poly-types.
            return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
        } else if (x instanceof InterfaceType) {
            if (((InterfaceType)x).instanceOf(namespace, this) == QuantumResult.YES) {
                // We are unsure because there is no specific connection between a class and interface
                // except by the class' name.
                return QuantumResult.MAYBE;
            }
        } else if (x instanceof ExcludedType) {
            // An excluded type accepts any classdef.
            return QuantumResult.YES;
        }

        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId() {
        return mId;
    }


    @Override
    public Value.Type getValueType() {
        return Value.Type.CLASSDEF;
    }

    public List<Valuedef> getFields(Namespace namespace) {
        // Add this superclass as a field and add any normal fields.
        List<Valuedef> members = super.getFields();
        // The superclass is cloned before being marked PROTECTED so the definition held by the
        // namespace keeps its own visibility; nothing is added when the superclass does not
        // resolve to a Classdef.
        Type superClass = namespace.find(mSuperClass);
        if (superClass instanceof Classdef) {
            Classdef superClassValue = (Classdef)((Classdef)superClass).clone();
            superClassValue.setVisibility(Visibility.PROTECTED);
            members.add(superClassValue);
        }
        return members;
    }

    @Override
    public Valuedef clone() {
        Classdef result = new Classdef();
        result.setId(mId);
        result.setProperties(mProperties);
        result.setVisibility(mVisibility);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
        // Only instance members are copied here, each cloned with its recorded file and line;
        // statics follow separately so that addStaticMember builds the clone's statics module.
        for (String member : getNonStaticMemberNames()) {
            MemberContext memberContext = getMemberContext(member);
            FileInfo fileInfo = new FileInfo(memberContext.getFile(), memberContext.getLine());
            result.addMember(member, memberContext.getMember().clone(), fileInfo);
        }
        for (Functiondef functiondef : getInitializers()) {
            result.addInitializer((Functiondef) functiondef.clone());
        }
        result.setSuperClass(mSuperClass);
        // The statics initializer is shared, not cloned, and set before the static members so the
        // clone's statics module picks it up; passing false keeps the shared initializer's id from
        // being labelled a second time.
        if (mStaticsInit != null) {
            result.addStaticsInitializer(mStaticsInit, false);
        }
        if (mStatics != null) {
            for (String name : mStatics.getMemberNames()) {
                // getMemberContext looks in statics first, so this returns the static member's
                // context.
                MemberContext memberContext = getMemberContext(name);
                FileInfo fileInfo = new FileInfo(memberContext.getFile(), memberContext.getLine());
                result.addStaticMember(name, memberContext.getMember().clone(), fileInfo);
            }
            // The empty-init flags are copied only after all members have been added.
            if (mStatics.isInitEmpty() && result.hasStatics()) {
                result.getStatics().setInitEmpty();
            }
        }
        if (isInitEmpty()) {
            result.setInitEmpty();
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
