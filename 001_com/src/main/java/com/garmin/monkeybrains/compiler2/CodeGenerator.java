/*
 * Turns the compiler's namespace tree into assembler text with DATA, CODE and optional
 * EXTENDEDCODE and DEBUG sections. generateCode first runs IR rewriting passes that depend on the
 * build and device, then walks the namespace twice in breadth-first order. The first walk sorts
 * each module and function id into a background, glance or application list, split into normal and
 * extended code. The second walk gathers modules, or a class's statics, into a synthetic statics
 * module. It then emits that module, two return stubs and each scope's definitions and code in
 * enum order.
 */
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

/**
 * Holds per-run state: the scope lists, the background, glance and rez-styles flags, and one
 * output buffer. generateCode fills these in place.
 */
public class CodeGenerator {

    /**
     * Builds the synthetic module registered under NamespaceId.STATICS from every reachable module
     * that is not filtered out.
     */
    private class StaticBuilder implements Walker {
        private Moduledef mStatics;

        public StaticBuilder() {
            mStatics = new Moduledef();
            mStatics.setId(NamespaceId.STATICS);
        }

        /**
         * Function ids are ignored here because only a Moduledef passes the type check. Rez
         * modules are skipped under the same three conditions ScopeWalker uses, so the statics
         * module and the scope lists agree.
         */
        public void visit(NamespaceId id) {
            Type type = mContext.getNamespace().find(id);
            if (type instanceof Moduledef) {
                Moduledef module = (Moduledef)type;
                NamespaceId moduleId = module.getId();
                RezModuleHandler rezHandler = mContext.getRezHandler();

                if (rezHandler.isBackgroundRezModule(moduleId) && !mContext.isBackgroundAvailable()) {
                    return;
                }

                if (rezHandler.isGlanceRezModule(moduleId) && !mContext.isGlanceAvailable()) {
                    return;
                }

                // mSkipRezStyles must already be set by checkSkipRezStyles before this walker
                // runs.
                if ((rezHandler.isRezStylesModule(moduleId)) && mSkipRezStyles) {
                    return;
                }

                // Source position comes from the module's "@file" and "@line" properties,
                // defaulting to an empty file and line -1. A non-numeric "@line" makes parseInt
                // throw NumberFormatException.
                Properties props = module.getProperties();
                String file = props.getProperty("@file", "");
                int line = Integer.parseInt(props.getProperty("@line", "-1"));

                // For a class, only its statics module is added, keyed by that statics module's
                // own label. A class without statics contributes nothing.
                if (module instanceof Classdef) {
                    Classdef classdef = (Classdef)module;
                    if (classdef.hasStatics()) {
                        String label = classdef.getStatics().getId().getLabel(mContext.isApiBuild());
                        mStatics.addMember(label, classdef.getStatics(), new FileInfo(file, line));
                    }
                } else {
                    // A plain module is added whole, keyed by the label of the id being visited.
                    String label = id.getLabel(mContext.isApiBuild());
                    mStatics.addMember(label, module, new FileInfo(file, line));
                }
            }
        }

        public Moduledef getStatics() {return mStatics;}
    }

    /**
     * Sorts each visited id into one of the per-scope lists and records whether any namespace is
     * marked background or glance.
     */
    private class ScopeWalker implements Walker {
        public ScopeWalker() {}

