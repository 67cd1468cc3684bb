package com.garmin.monkeybrains.jungle;

import com.garmin.connectiq.common.antlr.jungle.JungleBaseVisitor;
import com.garmin.connectiq.common.antlr.jungle.JungleParser;
import com.garmin.monkeybrains.compiler2.CompilerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The JungleProcessor walks a Jungle file and records its lvalue and rvalue definitions in the
 * JungleManager. It maintains a singular instruction across all visit methods, and it is only
 * responsible for adding lvalue and rvalue definitions to the manager.
 * All Jungle file set instructions are broken into individual lvalues and rvalues consisting of
 * StringValue objects.
 * Qualifier lvalues, languages and barrels are validated through the JungleManager, and errors
 * are reported at the line of the offending statement.
 */

public class JungleProcessor extends JungleBaseVisitor<List<StringValue>> {
    
    /**
     * These names appear inside generated lookup text, and LANGUAGE_RESOURCE is also compared
     * against LookupValue.getProperty(), so changing one changes both.
     */
    public static final String SOURCE_PATH = "sourcePath";
    public static final String EXCLUDE_ANNOTATIONS = "excludeAnnotations";
    public static final String RESOURCE_PATH = "resourcePath";
    public static final String BARREL_PATH = "barrelPath";
    public static final String LANGUAGE_RESOURCE = "lang";
    public static final String BARREL_ANNOTATIONS = "annotations";
    public static final String PERSONALITY = "personality";

    /**
     * ALL marks assignment of a whole qualifier and NONE marks a plain variable. The other values
     * each name one qualifier property.
     */
    public enum Property {
        SOURCE,
        EXCLUDE_ANNOTATIONS,
        RESOURCE,
        LANGUAGE_RESOURCE,
        BARREL,
        BARREL_ANNOTATIONS,
        PERSONALITY,
        ALL,
        NONE
    }

    /**
     * The Instruction class reduces a jungle statement down to a singular lvalue and rvalue
     * statement. It contains the lvalue (either the qualifier or standard alias) and the property
     * of the lvalue, such as a qualifier property (SOURCE, RESOURCE, etc.), a whole qualifier
     * (ALL) or a standard lvalue (NONE).
     */
    public class Instruction {
        
        private String mLvalue;
        private final Property mProperty;
        private final String mLanguageResource;
        private final String mBarrel;
        private RValue mRValue;

        public Instruction(String id, Property property, String language, String barrel,
                RValue rvalue) {
            this.mLvalue = id;
            this.mProperty = property;
            this.mLanguageResource = language;
            this.mBarrel = barrel;
            this.mRValue = rvalue;
        }

        public String getLvalue() {
            return mLvalue;
        }

        public Property getProperty() {
            return mProperty;
        }

        public String getLanguageResource() {
            return mLanguageResource;
        }

        public String getBarrel() {
            return mBarrel;
        }

        public void setValue(RValue rvalue) {
            this.mRValue = rvalue;
        }

        public RValue getRValue() {
            return mRValue;
        }
    }

    private final JungleManager mManager;
    // The instruction currently being processed
    private Instruction mInstruction;

    /**
     * There is one current instruction shared by all visit methods, so one processor handles one
     * statement at a time.
     */
    public JungleProcessor(JungleManager manager) {
        mManager = manager;
        mInstruction = null;
    }

    /**
     * Reports an error at the given line of the jungle file and discards the value of the
     * current instruction.
     *
     * @param err: The error message
     * @param line: The line number of the error
     */
    public void error(String err, int line) {
        mManager.error(err, mManager.getJungleFile(), line);
        // Clearing the rvalue makes addValue ignore the rest of the statement and keeps
        // visitInstruction from storing it. This requires mInstruction to be non-null when called.
        mInstruction.setValue(null);
    }

    /**
     * The visit program function is the first visit function in any jungle file. It visits all
     * instructions in the jungle file.
     *
     * @param ctx: The ProgramContext object containing the subtypes of the jungle file
     * @return The default result; all data is stored in the JungleManager
     */
    @Override
    public List<StringValue> visitProgram(JungleParser.ProgramContext ctx) {
        // The children are visited only for their side effects on the manager, and their results
        // are discarded.
        super.visitProgram(ctx);
        return defaultResult();
    }

