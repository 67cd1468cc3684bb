/*
 * Renders the Markdown documentation for one namespace value and stores it on that value.
 * buildDocumentation decomposes the value's documentation comment into attributes, turns them into
 * template properties, and adds title properties from the signature. It then renders the member
 * comments template and hands the link and the rendered text back through
 * setMarkdownDocumentation. Errors from decomposing and rendering go to the context's error
 * handler.
 */
package com.garmin.monkeybrains.speaknoevil.markdown;

import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.speaknoevil.CommentDecomposer;
import com.garmin.monkeybrains.speaknoevil.CommentLine;
import com.garmin.monkeybrains.speaknoevil.html.EntryRenderer;
import com.garmin.monkeybrains.speaknoevil.html.TemplateLoader;
import com.garmin.monkeybrains.speaknoevil.model.attributes.CommentAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.OptionAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ParamAttribute;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class MarkdownRenderer extends EntryRenderer {
    /**
     * Wraps a signature in a level-three heading with code markup.
     */
    public static final String MARKDOWN_SIGNATURE_FORMAT = "### <code>%s</code>\n";

    private final MarkdownContext mContext;

    public MarkdownRenderer(MarkdownContext context, TemplateLoader templateLoader) {
        super(context, templateLoader);
        mContext = context;
    }

    public void buildDocumentation(Valuedef value) {
        // Don't build docs for the globals namespace.
        var id = value.getId();
        // The globals namespace gets no documentation, and the value is left unchanged.
        if (id != null && value.getId().equals(NamespaceId.GLOBALS)) {
            return;
        }

        // Build the properties
        Properties props;
        var documentation = value.getDocumentation();
        if (!documentation.isEmpty()) {
            var decomp = new CommentDecomposer();
            // The "@file" property names the source file used in error reports, and "Unknown" is
            // used when it is not set.
            var file = value.getProperties().getProperty("@file", "Unknown");
            var comments = decomp.decompose(documentation, new File(file), mContext.getErrorHandler());
            props = getCommentAttributeProperties(comments);

            // For a function, option attributes are attached to their matching parameter
            // attributes first, so the parameter properties built next include them.
            if (value instanceof Functiondef) {
                var optionsAttributes = getFilteredList(comments, OptionAttribute.class);
                var paramAttributes = getFilteredList(comments, ParamAttribute.class);
                addOptionsToParameters(paramAttributes, optionsAttributes);
                addParameterProperties(props, comments, ((Functiondef)value).getArguments());
            }
        } else {
            // With no documentation text, rendering still runs on an empty property set, so the
            // value still receives a title and template output.
            props = new Properties();
        }

        // Get the title of the member.
        var link = addTitleProperties(props, value.getSignature());

        // Build the complete details document.
        var result = getTemplate(TemplateLoader.MonkeyCTemplate.MEMBER_COMMENTS).render(props, mContext.getErrorHandler());

        // Add the complete markdown documentation to the item
        value.setMarkdownDocumentation(link, result);
    }

    @Override
    public boolean process() {
        // Does no work and always reports success.
        return true;
    }

    @Override
    public MarkdownContext getContext() {
        return mContext;
    }
}
