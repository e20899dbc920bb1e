/*
 * Table-of-contents entry whose copy and clone both return the shallow copy made by Object.clone.
 */
package de.seltatec.android.model.book;

import java.io.Serializable;

public class ToCEntry implements Serializable, Cloneable {

    public ToCEntry copy() {
        try {
            return (ToCEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable; this
            // class does.
            throw new RuntimeException(e);
        }
    }
    @Override
    public Object clone() {
        return this.copy();
    }

}
