package com.garmin.monkeybrains.speaknoevil.html;

/**
 * This class contains string constants relating to HTML templating.
 */
public class Constants {

    //! The properties header containing annotation data
    static final String ANNOTATIONS = "Annotations";
    //! The properties header containing the entire list of child classes
    static final String CHILD_CLASSES = "ChildClasses";
    //! The properties header containing child modules
    static final String CHILD_MODULES = "ChildModules";
    //! The properties header containing constant data
    static final String CONSTANTS = "Constants";
    //! The properties header containing the date and time
    static final String DATE_TIME = "DateTime";
    //! The properties header containing comments describing deprecated data
    static final String DEPRECATED = "Deprecated";
    //! The properties header containing API descriptions
    static final String DESCRIPTION = "Description";
    //! The properties header containing a list of direct known subclasses data
    static final String DIRECT_KNOWN_SUBCLASSES = "DirectKnownSubclasses";
    //! The header for the entries in the properties list
    static final String ENTRIES = "Entries";
    //! The header noting whether or not an entry is in an odd row or an even row
    static final String EVEN_ODD = "EvenOdd";
    //! The properties header containing example code
    static final String EXAMPLE = "Example";
    //! The properties header containing super classes that can be extended
    static final String EXTENDS = "Extends";
    //! The properties header containing a list of hierarchical super classes that can be extended
    static final String EXTENDS_HIERARCHY = "ExtendsHierarchy";
    //! The properties header with a unique key given to each entry
    static final String ID = "Id";
    //! The header containing details of an inherited member's summary
    static final String INHERITANCE_SUMMARY = "InheritanceSummary";
    //! The properties header containing initializer data
    static final String INITIALIZER = "Initializer";
    //! The properties key for sublist entities for rendering
    static final String INSTANCE_MEMBERS = "InstanceMembers";
    //! The properties key for sublist entities for summarizing
    static final String INSTANCE_MEMBER_SUMMARY = "InstanceMemberSummary";
    //! The properties key for sublist entities for rendering
    static final String INSTANCE_METHODS = "InstanceMethods";
    //! The properties key for sublist entities for summarizing
    static final String INSTANCE_METHOD_SUMMARY = "InstanceMethodSummary";
    //! The header key relating to the explanation text of a member variable
    static final String LABEL = "Label";
    //! The properties header containing the relative link address for an entry
    static final String LINK = "Link";
    //! The template header identifying the name of a template
    static final String NAME = "Name";
    //! The Template key for a named enum
    static final String NAMED_ENUM = "NamedEnum";
    //! The properties header containing specified annotations that need to be noted
    static final String NOTE = "Note";
    //! The properties header containing selectable options data
    static final String OPTIONS = "Options";
    //! The properties header required for indentation
    static final String PADDING = "Padding";
    //! The properties header containing details of a function's parameter(s)
    static final String PARAMETER_DETAILS = "ParameterDetails";
    //! The properties header containing a list of parameter names for a function parameter
    static final String PARAMETER_LIST = "ParameterList";
    //! The properties header containing the entry's parent
    static final String PARENT = "Parent";
    //! The properties header containing the require permission list
    static final String REQUIRED_PERMISSION = "RequiredPermission";
    //! The properties header containing the require permission list
    static final String REQUIRED_PERMISSIONS = "RequiredPermissions";
    //! The properties header containing function return type data
    static final String RETURNS = "Returns";
    //! The properties key used to identify the root directory of the doc files
    static final String ROOT_DIRECTORY = "RootDirectory";
    //! The properties header containing description of related entries
    static final String SEE = "See";
    //! The properties header containing the entity to reveal and document whether to include secret items
    static final String SEE_NO_EVIL = "SeeNoEvil";
    //! The properties header containing the entry's short name
    static final String SHORT_NAME = "ShortName";
    //! The properties header containing data on where an item was added in the code
    static final String SINCE = "Since";
    //! The properties key for sublist entities
    static final String SUBMODULES = "SubModules";
    //! The properties header containing expanded descriptions
    static final String SUMMARY = "Summary";
    //! The properties header designating the suppoted app type
    static final String SUPPORTED_APP_TYPE = "SupportedAppType";
    //! The properties header designating the suppoted app types
    static final String SUPPORTED_APP_TYPES = "SupportedAppTypes";
    //! The properties header containing the supported entry
    static final String SUPPORTED_ENTRY = "SupportedEntry";
    //! The properties header designating the suppoted devices
    static final String SUPPORTED_DEVICES = "SupportedDevices";
    //! The properties header containing exception/warning type data
    static final String THROWS = "Throws";
    //! The header for the title of a template
    static final String TITLE = "Title";
    //! The properties header containing the entry's class type
    static final String TYPE = "Type";
    //! The properties header holding possible return types of a member
    static final String TYPES = "Types";
    //! The properties header containing typedef data
    static final String TYPEDEFS = "Typedefs";
    //! The properties key for sublist entities
    static final String TYPEDEF_SUMMARY = "TypedefSummary";
    //! The properties header containing individual variable data
    static final String VALUES = "Values";
    //! The properties key for either var or const
    static final String VAR_OR_CONST = "VarOrConst";

}