        public void visit(NamespaceId id) {
            Properties props = mContext.getNamespace().find(id).getProperties();
            boolean hasBackground = props.containsKey("background");
            boolean hasGlance = props.containsKey("glance");
            boolean hasExtendedCode = props.containsKey("extendedCode");

            // The flags are OR-accumulated before the rez-module filter below. A rez module that
            // is skipped can still turn them on, and the end markers in generateCode then follow.
            mBackground = mBackground || hasBackground;
            mGlance = mGlance || hasGlance;

            // Only modules are filtered; a function id always reaches the scope sorting below.
            Type type = mContext.getNamespace().find(id);
            if (type instanceof Moduledef) {
                Moduledef module = (Moduledef)type;
                NamespaceId moduleId = module.getId();
                RezModuleHandler rezHandler = mContext.getRezHandler();

                if (rezHandler.isBackgroundRezModule(moduleId) && !mContext.isBackgroundAvailable()) {
                    return;
                }

                if (rezHandler.isGlanceRezModule(moduleId) && !mContext.isGlanceAvailable()) {
                    return;
                }

                if ((rezHandler.isRezStylesModule(moduleId)) && mSkipRezStyles) {
                    return;
                }

            }

            // Tests run in priority order: GLOBALS and TOYBOX first, then extended code, then
            // background before glance. A namespace marked both background and glance lands in the
            // background list.
            if (id.equals(NamespaceId.GLOBALS) || id.equals(NamespaceId.TOYBOX)) {
                //
                // Put the initialization as early as possible in the code statements
                //
                mCodeNamespaceIds.get(Scope.SCOPE_BACKGROUND).add(0, id);
            } else if (hasExtendedCode && mContext.supportsCodePaging()) {
                // Extended code is used only when the namespace has the "extendedCode" property
                // and the device supports code paging. Otherwise the id falls through to the
                // normal lists below.
                if (hasBackground) {
                    mExtendedCodeNamespaceIds.get(Scope.SCOPE_BACKGROUND).add(id);
                } else if (hasGlance) {
                    mExtendedCodeNamespaceIds.get(Scope.SCOPE_GLANCE).add(id);
                } else {
                    mExtendedCodeNamespaceIds.get(Scope.SCOPE_APPLICATION).add(id);
                }
            } else if (hasBackground) {
                mCodeNamespaceIds.get(Scope.SCOPE_BACKGROUND).add(id);
            } else if (hasGlance) {
                mCodeNamespaceIds.get(Scope.SCOPE_GLANCE).add(id);
            } else {
                mCodeNamespaceIds.get(Scope.SCOPE_APPLICATION).add(id);
            }
        }
    }

    /**
     * Label of a shared stub function that only returns. It is emitted once at the start of the
     * code section.
     */
    public static final String LABEL_RETURN_FUNCTION = "<returnFunction>";
    public static final String LABEL_INIT_RETURN_FUNCTION = "<initReturnFunction>";
    private final CodeGeneratorContext mContext;
    /**
     * Ids whose code goes into the CODE section, keyed by scope. Each scope is pre-filled with an
     * empty list in the constructor, so get never returns null.
     */
    private final Map<Scope, List<NamespaceId>> mCodeNamespaceIds;
    /**
     * Ids whose init and function code goes into the EXTENDEDCODE section. Their class definitions
     * still go into DATA.
     */
    private final Map<Scope, List<NamespaceId>> mExtendedCodeNamespaceIds;
    private final StringWriter mOutput;
    private final PrintWriter mWriter;
    private boolean mBackground; // There couldd be both GLANCE and BACKGROUND
    private boolean mGlance;
    /**
     * True when no rez-styles module has any initializer code. Both walkers then leave those
     * modules out.
     */
    private boolean mSkipRezStyles;

    /**
     * Declaration order drives emission order in generateCode: all background code first, then
     * glance, then application.
     */
    private enum Scope {
        SCOPE_BACKGROUND,
        SCOPE_GLANCE,
        SCOPE_APPLICATION
    }

    public CodeGenerator(CodeGeneratorContext context) {
        mContext = context;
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
        mBackground = false;
        mGlance = false;
        mSkipRezStyles = false;
    }