    /**
     * The visit instruction will break down the jungle statement into a simple Instruction for
     * processing and store the resulting rvalue in the manager. Project instructions are skipped;
     * qualifier instructions are handled by visitQualifierInstruction.
     *
     * @param ctx: The InstructionContext object containing the subtypes of an individual statement
     * @return The default result; all data is stored in the JungleManager
     */
    @Override
    public List<StringValue> visitInstruction(JungleParser.InstructionContext ctx) {
        // Project instructions produce no Instruction here, and the current one is left as it was.
        if (ctx.projectInstruction() != null) {
            // Project instructions are not processed here
        } else {
            if (ctx.qualifierInstruction() != null) {
                JungleParser.QualifierInstructionContext qualifierCtx = ctx.qualifierInstruction();
                visitQualifierInstruction(qualifierCtx);
                // A null instruction means visitQualifierInstruction reported an invalid
                // qualifier, language or barrel, so the right side is not visited at all.
                if (mInstruction != null) {
                    if (qualifierCtx.rvalue() != null) {
                        visitRvalue(qualifierCtx.rvalue());
                    } else if (qualifierCtx.annotationValue() != null) {
                        // visitChildren reaches visitAnnotation for each annotation, and that
                        // method adds each one to the current instruction.
                        visitChildren(qualifierCtx.annotationValue());
                    } else {
                        throw new CompilerException("Cannot parse unsupported statement '"
                                + ctx.getText() + "'");
                    }
                }
            } else {
                Property propertyType = Property.NONE;
                RValue rvalue = null;
                String lvalue = ctx.lvalueId().getText();
                // The error is reported, but the statement is still processed as a plain variable.
                if (lvalue.equals("project")) {
                    String message = String.format("The '%s' identifier is reserved for project"
                            + " properties. Please specify the project property being set.",
                            "project");
                    mManager.error(message, mManager.getJungleFile(), ctx.getStart().getLine());
                }
                // An lvalue that names a qualifier is a whole-qualifier assignment. Its rvalue
                // stays null until addValue builds it from a qualifier lookup.
                if (mManager.validQualifier(lvalue)) {
                    propertyType = Property.ALL;
                } else {
                    rvalue = new RValue();
                }
                mInstruction = new Instruction(lvalue, propertyType, null, null, rvalue);
                visitRvalue(ctx.rvalue());
            }
            // Only statements that kept a non-null rvalue are stored. error() clears the rvalue,
            // so a statement with any reported error leaves the manager's previous value
            // untouched. A whole-qualifier assignment is stored only if addValue built its
            // Qualifier.
            if (mInstruction != null && mInstruction.getRValue() != null) {
                mManager.setLvalue(mInstruction.getLvalue(), mInstruction.getRValue());
            }
        }
        return defaultResult();
    }

