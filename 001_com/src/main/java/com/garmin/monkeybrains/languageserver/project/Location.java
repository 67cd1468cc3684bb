/*
 * Source range confined to a single line. It extends the LSP Location, which holds a file URI, and
 * adds line and column fields with an ordering so it can key sorted maps. The factory methods
 * convert ANTLR token lines, which are 1-based, into 0-based LSP lines.
 */
package com.garmin.monkeybrains.languageserver.project;

import java.io.File;

import org.antlr.v4.runtime.Token;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class Location extends org.eclipse.lsp4j.Location implements Comparable<Location>
{
    private final int mLine;
    private final int mStartPosition;
    private final int mEndPosition;

    public static Location getLocation(File file, Token token, String value) {
        return getLocation(file, token, value, false);
    }
   
    public static Location getLocation(File file, Token token, String value, boolean isString)
    {
        int startPos = token.getCharPositionInLine();
        if (isString) {
            startPos++;
        }
        int endPos = startPos + value.length();
        return new Location(file, token.getLine() - 1, startPos, endPos);
    }

    /**
     * The line text is read as 1-based and stored as 0-based. Non-numeric text makes parseInt
     * throw NumberFormatException.
     */
    public Location(String file, String line, String startPos, String endPos)
    {
        this(new File(file), Integer.parseInt(line) - 1, Integer.parseInt(startPos), Integer.parseInt(endPos));
    }

    /**
     * Zero-width location, used as the lookup key for a cursor position.
     */
    public Location(File file, int line, int charPos)
    {
        this(file, line, charPos, charPos);
    }

    public Location(File file, int line, int startPos, int endPos)
    {
        super(file.toURI().toString(), new Range(new Position(line, startPos), new Position(line, endPos)));

        this.mLine = line;
        this.mStartPosition = startPos;
        this.mEndPosition = endPos;
    }

    public int getLine()
    {
        return this.mLine;
    }

    public int getStartPosition()
    {
        return this.mStartPosition;
    }

    public int getEndPosition()
    {
        return this.mEndPosition;
    }

    public String toString()
    {
        return String.format("%s %d %d %d", this.getUri(), this.mLine, this.mStartPosition, this.mEndPosition);
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof Location)
        {
            Location that = (Location) obj;
            // Equality here means containment: the other location must have the same URI and line,
            // and its columns must lie within this one's columns. For example, columns 2 to 10
            // equal 4 to 6, but 4 to 6 do not equal 2 to 10.
            return that.getUri().equals(this.getUri())  && that.getLine() == this.mLine && that.getStartPosition() >= this.mStartPosition && that.getEndPosition() <= this.mEndPosition;            
        }

        return false;
    }

    public int hashCode()
    {
        int hash = 3;
        hash = 53 * hash + this.getUri().hashCode();
        hash = 53 * hash + Integer.hashCode(this.mLine);
        hash = 53 * hash + Integer.hashCode(this.mStartPosition);
        hash = 53 * hash + Integer.hashCode(this.mEndPosition);
        return hash;
    }

    @Override
    public int compareTo(Location that)
    {
        int thatLine = that.getLine();
        if (thatLine == this.mLine)
        {
            return Integer.compare(this.mStartPosition, that.getStartPosition());
        }

        return Integer.compare(this.mLine, thatLine);
    }
}
