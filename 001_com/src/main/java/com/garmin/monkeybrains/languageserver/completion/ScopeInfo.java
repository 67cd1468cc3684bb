package com.garmin.monkeybrains.languageserver.completion;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Util class to collect information about the current scope as we
 * traverse it, including all imports, using aliases, locals, id,
 * completion contexts, etc.
 */
public class ScopeInfo
{
    /**
     * Module path segments in the order they were added. Nothing here removes a segment, so getId
     * reflects every module added so far.
     */
    private final List<String> mCurId = new ArrayList<String>();
    private final Set<String> mLocals = new HashSet<String>();
    private final Set<NamespaceId> mImportdefs = new HashSet<NamespaceId>();
    private final Map<String, NamespaceId> mUsingAliasMap = new HashMap<String, NamespaceId>();

    //Whether or not we are currently in the middle of a class definition
    private boolean mInClass = false;

    //Whether or not we are currently in a static context
    private boolean mStatic = true;

    //Whether or not we are currently in a loop
    private boolean mInLoop = false;

    // Whether or not we are currently in an interface definition
    private boolean mInInterface = false;

    //The name of the current function we are traversing
    private String mFunctionName = null;

    // Name of the class that the current class extends from, if any
    private String mSuperClassName = null;

    //The parser context representing the current function we are traversing
    private MonkeyC2020Parser.FunctiondefContext mFunctiondefContext = null;

    //The parser context representing the statement that we are trying to
    //get completions for
    private ParserRuleContext mCompletionStatement = null;

    /**
     * Sets the id of the current module.
     *
     * @param id The id of the module
     */
    public void addModule(String id)
    {
        mCurId.add(id);
    }

    /**
     * Adds a local token we've found to the function's locals
     *
     * @param name The name of the local token
     */
    public void addLocal(String name)
    {
        mLocals.add(name);
    }

    /**
     * Adds an import def to the current scope
     *
     * @param id NamespaceId of the importdef
     */
    public void addImportdef(NamespaceId id)
    {
        mImportdefs.add(id);
        // Each import also becomes an alias under its last segment, so Toybox.Graphics is stored
        // under "Graphics" and processSignature treats it like a using alias. A later import or
        // using with the same last name replaces the entry.
        mUsingAliasMap.put(id.getLastModule(), id);
    }

    /**
     * Adds a using def to the current scope
     *
     * @param name Name of the alias to set
     * @param id NamespaceId representing the usingdef
     */
    public void addUsingdef(String name, NamespaceId id)
    {
        // Overwrites any alias of the same name, including one added by addImportdef.
        mUsingAliasMap.put(name, id);
    }

    /**
     * Sets a flag to indicate that we have entered a class definition
     */
    public void setInClass()
    {
        // This and the other flag setters only ever set true. Nothing in this class clears them.
        mInClass = true;
    }

    /**
     * Sets a flag to indicate that we have entered a loop
     */
    public void setInLoop()
    {
        mInLoop = true;
    }

    /**
     * Sets a flag to indicate that we have entered a interface definition
     */
    public void setInInterface()
    {
        mInInterface = true;
    }

    /**
     * The scope counts as static until this is called with false, since mStatic starts as true.
     */
    public void setStatic(boolean isStatic)
    {
        mStatic = isStatic;
    }

    /**
     * Sets the name of the function we are currently in
     *
     * @param name The name of the function
     */
    public void setFunctionName(String name)
    {
        mFunctionName = name;
    }

    /**
     * Sets the name of the class that the current class extends
     *
     * @param name The name of the super class
     */
    public void setSuperClassName(String name)
    {
        mSuperClassName = name;
    }

    /**
     * Sets the current statement context that we are trying to get
     * completions on
     *
     * @param ctx The statement context
     */
    public void setCompletionContext(ParserRuleContext ctx)
    {
        mCompletionStatement = ctx;
    }

    /**
     * Sets the function context of the current function we are
     * traversing
     *
     * @param ctx The function context
     */
    public void setFunctionContext(MonkeyC2020Parser.FunctiondefContext ctx)
    {
        mFunctiondefContext = ctx;
    }

    /**
     * Returns the NamespaceId for the current module
     */
    public NamespaceId getId()
    {
        return NamespaceId.get(mCurId);
    }

    /**
     * Returns the set of all the locals we've seen
     */
    public Set<String> getLocals()
    {
        // This getter and the next two return the live collections rather than copies, so changes
        // made by callers alter this scope.
        return mLocals;
    }

