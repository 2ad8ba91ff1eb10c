// Stand-in for the host platform's BaseDataSupplementService, written from its callers.
package kd.bos.bd.service.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataSupplementService {

    /**
     * Fits each new copy (its pk differs from its source's) to its org, the copy's createorg: see
     * {@link #supplement}. Returns the fitted copies not saved yet, keyed by master id.
     */
    public Map<Object, DynamicObject> individualizeSupplement(String entity, List<DynamicObject[]> pairs) {
        Map<Object, DynamicObject> unsaved = new HashMap<>();
        String masterProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        for (DynamicObject[] pair : pairs) {
            DynamicObject copy = pair[1];
            if (pair[0] == null || copy == null || Objects.equals(pair[0].getPkValue(), copy.getPkValue())) {
                continue;
            }
            supplement(entity, copy, AbstractBaseDataService.getLongPropertyFromDynamicObject(copy, "createorg"));
            Object pk = copy.getPkValue();
            if (pk == null || Objects.equals(pk, 0L)) {
                unsaved.putIfAbsent(copy.get(masterProp), copy);
            }
        }
        return unsaved;
    }

    /**
     * Re-points the copy's org-scoped references (base data fields with an org property, in the
     * header and in entry rows) to the record of the same master that the org uses, when the org
     * cannot use the referenced record itself.
     */
    public static void supplement(String entity, DynamicObject copy, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return;
        }
        repoint(copy, orgId);
        for (ICollectionProperty entry : EntityMetadataCache.getDataEntityType(entity).getProperties()
                .getCollectionProperties(true)) {
            for (DynamicObject row : copy.getDynamicObjectCollection(entry.getName())) {
                repoint(row, orgId);
            }
        }
    }

    private static void repoint(DynamicObject obj, Long orgId) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!(p instanceof BasedataProp) || ((BasedataProp) p).getOrgProp() == null
                    || ((BasedataProp) p).getOrgProp().isBlank()) {
                continue;
            }
            String ref = ((BasedataProp) p).getBaseEntityId();
            Long id = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, p.getName());
            if (id == 0L) {
                continue;
            }
            String masterProp = BaseDataServiceHelper.getMasterIdPropName(ref);
            DynamicObject current = QueryServiceHelper.queryOne(ref, masterProp, new QFilter[] {new QFilter("id", "=", id)});
            if (current == null) {
                continue;
            }
            Map<Object, DynamicObject> usable = BaseDataServiceHelper.queryBaseDataFromCache(ref, orgId,
                    new QFilter(masterProp, "=", current.getLong(masterProp)), "id");
            if (usable != null && !usable.isEmpty() && !usable.containsKey(id)) {
                obj.set(p.getName(), usable.values().iterator().next());
            }
        }
    }
}