    /**
     * Runs the whole pipeline and returns the assembled text. The IR passes run first because they
     * rewrite the namespace that the walkers then read. checkSkipRezStyles must run before both
     * walks, and ScopeWalker must run before emission because it fills the scope lists and flags.
     */
    public String generateCode() {
        ModuleCodeGenerator moduleGenerator = new ModuleCodeGenerator(this, mContext);
        FunctionCodeGenerator functionGenerator = new FunctionCodeGenerator(mContext);
        InitCodeGenerator initGenerator = new InitCodeGenerator(mContext);
        StringWriter dataSection = new StringWriter();
        StringWriter codeSection = new StringWriter();
        StringWriter extendedCodeSection = new StringWriter();

        // Do IR passes required for opcodes
        CompilerContext compilerContext = mContext.getCompilerContext();
        boolean isApiBuild = mContext.isApiBuild();
        // Assert processing runs only for release builds that are not API builds.
        if (compilerContext.releaseBuild() && !isApiBuild) {
            processAsserts();
        }
        if (mContext.supportsV2Opcodes()) {
            processContainers();
        }
        // Devices without resource id support need their resource ids processed
        Device device = compilerContext.getDevice();
        String partNumber = compilerContext.getPartNumber();
        // When the device is unknown (null), resource id processing is not run.
        if (device != null && !device.getConnectIQVersion(partNumber).hasResourceIdSupport()) {
            processResourceIds();
        }

        // Sort the namespace ids into scopes, then collect the modules (or their statics)
        // into the $statics module.
        mSkipRezStyles = this.checkSkipRezStyles();
        walkNamespace(new ScopeWalker());
        StaticBuilder statics = new StaticBuilder();
        walkNamespace(statics);

        if (!isApiBuild) {
            // Make sure $toybox is allocated a slot in the globals, using an empty placeholder
            // module, and make the init and statics symbols visible to the debugger.
            Moduledef globals = (Moduledef)mContext.getNamespace().find(NamespaceId.GLOBALS);
            // Added after both walks, so the placeholder is never queued as its own namespace id.
            // It is still a member when the globals module's definition is generated in the scope
            // loop.
            globals.addMember(NamespaceId.TOYBOX.getLastModule(), new Moduledef(), new FileInfo("", -1));
            mContext.getDebugInfo().addVisibleSymbol("<init>");
            mContext.getDebugInfo().addVisibleSymbol("statics");
            mContext.getDebugInfo().addVisibleNamespaceId(NamespaceId.STATICS);
        }

        // The statics module's definition is the first thing in the data section, ahead of every
        // scope's definitions.
        String staticData = moduleGenerator.process(statics.getStatics());
        dataSection.append(staticData);
        // With initReturnFunction on, the return stub starts with ARGC 1, and a second stub
        // holding only RETURN is emitted. Each stub is closed by its label plus "_func_end" and
        // logged with size 0.
        boolean initReturnFunction = mContext.initReturnFunction();
        compilerContext.logFunctionSize(LABEL_RETURN_FUNCTION, 0);
        codeSection.append(String.format("%s:\n", LABEL_RETURN_FUNCTION));
        if (initReturnFunction) {
            codeSection.append(String.format("    %s 1\n", AssemblerOpcode.ARGC.getOpcodeId()));
        }
        codeSection.append(String.format("    %s\n",
                                         AssemblerOpcode.RETURN.getOpcodeId()));
        codeSection.append(String.format("%s%s:\n",
                                         LABEL_RETURN_FUNCTION,
                                         "_func_end"));
        if (initReturnFunction) {
            compilerContext.logFunctionSize(LABEL_INIT_RETURN_FUNCTION, 0);
            codeSection.append(String.format("%s:\n", LABEL_INIT_RETURN_FUNCTION));
            codeSection.append(String.format("    %s\n",
                                             AssemblerOpcode.RETURN.getOpcodeId()));
            codeSection.append(String.format("%s%s:\n",
                                             LABEL_INIT_RETURN_FUNCTION,
                                             "_func_end"));
        }

        // For each scope, normal ids are emitted before extended ones. A module gives a class
        // definition in DATA plus init code. A function gives code only when its parent id
        // resolves to a Moduledef; otherwise it is dropped.
        for (Scope curScope : Scope.values()) {
            for (NamespaceId id : mCodeNamespaceIds.get(curScope)) {
                Type type = mContext.getNamespace().find(id);
                if (type instanceof Moduledef) {
                    Moduledef module = (Moduledef)type;
                    String classdef = moduleGenerator.process(module);
                    dataSection.append(classdef);
                    String bytecode = initGenerator.process(module);
                    codeSection.append(bytecode);
                } else if (type instanceof Functiondef) {
                    Type parent = mContext.getNamespace().find(id.getParent());
                    if (parent instanceof Moduledef) {
                        Functiondef f = (Functiondef)type;
                        String bytecode = functionGenerator.process(f,
                                                                    (Moduledef)parent);
                        codeSection.append(bytecode);
                    }
                }
            }
            // Same dispatch as the loop above, but bytecode goes to the extended code section. No
            // scope end marker is written there.
            for (NamespaceId id : mExtendedCodeNamespaceIds.get(curScope)) {
                Type type = mContext.getNamespace().find(id);
                if (type instanceof Moduledef) {
                    Moduledef module = (Moduledef)type;
                    String classdef = moduleGenerator.process(module);
                    dataSection.append(classdef);
                    String bytecode = initGenerator.process(module);
                    extendedCodeSection.append(bytecode);
                } else if (type instanceof Functiondef) {
                    Type parent = mContext.getNamespace().find(id.getParent());
                    if (parent instanceof Moduledef) {
                        Functiondef f = (Functiondef)type;
                        String bytecode = functionGenerator.process(f,
                                                                    (Moduledef)parent);
                        extendedCodeSection.append(bytecode);
                    }
                }
            }
            // String and container definitions are appended after every scope's module
            // definitions, so they appear up to three times in the data section's sequence.
            dataSection.append(mContext.getStringTable().writeStringdefs());
            dataSection.append(mContext.getContainerTable().writeContainerdefs());

            // End markers are written only for scopes in which some namespace carried the matching
            // property. The application scope never gets one.
            if (curScope == Scope.SCOPE_BACKGROUND && mBackground) {
                dataSection.append("<endBackgroundData>:\n");
                codeSection.append("<endBackgroundCode>:\n");
            } else if (curScope == Scope.SCOPE_GLANCE && mGlance) {
                dataSection.append("<endGlanceData>:\n");
                codeSection.append("<endGlanceCode>:\n");
            }
        }

        // Extended code is included only if non-empty. A debug section is added when the string
        // table yields debug definitions.
        return getOutput(dataSection, codeSection, extendedCodeSection);
    }

