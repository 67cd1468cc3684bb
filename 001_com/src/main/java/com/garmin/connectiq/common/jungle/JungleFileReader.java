/*
 * Parses a jungle file with an ANTLR lexer and parser, then walks the tree to fill a JungleFile.
 * Each visit method returns a list of Values for its node. visitInstruction turns each line into
 * an Instruction, or into the manifest path. Bare values become Filepath objects when they name an
 * existing file relative to the jungle file's directory, and stay StringValue objects when they do
 * not. The two fields are set at the start of each read call and shared by the visit methods, so
 * an instance handles one read at a time.
 */
package com.garmin.connectiq.common.jungle;

import com.garmin.connectiq.common.antlr.jungle.JungleBaseVisitor;
import com.garmin.connectiq.common.antlr.jungle.JungleLexer;
import com.garmin.connectiq.common.antlr.jungle.JungleParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.commons.io.FileUtils;

public class JungleFileReader extends JungleBaseVisitor<List<Value>> {

    /**
     * Gives the base directory for relative paths; see getFile.
     */
    private File       mFileBeingRead;
    private JungleFile mJungleFile;

    public JungleFile read(File jungleFile, JungleFile readInto) throws IOException {
        mFileBeingRead = jungleFile;
        mJungleFile = readInto;

        JungleLexer jungleLexer;
        try (InputStream jungleFileStream = FileUtils.openInputStream(jungleFile)) {
            // CharStreams.fromStream reads the whole stream into memory, so the input can be
            // closed before lexing and parsing begin.
            jungleLexer = new JungleLexer(CharStreams.fromStream(jungleFileStream));
        }
        CommonTokenStream tokens = new CommonTokenStream(jungleLexer);
        JungleParser jungleParser = new JungleParser(tokens);
        jungleParser.addErrorListener(new DrainErrorListener());
        JungleParser.ProgramContext programContext = jungleParser.program();

        // Walking the tree fills mJungleFile as a side effect; the visitor's return value is not
        // used.
        visitProgram(programContext);

        return readInto;
    }

    public JungleFile read(File jungleFile) throws IOException {
        return read(jungleFile, new JungleFile());
    }

    @Override
    public List<Value> visitProgram(JungleParser.ProgramContext ctx) {
        // Visits every child in order, so instructions are added in source order.
        super.visitProgram(ctx);
        return defaultResult();
    }

    @Override
    public List<Value> visitInstruction(JungleParser.InstructionContext ctx) {
        JungleParser.ProjectInstructionContext projectCtx = ctx.projectInstruction();
        boolean isProjectInstruction = projectCtx != null;

        // Manifest instruction is special as it must be written first
        if (isProjectInstruction && projectCtx.MANIFEST() != null) {
            // The manifest is always stored as a Filepath, even when the file does not exist,
            // unlike ordinary values.
            String filepath = projectCtx.rvalue().getText();
            mJungleFile.setManifestPath(new Filepath(filepath, getFile(filepath)));
            return defaultResult();
        }

        String lValue = null;
        List<Value> rValue = new ArrayList<>();

        if (isProjectInstruction) {
            // Project keys keep their raw text. For example, project.typecheck keeps its value as
            // one StringValue without path resolution.
            lValue = projectCtx.PROJECT().getText() + ".";

            if (projectCtx.TYPECHECK() != null) {
                lValue += projectCtx.TYPECHECK().getText();
                rValue.add(new StringValue(projectCtx.typecheckValue().getText()));
            } else if (projectCtx.OPTIMIZATION() != null) {
                lValue += projectCtx.OPTIMIZATION().getText();
                rValue.add(new StringValue(projectCtx.optimizationValue().getText()));
            }
        } else if (ctx.qualifierInstruction() != null) {
            JungleParser.QualifierInstructionContext qualifierCtx = ctx.qualifierInstruction();

            // A qualifier key joins the device id with a property, such as "fenix.sourcePath" (an
            // example name). Its values go through the normal rvalue path resolution.
            lValue = qualifierCtx.deviceId().getText() + ".";

            if (qualifierCtx.fileProperty() != null) {
                lValue += qualifierCtx.fileProperty().getText();
                rValue = visitRvalue(ctx.qualifierInstruction().rvalue());
            } else if (qualifierCtx.annotationProperty() != null) {
                lValue += qualifierCtx.annotationProperty().getText();
                // Annotation values are never resolved as files; they come out as StringValue or
                // Lookup objects.
                rValue = visitAnnotationValue(qualifierCtx.annotationValue());
            }
        } else if (ctx.lvalueId() != null) {
            lValue = ctx.lvalueId().getText();
            rValue = visitRvalue(ctx.rvalue());
        }

        Instruction instruction = new Instruction(lValue, rValue);
        mJungleFile.addInstruction(instruction);

        return defaultResult();
    }

