/*
 * Turns documentation text into HTML by wrapping references to modules and their members in anchor
 * tags. replaceLinks first rewrites braced "{Id text}" forms, then scans for bare qualified
 * identifiers. Both passes resolve through parseModuleId, which looks the id up in the Context and
 * builds a relative .html path from the decomposed module id. A reference that cannot be resolved
 * stays as plain text. An unknown member still links to its module page and reports an error.
 */
package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.html.parser.LinkHandler;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonkeyCLinkHandler implements LinkHandler {
	/**
	 * Matches a brace-delimited span with no closing brace inside it, e.g. "{Toybox.Lang.Number
	 * numbers}".
	 */
	private static Pattern sLinkPattern = Pattern.compile("\\{[^\\}]*\\}");
	/**
	 * Needs at least two segments joined by "::", "#" or ".". The lookbehind requires start of
	 * input or whitespace, so an identifier right after a quote or ">" is skipped.
	 */
	private static Pattern sMonkeyCPattern = Pattern.compile("(?<=^|\\s)[_a-zA-Z]\\w*((::|#|\\.)[_a-zA-Z]\\w*)+");
	private Context mContext;
	private String mRelative;
	
	public MonkeyCLinkHandler(Context context, String relativePath) {
		mContext=context;
		mRelative=relativePath;
	}
	
    /**
     * A one-element list holding the global symbol name is first renamed "index" by the
     * last-segment check, so the root check below no longer matches it.
     */
    public static List<String> getDecomposedPath(ModuleId aModuleId)
    {
        String globalName = ModuleId.Root.GLOBAL.getSymbolName();
        String toyboxName = ModuleId.Root.TOYBOX.getSymbolName();
        List<String> decomposed = aModuleId.decompose();
        
        String fileName = decomposed.get(decomposed.size() - 1);
        if (   fileName.equals(globalName)
            || fileName.equals(toyboxName)
           )
        {
            decomposed.set(decomposed.size() - 1, "index");
        }
        
        String rootName = decomposed.get(0);
        if (rootName.equals(globalName))
        {
            decomposed.set(0, "Global");
        }
        return decomposed;
    }
    
    
    /**
     * Produces mRelative plus "/segment" for each path part plus ".html", e.g. relative ".." and
     * path [Global, Foo] gives "../Global/Foo.html".
     */
    private StringBuilder buildLinkToModule(ModuleEntry entry) {
    	StringBuilder stb=new StringBuilder();
    	stb.append(mRelative);
        List<String> path = getDecomposedPath(entry.getModuleId());
        for (String p : path) {
            stb.append('/').append(p);
        }
        stb.append(".html");
        return stb;
    }
    
	public String linkTo(ModuleEntry entry) {
		// Enum groups and other non-module entries link to an anchor on their parent module's
		// page, using the entry id as the fragment.
		if (entry instanceof Module && !(entry instanceof EnumGroup)) {
			return buildLinkToModule(entry).toString();
		} else {
			ModuleEntry module=mContext.find(entry.getParent());
			StringBuilder stb=buildLinkToModule(module);
			stb.append('#').append(entry.getId());
			return stb.toString();
		}
	}
	
	private String parseModuleId(String identifier) {
		String member=null;
		try {
			int hashIndex=identifier.indexOf('#');
			// Testing greater than zero means a leading '#' is not taken as the member separator,
			// so the whole string goes to ModuleId.parse.
			if (hashIndex>0) {
				member=identifier.substring(hashIndex+1);
				identifier=identifier.substring(0,hashIndex);
			}
			ModuleId moduleId=ModuleId.parse(identifier);
			ModuleEntry module=mContext.find(moduleId);
			if (module==null) {
				// module not found
				return null;
			} else {
				StringBuilder result=buildLinkToModule(module);
				// The member is looked up only when the resolved entry is a Module; otherwise it
				// is dropped and the link points at the entry's page.
				if (member!=null&&module instanceof Module) {
					ModuleEntry item=((Module)module).find(member);
					if (item!=null) {
						result.append('#').append(item.getId());
					} else {
						// symbol not found
						mContext.getErrorHandler().reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_SYMBOL, member, moduleId.toString());
					}
				}
				return result.toString();
			}
		} catch (Exception e) {
			// identifier parse error
			return null;
		}
	}
	
	private String replaceObjectReferences(String input) {
		int startIndex=0;
		Matcher matcher=sMonkeyCPattern.matcher(input);
		StringBuilder result=new StringBuilder();
		while (matcher.find()) {
			// Copies the unmatched text between the previous match and this one unchanged.
			result.append(input.substring(startIndex, matcher.start()));
			String body=input.substring(matcher.start(), matcher.end());
			String link=parseModuleId(body);
			if (link==null) {
				result.append(body);
			} else {
				result.append("<a href=\"").append(link).append("\">");
				result.append(body);
				result.append("</a>");
			}
			startIndex=matcher.end();
		}
		result.append(input.substring(startIndex, input.length()));
		return result.toString();
	}
	
	private String replaceAllBracketLinks(String input) {
		int startIndex=0;
		Matcher matcher=sLinkPattern.matcher(input);
		StringBuilder result=new StringBuilder();
		while (matcher.find()) {
			result.append(input.substring(startIndex, matcher.start()));
			String linkText=null;
			String body=input.substring(matcher.start()+1,matcher.end()-1);
			// Text before the first space is the identifier and the rest is the visible text; with
			// no space the identifier itself is shown. The braces are removed even when the link
			// is unresolved.
			int spaceIndex=body.indexOf(' ');
			if (spaceIndex>0) {
				linkText=body.substring(0,spaceIndex);
				body=body.substring(spaceIndex+1);
			} else {
				linkText=body;
			}
			String link=parseModuleId(linkText);
			if (link!=null) {
				result.append("<a href=\"").append(link).append("\">");
			}
			result.append(body);
			if (link!=null) {
				result.append("</a>");
			}
			startIndex=matcher.end();
		}
		result.append(input.substring(startIndex, input.length()));
		return result.toString();	
	}
	
	@Override
	public String replaceLinks(String input) {
		// The bracket pass runs first, so the braces are already gone when the bare-identifier
		// scan runs.
		String process=replaceAllBracketLinks(input);
		process=replaceObjectReferences(process);
		return process;
	}
}