    /**
     * Runs the assert processor, then validates the rewritten IR. It fails if the processor added
     * errors, or if validation finds any; each validation error is first logged as an internal
     * error.
     */
    public void processAsserts() {
        CompilerContext compilerContext = mContext.getCompilerContext();
        // Errors logged before this pass are counted so that only errors added by the processor
        // cause failure. For example, 2 errors before and 2 after means no throw.
        int numExistingErrors = compilerContext.getErrors().size();
        AssertProcessor assertProcessor = new AssertProcessor(mContext);
        assertProcessor.process();
        List<?> errors = compilerContext.getErrors();
        if (!errors.isEmpty() && errors.size() != numExistingErrors) {
            throw new CompilerException("Could not process Toybox.Test.assert* calls.");
        }
        Validator validator =
                new Validator(compilerContext,
                              mContext.getNamespace());
        validator.runValidator();
        if (validator.hasErrors()) {
            for (com.garmin.monkeybrains.compiler2.errors.Error e : validator.getErrors()) {
                compilerContext.logInternalError(new CompilerException(e.toString()));
            }
            throw new CompilerException("Could not validate Monkey C IR after assert processing.");
        }
    }

    /**
     * Rewrites containers for V2 opcodes, optionally re-optimizes, then validates. Failure rules
     * match processAsserts.
     */
    public void processContainers() {
        CompilerContext compilerContext = mContext.getCompilerContext();
        int numExistingErrors = compilerContext.getErrors().size();
        ContainerProcessor containerProcessor = new ContainerProcessor(mContext);
        containerProcessor.process();
        List<?> errors = compilerContext.getErrors();
        if (!errors.isEmpty() && errors.size() != numExistingErrors) {
            throw new CompilerException("Could not process Monkey C containers.");
        }

        // Rerun the optimizer over the processed IR with a default configuration,
        // passing the barrel namespaces and the rez handler along.
        Optimizer.OptimizationConfiguration optConfig = mContext.getOptimizationConfig();
        // The rerun happens only when an optimization configuration exists. It then uses a fresh
        // default configuration rather than the context's own.
        if (optConfig != null) {
            OptimizerContext ctx =
                    new OptimizerContext(compilerContext, mContext.getNamespace(), new Optimizer.OptimizationConfiguration(), false, true, mContext.getBarrelNamespaces(), mContext.getRezHandler());
            Optimizer optimizer = new Optimizer(ctx);
            optimizer.runOptimizer();
        }
        Validator validator =
            new Validator(compilerContext,
                          mContext.getNamespace());
        validator.runValidator();
        if (validator.hasErrors()) {
            for (com.garmin.monkeybrains.compiler2.errors.Error e : validator.getErrors()) {
                compilerContext.logInternalError(new CompilerException(e.toString()));
            }
            throw new CompilerException("Could not validate Monkey C IR after container processing.");
        }
    }

