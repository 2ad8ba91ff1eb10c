// Stand-in for the host platform's BaseDataCommon, written from its callers.
package kd.bos.bd.common;

import kd.bos.bd.utils.BaseDataBusinessServiceUtils;

public class BaseDataCommon {

    /** Strong control mode is the per-type setting strongctrl of bd_bddefctrlstrtgy. */
    public static boolean isStrongControlMode(String entity) {
        return BaseDataBusinessServiceUtils.setting(entity, "strongctrl");
    }
}