    @Override
    public List<Value> visitRvalue(JungleParser.RvalueContext ctx) {
        if (ctx.list() != null) {
            List<Value> values = visitList(ctx.list());

            // Brackets around the whole rvalue yield a single Group holding all parsed values.
            // Without brackets, the values stay a flat list on the instruction.
            if (ctx.OPENBRACKET() != null && ctx.CLOSEBRACKET() != null) {
                List<Value> groupValue = new ArrayList<>();
                groupValue.add(new Group(ctx.getText(), values));
                return groupValue;
            } else {
                return values;
            }
        } else if (ctx.value() != null) {
            List<Value> values = visitValue(ctx.value());

            if (ctx.OPENBRACKET() != null && ctx.CLOSEBRACKET() != null) {
                List<Value> groupValue = new ArrayList<>();
                groupValue.add(new Group(ctx.getText(), values));
                return groupValue;
            } else {
                return values;
            }
        } else if (ctx.listMixed() != null) {
            // In a mixed list, each element may carry its own brackets; see visitValueMixed.
            return visitListMixed(ctx.listMixed());
        }

        return defaultResult();
    }

    @Override
    public List<Value> visitListMixed(JungleParser.ListMixedContext ctx) {
        List<Value> values = new ArrayList<>();
        for (JungleParser.ValueMixedContext valueMixedContext : ctx.valueMixed()) {
            values.addAll(visitValueMixed(valueMixedContext));
        }
        return values;
    }

    @Override
    public List<Value> visitValueMixed(JungleParser.ValueMixedContext ctx) {
        List<Value> values = visitValue(ctx.value());

        if (ctx.OPENBRACKET() != null && ctx.CLOSEBRACKET() != null) {
            List<Value> groupValue = new ArrayList<>();
            // Only this element is wrapped, so "a;[b]" gives a StringValue or Filepath followed by
            // a Group.
            groupValue.add(new Group(ctx.getText(), values));
            return groupValue;
        } else {
            return values;
        }
    }

    @Override
    public List<Value> visitList(JungleParser.ListContext ctx) {
        List<Value> values = new ArrayList<>();
        for (JungleParser.ValueContext valueContext : ctx.value()) {
            values.addAll(visitValue(valueContext));
        }
        return values;
    }

    @Override
    public List<Value> visitValue(JungleParser.ValueContext ctx) {
        List<Value> returnVal = new ArrayList<>();

        if (ctx.lookup() != null) {
            returnVal.add(new Lookup(ctx.getText()));
        } else {
            // The existence check runs against the file system at read time. For text "source" in
            // /proj/monkey.jungle, a Filepath is made only if /proj/source exists; otherwise the
            // text is kept as-is.
            File fileRef = getFile(ctx.getText());
            if (fileRef.exists()) {
                // Resolve relative paths
                returnVal.add(new Filepath(ctx.getText(), fileRef));
            } else {
                returnVal.add(new StringValue(ctx.getText()));
            }
        }

        return returnVal;
    }

    @Override
    public List<Value> visitAnnotationValue(JungleParser.AnnotationValueContext ctx) {
        if (ctx.annotation() != null) {
            return visitAnnotation(ctx.annotation());
        } else if (ctx.annotationList() != null) {
            List<Value> returnVal = new ArrayList<>();
            for (JungleParser.AnnotationContext annotation : ctx.annotationList().annotation()) {
                returnVal.addAll(visitAnnotation(annotation));
            }
            return returnVal;
        }
        // Neither a single annotation nor a list was found, so the instruction gets an empty right
        // side.
        return new ArrayList<>();
    }

    @Override
    public List<Value> visitAnnotation(JungleParser.AnnotationContext ctx) {
        List<Value> returnVal = new ArrayList<>();
        if (ctx.annotationId() != null) {
            returnVal.add(new StringValue(ctx.getText()));
        } else if (ctx.lookup() != null) {
            returnVal.add(new Lookup(ctx.getText()));
        }
        return returnVal;
    }

    private File getFile(String filepath) {
        File file = new File(filepath);
        if (file.isAbsolute()) {
            return file;
        }
        // Relative text is resolved against the directory of the jungle file being read, not the
        // working directory.
        return new File(mFileBeingRead.getParentFile(), filepath);
    }
}
