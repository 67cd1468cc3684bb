package com.garmin.monkeybrains.compiler2;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.codegen.FunctionCodeGenerator;
import com.garmin.monkeybrains.compiler2.codegen.InitCodeGenerator;
import com.garmin.monkeybrains.compiler2.codegen.ModuleCodeGenerator;
import com.garmin.monkeybrains.compiler2.codegen.assertprocessing.AssertProcessor;
import com.garmin.monkeybrains.compiler2.codegen.containerprocessing.ContainerProcessor;
import com.garmin.monkeybrains.compiler2.codegen.resourceidprocessing.ResourceIdProcessor;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/*
 * Generates IR code for a Monkey C program
 */
public class CodeGenerator {
    /**
     * Label for returning functions
     */
    static public final String LABEL_RETURN_FUNCTION = "<returnFunction>";
    /**
     * Emitted only when the context asks for an init return function. Its body is a bare RETURN,
     * while LABEL_RETURN_FUNCTION gets "ARGC 1" before its RETURN in that case.
     */
    static public final String LABEL_INIT_RETURN_FUNCTION = "<initReturnFunction>";

    /**
     * Context used for code generation
     */
    private final CodeGeneratorContext mContext;
    /**
     * Namespace ids of all code to generate
     */
    private final Map<Scope, List<NamespaceId>> mCodeNamespaceIds;

    /**
     * Namespace ids of extended code to generate
     */
    private final Map<Scope, List<NamespaceId>> mExtendedCodeNamespaceIds;

    /**
     * StringWriter container for the assembly code
     */
    private final StringWriter mOutput;

    /**
     * PrintWriter to write textual assembly code to
     */
    private final PrintWriter mWriter;

    /**
     * True if device supports background processing, false if not
     */
    private boolean mIsBackgroundAvailable;

    /**
     * True if device supports glance processing, false if not
     */
    private boolean mIsGlanceAvailable;

    /**
     * True if any background modules are being built
     */
    private boolean mBackground;

    /**
     * True if any glance modules are being built
     */
    private boolean mGlance;

    /**
     * True if we should skip emmitting the $.Rez.Styles module.
     */
    private boolean mSkipRezStyles;

    /**
     * Build a static module containing all modules used by the program.
     */
    private class StaticBuilder implements Walker {
        /**
         * A module with id STATICS whose members are labelled by each module's namespace label. It
         * is generated into the data section before any other module.
         */
        private Moduledef mStatics;

        public StaticBuilder() {
            mStatics = new Moduledef();
            mStatics.setId(NamespaceId.STATICS);
        }

        /**
         * Create static modules that wrap actual Monkey C modules
         * id the namespace ID visiting
         */
        public void visit(NamespaceId id) {
            Type type = mContext.getNamespace().find(id);
            if (type instanceof Moduledef) {
                Moduledef module = (Moduledef) type;
                NamespaceId moduleId = module.getId();
                // prevent building background REZ modules when background isn't available
                RezModuleHandler rezHandler = mContext.getRezHandler();
                if (rezHandler.isBackgroundRezModule(moduleId) && !mIsBackgroundAvailable) {
                    return;
                }
                // prevent building glance REZ modules when glance isn't available
                if (rezHandler.isGlanceRezModule(moduleId) && !mIsGlanceAvailable) {
                    return;
                }
                // prevent building $.Rez.Styles
                if ( rezHandler.isRezStylesModule(moduleId) && mSkipRezStyles) {
                    return;
                }

                Properties props = module.getProperties();
                String file = props.getProperty("@file", "");
                // A missing "@line" becomes -1. A non-numeric value throws NumberFormatException.
                int line = Integer.parseInt(props.getProperty("@line", "-1"));
                // For a class, only its statics module is added, and only when it has one. The
                // class itself is not a member of the statics module.
                if (module instanceof Classdef) {
                    Classdef classdef = (Classdef) module;
                    if (classdef.hasStatics()) {
                        final String label = classdef.getStatics().getId().getLabel(mContext.isApiBuild());
                        mStatics.addMember(label, classdef.getStatics(), new FileInfo(file, line));
                    }
                } else {
                    String label = id.getLabel(mContext.isApiBuild());
                    mStatics.addMember(label, module, new FileInfo(file, line));
                }
            }
        }

