/*
 * Walks the parse tree of a MonkeyC type declaration and builds the matching MonkeyType model.
 * Each visit method checks which optional child the grammar produced and delegates down through
 * typedecl, polyType and monkeyType to the concrete, collection, dictionary, interface, method and
 * tuple builders. Absent parts fall back to AnyType. The only failure is a monkeyType with none of
 * its known alternatives.
 */
package com.garmin.monkeybrains.speaknoevil;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.speaknoevil.model.types.AnyType;
import com.garmin.monkeybrains.speaknoevil.model.types.CallbackType;
import com.garmin.monkeybrains.speaknoevil.model.types.CollectionType;
import com.garmin.monkeybrains.speaknoevil.model.types.DictionaryType;
import com.garmin.monkeybrains.speaknoevil.model.types.Functionesque;
import com.garmin.monkeybrains.speaknoevil.model.types.InterfaceType;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;
import com.garmin.monkeybrains.speaknoevil.model.types.NullType;
import com.garmin.monkeybrains.speaknoevil.model.types.PolyType;
import com.garmin.monkeybrains.speaknoevil.model.types.TupleType;
import com.garmin.monkeybrains.speaknoevil.model.types.TypeReference;
import com.garmin.monkeybrains.speaknoevil.model.types.VoidType;

import java.util.ArrayList;
import java.util.List;

public class TypeVisitor extends MonkeyC2020BaseVisitor<MonkeyType> {
	/**
	 * Passed by reference to each TypeReference this visitor creates.
	 */
	private List<ModuleId> mImports;

	public TypeVisitor(List<ModuleId> imports) {
		mImports = imports;
	}


	/**
	 * Fills a function-like type in place. Each parameter gets its declared type, or AnyType when
	 * untyped, and the return type is AnyType when there is no return declaration. pdc is
	 * dereferenced, so callers must pass a parameter context even when it lists no pairs.
	 */
	private void visitFunctionesque(
			Functionesque func,
			MonkeyC2020Parser.ParamDeclContext pdc,
			MonkeyC2020Parser.ReturndeclContext rdc) {
		List<Functionesque.Parameter> parameters = new ArrayList<Functionesque.Parameter>();
		MonkeyType returnType = new AnyType();

		for (MonkeyC2020Parser.ParamDeclPairContext pdpc : pdc.paramDeclPair()) {
			String name = pdpc.arg.getText();
			MonkeyType type = new AnyType();

			if (pdpc.typedecl() != null) {
				type = this.visitTypedecl(pdpc.typedecl());
			}
			parameters.add(new Functionesque.Parameter(name, type));
		}

		if (rdc != null) {
			returnType = this.visitReturndecl(rdc);
		}

		func.setParameters(parameters);
		func.setReturnType(returnType);
	}

	@Override
	public MonkeyType visitReturndecl(MonkeyC2020Parser.ReturndeclContext ctx) {
		MonkeyType returnType = new AnyType();
		if (ctx.VOID() != null) {
			returnType = new VoidType();
		} else {
			returnType = this.visitTypedecl(ctx.typedecl());
		}
		return returnType;
	}

	@Override
	public MonkeyType visitTypedecl(MonkeyC2020Parser.TypedeclContext ctx) {
		if (ctx.polyType() != null) {
			return this.visitPolyType(ctx.polyType());
		} else {
			return new AnyType();
		}
	}

	@Override
	public MonkeyType visitPolyType(MonkeyC2020Parser.PolyTypeContext ctx) {
		if (ctx.QUESTION() != null) {
			List<MonkeyType> types = new ArrayList<MonkeyType>();
			types.add(this.visitMonkeyType(ctx.monkeyType()));
			types.add(new NullType());
			return new PolyType(types);
		}

		if (ctx.typedeclSuffix() == null)
		{
			if (ctx.NULLTYPE() != null) {
				return new NullType();
			} else if (ctx.monkeyType() != null) {
				return this.visitMonkeyType(ctx.monkeyType());
			} else {
				return new AnyType();
			}
		}

		List<MonkeyType> types = new ArrayList<MonkeyType>();
		MonkeyC2020Parser.TypedeclSuffixContext sc;
		MonkeyType type;

		if (ctx.NULLTYPE() != null) {
			type = new NullType();
		} else {
			type = this.visitMonkeyType(ctx.monkeyType());
		}
		types.add(type);

		sc = ctx.typedeclSuffix();
		// A do-while fits here because this point is reached only when the first suffix is
		// non-null.
		do {
			if (sc.NULLTYPE() != null) {
				type = new NullType();
			} else {
				type = this.visitMonkeyType(sc.monkeyType());
			}
			types.add(type);
			sc = sc.typedeclSuffix();
		} while (sc != null);

		return new PolyType(types);
	}

