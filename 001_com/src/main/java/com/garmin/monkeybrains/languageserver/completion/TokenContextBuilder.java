/*
 * Walks a parse tree depth-first, in source token order, to find the token at a cursor Position
 * and returns a TokenContext with a start token index, symbol text and range. The walk state is
 * kept in fields between terminal visits: whether the previous token was a separator, and the
 * current symbol's index, text and positions. The walk therefore depends on visiting tokens in
 * order. Once a result is set, the next terminal visited records its text as the text after the
 * result, and the walk unwinds. Code completion passes every token to the builder, while jungle
 * completion joins adjacent non-separator tokens into symbols and passes each finished symbol.
 */
package com.garmin.monkeybrains.languageserver.completion;

import java.util.Set;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class TokenContextBuilder {

   /**
    * The index is the token index at which completion starts, for example as passed to
    * collectCandidates by the signature help builder.
    */
   public static class TokenContext {

      private final int mIndex;
      private final String mText;
      private final Range mRange;
      private final Integer mNumSpacesBefore; // Only set for directly after equals token
      private final boolean mAfterSeparator;
      /**
       * Filled in after construction with the following token's text, with a space in front when
       * that token is not directly adjacent.
       */
      private String mTextAfter;


      public TokenContext( int index, String text, Range range, Integer numSpacesBefore, boolean afterSeparator ) {
         mIndex = index;
         mText = text;
         mRange = range;
         mNumSpacesBefore = numSpacesBefore;
         mAfterSeparator = afterSeparator;
      }


      /**
       * @return the index
       */
      public int getIndex() {
         return mIndex;
      }


      /**
       * @return the text
       */
      public String getText() {
         return mText;
      }


      /**
       * @return the range
       */
      public Range getRange() {
         return mRange;
      }


      /**
       * Turns the stored count into spaces, so 3 gives "   ", and an unset count gives "".
       */
      public String getSpacesBeforeToken() {
         if ( mNumSpacesBefore == null ) {
            return "";
         }
         StringBuilder result = new StringBuilder();
         for ( int i = 0; i < mNumSpacesBefore; ++i ) {
            result.append( " " );
         }
         return result.toString();
      }


      /**
       * @return the afterSeparator
       */
      public boolean isAfterSeparator() {
         return mAfterSeparator;
      }


      public void setTextAfter( String textAfter ) {
         mTextAfter = textAfter;
      }


      public String getTextAfter() {
         return mTextAfter;
      }
   }

   private final CompletionBuilder mBuilder;
   private final Set<Integer> mSeparatorTokens;
   private final Integer mEqualsToken;
   private final boolean mIsJungleCompletion;

   /**
    * Starts as true, so in jungle mode the first non-separator token begins a new symbol.
    */
   private boolean mIsPrevTokenSeparator;
   private int mSymbolStartIndex;
   private String mSymbolText;
   private Position mSymbolStartPosition;
   private Position mSymbolEndPosition;
   private TokenContext mResult;


   public TokenContextBuilder( CompletionBuilder builder ) {
      mBuilder = builder;
      mSeparatorTokens = builder.getSeparatorTokens();
      mEqualsToken = builder.getEqualsToken();
      mIsJungleCompletion = builder instanceof JungleCompletionItemBuilder ? true : false;

      mIsPrevTokenSeparator = true;
      mSymbolStartPosition = new Position( 0, 0 );
      mSymbolEndPosition = new Position( 0, 0 );
      mSymbolStartIndex = 0;
      mSymbolText = "";
   }


   /**
    * mResult is reset before each walk. The walk returns non-null only once a token after the
    * matched one is visited. Otherwise mResult is returned, which stays null when no token reaches
    * the cursor.
    */
   public TokenContext buildTokenContext( ParseTree tree, Position position ) {
      mResult = null;
      TokenContext result = computeTokenContext( tree, position );
      if ( result == null ) {
         return mResult;
      }
      return result;
   }


   private TokenContext computeTokenContext( ParseTree tree, Position position ) {
      if ( tree instanceof TerminalNode ) {
         return computeTokenContextOfTerminalNode( (TerminalNode)tree, position );
      }
      return computeTokenContextOfChildNode( tree, position );
   }


   /**
    * The first child with a non-null result stops the loop and passes that result up.
    */
   private TokenContext computeTokenContextOfChildNode( ParseTree tree, Position position ) {
      for ( int i = 0; i < tree.getChildCount(); ++i ) {
         ParseTree child = tree.getChild( i );
         TokenContext tokenCtx = computeTokenContext( child, position );
         if ( tokenCtx != null ) {
            return tokenCtx;
         }
      }
      return null;
   }


   private TokenContext computeTokenContextOfTerminalNode( TerminalNode terminalNode, Position position ) {
      Token symbol = terminalNode.getSymbol();

      int tokenIndex = symbol.getTokenIndex();
      if ( tokenIndex == -1 ) {
         // Ignore tokens that are not part of the token stream
         return null;
      }

      String text = symbol.getText();
      Integer numSpacesAfterEquals = null;
      int start = symbol.getCharPositionInLine();
      // stop is the exclusive end column and line becomes zero-based. For example, a
      // three-character token at column 4 gives stop 7.
      int stop = start + ( symbol.getStopIndex() - symbol.getStartIndex() ) + 1;
      int line = symbol.getLine() - 1;

      int posLine = position.getLine();
      int posChar = position.getCharacter();

      // The test is inclusive at both ends, so a cursor at column 7, directly after a token
      // spanning 4 to 7, still finds it.
      boolean foundToken = line == posLine && start <= posChar && stop >= posChar;

      // if result already found, record the text that comes directly after the completion range
      if ( mResult != null ) {
         // The text counts as adjacent only when it starts exactly where the matched symbol ended.
         if ( ( mSymbolEndPosition.getLine() == line ) && ( mSymbolEndPosition.getCharacter() == start ) ) {
            mResult.setTextAfter( text );
         } else {
            mResult.setTextAfter( " " + text );
         }

         return mResult;
      }

      // Jungle completion processes every token to build up its symbols, while code completion
      // changes symbol state only for the token under the cursor.
      if ( mIsJungleCompletion || foundToken ) {
         Integer type = symbol.getType();

         if ( mSeparatorTokens.contains( type ) ) {
            // The count is the gap between the previous symbol's end and an equals token on the
            // same line. For example, a symbol ending at 5 and an equals sign at 7 give 2.
            if ( type.equals( mEqualsToken ) && mSymbolEndPosition.getLine() == line ) {
               numSpacesAfterEquals = ( start - mSymbolEndPosition.getCharacter() );
            }

            // for code and jungle completion on separator tokens
            mIsPrevTokenSeparator = true;

            // A cursor at the separator's first column gives an empty range there, with the
            // separator's own index. Otherwise, for example a "." at 10 with the cursor at 11, the
            // range runs from 11 to 11 and the index moves to the next token.
            if ( start == posChar ) {
               mSymbolStartPosition = new Position( line, start );
               mSymbolEndPosition = new Position( line, start );
               mSymbolStartIndex = tokenIndex;
            } else {
               mSymbolStartPosition = new Position( line, start + 1 );
               mSymbolEndPosition = new Position( line, stop );
               mSymbolStartIndex = tokenIndex + 1;
            }
         } else if ( mIsJungleCompletion ) {
            processJungleToken( terminalNode, line, start, stop, tokenIndex, text );
         } else {
            // for code completion: the token becomes the current symbol
            mIsPrevTokenSeparator = false;
            mSymbolText = text;
            mSymbolStartIndex = tokenIndex;
            mSymbolStartPosition = new Position( line, start );
            mSymbolEndPosition = new Position( line, stop );
         }
      }

      if ( !mIsJungleCompletion ) {
         // Every token reaches the builder in code completion mode, together with whether it lies
         // under the cursor.
         mBuilder.processToken( text, terminalNode, foundToken );
      }

      if ( foundToken ) {
         // The range start is kept no later than the token's stop column.
         if ( ( stop < mSymbolStartPosition.getCharacter() ) ) {
            mSymbolStartPosition.setCharacter( stop );
         }

         // if position is on a separator token, leave text empty
         if ( mIsPrevTokenSeparator ) {
            mSymbolText = "";
         }

         Range range = new Range( mSymbolStartPosition, mSymbolEndPosition );
         mResult = new TokenContext( mSymbolStartIndex, mSymbolText, range, numSpacesAfterEquals, mIsPrevTokenSeparator );
      } else if ( ( line == posLine && start > posChar ) || line > posLine ) {
         // anchor at current position and fake token index and text, only if current token
         // positioned after requested position
         mSymbolStartPosition = position;
         mSymbolEndPosition = position;
         // The index is one before the first token past the cursor, so completion starts at the
         // preceding token with empty text.
         mSymbolStartIndex = tokenIndex - 1;
         mSymbolText = "";

         Range range = new Range( mSymbolStartPosition, mSymbolEndPosition );
         mResult = new TokenContext( mSymbolStartIndex, mSymbolText, range, numSpacesAfterEquals, true );
      }

      // Returning null lets the walk continue to the next token, which then sets the text after
      // the result and ends the walk.
      return null;
   }


   /**
    * On a new symbol, the previously accumulated text is passed to the builder first, and the
    * first call passes "". Consecutive non-separator tokens "x" and "y" accumulate "xy", ending at
    * y's stop column.
    */
   private void processJungleToken( TerminalNode node, int line, int start, int stop, int tokenIndex, String text ) {
      if ( mIsPrevTokenSeparator ) {
         // start a new symbol after a separator
         mBuilder.processToken( mSymbolText, node, false );
         mSymbolStartPosition = new Position( line, start );
         mSymbolEndPosition = new Position( line, stop );
         mSymbolStartIndex = tokenIndex;
         mIsPrevTokenSeparator = false;
         mSymbolText = text;
      } else {
         // otherwise append successive tokens to the current symbol
         mSymbolText += text;
         mSymbolEndPosition = new Position( line, stop );
      }
   }
}