    /**
     * Returns the set of all the importdefs
     */
    public Set<NamespaceId> getImportdefs()
    {
        return mImportdefs;
    }

    /**
     * Returns the map of all the aliases for the using defs
     * encountered so far
     * (last module in moduleId) -> moduleId eg. "F" -> "Toybox.Graphics.F"
     */
    public Map<String, NamespaceId> getUsingAliasMap()
    {
        return mUsingAliasMap;
    }

    /**
     * Returns a boolean indicating whether we are currently in
     * a classdef
     */
    public boolean inClass()
    {
        return mInClass;
    }

    /**
     * Returns whether or not this statement is contained in a loop
     */
    public boolean inLoop()
    {
        return mInLoop;
    }

    /**
     * Returns whether or not we are currently in an interface
     * definition
     */
    public boolean inInterface()
    {
        return mInInterface;
    }

    /**
     * Returns whether or not this statement is contained in a
     * static function
     */
    public boolean isStatic()
    {
        return mStatic;
    }

    /**
     * Returns the name of the function we are currently in,
     * or null if not in a function
     */
    public String getFunctionName()
    {
        return mFunctionName;
    }

    /**
     * Returns the name of the class that the current class extends,
     * or null if the class does not extend another class, or if we
     * are not in a class.
     */
    public String getSuperClass()
    {
        return mSuperClassName;
    }

    /**
     * Returns the function context for the function we are currently
     * in, or null if not in a function
     */
    public MonkeyC2020Parser.FunctiondefContext getFunctionCtx()
    {
        return mFunctiondefContext;
    }

    /**
     * Returns the rule index of the completion context
     */
    public Integer getCompletionRule()
    {
        // Null when no completion statement has been set.
        if (mCompletionStatement != null)
        {
            return mCompletionStatement.getRuleIndex();
        }
        return null;
    }

    /**
     * Returns the completion context by removing all tokens after
     * the token at index cursorIndex
     *
     * @param cursorIndex The index of the cursor position. This token
     *                    will be included in the completion context,
     *                    but everything after it will be ignored
     * @param removeLastChild Indicates whether or not we should
     *                        remove the last child from the completion
     *                        context after processing
     */
    public ParserRuleContext getCompletionCtx(int cursorIndex, boolean removeLastChild)
    {
        // Trimming edits mCompletionStatement in place. A second call works on the already
        // shortened tree, and with removeLastChild it drops yet another child.
        if (mCompletionStatement != null)
        {
            removeChildrenAfterToken(mCompletionStatement, cursorIndex);

            if (removeLastChild)
            {
                mCompletionStatement.removeLastChild();
            }
        }

        return mCompletionStatement;
    }

    /**
     * Removes all of the children of an input contexts whose tokens
     * occur after the position of the input token.
     *
     * @param ctx The input context
     * @param cursorPos The index of the token after which child tokens are removed
     */
    private void removeChildrenAfterToken(ParserRuleContext ctx, int cursorPos)
    {
        List<ParseTree> children = ctx.children;
        // Walks the children from last to first, so the child at i is always the current last one
        // and removeLastChild removes exactly it. For example, with terminals at token indices 3,
        // 4, 5 and 6 and cursorPos 4, indices 6 and 5 are removed and index 4 stops the loop.
        for (int i = children.size() - 1; i >= 0; i--)
        {
            ParseTree child = children.get(i);
            if (child instanceof TerminalNode)
            {
                TerminalNode childNode = (TerminalNode) child;
                int index = childNode.getSymbol().getTokenIndex();
                if (index > cursorPos)
                {
                    ctx.removeLastChild();
                }
                else
                {
                    break;
                }
            }
            else if (child instanceof ParserRuleContext)
            {
                ParserRuleContext childContext = (ParserRuleContext) child;
                int startTokenIndex = childContext.start.getTokenIndex();
                // A child that starts at or before the cursor is the last one kept. Every earlier
                // child precedes it, so the loop stops after handling it.
                if (startTokenIndex <= cursorPos)
                {
                    int endTokenIndex = childContext.stop.getTokenIndex();
                    // Only a child that straddles the cursor is trimmed recursively. One that ends
                    // at or before the cursor is kept whole.
                    if (endTokenIndex > cursorPos)
                    {
                        removeChildrenAfterToken(childContext, cursorPos);
                    }
                    break;
                }
                else
                {
                    // This child starts after the cursor, so it is dropped whole without looking
                    // inside.
                    ctx.removeLastChild();
                }
            }
        }
    }
}
