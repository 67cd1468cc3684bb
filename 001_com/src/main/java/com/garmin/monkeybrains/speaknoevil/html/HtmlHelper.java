package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.html.parser.LinkHandler;
import com.garmin.monkeybrains.speaknoevil.html.parser.Parser;
import com.garmin.monkeybrains.speaknoevil.html.types.TypeHtmlHelper;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownContext;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownLinkHandler;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;
import com.garmin.monkeybrains.speaknoevil.model.MonkeyClass;
import com.garmin.monkeybrains.speaknoevil.model.attributes.BodyAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.DeprecatedAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ExampleAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.NoteAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.OptionAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ParamAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ReturnAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SeeAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SinceAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ThrowsAttribute;
import com.garmin.monkeybrains.speaknoevil.model.types.AnyType;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;

import java.net.URL;
import java.util.List;
import java.util.Properties;

/**
 * This class is responsible for generating HTML content for
 * all types of monkeyc elements.
 */
public class HtmlHelper {
    /** Current rendering context. */
    private final Context       mContext;
    /** True if markdown processing is in use. */
    private final boolean mIsMarkdown;
    /** Template loader. */
    private final TemplateLoader mTemplates;
    /** Link handler used for all generated links. */
    private final LinkHandler mLinkHandler;

    /**
     * Create a helper with the specified context, relative path, and templates.
     *
     * @param context the current context
     * @param relativePath the relative path to the html root
     * @param templates the template loader
     */
    public HtmlHelper(Context context, String relativePath, TemplateLoader templates) {
        mContext = context; 
        mTemplates = templates;
        // This is true for every format that is not HTML. Below, it controls how parameter options
        // are laid out.
        mIsMarkdown = !mContext.getFormat().isHtml();
        // A markdown context gets its own link handler, and relativePath is not used in that case.
        if (mContext instanceof MarkdownContext) {
            mLinkHandler = new MarkdownLinkHandler((MarkdownContext)mContext);
        } else {
            // The HTML link handler puts '/' before every path component, so a trailing slash is
            // stripped first: "../" becomes "..", which yields links such as "../A/B.html".
            if (relativePath.endsWith("/")) {
                relativePath = relativePath.substring(0, relativePath.length()-1);
            }
            mLinkHandler = new HtmlLinkHandler(context, relativePath);
        }
    }

    /**
     * Given a string which may contain simple html/markdown tags, rework
     * the string to handle all rendering requirements.
     *
     * @param html the string to convert
     * @return the converted string
     */
    public String htmlify(String html) {
        return htmlify(html, mContext.getFormat(), true);
    }


    /**
     * Given a string which may contain simple html/markdown tags, rework
     * the string to handle all rendering requirements.
     *
     * @param html the string to convert
     * @param format a format override
     * @param objectRefLinks if true, generate links for object references
     * @return the converted string
     */
    public String htmlify(String html, Context.Format format, boolean objectRefLinks) {
        // The link handler is shared by every call on this helper, so the object-reference setting
        // has to be applied before each parse, not once.
        mLinkHandler.setAllowObjectRefLinks(objectRefLinks);
        String result = Parser.process(html, mLinkHandler, format);
        mLinkHandler.resetBracketLinksOnly();
        return result;
    }

    /**
     * Build a link to a given entry.
     * @param entry the entry to link
     * @return a string containing a reference
     */
    public String linkTo(ModuleEntry entry) {
        return mLinkHandler.linkTo(entry);
    }

    /**
     * Given a MonkeyClass instance, convert to a string suitable for
     * rendering. This includes adding a link to the class.
     *
     * @param monkeyClass the class to render
     * @return a suitable string containing the class's name (and possibly a link)
     */
    public String htmlify(MonkeyClass monkeyClass) {
        Properties props = new Properties();
        props.setProperty("Type", monkeyClass.getShortName());
        ModuleEntry me = monkeyClass;
        if (me != null) {
            props.setProperty("Link", linkTo(me));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.TYPE).render(props, mContext.getErrorHandler());
    }

