package com.garmin.monkeybrains.compiler;

/**
 * Holds four strings naming an annotated symbol. All fields are final, so an entry never changes
 * after construction.
 */
public class AnnotationEntry
{
    // The name of the module
    private final String mModule;

    // The class name
    private final String mClassName;

    // The symbol name
    private final String mSymbol;

    // The annotation
    private final String mAnnotation;

    /**
     * Arguments are stored as given, without checks, so null values are kept.
     */
    public AnnotationEntry(String aModule, String aClass, String aSymbol, String aAnnotation)
    {
        mModule = aModule;
        mClassName = aClass;
        mSymbol = aSymbol;
        mAnnotation = aAnnotation;
    }

    /**
     * Get the name of the module for this entry
     *
     * @return The name of the module for this entry
     */
    public String getModule()
    {
        return mModule;
    }

    /**
     * Get the class name for this entry
     *
     * @return The class name for this entry
     */
    public String getClassName()
    {
        return mClassName;
    }

    /**
     * Get the symbol for this entry
     *
     * @return The symbol name for this entry
     */
    public String getSymbol()
    {
        return mSymbol;
    }

    /**
     * Get the annotation for this entry
     *
     * @return The annotation for this entry
     */
    public String getAnnotation()
    {
        return mAnnotation;
    }
}
