/* Stand-in for the host platform's collection of data objects, e.g. the rows of one entry. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final transient MainEntityType type;

    public DynamicObjectCollection(MainEntityType type) {
        this.type = type;
    }

    /**
     * Adds and returns a new row of this collection's entry.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
