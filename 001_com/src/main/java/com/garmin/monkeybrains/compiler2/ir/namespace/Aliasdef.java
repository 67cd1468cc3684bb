/*
 * Represents a namespace entry that stands for another definition: it takes its own id but copies
 * the target's properties, forwards type checks to the target, and reports itself as a module-like
 * symbol whose signature reads as a using clause.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import org.eclipse.lsp4j.SymbolKind;

public class Aliasdef extends Valuedef {
    private final Valuedef mValue;

    public Aliasdef(NamespaceId id, Valuedef value) {
        setId(id);
        setProperties(value.getProperties());
        mValue = value;
    }

    public Type getType() {
        return mValue;
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return mValue.instanceOf(namespace, x);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Aliasdef) {
            Aliasdef that = (Aliasdef) obj;
            // Equality needs both the same target and the same id, so two aliases of one
            // definition under different names are not equal.
            if (mValue.equals(that.getType()) && mId.equals(that.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public  Value.Type getValueType() {
        return null;
    }

    @Override
    public SymbolKind getSymbolKind() {
        // There is no corresponding SymbolKind but Module is probably closest.
        return SymbolKind.Module;
    }

    @Override
    public Valuedef clone() {
        Aliasdef result = new Aliasdef(mId, mValue);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
        return result;
    }

    @Override
    public String getSignature() {
        // The alias name comes from the last module of this id's parent, not from the id itself;
        // the target id is wrapped in braces to form a link.
        String moduleLink = String.format("{%s}", mValue.getId());
        String name = mId.getParent().getLastModule();
        return String.format("using %s as %s", moduleLink, name);
    }
}