    /**
     * Rewrites resource ids for devices without native resource id support, then validates.
     * Failure rules match processAsserts.
     */
    public void processResourceIds() {
        CompilerContext compilerContext = mContext.getCompilerContext();
        int numExistingErrors = compilerContext.getErrors().size();
        ResourceIdProcessor resourceIdProcessor = new ResourceIdProcessor(mContext);
        resourceIdProcessor.process();
        List<?> errors = compilerContext.getErrors();
        if (!errors.isEmpty() && errors.size() != numExistingErrors) {
            throw new CompilerException("Could not process Monkey C resource ids.");
        }
        Validator validator =
            new Validator(compilerContext,
                          mContext.getNamespace());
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
     * Meaningful only after generateCode has run checkSkipRezStyles; until then it returns false.
     */
    public boolean skipRezStyles() {
        return mSkipRezStyles;
    }

    private interface Walker {
        void visit(NamespaceId id);
    }

    /**
     * Breadth-first traversal: the list is used as a FIFO queue via remove(0). The root is TOYBOX
     * for API builds and GLOBALS otherwise. Each id is visited before its members are queued, so
     * parents always precede children in the scope lists.
     */
    private void walkNamespace(Walker walker) {
        List<NamespaceId> list = new ArrayList<NamespaceId>();
        if (mContext.isApiBuild()) {
            list.add(NamespaceId.TOYBOX);
        } else {
            list.add(NamespaceId.GLOBALS);
        }
        while (!list.isEmpty()) {
            NamespaceId id = list.remove(0);
            walker.visit(id);
            addNamespaceId(list, id);
        }
    }

    /**
     * Queues the member modules and functions of a module id. Other member kinds, and ids that do
     * not resolve to a Moduledef, add nothing.
     */
    private void addNamespaceId(List<NamespaceId> list, NamespaceId id) {
        // TODO Skip modules that are implemented as barrels
        Type t = mContext.getNamespace().find(id);
        if (t instanceof Moduledef) {
            Moduledef m = (Moduledef)t;
            for (String name : m.getMemberNames()) {
                Valuedef v = m.getMember(name);
                if (v instanceof Moduledef) {
                    // In a non-API build, TOYBOX submodules are not walked. The TOYBOX id itself
                    // is handled by the placeholder added in generateCode.
                    if (!mContext.isApiBuild() && v.getId().startsWith(NamespaceId.TOYBOX)) {
                        continue;
                    }
                    list.add(v.getId());
                } else if (v instanceof Functiondef) {
                    list.add(v.getId());
                }
            }
        }
    }

    private void emit(String code) {
        mWriter.println(code);
    }

    /**
     * Writes the sections into the shared buffer in a fixed order, each wrapped in a header line
     * and "END" and separated by a blank line. The writer is flushed before the buffer is read.
     */
    private String getOutput(StringWriter dataSection, StringWriter codeSection, StringWriter extendedCodeSection) {
        emit("DATA");
        mWriter.print(dataSection.toString());
        emit("END");
        emit("");
        emit("CODE");
        mWriter.print(codeSection.toString());
        emit("END");

        String extendedCode = extendedCodeSection.toString();
        if (!extendedCode.isEmpty()) {
            emit("");
            emit("EXTENDEDCODE");
            mWriter.print(extendedCode);
            emit("END");
        }

        String debugStringdefs = mContext.getStringTable().writeDebugStringdefs();
        if (!debugStringdefs.isEmpty()) {
            emit("");
            emit("DEBUG");
            mWriter.print(debugStringdefs);
            emit("END");
        }
        mWriter.flush();
        return mOutput.toString();
    }

    /**
     * Returns true unless some rez-styles module, or one of its direct children, has non-empty
     * initializer code. With no rez-styles ids at all, the result is true.
     */
    private boolean checkSkipRezStyles() {
        boolean skip = true;

        Optimizer.OptimizationConfiguration optConfig = mContext.getOptimizationConfig();
        // Removal is expected only when both lexical-only-constants and constant-folding are
        // enabled.
        boolean optApplied =
            optConfig != null && optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS) &&
            optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_CONSTANT_FOLDING);

        for (NamespaceId rezId : mContext.getRezHandler().getRezStylesIds()) {
            Type type = mContext.getNamespace().find(rezId);

            if (type != null && type instanceof Moduledef) {
                Moduledef module = (Moduledef) type;
                // With both optimizations enabled, the surviving initializers are logged before
                // the exception below, so the log shows which code blocked removal.
                if (!module.isInitEmpty()) {
                    skip = false;
                    if (optApplied) {
                        for (Functiondef initializer : module.getInitializers()) {
                            mContext.getCompilerContext().logFunctiondef(initializer, false);
                        }
                    }
                }

                for (Moduledef child : module.getChildren()) {
                    if (!child.isInitEmpty()) {
                        skip = false;
                        if (optApplied) {
                            for (Functiondef initializer : child.getInitializers()) {
                                mContext.getCompilerContext().logFunctiondef(initializer, false);
                            }
                        }
                    }
                }

                // This check runs per rez-styles id after the module and its children are
                // inspected. Once skip is false, any later module also throws, even if its own
                // init is empty.
                if (optApplied && !skip) {
                    // The rez styles can't be skipped here, although both optimizations are enabled.
                    throw new CompilerException("The '" + NamespaceId.REZ_STYLES + "' module can't be removed even though both 'constant-folding' and 'lexical-only-constants' optimizations are enabled.");
                }
            }
        }

        return skip;
    }
}
