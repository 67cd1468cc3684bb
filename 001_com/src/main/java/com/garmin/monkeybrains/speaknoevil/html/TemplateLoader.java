package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;

import java.io.File;

/**
 * Interface for supplying templates to the Context.
 */
public interface TemplateLoader {

	/**
	 * Loads the requested template
	 *
	 * @param template The template to load
	 */
	Template loadTemplate(MonkeyCTemplate template);

	/**
	 * Copies any additional resource files (images, javascript, css, etc.) to
	 * the output directory
	 *
	 * @param outputDir The output directory in which to copy the files
	 */
	void copyAssetsTo(File outputDir);

	/**
	 * MonkeyC-specific templates for Context.
	 */
	enum MonkeyCTemplate {
		/**
		 * A template built with a format is only used for that format. One built with just a
		 * filename, such as DEPRECATED, is used for every format.
		 */
		CLASS_LIST("classList.template", Context.Format.HTML), 
		CLASS_LIST_ENTRY("classListEntry.template", Context.Format.HTML), 
		DEPRECATED("deprecated.template"), 
		ENUM_GROUP("enumGroup.template", Context.Format.HTML),
		CONST_GROUP("constGroup.template", Context.Format.HTML),
		EXAMPLE("example.template"),
		FUNCTION("functionDetailed.template", Context.Format.HTML), 
		FUNCTION_SUMMARY("functionSummary.template", Context.Format.HTML), 
		MODULE("module.template", Context.Format.HTML), 
		PARAMETER("parameter.template"), 
		RETURN("return.template"),
		SEE("see.template"),
		TYPE("type.template"),
		VAR("var.template"),
		OPTION("option.template"),
		VAR_SUMMARY("varSummary.template", Context.Format.HTML), 
		CONST_SUMMARY("constSummary.template", Context.Format.HTML), 
		ENUM_SUMMARY("enum.template", Context.Format.HTML), 
		THROWS("throws.template"), 
		NOTE("note.template"),
		TODO("todo.template", Context.Format.HTML), 
		EXTENDS_LIST("extendsList.template", Context.Format.HTML),
		EXTENDS_LIST_ENTRY("extendsListEntry.template", Context.Format.HTML), 
		SUPPORTED_APP_TYPE("supportedAppType.template", Context.Format.HTML), 
		REQUIRED_PERMISSION("requiredPermission.template", Context.Format.HTML), 
		SUPPORTED_ENTRY("supportedEntry.template", Context.Format.HTML), 
		METHOD_LIST("methodList.template", Context.Format.HTML),
		METHOD_LIST_ENTRY("methodListEntry.template", Context.Format.HTML),
		TYPEDEF("typedef.template", Context.Format.HTML),
		TYPEDEF_SUMMARY("typedefSummary.template", Context.Format.HTML), 
		SEE_NO_EVIL("seeNoEvil.template", Context.Format.HTML), 
		MEMBER_COMMENTS("memberComments.template", Context.Format.MARKDOWN);

		/**
		 * This is the file name the loader resolves, not a path.
		 */
		private final String mFilename;
		/**
		 * A null value means the template has no format restriction, as set by the one-argument
		 * constructor.
		 */
		private final Context.Format mFormat;

		MonkeyCTemplate(String filename) {
			this(filename, null);
		}

		MonkeyCTemplate(String filename, Context.Format format) {
			mFilename = filename;
			mFormat = format;
		}

		/**
		 * Returns the filename of the template.
		 *
		 * @return The filename of the template, e.g. "example.template"
		 */
		public String getFilename() {
			return mFilename;
		}

		/**
		 * Checks if this template is valid for the provided format.
		 *
		 * @param format The desired format
		 * @return {@code true} if {@code format} is valid for this template, {@code false} otherwise
		 */
		public boolean supportsFormat(Context.Format format) {
			// Templates with no format accept any requested format, including a null one.
			if (mFormat == null) {
				return true;
			}

			// This is an identity comparison. MEMBER_COMMENTS matches only MARKDOWN, and the HTML
			// templates match only HTML.
			return format == mFormat;
		}
	}
}
