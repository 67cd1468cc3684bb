package com.garmin.monkeybrains.compiler2.debuginfo;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.SymbolTable;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.codegen.StringTable;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.creation.LocalDefinition;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.speaknoevil.CommentLine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Generate an XML document containing the debug information for the program.
 *
 * The debug information contains:
 * - the path of the manifest file used for the compile.
 * - a mapping of PC value to line numbers in the original source code.
 * - a symbol table for all the symbols in the program.
 * - a list of module and class IDs
 * - a table of local variables in each function, and their scope and storage location (on stack).
 * - annotations for each method
 * - function entry points and argument names for each method
 * - access modes for each function
 */
public class DebugInfo {
  // Global table for building the debug XML file
  private static final String API_FOLDER = "api";
  private static final String ATTRIBUTE_DEBUG_INFO = "debugInfo";
  private static final String ATTRIBUTE_DEVICE_INFO = "deviceInfo";
  private static final String ATTRIBUTE_DEVICE_VERSION = "deviceVersion";
  private static final String ATTRIBUTE_PART_NUMBER = "partNumber";
  private static final String ATTRIBUTE_MANIFEST = "manifest";
  private static final String ATTRIBUTE_FILENAME = "filename";
  private static final String ATTRIBUTE_PC_TO_LINE_NUM = "pcToLineNum";
  private static final String ATTRIBUTE_ENTRY = "entry";
  private static final String ATTRIBUTE_PC = "pc";
  private static final String ATTRIBUTE_SYMBOL = "symbol";
  private static final String ATTRIBUTE_PARENT = "parent";
  private static final String ATTRIBUTE_ID = "id";
  private static final String ATTRIBUTE_LINE_NUM = "lineNum";
  private static final String ATTRIBUTE_SYMBOL_TABLE = "symbolTable";
  private static final String ATTRIBUTE_METHOD = "method";
  private static final String ATTRIBUTE_MODULE = "module";
  private static final String ATTRIBUTE_FIELD = "field";
  private static final String ATTRIBUTE_OBJECT = "object";
  private static final String ATTRIBUTE_LOCAL_VARS = "localVars";
  private static final String ATTRIBUTE_START_PC = "startPc";
  private static final String ATTRIBUTE_END_PC = "endPc";
  private static final String ATTRIBUTE_STACK_ID = "stackId";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String ATTRIBUTE_ARG = "arg";
  private static final String ATTRIBUTE_ANNOTATIONS = "annotations";
  private static final String ATTRIBUTE_ANNOTATION_ENTRY = "annotationEntry";
  private static final String ATTRIBUTE_CLASS = "class";
  private static final String ATTRIBUTE_ANNOTATION = "annotation";
  private static final String ATTRIBUTE_FUNCTIONS = "functions";
  private static final String ATTRIBUTE_FUNCTION_ENTRY = "functionEntry";
  private static final String ATTRIBUTE_PARAM = "param";
  private static final String ATTRIBUTE_DOCUMENTATION = "documentation";
  private static final String ATTRIBUTE_ACCESS_MODE = "accessMode";
  private static final String ATTRIBUTE_API_SCOPES = "apiScopes";
  private static final String ATTRIBUTE_API_SCOPE_ENTRY = "apiScopeEntry";
  private static final String ATTRIBUTE_LABEL = "label";
  private static final String ATTRIBUTE_MODULE_ID = "moduleId";
  private static final String ATTRIBUTE_CLASS_ID = "classId";
  private static final String ATTRIBUTE_DATA_ENTRY_OFFSET_MAPPINGS = "dataEntryOffsetMappings";
  private static final String ATTRIBUTE_DATA_ENTRY = "dataEntry";
  private static final String ATTRIBUTE_OFFSET = "offset";
  private static final String ATTRIBUTE_SYMBOL_ID = "symbolId";
  private static final String ATTRIBUTE_PARENT_ID = "parentId";
  private static final String ATTRIBUTE_TYPE = "type";

