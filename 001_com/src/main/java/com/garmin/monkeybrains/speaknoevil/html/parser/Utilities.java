package com.garmin.monkeybrains.speaknoevil.html.parser;

class Utilities {
    /**
     * Finds the length of white space at the begin of a string.  Tabs are worth 4 spaces.
     *
     * @param line A text line
     * @return The length of the white space
     */
    static int determineMargin(String line) {
        // Counts columns, not characters, so "\t x" gives 5. Stops at the first other character,
        // and an all-blank line returns its full width.
        char[] characters = line.toCharArray();
        int size = 0;
        for (char ch: characters) {
            switch (ch) {
                case '\t':
                    size += 4;
                    break;
                case ' ':
                    size++;
                    break;
                default:
                    return size;
            }
        }
        return size;
    }
}
