package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Attribute that hold a reference to another symbol or link.
 */
public class SeeAttribute extends CommentAttribute
{
    public static final String REGEX = "@see";

    private URL mLink = null;
    private ModuleId mModuleId = null;
    private String mLabel = null;

    /**
     * Enum describes the "kind" of link. There are two:
     *   INTERNAL - a reference to a symbol internal to this SDK
     *   EXTERNAL - a URL to some other web page
     */
    public enum LinkType
    {
        INTERNAL,
        EXTERNAL;
    }

    /**
     * Constructor.
     */
    public SeeAttribute()
    {
        setIncludeNewLines(false);
    }

    /**
     * Called with a block of comment lines that need processing per the set of rules
     * delivered by the doc attribute.
     *
     * @param aLineList the lines to be processed.
     * @param aErrorHandler handles reporting of parsing errors.
     *
     * @return The full list of comment lines that produced as an output of executing
     * the attribute.
     */
    @Override
    public List<String> processLines(final List<String> aLineList, final ErrorHandler aErrorHandler)
    {
        // All lines are joined into one string before parsing, so a reference and its label may
        // span several comment lines.
        final StringBuilder sb = new StringBuilder();
        for (String line : aLineList)
        {
            sb.append(line);
        }
        // The caller's list is emptied, so this attribute produces no output lines. Its result is
        // kept only in the link, module and label fields.
        aLineList.clear();

        // replaceAll treats REGEX as a regular expression and removes every "@see" in the text,
        // not just the first.
        final String data = sb.toString().replaceAll(REGEX, "").trim();

        try
        {
            // Split the first token apart from the rest of the line. The first token
            // is assumed to be a reference.
            final String[] tokens = data.split("\\s+", 2);

            // Example: "@see Foo.Bar the bar docs" gives the reference "Foo.Bar" and the label
            // "the bar docs".
            final String firstToken = tokens[0];
            // Any token starting with "http", https included, is parsed as a URL. Everything else
            // is parsed as a module reference.
            if (firstToken.startsWith("http"))
            {
                mLink = new URL(firstToken);
            }
            else
            {
                mModuleId = ModuleId.parse(firstToken);
            }

            if (tokens.length > 1)
            {
                mLabel = tokens[1];
            }
        }
        catch (final MalformedURLException exception)
        {
            // On a malformed URL, mLink, mModuleId and mLabel keep their earlier values. A fresh
            // instance then reads as INTERNAL with no module.
            aErrorHandler.reportError(getFile(), getLine(),
                    com.garmin.monkeybrains.speaknoevil.Error.Code.MALFORMED_URL, data);
        }

        return aLineList;
    }

    /**
     * Gets the URL associated with this attribute. Will be non-null only if getLinkType()
     * returns EXTERNAL.
     *
     * @return The link URL.
     */
    public URL getLink()
    {
        return mLink;
    }

    /**
     * Gets the related module name associated with this attribute.
     *
     * @return The ModuleId or null if none is referenced
     */
    public ModuleId getModuleId()
    {
        return mModuleId;
    }

    /**
     * Gets the label (just text after the first token) for this reference.
     *
     * @return The label or null if there is none.
     */
    public String getLabel()
    {
        return mLabel;
    }

    /**
     * Tells you what kind of link this is. You can get the target of the
     * link by examining the return type here. If it's EXTERNAL, call getLink() to
     * retrieve the URL. If it's INTERNAL, call getModuleId() to get the target of the link.
     *
     * @return The LinkType of this reference.
     */
    public LinkType getLinkType()
    {
        // INTERNAL is also returned before processLines runs or after a URL failure, so
        // getModuleId may be null here.
        if (mLink == null)
        {
            return LinkType.INTERNAL;
        }
        return LinkType.EXTERNAL;
    }

}
