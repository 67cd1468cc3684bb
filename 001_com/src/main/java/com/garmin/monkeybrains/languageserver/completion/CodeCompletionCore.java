package com.garmin.monkeybrains.languageserver.completion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNState;
import org.antlr.v4.runtime.atn.PredicateTransition;
import org.antlr.v4.runtime.atn.RuleTransition;
import org.antlr.v4.runtime.atn.Transition;
import org.antlr.v4.runtime.misc.IntervalSet;

/**
 * Collects the tokens and preferred rules that may follow the caret (handed on to antlr4-c3), and
 * adds what the builders read besides: the rules the parse passes through on its way to the caret,
 * the text each of the given rules has matched up to the caret, and, with a stop rule (such as a
 * call's argument list), the text of the rules around its innermost occurrence up to its first
 * token.
 *
 * The extras come from a walk of the parser's ATN over the tokens before the caret that keeps the
 * rule stack (rule and start token) at each point the walk reaches the caret.
 */
public class CodeCompletionCore {

   /**
    * The candidates at the caret. Tokens and rules are as antlr4-c3 gives them: each token type
    * maps to the tokens that must follow it, each preferred rule to the rule path that led to it.
    */
   public static class CandidatesCollection {

      private final Map<Integer, List<Integer>> mTokens;
      private final Map<Integer, List<Integer>> mRules;
      private final Map<Integer, String> mRuleStrings;
      private final Set<Integer> mVisitedRules;
      private final int mEndToken;


      CandidatesCollection( Map<Integer, List<Integer>> tokens, Map<Integer, List<Integer>> rules,
         Map<Integer, String> ruleStrings, Set<Integer> visitedRules, int endToken ) {
         mTokens = tokens;
         mRules = rules;
         mRuleStrings = ruleStrings;
         mVisitedRules = visitedRules;
         mEndToken = endToken;
      }


      public Map<Integer, List<Integer>> getTokens() {
         return mTokens;
      }


      public Map<Integer, List<Integer>> getRules() {
         return mRules;
      }


      /**
       * The text each rule-string rule on the way to the caret has matched, keyed by rule index.
       * Where a rule is met more than once, the innermost (latest started) one is kept.
       */
      public Map<Integer, String> getRuleStrings() {
         return mRuleStrings;
      }


      /**
       * The rules entered on the way to the caret, and those the next token may begin with.
       */
      public Set<Integer> getVisitedRules() {
         return mVisitedRules;
      }


      /**
       * The token index to resolve the scope at: the last one before the innermost stop rule (the
       * end of the callee), or the caret.
       */
      public int getEndToken() {
         return mEndToken;
      }
   }

   /**
    * What walking one rule from one token gives: the token indices where it can end, and the rule
    * stacks (this rule first) that reach the caret. A frame packs rule index and start token.
    */
   private static class RuleWalk {
      final Set<Integer> ends = new HashSet<>();
      final Set<List<Long>> caretStacks = new LinkedHashSet<>();
   }

   private final com.vmware.antlr4c3.CodeCompletionCore mCore;
   private final Parser mParser;
   private final ATN mAtn;
   private final Set<Integer> mRuleStrings;
   private final Set<Integer> mAddSpaceTokens;
   private final Integer mStopRule;
   private List<Token> mTokens;
   private Map<Long, RuleWalk> mWalks;
   private Set<Integer> mCaretRules;


   public CodeCompletionCore( Parser parser, Set<Integer> preferredRules, Set<Integer> ignoredTokens ) {
      this( parser, preferredRules, ignoredTokens, null, null, null );
   }