        /**
         * Get the static module that contains the list of other statics
         * return The static module
         */
        public Moduledef getStatics() {
            return mStatics;
        }
    }

    /**
     * Sorts each visited namespace id into one of three scopes, and into either the regular or the
     * extended-code list. The background and glance flags are set before the Rez filtering
     * returns, so a skipped module can still turn on an end marker.
     */
    private class ScopeWalker implements Walker {
        ScopeWalker() {}
        public void visit(NamespaceId id) {
            Properties props = mContext.getNamespace().find(id).getProperties();
            boolean hasBackground = props.containsKey("background");
            boolean hasGlance = props.containsKey("glance");
            boolean hasExtendedCode = props.containsKey("extendedCode");
            // The flags are OR-accumulated across the whole walk. They can only switch from false
            // to true.
            mBackground |= hasBackground && mIsBackgroundAvailable;
            mGlance |= hasGlance && mIsGlanceAvailable;
            Type type = mContext.getNamespace().find(id);
            if ((type instanceof Moduledef) || (type instanceof Functiondef)) {
                NamespaceId typeId = type.getId();
                RezModuleHandler rezHandler = mContext.getRezHandler();
                // prevent background REZ modules from being emitted when background isn't available
                if (rezHandler.isBackgroundRezModule(typeId) && !mIsBackgroundAvailable) {
                    return;
                }
                // prevent glance REZ modules from being emitted when glance isn't available
                if (rezHandler.isGlanceRezModule(typeId) && !mIsGlanceAvailable) {
                    return;
                }
                // don't emit $.Rez.Styles
                if (rezHandler.isRezStylesModule(typeId) && mSkipRezStyles) {
                    return;
                }
            }

            // Make sure that the global namespace IDs are always first
            if (id.equals(NamespaceId.GLOBALS) || id.equals(NamespaceId.TOYBOX)) {
                // Make sure these go first
                mCodeNamespaceIds.get(Scope.SCOPE_BACKGROUND).add(0, id);
            } else if (hasExtendedCode && mContext.supportsCodePaging()) {
                if (hasBackground && mIsBackgroundAvailable) {
                    mExtendedCodeNamespaceIds.get(Scope.SCOPE_BACKGROUND).add(id);
                } else if (hasGlance && mIsGlanceAvailable) {
                    mExtendedCodeNamespaceIds.get(Scope.SCOPE_GLANCE).add(id);
                } else {
                    mExtendedCodeNamespaceIds.get(Scope.SCOPE_APPLICATION).add(id);
                }
            } else if (hasBackground && mIsBackgroundAvailable) {
                mCodeNamespaceIds.get(Scope.SCOPE_BACKGROUND).add(id);
            } else if (hasGlance && mIsGlanceAvailable) {
                mCodeNamespaceIds.get(Scope.SCOPE_GLANCE).add(id);
            } else {
                mCodeNamespaceIds.get(Scope.SCOPE_APPLICATION).add(id);
            }
        }
    }

    private interface Walker {
        void visit(NamespaceId id);
    }

    /**
     * Declaration order matters: generateCode iterates values() in this order. Background data and
     * code therefore precede glance, which precede application, with the end markers in between.
     */
    private enum Scope {
        SCOPE_BACKGROUND,
        SCOPE_GLANCE,
        SCOPE_APPLICATION
    }

    /**
     * Constructs a CodeGenerator with a context to generate code for
     * param context  context used for code generation
     */
    public CodeGenerator(CodeGeneratorContext context) {
        mContext = context;
        // Every scope starts with an empty list, so get(scope) never returns null.
        mCodeNamespaceIds = new HashMap<Scope, List<NamespaceId>>();
        for (Scope scope : Scope.values()) {
            mCodeNamespaceIds.put(scope, new ArrayList<NamespaceId>());
        }
        mExtendedCodeNamespaceIds = new HashMap<Scope, List<NamespaceId>>();
        for (Scope scope : Scope.values()) {
            mExtendedCodeNamespaceIds.put(scope, new ArrayList<NamespaceId>());
        }
        mOutput = new StringWriter();
        mWriter = new PrintWriter(mOutput);
        mIsBackgroundAvailable = mContext.isBackgroundAvailable();
        mIsGlanceAvailable = mContext.isGlanceAvailable();
        mBackground = false;
        mGlance = false;
        mSkipRezStyles = false;
    }

