// Stand-in for the host platform's BusinessDataServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Whole objects of the matching records, with entries and references loaded one level deep; the
 * select fields are not needed for that. The stand-in keeps no cache.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().load(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.create().load(pks, type);
    }

    /** The record of that key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(ORM.create().load(entityName, filters));
    }

    /** The records by key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : ORM.create().load(entityName, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return first(ORM.create().load(entityName, filters));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }
}