  // Storage tables that are used for generating the XML debug document
  private final ArrayList<FunctionLineTable> mFunctionLineTables = new ArrayList<>();
  private final ArrayList<LocalDefinition> mLocals = new ArrayList<>();
  private final HashMap<NamespaceId, List<String>> mAnnotationEntries = new HashMap<>();
  private final ArrayList<Functiondef> mFunctionEntries = new ArrayList<>();
  private final HashMap<Classdef, List<String>> mProtectedClassSymbols = new HashMap<>();
  private final HashSet<NamespaceId> mVisibleNamespaceIds = new HashSet<>();
  private final HashSet<String> mVisibleSymbols = new HashSet<>();

  // Various configuration options used for the debug map
  private final boolean mIsReleaseBuild;
  private final Compiler2.BuildType mBuildType;
  private final boolean mIsApiBuild;
  private final Assembler mAssembler;
  private final String mPartNumber;
  private final String mDeviceVersion;
  private boolean mWriteApiLineNumTable;
  private int mFunctionId;

  private static enum ModuleType {
    CLASS,
    MODULE;

    /**
     * Yields class or module, the values written to the type attribute of data entries.
     */
    public String toString() {
      return name().toLowerCase();
    }
  }

  public static class ModuleClassContext {
    private final String mSymbol;
    private final String mParent;
    private final String mLabel;
    private final ModuleType mModuleType;

    /**
     * A "$" in either symbol or parent is written as globals. isModule is unboxed, so passing null
     * throws.
     */
    public ModuleClassContext(String symbol, String parent, String label, Boolean isModule) {
      mSymbol = "$".equals(symbol) ? "globals" : symbol;
      mParent = "$".equals(parent) ? "globals" : parent;
      mLabel = label;
      mModuleType = isModule ? ModuleType.MODULE : ModuleType.CLASS;
    }

    public String getSymbol() {
      return mSymbol;
    }

    public String getParent() {
      return mParent;
    }

    public String getLabel() {
      return mLabel;
    }

    public ModuleType getModuleType() {
      return mModuleType;
    }
  }

  public class LineNumberTableEntry {
    private final Integer mPc;
    private final Integer mLineNum;

    public LineNumberTableEntry(Integer aPc, Integer aLineNum) {
      mPc = aPc;
      mLineNum = aLineNum;
    }

    public Integer getPc() {
      return mPc;
    }

    public Integer getLineNumber() {
      return mLineNum;
    }
  }

  /**
   * Backslash-escapes double quotes, backslashes, CR and LF, and copies every other character, tab
   * included, as is. Example: a"b\c becomes a\"b\\c.
   */
  public static String escapeFileString(String in) {
    StringBuffer stb = new StringBuffer();
    for(char ch: in.toCharArray()) {
      switch(ch) {
        case '"':
          stb.append('\\').append('"');
          break;
        case '\\':
          stb.append('\\').append('\\');
          break;
        case '\r':
          stb.append('\\').append('r');
          break;
        case '\n':
          stb.append('\\').append('n');
          break;
        default:
          stb.append(ch);
          break;
      }
    }
    return stb.toString();
  }

  /**
   * Create a new debugging info table for this assembled program.
   *
   * @param assembler: complete assembler object with assembled source.
   */
  public DebugInfo(Assembler assembler, CompilerContext context) {
    mIsReleaseBuild = context.releaseBuild();
    mBuildType = context.getBuildType();
    mIsApiBuild = mBuildType.isApiBuild();
    mPartNumber = context.getPartNumber();
    Device device = context.getDevice();
    // Without a device there is no version, and the deviceVersion attribute is left out.
    mDeviceVersion = (device != null) ? device.getDeviceVersion() : null;

    mAssembler = assembler;
    mWriteApiLineNumTable = false;
    mFunctionId = 0;
  }

  /**
   * Create a new function entry with an ID, add it to the string table when
   * line information is written, and store it in the function line tables
   * @param stringTable StringTable in which to store
   * @return FunctionLineTable
   */
  public FunctionLineTable addFunctionLineTable(Functiondef functiondef,
                                                StringTable stringTable) {
    // Incremented before use, so function IDs start at 1, and each DebugInfo numbers its functions
    // independently.
    mFunctionId++;
    FunctionLineTable entry = new FunctionLineTable(functiondef, mFunctionId, mIsApiBuild);

    // Line entries reach the string table only in non-release builds, or in release API builds
    // where writeApiLineNumTable(true) was called before this method. The table is kept in the
    // list either way.
    if (!mIsReleaseBuild || (mIsApiBuild && mWriteApiLineNumTable)) {
      entry.addToStringTable(stringTable);
    }
    mFunctionLineTables.add(entry);
    return entry;
  }

