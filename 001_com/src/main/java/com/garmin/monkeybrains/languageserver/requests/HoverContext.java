/*
 * Builds the hover shown for the symbol at a position, once at construction. The file's parsed
 * context supplies the symbol, and annotations and symbol constants are excluded. The symbol's own
 * hover text becomes markdown content spanning the symbol's range.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;

import java.io.File;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;

public class HoverContext {
    private final Hover mHover;

    public HoverContext(FileManager fileManager, RequestContext requestCtx, Position position) {
        mHover = buildHover(fileManager, requestCtx, position);
    }

    public Hover getHover() {
        return mHover;
    }
    
    /**
     * Returns null, which the protocol treats as no hover, on every failure path, including a
     * symbol that has no hover text.
     */
    private Hover buildHover(FileManager fileManager, RequestContext requestCtx, Position pos) {
        File file = requestCtx.getFile();
        MonkeyCFileContext fileCtx = fileManager.getContextForMonkeyCFile(file);
        if (fileCtx == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to build hover information for file '%s'.", file.getAbsolutePath())
            );

            return null;
        }

        MonkeyCSymbolContext symbolCtx = fileCtx.getSymbolAtPosition(file, pos);
        if (symbolCtx == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to find symbol in file '%s'.", file.getAbsolutePath())
            );

            return null;
        }

        if (symbolCtx.isAnnotation() || symbolCtx.isSymbolConstant()) {
            LSClientLogger.getInstance().logError(
                String.format(
                    "Unable to build hover information for symbol '%s' in file '%s'.",
                    symbolCtx.getName(),
                    file.getAbsolutePath()
                )
            );

            return null;
        }

        Hover result = new Hover();
        // The range is set before the text is checked, but the Hover is dropped if the text turns
        // out to be null.
        result.setRange(symbolCtx.getRange());

        String hoverInfo = symbolCtx.getHoverInfo();
        if (hoverInfo == null) {
            return null;
        }

        // The text is sent as markdown, so any markdown syntax in it is rendered by the client.
        result.setContents(new MarkupContent("markdown",hoverInfo));

        return result;
    }
}