    /**
     * Process the namespace into assembly code
     * return the assembly code as a string
     */
    public String generateCode() {
        ModuleCodeGenerator moduleGenerator = new ModuleCodeGenerator(this, mContext);
        FunctionCodeGenerator functionGenerator = new FunctionCodeGenerator(mContext);
        InitCodeGenerator initGenerator = new InitCodeGenerator(mContext);
        StringWriter dataSection = new StringWriter();
        StringWriter codeSection = new StringWriter();
        StringWriter extendedCodeSection = new StringWriter();

        CompilerContext compilerContext = mContext.getCompilerContext();
        boolean isApiBuild = mContext.isApiBuild();

        // Only process asserts for release builds
        if (compilerContext.releaseBuild() && !isApiBuild) {
            processAsserts();
        }

        // Process V2 containers if needed
        if (mContext.supportsV2Opcodes()) {
            // This rewrites the IR, so it must run before the namespace walks.
            processContainers();
        }

        // Process Resource Ids if this device doesn't support it
        Device device = compilerContext.getDevice();
        String partNumber = compilerContext.getPartNumber();

        if (device != null) {
			// Resource ids are rewritten only when the device is known and its Connect IQ version
			// for this part number lacks resource id support. A null device skips this.
			if (!device.getConnectIQVersion(partNumber).hasResourceIdSupport()) {
				processResourceIds();
			}
        }
        // This must be set before either walk, because both walkers consult mSkipRezStyles.
        mSkipRezStyles = checkSkipRezStyles();

        // Determine the modules to build
        walkNamespace(new ScopeWalker());

        // Make these into static modules so they get put into static memory
        StaticBuilder statics = new StaticBuilder();
        walkNamespace(statics);

        // The empty module named after TOYBOX's last component is added to globals only after both
        // walks, so neither walker visits it.
        if (!isApiBuild) {
            Moduledef globals = (Moduledef) mContext.getNamespace().find(NamespaceId.GLOBALS);
            globals.addMember(NamespaceId.TOYBOX.getLastModule(), new Moduledef(), new FileInfo("", -1));
            mContext.getDebugInfo().addVisibleSymbol("<init>");
            mContext.getDebugInfo().addVisibleSymbol("statics");
            mContext.getDebugInfo().addVisibleNamespaceId(NamespaceId.STATICS);
        }

        // Generate data for the statics module first
        String staticData = moduleGenerator.process(statics.getStatics());
        dataSection.append(staticData);

        boolean initReturnFunction = mContext.initReturnFunction();

        // Both return functions are logged with size 0.
        compilerContext.logFunctionSize(LABEL_RETURN_FUNCTION, 0);

        // Generate the return function
        codeSection.append(String.format("%s:\n", LABEL_RETURN_FUNCTION));
        if (initReturnFunction) {
            codeSection.append(String.format("    %s 1\n", AssemblerOpcode.ARGC.getOpcodeId()));
        }
        codeSection.append(String.format("    %s\n", AssemblerOpcode.RETURN.getOpcodeId()));
        codeSection.append(String.format("%s%s:\n", LABEL_RETURN_FUNCTION, "_func_end"));

        if (initReturnFunction) {
            compilerContext.logFunctionSize(LABEL_INIT_RETURN_FUNCTION, 0);

            codeSection.append(String.format("%s:\n", LABEL_INIT_RETURN_FUNCTION));
            codeSection.append(String.format("    %s\n", AssemblerOpcode.RETURN.getOpcodeId()));
            codeSection.append(String.format("%s%s:\n", LABEL_INIT_RETURN_FUNCTION, "_func_end"));
        }

        for (Scope curScope : Scope.values()) {
            for (NamespaceId id : mCodeNamespaceIds.get(curScope)) {
                Type type = mContext.getNamespace().find(id);
                if (type instanceof Moduledef) {
                    Moduledef module = (Moduledef) type;
                    String classdef = moduleGenerator.process(module);
                    dataSection.append(classdef);
                    String bytecode = initGenerator.process(module);
                    codeSection.append(bytecode);
                } else if (type instanceof Functiondef) {
                    Type parent = mContext.getNamespace().find(id.getParent());
                    // A function whose parent is not a Moduledef produces no code.
                    if (parent instanceof Moduledef) {
                        Functiondef f = (Functiondef) type;
                        String bytecode = functionGenerator.process(f, (Moduledef)parent);
                        codeSection.append(bytecode);
                    }
                }
            }

            // Extended-code modules still put their data into dataSection. Only their bytecode
            // goes to the extended section.
            for (NamespaceId id : mExtendedCodeNamespaceIds.get(curScope)) {
                Type type = mContext.getNamespace().find(id);
                if (type instanceof Moduledef) {
                    Moduledef module = (Moduledef) type;
                    String classdef = moduleGenerator.process(module);
                    dataSection.append(classdef);
                    String bytecode = initGenerator.process(module);
                    extendedCodeSection.append(bytecode);
                } else if (type instanceof Functiondef) {
                    Type parent = mContext.getNamespace().find(id.getParent());
                    if (parent instanceof Moduledef) {
                        Functiondef f = (Functiondef) type;
                        String bytecode = functionGenerator.process(f, (Moduledef)parent);
                        extendedCodeSection.append(bytecode);
                    }
                }
            }

            // Add strings from the string table
            dataSection.append(mContext.getStringTable().writeStringdefs());

            // Add containers from the containter table
            dataSection.append(mContext.getContainerTable().writeContainerdefs());

            // Add end background code block
            if (curScope == Scope.SCOPE_BACKGROUND && mBackground) {
                dataSection.append("<endBackgroundData>:\n");
                codeSection.append("<endBackgroundCode>:\n");
            } else if (curScope == Scope.SCOPE_GLANCE && mGlance) {
                // Add end glance code block
                dataSection.append("<endGlanceData>:\n");
                codeSection.append("<endGlanceCode>:\n");
            }
        }

        // When Styles is skipped, each recorded reference produces its own error, but only if the
        // Styles symbol is not visible in the debug info.
        if (mSkipRezStyles) {
            // Check that the $.Rez.Styles symbol hasn't been referenced.
			String stylesSymbol = NamespaceId.REZ_STYLES.getLastModule();
            Set<FileInfo> references = mContext.getStylesReferences();
            if (! references.isEmpty() && ! mContext.getDebugInfo().getVisibleSymbols().contains(stylesSymbol)) {
                // The symbol is referenced but isn't visible, so report an error for each reference.
                for (FileInfo info : references) {
					String error = String.format("Undefined symbol '%s' detected. The '%s' module may have been removed during optimization.", stylesSymbol, NamespaceId.REZ_STYLES.toString());
                    mContext.getCompilerContext().addError(info, error);
                }
            }
        }

        return getOutput(dataSection, codeSection, extendedCodeSection);
    }

