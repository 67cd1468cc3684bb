/*
 * Turns references in documentation text into HTML links to generated module pages. replaceLinks
 * first rewrites {target text} brackets and then bare qualified identifiers that follow
 * whitespace. Both kinds resolve their target through parseModuleId, which looks it up in the
 * Context and builds a page path under the relative prefix from getDecomposedPath. A reference
 * that cannot be resolved stays in the text unlinked.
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

public class MonkeyCLinkHandler implements LinkHandler
{
    public MonkeyCLinkHandler(Context context, String relativePath)
    {
        mContext = context;
        mRelative = relativePath;
    }
    
    /**
     * A module whose last segment is the global or toybox root symbol maps to an index page, and a
     * leading global root becomes the Global directory.
     */
    public static List<String> getDecomposedPath(ModuleId moduleId)
    {
        String global = ModuleId.Root.GLOBAL.getSymbolName();
        String toybox = ModuleId.Root.TOYBOX.getSymbolName();
        List<String> decomposed = moduleId.decompose();
        String fileName = decomposed.get(decomposed.size() - 1);
        if (fileName.equals(global) || fileName.equals(toybox))
        {
            decomposed.set(decomposed.size() - 1, "index");
        }
        
        String rootName = decomposed.get(0);
        if (rootName.equals(global))
        {
            decomposed.set(0, "Global");
        }
        
        return decomposed;
    }
    
    /**
     * Joins the relative prefix and the path segments with '/' and adds .html; for example, a
     * prefix of ".." with segments [A, B] gives "../A/B.html".
     */
    private StringBuilder buildLinkToModule(ModuleEntry entry)
    {
        StringBuilder stb = new StringBuilder();
        stb.append(mRelative);
        List<String> path = getDecomposedPath(entry.getModuleId());
        for (String p : path)
        {
            stb.append('/').append(p);
        }
        stb.append(".html");
        return stb;
    }
    
    /**
     * Only non-enum modules have their own page. Members and enum groups link to their parent's
     * page, with their id as the fragment.
     */
    public String linkTo(ModuleEntry entry)
    {
        if (entry instanceof Module && !(entry instanceof EnumGroup))
        {
            return buildLinkToModule(entry).toString();
        }
        else
        {
            ModuleEntry module = mContext.find(entry.getParent());
            StringBuilder stb = buildLinkToModule(module);
            stb.append('#');
            stb.append(entry.getId());
            return stb.toString();
        }
    }
    
    private String parseModuleId(String identifier)
    {
        try
        {
            String member = null;
            int hashIndex = identifier.indexOf('#');
            // The split happens only when the '#' comes after the first character, so a leading
            // '#' stays part of the identifier.
            if (hashIndex > 0)
            {
                member = identifier.substring(hashIndex + 1);
                identifier = identifier.substring(0, hashIndex);
            }
            
            ModuleId moduleId = ModuleId.parse(identifier);
            ModuleEntry module = mContext.find(moduleId);
            if (module == null)
            {
                return null;
            }
            
            // Enum groups have no page of their own, so the link points into the parent module's
            // page.
            if (module instanceof EnumGroup)
            {
                ModuleEntry entry = mContext.find(module.getParent());
                StringBuilder stb = buildLinkToModule(entry);
                stb.append('#');
                stb.append(module.getId());
                return stb.toString();
            }
            
            StringBuilder result = buildLinkToModule(module);
            if (member != null && module instanceof Module)
            {
                ModuleEntry item = ((Module) module).find(member);
                if (item != null)
                {
                    result.append('#').append(item.getId());
                }
                else
                {
                    // An unknown member is reported, but the link to the module page is still
                    // returned without a fragment.
                    mContext.getErrorHandler().reportError(
                            com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_SYMBOL, 
                            member, 
                            moduleId.toString());
                }
            }
            return result.toString();
        }
        catch (Exception e)
        {
            // Any failure in parsing or lookup returns null, and the caller then keeps the
            // reference as plain text.
            return null;
        }        
    }
    
    /**
     * Copies the text between matches unchanged and wraps each resolvable match in an anchor,
     * keeping the matched text as the link label.
     */
    private String replaceObjectReferences(String input)
    {
        Matcher matcher = sMonkeyCPattern.matcher(input);
        int start = 0;

        StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            result.append(input.substring(start, matcher.start()));
            String body = input.substring(matcher.start(), matcher.end());
            String link = parseModuleId(body);
            if (link == null)
            {
                result.append(body);
            }
            else
            {
                result.append("<a href=\"").append(link).append("\">");
                result.append(body);
                result.append("</a>");
            }
            start = matcher.end();
        }
        result.append(input.substring(start, input.length()));
        return result.toString();
    }
    
    private String replaceAllBracketLinks(String input)
    {
        Matcher matcher = sLinkPattern.matcher(input);
        int start = 0;

        StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            result.append(input.substring(start, matcher.start()));
            String link = null;
            // Drops the surrounding braces. Text up to the first space is the target and the rest
            // is the label; with no space, the target doubles as the label.
            String body = input.substring(matcher.start() + 1, matcher.end() - 1);
            int space = body.indexOf(' ');
            if (space > 0)
            {
                link = body.substring(0, space);
                body = body.substring(space+1);
            }
            else
            {
                link = body;
            }

            link = parseModuleId(link);
            
            // An unresolved target still loses its braces, and only the label text is emitted.
            if (link != null)
            {
                result.append("<a href=\"").append(link).append("\">");
            }
            result.append(body);
            if (link != null)
            {
                result.append("</a>");
            }

            start = matcher.end();
        }
        result.append(input.substring(start,input.length()));
        return result.toString();
    }

    @Override
    public String replaceLinks(String input)
    {
        // Brackets are handled first. Text this step inserts is preceded by '>' or a quote, so the
        // whitespace lookbehind does not match it again at that position.
        String process = replaceAllBracketLinks(input);
        process = replaceObjectReferences(process);
        return process;
    }
    
    private Context mContext;
    private String mRelative;
    private static Pattern sLinkPattern =  Pattern.compile("\\{[^\\}]*\\}");
    /**
     * Matches an identifier followed by one or more '::', '#' or '.' plus identifier parts, such
     * as A.B or A#c. It matches only at the start of the input or after whitespace.
     */
    private static Pattern sMonkeyCPattern = Pattern.compile("(?<=^|\\s)[_a-zA-Z]\\w*((::|#|\\.)[_a-zA-Z]\\w*)+");
}
