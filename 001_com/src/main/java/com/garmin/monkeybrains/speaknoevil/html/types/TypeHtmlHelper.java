/*
 * Renders a type model as HTML text for documentation pages. The public htmlify dispatches on the
 * concrete type class, and the private overloads recurse through nested types. Named references
 * are resolved against the reference's import list through the shared Context: modules the context
 * finds are rendered by the HtmlHelper, and known API types are written as partially qualified
 * names. Array, dictionary and callback types are prefixed with the helper's rendering of fixed
 * Lang module ids. Unresolved names are reported and printed as written, and an unhandled type
 * class throws.
 */
package com.garmin.monkeybrains.speaknoevil.html.types;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.SpeakNoEvilException;
import com.garmin.monkeybrains.speaknoevil.html.HtmlHelper;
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

import java.util.List;

public class TypeHtmlHelper {

	private static ModuleId ARRAY_TYPE = ModuleId.parse("$.Toybox.Lang.Array");
	private static ModuleId DICTIONARY_TYPE = ModuleId.parse("$.Toybox.Lang.Dictionary");
	private static ModuleId METHOD_TYPE = ModuleId.parse("$.Toybox.Lang.Method");
	
	private HtmlHelper mHelper;
	private Context mContext;

	public TypeHtmlHelper(Context context, HtmlHelper helper) {
		mHelper = helper;
		mContext = context;
	}
	
	/**
	 * The first matching check wins, so a type that is an instance of several of these classes
	 * gets the earlier rendering. AnyType renders as an empty string, which is why callers that
	 * would write " as " skip it.
	 */
	public String htmlify(MonkeyType type) {
		if (type instanceof PolyType)
			return htmlify((PolyType)type);
		
		if (type instanceof TypeReference)
			return htmlify((TypeReference)type);
		
		if (type instanceof InterfaceType)
			return htmlify((InterfaceType)type);
		
		if (type instanceof CallbackType)
			return htmlify((CallbackType)type);
		
		if (type instanceof DictionaryType)
			return htmlify((DictionaryType)type);
		
		if (type instanceof CollectionType)
			return htmlify((CollectionType)type);
		
		if (type instanceof TupleType)
			return htmlify((TupleType)type);
		
		if (type instanceof AnyType)
			return "";
		
		if (type instanceof NullType)
			return "<b>Null</b>";
		
		if (type instanceof VoidType)
			return "<b>Void</b>";
				
		throw new SpeakNoEvilException();
	}

