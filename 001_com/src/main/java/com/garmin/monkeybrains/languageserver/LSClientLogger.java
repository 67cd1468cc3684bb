package com.garmin.monkeybrains.languageserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.WorkDoneProgressBegin;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.WorkDoneProgressEnd;
import org.eclipse.lsp4j.WorkDoneProgressReport;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Sends messages to client
 */
public class LSClientLogger
{
	/**
	 * The doubled percent sign prints a literal '%', so 42 becomes "Building 42%".
	 */
	private static final String PROGRESS_MSG_FORMAT = "Building %d%%";
	private static LSClientLogger mInstance;

	private LanguageClient mClient;
	private boolean mIsInitialized;
	private boolean mTypeCheckMsgDisplayed;
	private TraceValue mTraceValue;

	/**
	 * Tracks progress of a build split into stages
	 */
	public static class ProgressTracker
	{
		private final String mToken;
		private int mTotalStages;
		private int mCurStage;
		private int mTotalToProcess;
		private int mCurProcessing = 0;

		public ProgressTracker()
		{
			// Each tracker owns one client progress token. Without a client the token is null, and
			// the logger drops every later report or end for it.
			mToken = LSClientLogger.getInstance().startProgress();
			// Starts before the first stage so that the first setNumToProcess call moves it to
			// stage 0.
			mCurStage = -1;
			mTotalStages = 3;
		}

		/**
		 * @param hasTypeCheck Specifies if this tracker needs to track type checking phase
		 */
		public void setNumStages(boolean hasTypeCheck)
		{
			// This only lowers the count; passing true keeps the current value. Call it before
			// recording progress, since the stage count divides every percentage.
			if (!hasTypeCheck)
			{
				mTotalStages = 2;
			}
		}

		/**
		 * Increments stage value and starts reporting progress for the new stage with provided number of items
		 * @param numItems Number of items that will be reported within this stage
		 */
		public void setNumToProcess(int numItems)
		{
			mTotalToProcess = numItems;
			mCurProcessing = 0;
			++mCurStage;
		}

		/**
		 * Increments numbers of processed items within current stage
		 */
		public void recordProgress()
		{
			++mCurProcessing;

			// The current stage's share plus all completed stages. With three stages, in the
			// second stage (index 1) after 5 of 10 items: 0.5 / 3 + 1 / 3 = 0.5, reported as 50.
			float percent = (float)mCurProcessing / mTotalToProcess;
			float progress = percent / mTotalStages + mCurStage * (1.0F / mTotalStages);
			LSClientLogger.getInstance().reportProgress(mToken, (int)(progress * 100));
		}

		/**
		 * Ends the progress reporting. Nothing can be reported through this tracker after this method gets executed.
		 */
		public void endProgress()
		{
			LSClientLogger.getInstance().endProgress(mToken);
		}
	}

	private enum TraceValue
	{
		OFF, MESSAGES, VERBOSE;

		private static final Map<String, TraceValue> valueMap;

		static
		{
			valueMap = new HashMap<>();
			for (TraceValue v : TraceValue.values())
			{
				// Keys are the lower-case names "off", "messages" and "verbose" used by LSP trace
				// settings.
				valueMap.put(v.toString().toLowerCase(), v);
			}
		}

		public static TraceValue getTraceValue(String v)
		{
			TraceValue value = valueMap.get(v);
			// Unknown or null text falls back to OFF.
			return value != null ? value : OFF;
		}
	}

	/**
	 * @return Singleton instance
	 */
	public static LSClientLogger getInstance()
	{
		if (mInstance == null)
		{
			// Created lazily. After retireInstance, the next call yields a new, uninitialized
			// logger.
			mInstance = new LSClientLogger();
		}
		return mInstance;
	}

	/**
	 * Releases instance of the logger
	 */
	public static void retireInstance()
	{
		mInstance = null;
	}

	/**
	 * Initializes logger
	 * @param languageClient Client used to interact with LSP client
	 */
	public void initialize(LanguageClient languageClient)
	{
		// Only the first initialization stores the client. Later calls keep that client but still
		// reset the message flag and the trace level.
		if (!Boolean.TRUE.equals(mIsInitialized))
		{
			mClient = languageClient;
		}
		mIsInitialized = true;
		mTypeCheckMsgDisplayed = false;
		mTraceValue = TraceValue.OFF;
	}

