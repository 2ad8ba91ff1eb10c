// Stand-in for the host platform's IDataEntityType, written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity or entry type: its table (alias), route, properties and primary key. */
public interface IDataEntityType extends IMetadata {

    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();
}