	/**
	 * Resolution tries qualified matches first, then each import prefixed to the whole name; the
	 * first candidate found wins, so import order decides between duplicates.
	 */
	private String htmlify(TypeReference type) {
		List<ModuleId> imports = type.getImportList();
		String name = type.getName();
		
		// Check for a qualified name first
		if (name.contains(".")) {			
			// With name "X.Y" and an import whose short name is X, segment 0 matches and the loop
			// below builds that import plus Y as the candidate id.
			List<String> modules = ModuleId.parse(name).decompose();
			
			for (int i = 0 ; i < modules.size() ; i++) {
				String module = modules.get(i);
				
				for (ModuleId imported : imports) {
					if (imported.getShortName().contentEquals(module)) {
						ModuleId toTry = imported;

						for (int j = i + 1 ; j < modules.size() ; j++) {                              
							toTry = ModuleId.get(toTry, modules.get(j));
						}
					
						// A module found in the context is preferred over an API type, because it
						// has its own page the helper can link to.
						if (mContext.find(toTry) != null)
							return mHelper.htmlify(toTry);
						
						if (mContext.isApiType(toTry))
							return toTry.getPartiallyQualifiedModuleName();
					}
				}
			}
		}
		
		// Here the whole name, dotted or not, is appended to each import in turn.
		for (ModuleId module : imports) {
			ModuleId toTry = ModuleId.get(module, name);
			
			if (mContext.find(toTry) != null)
				return mHelper.htmlify(toTry);
			
			if (mContext.isApiType(toTry))
				return toTry.getPartiallyQualifiedModuleName();
		}
		
		// The raw name is still returned so the surrounding signature keeps rendering after the
		// error is reported.
		mContext.reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_TYPE, name);		
		return name;
	}

	/**
	 * Each member goes on its own line inside "interface { ... }", with functions rendered as name
	 * plus parameter list.
	 */
	private String htmlify(InterfaceType intertype) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("interface {<br/>");
		for (InterfaceType.Var var : intertype.getVars()) {
			String name = var.getName();
			MonkeyType type = var.getType();
			builder.append("var ");
			builder.append(name);
			// An AnyType member is written without " as ", since its rendering would be empty.
			if (!(type instanceof AnyType)) {
				builder.append(" as ");
				builder.append(htmlify(type));
			}
			builder.append(";<br/>");
		}
		for (InterfaceType.Function func : intertype.getFunctions()) {
			builder.append("function ");
			builder.append(func.getName());
			builder.append(htmlify(func));
			builder.append(";<br/>");
		}
		builder.append("}");
		
		return builder.toString();
	}

	private String htmlify(CallbackType type) {
		StringBuilder builder = new StringBuilder();
		builder.append(mHelper.htmlify(METHOD_TYPE));
		// The cast selects the Functionesque overload; without it, overload resolution would pick
		// this CallbackType method again and recurse without end.
		builder.append(htmlify((Functionesque)type));
		return builder.toString();
	}

	private String htmlify(CollectionType type) {
		StringBuilder result = new StringBuilder();
		
		switch (type.getCollectionType()) {
		case Array:
			result.append(mHelper.htmlify(ARRAY_TYPE));
			// Angle brackets are escaped because the result is embedded in HTML.
			result.append("&lt;");
			result.append(htmlify(type.getValueType()));
			result.append("&gt;");
			break;
		case Dictionary:
			result.append(mHelper.htmlify(DICTIONARY_TYPE));
			result.append("&lt;");
			result.append(htmlify(type.getKeyType()));
			result.append(", ");
			result.append(htmlify(type.getValueType()));
			result.append("&gt;");
			break;
		default:
			// Collection kinds other than Array and Dictionary are not supported and throw.
			throw new SpeakNoEvilException();
		}
		
		return result.toString();
	}

	/**
	 * Renders as "{ a as A, b as B }"; with no entries the result is "{  }".
	 */
	private String htmlify(DictionaryType type) {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		result.append("{ ");
		for (DictionaryType.Entry entry : type.getEntries()) {
			if (first)
				first = false;
			else
				result.append(", "); 
			result.append(entry.getName());
			result.append(" as ");
			result.append(htmlify(entry.getType()));
		}
		result.append(" }");
		
		return result.toString();
	}

	/**
	 * Tuples render as "[ A, B ]"; the first flag suppresses the separator before the first
	 * element.
	 */
	private String htmlify(TupleType tuple) {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		result.append("[ ");
		for (MonkeyType type : tuple.getTypes()) {
			if (first)
				first = false;
			else
				result.append(", ");
			result.append(htmlify(type));
		}
		result.append(" ]");

		return result.toString();
	}
	
	/**
	 * Renders as "(x, y as Y) as R", dropping " as " wherever the type is AnyType.
	 */
	private String htmlify(Functionesque func) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		MonkeyType returnType = func.getReturnType();

		builder.append('(');
		for (Functionesque.Parameter param : func.getParameters()) {
			if (first)
				first = false;
			else
				builder.append(", ");
			String name = param.getName();
			MonkeyType type = param.getType();
			builder.append(name);
			if (!(type instanceof AnyType)) {
				builder.append(" as ");
				builder.append(htmlify(type));
			}
		}
		builder.append(')');
		if (!(returnType instanceof AnyType)) {
			builder.append(" as ");
			builder.append(htmlify(returnType));
		}

		return builder.toString();
	}

	/**
	 * Alternatives are joined with " or ", giving "A or B"; an empty list renders as an empty
	 * string.
	 */
	private String htmlify(PolyType type) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		
		for (MonkeyType t : type.getTypes()) {
			if (first)
				first = false;
			else
				result.append(" or ");
			result.append(htmlify(t));
		}

		return result.toString();
	}

}
