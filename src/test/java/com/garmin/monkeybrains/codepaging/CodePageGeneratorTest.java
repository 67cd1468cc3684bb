/*
 * Checks that CodePageGenerator.generatePages rewrites a conditional branch whose target lies far
 * off into an inverse branch around an lgoto. A proxy stands in for the compiler context.
 */
package com.garmin.monkeybrains.codepaging;

import static org.junit.Assert.assertTrue;

import com.garmin.monkeybrains.compiler2.CompilerContext;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

public class CodePageGeneratorTest {

    @Test
    public void widensALongConditionalBranchFollowedByAnInstruction() throws Exception {
        // The bt at the top must jump over eight ipush instructions and a label to reach far.
        String input = String.join("\n",
                "EXTENDEDCODE",
                "f:",
                "    bt @far",
                "    ipush 1", "    ipush 1", "    ipush 1", "    ipush 1",
                "mid:",
                "    ipush 1", "    ipush 1", "    ipush 1", "    ipush 1",
                "far:",
                "    return",
                "END",
                "");
        // The proxy answers every CompilerContext call with null, so the generator runs without a
        // real compiler.
        CompilerContext context = (CompilerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CompilerContext.class }, (proxy, method, args) -> null);

        String paged = new CodePageGenerator(context, Collections.emptyMap()).generatePages(input, 40);

        // The branch becomes an inverse branch over an lgoto to its old target.
        assertTrue(paged, paged.contains("    bf @") && paged.contains("    lgoto @far\n"));
    }
}