   /**
    * @param ruleStrings rules whose matched text is reported
    * @param addSpaceTokens tokens set off by spaces in that text (such as "new" and "as"), as the
    *        text is otherwise joined without the whitespace between tokens
    * @param stopRule the rule whose innermost occurrence ends the text of the rules around it
    */
   public CodeCompletionCore( Parser parser, Set<Integer> preferredRules, Set<Integer> ignoredTokens,
      Set<Integer> ruleStrings, Set<Integer> addSpaceTokens, Integer stopRule ) {
      mCore = new com.vmware.antlr4c3.CodeCompletionCore( parser, preferredRules, ignoredTokens );
      mParser = parser;
      mAtn = parser.getATN();
      mRuleStrings = ruleStrings != null ? ruleStrings : Collections.<Integer>emptySet();
      mAddSpaceTokens = addSpaceTokens != null ? addSpaceTokens : Collections.<Integer>emptySet();
      mStopRule = stopRule;
   }


   public CandidatesCollection collectCandidates( int caretTokenIndex, ParserRuleContext context ) {
      com.vmware.antlr4c3.CodeCompletionCore.CandidatesCollection c3 = mCore.collectCandidates( caretTokenIndex, context );

      // The same tokens antlr4-c3 walks: from the context's start up to the caret or EOF.
      TokenStream stream = mParser.getInputStream();
      int current = stream.index();
      stream.seek( context != null && context.start != null ? context.start.getTokenIndex() : 0 );
      mTokens = new ArrayList<>();
      for ( int offset = 1;; offset++ ) {
         Token token = stream.LT( offset );
         mTokens.add( token );
         if ( token.getTokenIndex() >= caretTokenIndex || token.getType() == Token.EOF ) {
            break;
         }
      }
      stream.seek( current );

      mWalks = new HashMap<>();
      mCaretRules = new HashSet<>();
      int startRule = context != null ? context.getRuleIndex() : 0;
      RuleWalk walk = walkRule( mAtn.ruleToStartState[startRule], 0 );

      Set<Integer> visited = new HashSet<>( mCaretRules );
      for ( List<Long> stack : walk.caretStacks ) {
         for ( long frame : stack ) {
            visited.add( rule( frame ) );
         }
      }

      // With a stop rule only the stacks through its latest started occurrence count, each up to
      // that occurrence, and the text of the rules around it ends with its first token, as in
      // "foo(" for "foo(a, b".
      int caret = mTokens.size() - 1;
      int stopStart = -1;
      if ( mStopRule != null ) {
         for ( List<Long> stack : walk.caretStacks ) {
            int stop = innermost( stack, mStopRule );
            if ( stop >= 0 ) {
               stopStart = Math.max( stopStart, start( stack.get( stop ) ) );
            }
         }
      }

      Map<Integer, Integer> starts = new HashMap<>();
      Map<Integer, String> strings = new HashMap<>();
      for ( List<Long> stack : walk.caretStacks ) {
         int depth = stack.size();
         if ( mStopRule != null ) {
            int stop = innermost( stack, mStopRule );
            if ( stop < 0 || start( stack.get( stop ) ) != stopStart ) {
               continue;
            }
            depth = stop + 1;
         }
         for ( int i = 0; i < depth; i++ ) {
            int rule = rule( stack.get( i ) );
            int start = start( stack.get( i ) );
            // The stop rule's own text is reported too: signature help counts its commas.
            boolean wanted = mRuleStrings.contains( rule ) || ( mStopRule != null && rule == mStopRule );
            Integer known = starts.get( rule );
            if ( !wanted || ( known != null && known >= start ) ) {
               continue;
            }
            int end = stopStart >= 0 && i < depth - 1 ? stopStart + 1 : caret;
            starts.put( rule, start );
            strings.put( rule, getText( start, end ) );
         }
      }

      int endToken = mTokens.get( stopStart >= 0 ? stopStart - 1 : caret ).getTokenIndex();
      return new CandidatesCollection( c3.tokens, c3.rules, strings, visited, endToken );
   }