    /**
     * The visit qualifier instruction will break down the qualifier statement into a property type
     * and any added subcategories that might exist; for example, the language and barrels. It
     * reports an error for an invalid qualifier lvalue, language or barrel and clears the current
     * instruction in that case.
     *
     * @param ctx: The QualifierInstructionContext object containing the subtypes of an individual
     *             qualifier statement.
     * @return The default result; all data is stored in the JungleManager
     */
    @Override
    public List<StringValue> visitQualifierInstruction(JungleParser.QualifierInstructionContext ctx) {
        RValue rvalue = null;
        Property propertyType = Property.NONE;
        String language = null;
        String barrel = null;

        String deviceId = ctx.deviceId().getText();
        if (mManager.validQualifier(deviceId)) {
            AssignmentContext aCtx = new AssignmentContext(mManager.getJungleFile(), (ctx.start).getLine());
            RValue lookup = mManager.lookupLvalue(deviceId);
            // The stored qualifier is copied so this statement changes only the copy. The property
            // being set is then reset to an empty list, so the statement replaces that property
            // instead of adding to it. A self-reference such as $(id.sourcePath) on the right
            // still sees the old values, because visitLookup reads the qualifier stored in the
            // manager, not this copy. The cast assumes a valid qualifier id always maps to a
            // Qualifier.
            rvalue = new Qualifier((Qualifier) lookup);
            if (ctx.fileProperty() != null) {
                JungleParser.FilePropertyContext fileProperty = ctx.fileProperty();
                if (fileProperty.SOURCEPATH() != null) {
                    propertyType = Property.SOURCE;
                    ((Qualifier) rvalue).setSourcePath(new ArrayList<>(), aCtx);
                } else if (fileProperty.RESOURCEPATH() != null) {
                    propertyType = Property.RESOURCE;
                    ((Qualifier) rvalue).setResourcePath(new ArrayList<>(), aCtx);
                } else if (fileProperty.LANG() != null) {
                    propertyType = Property.LANGUAGE_RESOURCE;
                    // Without a language name, language stays null and nothing is reset. addValue
                    // then takes the branch that fans a lookup out over every supported language.
                    if (fileProperty.language() != null) {
                        language = fileProperty.language().getText();
                        if (mManager.isLanguageQualifier(language)) {
                            // A language the qualifier does not support is only a warning, and the
                            // statement is still applied.
                            if (!mManager.validLanguageForQualifier(deviceId, language)) {
                                mManager.warning(deviceId + " does not support language '" + language + "'",
                                        mManager.getJungleFile(), (ctx.getStart()).getLine());
                            }
                            ((Qualifier) rvalue).setSingleLanguageResources(language, new ArrayList<>(), aCtx);
                        } else {
                            mManager.error("'" + language + "' is not a supported language.", mManager.getJungleFile(), (ctx.getStart()).getLine());
                            // Clearing the instruction makes visitInstruction skip the right side
                            // and store nothing.
                            mInstruction = null;
                            return defaultResult();
                        }
                    }
                } else if (fileProperty.BARRELPATH() != null) {
                    propertyType = Property.BARREL;
                    ((Qualifier) rvalue).setBarrelPath(new ArrayList<>(), aCtx);
                } else if (fileProperty.PERSONALITY() != null) {
                	propertyType = Property.PERSONALITY;
                	((Qualifier) rvalue).setPersonalityPath(new ArrayList<>(), aCtx);
                } else {
                    throw new CompilerException("Cannot parse unsupported statement '"
                            + ctx.getText() + "'");
                }
            } else if (ctx.annotationProperty() != null) {
                JungleParser.AnnotationPropertyContext annotationProperty = ctx.annotationProperty();
                if (annotationProperty.EXCLUDEANNOTATIONS() != null) {
                    propertyType = Property.EXCLUDE_ANNOTATIONS;
                    ((Qualifier) rvalue).setExcludeAnnotations(new ArrayList<>(), aCtx);
                } else if (annotationProperty.barrel() != null) {
                    // Barrel annotation; Ex: simulator.annotations@garmin
                    // Not setting exclude annotations, but defining
                    // the barrel being added
                    propertyType = Property.BARREL_ANNOTATIONS;
                    barrel = annotationProperty.barrel().getText();
                    // Only barrels the manager knows from the manifest are accepted.
                    if (mManager.validBarrel(barrel)) {
                        ((Qualifier) rvalue).setSingleBarrelAnnotations(barrel, new ArrayList<>(), aCtx);
                    } else {
                        mManager.error("'" + barrel + "' is not a valid barrel specified in "
                                + "the manifest file.", mManager.getJungleFile(), (ctx.getStart()).getLine());
                        mInstruction = null;
                        return defaultResult();
                    }
                } else {
                    throw new CompilerException("Cannot parse unsupported statement '"
                            + ctx.getText() + "'");
                }
            } else {
                throw new CompilerException("Cannot parse unsupported statement '"
                        + ctx.getText() + "'");
            }
            mInstruction = new Instruction(deviceId, propertyType, language, barrel, rvalue);
        } else {
            // Clearing the instruction makes visitInstruction skip this statement entirely.
            mManager.error("'" + deviceId + "' is not a valid device / family qualifier.", mManager.getJungleFile(), (ctx.getStart()).getLine());
            mInstruction = null;
            return defaultResult();
        }
        return defaultResult();
    }

    /**
     * The visit annotation will either visit the annotation id or an indirect lookup, depending on
     * the subtype. It will add each individual annotation statement (through the annotation id)
     * or by continuing in the lookup.
     *
     * @param ctx: The AnnotationContext object containing the subtypes (ideally either annotation
     *             id or lookups) of an individual annotation.
     * @return The default result; all data is stored in the JungleManager
     */
    @Override
    public List<StringValue> visitAnnotation(JungleParser.AnnotationContext ctx) {
        List<StringValue> value;
        if (ctx.annotationId() != null) {
            String id = ctx.getText();
            if (ctx.annotationId().STRING() != null) {
                id = id.substring(1,id.length()-1);
                if (!id.matches("([a-zA-Z_]|[\\u0080-\\ufffe])([a-zA-Z0-9_]|[\\u0080-\\ufffe])*")) {
                    mManager.error("\"" + id + "\" is not a valid annotation value.",
                            mManager.getJungleFile(), ctx.getStart().getLine());
                    return defaultResult();
                }
            }
            value = Collections.singletonList(new StringValue(id));
            addValue(value, (ctx.start).getLine());
        } else if (ctx.lookup() != null) {
            value = visitLookup(ctx.lookup());
            addValue(value, (ctx.start).getLine());
        }
        return defaultResult();
    }

