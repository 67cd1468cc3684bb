package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;

/**
 * Register value, such as '%tmp.42'.
 */
public class RegisterValue extends PrimitiveValue {

    /** The name of the register. */
    private final String mRegister;

    /**
     * Creates a new register value.
     * @param register The name of the register.
     */
    public RegisterValue(String register) {
        mRegister = register;
    }

    /**
     * Returns the name of the register.
     * @return The register.
     */
    public String getRegister() {
        return mRegister;
    }

    /**
     * Returns a simplified name for the register, removing the leading % symbol and
     * anything following the first '.' character.
     * @return A simplified name for the register.
     */
    public String getName() {
        // For example, "%tmp.42" yields "tmp", and "count" is returned unchanged.
        String name = mRegister;
        if( name.startsWith( "%" ) ) {
            name = name.substring( 1 );
        }
        if( name.contains( "." ) ) {
            name = name.substring( 0, name.indexOf( "." ) );
        }
        return name;
    }

    /**
     * Returns the full name of the register, excluding the leading % symbol.
     * @return A full name for the register.
     */
    public String getFullName() {
        // For example, "%tmp.42" yields "tmp.42".
        String name = mRegister;
        if( name.startsWith( "%" ) ) {
            name = name.substring( 1 );
        }
        return name;
    }

    @Override
    public String toString() {
        return mRegister;
    }

    @Override
    public Object clone() {
        return new RegisterValue( mRegister );
    }

    @Override
    public int compareTo( BaseNode o ) {
        if(!( o instanceof RegisterValue )) {
            return super.compareTo( o );
        }

        try {
            String name = getRegister();

            // Two "%tmp." registers are ordered by their numeric suffix, so "%tmp.9" sorts before
            // "%tmp.10". Any other pairing uses the base ordering.
            if( name.startsWith( "%tmp." ) ) {
                Integer l = Integer.parseInt( name.substring( 5 ) );

                name = ( (RegisterValue) o ).getRegister();
                if( name.startsWith( "%tmp." ) ) {
                    Integer r = Integer.parseInt( name.substring( 5 ) );
                    return l.compareTo( r );
                }
            }

            return super.compareTo( o );
        }
        catch( NumberFormatException ex ) {
            return super.compareTo( o );
        }
    }

    @Override
    public int hashCode() {
        // The hash is based on the register text, so values built from the same name hash alike.
        return this.toString().hashCode();
    }
}
