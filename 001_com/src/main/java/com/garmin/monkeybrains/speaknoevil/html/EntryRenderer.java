/*
 * Provides the shared base for renderers that turn documentation model entries into output. Each
 * subclass supplies process() and getContext(). This base holds the output stream, the relative
 * path, the template loader and an HtmlHelper built from the same context, path and templates.
 * Subclasses load templates through getTemplate and write through out(). The helper methods here
 * turn lists of comment attributes into Properties keyed by the Constants names, which templates
 * then render.
 */
package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.Filter;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.attributes.BodyAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.CommentAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.DeprecatedAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ExampleAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.NoteAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.OptionAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ParamAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ReturnAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SeeAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SinceAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ThrowsAttribute;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * This class is the inherited class responsible for rendering basically all of the HTML data.
 */
public abstract class EntryRenderer {

    /**
     * Stream returned by out(); the two-argument constructor leaves it null, so out() returns null
     * for renderers built that way.
     */
    private final PrintStream mPrintStream;
    private final TemplateLoader mTemplates;
    private final String mRelativePath;
    /**
     * Helper used by every htmlify and linkTo call; it is created once per renderer from the
     * constructor's context, relative path and templates.
     */
    private final HtmlHelper mHelper;

    protected static Reader getStream(String filename) {
        return new InputStreamReader(Template.class.getResourceAsStream(filename));
    }

    /**
     * Delegates to Filter and returns the elements of aList that are instances of aClass, typed as
     * T.
     */
    protected static <T> List<T> getFilteredList(List<?> aList, Class<T> aClass) {
        return Filter.getFilteredList(aList, aClass);
    }

    /**
     * Applies the same filtering, then sorts the resulting list in place with aComparator before
     * returning it.
     */
    protected static <T> List<T> getFilteredList(List<?> aList, Class<T> aClass, Comparator<T> aComparator) {
        List<T> filteredList = getFilteredList(aList, aClass);
        filteredList.sort(aComparator);
        return filteredList;
    }

    public EntryRenderer(Context ctx, TemplateLoader templates) {
        // Builds a renderer with no output stream and no relative path; the helper is still
        // created and receives the null path.
        this(ctx, null, null, templates);
    }

    public EntryRenderer(Context ctx, PrintStream ps, String relativePath, TemplateLoader templates) {
        mHelper = new HtmlHelper(ctx, relativePath, templates);
        mPrintStream = ps;
        mRelativePath = relativePath;
        mTemplates = templates;
    }

    public abstract boolean process();

    protected abstract Context getContext();

    protected HtmlHelper getHelper() {
        return mHelper;
    }

    protected PrintStream out() {
        return mPrintStream;
    }

    protected String getRelativePath() {
        return mRelativePath;
    }

    /**
     * Asks the loader for the template on every call; this class keeps no copy of its own.
     */
    protected Template getTemplate(TemplateLoader.MonkeyCTemplate template) {
        return mTemplates.loadTemplate(template);
    }

    /**
     * This is a manager method that associates the parameter comments with the parameter types
     * and stores them in the parameter properties.
     * @param props current properties to be updated
     * @param comments the string list of comments to be associated with the given parameters
     * @param nameTypeArgs the list of arguments with their name and type
     */
    protected void addParameterProperties(Properties props, List<CommentAttribute> comments, List<NameTypePair> nameTypeArgs) {
        // Parameter documentation is copied onto name/type pairs only when pairs are given; a null
        // or empty list just skips that matching.
        boolean hasNameTypePair = nameTypeArgs != null && !nameTypeArgs.isEmpty();
        // With no param attributes the method returns without touching props, so PARAMETER_DETAILS
        // stays unset.
        List<ParamAttribute> paramDetails = getFilteredList(comments, ParamAttribute.class);
        if (!paramDetails.isEmpty()) {
            StringBuilder paramBuilder = new StringBuilder();
            // Non-HTML formats end each rendered parameter with a newline; HTML adds nothing and
            // relies on the markup.
            String spacing = (getContext().getFormat().isHtml() ? "" : "\n");
            for (int i = 0; i < paramDetails.size(); i++) {
                ParamAttribute param = paramDetails.get(i);
                String paramDoc = getHelper().htmlify(param);
                paramBuilder.append(paramDoc);
                paramBuilder.append(spacing);
                // An empty rendering is never copied to a pair. Matching is by exact name and
                // stops at the first hit, so params x and y with pairs x, y, z document only x and
                // y.
                if (hasNameTypePair && !paramDoc.isEmpty()) {
                    String name = param.getParamName();
                    for (NameTypePair p : nameTypeArgs) {
                        if (p.getName().equals(name)) {
                            p.setDocumentation(paramDoc);
                            break;
                        }
                    }
                }
            }
            // Every rendered param is concatenated in attribute order, including those that
            // matched no pair.
            props.setProperty(Constants.PARAMETER_DETAILS, paramBuilder.toString());
        }
    }

    protected void addOptionsToParameters(List<ParamAttribute> paramAttributes, List<OptionAttribute> optionsAttributes) {
        // Each option is attached to every param whose name equals the option's name. An option
        // naming no param is dropped, and params sharing a name each receive it.
        for (OptionAttribute option : optionsAttributes) {
            String optionName = option.getOptionName();
            for (ParamAttribute param : paramAttributes) {
                String paramName = param.getParamName();
                if (optionName.equals(paramName)) {
                    param.addOption(option);
                }
            }
        }
    }

