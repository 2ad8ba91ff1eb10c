// Stand-in for the host platform's BaseDataBusinessServiceUtils, written from its callers.
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.IBaseDataUseRangeExtService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataBusinessServiceUtils {

    /** A boolean per-type setting: the column of the type's bd_bddefctrlstrtgy row; false without a row. */
    public static boolean setting(String entity, String prop) {
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", prop,
                new QFilter[] {new QFilter("basedataid", "=", entity)});
        return row != null && row.getBoolean(prop);
    }

    public static boolean isEnableVersion(String entity) {
        return setting(entity, "enableversion");
    }

    /** Extension services registered through java.util.ServiceLoader. */
    public static <T> List<T> getExtService(String entity, Class<T> type) {
        List<T> services = new ArrayList<>();
        ServiceLoader.load(type).forEach(services::add);
        return services;
    }

    public static List<IBaseDataUseRangeExtService> getBaseDataUseRangeExtServices(String entity) {
        return getExtService(entity, IBaseDataUseRangeExtService.class);
    }

    public static IBaseDataUseRangeExtService getBaseDataUseRangeExtService(String entity) {
        List<IBaseDataUseRangeExtService> services = getBaseDataUseRangeExtServices(entity);
        return services.isEmpty() ? null : services.get(0);
    }

    /** The registered sub-extension, or a default that does nothing on modify and corrects trees plainly. */
    public static IBaseDataSubExtService getBaseDataSubExtService(String entity) {
        List<IBaseDataSubExtService> services = getExtService(entity, IBaseDataSubExtService.class);
        if (!services.isEmpty()) {
            return services.get(0);
        }
        return new IBaseDataSubExtService() {
            @Override
            public void handleModify(DynamicObject src, DynamicObject newData) {
            }

            @Override
            public void correctTreeDataHierarchy(String entityName, Long useOrgId, List<Long> dataIds,
                    Map<Long, Long> oldToNewPk) {
                new TreeBaseDataCommonService(entityName).correctTreeDataHierarchy(useOrgId, dataIds, oldToNewPk);
            }
        };
    }
}