  /**
   * Add a new local definition to the locals list
   */
  public void addLocalsSymbolTable(LocalDefinition local) {
    mLocals.add(local);
  }

  /**
   * Add a new function entry to the function entries list
   */
  public void addFunctionEntry(Functiondef functiondef) {
    mFunctionEntries.add(functiondef);
  }

  /**
   * Add a new protected class entry to the protected class symbols list
   * @param classdef : classdef of the protected class
   * @param symbols : the symbols to write to protected class entry
   */
  public void addProtectedClassEntry(Classdef classdef, List<String> symbols) {
    // A second call for the same classdef replaces its symbols rather than adding to them.
    mProtectedClassSymbols.put(classdef, symbols);
  }

  /**
   * Add an annotation to the annotation entries list.
   * @param id : Namespace ID
   * @param annotations : List of annotations
   */
  public void addAnnotation(NamespaceId id, List<String> annotations) {
    // A second call for the same id replaces its annotations rather than adding to them.
    mAnnotationEntries.put(id, annotations);
  }

  /**
   * Add a new NamespaceID entry to the visible namespace IDs set
   */
  public void addVisibleNamespaceId(NamespaceId id) {
    mVisibleNamespaceIds.add(id);
  }

  /**
   * Get the visible namespace IDs set
   * @return HashSet<NamespaceId>
   */
  public Set<NamespaceId> getVisibleNamespaceIds() {
    // Returns the live set, so callers adding to it change which function entries are kept.
    return mVisibleNamespaceIds;
  }

  /**
   * Add a new symbol to the visible symbols set
   */
  public void addVisibleSymbol(String symbol) {
    mVisibleSymbols.add(symbol);
  }

  public void addVisibleSymbols(Set<String> symbols) {
    mVisibleSymbols.addAll(symbols);
  }

  /**
   * Get the visible symbols set
   * @return HashSet<String>
   */
  public Set<String> getVisibleSymbols() {
    // Returns the live set, so callers adding to it change which symbols and functions are kept.
    return mVisibleSymbols;
  }

  /**
   * Get the list of function line tables
   * @return List<FunctionLineTable>
   */
  public List<FunctionLineTable> getFunctionLineTables() {
    return mFunctionLineTables;
  }

  /**
   * Takes effect only for function line tables added after this call. Earlier ones keep the
   * string-table decision already made for them.
   */
  public void writeApiLineNumTable(boolean write) {
    mWriteApiLineNumTable = write;
  }

  /**
   * Generate the complete debug information
   *
   * @param manifestPath : manifest file for which we are generating the XML debug map
   * @return Document : debug information in the form of an XML Document
   * @throws ParserConfigurationException
   * @throws IOException
   * @throws TransformerException
   * @throws SAXException
   */
  public Document generateDebugTable(Moduledef globals, String manifestPath)
      throws ParserConfigurationException, IOException, TransformerException, SAXException {
    Document result = null;
    SymbolTable labelTable = mAssembler.getLabels();

    // New XML document
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    result = builder.newDocument();

    // Create debug file root node.
    Element parent = result.createElement(ATTRIBUTE_DEBUG_INFO);
    result.appendChild(parent);

    // Fill in the debug XML file, with multiple tables
    addManifestFile(result, manifestPath);
    buildPcToLineNumTable(result, labelTable);
    buildSymbolTable(result);
    buildLocalVariableTable(result, labelTable);
    // Which tables appear depends on the build type. App builds get device info, annotations and
    // data mappings. Simulated-device API builds get data mappings and API scopes, and other API
    // builds get API scopes only. Children appear in the order of these calls.
    if (!mIsApiBuild) {
      addDeviceInfo(result);
      buildAnnotationTable(result);
      buildDataEntryOffsetMappings(result, globals);
    } else if (mBuildType == Compiler2.BuildType.API_SIMULATED_DEVICE) {
      buildDataEntryOffsetMappings(result, globals);
    }
    buildFunctionEntries(result, labelTable);
    if (mIsApiBuild) {
      buildApiScopesTable(result, globals);
    }

    // Write the document to a temporary file and parse it back
    File tempDebugXmlFile = File.createTempFile("debug", ".xml");
    DOMSource domSource = new DOMSource(result);
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.transform(domSource, new StreamResult(tempDebugXmlFile));

    result = builder.parse(tempDebugXmlFile);
    tempDebugXmlFile.delete();

    return result;
  }

