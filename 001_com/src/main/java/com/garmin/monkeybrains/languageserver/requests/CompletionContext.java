package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.completion.CompletionBuilder;
import com.garmin.monkeybrains.languageserver.project.FileContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;

import java.io.File;

import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.Position;

/**
 * Container for all the information required to provide Completion request results.
 */
public class CompletionContext
{
	/**
	 * Constructor.
	 *
	 * @param 	fileManager 	The file manager for the request.
	 * @param 	requestCtx 		The request context that initiated a completion list build.
	 * @param 	position 		The position for the completion request.
	 * @param 	triggerChar 	The string value of the trigger character.
	 */
	public CompletionContext(FileManager fileManager, RequestContext requestCtx, Position position, String triggerChar)
	{
		// The list is built once here, so later edits or moves do not change the result.
		mCompletionList = buildCompletionList(fileManager, requestCtx, position, triggerChar);
	}

	/**
	 * Returns the completion list built for the request.
	 */
	public CompletionList getCompletionList()
	{
		return mCompletionList;
	}

	/**
	 * Builds a completion list for a given workspace context, file, and cursor location.
	 *
	 * @param fileManager The file manager for the request.
	 * @param requestCtx 	The request context that initiated a completion list build.
	 * @param position 		The position for the completion request.
	 * @param triggerChar 	The string value of the trigger character.
	 * @return Returns a completion list matching the provided parameters.
	 */
	private CompletionList buildCompletionList(FileManager fileManager, RequestContext requestCtx, Position position, String triggerChar)
	{
		File file = requestCtx.getFile();
		// The generic file context is used rather than the Monkey C one, so any file type the
		// manager knows can be completed.
		FileContext fileCtx = fileManager.getContextForFile(file);
		if (fileCtx == null)
		{
			LSClientLogger.getInstance().logError(String.format("Unable to build completion list for file '%s'. Could not find file context.", file.getAbsolutePath()));
			// An empty list is returned rather than null, so getCompletionList never yields null.
			return new CompletionList();
		}

		CompletionBuilder.CompletionBuilderContext context = new CompletionBuilder.CompletionBuilderContext(fileCtx, position, triggerChar, requestCtx.getWorkspaceContext(), fileManager);
		CompletionList list = CompletionBuilder.getCompletionList(context);
		// The builder may return null. The empty list below keeps the non-null result that callers
		// rely on.
		if (list == null)
		{
			LSClientLogger.getInstance().logError(String.format("Unable to build completion list for file '%s'.", file.getAbsolutePath()));
			return new CompletionList();
		}
		return list;
	}

	private final CompletionList mCompletionList;
}
