/*
 * Presents an enum type as a namespace value definition. The constructor copies the id and
 * properties from the EnumType, and every instanceOf check and equality test is answered by that
 * wrapped type. Clones share the same EnumType and carry over only documentation beyond what the
 * constructor sets.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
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
    public Type.QuantumResult instanceOf(Namespace namespace, Type x) {
        return mType.instanceOf(namespace, x);
    }

    @Override
    public Type.QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        // Passes a null parent, so this form reaches the same EnumType check as the four-argument
        // one.
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public Type.QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent) {
        return mType.instanceOf(namespace, x, makeCollectionsEqual, parent);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Enumdef) {
            Enumdef that = (Enumdef)obj;
            if (mType.equals(that.getType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Value.Type getValueType() {
        // Enum definitions report no runtime value type here, unlike function and module
        // definitions.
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
        String link = WriterUtils.getMarkdownId(mId);
        // Yields "enum " followed by the markdown form of the id.
        return String.format("enum %s", link);
    }
}
