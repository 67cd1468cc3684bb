/*
 * An IR operand named by register text such as "%tmp.4". It can return the bare name or the full
 * name, and it orders temporaries by their numeric suffix.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;

public class RegisterValue extends PrimitiveValue 
{
    private final String mRegister;

    public RegisterValue(String register) {
        mRegister = register;
    }

    public String getRegister() { return mRegister; }

    /**
     * Strips one leading % and everything from the first dot, so "%tmp.12" gives "tmp" and "self"
     * stays "self".
     */
    public String getName() {
        String name = mRegister;
        // Remove any % at the start
        if (name.startsWith("%")) {
            name = name.substring(1);
        }
        // Remove any trailing . and index
        if (name.contains(".")) {
            name = name.substring(0, name.indexOf("."));
        }
        return name;
    }
    
    /**
     * Strips only the leading %, keeping any suffix, so "%tmp.12" gives "tmp.12".
     */
    public String getFullName() {
        String name = mRegister;
        // Remove any % at the start
        if (name.startsWith("%")) {
            name = name.substring(1);
        }
        return name;
    }

    @Override
    public String toString()
    {
        return mRegister;
    }

    @Override
    public Object clone()
    {
        return new RegisterValue(mRegister);
    }
    
    @Override
    public int compareTo(BaseNode o) {
        if (!(o instanceof RegisterValue)) {
            return super.compareTo(o);
        }
        
        // If we're both temporaries numbers, then compare their numbers
        try {
            String name = getRegister();
            // When the suffix is not a parseable int, such as "%tmp.x" or a number too large for
            // int, NumberFormatException is caught below and BaseNode ordering is used.
            if (name.startsWith("%tmp.")) {
                Integer l = Integer.parseInt(name.substring("%tmp.".length()));
                
                name = ((RegisterValue)o).getRegister();
                if (name.startsWith("%tmp.")) {
                    Integer r = Integer.parseInt(name.substring("%tmp.".length()));
                    return l.compareTo(r);
                }
            }            
            return super.compareTo(o);
        } catch (NumberFormatException ex) {
            return super.compareTo(o);
        }
    }
}
