package com.vallenex.android;

import org.json.JSONObject;

/**
 * ItvObject is an abstract base class for ITV model classes. It's not intended to be
 * used directly.
 *
 *
 */
public abstract class ItvObject {

    public ItvObject() {
    }

    public ItvObject(@SuppressWarnings("unused") ItvJSONParser<?> parser, @SuppressWarnings("unused") JSONObject obj) {
    };

    /**
     * An object with an empty unique id is never equal to anything, itself included.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItvObject)) {
            return false;
        }
        if (this.getUniqueId().isEmpty()) {
            return false;
        }
        return this.getUniqueId().equals(((ItvObject) o).getUniqueId());
    }

    @Override
    public int hashCode() {
        // Built from the same id as equals, so equal objects share a hash code.
        return this.getUniqueId().hashCode();
    }

    /**
     * Identifier used by equals() and hashCode() for comparison.
     */
    abstract protected String getUniqueId();
}