    /**
     * The visit rvalue function visits the rvalue in any instruction. It determines whether the
     * value is a list, a direct assignment, or a mix of assignments and lists. Lists are
     * referenced as group values and assignments are added directly to the current instruction.
     * Nested groups are reported as errors.
     *
     * @param ctx: The RvalueContext object for the individual rvalue method
     * @return The default result; all data is stored in the JungleManager
     */
    @Override
    public List<StringValue> visitRvalue(JungleParser.RvalueContext ctx) {
        if (ctx.value() != null) {
            // One value; could be a lookup or string
            if (ctx.getText().startsWith("[")) {
                List<StringValue> values = getValue(ctx.value());
                for (StringValue sv : values) {
                    // A lookup can expand to values that are already groups, and groups may not
                    // nest, so any GroupValue here is an error.
                    if (sv instanceof GroupValue) {
                        error("Grouped values cannot be defined within another grouping.", (ctx.getStart()).getLine());
                        return defaultResult();
                    }
                }
                // The bracketed values are added as a single GroupValue element, not as separate
                // values.
                GroupValue group = new GroupValue(values);
                addValue(Collections.singletonList(group), (ctx.start).getLine());
            } else {
                List<StringValue> value = getValue(ctx.value());
                addValue(value, ctx.value(), (ctx.value().start).getLine());
            }
        } else {
            // A whole qualifier can only take a single qualifier lookup, never a list.
            if (mInstruction.getProperty() == Property.ALL) {
                error("Qualifiers cannot be assigned to lists.", (ctx.getStart()).getLine());
                return defaultResult();
            }
            // Process the list
            if (ctx.listMixed() != null) {
                // Mixed values and lists; visit should switch between the two
                for (JungleParser.ValueMixedContext v : ctx.listMixed().valueMixed()) {
                    if (v.getText().startsWith("[")) {
                        if (v.list() != null) {
                            List<StringValue> values = new ArrayList<StringValue>();
                            for (JungleParser.ValueContext vv : v.list().value()) {
                                values.addAll(getValue(vv));
                            }
                            for (StringValue sv : values) {
                                if (sv instanceof GroupValue) {
                                    error("Grouped values cannot be defined within another grouping.", (ctx.getStart()).getLine());
                                    return defaultResult();
                                }
                            }
                            GroupValue group = new GroupValue(values);
                            addValue(Collections.singletonList(group), (ctx.start).getLine());
                        } else {
                            List<StringValue> values = getValue(v.value());
                            for (StringValue sv : values) {
                                if (sv instanceof GroupValue) {
                                    error("Grouped values cannot be defined within another grouping.", (ctx.getStart()).getLine());
                                    return defaultResult();
                                }
                            }
                            GroupValue group = new GroupValue(values);
                            addValue(Collections.singletonList(group), (ctx.start).getLine());
                        }
                    } else {
                         List<StringValue> value = getValue(v.value());
                         addValue(value, v.value(), v.value().start.getLine());
                    }
                }
            } else {
                // A bracketed list becomes one group. Without brackets, each value is added
                // separately with its own context and line below.
                if (ctx.getText().startsWith("[")) {
                    List<StringValue> values = new ArrayList<StringValue>();
                    for (JungleParser.ValueContext v : ctx.list().value()) {
                        values.addAll(getValue(v));
                    }
                    for (StringValue sv : values) {
                        if (sv instanceof GroupValue) {
                            error("Grouped values cannot be defined within another grouping.", (ctx.getStart()).getLine());
                            return defaultResult();
                        }
                    }
                    GroupValue group = new GroupValue(values);
                    addValue(Collections.singletonList(group), (ctx.start).getLine());
                } else {
                    for (JungleParser.ValueContext v : ctx.list().value()) {
                        addValue(getValue(v), v, v.start.getLine());
                    }
                }
            }
        }
        return defaultResult();
    }

