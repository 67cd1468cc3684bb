/*
 * Bundles the inputs for reading one namespace source: file name, input stream, properties
 * handler, a map from symbol names to integers, an API flag and the source file. Every field is
 * final and set once in the constructor. The class only hands these values back and never reads or
 * closes the stream.
 */
package com.garmin.monkeybrains.compiler2.ir;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class NamespaceContext {
    private final String mFileName;
    private final InputStream mInputStream;
    private final PropertiesHandler mPropertiesHandler;
    private final Map<String,Integer> mSymbolsMap;
    private final boolean mIsApiMir;
    private final File mSourceFile;

    public NamespaceContext(String fileName, InputStream inputStream, PropertiesHandler propertiesHandler, Map<String,Integer> symbolsMap, boolean isApiMir, File sourceFile) {
        mFileName = fileName;
        mInputStream = inputStream;
        mPropertiesHandler = propertiesHandler;
        mSymbolsMap = symbolsMap;
        mIsApiMir = isApiMir;
        mSourceFile = sourceFile;
    }

    public String getFileName() {
        return mFileName;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public PropertiesHandler getPropertiesHandler() {
        return mPropertiesHandler;
    }

    public Map<String, Integer> getSymbolsMap() {
        return mSymbolsMap;
    }

    public boolean isApiMir() {
        return mIsApiMir;
    }

    public File getSourceFile() {
        return mSourceFile;
    }
}