	@Override
	public MonkeyType visitMonkeyType(MonkeyC2020Parser.MonkeyTypeContext ctx) {
		if (ctx.concreteType() != null) {
			return this.visitConcreteType(ctx.concreteType());
		} else if (ctx.collectionType() != null) {
			return this.visitCollectionType(ctx.collectionType());
		} else if (ctx.dictionaryType() != null) {
			return this.visitDictionaryType(ctx.dictionaryType());
		} else if (ctx.interfaceType() != null) {
			return this.visitInterfaceType(ctx.interfaceType());
		} else if (ctx.methodType() != null) {
			return this.visitMethodType(ctx.methodType());
		} else if (ctx.tupleType() != null) {
			return this.visitTupleType(ctx.tupleType());
		}

		// Reached only when none of the six alternatives checked above is present.
		throw new SpeakNoEvilException();
	}

	@Override
	public MonkeyType visitConcreteType(MonkeyC2020Parser.ConcreteTypeContext ctx) {
		// The module id is passed as its raw source text together with the import list.
		return new TypeReference(ctx.moduleId().getText(), this.mImports);
	}

	@Override
	public MonkeyType visitCollectionType(MonkeyC2020Parser.CollectionTypeContext ctx) {
		// With a value type, the key type is visited too and must be present. With only a key
		// type, a single-argument CollectionType is built, and with neither the result is AnyType.
		if (ctx.valueType != null) {
			return new CollectionType(
					this.visitPolyType(ctx.keyType),
					this.visitPolyType(ctx.valueType));
		} else if (ctx.keyType != null) {
			return new CollectionType(this.visitPolyType(ctx.keyType));
		} else {
			return new AnyType();
		}
	}

	@Override
	public MonkeyType visitDictionaryType(MonkeyC2020Parser.DictionaryTypeContext ctx) {
		DictionaryType result = new DictionaryType();

		for (MonkeyC2020Parser.DictionaryKeyTypePairContext ktc : ctx.dictionaryKeyTypePair()) {
			// Keys are stored by their source text. Each value goes through visitTypedecl, so a
			// value without a polyType becomes AnyType.
			result.addEntry(ktc.dictionaryKeyType().getText(), this.visitTypedecl(ktc.typedecl()));
		}

		return result;
	}

	@Override
	public MonkeyType visitTupleType(MonkeyC2020Parser.TupleTypeContext ctx) {
		List<MonkeyType> types = new ArrayList<MonkeyType>();

		for (MonkeyC2020Parser.PolyTypeContext polyType : ctx.polyType()) {
			types.add(this.visitPolyType(polyType));
		}

		return new TupleType(types);
	}

	@Override
	public MonkeyType visitInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx) {
		InterfaceType result = new InterfaceType();

		for (MonkeyC2020Parser.InterfaceEntryContext iec : ctx.interfaceEntry()) {
			// A function signature becomes a named Function filled by visitFunctionesque.
			// Otherwise an entry with a name becomes a variable, typed AnyType when undeclared.
			// Entries with neither are skipped.
			if (iec.functionSignature() != null) {
				MonkeyC2020Parser.FunctionSignatureContext fsc = iec.functionSignature();
				InterfaceType.Function func = new InterfaceType.Function(fsc.id.getText());
				this.visitFunctionesque(func, fsc.paramDecl(), fsc.returndecl());
				result.addFunction(func);
			} else if (iec.name != null) { // Vars
				MonkeyType type = new AnyType();
				String name = iec.name.getText();
				if (iec.typedecl() != null) {
					type = this.visitTypedecl(iec.typedecl());
				}

				result.addVar(name, type);
			}
		}

		return result;
	}

	@Override
	public MonkeyType visitMethodType(MonkeyC2020Parser.MethodTypeContext ctx) {
		// Created with a null argument, then given its parameters and return type by
		// visitFunctionesque.
		MonkeyType result = new CallbackType(null);
		this.visitFunctionesque((CallbackType)result, ctx.paramDecl(), ctx.returndecl());
		return result;
	}
}