    /**
     * The visit lookup function is the general method for lvalue and rvalue lookups. If the lookup
     * refers to the lvalue currently being assigned, the already defined values of that lvalue are
     * expanded with the lookup's prefix. Otherwise a single LookupValue is returned, holding the
     * lvalue, property and sub property (language or barrel) of the lookup.
     *
     * @param ctx: The lookup context object containing the various subtypes to be collected
     *      throughout this method.
     * @return The list of StringValue objects for the lookup.
     */
    @Override
    public List<StringValue> visitLookup(JungleParser.LookupContext ctx) {
        String id;
        List<StringValue> lookup = null;
        List<StringValue> result = new ArrayList<StringValue>();
        String startsWith;

        JungleParser.LvalueContext lvalue = ctx.lvalue();
        id = getLookupLvalueString(lvalue);
        // A lookup naming the lvalue being assigned is expanded now, from the value already stored
        // in the manager. The comparison is by id only, so $(x.resourcePath) inside a statement
        // setting x.sourcePath is also expanded immediately. Lookups of any other lvalue stay
        // unresolved as a single LookupValue.
        if (id.equals(mInstruction.getLvalue())) {
            RValue value = mManager.lookupLvalue(id);
            if (lvalue.fileProperty() != null) {
            	// The qualifier must already be defined
                if (value == null) {
                    error("Undefined device / family qualifier: " + id, (ctx.getStart()).getLine());
                    return defaultResult();
                }
                JungleParser.FilePropertyContext fileProperty =
                        lvalue.fileProperty();
                if (fileProperty.SOURCEPATH() != null) {
                    lookup = ((Qualifier) value).getSourcePath();
                } else if (fileProperty.RESOURCEPATH() != null) {
                    lookup = ((Qualifier) value).getResourcePath();
                } else if (fileProperty.LANG() != null) {
                    if (fileProperty.language() == null) {
                        error("A language must be specified when looking up the language resources of '"
                                + id + "' within its own definition.", (ctx.getStart()).getLine());
                        return defaultResult();
                    }
                    lookup = ((Qualifier) value).getSingleLanguageResources(fileProperty.language().getText());
                } else if (fileProperty.BARRELPATH() != null) {
                    lookup = ((Qualifier) value).getBarrelPath();
                } else if (fileProperty.PERSONALITY() != null) {
                	lookup = ((Qualifier) value).getPersonalityPath();
                } else {
                    throw new CompilerException("Cannot parse unsupported statement '"
                            + ctx.getText() + "'");
                }
            } else if (lvalue.annotationProperty() != null) {
            	// The qualifier must already be defined
                if (value == null) {
                    error("Undefined device / family qualifier: " + id, (ctx.getStart()).getLine());
                    return defaultResult();
                }
                JungleParser.AnnotationPropertyContext annotationProperty =
                        lvalue.annotationProperty();
                if (annotationProperty.EXCLUDEANNOTATIONS() != null) {
                    lookup = ((Qualifier) value).getExcludeAnnotations();
                } else if (annotationProperty.barrel() != null) {
                    lookup = ((Qualifier) value).getSingleBarrelAnnotations(annotationProperty.barrel().getText());
                } else {
                    throw new CompilerException("Cannot parse unsupported statement '"
                            + ctx.getText() + "'");
                }
            } else {
                if (value == null) {
                    error("Undefined local variable: " + id, (ctx.getStart()).getLine());
                    return defaultResult();
                }
                lookup = value.getRValue();
            }
            // The lookup's prefix is prepended to each stored value. For example, prefix "sub" and
            // stored value "dir" give "subdir". For a pattern, the prefix is added to both the
            // full text and the pattern's own prefix, and the pattern and type are kept.
            for (StringValue s : lookup) {
                startsWith = "";
                if (ctx.startId != null) {
                    startsWith = ctx.startId.getText();
                } else if (ctx.startString != null) {
                    startsWith = ctx.startString.getText().substring(1, ctx.startString.getText().length() - 1);
                }
                StringValue endsWith = getLookupEndsWith(ctx);
                if ((s instanceof LookupValue)) {
                    LookupValue ls = (LookupValue) s;
                    result.add(new LookupValue(startsWith + s.toString(), startsWith, endsWith,
                            ls.getLvalue(), ls.getProperty(), ls.getSubProperty()));
                } else if ((s instanceof PatternValue)) {
                    PatternValue ps = (PatternValue) s;
                    result.add(new PatternValue(startsWith + s.toString(), startsWith + ps.getStartsWith(),
                            ps.getPattern(), ps.getType()));
                } else if (s instanceof GroupValue) {
                    GroupValue gs = (GroupValue) s;
                    ArrayList<StringValue> groupValues = new ArrayList<StringValue>();
                    for (StringValue sv : gs.getGroupValues()) {
                        if ((sv instanceof LookupValue)) {
                            LookupValue ls = (LookupValue) sv;
                            groupValues.add(new LookupValue(startsWith + sv.toString(), startsWith, endsWith,
                                    ls.getLvalue(), ls.getProperty(), ls.getSubProperty()));
                        } else if ((sv instanceof PatternValue)) {
                            PatternValue ps = (PatternValue) sv;
                            groupValues.add(new PatternValue(startsWith + sv.toString(),
                                    startsWith + ps.getStartsWith(), ps.getPattern(), ps.getType()));
                        } else if (sv instanceof GroupValue) {
                            // A stored group that itself contains a group cannot be expanded,
                            // because groups are one level deep.
                            error("Grouped values cannot be defined within another grouping.", (ctx.getStart()).getLine());
                            return defaultResult();
                        } else {
                            groupValues.add(new StringValue(startsWith + sv.toString()));
                        }
                    }
                    result.add(new GroupValue(groupValues));
                } else {
                    result.add(new StringValue(startsWith + s.toString()));
                }
            }
        } else {
            startsWith = "";
            String moreLookup = "";
            if (ctx.startId != null) {
                startsWith = ctx.startId.getText();
            } else if (ctx.startString != null) {
                startsWith = ctx.startString.getText().substring(1, ctx.startString.getText().length() - 1);
            }
            StringValue endsWith = getLookupEndsWith(ctx);
            String property = "";
            // For a language lookup the property is normalised to "lang" and the language name
            // goes into moreLookup. For a barrel annotation the barrel name goes into moreLookup,
            // while the property keeps the full annotation property text.
            if (lvalue.fileProperty() != null) {
                JungleParser.FilePropertyContext fileProperty =
                        lvalue.fileProperty();
                property = fileProperty.getText();
                if (fileProperty.language() != null) {
                    property = LANGUAGE_RESOURCE;
                    moreLookup = fileProperty.language().getText();
                }
            } else if (lvalue.annotationProperty() != null) {
                JungleParser.AnnotationPropertyContext annotationProperty =
                        lvalue.annotationProperty();
                property = lvalue.annotationProperty().getText();
                if (annotationProperty.barrel() != null) {
                    moreLookup = annotationProperty.barrel().getText();
                }
            } else if (lvalue.projectProperty() != null) {
                property = lvalue.projectProperty().getText();
            }
            LookupValue value = new LookupValue(ctx.getText(), startsWith, endsWith, id, property, moreLookup);
            result = Collections.singletonList(value);
        }
        return result;

    }

