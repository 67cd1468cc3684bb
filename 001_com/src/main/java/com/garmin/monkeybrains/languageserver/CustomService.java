package com.garmin.monkeybrains.languageserver;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/**
 * Custom messages that can be sent to or from client.
 */
@JsonSegment("custom")
public interface CustomService {

	/**
	 * Make client update all workspace settings values
	 * @param params all workspaces and their settings
	 */
	@JsonNotification
    void updateWorkspaceSettings(WorkspaceSettingsParams params);

	/**
	 * Make client update 'publishWarnings' setting
	 * @param publish Indicates new value of the setting
	 */
	@JsonNotification
    void updatePublishWarningsSetting(boolean[] publish);

	/**
	 * Make client update 'compilerOptions' setting
	 * @param compilerOptions New value of 'compilerOptions' setting
	 */
	@JsonNotification
    void updateCompilerOptionsSetting(String[] compilerOptions);

	/**
	 * Asks client whether the type check message popup was already displayed.
	 */
	@JsonRequest
	CompletableFuture<Boolean> typeCheckMsgDisplayed();
}
