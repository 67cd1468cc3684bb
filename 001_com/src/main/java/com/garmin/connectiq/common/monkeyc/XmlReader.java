/*
 * Builds a DOM Document from an XML stream through a SAX handler, recording on each element a line
 * and column and, for tag names listed in a caller-supplied map, attaching XmlValue records that
 * give the exact position of the element's text or of the words inside a chosen attribute. readXML
 * prepares the stream by skipping a UTF-8 BOM and prepending an XML declaration when one is
 * missing, works out a starting position, then parses with a new XmlReader. The handler keeps a
 * stack of open elements and a pending-text buffer. startElement creates and pushes elements,
 * characters and ignorableWhitespace buffer text and advance the position, and endElement flushes
 * text, pops, and attaches the element to its parent or the document. Callers read the positions
 * back with getXmlValue and getXmlValues.
 */
package com.garmin.connectiq.common.monkeyc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlReader extends DefaultHandler {

  /**
   * Holds a piece of source text with its zero-based line and start column. Equality and hash go
   * through toString, so two values are equal only when text, line, start and end all match.
   */
  public static class XmlValue {
    private final String mValue;
    private final int mLine;
    private final int mStartChar;

    public XmlValue(final String value, final int line, final int character) {
      this.mValue = value;
      // The line passed in is one-based and stored zero-based, so 3 becomes 2.
      this.mLine = line - 1;
      this.mStartChar = character;
    }

    /** Returns the zero-based line of the beginning of the value */
    public int getLine() {
      return this.mLine;
    }

    /** Returns the zero-based start character of the value */
    public int getStartChar() {
      return this.mStartChar;
    }

    /** Returns the zero-based end character of the value */
    public int getEndChar() {
      // The end is exclusive: "abc" starting at 4 ends at 7.
      return this.mStartChar + this.mValue.length();
    }

    public String getText() {
      return this.mValue;
    }

    public String toString() {
      return String.format("%s, %d:%d-%d", this.mValue, Integer.valueOf(this.mLine),
          Integer.valueOf(this.mStartChar), Integer.valueOf(this.getEndChar()));
    }

    public boolean equals(final Object obj) {
      boolean rval = false;
      if (obj instanceof XmlValue) {
        rval = this.toString().equals(obj.toString());
      }
      return rval;
    }

    public int hashCode() {
      return this.toString().hashCode();
    }
  }

  /**
   * Pairs an open element with the source text of its start tag, which characters may capture and
   * endElement consumes.
   */
  private static class ElementContext {
    private final Element mElement;
    private String mText;

    public ElementContext(final Element e) {
      this.mElement = e;
    }

    public void setText(final String text) {
      this.mText = text;
    }

    public Element getElement() {
      return this.mElement;
    }

    public String getText() {
      return this.mText;
    }
  }

  public static final String DATA_LINE_NUMBER = "lineNumber";
  public static final String DATA_CHAR_POS = "charPos";

  /**
   * Prefix for XmlValue user-data keys, suffixed 0, 1, 2 and so on; getXmlValues stops at the
   * first missing index, so indices must be contiguous from 0.
   */
  private static final String DATA_XML_VALUE = "value";
  private static final String XML_DECLARATION_PREFIX = "<?xml";
  /**
   * Prepended when the stream has none; its trailing newline shifts every parser line down by one,
   * which the -1 line adjustment undoes.
   */
  private static final String XML_DECLARATION = "<?xml version=\"1.0\"?>\n";

  private static final byte[] BOM_BYTES = new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
  private static final int BOM_BYTES_LENGTH = BOM_BYTES.length;

  private final Document mDocument;
  private final Stack<ElementContext> mElementStack;
  private final StringBuilder mTextBuffer;
  private final Map<String, String> mPositionElements;
  /**
   * The locator is set by the parser before any element callback and is read by updatePosition.
   */
  private Locator mLocator;
  private int mCurLine;
  private int mCurChar;
  /**
   * Offset in mChar just past the last text chunk handled; markup between that offset and the next
   * chunk is what characters scans for tags.
   */
  private int mLastEndPos;
  private int mLineAdjustment;
  private char[] mChar;

  public static Document readXML(final InputStream is, final Map<String, String> posElements)
      throws IOException, SAXException, ParserConfigurationException {
    return readXML(is, posElements, null);
  }

  public static Document readXML(
      final InputStream is, final Map<String, String> posElements, final String filePath)
      throws IOException, SAXException, ParserConfigurationException {
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    // Do not resolve external entities or load external DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    final SAXParser parser = factory.newSAXParser();
    final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    final Document doc = docBuilder.newDocument();

    int line = 0;
    int charPos = 0;
    boolean hasTextDeclaration = true;
    if (filePath != null) {
      try (final BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
        String lineStr = reader.readLine();

        byte[] lineBytes = lineStr.getBytes();
        if (lineBytes.length >= BOM_BYTES_LENGTH) {
          /*
           * If we're at a UTF-8 BOM, remove the BOM
           */
          if (hasBomPrefix(lineBytes)) {
            byte[] b = new byte[BOM_BYTES_LENGTH];
            // Consumes the BOM from the stream as well, keeping it in step with the text line
            // whose BOM is dropped below.
            is.read(b);
            lineStr = new String(lineBytes, BOM_BYTES_LENGTH, lineBytes.length - BOM_BYTES_LENGTH);
          }
        }
        final Pattern pattern = Pattern.compile("(.*?)<\\w");

        // Checked after the BOM is dropped, so a BOM does not hide an existing declaration.
        hasTextDeclaration = lineStr.startsWith(XML_DECLARATION_PREFIX);
        while (lineStr != null) {
          line++;

          /*
           * Capture where our first xml definition starts
           */
          final Matcher m = pattern.matcher(lineStr);
          if (m.find()) {
            final String prefix = m.group(1);
            charPos = prefix.length();
            break;
          }
          lineStr = reader.readLine();
        }
      }
    } else {
      line = 1;
      // When mark is unsupported no bytes are peeked, and hasTextDeclaration stays true, so
      // nothing is prepended.
      if (is.markSupported()) {
        final byte[] bomPrefix = new byte[BOM_BYTES_LENGTH];
        is.mark(BOM_BYTES_LENGTH);
        is.read(bomPrefix);
        if (!hasBomPrefix(bomPrefix)) {
          // Rewinds only when the three bytes are not a BOM, so a BOM is consumed and never
          // reaches the parser.
          is.reset();
        }

        /*
         * Compare the <?xml to what we're interested in
         */
        final byte[] expectedStart = XML_DECLARATION_PREFIX.getBytes();
        final byte[] actualStart = new byte[expectedStart.length];
        // Peeks at the first five bytes and rewinds, so the parser still sees the whole
        // declaration.
        is.mark(expectedStart.length);
        is.read(actualStart);
        is.reset();

        hasTextDeclaration = Arrays.equals(expectedStart, actualStart);
      }
    }

    InputStream finalIs;
    if (!hasTextDeclaration) {
      finalIs =
          new SequenceInputStream(new ByteArrayInputStream(XML_DECLARATION.getBytes()), is);
    } else {
      finalIs = is;
    }

    final DefaultHandler handler =
        new XmlReader(doc, posElements, line, charPos, hasTextDeclaration ? 0 : -1);
    parser.parse(finalIs, handler);

    return doc;
  }

  /**
   * Compares the first three bytes against the UTF-8 BOM; the array must hold at least three
   * bytes, as both callers ensure.
   */
  private static boolean hasBomPrefix(final byte[] bytes) {
    boolean hasBomPrefix = true;
    int i = 0;
    for (final byte b : BOM_BYTES) {
      if (b != bytes[i]) {
        hasBomPrefix = false;
        break;
      }
      i++;
    }
    return hasBomPrefix;
  }

  /**
   * Returns the value stored at index 0, the one element text positions use, or null when none was
   * recorded.
   */
  public static XmlValue getXmlValue(final Node node) {
    return (XmlValue) node.getUserData(DATA_XML_VALUE + "0");
  }

  /**
   * Keys by text, so a word repeated inside one attribute keeps only its last position: "a b a"
   * yields two entries, with "a" at its second place.
   */
  public static Map<String, XmlValue> getXmlValues(final Node node) {
    final Map<String, XmlValue> ranges = new HashMap<String, XmlValue>();
    int i = 0;
    Object cur = node.getUserData(DATA_XML_VALUE + i);
    while (cur instanceof XmlValue) {
      final XmlValue val = (XmlValue) cur;

      ranges.put(val.getText(), val);
      ++i;
      cur = node.getUserData(DATA_XML_VALUE + i);
    }

    return ranges;
  }

  /**
   * lineAdjustment is added to every locator line read in updatePosition.
   */
  public XmlReader(final Document document, final Map<String, String> posElements, final int line,
      final int charPos, final int lineAdjustment) {
    this.mDocument = document;
    this.mPositionElements = posElements;
    this.mElementStack = new Stack<ElementContext>();
    this.mTextBuffer = new StringBuilder();
    this.mCurLine = line;
    this.mCurChar = charPos;
    this.mLastEndPos = 0;
    this.mLineAdjustment = lineAdjustment;
    this.mChar = null;
  }

  @Override
  public void setDocumentLocator(final Locator locator) {
    mLocator = locator;
  }

  @Override
  public void startElement(
      final String uri, final String localName, final String qName, final Attributes attributes)
      throws SAXException {

    // Text buffered before this start tag belongs to the enclosing element, so it is flushed
    // before the new one is pushed.
    addTextIfNeeded();
    final Element element = mDocument.createElement(qName);

    for (int i = 0; i < attributes.getLength(); i++) {
      element.setAttribute(attributes.getQName(i), attributes.getValue(i));
    }
    // These come from the position updatePosition last stored, not from the locator at this tag.
    element.setUserData(DATA_LINE_NUMBER, Integer.valueOf(mCurLine), null);
    element.setUserData(DATA_CHAR_POS, Integer.valueOf(mCurChar), null);
    mElementStack.push(new ElementContext(element));
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) {
    // Flushes the element's own trailing text so it becomes a child of this element rather than of
    // its parent.
    addTextIfNeeded();

    final ElementContext elemCtx = mElementStack.pop();
    final Element closedElement = elemCtx.getElement();
    final String content = elemCtx.getText();
    // Content is the start-tag source that characters captured for this element; without it no
    // positions are attached.
    if (content != null && !content.isEmpty()) {
      setPositionsInElement(content, closedElement);
    }

    // An empty stack means the root has just closed, so it becomes the document's child.
    if (mElementStack.isEmpty()) {
      mDocument.appendChild(closedElement);
    } else {
      final Element parentElement = mElementStack.peek().getElement();
      parentElement.appendChild(closedElement);
    }
  }

  @Override
  public void ignorableWhitespace(final char[] ch, final int start, final int length) {
    // Whitespace joins the same buffer as other text and so ends up in a text node.
    mTextBuffer.append(ch, start, length);
    updatePosition();
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    // Later start offsets are read against a snapshot of the parser's buffer. A chunk starting
    // before the last one's end in a buffer of the same size means the parser refilled it, so the
    // snapshot is taken again and offsets count from its start.
    if (mChar == null || (start < mLastEndPos && ch.length == mChar.length)) {
      mChar = Arrays.copyOf(ch, ch.length);
      mLastEndPos = 0;
    }
    mTextBuffer.append(ch, start, length);
    updatePosition();

    final StringBuilder sb = new StringBuilder();

    /*
     * Skip chunks that start before the end of the last processed chunk.
     */
    if (start < mLastEndPos) {
      return;
    }
    // Covers everything from the end of the previous chunk to the end of this one, including the
    // markup between them; a previous end of 10 and a chunk at 25 of length 5 give the 20
    // characters from 10 to 30.
    final int size = start + length - mLastEndPos;
    // When the snapshot is too short for that range, content stays empty and no tag is matched.
    if ((mChar.length) >= (mLastEndPos + size)) {
      sb.append(mChar, mLastEndPos, size);
    }

    String content = sb.toString();
    // The first chunk of a snapshot is never examined for tags.
    if (mLastEndPos != 0) {
      // Trimmed so the tag pattern, anchored at the start, can meet the opening "<".
      content = content.trim();

      // Captures the name of an opening tag; closing tags fail because "/" is excluded.
      final Matcher m = Pattern.compile("^<([^/>\\s]+)").matcher(content);
      if (m.find() && !mElementStack.isEmpty()) {
        final String type = m.group(1);
        final ElementContext elemCtx = mElementStack.peek();
        final Element elem = elemCtx.getElement();
        if (elem.getNodeName().equals(type)) {
          // The markup belongs to the still-open element, so it is kept and positions are set when
          // that element closes.
          mElementStack.peek().setText(content);
        } else {
          final Node n = elem.getLastChild();
          // Otherwise the markup may belong to a child that has already closed, whose positions
          // are set right away.
          if (n instanceof Element && type.equals(n.getNodeName())) {
            setPositionsInElement(content, (Element) n);
          }
        }
      }
    }
    mLastEndPos = start + length;
  }

  /**
   * Acts only on tag names present in the map. An element without attributes gets the position of
   * its text, and one with attributes gets word positions in the attribute the map names for that
   * tag.
   */
  private void setPositionsInElement(final String content, final Element element) {
    final String tagName = element.getTagName();
    if (mPositionElements != null && mPositionElements.containsKey(tagName)) {
      // The element must carry the line and column stored by startElement, or this unboxing fails.
      final int line = ((Integer) element.getUserData(DATA_LINE_NUMBER)).intValue();
      final int pos = ((Integer) element.getUserData(DATA_CHAR_POS)).intValue();
      final NamedNodeMap attributes = element.getAttributes();
      final int numAttributes = attributes.getLength();

      if (numAttributes == 0) {
        final NodeList list = element.getChildNodes();
        // Only an element with exactly one child, such as a single text node, has its text
        // located.
        if (list.getLength() == 1) {
          final String val = list.item(0).getNodeValue();
          setTextPosition(content, line, pos, element, val);
        }
      } else {
        final String attributeToProcess = mPositionElements.get(tagName);
        if (attributeToProcess != null) {
          final Node attrNode = attributes.getNamedItem(attributeToProcess);
          if (attrNode != null) {
            final String attrValue = attrNode.getNodeValue();
            setAttributePositions(content, line, pos, attrNode, attrValue);

          }
        }
      }
    }
  }

  /**
   * Moves the current position to the locator's unless the stored line is already past it: with a
   * starting line of 5 and a locator line of 3, the position is kept.
   */
  private void updatePosition() {
    final int locatorLine = mLocator.getLineNumber();
    if (mCurLine <= locatorLine) {
      mCurLine = locatorLine + mLineAdjustment;

      /*
       * The locator's column number is offset by 2 characters, so subtract.
       */
      mCurChar = mLocator.getColumnNumber() - 2;
    }
  }

  /**
   * Turns all buffered text into one text node under the innermost open element and empties the
   * buffer, so adjacent chunks merge into a single node.
   */
  private boolean addTextIfNeeded() {
    if (mTextBuffer.length() > 0) {
      final Element element = mElementStack.peek().getElement();
      final Node textNode = mDocument.createTextNode(mTextBuffer.toString());
      element.appendChild(textNode);
      mTextBuffer.delete(0, mTextBuffer.length());
      return true;
    } else {
      return false;
    }
  }

  private void setTextPosition(
      final String content, final int line, final int pos, final Node node, final String nodeValue) {
    if (node != null && content != null && nodeValue != null) {
      // Uses the first occurrence after the end of the start tag.
      final int index = content.indexOf(nodeValue, content.indexOf('>') + 1);
      if (index != -1) {
        node.setUserData(DATA_XML_VALUE + "0", new XmlValue(nodeValue, line, pos + index), null);
      }
    }
  }

  private void setAttributePositions(
      final String content, final int line, final int pos, final Node node, final String nodeValue) {
    if (node != null && content != null) {
      // Matches the attribute name after whitespace followed by a double-quoted value, possibly
      // spanning lines.
      final Pattern p =
          Pattern.compile("(?<=\\s)" + node.getNodeName() + "\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);
      final Matcher m1 = p.matcher(content);
      if (m1.find()) {
        int lineNumber = line;
        int col = pos;

        final String match = m1.group();
        final int attrStartIndex = m1.start();
        // The first quote after the attribute's start is its opening quote.
        int valueStartIndex = content.indexOf("\"", attrStartIndex);
        final String prefix = content.substring(0, valueStartIndex + 1);

        final Pattern pattern = Pattern.compile("\n(.*)");
        final Matcher matcher = pattern.matcher(prefix);

        // The column starts after the opening quote; each newline in the prefix adds a line and
        // resets the column to the text after that newline, so prefix "<a x=\"" with pos 4 gives
        // column 10.
        col += prefix.length();
        while (matcher.find()) {
          lineNumber++;
          col = matcher.group(1).length();
        }

        // Ends one short of the match end, which drops the closing quote.
        final String attrValue = content.substring(valueStartIndex + 1,
            (match.length() + attrStartIndex - 1));
        // Each run of letters, digits, underscores or colons is one value, numbered in order; "a:b
        // c" gives "a:b" at col and "c" at col + 4.
        final Pattern valuePattern = Pattern.compile("[:\\w]+");
        int valueNum = 0;
        try (final BufferedReader reader = new BufferedReader(new StringReader(attrValue))) {
          String lineStr = reader.readLine();
          while (lineStr != null) {
            int lineCol = col;
            final Matcher m = valuePattern.matcher(lineStr);
            while (m.find()) {
              final String value = m.group();
              lineCol = col + m.start();
              node.setUserData(DATA_XML_VALUE + valueNum,
                  new XmlValue(value, lineNumber, lineCol), null);
              ++valueNum;
            }
            // Lines after the first start at column 0, because the offset applies only to the line
            // holding the opening quote.
            col = 0;
            lineStr = reader.readLine();
            ++lineNumber;
          }
        } catch (final IOException e) {
          // do nothing
        }
      }
    }
  }
}
