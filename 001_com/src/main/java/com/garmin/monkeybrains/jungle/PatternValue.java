package com.garmin.monkeybrains.jungle;

/**
 * Special expression of the syntax "(..[**]..)".  It is composed of a start sequence and a
 * body with a (non)recursive file pattern.
 * @see StringValue
 */
public class PatternValue extends StringValue {
	/**
	 * Pattern text that marks recursive matching, as opposed to "*" for nonrecursive matching.
	 */
	public static final String RECURSIVE_PATTERN = "**";
	public static final String NONRECURSIVE_PATTERN = "*";
	public enum PatternType {
		NONRECURSIVE, RECURSIVE
	};
	private final String mStartsWith;
	private final String mPattern;
	private final PatternType mPatternType;
	/**
	 * Construct a PatternValue object.
	 * @param text   The string representation of the expression, including the body and pattern.
	 * @param startsWith   The start sequence with which to prepend each matched file.
	 * @param pattern   The file pattern to match files within a directory. 
	 * @param patternType   Whether the pattern is recursive or not.
	 */
	public PatternValue(String text, String startsWith, String pattern, PatternType patternType) {
		super(text);
		mStartsWith = startsWith;
		mPattern = pattern;
		mPatternType = patternType;
	}
	public String getStartsWith() {
		return mStartsWith;
	}
	public String getPattern() {
		return mPattern;
	}
	public PatternType getType() {
		return mPatternType;
	}
	public boolean isRecursivePattern() {
		// The result comes from the type passed to the constructor, not from inspecting the
		// pattern string.
		return mPatternType == PatternType.RECURSIVE; 
	}
}
