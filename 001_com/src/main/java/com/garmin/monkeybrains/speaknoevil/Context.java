package com.garmin.monkeybrains.speaknoevil;

import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.util.Stack;

/**
 * The current speaknoevil context.
 */
public abstract class Context {

    /**
     * The format of the output.
     */
    public static enum Format {
        /** The output format is HTML. */
        HTML,
        /** The output format is Markdown. */
        MARKDOWN;

        /**
         * Determines whether the format is HTML.
         *
         * @return
         *     {@code true} if the format is HTML; {@code false} if the format
         *     is anything else (presently, only if it is {@link #MARKDOWN}).
         */
        public boolean isHtml() {
            return (this == HTML);
        }
    }


    /** The error handler to use when errors are discovered. */
    private final ErrorHandler mErrorHandler;

    /** A stack of api members currently being processed */
    private Stack<ModuleEntry> mCurMemberStack;


    /**
     * Constructs a {@link Context}.
     *
     * @param aErrorHandler
     *     The {@link ErrorHandler} to which any errors should be reported.
     */
    public Context(final ErrorHandler aErrorHandler) {
        mErrorHandler = aErrorHandler;
        // The stack starts empty, so errors carry no file or line until a member is pushed.
        mCurMemberStack = new Stack<ModuleEntry>();
    }


    /**
     * Finds an API entry by its module identifier.
     *
     * @param moduleId
     *     A {@link ModuleId} to be searched for within the modules and their sub-types.
     * @return
     *     Null if the identifier doesn't represent an API type; a valid and
     *     non-null reference if the identifier is a valid API type.
     */
    public abstract ModuleEntry find(final ModuleId moduleId);

    /**
     * @return
     *     A reference to a valid {@link ErrorHandler} instance.
     */
    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }


    /**
     * Reports an error to the error handler.
     *
     * @param aErrorCode
     *     The error code.
     * @param aArgs
     *     The arguments necessary to format the error message.
     */
    public void reportError(final Error.Code aErrorCode, final Object... aArgs) {
        // An error is tied to the innermost member on the stack. With no member, it is reported
        // without a location.
        if (mCurMemberStack.isEmpty()) {
            mErrorHandler.reportError(aErrorCode, aArgs);
        } else {
            final ModuleEntry entry = mCurMemberStack.peek();
            mErrorHandler.reportError(entry.getFile(), entry.getLine(), aErrorCode, aArgs);
        }
    }


    /**
     * @return
     *     The {@link Format} of the output.
     */
    public abstract Format getFormat();

    /**
     * Returns whether the given {@link ModuleId} identifies an API type.
     *
     * @param moduleId
     *     A {@link ModuleId} that needs to be checked for whether or not
     *     it identifies an API type.
     * @return
     *     {@code true} if the {@link ModuleId} identifies an API type;
     *     {@code false} if it does not.
     */
    public abstract boolean isApiType(final ModuleId moduleId);

    /**
     * Pushes the given api member onto the stack for processing
     *
     * @param entry
     *     {@link ModuleEntry} to process.
     */
    public void pushCurrentMember(final ModuleEntry entry) {
        // Each push should be matched by popCurrentMember, otherwise later errors point at the
        // wrong member.
        mCurMemberStack.push(entry);
    }

    /**
     * Pops an api member off the stack.
     */
    public void popCurrentMember() {
        // Popping an empty stack does nothing, so an extra pop never throws EmptyStackException.
        if (!mCurMemberStack.isEmpty()) {
            mCurMemberStack.pop();
        }
    }
}
