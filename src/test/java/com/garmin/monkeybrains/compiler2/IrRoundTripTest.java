/*
 * Runs the front end and then the IR reader over one source file, so what the syntax analyzer
 * writes is read back by the semantic analyzer. Both stages report into one shared context.
 */
package com.garmin.monkeybrains.compiler2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmin.monkeybrains.compiler2.ir.NamespaceContext;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.monkeyc.SyntaxAnalyzerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IrRoundTripTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The IR that the front end writes for every construct it reads (SyntaxAnalyzerTest.ALL) reads
     * back through the IR grammar: a syntax error there is thrown by buildNamespace.
     */
    @Test
    public void irWrittenByTheFrontEndParsesBack() throws Exception {
        // The source is ALL from SyntaxAnalyzerTest, which this package-level test can reach.
        File source = mFolder.newFile("app.mc");
        Files.write(source.toPath(), SyntaxAnalyzerTest.ALL.getBytes(StandardCharsets.UTF_8));
        // The same context is handed to both stages, so the errors of either stage end up in the
        // one list checked at the end.
        CompilerContext context = new Compiler2Context(Compiler2.BuildType.PRG, null);

        SyntaxAnalyzer syntaxAnalyzer = new SyntaxAnalyzer(
                new SyntaxAnalyzerContext(context, mFolder.getRoot(), mFolder.newFolder("out"), false));
        try (InputStream is = new FileInputStream(source)) {
            syntaxAnalyzer.runSyntaxAnalysis(source.getPath(), is);
        }
        // One source file gives exactly one IR file.
        assertEquals(1, syntaxAnalyzer.getIrFiles().size());

        SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(new SemanticAnalyzerContext(context));
        for (SyntaxAnalyzer.IrFileContext ir : syntaxAnalyzer.getIrFiles()) {
            try (InputStream is = new FileInputStream(ir.getIrFile())) {
                // Each IR file is parsed with the symbols map and the source file the syntax
                // analyzer recorded for it.
                semanticAnalyzer.buildNamespace(new NamespaceContext(ir.getIrFile().getPath(), is, null,
                        ir.getSymbolsMap(), false, ir.getSourceFile()));
            }
        }
        // On failure, the message lists the errors found.
        assertTrue(context.getErrors().toString(), context.getErrors().isEmpty());
    }
}