    /**
     * Compile Test module asserts
     */
    public void processAsserts() {
        CompilerContext compilerContext = mContext.getCompilerContext();
        int numExistingErrors = compilerContext.getErrors().size();

        // First process all assert calls
        AssertProcessor assertProcessor = new AssertProcessor(mContext);
        assertProcessor.process();

        List<?> errors = compilerContext.getErrors();
        // The step fails only when errors were added during processing. Errors that already
        // existed do not trigger this.
        if (!errors.isEmpty() && errors.size() != numExistingErrors) {
            throw new CompilerException("Could not process Toybox.Test.assert* calls.");
        }

        // Re-run validator
        Validator validator = new Validator(compilerContext, mContext.getNamespace());
        validator.runValidator();
        // Validator errors are logged as internal errors before throwing. After this step the IR
        // no longer matches the user's source.
        if (validator.hasErrors()) {
            for (com.garmin.monkeybrains.compiler2.errors.Error e : validator.getErrors()) {
                compilerContext.logInternalError(new CompilerException(e.toString()));
            }

            throw new CompilerException("Could not validate Monkey C IR after assert processing.");
        }
    }

    public void processContainers() {
        CompilerContext compilerContext = mContext.getCompilerContext();
        int numExistingErrors = compilerContext.getErrors().size();

        // First process all containers
        ContainerProcessor containerProcessor = new ContainerProcessor(mContext);
        containerProcessor.process();

        List<?> errors = compilerContext.getErrors();
        if (!errors.isEmpty() && errors.size() != numExistingErrors) {
            throw new CompilerException("Could not process Monkey C containers.");
        }

        // Re-run the optimizer after container processing
        Optimizer.OptimizationConfiguration optConfig = mContext.getOptimizationConfig();
        // optConfig only decides whether this pass runs. The optimizer is given a newly
        // constructed OptimizationConfiguration.
        if ( optConfig != null ) {
            OptimizerContext ctx = new OptimizerContext(compilerContext, mContext.getNamespace(), new Optimizer.OptimizationConfiguration(), false, true, mContext.getBarrelNamespaces(), mContext.getRezHandler());
            Optimizer optimizer = new Optimizer(ctx);
            optimizer.runOptimizer();
        }

        // Re-run validator
        Validator validator = new Validator(compilerContext, mContext.getNamespace());
        validator.runValidator();
        if (validator.hasErrors()) {
            for (com.garmin.monkeybrains.compiler2.errors.Error e : validator.getErrors()) {
                compilerContext.logInternalError(new CompilerException(e.toString()));
            }

            throw new CompilerException("Could not validate Monkey C IR after container processing.");
        }
    }

