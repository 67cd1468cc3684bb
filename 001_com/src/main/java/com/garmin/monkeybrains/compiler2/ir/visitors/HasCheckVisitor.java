/*
 * Walks the statements of function and init-function bodies in the parsed IR to find constant
 * symbols that appear as the right operand of the has operator. An assignment whose value is a
 * constant symbol records its result register against that symbol. A later has operation whose
 * right operand is that register adds the symbol's name to a result set. Because statements are
 * walked in order, an assignment must come before the check that uses it. Both collections live
 * for the whole visitor and are never cleared, so names gather across every function it visits.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visitor to iterate over the IR tree and collect the names of constant symbols that the has operator
 * checks on its right side.
 */
public class HasCheckVisitor extends IrBaseVisitor<BaseNode> {

    /**
     * The symbol names found so far across all visited functions, returned by getTemporarySymbols.
     */
    private final Set<String>                   mTemporarySymbols   = new HashSet<>();
    /**
     * Maps a result register to the constant symbol assigned to it. Entries are only added or
     * replaced, never removed, so they carry over between functions.
     */
    private final Map<RegisterValue, SymbolValue> mSymbolReferences  = new HashMap<>();

    @Override
    public BaseNode visitFunction(IrParser.FunctionContext ctx) {
        return visitFunctionStatements(ctx.functionStatement());
    }

    @Override
    public BaseNode visitInitFunction(IrParser.InitFunctionContext ctx) {
        return visitFunctionStatements(ctx.functionStatement());
    }

    /**
     * Visits statements in source order so that each assignment is recorded before any has check
     * that reads its register. It returns null because results go into fields rather than into a
     * built tree.
     */
    private BaseNode visitFunctionStatements(List<IrParser.FunctionStatementContext> stmts) {
        for (IrParser.FunctionStatementContext statement : stmts) {
            visitFunctionStatement(statement);
        }
        return null;
    }

    @Override
    public BaseNode visitAssignment(IrParser.AssignmentContext ctx) {
        // Assignments without a result register are ignored.
        if (ctx.result != null) {
            // Get the result register
            RegisterValue result     = (RegisterValue) visitRegdef(ctx.result);
            if (result != null) {
                // Only a SymbolValue result is tracked. Its constant flag was set in visitValue
                // when the parse tree marked it with CONST.
                BaseNode  operation = visitAssignmentType(ctx.assignmentType());

                // Track symbol assignments
                if (operation instanceof SymbolValue) {
                    SymbolValue symbolValue = (SymbolValue)operation;
                    // Only constant symbols are tracked
                    if (symbolValue.isConstant()) {
                        mSymbolReferences.put(result, symbolValue);
                    }
                }                
            }
        }
        return null;
    }

    @Override
    public BaseNode visitInvolatileOp(IrParser.InvolatileOpContext ctx) {
        PrimitiveValue right = null; 
        if (ctx.right != null) {
            // Only the right operand is evaluated, because the left side plays no part in the has
            // check.
            right = (PrimitiveValue) visitValue(ctx.right);

            IrParser.OpContext op = ctx.operation;
            if (op != null) {

                InfixOperation.OperationType opcode;
                try {
                    // The operator text is upper-cased to match the enum constant's name. Text
                    // with no matching constant is reported as a CompilerException rather than an
                    // IllegalArgumentException.
                    opcode = InfixOperation.OperationType.valueOf(op.getText().toUpperCase());
                } catch (IllegalArgumentException ex) {
                    throw new CompilerException("Cannot parse unsupported involatile operation '" + op.getText() + "'");
                }

                // Has operator using a symbol on the right
                if (op.nonCommutativeOp() != null && opcode == InfixOperation.OperationType.CANHAZPLZ) {
                
                    // Only a register operand can be traced back to a symbol. A symbol written
                    // directly on the right is not recorded here.
                    if (right instanceof RegisterValue) {
                        SymbolValue symbolValue = mSymbolReferences.get((RegisterValue)right);
                        // A register that was never assigned a constant symbol has no entry and
                        // adds nothing.
                        if (symbolValue != null) {
                            mTemporarySymbols.add(symbolValue.getName());
                        }                        
                    }
                }
            } else {
                // An operation with no operator, or with no right operand (handled below), is
                // treated as unsupported and stops the walk.
                throw new CompilerException("Cannot parse unsupported involatile operation '" + ctx.getText() + "'");
            }
        } else {
            throw new CompilerException("Cannot parse unsupported involatile operation '" + ctx.getText() + "'");
        }
        return null;
    }

    @Override
    public BaseNode visitRegdef(IrParser.RegdefContext ctx) {
        // Returns null when no register name is present, and visitAssignment then skips the
        // statement.
        if (ctx.regname != null) {
            return new RegisterValue(ctx.regname.getText());
        }
        return null;
    }

    @Override
    public BaseNode visitValue(IrParser.ValueContext ctx) {
        // The base visitor builds the node, and a symbol written with the CONST token is then
        // flagged as constant for visitAssignment to check.
        BaseNode value = super.visitValue(ctx);
        // Set any symbol values that are constants so we can track them
        if (value instanceof SymbolValue && ctx.CONST() != null) {
            ((SymbolValue)value).setConstant(true);
        }
        return value;
    }

    @Override
    public BaseNode visitSymbol(IrParser.SymbolContext ctx) {
        String name = null;
        // Only keyword-named symbols are supported. Any other symbol form throws
        // CompilerException.
        if (ctx.keywordName() != null) {
            name = ctx.keywordName().getText();
            return new SymbolValue(name);
        }
        throw new CompilerException("Cannot parse unsupported symbol '" + ctx.getText() + "'");
    }

    /**
     * Returns the live set rather than a copy, so callers see later additions and any change they
     * make affects the visitor.
     */
    public Set<String> getTemporarySymbols() { return mTemporarySymbols; }
}
