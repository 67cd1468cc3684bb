/*
 * Turns the extension settings a client sends at startup into an immutable InitializationOptions
 * holder, and answers, for each language feature, whether the client lets the server register that
 * feature dynamically. getSettings renders the options object as text, reads it back as a JSON
 * tree with Jackson, and pulls four named keys from it. Any exception while doing so yields a
 * fallback holder instead of propagating. Every capability check follows one pattern: a missing
 * capability block, or a dynamicRegistration flag that is null or false, counts as unsupported.
 */
package com.garmin.monkeybrains.languageserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.util.List;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.DeclarationCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;

/**
 * Helper methods to deal with client capabilities and settings
 */
public class LSClientUtils
{
	/**
	 * Key names looked up in the top-level options JSON. They must match the names the client
	 * sends; a key that is absent sends getSettings to its fallback result.
	 */
	private static final String SETTING_COMPILER_OPTIONS = "compilerOptions";
	private static final String SETTING_PUBLISH_WARNINGS = "publishWarnings";
	private static final String SETTING_TYPE_CHECK_MSG = "typeCheckMsgDisplayed";
	private static final String SETTING_WORKSPACES = "workspaceSettings";

	/**
	 * Read-only snapshot built by getSettings. The list and compiler options are stored as given,
	 * without copying. The workspace list is null when parsing failed, so callers must check it
	 * before iterating.
	 */
	public static class InitializationOptions
	{
		private final List<WorkspaceSettingsParams> mWorkspaceSettings;
		private final boolean mPublishWarnings;
		private final boolean mTypeCheckMsgDisplayed;
		private final LSUtils.CompilerOptions mCompilerOptions;

		/**
		 * Parameter order differs from the order in which the fields are assigned, so callers must
		 * pass publishWarnings before typeCheckMsgDisplayed.
		 */
		public InitializationOptions(List<WorkspaceSettingsParams> workspaceSettings, boolean publishWarnings,
									 boolean typeCheckMsgDisplayed, LSUtils.CompilerOptions compilerOptions)
		{
			mWorkspaceSettings = workspaceSettings;
			mPublishWarnings = publishWarnings;
			mCompilerOptions = compilerOptions;
			mTypeCheckMsgDisplayed = typeCheckMsgDisplayed;
		}

		public List<WorkspaceSettingsParams> getWorkspaceSettings()
		{
			return mWorkspaceSettings;
		}

		public boolean publishWarnings()
		{
			return mPublishWarnings;
		}

		public boolean getTypeCheckMsgDisplayed()
		{
			return mTypeCheckMsgDisplayed;
		}

		public LSUtils.CompilerOptions getCompilerOptions()
		{
			return mCompilerOptions;
		}
	}

	/**
	 * Extracts extension settings from 'initializationOptions'
	 * @param initializeOptions Object that contains extension settings values
	 */
	public static InitializationOptions getSettings(Object initializeOptions)
	{
		// Defaults used only if parsing fails before these variables are reassigned. A value read
		// successfully is kept even if a later step throws: if publishWarnings parses as false and
		// the compilerOptions key is missing, the fallback still carries false.
		boolean publishWarnings = true;
		boolean typeCheckMsgDisplayed = false;

		try
		{
			ObjectMapper objectMapper = new ObjectMapper();

			// Relies on toString yielding JSON text. If it does not, readTree throws and the
			// fallback is returned. A null options object also ends in the fallback, through the
			// NullPointerException raised here.
			String optionsStr = initializeOptions.toString();
			JsonNode node = objectMapper.readTree(optionsStr);

			// JsonNode.get returns null for a missing key, so asBoolean then throws and the catch
			// block takes over. asBoolean also converts non-boolean nodes rather than failing: the
			// text "true" gives true, a nonzero number gives true, and anything else gives false.
			JsonNode warningsNode = node.get(SETTING_PUBLISH_WARNINGS);
			publishWarnings = warningsNode.asBoolean();

			JsonNode optionsNode = node.get(SETTING_COMPILER_OPTIONS);
			// asText gives the node's text form, which LSUtils.getCompilerOptions then parses. An
			// options string that getCompilerOptions rejects with an exception also leads to the
			// fallback, which discards the flags that would otherwise be returned here.
			String options = optionsNode.asText();
			LSUtils.CompilerOptions opts = LSUtils.getCompilerOptions(options);

			// Read after the compiler options, so if those fail this flag keeps its default of
			// false in the fallback result.
			JsonNode typeCheckNode = node.get(SETTING_TYPE_CHECK_MSG);
			typeCheckMsgDisplayed = typeCheckNode.asBoolean();

			JsonNode workspaceSettingsNode = node.get(SETTING_WORKSPACES);
			// The anonymous TypeReference keeps the generic element type at runtime, so Jackson
			// binds each array entry to a WorkspaceSettingsParams instead of a plain map.
			ObjectReader reader = objectMapper.readerFor(new TypeReference<List<WorkspaceSettingsParams>>(){});
			List<WorkspaceSettingsParams> settings = reader.readValue(workspaceSettingsNode);
			return new InitializationOptions(settings, publishWarnings, typeCheckMsgDisplayed, opts);
		}
		catch (Exception ex)
		{
			// Fallback result: no workspace settings (null), whichever flags were read before the
			// failure, and compiler options parsed from an empty string, so callers always get a
			// non-null CompilerOptions.
			return new InitializationOptions(null, publishWarnings, typeCheckMsgDisplayed, new LSUtils.CompilerOptions(""));
		}
	}

