/*
 * Builds Language Server Protocol signature help for the call around a token index. It runs
 * CodeCompletionCore over the parser, and when rule 86 is a candidate it reads the callee
 * identifier from the recorded rule strings. It resolves that identifier's type in the scope at
 * the candidates' end token and renders the Functiondef, or a class's "initialize" function inside
 * an object creation, as a SignatureInformation. The active parameter is counted from the
 * invocation text. Each result is stored in the workspace context with its id, so a retrigger on
 * the same id reuses it, and a failed lookup clears that stored context.
 */
package com.garmin.monkeybrains.languageserver.completion;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.ParameterInformation;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureInformation;

public class SignatureHelpBuilder extends MonkeyCCompletionBuilder {

   /**
    * Holds the callee id together with the SignatureHelp built for it, so a later retrigger can
    * compare ids and reuse the help.
    */
   public static class SignatureContext {

      private final String mId;
      private final SignatureHelp mSignatureHelp;


      public SignatureContext( String id, SignatureHelp sigHelp ) {
         mId = id;
         mSignatureHelp = sigHelp;
      }


      /**
       * @return the id
       */
      public String getId() {
         return mId;
      }


      /**
       * @return the signatureHelp
       */
      public SignatureHelp getSignatureHelp() {
         return mSignatureHelp;
      }
   }


   /**
    * Only rule 86 is preferred, and it is also the only rule index that createSignatureHelp acts
    * on.
    */
   private static final Set<Integer> PREFERRED_RULES;
   /**
    * createSignatureHelp reads the recorded text of rule 81 or 46 as the callee id and uses the
    * text of rule 90 to detect an object creation.
    */
   private static final Set<Integer> RULE_STRINGS;

   static {
      PREFERRED_RULES = new HashSet<Integer>();
      PREFERRED_RULES.add( Integer.valueOf( 86 ) );

      RULE_STRINGS = new HashSet<Integer>();
      RULE_STRINGS.add( Integer.valueOf( 81 ) );
      RULE_STRINGS.add( Integer.valueOf( 46 ) );
      RULE_STRINGS.add( Integer.valueOf( 90 ) );
   }


   public SignatureHelpBuilder( MonkeyC2020Parser parser, CompletionBuilder.CompletionBuilderContext context ) {
      super( parser, context );
   }


   /**
    * Only candidates for rule 86 are examined, and the first one that resolves to a function
    * returns. If none resolves, the stored context is cleared and null is returned.
    */
   public SignatureHelp createSignatureHelp( TokenContextBuilder.TokenContext tokenCtx, boolean isRetrigger ) {
      CodeCompletionCore core = new CodeCompletionCore( mParser, PREFERRED_RULES, IGNORED_TOKENS,
         RULE_STRINGS, ADD_SPACE_TOKENS, Integer.valueOf( 86 ) );
      CodeCompletionCore.CandidatesCollection candidates = core.collectCandidates( tokenCtx.getIndex(), null );

      for ( Integer ruleIndex : candidates.getRules().keySet() ) {
         switch ( ruleIndex.intValue() ) {
            case 86:
               Map<Integer, String> ruleStrings = candidates.getRuleStrings();
               // The rule 81 text is preferred and the rule 46 text is the fallback. A candidate
               // with neither is skipped.
               String id = ruleStrings.get( Integer.valueOf( 81 ) );
               if ( id == null ) {
                  id = ruleStrings.get( Integer.valueOf( 46 ) );
                  if ( id == null ) {
                     continue;
                  }
               }

               // A trailing "(" is dropped, so "foo(" becomes "foo" before the type lookup and the
               // comparison with the stored id.
               if ( id.endsWith( "(" ) ) {
                  id = id.substring( 0, id.length() - 1 );
               }
               String invocation = ruleStrings.get( Integer.valueOf( 86 ) );

               // A retrigger reuses the stored help only when the id is unchanged, and it updates
               // that same object's active parameter in place instead of resolving the type again.
               if ( isRetrigger ) {
                  SignatureContext lastSig = mWorkspaceContext.getLastSignatureContext();
                  if ( lastSig != null ) {
                     String lastId = lastSig.getId();
                     if ( id.equals( lastId ) ) {

                        int activeParam = getActiveParameter( invocation );
                        SignatureHelp helper = lastSig.getSignatureHelp();
                        helper.setActiveParameter( activeParam );
                        return helper;
                     }
                  }
               }

               // Resolve the scope at the end token of the candidates
               int tokenIndex = candidates.getEndToken();

               ScopeInfo info = getScopeInfo( tokenIndex );
               ParserRuleContext completionCtx = info.getCompletionCtx( tokenIndex, false );
               MonkeyCCompletionBuilder.ExpressionTypeResult result = getExpressionType( info, completionCtx, id, tokenIndex );
               if ( result == null ) {
                  continue;
               }

               Type resultType = result.getType();

               // A class or object instance maps to the function named "initialize" under the
               // type's id, but only when rule 90 text is present. Any other non-function type
               // skips the candidate.
               if ( !( resultType instanceof Functiondef ) ) {
                  // Handle class initializers
                  if ( resultType instanceof Classdef || resultType instanceof ObjectInstance ) {
                     // Only show the initializer signature when the rule strings
                     // show that we are inside an object creation
                     String objCreation =  ruleStrings.get( Integer.valueOf( 90 ) );
                     if ( objCreation == null ) {
                        continue;
                     }

                     resultType = mNamespace.find( NamespaceId.get( resultType.getId(), "initialize" ) );
                     if ( !(resultType instanceof Functiondef) ) {
                        continue;
                     }
                  } else {
                     continue;
                  }
               }

               SignatureHelp sigHelp = new SignatureHelp();
               SignatureInformation sigInfo = createSignatureInfo( (Functiondef)resultType, info );
               sigHelp.setSignatures( Collections.singletonList( sigInfo ) );
               int activeParam = getActiveParameter( invocation );
               sigHelp.setActiveParameter( activeParam );

               mWorkspaceContext.setLastSignatureHelp( new SignatureContext( id, sigHelp ) );
               return sigHelp;
         }
      }

      mWorkspaceContext.setLastSignatureHelp( null );
      return null;
   }