	/**
	 * Indicates that type check message was displayed. This will prevent LS from displaying this message in the future.
	 */
	public void setTypeCheckMsgDisplayed(boolean displayed)
	{
		mTypeCheckMsgDisplayed = displayed;
	}

	/**
	 * @return if type check message was displayed
	 */
	public boolean getTypeCheckMsgDisplayed()
	{
		return mTypeCheckMsgDisplayed;
	}

	/**
	 * Updates trace value
	 * @param value Trace value as defined by LSP
	 */
	public void setTraceValue(String value)
	{
		if (!mIsInitialized)
		{
			return;
		}
		mTraceValue = TraceValue.getTraceValue(value);
	}

	/**
	 * @param value Trace value as defined by LSP
	 * @return Trace value as enum
	 */
	public TraceValue getTraceValue(String value)
	{
		return mTraceValue;
	}

	public void logMessage(String message)
	{
		log(message, MessageType.Log);
	}

	public void logInfoMessage(String message)
	{
		log(message, MessageType.Info);
	}

	public void logWarning(String message)
	{
		log(message, MessageType.Warning);
	}

	public void logError(String message)
	{
		log(message, MessageType.Error);
	}

	/**
	 * Creates progress report in the client for the user to see.
	 * @return Progress report token
	 */
	public String startProgress()
	{
		if (mClient != null)
		{
			String id = UUID.randomUUID().toString();

			WorkDoneProgressCreateParams params = new WorkDoneProgressCreateParams(Either.forLeft(id));
			// The token is created before the begin notification, because LSP requires a token to
			// exist before progress is sent on it.
			mClient.createProgress(params);

			WorkDoneProgressBegin begin = new WorkDoneProgressBegin();
			begin.setCancellable(false);
			begin.setTitle("Monkey C");
			begin.setPercentage(0);
			String message = String.format(PROGRESS_MSG_FORMAT, 0);
			begin.setMessage(message);
			ProgressParams progParams = new ProgressParams(Either.forLeft(id), Either.forLeft(begin));
			mClient.notifyProgress(progParams);
			return id;
		}

		return null;
	}

	/**
	 * Update progress report in client
	 * @param id Progress report token that was generated as the result of startProgress method call
	 * @param percentage Progress value
	 */
	public void reportProgress(String id, int percentage)
	{
		if (mClient != null)
		{
			WorkDoneProgressReport notification = new WorkDoneProgressReport();
			String message = String.format(PROGRESS_MSG_FORMAT, percentage);
			notification.setMessage(message);
			notification.setPercentage(percentage);
			ProgressParams params = new ProgressParams(Either.forLeft(id), Either.forLeft(notification));
			mClient.notifyProgress(params);
		}
	}

	/**
	 * Notifies client that progress report won't be updated anymore and can go away
	 * @param id Progress report token that was generated as the result of startProgress method call
	 */
	public void endProgress(String id)
	{
		if (mClient != null)
		{
			WorkDoneProgressEnd end = new WorkDoneProgressEnd();
			// The end message always reads 100%, whatever value was last reported.
			String message = String.format(PROGRESS_MSG_FORMAT, 100);
			end.setMessage(message);
			ProgressParams params = new ProgressParams(Either.forLeft(id), Either.forLeft(end));
			mClient.notifyProgress(params);
		}
	}

	/**
	 * Shows 'Type check is off' message
	 */
	public void showTypeCheckMessage()
	{
		if (mIsInitialized && !mTypeCheckMsgDisplayed)
		{
			// Set before sending, so the popup shows at most once until initialize resets the
			// flag.
			mTypeCheckMsgDisplayed = true;

			MessageParams params = new MessageParams(MessageType.Info,
				"Turn on type checking to access all the Monkey C language features.");
			mClient.showMessage(params);
		}
	}

	private void log(String message, MessageType type)
	{
		// Messages sent before initialization are dropped.
		if (!mIsInitialized)
		{
			return;
		}

		mClient.logMessage(new MessageParams(type, message));
	}
}