    /**
     * This is a manager method to properly format various comment styles.
     * @param comments A set of comments to insert values into the properties
     * @return a set of formatted properties and values from the given attributes
     */
    protected Properties getCommentAttributeProperties(List<CommentAttribute> comments) {
        Properties props = new Properties();
        String spacing = (getContext().getFormat().isHtml() ? "" : "\n");
        List<ReturnAttribute> returnAttribute = getFilteredList(comments, ReturnAttribute.class);
        if (!returnAttribute.isEmpty()) {
            // Only the first return attribute is used: its types go under TYPES when present, and
            // the whole attribute goes under RETURNS.
            ReturnAttribute ret = returnAttribute.get(0);
            List<ModuleId> returnTypes = ret.getReturnTypes();
            if (returnTypes != null) {
                props.setProperty(Constants.TYPES, getHelper().htmlify(returnTypes));
            }

            props.setProperty(Constants.RETURNS, getHelper().htmlify(ret));
        }
        List<DeprecatedAttribute> deprecatedAttribute = getFilteredList(comments, DeprecatedAttribute.class);
        if (!deprecatedAttribute.isEmpty()) {
            // Only the first deprecation attribute is rendered.
            DeprecatedAttribute dep = deprecatedAttribute.get(0);
            props.setProperty(Constants.DEPRECATED, getHelper().htmlify(dep));
        }
        List<BodyAttribute> bodyAttribute = getFilteredList(comments, BodyAttribute.class);
        if (!bodyAttribute.isEmpty()) {
            // The first body attribute supplies both the full DESCRIPTION and, from its summary
            // text, the SUMMARY.
            props.setProperty(Constants.DESCRIPTION, getHelper().htmlify(bodyAttribute.get(0)));
            props.setProperty(Constants.SUMMARY, getHelper().htmlify(bodyAttribute.get(0).getSummaryText()));
        }
        List<ExampleAttribute> exampleAttributes = getFilteredList(comments, ExampleAttribute.class);
        if (!exampleAttributes.isEmpty()) {
            StringBuilder examples = new StringBuilder();
            for (ExampleAttribute example : exampleAttributes) {
                examples.append(getHelper().htmlify(example));
                examples.append(spacing);
            }
            props.setProperty(Constants.EXAMPLE, examples.toString());
        }
        List<SinceAttribute> sinceAttributes = getFilteredList(comments, SinceAttribute.class);
        // SINCE is set only when there is exactly one since attribute; zero or several leave it
        // unset.
        if (sinceAttributes != null && sinceAttributes.size() == 1) {
            props.setProperty(Constants.SINCE, getHelper().htmlify(sinceAttributes.get(0)));
        }
        List<NoteAttribute> noteAttributes = getFilteredList(comments, NoteAttribute.class);
        // Every note is kept, each followed by the format's spacing; see and throws entries below
        // are gathered the same way.
        if (!noteAttributes.isEmpty()) {
            StringBuilder notes = new StringBuilder();
            for (NoteAttribute note : noteAttributes) {
                notes.append(getHelper().htmlify(note));
                notes.append(spacing);
            }
            props.setProperty(Constants.NOTE, notes.toString());
        }
        List<SeeAttribute> seeAttributes = getFilteredList(comments, SeeAttribute.class);
        if (!seeAttributes.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (SeeAttribute see : seeAttributes) {
                builder.append(getHelper().htmlify(see));
                builder.append(spacing);
            }
            props.setProperty(Constants.SEE, builder.toString());
        }
        List<ThrowsAttribute> throwsAttributes = getFilteredList(comments, ThrowsAttribute.class);
        if (!throwsAttributes.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (ThrowsAttribute attribute : throwsAttributes) {
                builder.append(getHelper().htmlify(attribute));
                builder.append(spacing);
            }
            props.setProperty(Constants.THROWS, builder.toString());
        }
        return props;
    }

    /**
     * Performs the text conversion of the code text for screen use
     * @param props The properties instance to store the formatted data
     * @param signature The code signature to convert to text
     * @return the target of the link, if the signature is a link
     */
    protected String addTitleProperties(Properties props, String signature) {
        // The signature is always rendered as HTML here, whatever format getContext() reports.
        String processed = getHelper().htmlify(signature, Context.Format.HTML, false);
        String link = "";
        // Only the first anchor's target is returned. For "<a href='Foo.html'>Foo</a> x", the
        // 9-character prefix is skipped and the text up to the next quote gives "Foo.html". With
        // no anchor the result stays empty.
        int start = processed.indexOf("<a href='");
        if (start >= 0) {
            link = processed.substring(start + 9);
            link = link.substring(0, link.indexOf("'"));
        }
        // The title is stored as a line starting with ### that wraps the trimmed HTML in a code
        // element, for example "### <code>foo()</code>" followed by a newline.
        processed = String.format("### <code>%s</code>\n", processed.trim());
        props.put(Constants.TITLE, processed);
        return link;
    }

}
