package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.Const;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Function;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;
import com.garmin.monkeybrains.speaknoevil.model.MonkeyClass;
import com.garmin.monkeybrains.speaknoevil.model.NamedType;
import com.garmin.monkeybrains.speaknoevil.model.Var;
import com.garmin.monkeybrains.speaknoevil.model.attributes.BodyAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.DeprecatedAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ExampleAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.NoteAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.OptionAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ParamAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ReturnAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SeeAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SinceAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ThrowsAttribute;
import com.garmin.monkeybrains.speaknoevil.model.types.AnyType;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Renders the HTML page for one Module by filling named template properties. Classes use this page
 * too, since MonkeyClass entries are treated as Modules.
 */
public class ModuleRenderer extends EntryRenderer {

  /**
   * Context
   */
  private final HtmlContext mContext;

  /**
   * Module to render
   */
  private final Module mModule;

  /**
   * Construct the renderer, which writes output to ps
   * @param ps The output stream.
   * @param relativePath The relative path to prepend so that files end up in the correct places.
   * @param module The module to render.
   */
  public ModuleRenderer(HtmlContext ctx, PrintStream ps, String relativePath, Module module, TemplateLoader templateLoader) {
    // The context is kept with its HtmlContext type so isApiBuild and getRootModule can be called
    // on it.
    super(ctx, ps, relativePath, templateLoader);
    mContext = ctx;
    mModule = module;
  }

  /**
   * Pushes this module as the current member for the whole render and pops it at the end. Each
   * helper pushes and pops its own entry inside that pair, so the pushes and pops must stay
   * balanced.
   */
  @Override
  public boolean process() {
    // Set the current module context
    getContext().pushCurrentMember(mModule);

    // Render the template with all of the replacement values.
    Properties props = new Properties();

    // The individual item properties are all systematically generated, including joining the results with more system-generated
    //   items, so we need to be careful as to when they are added to the properties: even an empty string for a property will
    //   produce output in the template HTML.
    String childClasses = this.buildChildClasses();
    if (!childClasses.isEmpty()) {
      props.setProperty("ChildClasses", childClasses);
    }

    String childModules = this.buildChildModules();
    if (!childModules.isEmpty()) {
      props.setProperty("ChildModules", childModules);
    }

    String inheritanceSummary = this.buildInheritanceSummary();
    if (!inheritanceSummary.isEmpty()) {
      props.setProperty("InheritanceSummary", inheritanceSummary);
    }

    String directSubClasses = this.buildDirectSubClasses();
    if (!directSubClasses.isEmpty()) {
      props.setProperty("DirectKnownSubclasses", directSubClasses);
    }

    String instanceMethodSummary = this.buildInstanceMethodSummary();
    if (!instanceMethodSummary.isEmpty()) {
      props.setProperty("InstanceMethodSummary", instanceMethodSummary);
    }

    String instanceMethodDetails =  this.buildInstanceMethodDetails();
    if (!instanceMethodDetails.isEmpty()) {
      props.setProperty("InstanceMethods", instanceMethodDetails);
    }

    String instanceMemberSummary =   this.buildInstanceMemberSummary();
    if (!instanceMemberSummary.isEmpty()) {
      props.setProperty("InstanceMemberSummary", instanceMemberSummary);
    }

    String instanceMemberDetails = this.buildInstanceMemberDetails();
    if (!instanceMemberDetails.isEmpty()) {
      props.setProperty("InstanceMembers", instanceMemberDetails);
    }

    String description = this.buildDescription();
    if (!description.isEmpty()) {
      props.setProperty("Description", description);
    }

    String example = this.buildExample();
    if (!example.isEmpty()) {
      props.setProperty("Example", example);
    }

    String note = this.buildNote();
    if (!note.isEmpty()) {
      props.setProperty("Note", note);
    }

    // The root directory is always set
    String relativePath = this.getRelativePath();
    props.setProperty("RootDirectory", relativePath);

    // Module name
    String name = mModule.getModuleId().toString();
    props.setProperty("Name", name);

    // Constant summaries come first, then enum groups in declaration order, both joined into one
    // Constants property.
    String constants = this.buildConstSummaries();
    constants += this.buildEnumGroupSummaries();
    if (!constants.isEmpty()) {
      props.setProperty("Constants", constants);
    }

    String typedefs = this.buildTypedefSummaries();
    if (!typedefs.isEmpty()) {
      props.setProperty("TypedefSummary", typedefs);
    }

    String typedefDetails = this.buildTypedefDetails();
    if (!typedefs.isEmpty()) {
      props.setProperty("Typedefs", typedefDetails);
    }

    String seeReferences = this.buildSeeReferences();
    if (!seeReferences.isEmpty()) {
      props.setProperty("See", seeReferences);
    }

    String sinceVersion = this.buildSinceVersion();
    if (!sinceVersion.isEmpty()) {
      props.setProperty("Since", sinceVersion);
    }

    String requiredPermissions = this.buildRequiredPermissions();
    if (!requiredPermissions.isEmpty()) {
      props.setProperty("RequiredPermissions", requiredPermissions);
    }

    String supportedAppTypes = this.buildSupportedAppTypes();
    if (!supportedAppTypes.isEmpty()) {
      props.setProperty("SupportedAppTypes", supportedAppTypes);
    }

    String supportedDevices = this.buildSupportedEntries(mModule.getSupportedDevices());
    if (!supportedDevices.isEmpty()) {
      props.setProperty("SupportedDevices", supportedDevices);
    }

    String deprecatedReference = this.buildDeprecatedReference();
    if (!deprecatedReference.isEmpty()) {
      props.setProperty("Deprecated", deprecatedReference);
    }

    String seeNoEvil = buildSeeNoEvil(mModule);
    if (!seeNoEvil.isEmpty()) {
      props.setProperty("SeeNoEvil", seeNoEvil);
    }

    DateTimeFormatter dateTimeFormatter =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);
    // Uses local time in the default locale's medium style, so identical input renders differently
    // between runs and machines.
    props.setProperty("DateTime", LocalDateTime.now().format(dateTimeFormatter));

