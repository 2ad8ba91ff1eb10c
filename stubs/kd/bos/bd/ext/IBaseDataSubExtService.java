// Stand-in for the host platform's IBaseDataSubExtService, written from its callers.
package kd.bos.bd.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataSubExtService {

    void handleModify(DynamicObject src, DynamicObject newData);

    void correctTreeDataHierarchy(String entity, Long useOrgId, List<Long> dataIds, Map<Long, Long> oldToNewPk);
}