  /**
   * Add the device info node to the XML doc
   *
   * @param doc : XML debug document
   */
  private void addDeviceInfo(Document doc) {
    // Without a part number no deviceInfo node is written, even when a device version is known.
    if (mPartNumber != null) {
      Element node = doc.createElement(ATTRIBUTE_DEVICE_INFO);
      node.setAttribute(ATTRIBUTE_PART_NUMBER, mPartNumber);
      if (mDeviceVersion != null) {
        node.setAttribute(ATTRIBUTE_DEVICE_VERSION, mDeviceVersion);
      }
      doc.getDocumentElement().appendChild(node);
    }
  }

  /**
   * Add the manifest node to the XML doc
   *
   * @param doc          : XML debug document
   * @param manifestPath : path to manifest file
   */
  private void addManifestFile(Document doc, String manifestPath) {
    if (manifestPath != null) {
      Element node = doc.createElement(ATTRIBUTE_MANIFEST);
      node.setAttribute(ATTRIBUTE_FILENAME, manifestPath);
      doc.getDocumentElement().appendChild(node);
    }
  }

  /**
   * Adds Pc to Line Number mapping entries to XML doc
   *
   * @param doc        : XML debug document
   * @param labelTable : Label table For program
   */
  private void buildPcToLineNumTable(Document doc, SymbolTable labelTable) {
    Element parent = doc.createElement(ATTRIBUTE_PC_TO_LINE_NUM);
    for (FunctionLineTable funcTable : mFunctionLineTables) {
      String symbol = funcTable.getSymbol();

      // skip function entries
      // whose symbol and namespace has not been deemed 'visible'
      // leave function entries for '<init>' functions in the table
      if (!symbol.equals("<init>")) {
        if (!mVisibleSymbols.contains(symbol) ||
            !mVisibleNamespaceIds.contains(funcTable.getId())) {
          continue;
        }
      }

      String parentLabel = funcTable.getParentId().getLabel(mIsApiBuild);

      String functionId = Integer.valueOf(funcTable.getFunctionId()).toString();

      String fileName = "";
      if (mIsApiBuild) {
        File file = new File(funcTable.getFilename());
        File parentFile = file.getParentFile();
        Path apiDirectory = null;
        Path apiParentPath = null;

        // Walks up to the nearest ancestor directory named api. For /sdk/x/api/Toybox/A.mc the
        // name written is api/Toybox/A.mc, relative to that directory's parent. A name with no api
        // ancestor, or with no parent at all, keeps its absolute path.
        while (parentFile != null) {
          if (parentFile.getName().equals(API_FOLDER)) {
            apiDirectory = Paths.get(file.getParentFile().getAbsolutePath());
            apiParentPath = apiDirectory.getParent();
            break;
          }

          file = parentFile;
          parentFile = file.getParentFile();
        }

        Path path = Paths.get(new File(funcTable.getFilename()).getAbsolutePath());
        if (apiDirectory != null && apiParentPath != null &&
            (path.compareTo(apiParentPath) != 0)) {
          path = apiParentPath.relativize(path);
        }

        // toString uses the platform's name separator, so the written file names differ between
        // operating systems.
        fileName = path.toString();
      } else {
        fileName = funcTable.getFilename();
      }

      // Tracks the program counter values that have been seen, and stores the higher
      // line number when more than one line number is associated with a program
      // counter value.
      Map<Integer, LineNumberTableEntry> pcToEntry = new HashMap<Integer, LineNumberTableEntry>();
      for (Map.Entry<String, Integer> info : funcTable.getLineEntries().entrySet()) {
        String label = info.getKey();
        // Labels the assembler never placed are skipped, so a function can end up with no entries
        // at all.
        if (labelTable.hasEntry(label)) {
          Integer pc = labelTable.getEntry(label);
          Integer curLine = info.getValue();

          // Example: labels at pc 40 for lines 12 and 15 yield one entry, pc 40 at line 15,
          // whatever order the map yields them in.
          if (pcToEntry.containsKey(pc)) {
            Integer prevLine = pcToEntry.get(pc).getLineNumber();
            if (prevLine < curLine) {
              pcToEntry.put(pc, new LineNumberTableEntry(pc, curLine));
            }
          } else {
            pcToEntry.put(pc, new LineNumberTableEntry(pc, curLine));
          }
        }
      }

      List<LineNumberTableEntry> entries = new ArrayList<LineNumberTableEntry>(pcToEntry.values());
      // HashMap order is unspecified, so sorting by pc gives ascending, repeatable output.
      Collections.sort(entries, Comparator.comparing(LineNumberTableEntry::getPc));
      for (LineNumberTableEntry e : entries) {
        Element node = doc.createElement(ATTRIBUTE_ENTRY);
        node.setAttribute(ATTRIBUTE_PC, e.getPc().toString());
        node.setAttribute(ATTRIBUTE_SYMBOL, symbol);
        node.setAttribute(ATTRIBUTE_PARENT, parentLabel);
        node.setAttribute(ATTRIBUTE_ID, functionId);
        node.setAttribute(ATTRIBUTE_FILENAME, fileName);
        node.setAttribute(ATTRIBUTE_LINE_NUM, e.getLineNumber().toString());
        parent.appendChild(node);
      }
    }
    doc.getDocumentElement().appendChild(parent);
  }

