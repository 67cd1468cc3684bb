package com.garmin.monkeybrains.languageserver.completion;

import com.garmin.connectiq.common.antlr.jungle.JungleParser;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.antlr.mss.MssParser;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.JungleFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SignatureHelp;

/**
 * Base class for classes that assemble {@link CompletionList}s for the {@link MonkeyCTextDocumentService}.
 */
public abstract class CompletionBuilder {

	/**
	 * This class encapsulates and manages the data needed for building completion items.
	 */
	public static class CompletionBuilderContext {
		/**
		 * The {@link FileContext} of the language file for which completion items are being
		 * requested by the client.
		 */
		private final FileContext mFileContext;

		/**
		 * The {@link Position} in the specified {@link #mFileContext}'s language source file
		 * for which {@link CompletionItem}s are sought.
		 */
		private final Position mPosition;

		/**
		 * A character sent by the client which triggered a completion item computation. This value
		 * should be {@code null} if completion items are being computed because the client
		 * invoked a completion command.
		 */
		private final String mTriggerCharacter;

		/**
		 * The workspace context of the workspace to which the supplied {@link FileContext} belongs.
		 */
		private final WorkspaceContext mWorkspaceContext;

		/**
		 * The manager of {@link FileContext}s.
		 */
		private final FileManager mFileManager;

		/**
		 * Constructor that does not have a trigger character.  Useful for when completion items
		 * are requested by the client, as opposed to being requested in response to a client
		 * text change.
		 * 
		 * @param context The {@link FileContext} of the language file for which completion items are
		 *        being requested by the client.
		 * @param position The {@link Position} in the specified {@code context} language file for
		 *        which {@link CompletionItem}s are sought.
		 * @param workspaceContext The {@link WorkspaceContext} of the current project.
		 * @param fileManager The {@link FileManager} for the current project.
		 */
		public CompletionBuilderContext(FileContext context, Position position, WorkspaceContext workspaceContext, FileManager fileManager) {
			this(context, position, null, workspaceContext, fileManager);
		}

		/**
		 * Constructor.
		 * 
		 * @param context The {@link FileContext} of the language file for which completion items are
		 *        being requested by the client.
		 * @param position The {@link Position} in the specified {@code context}'s language file for
		 *        which {@link CompletionItem}s are sought.
		 * @param triggerChar A character sent by the client which triggered a completion item
		 *        computation. This value should be {@code null} if completion items are being
		 *        computed because the client invoked a completion command.
		 * @param workspaceContext The {@link WorkspaceContext} of the current project.
		 * @param fileManager The {@link FileManager} for the current project.
		 */
		public CompletionBuilderContext(FileContext context, Position position, String triggerChar, WorkspaceContext workspaceContext, FileManager fileManager) {
			mFileContext = context;
			mPosition = position;
			mTriggerCharacter = triggerChar;
			mWorkspaceContext = workspaceContext;
			mFileManager = fileManager;
		}

		/**
		 * The {@link FileContext} of the language file for which completion items are being
		 * requested by the client.
		 */
		public FileContext getFileContext() {
			return mFileContext;
		}

		/**
		 * @return The {@link Position} in the specified {@link #getFileContext()}'s language source
		 *         file for which {@link CompletionItem}s are sought.
		 */
		public Position getPosition() {
			return mPosition;
		}

		/**
		 * @return A character sent by the client which triggered a completion item computation.
		 *         This value should be {@code null} if completion items are being computed because
		 *         the client invoked a completion command.
		 */
		public String getTriggerCharacter() {
			return mTriggerCharacter;
		}

		/**
		 * @return The workspace context of the workspace to which the supplied {@link FileContext}
		 *         belongs.
		 */
		public WorkspaceContext getWorkspaceContext() {
			return mWorkspaceContext;
		}

		/**
		 * @return The {@link FileManager} for the current project.
		 */
		public FileManager getFileManager() {
			return mFileManager;
		}
	}

	/**
	 * {@link Command} for triggering a request for completion items from the client.
	 */
	public static final Command COMMAND_TRIGGER_SUGGEST = new Command("Suggest", "editor.action.triggerSuggest");


    /**
     * The {@link FileManager} for the current project.
     */
    protected final FileManager mFileManager;

    /**
     * The {@link WorkspaceContext} of the workspace in which completion items are being requested.
     */
    protected final WorkspaceContext mWorkspaceContext;

    /**
     * @return The {@link ParserRuleContext} at which token parsing should being.
     */
    protected abstract ParserRuleContext getStartContext();

    /**
     * Each specific language builder has different separator tokens required for building the token context.
     *
     * @return a set of language specific separator tokens.
     */
    public abstract Set<Integer> getSeparatorTokens();

    /**
     * @return Each specific language has a different equals token for use in building the token context.
     */
    public abstract Integer getEqualsToken();


