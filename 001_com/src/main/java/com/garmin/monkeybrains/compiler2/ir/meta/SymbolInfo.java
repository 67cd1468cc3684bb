package com.garmin.monkeybrains.compiler2.ir.meta;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.languageserver.project.Location;

/**
 * IR meta data describing a symbol and the register it is bound to.
 */
public class SymbolInfo extends BaseNode {

    private final String mSymbol;
    /**
     * The register is stored only; it is not added as a dependency.
     */
    private final RegisterValue mRegister;
    private final Location mLocation;
    /**
     * The ID is not set by the constructor. It stays null until setId is called.
     */
    private NamespaceId mId;
    private boolean mIsConstant;


    public SymbolInfo(String symbol, RegisterValue register, Location location, boolean isConstant) {
        this.mSymbol = symbol;
        this.mRegister = register;
        this.mLocation = location;
        this.mIsConstant = isConstant;
    }

    /**
     * Return the location of this symbol in the source code.
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Return the symbol string.
     */
    public String getSymbol() {
        return mSymbol;
    }

    /**
     * The register value that the symbol is associated with.
     */
    public RegisterValue getRegister() {
        return mRegister;
    }

    /**
     * Set the ID for this variable.
     */
    public void setId(NamespaceId id) {
        this.mId = id;
    }

    /**
     * Get the ID for this variable, or null if none has been set.
     */
    public NamespaceId getId() {
        return this.mId;
    }

    /**
     * Returns true if this symbol represents a Monkey C constant value.  If
     * false, then it is a variable.
     */
    public boolean isConstant() {
        return mIsConstant;
    }

    @Override
    public Object clone() {
        // The ID is not copied, so the clone's getId() returns null until it is set again.
        return new SymbolInfo(mSymbol, mRegister, mLocation, mIsConstant);
    }

    @Override
    public String toString() {
        // Register and location must be non-null. The ID and the constant flag are not printed.
        return String.format("symbol [ %s %s %s ]", mSymbol, mRegister.toString(), mLocation.toString());
    }
}
