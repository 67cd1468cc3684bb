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

// Helper class for converting model sub-objects into HTML
public class HtmlHelper {
    private final boolean mIsMarkdown;
    private final Context mContext;
    private final LinkHandler mLinkHandler;
    private final TemplateLoader mTemplates;

    /**
     * Creates and configures a new HtmlHelper.
     * @param ctx The context reference for resolving module references
     * @param relative the relative path used for generated links
     * @param templates where the html templates are located
     */
    public HtmlHelper(Context ctx, String relative, TemplateLoader templates) {
        mContext = ctx;
        mTemplates = templates;
        // Every format other than HTML is treated as markdown here; this controls the indentation
        // and line breaks added around options.
        mIsMarkdown = !mContext.getFormat().isHtml();

        if (mContext instanceof MarkdownContext) {
            mLinkHandler = new MarkdownLinkHandler((MarkdownContext)mContext);
        } else {
            // Get rid of trailing / for the htmlify method
            if (relative.endsWith("/")) {
                relative = relative.substring(0, relative.length() - 1);
            }

            mLinkHandler = new HtmlLinkHandler(ctx, relative);
        }
    }

/*************************************************************************
 *
 * HTMLIFY calls to generate the HTML version of the attribute preserving newlines
 *
 *************************************************************************/

    /**
     * Computes the output-format equivalent of content
     * @param content The string to process.
     * @return An HTML-safe version of the string with newlines converted to paragraphs or a spaces.
     */
    public String htmlify(String content) {
        return htmlify(content, mContext.getFormat(), true);
    }

    /**
     * Computes the output-format equivalent of content.
     * @param content The string to process.
     * @param format The output format
     * @param allowObjectRefLinks true to allow links to be generated from within brackets
     * @return An HTML-safe version of the string with newlines converted to paragraphs or a spaces.
     */
    public String htmlify(String content, Context.Format format, boolean allowObjectRefLinks) {
        // The link handler is shared by every call on this helper, so the flag is set immediately
        // before processing. The handler is reset afterwards so this call's setting does not carry
        // into the next one.
        mLinkHandler.setAllowObjectRefLinks(allowObjectRefLinks);
        String result = Parser.process(content, mLinkHandler, format);
        mLinkHandler.resetBracketLinksOnly();

        return result;
    }

    /**
     * Create a link to a given ModuleEntry.
     * @param entry the ModuleEntry to point to
     * @return the link to the entry
     */
    public String linkTo(ModuleEntry entry) {
        return mLinkHandler.linkTo(entry);
    }

    /**
     * Generates the type for a given ModuleEntry
     * @param monkeyClass the class type to generate
     * @return the HTML version of the monkeyClass
    */
    public String htmlify(MonkeyClass monkeyClass) {
        Properties props = new Properties();

        props.setProperty(Constants.TYPE, monkeyClass.getShortName());

        // link to the module
        ModuleEntry entry = monkeyClass;
        if (entry != null) {
            props.setProperty(Constants.LINK, linkTo(entry));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.TYPE).render(props, mContext.getErrorHandler());
    }

    /**
     * Generates the type text for a given target module, with a link if it exists in the
     * symbol table.
     * @param id the identifier to find
     * @return the HTML version of the string
     */
    public String htmlify(ModuleId id) {
        ModuleEntry entry = mContext.find(id);
        return htmlify(entry, id);
    }

    /**
     * Generates the partially qualified name for the given module, with a link if the
     * entry is not null.
     * @param entry the link to or null if it's not valid
     * @param id the identifier to use as the name
     * @return the HTML version of the object
     */
    public String htmlify(ModuleEntry entry, ModuleId id) {
        Properties props = new Properties();

        String moduleName = id.getPartiallyQualifiedModuleName();
        props.setProperty(Constants.TYPE, moduleName);

        if (entry != null) {
            // link to the module
            props.setProperty(Constants.LINK, linkTo(entry));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.TYPE).render(props, mContext.getErrorHandler());
    }

    /**
     * Generates the htmlified version of an attribute body
     * @param attrib the attribute with a body
     * @return the HTML version of the body
     */
    public String htmlify(BodyAttribute attrib) {
        return htmlify(attrib.getText());
    }