    public void processResourceIds() {
        CompilerContext compilerContext = mContext.getCompilerContext();
        int numExistingErrors = compilerContext.getErrors().size();

        ResourceIdProcessor resourceIdProcessor = new ResourceIdProcessor(mContext);
        resourceIdProcessor.process();

        List<?> errors = compilerContext.getErrors();
        if (!errors.isEmpty() && errors.size() != numExistingErrors) {
            throw new CompilerException("Could not process Monkey C resource ids.");
        }

        // Re-run validator
        Validator validator = new Validator(compilerContext, mContext.getNamespace());
        validator.runValidator();
        if (validator.hasErrors()) {
            for (com.garmin.monkeybrains.compiler2.errors.Error e : validator.getErrors()) {
                compilerContext.logInternalError(new CompilerException(e.toString()));
            }

            throw new CompilerException("Could not validate Monkey C IR after resource id processing.");
        }
    }

    public Map<Label, CodeGeneratorContext.ExceptionContext> getExceptionInfo() {
        return mContext.getExceptionInfo();
    }

    /**
     * Return whether the $.Rez.Styles module is skipped or not.
     */
    public boolean skipRezStyles() {
        return mSkipRezStyles;
    }

    /**
     * Walk the namespace tree calling the visitor on each entry in the tree
     * param walker the processor used in the namespace walker
     */
    private void walkNamespace(Walker walker) {
        List<NamespaceId> list = new ArrayList<NamespaceId>();
        // API builds start from TOYBOX, other builds from GLOBALS.
        if (mContext.isApiBuild()) {
            list.add(NamespaceId.TOYBOX);
        } else {
            list.add(NamespaceId.GLOBALS);
        }

        // Breadth-first, FIFO via remove(0). Each id is visited before its children are queued.
        // There is no visited set, so each member is queued once per parent that lists it.
        while (!list.isEmpty()) {
            NamespaceId id = list.remove(0);
            walker.visit(id);
            addNamespaceId(list, id);
        }
    }

