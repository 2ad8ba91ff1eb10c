// Stand-in for the host platform's SubEntryProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

/** An entry nested in an entry row. */
public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, IDataEntityType itemType, String parentAlias) {
        super(name, itemType, parentAlias);
    }
}