  /**
   * Adds the symbol table entries to the XML doc.
   *
   * @param doc : XML debug document
   */
  private void buildSymbolTable(Document doc) {
    Element parent = doc.createElement(ATTRIBUTE_SYMBOL_TABLE);
    SymbolTable symbolTable = mAssembler.getSymbols();
    for (Map.Entry<String, Integer> e : symbolTable.getEntries()) {
      // skip symbol entries
      // whose symbol has not been deemed 'visible'
      // leave symbol entries for toybox in the table
      if (!e.getKey().equals("Toybox")) {
        if (!mVisibleSymbols.contains(e.getKey())) {
          continue;
        }
      }

      Element node = doc.createElement(ATTRIBUTE_ENTRY);
      node.setAttribute(ATTRIBUTE_ID, e.getValue().toString());
      node.setAttribute(ATTRIBUTE_SYMBOL, e.getKey());

      // symbol flag bits: 1 method, 4 module, 8 field, 2 object
      int flags = mAssembler.getSymbolFlags(e.getValue());
      if ((flags & 1) != 0) {
        node.setAttribute(ATTRIBUTE_METHOD, "true");
      }
      if ((flags & 4) != 0) {
        node.setAttribute(ATTRIBUTE_MODULE, "true");
      }
      if ((flags & 8) != 0) {
        node.setAttribute(ATTRIBUTE_FIELD, "true");
      }
      if ((flags & 2) != 0) {
        node.setAttribute(ATTRIBUTE_OBJECT, "true");
      }

      parent.appendChild(node);
    }
    doc.getDocumentElement().appendChild(parent);
  }

