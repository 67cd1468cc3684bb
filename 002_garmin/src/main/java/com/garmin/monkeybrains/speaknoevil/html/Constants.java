package com.garmin.monkeybrains.speaknoevil.html;

/**
 * Variables which are passed into Templates
 *
 */
public class Constants {
    /*package*/ static final String ANNOTATIONS = "Annotations";
    /*package*/ static final String CHILD_CLASSES = "ChildClasses";
    /*package*/ static final String CHILD_MODULES = "ChildModules";
    /*package*/ static final String CONSTANTS = "Constants";
    /*package*/ static final String DATE_TIME = "DateTime";
    /*package*/ static final String DEPRECATED = "Deprecated";
    /*package*/ static final String DEPRECATED_COLUMN = "DeprecatedColumn";
    /*package*/ static final String DESCRIPTION = "Description";
    /*package*/ static final String DIRECT_KNOWN_SUBCLASSES = "DirectKnownSubclasses";
    /*package*/ static final String ENTRIES = "Entries";
    /*package*/ static final String EVEN_ODD = "EvenOdd";
    /*package*/ static final String EXAMPLE = "Example";
    /*package*/ static final String EXTENDS = "Extends";
    /*package*/ static final String EXTENDS_HIERARCHY = "ExtendsHierarchy";
    /*package*/ static final String HIDE_FROM_DOCUMENTATION = "HideFromDocumentation";
    /*package*/ static final String ID = "Id";
    /*package*/ static final String INHERITANCE_SUMMARY = "InheritanceSummary";
    /*package*/ static final String INITIALIZER = "Initializer";
    /*package*/ static final String INSTANCE_MEMBERS = "InstanceMembers";
    /*package*/ static final String INSTANCE_MEMBER_SUMMARY = "InstanceMemberSummary";
    /*package*/ static final String INSTANCE_METHODS = "InstanceMethods";
    /*package*/ static final String INSTANCE_METHOD_SUMMARY = "InstanceMethodSummary";
    /*package*/ static final String LABEL = "Label";
    /*package*/ static final String LINK = "Link";
    /*package*/ static final String NAME = "Name";
    /*package*/ static final String NAMED_ENUM = "NamedEnum";
    /*package*/ static final String NOTE = "Note";
    /*package*/ static final String NOTE_COLUMN = "NoteColumn";
    /*package*/ static final String OPTIONS = "Options";
    /*package*/ static final String PADDING = "Padding";
    /*package*/ static final String PARAMETER_DETAILS = "ParameterDetails";
    /*package*/ static final String PARAMETER_LIST = "ParameterList";
    /*package*/ static final String PARENT = "Parent";
    /*package*/ static final String REQUIRED_PERMISSION = "RequiredPermission";
    /*package*/ static final String REQUIRED_PERMISSIONS = "RequiredPermissions";
    /*package*/ static final String RETURNS = "Returns";
    /*package*/ static final String ROOT_DIRECTORY = "RootDirectory";
    /*package*/ static final String SEE = "See";
    /*package*/ static final String SEE_COLUMN = "SeeColumn";
    /*package*/ static final String SHORT_NAME = "ShortName";
    /*package*/ static final String SINCE = "Since";
    /*package*/ static final String SUBMODULES = "SubModules";
    /*package*/ static final String SUMMARY = "Summary";
    /*package*/ static final String SUPPORTED_APP_TYPE = "SupportedAppType";
    /*package*/ static final String SUPPORTED_APP_TYPES = "SupportedAppTypes";
    /*package*/ static final String SUPPORTED_ENTRY = "SupportedEntry";
    /*package*/ static final String SUPPORTED_DEVICES = "SupportedDevices";
    /*package*/ static final String THROWS = "Throws";
    /*package*/ static final String TITLE = "Title";
    /*package*/ static final String TYPE = "Type";
    /*package*/ static final String TYPES = "Types";
    /*package*/ static final String TYPEDEFS = "Typedefs";
    /*package*/ static final String TYPEDEF_SUMMARY = "TypedefSummary";
    /*package*/ static final String VALUES = "Values";
    /*package*/ static final String VAR_OR_CONST = "VarOrConst";

}