	/**
	 * Determines if client supports dynamic registration of text document synchronization
	 */
	public static boolean isDynamicTextDocumentSyncSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		// The argument itself must be non-null, because only the nested block is checked.
		// getDynamicRegistration returns a Boolean that may be null, and Boolean.TRUE.equals maps
		// null to false without the unboxing exception a plain if would raise. The same reasoning
		// applies to each check below.
		SynchronizationCapabilities syncCap = textDocCapabilities.getSynchronization();
		if (syncCap != null)
		{
			return Boolean.TRUE.equals(syncCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic folding range registration
	 */
	public static boolean isDynamicFoldingRangeRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		// Folding ranges use the same rule: the server may register dynamically only when the
		// client reports the flag as explicitly true.
		FoldingRangeCapabilities foldingRangeCap = textDocCapabilities.getFoldingRange();
		if (foldingRangeCap != null)
		{
			return Boolean.TRUE.equals(foldingRangeCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of hovers
	 */
	public static boolean isDynamicHoverRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		HoverCapabilities hoverCap = textDocCapabilities.getHover();
		if (hoverCap != null)
		{
			return Boolean.TRUE.equals(hoverCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of declarations
	 */
	public static boolean isDynamicDeclarationRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		DeclarationCapabilities declarationCap = textDocCapabilities.getDeclaration();
		if (declarationCap != null)
		{
			return Boolean.TRUE.equals(declarationCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of definitions
	 */
	public static boolean isDynamicDefinitionRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		DefinitionCapabilities definitionCap = textDocCapabilities.getDefinition();
		if (definitionCap != null)
		{
			return Boolean.TRUE.equals(definitionCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of implementations
	 */
	public static boolean isDynamicImplementationRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		ImplementationCapabilities implementationCap = textDocCapabilities.getImplementation();
		if (implementationCap != null)
		{
			return Boolean.TRUE.equals(implementationCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of type definitions
	 */
	public static boolean isDynamicTypeDefinitionRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		TypeDefinitionCapabilities typeDefCap = textDocCapabilities.getTypeDefinition();
		if (typeDefCap != null)
		{
			return Boolean.TRUE.equals(typeDefCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of references
	 */
	public static boolean isDynamicReferencesRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		ReferencesCapabilities referencesCap = textDocCapabilities.getReferences();
		if (referencesCap != null)
		{
			return Boolean.TRUE.equals(referencesCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of type hierarchy
	 */
	public static boolean isDynamicTypeHierarchyRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		// Type hierarchy capabilities are read from the text document block rather than the
		// workspace block, like the other document features.
		TypeHierarchyCapabilities typeHierarchyCap = textDocCapabilities.getTypeHierarchy();
		if (typeHierarchyCap != null)
		{
			return Boolean.TRUE.equals(typeHierarchyCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of document highlights
	 */
	public static boolean isDynamicDocumentHighlightRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		DocumentHighlightCapabilities highlightCap = textDocCapabilities.getDocumentHighlight();
		if (highlightCap != null)
		{
			return Boolean.TRUE.equals(highlightCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of document symbols
	 */
	public static boolean isDynamicDocumentSymbolRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		DocumentSymbolCapabilities docSymbolCap = textDocCapabilities.getDocumentSymbol();
		if (docSymbolCap != null)
		{
			return Boolean.TRUE.equals(docSymbolCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of code completion
	 */
	public static boolean isDynamicCodeCompletionRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		CompletionCapabilities completionCap = textDocCapabilities.getCompletion();
		if (completionCap != null)
		{
			return Boolean.TRUE.equals(completionCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of signature help
	 */
	public static boolean isDynamicSignatureHelpRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		SignatureHelpCapabilities signatureHelpCap = textDocCapabilities.getSignatureHelp();
		if (signatureHelpCap != null)
		{
			return Boolean.TRUE.equals(signatureHelpCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of renames
	 */
	public static boolean isDynamicRenamingRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		RenameCapabilities renameCap = textDocCapabilities.getRename();
		if (renameCap != null)
		{
			return Boolean.TRUE.equals(renameCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of call hierarchy
	 */
	public static boolean isDynamicCallHierarchyRegistrationSupported(TextDocumentClientCapabilities textDocCapabilities)
	{
		// An older client that omits the call hierarchy block gets false here, so the caller must
		// fall back to static registration or leave the feature off.
		CallHierarchyCapabilities callHierarchyCap = textDocCapabilities.getCallHierarchy();
		if (callHierarchyCap != null)
		{
			return Boolean.TRUE.equals(callHierarchyCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of workspace symbols
	 */
	public static boolean isDynamicWorkspaceSymbolsRegistrationSupported(WorkspaceClientCapabilities workspaceCapabilities)
	{
		// Workspace-level counterpart of the document checks. It takes
		// WorkspaceClientCapabilities, which must also be non-null, and treats a missing symbol
		// block as unsupported.
		SymbolCapabilities symbolCap = workspaceCapabilities.getSymbol();
		if (symbolCap != null)
		{
			return Boolean.TRUE.equals(symbolCap.getDynamicRegistration());
		}
		return false;
	}

	/**
	 * Determines if client supports dynamic registration of workspace file operations
	 */
	public static boolean isDynamicWorkspaceFileOperationsRegistrationSupported(WorkspaceClientCapabilities workspaceCapabilities)
	{
		// The dynamic registration flag sits on the file operations block as a whole, so a single
		// true answer covers every file operation the block describes.
		FileOperationsWorkspaceCapabilities fileOperationsCap = workspaceCapabilities.getFileOperations();
		if (fileOperationsCap != null)
		{
			return Boolean.TRUE.equals(fileOperationsCap.getDynamicRegistration());
		}
		return false;
	}
}