  /**
   * Builds table mapping locals addresses to stack addresses within function contexts
   *
   * @param doc        : XML debug document
   * @param labelTable : Label table for the Program
   */
  private void buildLocalVariableTable(Document doc, SymbolTable labelTable) {
    Element parent = doc.createElement(ATTRIBUTE_LOCAL_VARS);
    for (LocalDefinition local : mLocals) {
      String startLabel = local.getStartLabel();
      String endLabel = local.getEndLabel();

      // Locals without both labels are skipped, as are those whose labels the assembler did not
      // place.
      if (startLabel == null || endLabel == null) {
        continue;
      }

      if (labelTable.hasEntry(startLabel) && labelTable.hasEntry(endLabel)) {
        int startPc = labelTable.getEntry(startLabel);
        // The end label's address is adjusted by one so that endPc is the last
        // address inside the variable's scope.
        int endPc = labelTable.getEntry(endLabel) - 1;

        Element node = doc.createElement(ATTRIBUTE_ENTRY);
        node.setAttribute(ATTRIBUTE_START_PC, Integer.valueOf(startPc).toString());
        node.setAttribute(ATTRIBUTE_END_PC, Integer.valueOf(endPc).toString());
        node.setAttribute(ATTRIBUTE_STACK_ID, local.getStackId().toString());
        String name = local.getSymbol().toString();
        node.setAttribute(ATTRIBUTE_NAME, name);
        if (local.isArg()) {
          node.setAttribute(ATTRIBUTE_ARG, "true");
        }
        parent.appendChild(node);
      }
    }
    doc.getDocumentElement().appendChild(parent);
  }

  /**
   * Builds annotation entries for XML doc
   *
   * @param doc : XML debug document
   */
  private void buildAnnotationTable(Document doc) {
    Element parent = doc.createElement(ATTRIBUTE_ANNOTATIONS);
    // HashMap iteration, so annotation entries come out in no fixed order.
    for (Map.Entry<NamespaceId, List<String>> entry : mAnnotationEntries.entrySet()) {
      NamespaceId id = entry.getKey();
      NamespaceId parentId = id.getParent();

      // The module is the label of the grandparent namespace and the class is the last segment of
      // the parent. The annotated id is therefore expected to sit below both a class and a module.
      String module = parentId.getParent().getLabel(false);
      String className = parentId.getLastModule();
      if (className.equals("$")) {
        className = "globals";
      }
      String symbol = id.getLastModule();

      for (String annotation : entry.getValue()) {
        Element node = doc.createElement(ATTRIBUTE_ANNOTATION_ENTRY);
        node.setAttribute(ATTRIBUTE_MODULE, module);
        node.setAttribute(ATTRIBUTE_CLASS, className);
        node.setAttribute(ATTRIBUTE_SYMBOL, symbol);
        node.setAttribute(ATTRIBUTE_ANNOTATION, annotation);
        parent.appendChild(node);
      }
    }
    doc.getDocumentElement().appendChild(parent);
  }

  /**
   * Fills out the function table in the debug XML with the corresponding entries.
   *
   * @param doc        : XML debug document
   * @param labelTable : Label table for the Program
   */
  private void buildFunctionEntries(Document doc, SymbolTable labelTable) {
    Element parent = doc.createElement(ATTRIBUTE_FUNCTIONS);
    for (Functiondef f : mFunctionEntries) {
      String symbol = f.getSymbol();

      // skip function entries
      // whose symbol and namespace has not been deemed 'visible'
      // leave function entries for '<init>' functions in the table
      if (!symbol.equals("<init>")) {
        if (!mVisibleSymbols.contains(symbol) ||
            !mVisibleNamespaceIds.contains(f.getId())) {
          continue;
        }
      }
      Element node = doc.createElement(ATTRIBUTE_FUNCTION_ENTRY);
      node.setAttribute(ATTRIBUTE_NAME, symbol);
      NamespaceId funcId = f.getId();
      NamespaceId parentId = funcId.getParent();
      String parentName = parentId.getLastModule();
      // Functions in a class's statics namespace report the label of the enclosing namespace as
      // their parent.
      if (parentName.equals("<statics>")) {
        parentName = parentId.getParent().getLabel(mIsApiBuild);
      }
      // Global functions carry no parent attribute.
      if (!parentName.equals("$")) {
        node.setAttribute(ATTRIBUTE_PARENT, parentName);
      }
      for (String name : f.getArgumentNames()) {
        Element param = doc.createElement(ATTRIBUTE_PARAM);
        param.setAttribute(ATTRIBUTE_ID, name);
        node.appendChild(param);
      }
      // Add function start and end entries
      String startLabel = funcId.getLabel(mIsApiBuild);
      // The end label is the start label with _func_end appended. If either label is missing,
      // startPc and endPc are left out.
      String endLabel = String.format("%s%s", startLabel, "_func_end");
      if (labelTable.hasEntry(startLabel) && labelTable.hasEntry(endLabel)) {
        int startPc = labelTable.getEntry(startLabel);
        // Same one-off adjustment as for locals: an end label at 120 gives endPc 119.
        int endPc = labelTable.getEntry(endLabel) - 1;
        node.setAttribute(ATTRIBUTE_START_PC, Integer.valueOf(startPc).toString());
        node.setAttribute(ATTRIBUTE_END_PC, Integer.valueOf(endPc).toString());
      }
      // A documentation element is always written. With no doc comments its CDATA is empty.
      Element docNode = doc.createElement(ATTRIBUTE_DOCUMENTATION);
      String funcDocumentation = getFuncDocumentation(f.getDocumentation());
      CDATASection docSection = doc.createCDATASection(funcDocumentation);
      docNode.appendChild(docSection);
      node.appendChild(docNode);
      Valuedef.Visibility visibility = f.getVisibility();
      node.setAttribute(ATTRIBUTE_ACCESS_MODE, visibility.toString());

      parent.appendChild(node);
    }
    doc.getDocumentElement().appendChild(parent);
  }