    /**
     * Get the suffix following the lookup, which will be either a static string (an id or a
     * string), a pattern, or null.
     *
     * @param ctx: The lookup context object
     *
     * @return A StringValue or PatternValue for the suffix, or null if there is none.
     */
    private StringValue getLookupEndsWith(JungleParser.LookupContext ctx) {
        StringValue endsWith = null;
        if (ctx.endId != null) {
            if (ctx.patternMatch() != null) {
                // A "**" pattern token means RECURSIVE; any other token means NONRECURSIVE.
                endsWith = new PatternValue(ctx.getText(), ctx.endId.getText(), ctx.patternMatch().pattern().getText(),
                        ctx.patternMatch().PATTERN().getText().equals("**") ? PatternValue.PatternType.RECURSIVE : PatternValue.PatternType.NONRECURSIVE);
            } else {
                endsWith = new StringValue(ctx.endId.getText());
            }
        } else if (ctx.STRINGPATTERN() != null) {
                    String valueText = ctx.STRINGPATTERN().getText();
                    valueText = valueText.substring(1, valueText.length() - 1);
                    String pattern = valueText.substring(valueText.lastIndexOf("*") + 1);
                    endsWith = new PatternValue(valueText,
                            valueText.substring(0, valueText.indexOf("*")), pattern,
                            valueText.contains("**") ? PatternValue.PatternType.RECURSIVE : PatternValue.PatternType.NONRECURSIVE);
        } else if (ctx.endString != null) {
            endsWith = new StringValue(ctx.endString.getText().substring(1, ctx.endString.getText().length() - 1));
        }
        return endsWith;
    }

    /**
     * Converts a single value into StringValue objects. Values of whole qualifier assignments
     * are not converted.
     *
     * @param ctx: A ValueContext object; a lookup, an id or a string, optionally with a pattern
     * @return A List<StringValue> of values, directly including any patterned symbols.
     */
    private List<StringValue> getValue(JungleParser.ValueContext ctx) {
        List<StringValue> value = new ArrayList<StringValue>();
        // A whole-qualifier assignment (ALL) yields an empty list. Its right side is read from the
        // ValueContext in addValue, so a call without that context gets the "Qualifiers can only
        // be assigned" error there.
        if (mInstruction.getProperty() != Property.ALL) {
            if (ctx.lookup() != null) {
                value = visitLookup(ctx.lookup());
            } else {
                if (ctx.rvalueId() != null) {
                    if (ctx.patternMatch() != null) {
                        value = Collections.singletonList(new PatternValue(ctx.getText(), ctx.rvalueId().getText(),
                                ctx.patternMatch().pattern().getText(),
                                ctx.patternMatch().PATTERN().getText().equals("**") ?
                                        PatternValue.PatternType.RECURSIVE : PatternValue.PatternType.NONRECURSIVE));
                    } else {
                        value = Collections.singletonList(new StringValue(ctx.rvalueId().getText()));
                    }
                } else {
                    String valueText = ctx.getText().substring(1, ctx.getText().length() - 1);
                    if (ctx.STRINGPATTERN() != null) {
                        String pattern = valueText.substring(valueText.lastIndexOf("*") + 1);
                        value = Collections.singletonList(new PatternValue(valueText,
                                valueText.substring(0, valueText.indexOf("*")), pattern,
                                valueText.contains("**") ? PatternValue.PatternType.RECURSIVE : PatternValue.PatternType.NONRECURSIVE));
                    } else {
                        value = Collections.singletonList(new StringValue(valueText));
                    }
                }
            }
        }
        return value;
    }

    /**
     * Adds a value to the current instruction when no value context is available.
     *
     * @param value: The List<StringValue> object containing the value to be added to the instruction
     * @param line: The line number of the value
     * @return Boolean: True if the value is added and false if it is not added
     */
    private boolean addValue(List<StringValue> value, int line) {
        return addValue(value, null, line);
    }