    /**
     * Returns null unless the file has a MonkeyC parser and a token context can be built at the
     * position. isRetrigger is passed through to the SignatureHelpBuilder unchanged.
     */
    public static SignatureHelp buildSignatureHelp(CompletionBuilderContext context, boolean isRetrigger) {
        Parser parser = context.getFileContext().getParser();
        // The parser belongs to the file context and is reused across requests. ANTLR's reset
        // rewinds its input and clears parse state left by earlier use.
        if (parser != null) {
            parser.reset();
        }
        // Only MonkeyC files get signature help; Jungle and MSS parsers fall through to the error
        // branch.
        if (parser instanceof MonkeyC2020Parser) {
            SignatureHelpBuilder builder = new SignatureHelpBuilder((MonkeyC2020Parser)parser, context);
            // Parse backwards from the position until the tokens parsed form a complete method/function call
            TokenContextBuilder.TokenContext tokenCtx = buildTokenContext(builder, context.getPosition());
            // The failure was already logged in buildTokenContext, so this branch just returns.
            if (tokenCtx == null) {
                return null;
            }
            SignatureHelp signature = builder.createSignatureHelp(tokenCtx, isRetrigger);
            return signature;
        } else {
            LSClientLogger.getInstance().logError("Could not find parser in file context.");
            return null;
        }
    }

    /**
     * Convenience method to build a TokenContext style object that contains information needed in order to calculate
     * language specific information.
     * Generally this is called within the createSignatureHelp or createCompletionList methods that have language
     * specific actions.
     *
     * @param builder which parser we are trying to create Completion information for.
     * @param pos The {@link Position} in the active file for which {@link TokenContextBuilder.TokenContext} is sought.
     */
    protected static TokenContextBuilder.TokenContext buildTokenContext(CompletionBuilder builder, Position pos) {
        // Parse backwards from the position until the tokens parsed form a complete method/function call
        TokenContextBuilder tokenCtxBuilder = new TokenContextBuilder(builder);
        // Token collection starts from the builder's own start context, so each language decides
        // the root it searches from.
        TokenContextBuilder.TokenContext tokenCtx = tokenCtxBuilder.buildTokenContext(builder.getStartContext(), pos);
        if (tokenCtx == null) {
            LSClientLogger.getInstance().logError("Could not compute token context.");
            return null;
        }
        return tokenCtx;
    }

    /**
     * Utility method for picking the language specific builder for the given CompletionBuilderContext and
     * computing its {@link CompletionList}.
     *
     * @param context The {@link CompletionBuilderContext} for which {@link CompletionList} is being retrieved.
     *
     * @return The {@link CompletionList} for the language input file, or null, if it could not be computed.
     */
    public static CompletionList getCompletionList(CompletionBuilderContext context) {
        // Find the type of the receiver using token context built from the position
        Parser parser = context.getFileContext().getParser();
        // Reset before any builder is constructed, for the same reason as in buildSignatureHelp.
        if (parser != null) {
            parser.reset();
        }
        CompletionBuilder builder;
        // The builder is chosen by the parser's runtime type; a file context with any other parser
        // gets no completions.
        if (parser instanceof MonkeyC2020Parser) {
            builder = new MonkeyCCompletionItemBuilder((MonkeyC2020Parser) parser, context);
        } else if (parser instanceof JungleParser) {
            builder = new JungleCompletionItemBuilder((JungleParser) parser, context);
        } else if (parser instanceof MssParser) {
            builder = new MssCompletionItemBuilder((MssParser) parser, context);
        } else {
            LSClientLogger.getInstance().logError("Could not find parser in file context.");
            return null;
        }

        TokenContextBuilder.TokenContext tokenCtx = buildTokenContext(builder, context.getPosition());
        if (tokenCtx == null) {
            return null;
        }
        // May be null for a builder that keeps the base implementation; that null is returned to
        // the caller unchanged.
        CompletionList list = builder.createCompletionList(tokenCtx);
        return list;
    }

	/**
	 * Convenience method for creating new completion items.
	 * 
	 * @param text Will be used both for {@link CompletionItem#setLabel(String)} and
	 *        {@link CompletionItem#setTextEditText(String)}
	 */
	protected static CompletionItem createCompletionItem(String text) {
		// With empty prefix and suffix, the inserted text equals the label.
		return createCompletionItem(text, "", "");
	}

	/**
	 * Convenience method for creating new completion items.
	 * 
	 * @param text Will be used both for {@link CompletionItem#setLabel(String)} and
	 *        {@link CompletionItem#setTextEditText(String)}
	 * @param suffix A suffix that will be appended to {@code text} for the
	 *        {@link CompletionItem#setTextEditText(String)}.
	 */
	protected static CompletionItem createCompletionItem(String text, String suffix) {
		// For example, text "x" with suffix "()" gives label "x" and inserted text "x()".
		return createCompletionItem(text, "", suffix);
	}

