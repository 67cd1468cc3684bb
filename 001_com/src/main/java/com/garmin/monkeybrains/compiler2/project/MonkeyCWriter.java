/*
 * Builds indented Monkey C source text in one buffer, taking the indent depth from the braces in
 * each line passed to emitLine. Each line gets four spaces per level, while emit appends raw text
 * and emitNewLine ends a line.
 */
package com.garmin.monkeybrains.compiler2.project;

public class MonkeyCWriter {

    private final StringBuilder mOut;
    private int mTabCount;
    private boolean mPrevLineCloseBrace;

    public MonkeyCWriter() {
        this(0);
    }

    public MonkeyCWriter(int tabCount) {
        mOut = new StringBuilder();
        mTabCount = tabCount;
        mPrevLineCloseBrace = false;
    }

    public void emitLine(String text) {
        int indexClose = text.indexOf("}");
        int indexOpen = text.indexOf("{");
        // A "{" opens only if it comes after any "}", so "} else {" both closes and reopens, while
        // "{ }" leaves the depth unchanged.
        boolean open = ((indexOpen != -1) && (indexOpen > indexClose));
        boolean close = ((indexClose != -1) && (open || (indexOpen == -1)));
        if (close) {
            // Lowering the depth before writing puts a closing line at its outer level.
            mTabCount--;
            // Only a line that just closes requests a blank line before the next non-closing line.
            mPrevLineCloseBrace = !open;
        } else if (mPrevLineCloseBrace) {
            // Leave a blank line after a closing brace
            mOut.append("\n");
            mPrevLineCloseBrace = false;
        }
        // The newline goes before the text, so output starts with a newline and the last line has
        // none.
        mOut.append("\n");
        for (int i = 0; i < mTabCount; i++) {
            mOut.append("    ");
        }
        mOut.append(text);

        if (open) {
            mTabCount++;
        }
    }

    public void emit(String text) {
        mOut.append(text);
    }

    public void emitNewLine() {
        // Clearing the flag stops emitLine adding a second blank line.
        mPrevLineCloseBrace = false;
        mOut.append("\n");
    }

    public int getTabCount() {
        return mTabCount;
    }

    @Override
    public String toString() {
        return mOut.toString();
    }
}
