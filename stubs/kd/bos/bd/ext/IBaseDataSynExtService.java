// Stand-in for the host platform's IBaseDataSynExtService, written from its callers.
package kd.bos.bd.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataSynExtService {

    void beforeSaveIndividualizeData(DynamicObject[] masters, List<DynamicObject> changedCopies);

    boolean entrySynExt(String entity, String entryName, DynamicObject main, DynamicObject curr);
}
