/*
 * Holds a Monkey C value type together with the Java value parsed for it, with both fixed at
 * construction. Value-based equals and hashCode let parsed expressions act as keys of the map
 * built for a hash.
 */
package com.garmin.connectiq.common.debugger.expressions.models;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Model that represents a Monkey C value typed by a user.
 * It holds the value's type, and its actual value.
 *
 */
public class MonkeyCExpression {

    private final MonkeyCValue.Type mType;
    private final Object mValue;

    public MonkeyCExpression(MonkeyCValue.Type type, Object value) {
        mType = type;
        mValue = value;
    }

    public MonkeyCValue.Type getType() {
        return mType;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // isAssignableFrom also accepts subclasses, so a subclass instance with equal fields
        // compares equal.
        if (!MonkeyCExpression.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final MonkeyCExpression other = (MonkeyCExpression) obj;
        if (this.mType == null ? other.mType != null : !this.mType.equals(other.mType)) {
            return false;
        }
        // This defers to the value's own equals, so parsed arrays (ArrayList) and hashes (HashMap)
        // compare element by element.
        if (this.mValue == null ? other.mValue != null : !this.mValue.equals(other.mValue)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // A null field contributes 0, matching the null handling in equals.
        hash = 53 * hash + (this.mType != null ? this.mType.hashCode() : 0);
        hash = 53 * hash + (this.mValue != null ? this.mValue.hashCode() : 0);
        return hash;
    }
}
