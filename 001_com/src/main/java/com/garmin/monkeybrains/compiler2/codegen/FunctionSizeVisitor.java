/*
 * Walks a parsed assembly tree and adds up opcode sizes for functions whose labels are keys in the
 * logger's function-size map. Each total is reported through the compiler context. Inside a code
 * or extended code section, a requested label definition logs any function being measured and
 * starts a new one. Each opcode adds its size to the current function, and the end of the section
 * logs the last one. Labels that were not requested do not end a function, so their opcodes count
 * toward the requested label before them.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.connectiq.common.antlr.assembler.AsmBaseVisitor;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.monkeybrains.codepaging.instructions.Instruction;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;

import java.util.Set;

/**
 * Visitor that computes and logs the sizes of the functions whose sizes are requested.
 */
public class FunctionSizeVisitor extends AsmBaseVisitor<Void>
{
    private final CompilerContext mContext;
    private final Set<String> mFunctionLabels;

    private String mFunction;
    private int mFunctionSize;
    /**
     * True only while the children of a code section are being visited. Labels and opcodes outside
     * a section are ignored.
     */
    private boolean mInCode;

    /**
     * Visitor that computes and logs the sizes of the functions whose sizes are requested.
     *
     * @param context Compiler context
     */
    public FunctionSizeVisitor(CompilerContext context) {
        mContext = context;
        mFunctionLabels = mContext.getLogger().getFunctionSizes().keySet();
        mFunction = null;
        mFunctionSize = 0;
        mInCode = false;
    }

    @Override
    public Void visitCode(AsmParser.CodeContext ctx) {
        // Clearing here keeps a function from carrying over from an earlier section.
        resetFunction();

        mInCode = true;
        visitChildren(ctx);
        mInCode = false;

        if (mFunction != null) {
            mContext.logFunctionSize(mFunction, mFunctionSize);
        }
        resetFunction();
        return defaultResult();
    }

    @Override
    public Void visitExtendedCode(AsmParser.ExtendedCodeContext ctx) {
        resetFunction();

        mInCode = true;
        visitChildren(ctx);
        mInCode = false;

        if (mFunction != null) {
            mContext.logFunctionSize(mFunction, mFunctionSize);
        }
        resetFunction();
        return defaultResult();
    }

    @Override
    public Void visitOpcode(AsmParser.OpcodeContext ctx) {
        if (mInCode && mFunction != null) {
            String opText = ctx.getChild(0).getText();
            // The opcode name is the node's first child. A name not found in Instruction.Opcode
            // stops compilation.
            Instruction.Opcode opcode = Instruction.Opcode.findByName(opText);
            if (opcode == null) {
                throw new CompilerException("Cannot parse unsupported opcode '"
                        + opText + "'.");
            }
            // For example, opcodes of sizes 1, 3 and 1 after a requested label give that function
            // a size of 5.
            mFunctionSize += opcode.getSize();
        } else {
            return null;
        }

        return defaultResult();
    }

    @Override
    public Void visitLabeldef(AsmParser.LabeldefContext ctx) {
        if (!mInCode) {
            return null;
        }
        String labelText = ctx.getText();
        // Trim off the ':'
        labelText = labelText.substring(0, labelText.length() - 1);

        if (mFunctionLabels.contains(labelText)) {
            // The function being measured ends at the next requested label, so its total is logged
            // before the new one starts.
            if (mFunction != null) {
                mContext.logFunctionSize(mFunction, mFunctionSize);
            }
            resetFunction();
            mFunction = labelText;
        }

        return defaultResult();
    }

    private void resetFunction() {
        mFunction = null;
        mFunctionSize = 0;
    }
}
