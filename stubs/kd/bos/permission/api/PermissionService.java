// Stand-in for the host platform's PermissionService, written from its callers.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /**
     * The user's data rule on the entity for the permission item, as a filter; null when the user
     * has none.
     */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);
}
