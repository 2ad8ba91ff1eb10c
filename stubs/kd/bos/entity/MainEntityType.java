// Stand-in for the host platform's MainEntityType, written from its callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** The type of an entity (a main table with its entries). */
public class MainEntityType extends EntityType {

    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type and the row types of all its entries, nested ones included, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (ICollectionProperty p : type.getProperties().getCollectionProperties(true)) {
            IDataEntityType item = p.getItemType();
            collect((EntityType) item, all);
        }
    }
}
