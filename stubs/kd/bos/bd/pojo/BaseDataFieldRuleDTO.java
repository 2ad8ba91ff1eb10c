// Stand-in for the host platform's BaseDataFieldRuleDTO, written from its callers.
package kd.bos.bd.pojo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * The field rule of a base data type for one creating org: per property (or entry, or "entry.field")
 * whether a copy may update it (false = the copy must follow its master), and whether all fields sync.
 */
public class BaseDataFieldRuleDTO {

    private Map<String, Boolean> update;
    private final boolean synAllField;
    private final Set<String> unModifyEntries = new HashSet<>();

    public BaseDataFieldRuleDTO(Map<String, Boolean> update, boolean synAllField) {
        this.update = update;
        this.synAllField = synAllField;
    }

    /** Trims the property names and drops blank ones. */
    public void sanitizePropName() {
        Map<String, Boolean> clean = new LinkedHashMap<>();
        update.forEach((k, v) -> {
            if (k != null && !k.isBlank()) {
                clean.put(k.trim(), v);
            }
        });
        update = clean;
    }

    public boolean isSynAllField() {
        return synAllField;
    }

    /** When all fields sync, every property of the type without a rule of its own must follow the master. */
    public void addImplicitSynProps(String entity) {
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            update.putIfAbsent(p.getName(), Boolean.FALSE);
        }
    }

    /** An entry must follow its master when a field of it ("entry.field", or a field only the entry has) must. */
    public void mappingEntryProps(MainEntityType type) {
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (!(e.getValue() instanceof EntryType)) {
                continue;
            }
            String entry = e.getKey();
            for (IDataEntityProperty p : e.getValue().getProperties()) {
                String name = p.getName();
                boolean onlyInEntry = type.getProperties().get(name) == null;
                if (Boolean.FALSE.equals(update.get(entry + "." + name))
                        || onlyInEntry && Boolean.FALSE.equals(update.get(name))) {
                    unModifyEntries.add(entry);
                }
            }
        }
    }

    public Map<String, Boolean> getUpdate() {
        return update;
    }

    public boolean unModify(String prop) {
        return Boolean.FALSE.equals(update.get(prop)) || unModifyEntries.contains(prop);
    }
}