    /**
     * Given an id, linkify that object according to the current rendering
     * context.
     *
     * @param id the id to linkify
     * @return a string containing the converted id
     */
    public String htmlify(ModuleId id) {
        // An id that does not resolve gives a null entry, and the name is then rendered without a
        // link.
        ModuleEntry me = mContext.find(id);
        return htmlify(me, id);
    }

    /**
     * Given an id, linkify that object according to the current rendering
     * context.
     *
     * @param moduleEntry can be null; if supplied, it is the link target
     * @param id the id to linkify
     * @return a string containing the converted id
     */
    public String htmlify(ModuleEntry moduleEntry, ModuleId id) {
        Properties props = new Properties();
        // Type holds the partially qualified name here. MonkeyClass and unresolved ids in a list
        // use the short name instead.
        String typeString = id.getPartiallyQualifiedModuleName();
        props.setProperty("Type", typeString);
        // Without an entry, no Link property is set and the TYPE template receives only Type.
        if (moduleEntry != null) {
            props.setProperty("Link", linkTo(moduleEntry));
        }
        return getTemplate(TemplateLoader.MonkeyCTemplate.TYPE).render(props, mContext.getErrorHandler());
    }

    public String htmlify(BodyAttribute attr) {
        return htmlify(attr.getText());
    }

    public String htmlify(SinceAttribute attr) {
        return htmlify(attr.getText());
    }

    /**
     * Given a list of module ids, convert each into a list of links
     * in html format.
     * @param moduleIds the list of ids to link
     * @return the formatted list
     */
    public String htmlify(List<ModuleId> moduleIds) {
        // Items are joined with ", ", and an empty list yields "". Resolved ids go through the
        // TYPE template. Unresolved ids appear as their bare short name.
        StringBuilder stb = new StringBuilder();
        boolean sep = false;
        for (ModuleId mi : moduleIds) {
            if (sep) stb.append(", ");
            else sep = true;
            ModuleEntry me = mContext.find(mi);
            String itemStr;
            if (me != null) {
                itemStr = htmlify(me, mi);
            } else {
                itemStr = mi.getShortName();
            }
            stb.append(itemStr);
        }
        return stb.toString();
    }

    public String htmlify(ReturnAttribute attr) {
        Properties props = new Properties();

        List<ModuleId> rt = attr.getReturnTypes();
        // Types is left unset when the list is null. An empty list sets it to "".
        if (rt != null) {
            props.setProperty("Types", htmlify(rt));
        }
        String text = attr.getText();
        // Description is set only for non-empty text, so a template "if Description" block is
        // skipped otherwise. The same rule applies in the attribute renderers below. getText()
        // must not return null.
        if (!text.isEmpty()) {
            props.setProperty("Description", htmlify(text));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.RETURN).render(props, mContext.getErrorHandler());
    }

    public String htmlify(ParamAttribute attr) {
        Properties props = new Properties();

        String name = attr.getParamName();
        if (name != null) {
            props.setProperty("Name", name);
        }
        List<ModuleId> types = attr.getParamTypes();
        if (types != null) {
            props.setProperty("Types", htmlify(types));
        }
        String description = attr.getText();
        if (!description.isEmpty()) {
            props.setProperty("Description", htmlify(description));
        }
        List<OptionAttribute> options = attr.getOptions();
        // In markdown, each option is indented two spaces and ends with a newline, so the options
        // form a nested list under the parameter. In HTML they are concatenated as rendered.
        // Options stays unset for a null or empty list.
        if (options != null) {
            StringBuilder stb = new StringBuilder();
            for (OptionAttribute o : options) {
                // indent a bit
                if (mIsMarkdown) {
                    stb.append("  ");
                }
                stb.append(htmlify(o));
                // in markdown, each option ends with a new line
                // to form a list.
                if (mIsMarkdown) {
                    stb.append("\n");
                }
            }
            if (stb.length() != 0) {
                props.setProperty("Options", stb.toString());
            }
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.PARAMETER).render(props, mContext.getErrorHandler());
    }

