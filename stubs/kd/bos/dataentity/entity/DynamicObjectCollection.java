// Stand-in for the host platform's DynamicObjectCollection, written from its callers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** The rows of an entry; a row added to an object's entry gets that object as its parent. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObject owner;

    public DynamicObjectCollection() {
        this(null);
    }

    DynamicObjectCollection(DynamicObject owner) {
        this.owner = owner;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (owner != null) {
            row.setParent(owner);
        }
        return super.add(row);
    }
}
