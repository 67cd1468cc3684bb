/*
 * Keeps a source file's bytes in memory so the lexer, token stream and parser can be rebuilt from
 * the start at any time, and turns the hidden tokens before a given token into an HTML description
 * block. The constructor reads the whole stream and then calls resetParser, so the getters return
 * built objects from then on.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsLexer;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.apache.commons.io.IOUtils;

public class FileInfo {
  private final String mFilename;
  /**
   * The whole input is read once into this array, so each resetParser call can lex it again from
   * the beginning.
   */
  private final byte[] mInputStream;
  private CommonTokenStream mTokenStream;
  private MonkeybrainsLexer mLexer;
  private MonkeybrainsParser mParser;

  public static final String SANITIZE_FILENAME_REGEX = "[/\\\\.~\\+@ ]";

  public FileInfo(String aFilename, InputStream aStream) throws IOException {
    mInputStream = IOUtils.toByteArray(aStream);
    mFilename = aFilename;
    resetParser();
  }

  public String getFilename() {
    return mFilename;
  }

  public String getSanitizedFilename() {
    // Each slash, backslash, dot, tilde, plus, at sign and space becomes an underscore, then
    // colons are dropped; for example "C:\src\app.mc" becomes "C_src_app_mc".
    return mFilename.replaceAll(SANITIZE_FILENAME_REGEX, "_").replaceAll(":", "");
  }

  public CommonTokenStream getTokenStream() {
    return mTokenStream;
  }

  public MonkeybrainsLexer getLexer() {
    return mLexer;
  }

  public MonkeybrainsParser getParser() {
    return mParser;
  }

  public void resetParser() throws IOException {
    InputStream stream = new ByteArrayInputStream(mInputStream);
    mLexer = new MonkeybrainsLexer(new ANTLRInputStream(stream));
    mTokenStream = new CommonTokenStream(mLexer);
    mParser = new MonkeybrainsParser(mTokenStream);

    // With the default listeners removed, syntax errors are not printed unless a caller adds its
    // own listener.
    mLexer.getErrorListeners().clear();
    mParser.getErrorListeners().clear();
  }

  public String getCommentBlock(Token aToken) {
    if (mTokenStream != null) {
      return formatCommentBlock(mTokenStream.getHiddenTokensToLeft(aToken.getTokenIndex()));
    }

    return null;
  }

  private String formatCommentBlock(List<Token> aTokens) {

    StringBuilder stb = new StringBuilder();
    // A null or empty token list gives an empty string, not an empty div.
    if (aTokens != null && aTokens.size() > 0) {
      stb.append("<div class=\"description\">");
      for (Token t : aTokens) {
        String line = t.getText().trim();
        line = line.replace("//!", "");
        if (line.contains("@param")) {
          line = line.replace("@param", "<div class=\"param\">") + "</div>";
        }
        if (line.contains("@return")) {
          line = line.replace("@return", "<div class=\"returns\">Returns ") + "</div>";
        }
        stb.append(line + "<br/>");
      }
      stb.append("</div>");
    }

    return stb.toString();
  }
}
