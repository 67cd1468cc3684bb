/*
 * Wraps an EnumType as a namespace definition: its id and properties come from that type,
 * instanceOf is delegated to it and equality compares it, and clones share the same EnumType
 * instance while copying the documentation.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import org.eclipse.lsp4j.SymbolKind;

public class Enumdef extends Valuedef {
    private final EnumType mType;

    public Enumdef(EnumType type) {
        setId(type.getId());
        setProperties(type.getProperties());
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return mType.instanceOf(namespace, x);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Enumdef) {
            Enumdef that = (Enumdef) obj;
            // Only the wrapped type is compared; documentation, id and visibility play no part.
            if (mType.equals(that.getType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Value.Type getValueType() {
        return null;
    }

    @Override
    public Valuedef clone() {
        Enumdef result = new Enumdef(mType);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
        return result;
    }

    @Override
    public SymbolKind getSymbolKind() {
        return SymbolKind.Enum;
    }

    @Override
    public String getSignature() {
        // The link is built from this definition's id, which is the enum type's id set at
        // construction.
        String link = WriterUtils.getMarkdownId(mId);
        return String.format("enum %s", link);
    }
}