    /**
     * Add sub-entries of a parent namespace ID to the list
     * param list output list
     * param id parent ID
     */
    private void addNamespaceId(List<NamespaceId> list, NamespaceId id) {
        Type t = mContext.getNamespace().find(id);
        // Ids that are not modules contribute no children.
        if (t instanceof Moduledef) {
            Moduledef m = (Moduledef) t;
            for (String name : m.getMemberNames()) {
                Valuedef v = m.getMember(name);
                if (v instanceof Moduledef) {
                    // In non-API builds, Toybox submodules are not walked. Functions are always
                    // queued, and other member kinds are ignored.
                    if (mContext.isApiBuild() || !((Moduledef) v).getId().startsWith(NamespaceId.TOYBOX)) {
                        list.add(((Moduledef) v).getId());
                    }
                } else if (v instanceof Functiondef) {
                    list.add(((Functiondef) v).getId());
                }
            }
        }
    }

    /**
     * Output a line of assembly code
     * param s  a line of assembly code
     */
    private void emit(String s) {
        mWriter.println(s);
    }

    /**
     * Writes namespace section IR code to string
     * param dataSection string writer containing data strings
     * param codeSection string writer containing code strings
     * param extendedCodeSection string writer containing extended code strings
     * return answer IR string
     */
    private String getOutput(StringWriter dataSection, StringWriter codeSection, StringWriter extendedCodeSection) {
        // Write the data section
        emit("DATA");
        mWriter.print(dataSection.toString());
        emit("END");

        // Write the code section
        emit("");
        emit("CODE");
        mWriter.print(codeSection.toString());
        emit("END");

        // Write the extended code section if it has anything in it
        String extendedCode = extendedCodeSection.toString();
        if (!extendedCode.isEmpty()) {
            emit("");
            emit("EXTENDEDCODE");
            mWriter.print(extendedCode);
            emit("END");
        }

        // Write the debug section if it has anything in it
        String debugStringdefs = mContext.getStringTable().writeDebugStringdefs();
        if (!debugStringdefs.isEmpty()) {
            emit("");
            emit("DEBUG");
            mWriter.print(debugStringdefs);
            emit("END");
        }

        // Flush the writer and return the output
        mWriter.flush();
        // mOutput is never cleared, so a second call appends to the earlier output.
        return mOutput.toString();
    }

    /**
     * Determine if the $.Rez.Styles module will be skipped or not.
     * @return true if the $.Rez.Styles module should be skipped, false otherwise.
     */
    private boolean checkSkipRezStyles() {
        Optimizer.OptimizationConfiguration optConfig = mContext.getOptimizationConfig();
        boolean skip = true;

        // Both lexical-only-constants and constant-folding must be enabled
        boolean optApplied = optConfig != null &&
                optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS) &&
                optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_CONSTANT_FOLDING);

        // skip stays true unless some Styles module, or one of its direct children, has non-empty
        // init code. If there are no Styles ids at all, the result is true.
        for (NamespaceId rezId : mContext.getRezHandler().getRezStylesIds()) {
            Type type = mContext.getNamespace().find(rezId);
            if (type != null && type instanceof Moduledef) {
                Moduledef module = (Moduledef)type;
                if (! module.isInitEmpty()) {
                    skip = false;

                    if (optApplied) {
                        // Initializers are passed to logFunctiondef only when both optimizations
                        // are on.
                        for (Functiondef initializer : module.getInitializers()) {
                            mContext.getCompilerContext().logFunctiondef(initializer, false);
                        }
                    }
                }

                for (Moduledef child : module.getChildren()) {
                    if (! child.isInitEmpty()) {
                        skip = false;

                        if (optApplied) {
                            for (Functiondef initializer : child.getInitializers()) {
                                mContext.getCompilerContext().logFunctiondef(initializer, false);
                            }
                        }
                    }
                }

                // This is checked per Styles id, after that module's initializers have been
                // logged. With both optimizations on, any remaining init code aborts the build
                // instead of returning false.
                if (optApplied && ! skip) {
                    // The optimizations were enabled but the $.Rez.Styles module
                    // still has initialization code, so it can't be removed.
                    throw new CompilerException(
                        "The '" + NamespaceId.REZ_STYLES + "' module can't be removed " +
                        "even though both 'constant-folding' and 'lexical-only-constants' " +
                        "optimizations are enabled.");
                }
            }
        }

        return skip;
    }
}
