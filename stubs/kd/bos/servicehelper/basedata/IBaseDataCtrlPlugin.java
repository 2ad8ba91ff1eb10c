// Stand-in for the host platform's IBaseDataCtrlPlugin, written from its callers.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A base data type's control plugin, the class named in bd_bddefctrlstrtgy.plugin (public no-arg
 * constructor).
 */
public interface IBaseDataCtrlPlugin {

    /** A further condition on bos_org for the orgs offered; null for none. */
    QFilter getExtendOrgQFilter();

    /** Called with a record copied for a use org, before it is saved. */
    void handleModify(DynamicObject data);
}
