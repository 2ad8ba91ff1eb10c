// Stand-in for the host platform's TreeSubEntryProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

/** A sub-entry whose rows form a tree; its item type is an ITreeEntryType. */
public class TreeSubEntryProp extends SubEntryProp implements ITreeEntryProp {

    public TreeSubEntryProp(String name, IDataEntityType itemType, String parentAlias) {
        super(name, itemType, parentAlias);
    }
}