  private void buildApiScopesTable(Document doc, Moduledef globals) {
    Element parent = doc.createElement(ATTRIBUTE_API_SCOPES);
    Queue<Moduledef> queue = new LinkedList<Moduledef>();
    queue.add(globals);

    boolean deviceBuild = mBuildType == Compiler2.BuildType.API_SIMULATED_DEVICE;
    Compiler2Context compilerContext = new Compiler2Context(mBuildType, null, null, mIsReleaseBuild);
    PropertiesHandler propsHandler = new PropertiesHandler(new ArrayList<>(), compilerContext);

    while (queue.size() > 0) {
      Moduledef mod = queue.remove();
      NamespaceId modId = mod.getId();

      // A hidden module is skipped before its children are queued, so its whole subtree disappears
      // from the table.
      if (deviceBuild && propsHandler.isHidden(mod.getProperties())) {
        continue;
      }

      boolean isClass = mod instanceof Classdef;

      // This is a reference comparison against the shared UNKNOWN constant. Namespaces whose
      // parent is UNKNOWN get no entry.
      if (modId.getParent() != NamespaceId.UNKNOWN && isClass) {
        String label = modId.getLabel(true);
        Element node = doc.createElement(ATTRIBUTE_API_SCOPE_ENTRY);
        node.setAttribute(ATTRIBUTE_LABEL, label);
        node.setAttribute(ATTRIBUTE_MODULE_ID, modId.getParent().getLabel(true));
        node.setAttribute(ATTRIBUTE_CLASS_ID, modId.getLastModule());
        parent.appendChild(node);
      }

      // Classes are not descended into, so only classes reachable through modules are listed. A
      // class nested inside a class is not listed.
      if (!isClass) {
        for (Moduledef child : mod.getChildren()) {
          queue.add(child);
        }
      }
    }
    doc.getDocumentElement().appendChild(parent);
  }