    getTemplate(TemplateLoader.MonkeyCTemplate.MODULE).render(out(), props);

    // Clean up
    getContext().popCurrentMember();

    return true;
  }

  /**
   * Util method to build the Description property.
   *
   * @return the description HTML.
   */
  private String buildDescription() {
    // Only the first body attribute is used; an empty list gives an empty description.
    List<BodyAttribute> attributes = getFilteredList(mModule.getCommentAttributes(), BodyAttribute.class);
    if (attributes.size() > 0) {
      return getHelper().htmlify(attributes.get(0));
    } else {
      return "";
    }
  }

  /**
   * Util method to build the Note property.
   *
   * @return the notes HTML.
   */
  private String buildNote() {
    List<NoteAttribute> attributes = getFilteredList(mModule.getCommentAttributes(), NoteAttribute.class);

    StringBuilder result = new StringBuilder();
    for (NoteAttribute note : attributes) {
      result.append(getHelper().htmlify(note));
    }

    return result.toString();
  }

  /**
   * Util method to build the Example property.

   * @return the example HTML.
   */
  private String buildExample() {
    List<ExampleAttribute> attributes = getFilteredList(mModule.getCommentAttributes(), ExampleAttribute.class);

    StringBuilder result = new StringBuilder();
    for (ExampleAttribute example : attributes) {
      result.append(getHelper().htmlify(example));
    }

    return result.toString();
  }

  /**
   * Util method to build the child class list.
   *
   * @return The summary list HTML.
   */
  private String buildChildClasses() {
    List<MonkeyClass> classes = getFilteredList(mModule.getEntries(), MonkeyClass.class, Comparator.comparing(ModuleEntry::getShortName));
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (MonkeyClass clazz : classes) {
      getContext().pushCurrentMember(clazz);
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }

      String child = getHelper().htmlify(clazz);
      // Trimmed so the ", " separator sits directly against each entry without template
      // whitespace.
      builder.append(child.trim());
      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the child module list.
   *
   * @return The summary list HTML.
   */
  private String buildChildModules() {
    List<Module> modules =
        getFilteredList(mModule.getEntries(), Module.class, Comparator.comparing(ModuleEntry::getShortName));
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (Module module : modules) {
      // MonkeyClass and EnumGroup entries are also Module instances, so they must be skipped here.
      // Classes are listed by buildChildClasses, and enum groups go under Constants.
      if (module instanceof MonkeyClass || module instanceof EnumGroup) {
        continue; // these are handled separately
      }
      getContext().pushCurrentMember(module);
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }

      String child = getHelper().htmlify(module.getModuleId());
      builder.append(child.trim());
      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the dynamic methods summary block.
   *
   * @return The instance method summaries HTML.
   */
  private String buildInstanceMethodSummary() {
    List<Function> functions = getFilteredList(mModule.getEntries(), Function.class, Comparator.comparing(ModuleEntry::getShortName));
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    for (Function function : functions) {
      getContext().pushCurrentMember(function);

      // Duplicate status is looked up by short name in this module. It decides whether devices and
      // annotations are shown.
      Properties props = getFunctionProperties(function,
          mModule.isDuplicate(function.getShortName()));

      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.FUNCTION_SUMMARY).render(props, errorHandler));

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the dynamic methods details block.
   *
   * @return The dynamic method detail HTML.
   */
  private String buildInstanceMethodDetails() {
    List<Function> functions = getFilteredList(mModule.getEntries(), Function.class, Comparator.comparing(ModuleEntry::getShortName));
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    for (Function function : functions) {
      getContext().pushCurrentMember(function);

      Properties props = getFunctionProperties(function,
          mModule.isDuplicate(function.getShortName()));
      // Parameter details are added only to the detail block, not to the summary.
      addParameterProperties(props, function.getCommentAttributes(), null);
      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.FUNCTION).render(props, errorHandler));

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the dynamic member summary block.
   *
   * @return The dynamic member summary HTML.
   */
  private String buildInstanceMemberSummary() {
    List<Var> instanceDeclarations = getFilteredList(mModule.getEntries(),
        Var.class,
        Comparator.comparing(ModuleEntry::getShortName));
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    for (Var var : instanceDeclarations) {
      // Const is a Var, so without this skip constants would appear twice. They are rendered into
      // the Constants property instead.
      if (var instanceof Const) {
        continue; // this is handled separately
      }

      getContext().pushCurrentMember(var);

      Properties props = getVarProperties(var);

      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.VAR_SUMMARY).render(props, errorHandler));

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the dynamic member details block.
   *
   * @return The dynamic member details HTML.
   */
  private String buildInstanceMemberDetails() {
    List<Var> instanceDeclarations = getFilteredList(mModule.getEntries(),
        Var.class, Comparator.comparing(ModuleEntry::getShortName));

    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    for (Var var : instanceDeclarations) {
      // Same skip as in the summary, so summary and details list the same members.
      if (var instanceof Const) {
        continue; // this is handled separately
      }

      getContext().pushCurrentMember(var);

      Properties props = getVarProperties(var);

      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.VAR).render(props, errorHandler));

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build members or enumeration values (with standard sorting on name if 'sorted' is true).
   *
   * @param module this is the module being constructed.
   * @param template the template for this constant or enumerated value.
   * @param sorted whether to sort, if false, sort on order.
   * @return the constants HTML.
   */
  private String buildConstants(Module module, TemplateLoader.MonkeyCTemplate template, boolean sorted) {
    List<Const> constDeclarations;
    if (sorted) {
      constDeclarations = getFilteredList(module.getEntries(), Const.class, Comparator.comparing(ModuleEntry::getShortName));
    } else {
      // Unsorted keeps the entries' declaration order, which enum values rely on.
      constDeclarations = getFilteredList(module.getEntries(), Const.class);
    }

    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    boolean odd = true;
    for (Const var : constDeclarations) {
      getContext().pushCurrentMember(var);

      // Duplicate status for these constants is checked against the page module, not the group
      // passed in.
      Properties props = getVarProperties(var);

      // Rows alternate starting with enumTableOdd. The flag restarts on every call, so the
      // constant summary and every enum group begin with an odd row.
      props.setProperty("EvenOdd", odd ? "enumTableOdd" : "enumTableEven");
      odd = !odd;

      builder.append(getTemplate(template).render(props, errorHandler));

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the constants page of the instance member summary block.
   *
   * @return The constants page HTML.
   */
  private String buildConstSummaries() {
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();

    Properties props = new Properties();
    String value = buildConstants(mModule, TemplateLoader.MonkeyCTemplate.CONST_SUMMARY, true);
    if (!value.isEmpty()) {
      // The group wrapper is emitted only when at least one constant rendered.
      props.setProperty("Values", value);

      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.CONST_GROUP).render(props, errorHandler));
    }

    return builder.toString();
  }

  /**
   * Util method to build the typedef summary HTML.
   *
   * @return The typedef summary HTML.
   */
  private String buildTypedefSummaries() {
    List<NamedType> instanceDeclarations = getFilteredList(mModule.getEntries(), NamedType.class,
        Comparator.comparing(ModuleEntry::getShortName));
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    for (NamedType namedType : instanceDeclarations) {
      getContext().pushCurrentMember(namedType);

      Properties props = getTypedefProperties(namedType);

      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.TYPEDEF_SUMMARY).render(props, errorHandler));

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the typedef details HTML.
   *
   * @return The typedef details HTML.
   */
  private String buildTypedefDetails() {
    List<NamedType> typedefs = getFilteredList(mModule.getEntries(), NamedType.class,
        Comparator.comparing(ModuleEntry::getShortName));
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    for (NamedType typedef : typedefs) {
      getContext().pushCurrentMember(typedef);

      Properties props = getTypedefProperties(typedef);

      List<ParamAttribute> paramDetails = getFilteredList(typedef.getCommentAttributes(), ParamAttribute.class);
      if (!paramDetails.isEmpty()) {
        StringBuilder paramBuilder = new StringBuilder();
        for (ParamAttribute param : paramDetails) {
          paramBuilder.append(getHelper().htmlify(param));
        }
        props.setProperty("ParameterDetails", paramBuilder.toString());
      }

      List<OptionAttribute> optionDetails = getFilteredList(typedef.getCommentAttributes(), OptionAttribute.class);
      if (!optionDetails.isEmpty()) {
        StringBuilder optionBuilder = new StringBuilder();
        for (OptionAttribute param : optionDetails) {
          optionBuilder.append(getHelper().htmlify(param));
        }
        props.setProperty("Options", optionBuilder.toString());
      }

      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.TYPEDEF).render(props, errorHandler));

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the enumerated values portion of the members block.
   *
   * @return The enumerated value groups HTML.
   */
  private String buildEnumGroupSummaries() {
    List<EnumGroup> enumGroups = getFilteredList(mModule.getEntries(), EnumGroup.class);
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    for (EnumGroup enumGroup : enumGroups) {
      getContext().pushCurrentMember(enumGroup);

      Properties props = getInstanceMemberProperties(enumGroup, false);
      if (enumGroup.isNamed()) {
        // Unnamed groups get no NamedEnum property.
        props.setProperty("NamedEnum", enumGroup.getShortName());
      }

      String value = buildConstants(enumGroup, TemplateLoader.MonkeyCTemplate.ENUM_SUMMARY, false);
      // A group whose constants render nothing is left out entirely, though it was still pushed
      // and popped.
      if (!value.isEmpty()) {
        props.setProperty("Values", value);
        builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.ENUM_GROUP).render(props, errorHandler));
      }

      getContext().popCurrentMember();
    }

    return builder.toString();
  }

  /**
   * Util method to build the See: section.
   *
   * @return The See: section HTML.
   */
  private String buildSeeReferences() {
    List<SeeAttribute> attributes = getFilteredList(mModule.getCommentAttributes(), SeeAttribute.class);

    StringBuilder result = new StringBuilder();
    for (SeeAttribute see : attributes) {
      result.append(getHelper().htmlify(see));
    }

    return result.toString();
  }

  /**
   * Util method to build the Inheritance Hierarchy on the Extends entry. Returns HTML for
   * the Extends and Extends Hierarchy.
   *
   * @return The generated HTML for the Extends entry
   */
  private String buildInheritanceSummary() {
    StringBuilder result = new StringBuilder();

    if (mModule instanceof MonkeyClass) {
      // classes have extends, other modules don't
      MonkeyClass monkeyClass = (MonkeyClass)mModule;

      // build hierarchy list
      List<ModuleId> extendsList = new ArrayList<ModuleId>();

      // get parents
      ModuleId extendsModuleId;
      MonkeyClass extendsClass;
      // Walks the extends chain upward, collecting each parent id. For C extends B extends A, the
      // list becomes [B, A]. If a parent id cannot be found, the walk stops with that id last, and
      // Object is not added.
      for (extendsModuleId = monkeyClass.getExtends();
          extendsModuleId != null;
          extendsModuleId = extendsClass.getExtends()) {
        // add the class to the parent list
        extendsList.add(extendsModuleId);

        // get the next parent.
        ModuleEntry extendsEntry = getContext().find(extendsModuleId);
        if (extendsEntry == null) {
          // parent not found
          break;
        }
        // Any entry found for an extends id must be a MonkeyClass, or this cast throws
        // ClassCastException.
        extendsClass = (MonkeyClass)extendsEntry;
      }

      // if did not find a parent, add Object
      if (extendsModuleId == null) {
        // This is reached only when the chain ended at a class with no extends, so [B, A] becomes
        // [B, A, Object]. After the reverse and appending the class, the list is [Object, A, B,
        // C].
        ModuleId objectModuleId = ModuleId.parse("Toybox::Lang::Object");
        extendsList.add(objectModuleId);
      }

      // Put into the correct order
      Collections.reverse(extendsList);

      // Add this class to the end.
      extendsList.add(monkeyClass.getModuleId());


      // generate the Hierarchy list.
      result.append(buildExtendsHierarchy(extendsList));
    }

    return result.toString();
  }

  /**
   * Build the HTML hierarchy list.
   *
   * @param extendsList the details of the hierarchy
   * @return HTML for the hierarchy
   */
  private String buildExtendsHierarchy(List<ModuleId> extendsList) {
    StringBuilder builder = new StringBuilder();

    ErrorHandler errorHandler = getContext().getErrorHandler();
    boolean first = true;
    for (ModuleId moduleId : extendsList) {
      if (first) {
        first = false;
      } else {
        builder.append("\n");
      }

      Properties props = new Properties();
      String moduleName = moduleId.getModuleNameWithoutGlobalPrefix();
      props.setProperty("Type", moduleName);

      ModuleEntry entry = getContext().find(moduleId);
      if (entry != null) {
        props.setProperty("Link", getHelper().linkTo(entry));
      }

      builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.EXTENDS_LIST_ENTRY).render(props, errorHandler));
    }

    // Wrap the hierarchy in the extends list template
    Properties props = new Properties();
    // The list always holds at least two ids here: the class itself, plus either an ancestor or
    // Toybox::Lang::Object. That makes size - 2 the direct parent. For [Object, A, B, C] this
    // picks B.
    props.setProperty("Extends", extendsList.get(extendsList.size() - 2).toString());
    props.setProperty("ExtendsHierarchy", builder.toString());

    return getTemplate(TemplateLoader.MonkeyCTemplate.EXTENDS_LIST).render(props, errorHandler);
  }

  /**
   * Util method to build the direct sub-classes list for an entry.
   * Returns HTML for the Direct Known Subclasses.
   *
   * @return The generated HTML.
   */
  private String buildDirectSubClasses() {
    StringBuilder result = new StringBuilder();

    // Direct Known Subclasses only apply to classes
    if (mModule instanceof MonkeyClass) {
      List<ModuleId> classList = new ArrayList<ModuleId>();

      // Recursively find all child classes.
      findSubClasses((Module)mContext.getRootModule(), mModule.getModuleId(), classList);

      // Sort into alphabetical order
      Collections.sort(classList,
          Comparator.comparing(ModuleId::toString));

      result.append(getHelper().htmlify(classList));
    }

    return result.toString();
  }

  /**
   * Util method to build the Since section. This will find the first @since tag,
   * If there is none, and a parent module has one, that will work too.
   *
   * @return The Since section HTML.
   */
  private String buildSinceVersion() {
    SinceAttribute sinceAttribute = getSinceAttribute(mModule);

    if (sinceAttribute != null) {
      return getHelper().htmlify(sinceAttribute);
    } else {
      return "";
    }
  }

  /**
   * Util method to build the permissions for the entry HTML.
   *
   * @return The permissions HTML.
   */
  private String buildRequiredPermissions() {
    StringBuilder builder = new StringBuilder();
    List<String> permissionList = mModule.getPermissions();
    if (!permissionList.isEmpty()) {
      ErrorHandler errorHandler = getContext().getErrorHandler();

      // Sort into alphabetical order
      permissionList.sort(null);

      for (String permission : permissionList) {
        Properties props = new Properties();
        props.setProperty("RequiredPermission", permission);
        builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.REQUIRED_PERMISSION)
            .render(props, errorHandler));
      }
    }

    return builder.toString();
  }

  /**
   * Util method to build the application types for the entry HTML.
   *
   * @return The app types HTML.
   */
  private String buildSupportedAppTypes() {
    StringBuilder builder = new StringBuilder();
    boolean supportsAllAppTypes = false;

    Map<ModuleEntry.AppType, ConnectIQVersion> appTypes = mModule.getAppTypes();
    if (!appTypes.isEmpty()) {
      ModuleEntry.AppType[] allAppTypes = ModuleEntry.AppType.values();
      // The flag starts true only when every AppType value has an entry, and any versioned entry
      // clears it. All types with null versions gives empty output, but a single versioned type
      // keeps the full list.
      supportsAllAppTypes = appTypes.size() == allAppTypes.length;

      ErrorHandler errorHandler = getContext().getErrorHandler();
      List<ModuleEntry.AppType> appTypeList = new ArrayList<ModuleEntry.AppType>(appTypes.keySet());
      // Enum natural ordering, so types appear in AppType declaration order, not by name.
      appTypeList.sort(null); // sort in place
      for (ModuleEntry.AppType appType : appTypeList) {
        Properties props = new Properties();
        ConnectIQVersion version = appTypes.get(appType);
        if (version != null) {
          supportsAllAppTypes = false;
          String message = String.format("%s (supported since API Level %s)",
              appType.getName(),
              version.toString());
          props.setProperty("SupportedAppType", message);
        } else {
          props.setProperty("SupportedAppType", appType.getName());
        }
        builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.SUPPORTED_APP_TYPE)
            .render(props, errorHandler));
      }
    }

    // If the entry supports all app types without a version restriction, no information is necessary.
    if (supportsAllAppTypes) {
      // Clearing here drops the rendered entries, so the template receives no SupportedAppTypes
      // property at all.
      builder.setLength(0);
    }

    return builder.toString();
  }

  /**
   * Util method to build a list of devices or annotations.
   *
   * @param entryList the list.
   * @return The HTML.
   */
  private String buildSupportedEntries(List<String> entryList) {
    StringBuilder builder = new StringBuilder();
    if (!entryList.isEmpty()) {
      ErrorHandler errorHandler = getContext().getErrorHandler();

      Set<String> addedEntries = new HashSet<String>();
      for (String entry : entryList) {
        // Skips repeats but keeps first-occurrence order: [a, b, a] renders a, then b.
        if (!addedEntries.contains(entry)) {
          Properties props = new Properties();
          props.setProperty("SupportedEntry", entry);
          builder.append(getTemplate(TemplateLoader.MonkeyCTemplate.SUPPORTED_ENTRY)
              .render(props, errorHandler));
          addedEntries.add(entry);
        }
      }
    }

    return builder.toString();
  }

  /**
   * Util method to generate just the see-no-evil for a module.
   * @param moduleEntry the entry.
   * @return the HTML.
   */
  private String buildSeeNoEvil(ModuleEntry moduleEntry) {
    StringBuilder result = new StringBuilder();
    ErrorHandler errorHandler = getContext().getErrorHandler();
    if (moduleEntry.isSeeNoEvil()) {
      // This template is rendered with no properties.
      result.append(getTemplate(TemplateLoader.MonkeyCTemplate.SEE_NO_EVIL).render(new Properties(), errorHandler));
    }

    return result.toString();
  }

  /**
   * Util method to build the Deprecated section. If the entry is not deprecated
   * returns an empty string.
   *
   * @return The Deprecated section HTML.
   */
  private String buildDeprecatedReference() {
    List<DeprecatedAttribute> attributes = getFilteredList(mModule.getCommentAttributes(), DeprecatedAttribute.class);

    StringBuilder result = new StringBuilder();
    if (!attributes.isEmpty()) {
      // Only the first @deprecated attribute is rendered.
      result.append(getHelper().htmlify(attributes.get(0)));
    }

    return result.toString();
  }

  /**
   * Util method that returns all of the subclasses a module has.
   *
   * @param module The module to retrieve subclasses for
   * @param classId The class of interest.
   * @param subClassList A list of all subclasses found in the module.
   */
  private void findSubClasses(Module module, ModuleId classId, List<ModuleId> subClassList) {
    List<ModuleEntry> moduleEntries = module.getEntries();

    for (ModuleEntry moduleEntry : moduleEntries) {
      // A class that is also a Module is both descended into and checked, so classes nested inside
      // classes are found.
      if (moduleEntry instanceof Module) {
        // Recursively traverse sub-modules.
        findSubClasses((Module)moduleEntry, classId, subClassList);
      }

      if (moduleEntry instanceof MonkeyClass) {
        // Check each class we encounter to see if it extends the class of interest.
        ModuleId extendsClass = ((MonkeyClass)moduleEntry).getExtends();

        // classId is non-null, so a class with no extends simply fails to match.
        if (classId.equals(extendsClass)) {
          subClassList.add(moduleEntry.getModuleId());
        }
      }
    }
  }

  /**
   * Build the properties for a Function.
   *
   * @param function the function.
   * @param isDuplicate whether this is a duplicate signature.
   * @return the properties.
   */
  private Properties getFunctionProperties(Function function, boolean isDuplicate) {
    Properties props = getInstanceMemberProperties(function, isDuplicate);

    // Method signature
    List<Function.Argument> paramsList = function.getParameters();
    StringBuffer params = new StringBuffer();
    boolean first = true;
    for (Function.Argument param : paramsList) {
      if (first) {
        first = false;
      } else {
        params.append(", ");
      }
      params.append(param.getName());
      // The type HTML follows the name directly, with nothing appended between them.
      params.append(getHelper().htmlify(param.getType()));
    }
    props.setProperty("ParameterList", params.toString());

    // Types
    if (function.getReturnType() != null && !(function.getReturnType() instanceof AnyType)) {
      props.setProperty("Types", getHelper().htmlify(function.getReturnType()));
    }

    return props;
  }

  /**
   * Build the properties for a Variable.
   *
   * @param var the variable.
   * @return the properties.
   */
  private Properties getVarProperties(Var var) {
    Properties props = getInstanceMemberProperties(var,
                                                   mModule.isDuplicate(var.getShortName()));

    if (var instanceof Const) {
      props.setProperty("VarOrConst", "const");
    } else {
      props.setProperty("VarOrConst", "var");
    }
    // Initializer is omitted when null, and Type is omitted for AnyType, so untyped members show
    // no type.
    if (var.getInitialValue() != null) {
      props.setProperty("Initializer", var.getInitialValue());
    }
    if (!(var.getType() instanceof AnyType)) {
      props.setProperty("Type", getHelper().htmlify(var.getType()));
    }

    return props;
  }

  /**
   * Build the properties for a Typedef.
   *
   * @param namedType the typedef.
   * @return the properties.
   */
  private Properties getTypedefProperties(NamedType namedType) {
    Properties props = getInstanceMemberProperties(namedType,
                                                   mModule.isDuplicate(namedType.getShortName()));

    props.setProperty("VarOrConst", "typedef");
    if (!(namedType.getType() instanceof AnyType)) {
      props.setProperty("Type", getHelper().htmlify(namedType.getType()));
    }

    return props;
  }

  /**
   * Build the properties for a common instance member.
   *
   * @param instanceMember the member.
   * @param isDuplicate whether this is a duplicate signature.
   * @return the properties.
   */
  private Properties getInstanceMemberProperties(ModuleEntry instanceMember, boolean isDuplicate) {
    Properties props = getCommentAttributeProperties(instanceMember.getCommentAttributes());

    // ID
    props.setProperty("Id", instanceMember.getId());

    // Title
    props.setProperty("Title", instanceMember.getTitle());

    // Returns
    List<ReturnAttribute> returnAttribute = getFilteredList(instanceMember.getCommentAttributes(), ReturnAttribute.class);
    if (!returnAttribute.isEmpty()) {
      // Only the first @return, @deprecated and body attribute count here. Examples, notes, see
      // and throws attributes are all concatenated.
      ReturnAttribute ret = returnAttribute.get(0);
      List<ModuleId> returnTypes = ret.getReturnTypes();
      if (returnTypes != null) {
        props.setProperty("Types", getHelper().htmlify(returnTypes));
      }

      props.setProperty("Returns", getHelper().htmlify(ret));
    }

    // Short Name
    props.setProperty("ShortName", instanceMember.getShortName());

    // Deprecated
    List<DeprecatedAttribute> deprecatedAttribute = getFilteredList(instanceMember.getCommentAttributes(), DeprecatedAttribute.class);
    if (!deprecatedAttribute.isEmpty()) {
      DeprecatedAttribute dep = deprecatedAttribute.get(0);
      props.setProperty("Deprecated", getHelper().htmlify(dep));
    }

    // Description
    List<BodyAttribute> bodyAttribute = getFilteredList(instanceMember.getCommentAttributes(), BodyAttribute.class);
    if (!bodyAttribute.isEmpty()) {
      props.setProperty("Description", getHelper().htmlify(bodyAttribute.get(0)));
      props.setProperty("Summary", getHelper().htmlify(bodyAttribute.get(0).getSummaryText()));
    }

    // Example
    List<ExampleAttribute> exampleAttributes = getFilteredList(instanceMember.getCommentAttributes(), ExampleAttribute.class);
    if (!exampleAttributes.isEmpty()) {
      StringBuilder examples = new StringBuilder();
      for (ExampleAttribute example : exampleAttributes) {
        examples.append(getHelper().htmlify(example));
      }
      props.setProperty("Example", examples.toString());
    }

    // Since Version
    SinceAttribute sinceAttribute = getSinceAttribute(instanceMember);
    if (sinceAttribute != null) {
      props.setProperty("Since", getHelper().htmlify(sinceAttribute));
    }

    // Notes
    List<NoteAttribute> noteAttributes = getFilteredList(instanceMember.getCommentAttributes(), NoteAttribute.class);
    if (!noteAttributes.isEmpty()) {
      StringBuilder notes = new StringBuilder();
      for (NoteAttribute note : noteAttributes) {
        notes.append(getHelper().htmlify(note));
      }
      props.setProperty("Note", notes.toString());
    }

    // See
    List<SeeAttribute> seeAttributes = getFilteredList(instanceMember.getCommentAttributes(), SeeAttribute.class);
    if (!seeAttributes.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      for (SeeAttribute see : seeAttributes) {
        builder.append(getHelper().htmlify(see));
      }
      props.setProperty("See", builder.toString());
    }

    // Throws
    List<ThrowsAttribute> throwsAttributes = getFilteredList(instanceMember.getCommentAttributes(), ThrowsAttribute.class);
    if (!throwsAttributes.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      for (ThrowsAttribute attribute : throwsAttributes) {
        builder.append(getHelper().htmlify(attribute));
      }
      props.setProperty("Throws", builder.toString());
    }

    // Devices
    String supportedDevices = buildSupportedEntries(instanceMember.getSupportedDevices());
    // This reflects whether any devices exist, whether or not they end up displayed.
    boolean hasSupportedDevices = !supportedDevices.isEmpty();
    // Devices are shown only for duplicate names or in API builds. Otherwise the list is built
    // solely to decide whether annotations appear below.
    if (hasSupportedDevices && (isDuplicate || (mContext.isApiBuild()))) {
      props.setProperty("SupportedDevices", supportedDevices);
    }

    // See-No-Evil
    String seeNoEvil = buildSeeNoEvil(instanceMember);
    if (!seeNoEvil.isEmpty()) {
      props.setProperty("SeeNoEvil", seeNoEvil);
    }

    // Annotations
    if (isDuplicate && !hasSupportedDevices) {
      // Annotations are only shown for duplicates and only if no device sections were generated.
      String annotations = buildSupportedEntries(instanceMember.getAnnotations());
      if (!annotations.isEmpty()) {
        props.setProperty("Annotations", annotations.toString());
      }
    }

    return props;
  }

  /**
   * Find the SinceAttribute for the module.  Supports inheritance from parents.
   *
   * @param instanceMember the module.
   * @return the SinceAttribute or null.
   */
  private SinceAttribute getSinceAttribute(ModuleEntry instanceMember) {
    ModuleId parentId;
    // Climbs through getParent ids and returns the first @since at the nearest level. Returns null
    // when a parent id is null or cannot be found.
    for (; instanceMember != null; instanceMember = getContext().find(parentId)) {
      List<SinceAttribute> sinceAttributes = getFilteredList(instanceMember.getCommentAttributes(), SinceAttribute.class);
      if (!sinceAttributes.isEmpty()) {
        return sinceAttributes.get(0);
      }

      // In API builds, each level of the walk that lacks @since reports MISSING_REQUIRED_SINCE_TAG
      // before moving on to its parent. An entry is therefore reported even when an ancestor
      // supplies the tag, and an untagged chain reports once per level. The root module and
      // typedefs are exempt.
      if (mContext.isApiBuild()
        && (mContext.getRootModule() != instanceMember)
        && !(instanceMember instanceof NamedType)) {

        // Report the missing required @since tag except for the root module, typedefs and
        // entries whose module is an enumeration.
        ModuleEntry module = mContext.find(instanceMember.getModuleId());
        // The lookup uses the entry's own module id. The error is suppressed only when that id
        // resolves to an EnumGroup.
        if (!(module instanceof EnumGroup)) {
          ErrorHandler errorHandler = mContext.getErrorHandler();
          errorHandler.reportError(instanceMember.getFile(),
                                   instanceMember.getLine(),
                                   com.garmin.monkeybrains.speaknoevil.Error.Code.MISSING_REQUIRED_SINCE_TAG);
        }
      }

      parentId = instanceMember.getParent();
      if (parentId == null) {
        break;
      }
    }

    return null;
  }

  // =========== Renderer Interface ========================================================================================
  @Override
  protected Context getContext() {
    // Returns the same context that was passed to the base constructor.
    return mContext;
  }
}
