/*
 * Renders type-annotation subtrees of the ANTLR parse tree back into normalized source text, such
 * as " as Number or Null", while collecting tokens that later passes must resolve. visitTypedecl
 * is the usual entry point. It descends through visitPolyType and visitMonkeyType into the
 * collection, dictionary, interface, method and tuple visitors, which recurse back into
 * visitPolyType or visitTypedecl for nested types. Identifier tokens go to one list: type path
 * segments, function and parameter names, and interface variable names. Symbol-constant dictionary
 * keys go to the other list. Both lists only grow across calls and are read through the getters,
 * and a subtree shape the visitor does not handle raises CompilerException.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.CompilerException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;

public class TypeVisitor extends MonkeyC2020BaseVisitor<String> {
    /**
     * Start tokens of identifiers met while rendering, in visit order, including the global-marker
     * token of a module path when present.
     */
    private final List<Token> mSymbolTokens = new ArrayList<>();
    /**
     * Start tokens of symbol-constant keys seen in dictionary types, kept apart from
     * mSymbolTokens.
     */
    private final List<Token> mSymbolConstantTokens = new ArrayList<>();

    /**
     * Returns the list itself rather than a snapshot, so it holds entries from every earlier
     * visit.
     */
    public List<Token> getSymbolTokens() {
        return mSymbolTokens;
    }

    public List<Token> getSymbolConstantTokens() {
        return mSymbolConstantTokens;
    }

    @Override
    public String visitTypedecl(MonkeyC2020Parser.TypedeclContext ctx) {
        // The leading space lets callers append the result straight after a name, giving for
        // example "x as Number".
        StringBuilder builder = new StringBuilder(" as ");
        builder.append(visitPolyType(ctx.polyType()));
        return builder.toString();
    }

    @Override
    public String visitPolyType(MonkeyC2020Parser.PolyTypeContext ctx) {
        StringBuilder builder = new StringBuilder();
        // A leading Null can carry alternatives: Null followed by a suffix of String renders as
        // "Null or String".
        if (ctx.NULLTYPE() != null) {
            builder.append("Null");
            if (ctx.typedeclSuffix() != null) {
                builder.append(visitTypedeclSuffix(ctx.typedeclSuffix()));
            }
        } else if (ctx.monkeyType() != null) {
            builder.append(visitMonkeyType(ctx.monkeyType()));
            // The QUESTION check comes first, so a trailing ? renders "Number or Null" and a
            // suffix on the same context is not rendered.
            if (ctx.QUESTION() != null) {
                builder.append(" or Null");
            } else if (ctx.typedeclSuffix() != null) {
                builder.append(visitTypedeclSuffix(ctx.typedeclSuffix()));
            }
        } else {
            throw new CompilerException("Cannot parse unsupported typedecl type '" + ctx.getText() + "'.");
        }
        return builder.toString();
    }

    @Override
    public String visitTypedeclSuffix(MonkeyC2020Parser.TypedeclSuffixContext ctx) {
        StringBuilder builder = new StringBuilder();
        // Walks the right-nested suffix chain iteratively, and each link adds " or " plus its
        // type, so a chain of String then Null yields " or String or Null".
        for (; ctx != null; ctx = ctx.typedeclSuffix()) {
            builder.append(" or ");
            if (ctx.NULLTYPE() != null) {
                builder.append("Null");
            } else if (ctx.monkeyType() != null) {
                builder.append(visitMonkeyType(ctx.monkeyType()));
            } else {
                throw new CompilerException("Cannot parse unsupported typedecl suffix type '" + ctx.getText() + "'.");
            }
        }
        return builder.toString();
    }

    @Override
    public String visitMonkeyType(MonkeyC2020Parser.MonkeyTypeContext ctx) {
        // Only concrete types written as a module path are accepted; the path text is returned
        // verbatim after its tokens are recorded.
        if (ctx.concreteType() != null) {
            MonkeyC2020Parser.ConcreteTypeContext concreteCtx = ctx.concreteType();
            if (concreteCtx.moduleId() != null) {
                return resolveModuleId(concreteCtx.moduleId());
            } else {
                throw new CompilerException("Cannot parse unsupported concrete type '" + ctx.getText() + "'.");
            }
        } else if (ctx.collectionType() != null) {
            return visitCollectionType(ctx.collectionType());
        } else if (ctx.dictionaryType() != null) {
            return visitDictionaryType(ctx.dictionaryType());
        } else if (ctx.interfaceType() != null) {
            return visitInterfaceType(ctx.interfaceType());
        } else if (ctx.methodType() != null) {
            return visitMethodType(ctx.methodType());
        } else if (ctx.tupleType() != null) {
            return visitTupleType(ctx.tupleType());
        } else {
            throw new CompilerException("Cannot parse unsupported monkey type '" + ctx.getText() + "'.");
        }
    }

    @Override
    public String visitCollectionType(MonkeyC2020Parser.CollectionTypeContext ctx) {
        StringBuilder builder = new StringBuilder();

        builder.append(resolveModuleId(ctx.moduleId()));
        builder.append("<");
        // keyType holds the sole parameter when only one is given, so Array with Number gives
        // "Array<Number>"; a second parameter adds ", " and its type before the closing bracket.
        if (ctx.keyType != null) {
            builder.append(visitPolyType(ctx.keyType));
            if (ctx.valueType != null) {
                builder.append(", ");
                builder.append(visitPolyType(ctx.valueType));
            }
            builder.append(">");
        } else {
            throw new CompilerException("Cannot parse unsupported collection type '" + ctx.getText() + "'.");
        }

        return builder.toString();
    }

    @Override
    public String visitDictionaryType(MonkeyC2020Parser.DictionaryTypeContext ctx) {
        StringBuilder builder = new StringBuilder();

        builder.append("{");
        boolean first = true;
        // Keys are emitted with their exact source text followed by their typedecl,
        // comma-separated inside braces, so a key k typed Number becomes "{k as Number}".
        if (ctx.dictionaryKeyTypePair() != null) {
            for (MonkeyC2020Parser.DictionaryKeyTypePairContext keyTypePair : ctx.dictionaryKeyTypePair()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(keyTypePair.keyType.getText());
                builder.append(visitTypedecl(keyTypePair.typedecl()));

                // add usage for resolving symbol constants
                MonkeyC2020Parser.DictionaryKeyTypeContext key = keyTypePair.keyType;
                // Only symbol-constant keys are recorded, using the start token of their id; other
                // kinds of key are copied as text only.
                if (key.symbolConstant() != null) {
                    mSymbolConstantTokens.add(key.symbolConstant().symbolConstantId().start);
                }
            }
            builder.append("}");
        } else {
            throw new CompilerException("Cannot parse unsupported dictionary type '" + ctx.getText() + "'.");
        }

        return builder.toString();
    }

    @Override
    public String visitFunctionSignature(MonkeyC2020Parser.FunctionSignatureContext ctx) {
        StringBuilder builder = new StringBuilder();

        builder.append("function ");

        // The function name and each parameter name are recorded as symbol tokens, and a signature
        // without a name is rejected; output looks like "function f(a as Number, b) as Void".
        if (ctx.id != null) {
            mSymbolTokens.add(ctx.id.start);
            builder.append(ctx.id.getText());
        } else {
            throw new CompilerException("Cannot parse unsupported function signature entry '" + ctx.getText() + "'.");
        }

        builder.append("(");
        if (ctx.paramDecl() != null) {
            boolean first = true;
            for (MonkeyC2020Parser.ParamDeclPairContext pair : ctx.paramDecl().paramDeclPair()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                if (pair.arg != null) {
                    mSymbolTokens.add(pair.arg.start);
                    builder.append(pair.arg.getText());
                    // An untyped parameter is emitted as its bare name.
                    if (pair.argType != null) {
                        builder.append(visitTypedecl(pair.argType));
                    }
                } else {
                    throw new CompilerException("Cannot parse unsupported interface entry '" + ctx.getText() + "'.");
                }
            }
        }
        builder.append(")");

        // Without a return declaration nothing follows the closing parenthesis.
        if (ctx.returndecl() != null) {
            builder.append(visitReturndecl(ctx.returndecl()));
        }

        return builder.toString();
    }

    @Override
    public String visitInterfaceEntry(MonkeyC2020Parser.InterfaceEntryContext ctx) {
        StringBuilder builder = new StringBuilder();
        if (ctx.functionSignature() != null) {
            builder.append(visitFunctionSignature(ctx.functionSignature()));
        } else if (ctx.VAR() != null) {
            builder.append("var ");

            if (ctx.name != null) {
                mSymbolTokens.add(ctx.name.start);
                builder.append(ctx.name.getText());

                if (ctx.typedecl() != null) {
                    builder.append(visitTypedecl(ctx.typedecl()));
                }
            } else {
                throw new CompilerException("Cannot parse unsupported variable entry '" + ctx.getText() + "'.");
            }
        } else {
            throw new CompilerException("Cannot parse unsupported interface entry '" + ctx.getText() + "'.");
        }
        // Each entry ends with a semicolon and entries are joined with no separator, so two
        // entries give "interface {function f() as Void;var x as Number;}".
        builder.append(";");
        return builder.toString();
    }

    @Override
    public String visitInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx) {
        StringBuilder builder = new StringBuilder();

        builder.append("interface {");
        // An interface with no entries renders as "interface {}".
        if (ctx.interfaceEntry() != null) {
            for (MonkeyC2020Parser.InterfaceEntryContext entryCtx : ctx.interfaceEntry()) {
                builder.append(visitInterfaceEntry(entryCtx));
            }
        }
        builder.append("}");

        return builder.toString();
    }

    @Override
    public String visitMethodType(MonkeyC2020Parser.MethodTypeContext ctx) {
        StringBuilder builder = new StringBuilder();

        // The whole callback type is wrapped in an outer pair of parentheses that is closed after
        // the return type, for example "(callback(a as Number) as Void)".
        builder.append("(callback(");
        if (ctx.paramDecl() != null) {
            boolean first = true;
            for (MonkeyC2020Parser.ParamDeclPairContext pair : ctx.paramDecl().paramDeclPair()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                mSymbolTokens.add(pair.arg.start);
                builder.append(pair.arg.getText());
                if (pair.argType != null) {
                    builder.append(visitTypedecl(pair.argType));
                }
            }
        }
        builder.append(")");

        if (ctx.returndecl() != null) {
            builder.append(visitReturndecl(ctx.returndecl()));
        }
        builder.append(")");

        return builder.toString();
    }

    @Override
    public String visitTupleType(MonkeyC2020Parser.TupleTypeContext ctx) {
        StringBuilder builder = new StringBuilder();

        builder.append("[");
        boolean first = true;
        // Elements are comma-separated inside brackets, so Number and String give "[Number,
        // String]".
        if (ctx.polyType() != null) {
            for (MonkeyC2020Parser.PolyTypeContext type : ctx.polyType()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(visitPolyType(type));
            }
            builder.append("]");
        } else {
            throw new CompilerException("Cannot parse unsupported tuple type '" + ctx.getText() + "'.");
        }

        return builder.toString();
    }

    @Override
    public String visitReturndecl(MonkeyC2020Parser.ReturndeclContext ctx) {
        // VOID is spelled out here; any other return declaration is rendered by visitTypedecl.
        if (ctx.VOID() != null) {
            return " as Void";
        } else {
            return visitTypedecl(ctx.typedecl());
        }
    }

    /**
     * Records the tokens a later pass needs to look up the path and returns the path's source text
     * unchanged.
     */
    private String resolveModuleId(MonkeyC2020Parser.ModuleIdContext ctx) {
        // The BLING token, when present, is recorded ahead of the path segments.
        if (ctx.BLING() != null) {
            // global
            mSymbolTokens.add(ctx.BLING().getSymbol());
        }

        for (MonkeyC2020Parser.SymbolReferenceContext symbol : ctx.symbolReference()) {
            mSymbolTokens.add(symbol.start);
        }

        return ctx.getText();
    }
}