   /**
    * Builds a label made of the function's last module name, the argument strings in parentheses
    * separated by ", ", and " as " plus the return type. Each argument string also becomes one
    * ParameterInformation, carrying the argument's documentation when it has any. processSignature
    * rewrites every string using the scope's imports and using aliases.
    */
   private SignatureInformation createSignatureInfo( Functiondef func, ScopeInfo info ) {
      Set<NamespaceId> importdefs = info.getImportdefs();
      Map<String, NamespaceId> usingdefs = info.getUsingAliasMap();

      boolean first = true;
      StringBuilder sb = new StringBuilder();
      NamespaceId funcId = func.getId();
      sb.append( funcId.getLastModule() );
      sb.append( "(" );

      List<ParameterInformation> params = new ArrayList<ParameterInformation>();
      for ( NameTypePair arg : func.getArguments() ) {
         String argString = WriterUtils.getArgumentString( arg, WriterUtils.Format.MARKDOWN_NO_LINKS );
         argString = processSignature( argString, importdefs, usingdefs );
         ParameterInformation paramInfo = new ParameterInformation( argString );
         params.add( paramInfo );

         String documentation = arg.getDocumentation();
         if ( documentation != null ) {
            String divider = "&mdash;";
            // Only the text after the first "&mdash;" is kept, then trimmed. For example, "x
            // &mdash; the value" becomes "the value". Without the divider the whole text is used.
            int index = documentation.indexOf( divider );
            if ( index != -1 ) {
               documentation = documentation.substring( index + divider.length() );
            }
            MarkupContent markupDoc = new MarkupContent( "markdown", documentation.trim() );
            paramInfo.setDocumentation( markupDoc );
         }

         // The first flag stops a comma being placed before the first argument.
         if ( first ) {
            first = false;
         } else {
            sb.append( ", " );
         }
         sb.append( argString );
      }
      sb.append( ")" );

      Type returnType = func.getReturnType();
      // The return type is left out when it is Any, so such a label ends at ")".
      if ( !( returnType instanceof Any ) ) {
         String returnString = WriterUtils.getTypeName( returnType, WriterUtils.Format.MARKDOWN_NO_LINKS );
         returnString = processSignature( returnString, importdefs, usingdefs );
         sb.append( " as " );
         sb.append( returnString );
      }

      SignatureInformation sigInfo = new SignatureInformation( sb.toString() );
      sigInfo.setParameters( params );

      return sigInfo;
   }


   /**
    * Counts commas that are not nested inside parentheses or braces; square brackets are not
    * tracked. For example, "(a, f(b, c), " becomes "a, f(b, c), ", which has two commas at depth
    * zero, so the result is 2, the zero-based index of the third argument. The text must start
    * with the call's opening parenthesis.
    */
   private int getActiveParameter( String invocationString ) {
      // Skip the opening parenthesis
      invocationString = invocationString.substring( 1 );
      int numOpen = 0;
      int curArg = 0;

      for ( char x : invocationString.toCharArray() ) {
         if ( x == '(' || x == '{' ) {
            ++numOpen;
         } else if ( x == ')' || x == '}' ) {
            --numOpen;
         } else if ( numOpen == 0 && x == ',' ) {
            ++curArg;
         }
      }
      return curArg;
   }
}