   /**
    * Walks the rule starting at state from token index, as antlr4-c3 does: a rule whose first
    * tokens cannot match the current token is passed by.
    */
   private RuleWalk walkRule( ATNState startState, int tokenIndex ) {
      long key = ( (long)startState.stateNumber << 32 ) | tokenIndex;
      RuleWalk result = mWalks.get( key );
      if ( result != null ) {
         return result;
      }
      result = new RuleWalk();
      mWalks.put( key, result );

      Long frame = frame( startState.ruleIndex, tokenIndex );
      int caret = mTokens.size() - 1;
      // A rule entered at the caret ends the stack; the rules it leads into there (without
      // consuming a token) only count as visited.
      boolean enteredAtCaret = tokenIndex >= caret;
      if ( enteredAtCaret ) {
         result.caretStacks.add( Collections.singletonList( frame ) );
         mCaretRules.add( startState.ruleIndex );
      } else {
         IntervalSet first = mAtn.nextTokens( startState );
         if ( !first.contains( Token.EPSILON ) && !first.contains( mTokens.get( tokenIndex ).getType() ) ) {
            return result;
         }
      }

      List<long[]> pipeline = new ArrayList<>();
      Set<Long> seen = new HashSet<>();
      pipeline.add( new long[] { startState.stateNumber, tokenIndex } );
      while ( !pipeline.isEmpty() ) {
         long[] entry = pipeline.remove( pipeline.size() - 1 );
         ATNState state = mAtn.states.get( (int)entry[0] );
         int index = (int)entry[1];
         if ( !seen.add( ( entry[0] << 32 ) | index ) ) {
            continue;
         }
         if ( state.getStateType() == ATNState.RULE_STOP ) {
            result.ends.add( index );
            continue;
         }
         boolean atCaret = index >= caret;
         int symbol = mTokens.get( index ).getType();
         for ( Transition transition : state.getTransitions() ) {
            if ( transition.getSerializationType() == Transition.RULE ) {
               RuleWalk sub = walkRule( transition.target, index );
               for ( List<Long> stack : enteredAtCaret ? Collections.<List<Long>>emptySet() : sub.caretStacks ) {
                  List<Long> full = new ArrayList<>( stack.size() + 1 );
                  full.add( frame );
                  full.addAll( stack );
                  result.caretStacks.add( full );
               }
               for ( int end : sub.ends ) {
                  pipeline.add( new long[] { ( (RuleTransition)transition ).followState.stateNumber, end } );
               }
            } else if ( transition.getSerializationType() == Transition.PREDICATE ) {
               PredicateTransition predicate = (PredicateTransition)transition;
               if ( predicate.getPredicate().eval( mParser, ParserRuleContext.EMPTY ) ) {
                  pipeline.add( new long[] { transition.target.stateNumber, index } );
               }
            } else if ( transition.isEpsilon() ) {
               pipeline.add( new long[] { transition.target.stateNumber, index } );
            } else if ( atCaret ) {
               if ( !enteredAtCaret ) {
                  result.caretStacks.add( Collections.singletonList( frame ) );
               }
            } else if ( transition.getSerializationType() == Transition.WILDCARD
               || transition.matches( symbol, Token.MIN_USER_TOKEN_TYPE, mAtn.maxTokenType ) ) {
               pipeline.add( new long[] { transition.target.stateNumber, index + 1 } );
            }
         }
      }
      return result;
   }


   private String getText( int start, int end ) {
      StringBuilder sb = new StringBuilder();
      for ( int i = start; i < end; i++ ) {
         Token token = mTokens.get( i );
         boolean spaced = mAddSpaceTokens.contains( token.getType() );
         if ( spaced && sb.length() > 0 ) {
            sb.append( ' ' );
         }
         sb.append( token.getText() );
         if ( spaced ) {
            sb.append( ' ' );
         }
      }
      return sb.toString();
   }


   private static int innermost( List<Long> stack, int rule ) {
      for ( int i = stack.size() - 1; i >= 0; i-- ) {
         if ( rule( stack.get( i ) ) == rule ) {
            return i;
         }
      }
      return -1;
   }


   private static Long frame( int rule, int start ) {
      return ( (long)rule << 32 ) | start;
   }


   private static int rule( long frame ) {
      return (int)( frame >>> 32 );
   }


   private static int start( long frame ) {
      return (int)frame;
   }
}
