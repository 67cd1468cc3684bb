/*
 * Collects compiler debug data (line-number entries, local-variable scopes, annotations and
 * function entries) and writes it as an XML DOM document under a debugInfo root. Code labels are
 * turned into program-counter values through the assembler's label table, and entries whose labels
 * are missing from that table are left out. mVisibleSymbols filters which symbols and functions
 * are written, and the release flag drops hidden functions, hidden locals and seeNoEvil
 * annotations. API builds add apiScopes and protectedApiClassSymbols sections. The import methods
 * read those sections back from a document to register symbols in an assembler, record symbol
 * flags in mSymbolContextMap and, for PRG builds, add external references and protected class
 * symbols.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.Classdef;
import com.garmin.monkeybrains.asm.SymbolTable;
import com.garmin.monkeybrains.compiler.Context.BuildType;
import com.garmin.monkeybrains.compiler.LocalsSymbolTable.TableEntry;
import com.garmin.monkeybrains.compiler.LocalsSymbolTable.TableEntry.LocalType;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DebugInfo
{
    /**
     * Stores a Symbol's parent class and if it's a module to be used for looking up
     * arbitrary data.
     */
    public static class ModuleClassContext {
        /**
         * All four values are set once in the constructor; buildDataEntryOffsetMappings passes a
         * null parent for a processor without a parent, and mModule decides whether a dataEntry is
         * typed "module" or "class".
         */
        private final String mSymbol;
        private final String mParent;
        private final String mLabel;
        private final Boolean mModule;

        public ModuleClassContext(String symbol, String parent, String label, Boolean isModule) {
            mSymbol = symbol;
            mParent = parent;
            mLabel = label;
            mModule = isModule;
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
        public Boolean getIsModule() {
            return mModule;
        }
    }


    /**
     * Entries are kept in the order they were added, and both printLineNumberTable and the
     * pcToLineNum section walk them in that order.
     */
    private final ArrayList<LineNumberTableEntry> mLineNumberTable;
    private final ArrayList<LocalsSymbolTable> mLocals;
    private final ArrayList<AnnotationEntry> mAnnotationEntries;
    private final ArrayList<FunctionEntry> mFunctionEntries;
    /**
     * Held by reference from the caller, not copied. A symbol must be in this set for its line
     * entries, symbol-table entry and function entry to be written.
     */
    private final HashSet<String> mVisibleSymbols;
    /**
     * Filled only by importDebugTable; generateDebugTable writes the ProtectedClassSymbols passed
     * to it, not this one.
     */
    private final ProtectedClassSymbols mProtectedApiClassSymbols;
    /**
     * Maps an unmangled symbol name to a flag mask: 1 method, 2 object, 4 module, 8 field.
     */
    private final HashMap<String, Integer> mSymbolContextMap;

    // Represents if the debug info is being used in a release build or not
    private final boolean mReleaseBuild;

    /**
     * Incremented once per apiScopeEntry written and never reset, so repeated API generations on
     * one instance add up.
     */
    private int mReferenceCount = 0;

    /**
     * Name of the directory that buildPcToLineNumTable looks for when it shortens source paths for
     * API builds.
     */
    private static final String API_FOLDER = "api";

    public DebugInfo(HashSet<String> aVisibleSymbols, boolean releaseBuild)
    {
        mLineNumberTable = new ArrayList<LineNumberTableEntry>();
        mLocals = new ArrayList<LocalsSymbolTable>();
        mAnnotationEntries = new ArrayList<AnnotationEntry>();
        mFunctionEntries = new ArrayList<FunctionEntry>();
        mProtectedApiClassSymbols = new ProtectedClassSymbols();
        mSymbolContextMap = new HashMap<String, Integer>();
        mVisibleSymbols = aVisibleSymbols;
        mReleaseBuild = releaseBuild;
    }

    public void addLineNumberTableEntry(LineNumberTableEntry l)
    {
        mLineNumberTable.add(l);
    }

    public void addLocalsSymbolTable(LocalsSymbolTable l)
    {
        mLocals.add(l);
    }

    public void addFunctionEntry(FunctionEntry e, Boolean hidden)
    {
        // Equivalent to !mReleaseBuild || !hidden. In a release build hidden is unboxed, so it
        // must not be null there.
        if (!mReleaseBuild || (mReleaseBuild && !hidden)) {
            mFunctionEntries.add(e);
        }
    }

    /**
     * Prints every entry, with no visibility or label filtering, unlike the XML pcToLineNum
     * section.
     */
    public void printLineNumberTable(PrintStream ps)
    {
        for (LineNumberTableEntry l : mLineNumberTable)
            l.print(ps);
    }

    public void addAnnotation(AnnotationEntry aEntry)
    {
        mAnnotationEntries.add(aEntry);
    }

    /**
     * Returns the live list, so callers see and can change the stored entries.
     */
    public List<FunctionEntry> getFunctionEntries()
    {
        return mFunctionEntries;
    }

    public ProtectedClassSymbols getDebugXmlApiProtectedSymbols() {
        return mProtectedApiClassSymbols;
    }

    public int getExternalReferenceCount()
    {
        return mReferenceCount;
    }

    public HashMap<String, Integer> getApiSymbolContextMap()
    {
        return mSymbolContextMap;
    }

    /**
     * Sections are appended to the root in this order: manifest, pcToLineNum, symbolTable,
     * localVars, then annotations and dataEntryOffsetMappings for non-API builds, then functions,
     * then apiScopes and protectedApiClassSymbols for API builds. Label-to-PC lookups need the
     * assembler's labels to be resolved already.
     */
    public Document generateDebugTable(Context.BuildType aBuildType, Assembler aAsm, ClassProcessor aGlobals,
                                       ProtectedClassSymbols aProtectedClassSymbols, String aManifestPath)
        throws ParserConfigurationException
    {
        Document result = null;

        // Get the labels and symbols
        SymbolTable labelTable = aAsm.getLabels();
        SymbolTable symbolTable = aAsm.getSymbols();

        // Build O/S based debug table object
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // Create the document root
        result = builder.newDocument();
        Element parent = result.createElement("debugInfo");
        result.appendChild(parent);

        // Writes the manifest element only when a path is given.
        addManifestFile(result, aManifestPath);
        buildPcToLineNumTable(result, labelTable, symbolTable, aBuildType);
        buildSymbolTable(result, aAsm);
        buildLocalVariableTable(result, labelTable, symbolTable);

        // API builds skip annotations and data offsets and instead export the scope and
        // protected-symbol tables that importDebugTable reads for PRG builds.
        if (aBuildType != BuildType.API) {
            buildAnnotationTable(result, labelTable, symbolTable);
            buildDataEntryOffsetMappings(result, aAsm, aGlobals);
        }
        
        buildFunctionEntries(result, labelTable, symbolTable);
        if (aBuildType == BuildType.API) {
            buildApiScopesTable(result, aGlobals);

            buildApiProtectedClassSymbolsTable(result, aProtectedClassSymbols);
        }

        result.normalizeDocument();

        return result;
    }

    /**
     * Imports the symbol table for every build type, and for PRG builds also imports API scopes as
     * external references and protected class symbols. The document must contain a symbolTable
     * element, or getChildNodes is called on null.
     */
    public void importDebugTable(Document aDoc, Assembler aAsm, List<ExternalReference> aReferences,
                                 BuildType aBuildType) 
    {

        Element elem = (Element)aDoc.getDocumentElement();
        Node symbolTable = elem.getElementsByTagName("symbolTable").item(0);
        NodeList nodes = symbolTable.getChildNodes();
        importDebugSymbolTableHelper(symbolTable, nodes, aAsm);

        if(BuildType.PRG == aBuildType)
        {
            Node apiScopes = elem.getElementsByTagName("apiScopes").item(0);
            if(null != apiScopes)
            {
                nodes = apiScopes.getChildNodes();
                // Children include whitespace text nodes, which have null attributes; the label
                // check skips them. A node that has a label must also carry moduleId and classId.
                for(int i = 0; i < nodes.getLength(); i++)
                {
                    Node node = nodes.item(i);
                    NamedNodeMap attributes = node.getAttributes();
                    String label = null;
                    String moduleId = null;
                    String classId = null;
                    if(attributes != null && attributes.getNamedItem("label") != null)
                    {
                        label = attributes.getNamedItem("label").getNodeValue();
                        moduleId = attributes.getNamedItem("moduleId").getNodeValue();
                        classId = attributes.getNamedItem("classId").getNodeValue();
                        
                        // Mark the label as an external API reference
                        int value = 0x40000000 |
                            aReferences.size();
                        aReferences.add(new ExternalReference(moduleId, classId));
                        aAsm.addDataLabel(label, value);
                    }
                }
            }
            
            Node protectedElems = 
                elem.getElementsByTagName("protectedApiClassSymbols").item(0);
            if (protectedElems != null)
            {
                nodes = protectedElems.getChildNodes();
                for (int i=0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    NamedNodeMap attributes = node.getAttributes();
                    // A missing symbol attribute means the class had no protected symbols, which
                    // matches the class-only entries written by
                    // buildApiProtectedClassSymbolsTable. xtendsClass must be present.
                    if (attributes != null && attributes.getNamedItem("class") != null) {
                        String classSymbol = 
                            attributes.getNamedItem("class").getNodeValue();
                        String xtendsSymbol = 
                            attributes.getNamedItem("xtendsClass").getNodeValue();
                        if (attributes.getNamedItem("symbol") != null) {
                            String symbol = 
                                attributes.getNamedItem("symbol").getNodeValue();
                            mProtectedApiClassSymbols.addProtectedClassSymbol(
                                classSymbol, 
                                xtendsSymbol, 
                                symbol);
                                
                        } else {
                            mProtectedApiClassSymbols.addProtectedClassSymbol(
                                classSymbol,
                                xtendsSymbol,
                                null);
                        }
                    }
                }
            }

        }
    }

    /**
     * Imports only the symbol table, with none of the PRG-only sections.
     */
    public void importDebugSymbolTable(Document aDoc, Assembler aAsm)
    {
        Element elem = (Element)aDoc.getDocumentElement();
        Node symbolTable = elem.getElementsByTagName("symbolTable").item(0);
        NodeList nodes = symbolTable.getChildNodes();
        importDebugSymbolTableHelper(symbolTable, nodes, aAsm);
    }

    /**
     * For each child that has a symbol attribute, the id must parse as an int or Integer.parseInt
     * throws.
     */
    public void importDebugSymbolTableHelper(Node symbolTable, NodeList nodes, Assembler aAsm)
    {
        for(int i = 0; i < nodes.getLength(); i++)
        {
            int flags = 0;
            Node node = nodes.item(i);
            NamedNodeMap attributes = node.getAttributes();
    
            if(attributes != null && attributes.getNamedItem("symbol") != null)
            {
                String symbol = attributes.getNamedItem("symbol").getNodeValue();
                int value = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
    
                // Only the presence of each attribute counts, not its value; the bits match the
                // encoding in buildSymbolTable.
                if (attributes.getNamedItem("method") != null)
                    flags |= 1;
                if (attributes.getNamedItem("module") != null)
                    flags |= 4;
                if (attributes.getNamedItem("field") != null)
                    flags |= 8;
                if (attributes.getNamedItem("object") != null)
                    flags |= 2;
    
                // Flags are set on the value addSymbol returns, which is not necessarily the XML
                // id. The context map is keyed by the unmangled name.
                value = aAsm.addSymbol(symbol, value, true);
                aAsm.setSymbolFlags(value, flags);
                mSymbolContextMap.put(Symbol.unmangleSymbol(symbol), flags);
            }
        }
        // Runs after the imported entries so that their flags take precedence over the default.
        addValidHiddenSymbols(aAsm);
    }

    // Assigns dummy mapping for symbols that are not part of the api
    public void addValidHiddenSymbols(Assembler aAsm)
    {
        for(Map.Entry<String, Integer> e : aAsm.getSymbols().getEntries())
        {
            if(!mSymbolContextMap.containsKey(Symbol.unmangleSymbol(e.getKey())))
            {
                mSymbolContextMap.put(Symbol.unmangleSymbol(e.getKey()),
                        15);
            }
        }
    }

    private void addManifestFile(Document aDoc, String aManifestPath) {
        if (null != aManifestPath) {
            Element node = aDoc.createElement("manifest");
            node.setAttribute("filename", aManifestPath);
            aDoc.getDocumentElement().appendChild(node);
        }
    }

    /**
     * An entry is written only when its symbol is visible and its PC label resolves in the label
     * table.
     */
    private void buildPcToLineNumTable(Document aDoc, SymbolTable aLabelTable, SymbolTable aSymbolTable,
                                       BuildType aBuildType) {
        Element parent = aDoc.createElement("pcToLineNum");
        for (LineNumberTableEntry l : mLineNumberTable) {
            if (mVisibleSymbols.contains(l.getSymbol()) &&
                aLabelTable.hasEntry(l.getPcLabel())) {
                int pc = aLabelTable.getEntry(l.getPcLabel());
                Element node = aDoc.createElement("entry");
                node.setAttribute("pc", new Integer(pc).toString());
                node.setAttribute("symbol", l.getSymbol());
                node.setAttribute("id", new Integer(l.getFunctionId()).toString());
                // Example: /x/abc/api/source/xyz.mc walks up past "source", finds "api" and sets
                // apiParentPath to /x/abc, so the path is relativized to api/source/xyz.mc. The
                // walk stops at the innermost api folder. If none is found, the absolute path is
                // written.
                if (aBuildType == BuildType.API) {
                    // Only record the file path from xxx/api/* in the debug.xml
                    // Ex. xxx/abc/api/source/xyz.mc -> api/source/xyz.mc

                    // Walk the parent directory tree until we find the api folder
                    File file = new File(l.getFilename());
                    Path apiDirectory = null;
                    
                    File parentFile = file.getParentFile();
                    Path apiParentPath = null;
                    while (null != parentFile) {
                        if (parentFile.getName().equals(API_FOLDER)) {
                            // Found the api folder
                            // get the parent folder and store off it's path
                            apiDirectory = Paths.get(file.getParentFile().getAbsolutePath());
                            apiParentPath = apiDirectory.getParent();
                            break;
                        }
                        file = parentFile;
                        parentFile = file.getParentFile();
                    }

                    // check to let the path start at api folder if found
                    Path path = Paths.get(new File(l.getFilename()).getAbsolutePath());
                    // The compareTo guard skips relativizing when the path equals the api parent.
                    if (null != apiDirectory 
                            && null != apiParentPath 
                            && path.compareTo(apiParentPath) != 0) {
                        path = apiParentPath.relativize(path);
                    }
                    node.setAttribute("filename", path.toString());
                } else {
                    node.setAttribute("filename", l.getFilename());
                }
                // Non-API builds write the filename exactly as recorded, without making it
                // absolute.
                node.setAttribute("lineNum", new Integer(l.getLineNum()).toString());
                parent.appendChild(node);
            }
        }

        aDoc.getDocumentElement().appendChild(parent);
    }

    /**
     * Writes one entry per assembler symbol, turning the flag bits read from the assembler back
     * into boolean attributes that importDebugSymbolTableHelper reads again.
     */
    private void buildSymbolTable(Document aDoc, Assembler mAsm)
    {
        Element parent = aDoc.createElement("symbolTable");
        SymbolTable symbolTable = mAsm.getSymbols();

        for (Map.Entry<String, Integer> e : symbolTable.getEntries()) {
            // Toybox is always recorded, other symbols only when visible.
            if (e.getKey().equals("Toybox") || mVisibleSymbols.contains(e.getKey())) {
                Element node = aDoc.createElement("entry");
                node.setAttribute("id", e.getValue().toString());
                node.setAttribute("symbol", e.getKey());
    
                // Flags are looked up by the symbol's numeric value, not its name.
                int flags = mAsm.getSymbolFlags(e.getValue().intValue());
                if ((flags & 1) != 0)
                    node.setAttribute("method", "true");
                if ((flags & 4) != 0)
                    node.setAttribute("module", "true");
                if ((flags & 8) != 0)
                    node.setAttribute("field", "true");
                if ((flags & 2) != 0)
                    node.setAttribute("object", "true");
    
                parent.appendChild(node);
            }
        }

        aDoc.getDocumentElement().appendChild(parent);
    }

    /**
     * Each variable of an environment becomes one entry that shares that environment's startPc and
     * endPc range. Hidden tables are dropped in release builds, and environments with a null start
     * label or unresolved labels are skipped.
     */
    private void buildLocalVariableTable(Document aDoc, SymbolTable aLabelTable,
                                         SymbolTable aSymbolTable)
    {
        Element parent = aDoc.createElement("localVars");

        for(LocalsSymbolTable l : mLocals)
        {
            if (l.isHidden() && mReleaseBuild) continue;
            List<TableEntry> entries = l.getEnvironments();
            for (TableEntry entry : entries)
            if (entry.getStartLabel() != null && aLabelTable.hasEntry(entry.getStartLabel()) &&
                aLabelTable.hasEntry(entry.getEndLabel()))
            {
                int startPc = aLabelTable.getEntry(entry.getStartLabel());
                int endPc = aLabelTable.getEntry(entry.getEndLabel());

                for(Map.Entry<String, Integer> e : entry.getTable().getEntries())
                {
                    Element node = aDoc.createElement("entry");
                    node.setAttribute("startPc", new Integer(startPc).toString());
                    node.setAttribute("endPc", new Integer(endPc).toString());
                    node.setAttribute("stackId", e.getValue().toString());
                    String name = e.getKey().toString();
                    node.setAttribute("name", name);
    
                    HashMap<String, LocalType> localTypeTable = entry.getLocalTypeTable();
                    // Only variables typed ARG in the environment's type table get arg="true"; the
                    // others are written without it.
                    if (localTypeTable.containsKey(name) && localTypeTable.get(name) == LocalType.ARG)
                        node.setAttribute("arg", "true");
    
                    parent.appendChild(node);
                }
            }
        }

        aDoc.getDocumentElement().appendChild(parent);
    }

    /**
     * Writes one annotationEntry per recorded annotation, except that seeNoEvil annotations are
     * omitted in release builds.
     */
    private void buildAnnotationTable(Document aDoc,
                                    SymbolTable aLabelTable,
                                    SymbolTable aSymbolTable)
    {
        Element parent = aDoc.createElement("annotations");

        for(AnnotationEntry l : mAnnotationEntries)
        {
            if (l.getAnnotation().equals("seeNoEvil") && mReleaseBuild) continue;
            Element node = aDoc.createElement("annotationEntry");

            node.setAttribute("module", l.getModule());
            node.setAttribute("class", l.getClassName());
            node.setAttribute("symbol", l.getSymbol());
            node.setAttribute("annotation", l.getAnnotation());
            parent.appendChild(node);
        }

        aDoc.getDocumentElement().appendChild(parent);
    }

    /**
     * Writes one functionEntry per visible function, with its optional parent, one param child per
     * parameter name, documentation in a CDATA section and an access mode.
     */
    private void buildFunctionEntries(Document aDoc, SymbolTable aLabelTable,
                                      SymbolTable aSymbolTable)
    {
        Element parent = aDoc.createElement("functions");

        for(FunctionEntry f : mFunctionEntries) {
            if (!mVisibleSymbols.contains(f.getSymbol()))
                continue;

            Element node = aDoc.createElement("functionEntry");
            node.setAttribute("name", f.getSymbol());
            if (null != f.getParent()) {
                node.setAttribute("parent", f.getParent());
            }

            for (String name : f.getParams())
            {
                Element param = aDoc.createElement("param");
                param.setAttribute("id", name);
                node.appendChild(param);
            }
            
            Element docNode = aDoc.createElement("documentation");
            CDATASection docSection = (CDATASection) aDoc
                    .createCDATASection(f.getDocumentation());
            docNode.appendChild(docSection);
            node.appendChild(docNode);
            
            FunctionEntry.AccessMode mode = f.getAccessMode();
            // Any mode other than PUBLIC or PROTECTED is written as "private".
            String accessMode = mode == FunctionEntry.AccessMode.PUBLIC ? "public" :
                                mode == FunctionEntry.AccessMode.PROTECTED ? "protected" : "private";
            node.setAttribute("accessMode", accessMode);

            parent.appendChild(node);
        }
        aDoc.getDocumentElement().appendChild(parent);
    }


    /**
     * Walks the processor tree breadth-first from the globals. It writes an apiScopeEntry for each
     * processor that has a parent and is not a ModuleProcessor, so the root and all modules are
     * skipped while their children are still visited. importDebugTable turns these entries into
     * external references in document order.
     */
    private void buildApiScopesTable(Document aDoc, ClassProcessor aGlobals)
    {
        Element parent = aDoc.createElement("apiScopes");
        Queue<ClassProcessor> queue = new LinkedList<ClassProcessor>();
        queue.add(aGlobals);

        while(queue.size() > 0)
        {
            ClassProcessor cp = queue.remove();

            if(cp.getParent() != null &&
               !(cp instanceof ModuleProcessor))
            {
                String label = Compiler.createLabel(cp.getParent(), cp.getSymbol());
                Element node = aDoc.createElement("apiScopeEntry");
                node.setAttribute("label", label);
                node.setAttribute("moduleId", cp.getParent().getLabel());
                node.setAttribute("classId", cp.getSymbol());
                parent.appendChild(node);
                mReferenceCount++;
            }

            Enumeration<ClassProcessor> enumeration = cp.getChildren();
            while(enumeration.hasMoreElements())
            {

                ClassProcessor c = enumeration.nextElement();
                queue.add(c);
            }
        }

        aDoc.getDocumentElement().appendChild(parent);
    }

    /**
     * Writes one entry per protected symbol of each class, or one class-only entry when the
     * class's symbol list is null.
     */
    private void buildApiProtectedClassSymbolsTable(Document aDoc, 
            ProtectedClassSymbols protectedClassSymbols) {
        Element parent = aDoc.createElement("protectedApiClassSymbols");
        for (String classStr : protectedClassSymbols.getProtectedClassSymbols().keySet()) {
            ProtectedClassSymbols.ProtectedClassContext ctx =
                protectedClassSymbols.getProtectedClassSymbols().get(classStr);
            String xtendsClassStr = ctx.getXtends();
            List<String> symbols = ctx.getProtectedSymbols();
            if (null != symbols) {
                for (String sym : symbols) {
                    Element node = aDoc.createElement("protectedSymbolEntry");
                    node.setAttribute("class", classStr);
                    node.setAttribute("xtendsClass", xtendsClassStr);
                    node.setAttribute("symbol", sym);
                    parent.appendChild(node);
                }
            } else {
                // If class doesn't have any protected symbols, then still fill in an entry
                // with a class mapping (where no symbol will exist)
                Element node = aDoc.createElement("protectedSymbolEntry");
                node.setAttribute("class", classStr);
                node.setAttribute("xtendsClass", xtendsClassStr);
                parent.appendChild(node);
            }
        }
        aDoc.getDocumentElement().appendChild(parent);
    }

    /**
     * Maps Classdef data entries to their module or class. It first walks the processor tree
     * breadth-first, including each processor's statics processor, keyed by label. It then maps
     * each matching assembler label's value to that processor. Finally it sums data-entry sizes to
     * find each Classdef's offset: after a 10-byte non-Classdef entry, the next Classdef is at
     * offset 10 and is written only if some processor label has the value 10.
     */
    private void buildDataEntryOffsetMappings(Document aDoc, Assembler aAsm,
                                              ClassProcessor aGlobals) {

        int offset = 0;
        Element parent = aDoc.createElement("dataEntryOffsetMappings");
        LinkedList<AssemblerEntry> dataEntries = aAsm.getDataEntries();
        SymbolTable labels = aAsm.getLabels();

        // Get the list of module/class symbols
        HashMap<Integer, ModuleClassContext> assemblerLabelTable = new HashMap<Integer, ModuleClassContext>();
        HashMap<String, ModuleClassContext> moduleClassTable = new HashMap<String, ModuleClassContext>();
        Queue<ClassProcessor> queue = new LinkedList<ClassProcessor>();
        queue.add(aGlobals);

        while(queue.size() > 0)
        {
            ClassProcessor cp = queue.remove();
                //Add each processor to the label table
                ModuleClassContext ctx = new ModuleClassContext(cp.getSymbol(),
                      cp.getParent() != null ? cp.getParent().getSymbol() : null,
                      cp.getLabel(), cp instanceof ModuleProcessor);
                // Keyed by label, so a later processor with the same label replaces an earlier
                // one.
                moduleClassTable.put(cp.getLabel(), ctx);

            Enumeration<ClassProcessor> enumeration = cp.getChildren();
            while(enumeration.hasMoreElements())
            {

                ClassProcessor c = enumeration.nextElement();
                queue.add(c);
            }
            ClassProcessor cpStatics = cp.getStatics();
            if (null != cpStatics) {
                queue.add(cp.getStatics());
            }
        }

        // Match the processors to their assembler data labels
        for(Map.Entry<String, Integer> label : labels.getEntries()) {
            if (moduleClassTable.containsKey(label.getKey())) {
                assemblerLabelTable.put(label.getValue(), moduleClassTable.get(label.getKey()));
            }
        }

        aDoc.getDocumentElement().appendChild(parent);

        for(AssemblerEntry aEntry : dataEntries)
        {
            if (aEntry instanceof Classdef ) {
                Element node = aDoc.createElement("dataEntry");
                node.setAttribute("offset", String.valueOf(offset));
                ModuleClassContext ctx = assemblerLabelTable.get(offset);
                if (null != ctx) {
                    node.setAttribute("symbolId", ctx.getSymbol());
                    node.setAttribute("parentId", ctx.getParent());
                    node.setAttribute("label", ctx.getLabel());
                    node.setAttribute("type", ctx.getIsModule() ? "module" : "class");
                    parent.appendChild(node);
                }
            }
            // Every entry advances the offset, not only Classdefs, so offsets match positions in
            // the assembled data.
            offset += aEntry.size();
        }

        aDoc.getDocumentElement().appendChild(parent);
    }
}
