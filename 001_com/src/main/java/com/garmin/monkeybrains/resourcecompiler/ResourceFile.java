package com.garmin.monkeybrains.resourcecompiler;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Object used for storing parsed XML document along with other metadata.
 */
public class ResourceFile {
    /**
     * Holds a parsed resource document with its file name and qualifiers.
     */
    private Document mDocument;

    private String mFile;

    private List<String> mQualifiers;

    /**
     * Creates a new ResourceFile object with specified document, file, and qualifier list.
     *
     * @param document parsed XML document
     * @param file file name
     * @param qualifier list of qualifiers
     */
    public ResourceFile(Document document, String file, List<String> qualifier){
        mDocument = document;
        mFile = file;
        // The qualifier list is stored as given, not copied. ResourceFileComparator reads it to
        // order files.
        mQualifiers = qualifier;
    }

    /**
     * Gets document.
     *
     * @return Document object.
     */
    public Document getDocument(){
        return mDocument;
    }

    /**
     * Gets file name.
     *
     * @return String of file name.
     */
    public String getFile(){
        return mFile;
    }

    /**
     * Gets a list of string qualifiers.
     *
     * @return List of strings representing qualifiers.
     */
    public List<String> getQualifiers(){
        return mQualifiers;
    }
}