    public String htmlify(OptionAttribute attr) {
        Properties props = new Properties();
        props.setProperty("Name", attr.getOptionKey());
        List<ModuleId> optionType = attr.getOptionTypes();
        if (optionType != null) {
            props.setProperty("Type", htmlify(optionType));
        }
        String attribText = attr.getText();
        if (!attribText.isEmpty()) {
            props.setProperty("Description", htmlify(attribText));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.OPTION).render(props, mContext.getErrorHandler());
    }

    public String htmlify(SeeAttribute attr) {
        Properties props = new Properties();
        String label = attr.getLabel();
        // Internal references resolve through the context. The label defaults to the module name
        // without its global prefix.
        if (attr.getLinkType() == SeeAttribute.LinkType.INTERNAL) {
            ModuleId mid = attr.getModuleId();
            if (label == null) { label = mid.getModuleNameWithoutGlobalPrefix(); }
            ModuleEntry me = mContext.find(mid);
            if (me != null) {
                props.setProperty("Link", linkTo(me));
            } else {
                // An unresolved symbol is reported at the attribute's file and line and rendered
                // with no Link property. The label is still set.
                String type = mid.getShortName();
                String scope = mid.getParent().toString();
                mContext.getErrorHandler()
                        .reportError(attr.getFile(), attr.getLine(), 
                            com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_SYMBOL, type, scope);
            } 
        } else {
            // External references use the URL string unchanged. getLink() must be non-null for
            // them.
            URL url = attr.getLink();
            props.setProperty("Link", url.toString());
        }
        if (label != null) { props.setProperty("Label", label); }
        return getTemplate(TemplateLoader.MonkeyCTemplate.SEE).render(props, mContext.getErrorHandler());
    }

    public String htmlify(ExampleAttribute attr) {
        Properties props = new Properties();
        String summary = attr.getSummaryText();
        String text = attr.getText();
        if (!summary.isEmpty()) {
            props.setProperty("Summary", summary);
        }
        // The example text is inserted without htmlify so code stays verbatim. Example is set even
        // when empty, unlike Summary.
        props.setProperty("Example", text);
        return getTemplate(TemplateLoader.MonkeyCTemplate.EXAMPLE).render(props, mContext.getErrorHandler());
    }

    public String htmlify(DeprecatedAttribute attr) {
        Properties props = new Properties();
        String attribText = attr.getText();
        if (!attribText.isEmpty()) {
            props.setProperty("Description", htmlify(attribText));
        }
        return getTemplate(TemplateLoader.MonkeyCTemplate.DEPRECATED).render(props, mContext.getErrorHandler());
    }

    public String htmlify(ThrowsAttribute attr) {
        Properties props = new Properties();
        if (attr.getReturnType() != null) {
            props.setProperty("Type", htmlify(attr.getReturnType()));
        }
        String attribText = attr.getText();
        if (!attribText.isEmpty()) {
            props.setProperty("Description", htmlify(attribText));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.THROWS).render(props, mContext.getErrorHandler());
    }
    
    public String htmlify(NoteAttribute attr) {
        Properties props = new Properties();
        String attribText = attr.getText();
        if (!attribText.isEmpty()) {
            props.setProperty("Description", htmlify(attribText));
        }
        return getTemplate(TemplateLoader.MonkeyCTemplate.NOTE).render(props, mContext.getErrorHandler());
    }
    
    /**
     * Given a type instance, return a html string representing the object
     * @param type the given type
     * @return the string representing the type.
     */
    public String htmlify(MonkeyType type) {
        TypeHtmlHelper helper = new TypeHtmlHelper(mContext, this);
        // AnyType adds nothing, so untyped values show no " as" clause. Other types render as " as
        // <type>", and the leading space joins it to the preceding name.
        if (type instanceof AnyType) return "";
        return " as " + helper.htmlify(type);
    }
    
    private Template getTemplate(TemplateLoader.MonkeyCTemplate template) {
        return mTemplates.loadTemplate(template);
    }
}
