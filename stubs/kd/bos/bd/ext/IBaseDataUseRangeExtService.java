// Stand-in for the host platform's IBaseDataUseRangeExtService, written from its callers.
package kd.bos.bd.ext;

import kd.bos.orm.query.QFilter;

public interface IBaseDataUseRangeExtService {

    QFilter getBaseDataFilter(String entity, Long orgId);

    boolean isRestoreAssignRel(String entity);
}