  private void buildDataEntryOffsetMappings(Document doc, Moduledef globals) {
    boolean deviceBuild = mBuildType == Compiler2.BuildType.API_SIMULATED_DEVICE;
    // Offsets are looked up below against label addresses from the same assembler, so the starting
    // value has to match where those addresses begin for this build type. If it does not, every
    // lookup misses and no dataEntry is written.
    int offset = deviceBuild ? 536870912 : 0;
    Element parent = doc.createElement(ATTRIBUTE_DATA_ENTRY_OFFSET_MAPPINGS);
    LinkedList<AssemblerEntry> dataEntries = mAssembler.getDataEntries();
    SymbolTable labels = mAssembler.getLabels();
    HashMap<Integer, ModuleClassContext> assemblerLabelTable = new HashMap<Integer, ModuleClassContext>();
    HashMap<String, ModuleClassContext> moduleClassTable = new HashMap<String, ModuleClassContext>();

    Compiler2Context compilerContext = new Compiler2Context(mBuildType, null, null, mIsReleaseBuild);
    PropertiesHandler propsHandler = new PropertiesHandler(new ArrayList<>(), compilerContext);

    Queue<Moduledef> queue = new LinkedList<Moduledef>();
    queue.add(globals);

    while (queue.size() > 0) {
      Moduledef mod = queue.remove();

      // As in the API scopes table, skipping here also drops every descendant, since its children
      // are never queued.
      if (deviceBuild && propsHandler.isHidden(mod.getProperties())) {
        continue;
      }

      NamespaceId modId = mod.getId();
      NamespaceId parentId = modId.getParent();

      // Namespaces with an UNKNOWN parent get no parent name. ModuleClassContext keeps a null
      // parent as null.
      String parentName = parentId != NamespaceId.UNKNOWN ? parentId.getLastModule() : null;
      String label = modId.getLabel(false);
      boolean isModule = !(mod instanceof Classdef);

      ModuleClassContext ctx = new ModuleClassContext(modId.getLastModule(), parentName, label, isModule);

      // keyed by label, since the same symbol may appear in different scopes
      moduleClassTable.put(label, ctx);

      for (Moduledef child : mod.getChildren()) {
        queue.add(child);
      }

      // Statics get their own entry, so their label can also be matched against data addresses.
      if (!isModule && ((Classdef)mod).hasStatics()) {
        queue.add(((Classdef)mod).getStatics());
      }
    }

    // intersect module classes with the labels table.
    // This will yield mapping from data address to a module or class
    for (Map.Entry<String, Integer> label : labels.getEntries()) {
      String modLabel = label.getKey();
      if (moduleClassTable.containsKey(modLabel)) {
        // Several labels at the same address collapse into one entry, and whichever label the
        // iteration visits last wins.
        assemblerLabelTable.put(label.getValue(), moduleClassTable.get(modLabel));
      }
    }

    doc.getDocumentElement().appendChild(parent);
    for (AssemblerEntry aEntry : dataEntries) {
      if (aEntry instanceof com.garmin.monkeybrains.asm.Classdef) {
        Element node = doc.createElement(ATTRIBUTE_DATA_ENTRY);
        node.setAttribute(ATTRIBUTE_OFFSET, String.valueOf(offset));
        // Only class entries whose address matches a module or class label produce a node.
        // Unmatched entries are dropped, but their size still counts toward the offset.
        ModuleClassContext ctx = assemblerLabelTable.get(offset);
        if (ctx != null) {
          node.setAttribute(ATTRIBUTE_SYMBOL_ID, ctx.getSymbol());
          node.setAttribute(ATTRIBUTE_PARENT_ID, ctx.getParent());
          node.setAttribute(ATTRIBUTE_LABEL, ctx.getLabel());
          node.setAttribute(ATTRIBUTE_TYPE, ctx.getModuleType().toString());
          parent.appendChild(node);
        }
      }

      // The offset advances past every data entry, not just class entries, so it always holds the
      // start of the next entry. With entry sizes 12 and 20 and a base of 0, the second entry is
      // looked up at 12.
      offset += aEntry.size();
    }
    doc.getDocumentElement().appendChild(parent);
  }

  /**
   * Converts the consumed function comments into HTML documentation
   */
  private String getFuncDocumentation(List<CommentLine> documentation) {
    StringBuilder stb = new StringBuilder();

    if (!documentation.isEmpty()) {
      stb.append("<div class=\"description\">");
      for (CommentLine comment : documentation) {
        String line = comment.getText();
        // "//!" is removed anywhere in the line, and the text is not HTML-escaped. Example: "//!
        // @param x count" becomes " <div class="param"> x count</div><br/>".
        line = line.replace("//!", "");
        if (line.contains("@param")) {
          line = line.replace("@param", "<div class=\"param\">") + "</div>";
        } else if (line.contains("@return")) {
          line = line.replace("@return", "<div class=\"returns\">Returns ") + "</div>";
        }
        stb.append(line + "<br/>");
      }
      stb.append("</div>");
    }

    return stb.toString();
  }
}
