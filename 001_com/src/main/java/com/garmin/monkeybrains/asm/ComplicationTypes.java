/*
 * Gathers the list of complication type ids that a watch-face setting accepts, plus an optional
 * default index. It adds no bytes to the assembled output, because `size` returns 0 and `write`
 * and `resolve` do nothing. Instead, `resolveWithNamespace` turns each namespace id into its
 * numeric constant, and `build` then packs the id, the values and the default index into a `Data`
 * builder. `build` should run after `resolveWithNamespace`, since before that the value list is
 * empty.
 */
package com.garmin.monkeybrains.asm;

import PRG.WatchFaceConfig.Data;

import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplicationTypes implements AssemblerEntry {
    private final Integer mId;
    private final Integer mDefaultIndex;
    private final boolean mAllowAny;
    private final FileInfo mFileInfo;

    //Symbol Resolving
    private final List<NamespaceId> mTypes;
    /**
     * Filled only by `resolveWithNamespace`, in the same order as `mTypes`. An id that fails to
     * resolve adds no entry.
     */
    private final List<Integer> mTypeValues;

    public ComplicationTypes(Integer id, Integer defaultIndex, List<NamespaceId> types, boolean allowAny,
                             FileInfo fileInfo) {
        mId = id;
        mDefaultIndex = defaultIndex;
        mTypes = types;
        mAllowAny = allowAny;
        mFileInfo = fileInfo;

        mTypeValues = new ArrayList<Integer>();
    }

    /**
     * The entry exists in the assembler list only so that it takes part in namespace resolution;
     * its data leaves through `build`.
     */
    @Override
    public int size() {
        return 0;
    }

    @Override
    public void write(DataOutput output) throws AssemblerException, IOException {
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap, int offset)
            throws AssemblerException {
    }

    @Override
    public void resolveWithNamespace(Compiler2Context context, Namespace namespace) {
        // Each id must name a variable with a numeric constant. Anything else is logged as an
        // error against the file and the loop carries on with the next id.
        for (NamespaceId typeId : mTypes) {
            Type result = namespace.find(typeId);
            if (result instanceof Variabledef) {
                Integer typeValue = ((Variabledef) result).getNumericConstantValue();
                if (typeValue != null) {
                    mTypeValues.add(typeValue);
                    continue;
                }
            }

            String message = String.format("Invalid value '%s' found for '%s' element in complication with id '%s'.",
                    typeId, "type", mId);

            context.addError(mFileInfo, message);
        }
    }

    public Data.Builder build() {
        Data.Builder b = Data.newBuilder();
        b.setId(mId);
        // When any type is allowed, only the id is set: the type list and the default index are
        // both left out.
        if (!mAllowAny) {
            b.addAllTypes(mTypeValues);
            if (mDefaultIndex != null) {
                b.setDefaultTypeIdx(mDefaultIndex);
            }
        }
        return b;
    }
}
