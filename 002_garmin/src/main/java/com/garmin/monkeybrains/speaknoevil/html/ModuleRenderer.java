/*
 * Renders one module or class as an HTML documentation page. process() pushes the module onto the
 * context's current-member stack and calls a series of build methods, each returning an HTML
 * fragment or an empty string. Only non-empty fragments are stored as template properties; the
 * MODULE template is then rendered to the output stream and the stack is popped. Each per-entry
 * builder pushes its entry while rendering and pops it afterwards, so helper output is produced in
 * that entry's context. Functions, variables, constants, typedefs and enum groups all draw their
 * common fields from getInstanceMemberProperties.
 */
package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.html.TemplateLoader.MonkeyCTemplate;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An EntryRenderer that fills the module page template from a Module's entries and comment
 * attributes.
 */
public class ModuleRenderer extends EntryRenderer {

	/**
	 * Pairs a rendered table body with the column flags it needs, so the enclosing group template
	 * can show headers that match the rows.
	 */
	private static class ConstantTableResult {

		/**
		 * Concatenated HTML of every rendered row; empty when the module has no constants.
		 */
		private final String mValue;

		/**
		 * Flags such as NoteColumn=true, set when at least one row had that property; shared by
		 * reference with every row.
		 */
		private final Map<String, String> mColumnProps;

		public ConstantTableResult(String value, Map<String, String> columnProps) {
			super();
			mValue = value;
			mColumnProps = columnProps;
		}

		public String getValue() {
			return mValue;
		}

		public Map<String, String> getColumnProps() {
			return mColumnProps;
		}

	}

	/**
	 * Held as HtmlContext rather than the base type because isApiBuild and getRootModule are
	 * needed; getContext returns this same object.
	 */
	private final HtmlContext mContext;

	private final Module mModule;

	public ModuleRenderer(HtmlContext ctx, PrintStream ps,
			String relativePath, Module module, TemplateLoader templates) {
		super(ctx, ps, relativePath, templates);
		mContext = ctx;
		mModule = module;
	}

	// populate the template data
	@Override
	public boolean process() {
		// Paired with the pop after rendering, so nested builders that push their own entries
		// resolve relative to this module while they run.
		getContext().pushCurrentMember(mModule);

		Properties props = new Properties();
		String result;

		// A property is set only for a non-empty fragment, so the template sees the key as absent
		// rather than as an empty value.
		result = this.buildChildClasses();
		if (!result.isEmpty()) {
			props.setProperty("ChildClasses", result);
		}

		result = this.buildChildModules();
		if (!result.isEmpty()) {
			props.setProperty("ChildModules", result);
		}

		result = this.buildInheritanceSummary();
		if (!result.isEmpty()) {
			props.setProperty("InheritanceSummary", result);
		}

		result = this.buildDirectSubClasses();
		if (!result.isEmpty()) {
			props.setProperty("DirectKnownSubclasses", result);
		}

		result = this.buildInstanceMethodSummary();
		if (!result.isEmpty()) {
			props.setProperty("InstanceMethodSummary", result);
		}

		result = this.buildInstanceMethodDetails();
		if (!result.isEmpty()) {
			props.setProperty("InstanceMethods", result);
		}

		result = this.buildInstanceMemberSummary();
		if (!result.isEmpty()) {
			props.setProperty("InstanceMemberSummary", result);
		}

		result = this.buildInstanceMemberDetails();
		if (!result.isEmpty()) {
			props.setProperty("InstanceMembers", result);
		}

		result = this.buildDescription();
		if (!result.isEmpty()) {
			props.setProperty("Description", result);
		}

		result = this.buildExample();
		if (!result.isEmpty()) {
			props.setProperty("Example", result);
		}

		result = this.buildNote();
		if (!result.isEmpty()) {
			props.setProperty("Note", result);
		}

		String relativePath = this.getRelativePath();
		props.setProperty("RootDirectory", relativePath);

		// Name is always set, even for a module with no documentation attributes.
		result = mModule.getModuleId().toString();
		props.setProperty("Name", result);

		// Module-level constants and enum groups share one Constants property, with the sorted
		// constant table first and the enum groups after it.
		result = this.buildConstSummaries();
		result += this.buildEnumGroupSummaries();
		if (!result.isEmpty()) {
			props.setProperty("Constants", result);
		}

		result = this.buildTypedefSummaries();
		if (!result.isEmpty()) {
			props.setProperty("TypedefSummary", result);
		}

		result = this.buildTypedefDetails();
		if (!result.isEmpty()) {
			props.setProperty("Typedefs", result);
		}

		result = this.buildSeeReferences();
		if (!result.isEmpty()) {
			props.setProperty("See", result);
		}
		
		result = this.buildSinceVersion();
		if (!result.isEmpty()) {
			props.setProperty("Since", result);
		}
		
		result = this.buildRequiredPermissions();
		if (!result.isEmpty()) {
			props.setProperty("RequiredPermissions", result);
		}
		
		result = this.buildSupportedAppTypes();
		if (!result.isEmpty()) {
			props.setProperty("SupportedAppTypes", result);
		}
		
		// Repeated device names appear only once in the output, because buildSupportedEntries
		// drops duplicates.
		result = this.buildSupportedEntries(mModule.getSupportedDevices());
		if (!result.isEmpty()) {
			props.setProperty("SupportedDevices", result);
		}
		
		result = this.buildDeprecatedReference();
		if (!result.isEmpty()) {
			props.setProperty("Deprecated", result);
		}

		result = this.buildHideFromDocumentation(mModule);
		if (!result.isEmpty()) {
			props.setProperty("HideFromDocumentation", result);
		}

		// The timestamp uses the current local time in the default locale's medium style, so two
		// runs over the same input produce different pages.
		DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);
		props.setProperty("DateTime", LocalDateTime.now().format(dateTimeFormatter));

