// Stand-in for the host platform's EntryProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry: its rows live in the item type's table, tied to the owner by the parent column. */
public class EntryProp extends DynamicProperty implements ICollectionProperty {

    private final IDataEntityType itemType;
    private final String parentAlias;

    public EntryProp(String name, IDataEntityType itemType, String parentAlias) {
        super(name, itemType.getAlias(), "entry", false);
        this.itemType = itemType;
        this.parentAlias = parentAlias;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }

    /** The column of the entry table that holds the owner's key. */
    public String getParentAlias() {
        return parentAlias;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(getName());
    }
}