	/**
	 * Convenience method for creating new completion items.
	 * 
	 * @param text Will be used for {@link CompletionItem#setLabel(String)}. This text will also be
	 *        appended to {@code prefix} and {@code suffix} to set {@link CompletionItem#setTextEditText(String)}.
	 * @param prefix A prefix that will be prepended to {@code text} for the
	 *        {@link CompletionItem#setTextEditText(String)}.
	 * @param suffix A suffix that will be appended to {@code text} for the
	 *        {@link CompletionItem#setTextEditText(String)}.
	 */
	protected static CompletionItem createCompletionItem(String text, String prefix, String suffix) {
		CompletionItem item = new CompletionItem(text);
		// Only the inserted text carries prefix and suffix. For example, prefix "@", text "x" and
		// suffix "()" give label "x" but insert "@x()".
		item.setTextEditText(prefix + text + suffix);
		return item;
	}

    /**
     * Constructor.
     * 
     * @param context The {@link CompletionBuilderContext} supplying the {@link FileManager} and
     *        {@link WorkspaceContext} in which completion items are being requested.
     */
    public CompletionBuilder(CompletionBuilderContext context) {
        // Both are captured once here; later changes to the context object's fields are not seen.
        mFileManager = context.getFileManager();
        mWorkspaceContext = context.getWorkspaceContext();
    }

    /**
     * If there isn't a more specific create method for your language, you should use this method
     * to create a CompletionList.
     * 
     * @param tokenCtx The token context built from the requested position.
     *
     * @return A {@link CompletionList} containing the completion items provided by the builder.
     */
    public CompletionList createCompletionList(TokenContextBuilder.TokenContext tokenCtx) {
        // Base default returns null, which getCompletionList passes on as "no list".
        return null;
    }

    /**
     * Each language builder needs to do token processing differently when building the token context.
     *
     * @param token is the token name.
     * @param tNode is the actual token.
     * @param includeCtx a language specific flag passed while building the token context.
     */
    public abstract void processToken(String token, TerminalNode tNode, boolean includeCtx);

    /**
     * Utility to find the annotations in the jungle files of the workspace's {@link JungleManager}, the evaluated
     * device's excluded annotations and the workspace source files, and filter out any duplicates.
     * 
     * @param result The list to which completion items for newly found annotations are added.
     * @param prefix A prefix prepended to each annotation for the completion item's text.
     * @param addedAnnotations A set that is used to collect the matched annotations.
     */
    protected void addAnnotationCompletionItems(List<CompletionItem> result, String prefix, Set<String> addedAnnotations) {
        // Check annotations in supplied Jungle lists
        JungleManager manager = mWorkspaceContext.getJungleManager();
        // Without a jungle manager, jungle-file annotations are skipped, but the device and source
        // steps still run.
        if (manager != null) {
            for (File jungleFile : manager.getJungleFiles()) {
                JungleFileContext fileContext = mFileManager.getContextForJungleFile(jungleFile);
                // Jungle files with no context in the file manager contribute nothing.
                if (fileContext != null) {
                    Set<String> fileAnnotations = fileContext.getAnnotationLocations().keySet();
                    for (String annotation : fileAnnotations) {
                        // Set.add returns false for a name already present. Each annotation is
                        // therefore added once, by the first source that has it, including names
                        // the caller put in the set beforehand. Result order follows source order:
                        // jungle files, then device excludes, then source files.
                        if (addedAnnotations.add(annotation)) {
                            result.add(createCompletionItem(annotation, prefix, ""));
                        }
                    }
                }
            }
        }

        // Check device excluded annotations
        Qualifier qualifier = mWorkspaceContext.getEvaluatedDevice();
        if (qualifier != null) {
            for (StringValue annotation : qualifier.getExcludeAnnotations()) {
                // The item text is the StringValue's toString form.
                String annotationStr = annotation.toString();
                if (addedAnnotations.add(annotationStr)) {
                    result.add(createCompletionItem(annotationStr, prefix, ""));
                }
            }
        }

        // Check workspace resident files
        for (File file : mWorkspaceContext.getWorkspaceSourceFiles()) {
            // Source files with no MonkeyC context in the file manager are skipped.
            MonkeyCFileContext fileContext = mFileManager.getContextForMonkeyCFile(file);
            if (fileContext != null) {
                for (String annotation : fileContext.getAnnotations()) {
                    // Shares the same set, so names already found in jungle files or device
                    // excludes are not repeated.
                    if (addedAnnotations.add(annotation)) {
                        result.add(createCompletionItem(annotation, prefix, ""));
                    }
                }
            }
        }
    }
}
