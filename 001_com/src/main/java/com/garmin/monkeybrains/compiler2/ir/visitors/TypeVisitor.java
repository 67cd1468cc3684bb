/*
 * Turns the type annotations of the IR parse tree into compiler Type objects and registers named
 * type declarations in the shared Namespace. A typedecl is passed through visitTypedef,
 * visitPolyType and visitType, which dispatch to one visitor per type form, and the result is
 * stored as a named PolyType. Names are resolved through the SymbolFinder, falling back to symbols
 * of the excluded API. Enum and typedef names that are not yet defined get temporary placeholder
 * types in the Namespace, which visitTypedecl later fills in and removes. Malformed grammar shapes
 * throw CompilerException, while semantic problems are reported to the CompilerContext so the
 * visit can continue.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.monkeybrains.asm.Stringdef;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.SymbolFinder;
import com.garmin.monkeybrains.compiler2.ir.Utils;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.CallbackType;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.ExcludedType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.TupleType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.VoidType;
import com.garmin.monkeybrains.compiler2.ir.types.WeakReferenceType;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.antlr.v4.runtime.Token;

public class TypeVisitor extends IrBaseVisitor<Type> {
    /**
     * Module ids starting with this prefix are resolved inside the class of mRoot through
     * findInClass, and the prefix is stripped before the id is used in error messages.
     */
    public static final String SELF_PREFIX = "self.";

    private final CompilerContext mContext;
    private final Namespace mNamespace;
    private final NamespaceId mRoot;
    private final FileInfo mFileInfo;
    private final SymbolFinder mUsingManager;
    private final Compiler2.BuildType mBuildType;
    /**
     * When true, an unresolved concrete type reports no error and becomes Any; only
     * visitConcreteType reads this flag.
     */
    private final boolean mIsTypeCastExpr;

    /**
     * Defaults to a normal annotation rather than a type cast expression, so unresolved names are
     * reported as errors.
     */
    public TypeVisitor(CompilerContext context, Namespace namespace, NamespaceId root,
                       SymbolFinder usingManager, FileInfo fileInfo, Compiler2.BuildType buildType) {
        this(context, namespace, root, usingManager, fileInfo, buildType, false);
    }

    public TypeVisitor(CompilerContext context, Namespace namespace, NamespaceId root,
                       SymbolFinder usingManager, FileInfo fileInfo, Compiler2.BuildType buildType, boolean isTypeCastExpr) {
        mContext = context;
        mNamespace = namespace;
        mRoot = root;
        mUsingManager = usingManager;
        mFileInfo = fileInfo;
        mBuildType = buildType;
        mIsTypeCastExpr = isTypeCastExpr;
    }

    /**
     * Each pair must have an argument name, or the whole list is rejected with ctxText in the
     * message; a pair without a typedef gets type Any, and an empty list yields an empty result.
     */
    private List<NameTypePair> parseNameTypePairs(List<IrParser.NameTypePairContext> pairs, String ctxText) {
        List<NameTypePair> args = new ArrayList<NameTypePair>();
        for (IrParser.NameTypePairContext pair : pairs) {
            String name = null;
            if (pair.argName != null) {
                name = pair.argName.getText();
                Type type = new Any();
                if (pair.typedef() != null)
                    type = visitTypedef(pair.typedef());
                NameTypePair arg = new NameTypePair(name, type);
                args.add(arg);
            } else {
                throw new CompilerException("Cannot parse unsupported interface name type pair '" + ctxText + "'.");
            }
        }
        return args;
    }

    /**
     * Registers a named type: the definition is resolved, placed inside a PolyType named by the
     * declaration, and added to the namespace under mRoot plus the declared name.
     */
    @Override
    public Type visitTypedecl(IrParser.TypedeclContext ctx) {
        if ((ctx.name() != null) && (ctx.typedef() != null)) {
            NamespaceId nameId = NamespaceId.get(mRoot, ctx.name().getText());
            Type type = visitTypedef(ctx.typedef());
            PolyType poly = null;
            // Reusing the placeholder PolyType created by an earlier forward reference in
            // visitConcreteType lets every type that already points at that object see the members
            // set below.
            Type tempPoly = mNamespace.getTemporaryType(nameId);
            if (tempPoly instanceof PolyType) {
                poly = (PolyType) tempPoly;
            } else {
                poly = new PolyType(nameId);
            }
            List<Type> types = new ArrayList<Type>();
            // An unnamed union is flattened into its members, so "A as B or C" stores [B, C]; a
            // PolyType with no members, such as a placeholder for another typedef that is not yet
            // filled, is kept as a single member instead.
            if (type instanceof PolyType) {
                List<Type> polyTypes = ((PolyType)type).getOrderedTypes();
                if (polyTypes.size() == 0) {
                    types.add(type);
                } else {
                    types.addAll(polyTypes);
                }
            } else {
                types.add(type);
            }

            // Interface members take their ids from the declared name, so members of an anonymous
            // interface type become addressable under this typedef.
            for (Type aType : types) {
                if (aType instanceof InterfaceType) {
                    ((InterfaceType) aType).setMemberIds(nameId);
                }
            }
            poly.setTypes(types);
            // addType returns false when the name already exists; the error cites the earlier
            // location, but the newly built poly is still returned.
            if (!mNamespace.addType(nameId, poly, mFileInfo)) {
                Namespace.TypeContext typeCtx = mNamespace.getTypeContext(nameId);
                mContext.addError(mFileInfo, "Redefinition of '" +
                        nameId.toString() + "'. Previous definition at " + typeCtx.getFileLine() + ".");
            }
            // The placeholder is dropped whether or not registration succeeded, so later lookups
            // go through mNamespace.find.
            mNamespace.removeTemporaryType(nameId);
            return poly;
        } else {
            throw new CompilerException("Cannot parse unsupported type declaration '" + ctx.getText() + "'.");
        }
    }

    @Override
    public Type visitTypedef(IrParser.TypedefContext ctx) {
        // Only the polyType alternative of a type definition is handled; any other shape throws.
        if (ctx.polyType() != null)
            return visitPolyType(ctx.polyType());
        else
            throw new CompilerException("Cannot parse unsupported type definition '" + ctx.getText() + "'.");
    }

    @Override
    public Type visitPolyType(IrParser.PolyTypeContext ctx) {
        if (ctx.type() != null) {
            // A single alternative is returned unwrapped, so "Number" stays a plain type; two or
            // more become an unnamed PolyType with id UNKNOWN, keeping their order.
            if (ctx.type().size() == 1) {
                return visitType(ctx.type(0));
            } else {
                List<Type> types = new ArrayList<Type>();
                for (IrParser.TypeContext type : ctx.type()) {
                    types.add(visitType(type));
                }
                return new PolyType(NamespaceId.UNKNOWN, types);

            }
        } else {
            throw new CompilerException("Cannot parse unsupported type definition '" + ctx.getText() + "'.");
        }
    }

    @Override
    public Type visitType(IrParser.TypeContext ctx) {
        // Tries each alternative in a fixed order and delegates to the first one present; if none
        // is present it throws.
        if (ctx.concreteType() != null)
            return visitConcreteType(ctx.concreteType());
        if (ctx.dictionaryType() != null)
            return visitDictionaryType(ctx.dictionaryType());
        if (ctx.arrayType() != null)
            return visitArrayType(ctx.arrayType());
        if (ctx.interfaceType() != null)
            return visitInterfaceType(ctx.interfaceType());
        if (ctx.callbackType() != null)
            return visitCallbackType(ctx.callbackType());
        if (ctx.nullType() != null)
            return visitNullType(ctx.nullType());
        if (ctx.voidType() != null)
            return visitVoidType(ctx.voidType());
        if (ctx.tupleType() != null)
            return visitTupleType(ctx.tupleType());
        throw new CompilerException("Cannot parse unsupported type '" + ctx.getText() + "'.");
    }

    @Override
    public Type visitConcreteType(IrParser.ConcreteTypeContext ctx) {
        if (ctx.moduleId() != null) {
            String moduleId = ctx.moduleId().getText();
            NamespaceId result;

            // A self-prefixed name is looked up only within the class scope, and the prefix is
            // then removed so later parsing and messages use the bare name.
            if (moduleId.startsWith(SELF_PREFIX)) {
                result = mUsingManager.findInClass(mRoot, moduleId, false);
                moduleId = moduleId.substring(SELF_PREFIX.length());
            } else {
                result = mUsingManager.find(mRoot, moduleId, mFileInfo);
            }

            if (result == NamespaceId.UNKNOWN) {
                // The symbol could not be resolved while walking the parse tree. It may exist
                // as a symbol in our excluded api.
                result = mUsingManager.foundExcluded();
                if (result != NamespaceId.UNKNOWN) {
                    return new ExcludedType(result);
                }
            }

            // The parsed id is given a leading "$", as in "$.Toybox.Lang.Array", before the barrel
            // dependency check. Types from barrel dependencies and names in cast expressions are
            // not reported.
            if (result == NamespaceId.UNKNOWN) {
                NamespaceId id = NamespaceId.parse(moduleId);
                if (!id.toString().startsWith("$"))
                    id = NamespaceId.parse("$", id.toString());
                if (!mUsingManager.isBarrelDependency(id) && !mIsTypeCastExpr) {
                    mContext.addError(mFileInfo, "Cannot resolve type '" + moduleId + "'.");
                }
            }

            // Lookup order is: a fully defined type, then an existing temporary placeholder, then
            // a new placeholder chosen by the module kind.
            Type type = mNamespace.find(result);
            if (type != null) {
                return type;
            }

            Type tempType = mNamespace.getTemporaryType(result);
            if (tempType != null) {
                return tempType;
            }

            NamespaceBuilder.ModuleType moduleType = mUsingManager.getModuleType(result);

            // Registering the new EnumType or PolyType as temporary makes every later reference to
            // the same id return this same object until visitTypedecl replaces it.
            if (moduleType == NamespaceBuilder.ModuleType.ENUM) {
                EnumType enumType = new EnumType();
                enumType.setId(result);
                mNamespace.addTemporaryType(result, enumType);
                return enumType;
            } else if (moduleType == NamespaceBuilder.ModuleType.TYPE) {
                PolyType poly = new PolyType(result);
                mNamespace.addTemporaryType(result, poly);
                return poly;
            }

            // Unresolved types in a type cast expression fall back to Any.
            if ((result == NamespaceId.UNKNOWN) && (mIsTypeCastExpr)) {
                return new Any();
            } else {
                return new ObjectInstance(result);
            }
        } else {
            throw new CompilerException("Cannot parse unsupported concrete type '" +
                                        ctx.getText() + "'.");
        }
    }

    @Override
    public Type visitDictionaryType(IrParser.DictionaryTypeContext ctx) {
        // Builds a dictionary type whose keys are literal values, each mapped to its declared
        // type, in source order.
        if (ctx.dictionaryKeyTypePair() != null) {
            LinkedHashMap<PrimitiveValue, Type> argMap = new LinkedHashMap<PrimitiveValue, Type>();
            for (IrParser.DictionaryKeyTypePairContext pair : ctx.dictionaryKeyTypePair()) {
                PrimitiveValue key = null;
                IrParser.ValueContext valueCtx = pair.value();
                if (valueCtx.string() != null) {
                    String keyString = valueCtx.string().getText();
                    // Diagnostics run on the raw token, quotes included; the size limit gives an
                    // error and an embedded null character gives a warning, and neither stops the
                    // key from being built.
                    Stringdef.StringDiagnostics diagnostics = Stringdef.generateStringDiagnostics(keyString);
                    if (diagnostics.exceedsSizeLimit()) {
                        mContext.addError(mFileInfo, Stringdef.STRING_SIZE_ERROR);
                    }

                    if (diagnostics.truncatedByNullTerminator()) {
                        mContext.addWarning(mFileInfo, "String truncated by null character.");
                    }

                    // Strips the surrounding quote characters, so the token "name" with quotes
                    // becomes the key name.
                    keyString = keyString.substring(1, keyString.length() - 1);
                    key = new StringValue(keyString);
                } else if (valueCtx.character() != null) {
                    String keyChar = valueCtx.character().getText();
                    // The quotes around the character literal are stripped before
                    // Utils.extractCharFromString converts the remaining text to a character.
                    key = new CharacterValue(Utils.extractCharFromString(keyChar.substring(1, keyChar.length() - 1)));
                } else if (valueCtx.symbol() != null) {
                    key = new SymbolValue(valueCtx.symbol().keywordName().getText(), true);
                } else if (valueCtx.number() != null) {
                    try {
                        // A malformed number is reported and replaced by key 0, so parsing of the
                        // remaining pairs continues.
                        key = Utils.parseNumberValue(valueCtx.number());
                    } catch (NumberFormatException ex) {
                        mContext.addError(mFileInfo, ex.getMessage());
                        key = new NumberValue(0);
                    }
                } else if (valueCtx.bool() != null) {
                    // Boolean.parseBoolean yields true only for the text "true", ignoring case;
                    // anything else becomes false.
                    key = new BooleanValue(Boolean.parseBoolean(valueCtx.getText()));
                } else {
                    throw new CompilerException("Cannot parse unsupported dictionary key type '" +
                                                ctx.getText() + "'.");
                }

                // Each key requires its own typedef, resolved through the same path as any other
                // type definition.
                Type type = visitTypedef(pair.typedef());
                argMap.put(key, type);
            }
            return new DictionaryType(argMap);
        } else {
            throw new CompilerException("Cannot parse unsupported dictionary type '" +
                                        ctx.getText() + "'.");
        }
    }

    @Override
    public Type visitArrayType(IrParser.ArrayTypeContext ctx) {
        // Handles parameterized containers such as Array, Dictionary and WeakReference; the
        // container name is resolved first, then its type parameters are applied.
        if (ctx.moduleId() != null) {
            String moduleId = ctx.moduleId().getText();
            NamespaceId id = mUsingManager.find(mRoot, moduleId, mFileInfo);
            // If resolution fails, the parsed name is still used below, so the container is
            // matched by its written name after the "$" prefix is added.
            if (id == NamespaceId.UNKNOWN) {
                id = NamespaceId.parse(moduleId);
                if (!id.toString().startsWith("$"))
                    id = NamespaceId.parse("$", id.toString());
                if (!mUsingManager.isBarrelDependency(id))
                    mContext.addError(mFileInfo, "Cannot resolve type '" + moduleId + "'.");
            }
            // keyType is the first type parameter; for Array and WeakReference it is the element
            // type or the referenced type.
            Type keyType = new Any();
            if (ctx.keyType != null) {
                keyType = visitPolyType(ctx.keyType);
                Type valueType = null;
                if (ctx.valueType != null) {
                    valueType = visitPolyType(ctx.valueType);
                }
                // The container is picked by comparing the full id string, so only ids that
                // resolve exactly to these Toybox.Lang names get special handling.
                if (id.toString().equals("$.Toybox.Lang.Array")) {
                    if (valueType != null)
                        mContext.addError(mFileInfo, id.toString() +
                                " does not support value type");
                    // Array takes one parameter; a second parameter is reported, ignored, and a
                    // single-type collection is still returned.
                    return new CollectionType(keyType);
                } else if (id.toString().equals("$.Toybox.Lang.Dictionary")) {
                    // Dictionary with only a key type gets Any as its value type.
                    if (valueType == null)
                        valueType = new Any();
                    return new CollectionType(keyType, valueType);
                } else if (id.toString().equals("$.Toybox.Lang.WeakReference")) {
                    if (valueType != null)
                        mContext.addError(mFileInfo, id.toString() +
                                " does not support value type");
                    return new WeakReferenceType(NamespaceId.WEAKREFERENCE, keyType);
                } else {
                    // Any other container with type parameters is reported, but a CollectionType
                    // of the first parameter is still returned so checking can continue.
                    mContext.addError(mFileInfo, "Container key / value types can only be "
                            + "applied to $.Toybox.Lang.Array or $.Toybox.Lang.Dictionary types.");
                    return new CollectionType(keyType);
                }
            } else {
                // A container without at least one type parameter is not handled here and throws.
                throw new CompilerException("Cannot parse unsupported collection key type '" +
                                            ctx.getText() + "'.");
            }
        } else {
            throw new CompilerException("Cannot parse unsupported collection type '" +
                                        ctx.getText() + "'.");
        }
    }

    /**
     * Builds a structural interface from entries that are either named members or function
     * signatures; each member gets an id derived from its source position.
     */
    @Override
    public Type visitInterfaceType(IrParser.InterfaceTypeContext ctx) {
        InterfaceType result = new InterfaceType();
        String file = mFileInfo.getFile();

        for (IrParser.InterfaceEntryContext entry : ctx.interfaceEntry()) {
            Type initialType = null;
            String symbolName = null;

            IrParser.NameContext name = entry.name();
            if (name != null) {
                // A member without a typedef is typed Any.
                initialType = new Any();
                if (entry.typedef() != null) {
                    initialType = visitTypedef(entry.typedef());
                }

                symbolName = name.getText();
                Variabledef value = new Variabledef(null, false, initialType);
                value.setInterfaceName(symbolName);
                result.addValuedef(symbolName, value);
                Token token = name.start;
                String fileHash = Integer.toString(file.hashCode());
                NamespaceId id = NamespaceId.parse(fileHash,
                                                   Integer.toString(token.getLine()),
                                                   Integer.toString(token.getCharPositionInLine()),
                                                   symbolName);
                value.setId(id);
            } else {
                IrParser.FunctionSignatureContext funcCtx = entry.functionSignature();

                if (funcCtx == null) {
                    throw new CompilerException("Cannot parse unsupported interface '" +
                            ctx.getText() + "'.");
                }

                // Arguments are parsed before the function name is checked, so a bad argument list
                // throws even when the name is also missing.
                List<NameTypePair> args = parseNameTypePairs(funcCtx.nameTypePair(), ctx.getText());

                // A signature without a return typedef returns Any.
                Type returnType = new Any();
                if (funcCtx.typedef() != null) {
                    returnType = visitTypedef(funcCtx.typedef());
                }

                if (funcCtx.functionName == null) {
                    throw new CompilerException("Cannot parse unsupported interface function '" +
                                                ctx.getText() + "'.");
                }

                symbolName = funcCtx.functionName.getText();
                Functiondef value = new Functiondef(args, returnType, true);
                value.setFunctionInfo(false, symbolName);
                result.addValuedef(symbolName, value);
                // The start token of functionName gives the declaration position.
                Token token = funcCtx.functionName.start;
                String fileHash = Integer.toString(file.hashCode());
                NamespaceId id = NamespaceId.parse(fileHash,
                                                   Integer.toString(token.getLine()),
                                                   Integer.toString(token.getCharPositionInLine()),
                                                   symbolName);
                value.setId(id);
            }

            // In API builds every interface member name is also recorded as an API symbol in the
            // namespace.
            if ((symbolName != null) && (mBuildType.isApiBuild())) {
                mNamespace.addApiSymbol(symbolName);
            }
        }

        return result;
    }

    /**
     * A callback type is built from the named argument list and an optional return type, which
     * defaults to Any.
     */
    @Override
    public Type visitCallbackType(IrParser.CallbackTypeContext ctx) {
        CallbackType result = null;

        List<NameTypePair> args = parseNameTypePairs(ctx.nameTypePair(), ctx.getText());

        Type returnType = new Any();
        if (ctx.typedef() != null) {
            returnType = visitTypedef(ctx.typedef());
        }
        result = new CallbackType(args, returnType);

        return result;
    }

    @Override
    public Type visitNullType(IrParser.NullTypeContext ctx) {
        return new NullType();
    }

    @Override
    public Type visitVoidType(IrParser.VoidTypeContext ctx) {
        return new VoidType();
    }

    @Override
    public Type visitTupleType(IrParser.TupleTypeContext ctx) {
        // Each tuple element is a full poly type, so an element can itself be a union; element
        // order is preserved in the TupleType.
        if (ctx.polyType() != null) {
            List<Type> types = new ArrayList<Type>();
            for (IrParser.PolyTypeContext type : ctx.polyType()) {
                types.add(visitPolyType(type));
            }
            return new TupleType(types);
        } else {
            throw new CompilerException("Cannot parse unsupported tuple type '" +
                                        ctx.getText() + "'.");
        }
    }
}
