// Stand-in for the host platform's EntityMetadataCache, written from its callers.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.exception.KDBizException;

/** Entity types, read once each from metadata/<entity>.json on the classpath. */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = read(entityNumber);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    private static MainEntityType read(String entityNumber) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + entityNumber);
            }
            JsonNode json = new ObjectMapper().readTree(in);
            boolean bill = "bill".equals(json.path("kind").asText());
            MainEntityType type = bill ? new BillEntityType(entityNumber) : new MainEntityType(entityNumber);
            if (bill) {
                ((BillEntityType) type).setBillNo(json.path("billNo").asText(null));
                ((BillEntityType) type).setBillStatus(json.path("billStatus").asText(null));
            }
            type.setAppId(json.path("appId").asText(null));
            read(type, json, json.path("dbRouteKey").asText(null));
            return type;
        } catch (IOException e) {
            throw new KDBizException("Bad metadata for entity " + entityNumber + ": " + e.getMessage());
        }
    }

    private static void read(DynamicObjectType type, JsonNode json, String route) {
        type.setAlias(json.path("alias").asText(null));
        type.setDBRouteKey(route);
        for (JsonNode p : json.path("properties")) {
            String name = p.path("name").asText();
            String alias = p.path("alias").asText(null);
            String kind = p.path("type").asText("string");
            if ("basedata".equals(kind)) {
                type.addProperty(new BasedataProp(name, alias, p.path("refEntity").asText(), p.path("orgProp").asText("")));
            } else if (kind.endsWith("entry")) {
                EntryType item = "treesubentry".equals(kind) ? new TreeEntryType(name, p.path("pidProperty").asText())
                        : new EntryType(name);
                read(item, p, route);
                String parentAlias = p.path("parentAlias").asText();
                type.addProperty("entry".equals(kind) ? new EntryProp(name, item, parentAlias)
                        : "subentry".equals(kind) ? new SubEntryProp(name, item, parentAlias)
                        : new TreeSubEntryProp(name, item, parentAlias));
            } else {
                DynamicSimpleProperty sp = new DynamicSimpleProperty(name, alias, kind, p.path("dbIgnore").asBoolean());
                type.addProperty(sp);
                if (p.path("pk").asBoolean()) {
                    type.setPrimaryKey(sp);
                }
            }
        }
    }

    private static final class TreeEntryType extends EntryType implements ITreeEntryType {

        private final String pidProperty;

        private TreeEntryType(String name, String pidProperty) {
            super(name);
            this.pidProperty = pidProperty;
        }

        @Override
        public IDataEntityProperty getPidProperty() {
            return getProperty(pidProperty);
        }
    }
}