    /**
     * Generates the htmlified version of a since element
     * @param attrib the since annotation
     * @return the html version of the accessor
     */
    public String htmlify(SinceAttribute attrib) {
        return htmlify(attrib.getText());
    }

    /**
     * Creates the htmlified module id list
     * @param moduleIds the list of module ids
     * @return the htmlified module id list
     */
    public String htmlify(List<ModuleId> moduleIds) {
        StringBuilder builder = new StringBuilder();

        boolean first = true;
        // Entries are joined with ", ", and an empty list gives an empty string. Ids the context
        // cannot resolve are written as their bare short name, with no link and no template.
        for (ModuleId moduleId : moduleIds) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }

            ModuleEntry m = mContext.find(moduleId);
            String s;
            if (m != null) {
                s = htmlify(m, moduleId);
            } else {
                s = moduleId.getShortName();
            }
            builder.append(s);
        }

        return builder.toString();
    }

    /**
     * Find the htmlified version of the given return attribute
     * @param attrib the attribute to extract for return information
     * @return the html version of the return attribute
     */
    public String htmlify(ReturnAttribute attrib) {
        Properties props = new Properties();

        List<ModuleId> returnTypes = attrib.getReturnTypes();
        // TYPES is omitted when no return types were given, rather than being set to an empty
        // string.
        if (returnTypes != null) {
            props.setProperty(Constants.TYPES, htmlify(returnTypes));
        }

        String attribText = attrib.getText();
        // getText is expected to return non-null here. An empty description leaves DESCRIPTION
        // unset, so the template's absent-value handling applies.
        if (!attribText.isEmpty()) {
            props.setProperty(Constants.DESCRIPTION, htmlify(attribText));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.RETURN).render(props, mContext.getErrorHandler());
    }

    /**
     * Builds the htmlified parameter text for the given parameter
     * @param attrib the parameter attribute
     * @return the html version of the param attribute
     */
    public String htmlify(ParamAttribute attrib) {
        Properties props = new Properties();

        String name = attrib.getParamName();
        if (name != null) {
            props.setProperty(Constants.NAME, name);
        }

        List<ModuleId> paramTypes = attrib.getParamTypes();
        if(paramTypes != null) {
            props.setProperty(Constants.TYPES, htmlify(paramTypes));
        }

        String attribText = attrib.getText();
        if (!attribText.isEmpty()) {
            props.setProperty(Constants.DESCRIPTION, htmlify(attribText));
        }

        List<OptionAttribute> options = attrib.getOptions();
        if (options != null) {
            StringBuilder builder = new StringBuilder();

            // In markdown each option is indented two spaces and ends its own line, so the options
            // render as a nested list under the parameter.
            for (OptionAttribute option : options) {
                if (mIsMarkdown) {
                    builder.append("  ");
                }
                builder.append(htmlify(option));
                if (mIsMarkdown) {
                    builder.append("\n");
                }
            }

            // OPTIONS is set only when at least one option produced output, so an empty option
            // list leaves the property unset.
            if (builder.length() != 0) {
                props.setProperty(Constants.OPTIONS, builder.toString());
            }
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.PARAMETER).render(props, mContext.getErrorHandler());
    }

    /**
     * Builds the htmlified option text for the given option
     * @param attrib the attribute to extract for option information
     * @return the html version of the option attribute
     */
    public String htmlify(OptionAttribute attrib) {
        Properties props = new Properties();

        props.setProperty(Constants.NAME, attrib.getOptionKey());

        List<ModuleId> optionType = attrib.getOptionTypes();
        if (optionType != null) {
            props.setProperty(Constants.TYPE, htmlify(optionType));
        }

        String attribText = attrib.getText();
        if (!attribText.isEmpty()) {
            props.setProperty(Constants.DESCRIPTION, htmlify(attribText));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.OPTION).render(props, mContext.getErrorHandler());
    }

    /**
     * Retrieve the See:// link readjusted for the current href
     * @param attrib the attribute to extract for link information
     * @return the html version of the linked object
     */
    public String htmlify(SeeAttribute attrib) {
        Properties props = new Properties();

        String label = attrib.getLabel();
        if (attrib.getLinkType() == SeeAttribute.LinkType.INTERNAL) {
            // See://
            ModuleId moduleId = attrib.getModuleId();

            // An internal link without an explicit label falls back to the module name without its
            // global prefix.
            if (label == null) {
                label = moduleId.getModuleNameWithoutGlobalPrefix();
            }

            ModuleEntry moduleEntry = mContext.find(moduleId);
            if (moduleEntry != null) {
                props.setProperty(Constants.LINK, linkTo(moduleEntry));
            } else {
                // An unresolved internal link is reported as UNKNOWN_SYMBOL, using the symbol's
                // short name and its parent scope as the message's two arguments. It is still
                // rendered, but with no LINK property.
                String symbolId = moduleId.getShortName();
                String scopeId = moduleId.getParent().toString();
                mContext.getErrorHandler().reportError(attrib.getFile(), attrib.getLine(),
                        com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_SYMBOL, new Object[]{symbolId, scopeId});
            }
        } else {
        // See:
            URL url = attrib.getLink();
            // External See links carry a URL, which is placed into LINK as its string form without
            // resolving it against the symbol table.
            props.setProperty(Constants.LINK, url.toString());
        }

        if (label != null) {
            props.setProperty(Constants.LABEL, label);
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.SEE).render(props, mContext.getErrorHandler());
    }

    /**
     * Retrieve the example attribute
     * @param attrib the attribute to extract
     * @return the html version of the example attribute
     */
    public String htmlify(ExampleAttribute attrib) {
        Properties props = new Properties();

        String summary = attrib.getSummaryText();
        // The example text is rendered for the current output format and is always set. The
        // summary is optional and is passed through without htmlify processing.
        String example = attrib.getText(mContext.getFormat());

        if (!summary.isEmpty()) {
            props.setProperty(Constants.SUMMARY, summary);
        }

        props.setProperty(Constants.EXAMPLE, example);

        return getTemplate(TemplateLoader.MonkeyCTemplate.EXAMPLE).render(props, mContext.getErrorHandler());
    }

    /**
     * Creates the deprecated info text for the given module
     * @param attrib the deprecated attribute to extract
     * @return the HTML version of the attribute
     */
    public String htmlify(DeprecatedAttribute attrib) {
        Properties props = new Properties();

        String attribText = attrib.getText();
        if(!attribText.isEmpty()) {
            props.setProperty(Constants.DESCRIPTION, htmlify(attribText));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.DEPRECATED).render(props, mContext.getErrorHandler());
    }

    /**
     * Find the htmlified version of the given throws attribute
     * @param attrib the attribute to extract for throw information
     * @return the html version of the throw attribute
     */
    public String htmlify(ThrowsAttribute attrib) {
        Properties props = new Properties();

        if (attrib.getReturnType() != null) {
            props.setProperty(Constants.TYPE, htmlify(attrib.getReturnType()));
        }

        String attribText = attrib.getText();
        if (!attribText.isEmpty()) {
            props.setProperty(Constants.DESCRIPTION, htmlify(attribText));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.THROWS).render(props, mContext.getErrorHandler());
    }

    /**
     * Find the htmlified version of the given note attribute
     * @param attrib the attribute to extract for Note information
     * @return the html version of the Note attribute
     */
    public String htmlify(NoteAttribute attrib) {
        Properties props = new Properties();

        String attribText = attrib.getText();
        if (!attribText.isEmpty()) {
            props.setProperty(Constants.DESCRIPTION, htmlify(attribText));
        }

        return getTemplate(TemplateLoader.MonkeyCTemplate.NOTE).render(props, mContext.getErrorHandler());
    }

    /**
     * Returns the " as Type" suffix for the given type
     * @param type the MonkeyType to build from
     * @return the string html version or an empty string for the Any type
     */
    public String htmlify(MonkeyType type) {
        TypeHtmlHelper helper = new TypeHtmlHelper(mContext, this);
        // The Any type gets no suffix at all, so a declaration reads "x" instead of "x as Any".
        // Every other type yields " as " followed by the rendered type.
        if (type instanceof AnyType) {
            return "";
        } else {
            return " as " + helper.htmlify(type);
        }
    }

    private Template getTemplate(TemplateLoader.MonkeyCTemplate template) {
        return mTemplates.loadTemplate(template);
    }
}
