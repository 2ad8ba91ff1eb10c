// Stand-in for the host platform's ITreeEntryType, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The row type of a tree entry, whose rows point at their parent row. */
public interface ITreeEntryType {

    IDataEntityProperty getPidProperty();
}
