package com.garmin.monkeybrains.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is used to parse out any configuration values found in the Cobra file, so we
 * can automatically produce defines or linker values
 */
public class CobraConfigReader {
    /** This represents a single value being referred to */
    public abstract class Value<T> {
        /** Value that it points to, must be specified by subclass */ 
        private final T mValue;
        /** Name of the defined value */
        private final String mName;
        
        /**
         * Value and its subclasses are inner classes, so they can only be created through a
         * CobraConfigReader instance.
         */
        Value(String name, T value) {
            mValue = value;
            mName = name;
        }

        /** 
         * @return String formatted in a C compatible format for inclusion in a header file. 
         */
        abstract public String getValueAsCValue();

        public T getValue() {
            return mValue;
        }
        
        public String getName() {
            return mName;
        }
    }

    /** Represents a boolean value that has been extracted from the XML */
    public class BooleanValue extends Value<Boolean> {
        public BooleanValue(String name, boolean value) {
            super(name, value);
        }
        
        @Override
        public String getValueAsCValue() {
            // Emits the TRUE and FALSE macro names rather than 1 and 0.
            if (getValue()) {
                return "TRUE";
            } 
            return "FALSE";
        }
    }
    
    private final String ATTRIBUTE_DEFAULT = "default";
    private final String ATTRIBUTE_NAME = "name";
    private final String ATTRIBUTE_TYPE = "type";
    private final String NODE_CONFIG = "config";
    
    private final String TYPE_BOOLEAN = "bool";

    private ArrayList<Value<?>> mValues = new ArrayList<Value<?>>();
    
    public void parse(File cobraXmlPath) throws CobraConfigReaderException {
        try {
            // External entities, XIncludes and entity expansion are all turned off before the
            // builder is created.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or includes
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setXIncludeAware(false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc;
            try (FileInputStream in = new FileInputStream(cobraXmlPath)) {
                doc = docBuilder.parse(in);
            }

            // Iterate over the config nodes extracting the attributes that we'll
            // need to process
            NodeList configs = doc.getElementsByTagName(NODE_CONFIG);
            // A missing attribute aborts the whole parse. Values already collected stay in
            // mValues.
            for (int idx = 0; idx < configs.getLength(); ++idx) {
                Element config = (Element)configs.item(idx);
                if (!config.hasAttribute(ATTRIBUTE_NAME)) {
                    // CobraConfigReaderException is an IOException. The catch below rewraps it, so
                    // its message ends up prefixed with "Unable to parse cobra XML file: ".
                    throw new CobraConfigReaderException("A cobra config value is missing the '" + ATTRIBUTE_NAME + "' attribute.");
                }
                String name = config.getAttribute(ATTRIBUTE_NAME);
                if (!config.hasAttribute(ATTRIBUTE_TYPE)) {
                    throw new CobraConfigReaderException("The cobra config value '" + name + "' is missing the " + ATTRIBUTE_TYPE + "' attribute.");
                }
                if (!config.hasAttribute(ATTRIBUTE_DEFAULT)) {
                    throw new CobraConfigReaderException("The cobra config value '" + name + "' is missing the " + ATTRIBUTE_DEFAULT + "' attribute.");
                }
                
                // The type is compared case-insensitively. Types other than bool are skipped
                // without error.
                if (config.getAttribute(ATTRIBUTE_TYPE).toLowerCase().contentEquals(TYPE_BOOLEAN)) {
                    // new Boolean(String) gives true only for "true" in any case. Any other
                    // default, including an empty one, gives false.
                    mValues.add(new BooleanValue(config.getAttribute(ATTRIBUTE_NAME), new Boolean(config.getAttribute(ATTRIBUTE_DEFAULT)).booleanValue()));
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new CobraConfigReaderException("Unable to parse cobra XML file: "+e.getMessage(),e);
        }
    }
    
    /** Returns the list of values extracted from the config XML file */
    public final ArrayList<Value<?>> getValues() {
        // Returns the live list. Repeated parse calls append to it and keep duplicate names.
        return mValues;
    }
}
