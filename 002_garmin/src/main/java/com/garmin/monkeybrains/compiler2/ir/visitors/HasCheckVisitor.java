/*
 * Walks the intermediate-representation parse tree to collect the names of symbols tested with the
 * has operator (CANHAZPLZ), plus the interface member names when the app type is a barrel.
 * Assignments run first within a statement list: each register assigned a constant symbol is
 * remembered in mSymbolReferences. A later has operation whose right operand is such a register
 * then records that symbol's name in mTemporarySymbols. So the register's assignment must be
 * visited before the has operation that reads it, or the symbol is missed. Callers read the
 * collected names through getTemporarySymbols after the walk.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser.AssignmentContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionSignatureContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InitFunctionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InterfaceEntryContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InterfaceTypeContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InvolatileOpContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.NameContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.OpContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.RegdefContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.SymbolContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ValueContext;
import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation.OperationType;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HasCheckVisitor extends IrBaseVisitor<BaseNode> {
    
    /** Symbols checked with has, plus interface members when processing a barrel. */
    private final Map<String, Integer> mTemporarySymbols = new HashMap<String, Integer>();
    
    /** Tracks references to symbols made by registers. */
    private final Map<RegisterValue, SymbolValue> mSymbolReferences = new HashMap<RegisterValue, SymbolValue>();
    
    /** Whether we are processing a barrel. */
    private final boolean mIsBarrel;

    /**
     * Creates a new HasCheckVisitor.
     * @param appType The application type to process.
     */
    public HasCheckVisitor( AppType appType ) {
        // The barrel flag is fixed at construction and only controls whether visitInterfaceType
        // records anything.
        mIsBarrel = appType == AppType.BARREL;
    }

    @Override
    public BaseNode visitFunction( FunctionContext ctx ) {
        // The signature is visited for its side effects only; its result is ignored, and the body
        // statements are then visited in source order.
        this.visitChildren( ctx.functionSignature() );

        return visitFunctionStatements( ctx.functionStatement() );
    }

    @Override
    public BaseNode visitInitFunction( InitFunctionContext ctx ) {
        return visitFunctionStatements( ctx.functionStatement() );
    }

    @Override
    public BaseNode visitInterfaceType( InterfaceTypeContext ctx ) {
        // Plain named entries are stored with a null value and function-signature entries with 1;
        // a repeated name keeps whichever value was put last.
        if( mIsBarrel ) {
            for( InterfaceEntryContext entry : ctx.interfaceEntry() ) {
                NameContext name = entry.name();

                if( name != null ) {
                    mTemporarySymbols.put( name.getText(), null );
                }
                else {
                    FunctionSignatureContext func = entry.functionSignature();
                    mTemporarySymbols.put( func.name().getText(), 1 );
                }
            }

        }

        return null;
    }


    /**
     * Statements are visited strictly in order so that register assignments are seen before any
     * has check that uses them; the result is always null.
     */
    private BaseNode visitFunctionStatements( List<FunctionStatementContext> stmts ) {
        
        for( FunctionStatementContext statement : stmts ) {
            
            visitFunctionStatement( statement );
        }
        
        return null;
    }

    @Override
    public BaseNode visitAssignment( AssignmentContext ctx ) {
        if( ctx.result != null ) {
            // Get the register to perform the assignment to
            RegisterValue result = (RegisterValue) this.visitRegdef( ctx.result );
            // visitRegdef yields null when the definition has no register name, and such
            // assignments are skipped.
            if( result != null ) {
            
                BaseNode operation = visitAssignmentType( ctx.assignmentType() );
                
                if( operation instanceof SymbolValue ) {
                    SymbolValue symbolValue = (SymbolValue) operation;
                    
                    // Only constant symbols, those marked through the CONST token in visitValue,
                    // are tracked; non-constant symbols and other operation results leave the
                    // register untracked.
                    if( symbolValue.isConstant() ) {
                        mSymbolReferences.put( result, symbolValue );
                    }
                }
                
            }
        }
        
        return null;
    }


    @Override
    public BaseNode visitInvolatileOp( InvolatileOpContext ctx ) {
        PrimitiveValue right = null;
        OpContext op;
        OperationType opcode;
        
        // A missing right operand, a missing operator, or operator text that names no
        // OperationType each ends compilation with a CompilerException.
        if( ctx.right != null ) {
            // Get the right operand
            right = (PrimitiveValue) this.visitValue( ctx.right );
            
            // Get the operator being applied
            op = ctx.operation;
            if( op != null ) {
                try {
                    // The operator text is upper-cased to match the enum constant names, so text
                    // such as "canhazplz" resolves to CANHAZPLZ.
                    opcode = OperationType.valueOf( op.getText().toUpperCase() );
                }
                catch( IllegalArgumentException ex ) {
                    throw new CompilerException( "Cannot parse unsupported involatile operation '" + op.getText() + "'" );
                }
            }
            else {
                throw new CompilerException( "Cannot parse unsupported involatile operation '" + ctx.getText() + "'" );
            }
        }
        else {
            throw new CompilerException( "Cannot parse unsupported involatile operation '" + ctx.getText() + "'" );
        }
        
        // The symbol is recorded only for a non-commutative has operation whose right operand is a
        // register, not for an inline symbol or other value.
        if( (op.nonCommutativeOp() != null) && 
            (opcode == OperationType.CANHAZPLZ) && 
            (right instanceof RegisterValue) ) {
            // A register never assigned a constant symbol has no entry here, so nothing is
            // recorded for it.
            SymbolValue symbolValue = mSymbolReferences.get( right );
            if( symbolValue != null ) {
                mTemporarySymbols.put( symbolValue.getName(), null );
            }
        }
        
        return null;
    }

    @Override
    public BaseNode visitRegdef( RegdefContext ctx ) {
        if( ctx.regname != null ) {
            return new RegisterValue( ctx.regname.getText() );
        }
        return null;
    }

    @Override
    public BaseNode visitValue( ValueContext ctx ) {
        BaseNode value = super.visitValue( ctx );
        
            if( value instanceof SymbolValue ) {
            // The constant flag is set on the freshly built SymbolValue, which visitAssignment
            // then checks before tracking the register.
            if( ctx.CONST() != null ) {
                ((SymbolValue) value).setConstant( true );
            }
        }
        
        return value;
    }
    
    @Override
    public BaseNode visitSymbol( SymbolContext ctx ) {
        
        String name = null;
        
        // Only keyword-name symbols are supported; any other symbol form stops compilation with a
        // CompilerException.
        if(ctx.keywordName() != null ) {
            name = ctx.keywordName().getText();
            
            return new SymbolValue( name );
        }
        else {
            throw new CompilerException( "Cannot parse unsupported symbol '" + ctx.getText() + "'" );
        }
    }

    /**
     * Returns the live map rather than a copy, so it reflects every visit made so far and changes
     * made by the caller affect this visitor.
     */
    public Map<String, Integer> getTemporarySymbols() {
        return mTemporarySymbols;
    }

}