    /**
     * Adds parsed values to the rvalue of the current instruction, depending on its property.
     * Paths are validated through the JungleManager; lookups are kept as they are.
     *
     * @param value: The List<StringValue> of values to add
     * @param ctx: The ValueContext object of the value, or null if not available
     * @param line: The line number of the value
     * @return Boolean: True if the value is added and false if it is not added
     */
    private boolean addValue(List<StringValue> value, JungleParser.ValueContext ctx, int line) {
        // A null rvalue here means an earlier error in this statement cleared it, so later values
        // are ignored and false is returned. ALL is exempt because a whole-qualifier instruction
        // starts with a null rvalue and gets its Qualifier only from the ALL branch below.
        if ((value != null) && (mInstruction.getRValue() != null || mInstruction.getProperty() == Property.ALL)) {
            switch(mInstruction.getProperty()) {
                case ALL:
                    if ((ctx != null) && (ctx.lookup() != null) && (ctx.lookup().lvalue().fileProperty() == null)
                            && (ctx.lookup().lvalue().annotationProperty() == null)
                            && (ctx.lookup().lvalue().projectProperty() == null)
                            && mManager.validQualifier(getLookupLvalueString(ctx.lookup().lvalue()))) {
                        // Copy the qualifier itself, or reference each property of the other qualifier
                        String id = getLookupLvalueString(ctx.lookup().lvalue());
                        if (id.equals(mInstruction.getLvalue())) {
                            // x = $(x) copies the stored qualifier but records this statement's
                            // file and line.
                            RValue lookup = mManager.lookupLvalue(id);
                            mInstruction.setValue(new Qualifier((Qualifier) lookup,new AssignmentContext(mManager.getJungleFile(), line)));
                        } else {
                        	 // Assigning another qualifier, as in x = $(y), stores a Qualifier in
                        	 // which every property is a deferred lookup. For example, sourcePath
                        	 // becomes "$(y.sourcePath)" and each barrel b becomes
                        	 // "$(y.b.annotations)". Languages and barrels are taken from the
                        	 // manager at this point, so ones added later are not covered.
                        	 Qualifier q = new Qualifier();
                             LookupValue lookup;
                        	 AssignmentContext aCtx = new AssignmentContext(mManager.getJungleFile(), line);
	                         lookup = new LookupValue("$(" + id + "." + SOURCE_PATH + ")", "", null, id, SOURCE_PATH, "");
	                         q.setSourcePath(Collections.singletonList(lookup), aCtx);
	                         lookup = new LookupValue("$(" + id + "." + EXCLUDE_ANNOTATIONS + ")", "", null, id, EXCLUDE_ANNOTATIONS, "");
	                         q.setExcludeAnnotations(Collections.singletonList(lookup), aCtx);
	                         lookup = new LookupValue("$(" + id + "." + PERSONALITY + ")", "", null, id, PERSONALITY, "");
	                         q.setPersonalityPath(new ArrayList<StringValue>(Collections.singletonList(lookup)), aCtx);
	                         lookup = new LookupValue("$(" + id + "." + RESOURCE_PATH + ")", "", null, id, RESOURCE_PATH, "");
	                         q.setResourcePath(new ArrayList<StringValue>(Collections.singletonList(lookup)), aCtx);
	                         lookup = new LookupValue("$(" + id + "." + BARREL_PATH + ")", "", null, id, BARREL_PATH, "");
	                         q.setBarrelPath(new ArrayList<StringValue>(Collections.singletonList(lookup)), aCtx);
	                         for (String lang : mManager.getSupportedLanguages()) {
	                             lookup = new LookupValue("$(" + id + "." + LANGUAGE_RESOURCE + "." + lang + ")", "", null, id, LANGUAGE_RESOURCE, lang);
	                             q.setSingleLanguageResources(lang, new ArrayList<StringValue>(Collections.singletonList(lookup)), aCtx);
	                         }
	                         HashSet<String> barrels = mManager.getBarrels();
	                         for (String barrel : barrels) {
	                             lookup = new LookupValue("$(" + id + "." + barrel + "." + BARREL_ANNOTATIONS + ")", "", null, id, BARREL_ANNOTATIONS, barrel);
	                             q.setSingleBarrelAnnotations(barrel, Collections.singletonList(lookup), aCtx);
	                         }
	                         mInstruction.setValue(q);
                        }
                    } else {
                        error("Qualifiers can only be assigned to other qualifiers. Qualifier properties"
                                + " must be set separately.", line);
                        return false;
                    }
                    break;
                case SOURCE:
                case PERSONALITY:
                case RESOURCE:
                case LANGUAGE_RESOURCE:
                case BARREL:
                    List<StringValue> validPaths = value;
                    // Lookups are kept unvalidated. Plain and pattern values are checked one at a
                    // time through getValidPaths. Group members are validated individually, and a
                    // group left empty is dropped.
                    try {
                        validPaths = new ArrayList<StringValue>();
                        for (StringValue s : value) {
                            if (s instanceof LookupValue) {
                                validPaths.add(s);
                            } else if (s instanceof GroupValue) {
                                ArrayList<StringValue> groupValues = new ArrayList<StringValue>();
                                for (StringValue gs : ((GroupValue) s).getGroupValues()) {
                                    if (gs instanceof LookupValue) {
                                        groupValues.add(gs);
                                    } else {
                                        groupValues.addAll(mManager.getValidPaths(mInstruction.getLvalue(), mInstruction.getProperty(),
                                                Collections.singletonList(gs),
                                                new AssignmentContext(mManager.getJungleFile(), line)));
                                    }
                                }
                                if (!groupValues.isEmpty()) {
                                    validPaths.add(new GroupValue(groupValues));
                                }
                            } else {
                                validPaths.addAll(mManager.getValidPaths(mInstruction.getLvalue(),
                                        mInstruction.getProperty(), Collections.singletonList(s),
                                        new AssignmentContext(mManager.getJungleFile(), line)));
                            }
                        }
                    } catch (IOException e) {
                        // Going through error() clears the rvalue, so an I/O failure during
                        // validation discards the whole statement.
                        error("IOException: " + e.getMessage(), line);
                        return false;
                    }
                    if (mInstruction.getProperty() == JungleProcessor.Property.SOURCE) {
                        ((Qualifier) mInstruction.getRValue()).addSourcePath(validPaths);
                    } else if (mInstruction.getProperty() == JungleProcessor.Property.PERSONALITY) {
	                    for (StringValue s : validPaths) {
	                        ((Qualifier) mInstruction.getRValue()).addPersonalityPath(s);
	                    }
                    } else if (mInstruction.getProperty() == JungleProcessor.Property.RESOURCE) {
	                    for (StringValue s : validPaths) {
	                        ((Qualifier) mInstruction.getRValue()).addResourcePath(s);
	                    }
                    } else if (mInstruction.getProperty() == JungleProcessor.Property.LANGUAGE_RESOURCE) {
                        // A lang statement without a language name resets every supported language
                        // of this qualifier. Each one becomes a lookup of the same language on the
                        // qualifier named by a "lang" lookup. Values that are not such lookups are
                        // ignored in this branch.
                        if (mInstruction.getLanguageResource() != null) {
                            for (StringValue s : validPaths) {
                                ((Qualifier) mInstruction.getRValue()).addSingleLanguageResource(mInstruction.getLanguageResource(), s);
                            }
                        } else {
                            // No language given: every supported language references the
                            // language resources of the looked up qualifier
                            for (StringValue s : validPaths) {
                                if (s instanceof LookupValue) {
                                    LookupValue languageLs = (LookupValue) s;
                                    if (languageLs.getProperty().equals(LANGUAGE_RESOURCE)) {
                                    	String id = languageLs.getLvalue();
                                        Qualifier q = (Qualifier) mInstruction.getRValue();
                                        LookupValue lookup;
                                        AssignmentContext aCtx = new AssignmentContext(mManager.getJungleFile(), line);
                                        for (String lang : mManager.getSupportedLanguages()) {
                                            lookup = new LookupValue("$(" + id + "." + LANGUAGE_RESOURCE + "." + lang + ")", "", null, id, LANGUAGE_RESOURCE, lang);
                                            q.setSingleLanguageResources(lang, new ArrayList<StringValue>(Collections.singletonList(lookup)), aCtx);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        ((Qualifier) mInstruction.getRValue()).addBarrelPath(validPaths);
                    }
                    break;
                // Annotation names are not path-checked and are added as given.
                case EXCLUDE_ANNOTATIONS:
                    ((Qualifier) mInstruction.getRValue()).addExcludeAnnotations(value);
                    break;
                case BARREL_ANNOTATIONS:
                    // Barrel is always set for BARREL_ANNOTATIONS by visitQualifierInstruction, so
                    // this guards only a null barrel.
                    if (mInstruction.getBarrel() != null) {
                        ((Qualifier) mInstruction.getRValue()).addSingleBarrelAnnotations(mInstruction.getBarrel(), value);
                    }
                    break;
                case NONE:
                    // A plain variable receives the values together with this line's assignment
                    // context.
                    mInstruction.getRValue().setRValue(value, new AssignmentContext(mManager.getJungleFile(), line));
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * A simple method to determine the lvalue string used in a lookup.
     * @param ctx: The LvalueContext object in this lookup object.
     * @return The lvalue string, or null if the lvalue has no id.
     */
    private String getLookupLvalueString(JungleParser.LvalueContext ctx) {
        // A device id is checked before "project", and null is returned if the lvalue has none of
        // the three forms.
        String id = null;
        if (ctx.lvalueId() != null) {
            id = ctx.lvalueId().getText();
        } else if (ctx.deviceId() != null) {
            id = ctx.deviceId().getText();
        } else if (ctx.PROJECT() != null) {
            id = ctx.PROJECT().getText();
        }
        return id;
    }
}
