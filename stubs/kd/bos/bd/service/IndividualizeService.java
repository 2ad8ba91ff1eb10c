// Stand-in for the host platform's IndividualizeService, written from its callers.
package kd.bos.bd.service;

import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.dataentity.entity.DynamicObject;

public class IndividualizeService {

    private final String entity;

    public IndividualizeService(String entity) {
        this.entity = entity;
    }

    /** Fits the fresh clone of src to the use org: its org-scoped references point at what that org uses. */
    public void individualizeSupplement(DynamicObject src, DynamicObject newData, Long useOrgId) {
        BaseDataSupplementService.supplement(entity, newData, useOrgId);
    }
}