		getTemplate(MonkeyCTemplate.MODULE).render(out(), props);
		
		getContext().popCurrentMember();

		return true;
	}
	
	private String buildDescription() {
		// Only the first body attribute is used; any later ones are ignored.
		List<BodyAttribute> attributes = this.getFilteredList(mModule.getCommentAttributes(), BodyAttribute.class);
		if (attributes.size() > 0) {
			return getHelper().htmlify(attributes.get(0));
		}
		return "";
	}
	
	private String buildNote() {
		List<NoteAttribute> attributes = this.getFilteredList(mModule.getCommentAttributes(), NoteAttribute.class);
		StringBuilder result = new StringBuilder();
		for (NoteAttribute note : attributes) {
			result.append(getHelper().htmlify(note));
		}
		return result.toString();
	}
	
	private String buildExample() {
		List<ExampleAttribute> attributes = this.getFilteredList(mModule.getCommentAttributes(), ExampleAttribute.class);
		StringBuilder result = new StringBuilder();
		for (ExampleAttribute example : attributes) {
			result.append(getHelper().htmlify(example));
		}
		return result.toString();		
	}

	private String buildChildClasses() {
		// Classes are sorted by short name and joined with ", ". Each class is pushed while it is
		// htmlified, so its link is resolved in its own context; trimming removes template
		// whitespace around each link.
		List<MonkeyClass> classes = this.getFilteredList(mModule.getEntries(), MonkeyClass.class, Comparator.comparing(ModuleEntry::getShortName));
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
			builder.append(child.trim());
			getContext().popCurrentMember();
		}
		return builder.toString();
	}

	private String buildChildModules() {
		// Modules are sorted by short name; the first flag changes only for modules that pass the
		// filter, so an excluded module never leaves a stray leading comma.
		List<Module> modules = this.getFilteredList(mModule.getEntries(), Module.class, Comparator.comparing(ModuleEntry::getShortName));
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Module module : modules) {
			// Only add modules that aren't classes or enums
			if (! (module instanceof MonkeyClass) && !(module instanceof EnumGroup)) {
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
		}
		return builder.toString();
	}

	private String buildInstanceMethodSummary() {
		List<Function> functions = this.getFilteredList(mModule.getEntries(), Function.class, Comparator.comparing(ModuleEntry::getShortName));
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		for (Function function : functions) {
			getContext().pushCurrentMember(function);
			// Whether another entry shares this short name decides later whether supported devices
			// or annotations are shown for the function.
			Properties props = this.getFunctionProperties(function, mModule.isDuplicate(function.getShortName()));
			builder.append(getTemplate(MonkeyCTemplate.FUNCTION_SUMMARY)
					.render(props, errorHandler));
			getContext().popCurrentMember();
		}
		return builder.toString();
	}

	private String buildInstanceMethodDetails() {
		List<Function> functions = this.getFilteredList(mModule.getEntries(), Function.class, Comparator.comparing(ModuleEntry::getShortName));
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		for (Function function : functions) {
			getContext().pushCurrentMember(function);
			Properties props = this.getFunctionProperties(function, mModule.isDuplicate(function.getShortName()));
			// Only the detail view adds parameter properties built from the function's comment
			// attributes; the summary view leaves them out.
			this.addParameterProperties(props, function.getCommentAttributes(), null);
			builder.append(getTemplate(MonkeyCTemplate.FUNCTION)
					.render(props, errorHandler));
			getContext().popCurrentMember();
		}
		return builder.toString();
	}

	private String buildInstanceMemberSummary()	{
		List<Var> instanceDeclarations = this.getFilteredList(mModule.getEntries(), Var.class, Comparator.comparing(ModuleEntry::getShortName));
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		for (Var var : instanceDeclarations) {
			// Constants are a kind of Var and are skipped here because they are rendered in the
			// constant tables instead.
			if (var instanceof Const) {
				continue;
			}
			getContext().pushCurrentMember(var);
			Properties props = this.getVarProperties(var);
			builder.append(getTemplate(MonkeyCTemplate.VAR_SUMMARY)
					.render(props, errorHandler));
			getContext().popCurrentMember();
		}
		return builder.toString();
	}

	private String buildInstanceMemberDetails() {
		// Same selection and order as the summary, so each summary row has a matching detail
		// block.
		List<Var> instanceDeclarations = this.getFilteredList(mModule.getEntries(), Var.class, Comparator.comparing(ModuleEntry::getShortName));
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		for (Var var : instanceDeclarations) {
			if (var instanceof Const) {
				continue;
			}
			getContext().pushCurrentMember(var);
			Properties props = this.getVarProperties(var);
			builder.append(getTemplate(MonkeyCTemplate.VAR)
					.render(props, errorHandler));
			getContext().popCurrentMember();
		}
		return builder.toString();
	}

	/**
	 * Builds the table in two passes. The first pass collects each constant's properties and
	 * records which optional columns are in use; the second merges those flags into every row and
	 * alternates row classes. For example, with three constants where only the second has a Note,
	 * all three rows get NoteColumn=true and the classes run odd, even, odd. When aSorted is false
	 * the order comes from getFilteredList unchanged.
	 */
	private ConstantTableResult buildConstants(Module module, MonkeyCTemplate template, boolean aSorted) {
		List<Const> constDeclarations;
		if (aSorted) {
			constDeclarations = this.getFilteredList(module.getEntries(), Const.class, Comparator.comparing(ModuleEntry::getShortName));
		} else {
			constDeclarations = this.getFilteredList(module.getEntries(), Const.class);
		}
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		Context context = getContext();

		// Holds the properties for each const
		LinkedHashMap<Const, Properties> constProps = new LinkedHashMap<Const, Properties>();
		
		// Map indicating which additional columns should be displayed
		Map<String, String> columns = new HashMap<String, String>();
		
		// A row cannot be rendered in the first pass, because a later constant may still turn on a
		// column that earlier rows must also show.
		for (Const var : constDeclarations) {
			context.pushCurrentMember(var);
			Properties props = this.getVarProperties(var);
			constProps.put(var, props);
			context.popCurrentMember();

			if (props.containsKey("Note")) {
				columns.put("NoteColumn", "true");
			}
			
			if (props.containsKey("Deprecated")) {
				columns.put("DeprecatedColumn", "true");
			}
			
			if (props.containsKey("See")) {
				columns.put("SeeColumn", "true");
			}
		}
		
		boolean odd = true;
		// The member is pushed again for rendering, because the first pass popped it after
		// collecting its properties.
		for (Const var : constProps.keySet()) {
			context.pushCurrentMember(var);
			Properties props = constProps.get(var);
			props.setProperty("EvenOdd", odd ? "enumTableOdd" : "enumTableEven");
			props.putAll(columns);
			builder.append(getTemplate(template)
					.render(props, errorHandler));
			odd = !odd;
			context.popCurrentMember();
		}
		return new ConstantTableResult(builder.toString(), columns);
	}

	private String buildConstSummaries() {
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		Properties props = new Properties();
		// Module-level constants are sorted by name; the group wrapper is rendered only when at
		// least one row exists, so a module without constants contributes "".
		ConstantTableResult table = this.buildConstants(mModule, MonkeyCTemplate.CONST_SUMMARY, true);
		String value = table.getValue();
		if (!value.isEmpty()) {
			props.setProperty("Values", value);
			props.putAll(table.getColumnProps());
			builder.append(getTemplate(MonkeyCTemplate.CONST_GROUP)
					.render(props, errorHandler));
		}
		return builder.toString();
	}

	private String buildTypedefSummaries() {
		// One TYPEDEF_SUMMARY fragment per named type, sorted by short name, with no parameter or
		// option details.
		List<NamedType> instanceDeclarations = this.getFilteredList(mModule.getEntries(), NamedType.class, Comparator.comparing(ModuleEntry::getShortName));
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		for (NamedType namedType : instanceDeclarations) {
			getContext().pushCurrentMember(namedType);
			Properties props = this.getTypedefProperties(namedType);
			builder.append(getTemplate(MonkeyCTemplate.TYPEDEF_SUMMARY)
					.render(props, errorHandler));
			getContext().popCurrentMember();
		}
		return builder.toString();
	}
	
	private String buildTypedefDetails() {
		List<NamedType> typedefs = this.getFilteredList(mModule.getEntries(), NamedType.class, Comparator.comparing(ModuleEntry::getShortName));
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		for (NamedType typedef : typedefs) {
			getContext().pushCurrentMember(typedef);
			Properties props = this.getTypedefProperties(typedef);
			// Parameter and option lists are added only when present, so a typedef without them
			// leaves those keys absent.
			List<ParamAttribute> paramDetails = this.getFilteredList(typedef.getCommentAttributes(), ParamAttribute.class);
			if (!paramDetails.isEmpty() ) {
				StringBuilder paramBuilder = new StringBuilder();
				for (ParamAttribute param : paramDetails) {
					paramBuilder.append(getHelper().htmlify(param));
				}
				props.setProperty("ParameterDetails", paramBuilder.toString());
			}
			List<OptionAttribute> optionDetails = this.getFilteredList(typedef.getCommentAttributes(), OptionAttribute.class);
			if (!optionDetails.isEmpty() ) {
				StringBuilder optionBuilder = new StringBuilder();
				for (OptionAttribute param : optionDetails) {
					optionBuilder.append(getHelper().htmlify(param));
				}
				props.setProperty("Options", optionBuilder.toString());
			}
			builder.append(getTemplate(MonkeyCTemplate.TYPEDEF)
					.render(props, errorHandler));
			getContext().popCurrentMember();
		}
		return builder.toString();
	}


	private String buildEnumGroupSummaries() {
		// Enum groups keep getFilteredList's order, and each group is treated as not duplicated,
		// so it never shows supported devices or annotations unless this is an API build.
		List<EnumGroup> enumGroups = this.getFilteredList(mModule.getEntries(), EnumGroup.class);
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		for (EnumGroup enumGroup : enumGroups) {
			getContext().pushCurrentMember(enumGroup);
			Properties props = this.getInstanceMemberProperties(enumGroup, false);
			// Only named groups get a NamedEnum heading; anonymous groups render without one.
			if (enumGroup.isNamed()) {
				props.setProperty("NamedEnum", enumGroup.getShortName());
			}
			// Enum members are left unsorted so the table follows their order rather than their
			// names.
			ConstantTableResult result = this.buildConstants(enumGroup, MonkeyCTemplate.ENUM_SUMMARY, false);
			String value = result.getValue();
			// A group with no constants emits nothing, but it is still pushed and popped so the
			// stack stays balanced.
			if (!value.isEmpty()) {
				props.setProperty("Values", value.toString());
				props.putAll(result.getColumnProps());
				builder.append(getTemplate(MonkeyCTemplate.ENUM_GROUP)
						.render(props, errorHandler));
			}
			getContext().popCurrentMember();
		}
		return builder.toString();
	}

	private String buildSeeReferences() {
		List<SeeAttribute> attributes = this.getFilteredList(mModule.getCommentAttributes(), SeeAttribute.class);
		StringBuilder result = new StringBuilder();
		for (SeeAttribute see : attributes) {
			result.append(getHelper().htmlify(see));
		}
		return result.toString();
	}

	/**
	 * Walks the extends chain upward from the class, collecting ids until an id cannot be found in
	 * the context or a class has no parent. Only a chain that ends naturally gets
	 * Toybox::Lang::Object as its root. For example, if C extends B and B extends nothing, the
	 * list grows [B] then [B, Object], is reversed to [Object, B], and C is appended to give
	 * [Object, B, C]. If B cannot be found, the result is [B, C]. The list always holds at least
	 * two ids.
	 */
	private String buildInheritanceSummary() {
		StringBuilder result = new StringBuilder();
		if (mModule instanceof MonkeyClass) {
			// Use a local var to easily access the class
			MonkeyClass monkeyClass = (MonkeyClass)mModule;
			List<ModuleId> extendsList = new ArrayList<ModuleId>();
			// Find the last element of the "extends" hierarchy
			ModuleId extendsModuleId = monkeyClass.getExtends();
			while (extendsModuleId != null) {
				extendsList.add(extendsModuleId);
				ModuleEntry extendsEntry = this.getContext().find(extendsModuleId);
				if (extendsEntry == null) {
					break;
				}
				// Any entry found on the extends chain is assumed to be a class; a non-class entry
				// here would throw a ClassCastException.
				MonkeyClass extendsClass = (MonkeyClass)extendsEntry;
				extendsModuleId = extendsClass.getExtends();
			}
			if (extendsModuleId == null) {
				ModuleId objectModuleId = ModuleId.parse("Toybox::Lang::Object");
				extendsList.add(objectModuleId);
			}
			// Our object hierachy will be all wrong, so reverse the order
			Collections.reverse(extendsList);			
			// Add this class to the end of the list
			extendsList.add(monkeyClass.getModuleId());
			// Now build the list
			result.append(this.buildExtendsHierarchy(extendsList));
		}
		return result.toString();
	}
	
	/**
	 * Renders one entry per id, separated by newlines, and links an entry only when its id
	 * resolves in the context; unresolved ids still appear by name. The caller always passes at
	 * least two ids, so the size-2 index is valid. For [Object, B, C], Extends is B.
	 */
	private String buildExtendsHierarchy(List<ModuleId> extendsList) {
		StringBuilder builder = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		boolean first = true;

		// Render all of a class' "extends" entries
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
			builder.append(getTemplate(MonkeyCTemplate.EXTENDS_LIST_ENTRY)
				.render(props, errorHandler));			
		}
		
		Properties props = new Properties();
		// "Extends" is the second to last value in the list
		props.setProperty("Extends", extendsList.get(extendsList.size()-2).toString());
		props.setProperty("ExtendsHierarchy", builder.toString());
		return getTemplate(MonkeyCTemplate.EXTENDS_LIST)
				.render(props, errorHandler);
	}
	
	/**
	 * Searches the whole tree from the root for classes whose direct parent is this module, then
	 * sorts their ids by string form; indirect subclasses are not included.
	 */
	private String buildDirectSubClasses() {
		StringBuilder result = new StringBuilder();
		if (mModule instanceof MonkeyClass) {
			List<ModuleId> classList = new ArrayList<ModuleId>();
			this.findSubClasses((Module)mContext.getRootModule(), mModule.getModuleId(), classList);
			Collections.sort(classList, Comparator.comparing( ModuleId::toString));
			result.append(getHelper().htmlify(classList));
		}
		return result.toString();
	}

	// Return the first @since tag found, searching up the module parent hierarchy
	private String buildSinceVersion() {
		String sinceStr = "";

		SinceAttribute sinceAttribute = getSinceAttribute(mModule);
		if (sinceAttribute != null) {
			sinceStr = getHelper().htmlify(sinceAttribute);
		}
		return sinceStr;
	}
	
	private String buildRequiredPermissions() {
		String result = "";
		// Write out the content of permissions
		StringBuilder builder = new StringBuilder();
		// Permissions are sorted in place by natural String order, with one REQUIRED_PERMISSION
		// fragment rendered for each.
		List<String> permissionList = mModule.getPermissions();
		if (!permissionList.isEmpty()) {
			ErrorHandler errorHandler = getContext().getErrorHandler();
			permissionList.sort(null);
			for (String permission : permissionList)	{
				Properties props = new Properties();
				props.setProperty("RequiredPermission", permission);
				builder.append(getTemplate(MonkeyCTemplate.REQUIRED_PERMISSION)
						.render(props, errorHandler));
			}
			result = builder.toString();
		}
		return result;
	}
	
	/**
	 * Returns "" when the map covers every AppType and none has a version, because listing every
	 * type says nothing; an empty map also yields "". Types are sorted in enum declaration order.
	 * For example, if every type is present but one maps to a version, that entry reads "<name>
	 * (supported since API Level <version>)" and the whole list is shown.
	 */
	private String buildSupportedAppTypes() {
		StringBuilder builder = new StringBuilder();
		boolean supportsAllAppTypes = false;
		Map<ModuleEntry.AppType, ConnectIQVersion> appTypes = mModule.getAppTypes();
		if (!appTypes.isEmpty())	{
			ModuleEntry.AppType[] allAppTypes = ModuleEntry.AppType.values();
			supportsAllAppTypes = (appTypes.size() == allAppTypes.length);
			
			ErrorHandler errorHandler = getContext().getErrorHandler();
			List<ModuleEntry.AppType> appTypeList = new ArrayList<ModuleEntry.AppType>(appTypes.keySet());
			appTypeList.sort(null);
			for (ModuleEntry.AppType appType : appTypeList)	{
				Properties props = new Properties();

				ConnectIQVersion version = appTypes.get(appType);
				if (version != null) {
					// A version on any entry means support is not unconditional, so the list must
					// be kept even when every type is present.
					supportsAllAppTypes = false;
					String message = String.format("%s (supported since API Level %s)", appType.getName(), version.toString());
					props.setProperty("SupportedAppType", message);
				} else {
					props.setProperty("SupportedAppType", appType.getName());
				}
				builder.append(getTemplate(MonkeyCTemplate.SUPPORTED_APP_TYPE)
						.render(props, errorHandler));
			}
		}
		return supportsAllAppTypes ? "" : builder.toString();
	}
	
	/**
	 * Drops repeated entries while keeping the first occurrence's order; for example, [a, b, a]
	 * renders a and then b.
	 */
	private String buildSupportedEntries(List<String> entryList) {
		StringBuilder builder = new StringBuilder();
		if (!entryList.isEmpty())	{
			ErrorHandler errorHandler = getContext().getErrorHandler();
			Set<String> addedEntries = new HashSet<String>();
			for (String entry : entryList) {
				if (!addedEntries.contains(entry)) {
					Properties props = new Properties();
					props.setProperty("SupportedEntry", entry);
					builder.append(getTemplate(MonkeyCTemplate.SUPPORTED_ENTRY)
							.render(props, errorHandler));
					addedEntries.add(entry);
				}
					
			}
		}
		return builder.toString();
	}
	
	/**
	 * Renders a fixed marker template with no properties when the entry is hidden; otherwise
	 * returns "".
	 */
	private String buildHideFromDocumentation(ModuleEntry aModuleEntry) {
		StringBuilder result = new StringBuilder();
		ErrorHandler errorHandler = getContext().getErrorHandler();
		if (aModuleEntry.isHiddenFromDocumentation()) {
			result.append(getTemplate(MonkeyCTemplate.HIDE_FROM_DOCUMENTATION)
				.render(new Properties(), errorHandler));
		}
		return result.toString();
	}
	
	private String buildDeprecatedReference() {
		List<DeprecatedAttribute> attributes = this.getFilteredList(mModule.getCommentAttributes(), DeprecatedAttribute.class);
		StringBuilder result = new StringBuilder();
		if (!attributes.isEmpty()) {
			// Only render the first @deprecated element
			result.append(getHelper().htmlify(attributes.get(0)));
		}
		return result.toString();
	}

	/**
	 * Returns the HtmlContext held by this renderer, so inherited code and this class work on the
	 * same member stack.
	 */
	@Override
	protected Context getContext() {
		return mContext;
	}

	/**
	 * Checks a Module entry for nested entries before testing whether it is a class, so an entry
	 * that is both is searched inside and also tested itself. A class with no parent never
	 * matches, because equals(null) is false.
	 */
	private void findSubClasses(Module aModule, ModuleId aClass, List<ModuleId> aSubClassList) {
		List<ModuleEntry> moduleEntries = aModule.getEntries();
		for (ModuleEntry moduleEntry : moduleEntries) {
			// Search sub-modules for classes
			if (moduleEntry instanceof Module) {
				this.findSubClasses((Module)moduleEntry, aClass, aSubClassList);
			}
			if (moduleEntry instanceof MonkeyClass) {
				// Determine if this class extends the indicated class
				ModuleId extendsClass = ((MonkeyClass)moduleEntry).getExtends();
				if (aClass.equals(extendsClass)) {
					aSubClassList.add(moduleEntry.getModuleId());
				}
			}
		}
	}

	private Properties getFunctionProperties(Function function, boolean isDuplicate) {
		Properties props = this.getInstanceMemberProperties(function, isDuplicate);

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
			params.append(getHelper().htmlify(param.getType()));
		}
		props.setProperty("ParameterList", params.toString());
		// Don't insert the return type unless it's something interesting
		if (function.getReturnType() != null	&& !(function.getReturnType() instanceof AnyType)) {
			props.setProperty("Types", getHelper().htmlify(function.getReturnType()));
		}
		return props;
	}

	private Properties getVarProperties(Var var) {
		// Duplication is checked by short name in this renderer's own module, even when the Var
		// belongs to an enum group passed to buildConstants.
		Properties props = this.getInstanceMemberProperties(var, mModule.isDuplicate(var.getShortName()));
		if (var instanceof Const) {
			props.setProperty("VarOrConst", "const");
		} else {
			props.setProperty("VarOrConst", "var");
		}
		// The initializer is stored as given, without htmlify.
		if (var.getInitialValue() != null) {
			props.setProperty("Initializer",
					var.getInitialValue());
		}
		// "any" is an unrecognized type, so don't display it
		if (!(var.getType() instanceof AnyType)) {
			props.setProperty("Type",
					getHelper().htmlify(var.getType()));
		}
		return props;
	}

	private Properties getTypedefProperties(NamedType namedType) {
		// Typedefs reuse the VarOrConst key with the value "typedef", so they can share markup
		// with variables.
		Properties props = this.getInstanceMemberProperties(namedType, mModule.isDuplicate(namedType.getShortName()));
		props.setProperty("VarOrConst", "typedef");
		// "any" is an unrecognized type, so don't display it
		if (!(namedType.getType() instanceof AnyType)) {
			props.setProperty("Type", getHelper().htmlify(namedType.getType()));
		}
		return props;
	}

	private Properties getInstanceMemberProperties(ModuleEntry instanceMember, boolean isDuplicate)	{
		Properties props = this.getCommentAttributeProperties(instanceMember.getCommentAttributes());
		props.setProperty("Id", instanceMember.getId());
		props.setProperty("Title", instanceMember.getTitle());

		List<ReturnAttribute> returnAttribute = this.getFilteredList(instanceMember.getCommentAttributes(), ReturnAttribute.class);
		if (!returnAttribute.isEmpty()) {
			ReturnAttribute ret = returnAttribute.get(0);
			List<ModuleId> returnTypes = ret.getReturnTypes();
			if (returnTypes != null) {
				// Types from @return may be replaced later by getFunctionProperties when the
				// function declares a return type.
				props.setProperty("Types", getHelper().htmlify(returnTypes));
			}
			props.setProperty("Returns", getHelper().htmlify(ret));
		}

		props.setProperty("ShortName", instanceMember.getShortName());
		boolean isConst = (instanceMember instanceof Const);
		List<DeprecatedAttribute> deprecatedAttribute = this.getFilteredList(instanceMember.getCommentAttributes(), DeprecatedAttribute.class);
		if (!deprecatedAttribute.isEmpty()) {
			// Use the raw text if we're outputing a const
			DeprecatedAttribute dep = deprecatedAttribute.get(0);
			String result;
			// Constants use the attribute's raw text, so a constant's table cell gets the text
			// rather than the full attribute rendering.
			if (isConst) {
				result = getHelper().htmlify(dep.getText());
			} else {
				result = getHelper().htmlify(dep);
			}
			props.setProperty("Deprecated", result);
		}
		List<BodyAttribute> bodyAttribute = this.getFilteredList(instanceMember.getCommentAttributes(), BodyAttribute.class);
		if (!bodyAttribute.isEmpty()) {
			props.setProperty("Description", getHelper().htmlify(bodyAttribute.get(0)));
			// The summary is the body attribute's summary text, separate from the full description
			// rendered just above.
			props.setProperty("Summary", getHelper().htmlify(bodyAttribute.get(0).getSummaryText()));
		}

		List<ExampleAttribute> exampleAttributes = this.getFilteredList(instanceMember.getCommentAttributes(), ExampleAttribute.class);
		if (!exampleAttributes.isEmpty()) {
			StringBuilder examples = new StringBuilder();
			for (ExampleAttribute example : exampleAttributes) {
				examples.append(getHelper().htmlify(example));
			}
			props.setProperty("Example", examples.toString());
		}

		// Since may be inherited from an enclosing module rather than from the member itself.
		SinceAttribute sinceAttribute = getSinceAttribute(instanceMember);
		if (sinceAttribute != null) {
			props.setProperty("Since", getHelper().htmlify(sinceAttribute));
		}

		List<NoteAttribute> noteAttributes = this.getFilteredList(instanceMember.getCommentAttributes(), NoteAttribute.class);
		if (!noteAttributes.isEmpty()) {
			StringBuilder notes = new StringBuilder();
			for (NoteAttribute note : noteAttributes) {
				// Use the raw text if we're outputing a const
				if (isConst) {
					notes.append(getHelper().htmlify(note.getText()));
				} else {
					notes.append(getHelper().htmlify(note));
				}
			}
			props.setProperty("Note", notes.toString());
		}

		List<SeeAttribute> seeAttributes = this.getFilteredList(instanceMember.getCommentAttributes(), SeeAttribute.class);
		if (!seeAttributes.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (SeeAttribute see : seeAttributes) {
				builder.append(getHelper().htmlify(see));
			}
			props.setProperty("See", builder.toString());
		}

		List<ThrowsAttribute> throwsAttributes = this.getFilteredList(instanceMember.getCommentAttributes(), ThrowsAttribute.class);
		if (!throwsAttributes.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (ThrowsAttribute attribute: throwsAttributes) {
				builder.append(getHelper().htmlify(attribute));
			}
			props.setProperty("Throws", builder.toString());
		}

		// The device list is built even when it is not shown, because its emptiness also decides
		// whether annotations are added below.
		String supportedDevices = this.buildSupportedEntries(instanceMember.getSupportedDevices());
		boolean hasSupportedDevices = (!supportedDevices.isEmpty());
		// In normal mode, skip printing out supported devices unless the member is duplicated
		if (hasSupportedDevices && (isDuplicate || mContext.isApiBuild()))
		{
			props.setProperty("SupportedDevices", supportedDevices);
		}
		
		String hideFromDocumentation = this.buildHideFromDocumentation(instanceMember);
		if (!hideFromDocumentation.isEmpty()) {
			props.setProperty("HideFromDocumentation", hideFromDocumentation);
		}

		// Annotations only happen on duplicated fields that don't have supported devices
		// Sometimes members are duplicated even if there is support for all devices (e.g. device-specific hash attributes)
		// so in that case, add annotations
		if (isDuplicate && !hasSupportedDevices) {
			String annotations = this.buildSupportedEntries(instanceMember.getAnnotations());
			if (!annotations.isEmpty())	{
				props.setProperty("Annotations", annotations.toString());
			}
		}

		return props;
	}	

	private SinceAttribute getSinceAttribute(ModuleEntry instanceMember) {
		while (instanceMember != null) {
			List<SinceAttribute> sinceAttributes = this.getFilteredList(instanceMember.getCommentAttributes(), SinceAttribute.class);
			if (!sinceAttributes.isEmpty()) {
				return sinceAttributes.get(0);
			} else {
				// In an API build, report every level without a @since tag,
				// except the root module, typedefs and enum groups
				if (this.mContext.isApiBuild() && this.mContext.getRootModule() != instanceMember && !(instanceMember instanceof NamedType)) {
					// The entry's own id is looked up again, and the error is skipped when that id
					// resolves to an enum group.
					ModuleEntry module = this.mContext.find(instanceMember.getModuleId());
					if (!(module instanceof EnumGroup)) {
						ErrorHandler errorHandler = this.mContext.getErrorHandler();
						errorHandler.reportError(instanceMember.getFile(), instanceMember.getLine(), com.garmin.monkeybrains.speaknoevil.Error.Code.MISSING_REQUIRED_SINCE_TAG, new Object[0]);
					}
				}
			}

			ModuleId parentId = instanceMember.getParent();
			if (parentId == null) {
				// Found the root, break out of the loop
				break;
			}
			// A parent that cannot be found ends the loop on the next check, and the method
			// returns null.
			instanceMember = getContext().find(parentId);

		}
		return null;
	}

}
