/*
 * Listens to the assembly parse tree and, on leaving each exception-table entry, adds an
 * `ExceptionTableEntry` to the assembler. The entry is built from the raw text of the try-begin,
 * try-end and catch-begin tokens, whose first character the entry removes.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.antlr.assembler.AsmBaseListener;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;

/**
 * Processor for exception table entries in assembler code.
 *
 */
public class ExceptionTableEntryProcessor extends AsmBaseListener {

    private Assembler mAssembler;

    public ExceptionTableEntryProcessor(Assembler assembler) {
        this.mAssembler = assembler;
    }

    @Override
    public void exitExceptiontableentry(AsmParser.ExceptiontableentryContext ctx) {
        String tryBegin = ctx.trybegin.getText();
        String tryEnd = ctx.tryend.getText();
        String handleBegin = ctx.catchbegin.getText();
        mAssembler.addExceptionTableEntry(new ExceptionTableEntry(tryBegin, tryEnd, handleBegin));
    }

}
