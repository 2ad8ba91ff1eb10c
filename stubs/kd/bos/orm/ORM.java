// Stand-in for the host platform's ORM, written from its callers.
package kd.bos.orm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Queries and saves entities on their tables. A query's main table is aliased by the entity name;
 * a dotted path joins as it goes (a reference joins the referenced table on its key, "ref.id" being
 * the key column itself; an entry joins its table on the parent key). Query rows are flat objects
 * keyed by the select texts (or their aliases); loads give whole objects with their entries and
 * with references loaded one level deep. An update writes only the values that changed since the
 * object was read or last saved, so an object read before another write does not undo it.
 */
public class ORM {

    /** The column values of each read or saved object, as they stand in its row. */
    private static final Map<DynamicObject, Map<String, Object>> STORED = Collections.synchronizedMap(new WeakHashMap<>());

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public IDataEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public DynamicObject getById(String entityName, Object pk) {
        DynamicObject[] objs = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return objs.length == 0 ? null : objs[0];
    }

    /** Whole objects of the records that match. */
    public List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters) {
        // selectFields is ignored in this stub: every matching record is loaded whole, with its
        // entries and references one level deep. The platform's ORM reads only the fields that the
        // select text names.
        return List.of(load(entityName, filters));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectCollection rows = queryRows(entityName, selectFields, filters, orderBy, top);
        List<String> labels = new ArrayList<>();
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (labels.isEmpty()) {
                row.getDataEntityType().getProperties().forEach(p -> labels.add(p.getName()));
            }
            values.add(labels.stream().map(row::get).toArray());
        }
        return new DataSet(labels, values);
    }

    /** Flat rows, one per joined row, whose properties are the select texts or their aliases. */
    public DynamicObjectCollection queryRows(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        Sql sql = new Sql(main);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        rowType.setAlias(main.getAlias());
        rowType.setDBRouteKey(main.getDBRouteKey());
        StringJoiner columns = new StringJoiner(", ");
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            String name = words[words.length - 1];
            if (words[0].isEmpty() || rowType.getProperty(name) != null) {
                continue;
            }
            Leaf leaf = sql.resolve(words[0]);
            DynamicSimpleProperty p = new DynamicSimpleProperty(name, leaf.column, leaf.prop.getType(), false);
            rowType.addProperty(p);
            if (name.equals(main.getPrimaryKey().getName())) {
                rowType.setPrimaryKey(p);
            }
            columns.add(leaf.column);
        }
        String where = sql.where(filters);
        StringJoiner order = new StringJoiner(", ", " order by ", "").setEmptyValue("");
        if (orderBy != null && !orderBy.isBlank()) {
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                order.add(sql.column(words[0]) + (words.length > 1 ? " " + words[1] : ""));
            }
        }
        String text = "select " + columns + " from " + sql.from() + where + order + (top > 0 ? " fetch first " + top + " rows only" : "");
        return sql.query(text, rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < rowType.getProperties().size(); i++) {
                    row.set(rowType.getProperties().get(i).getName(), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The distinct keys of the matching records, in key order. */
    public List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        Sql sql = new Sql(main);
        String pk = main.getName() + "." + main.getPrimaryKey().getAlias();
        String where = sql.where(filters);
        String text = "select distinct " + pk + " from " + sql.from() + where + " order by " + pk
                + (top > 0 ? " fetch first " + top + " rows only" : "");
        return sql.query(text, rs -> {
            List<Object> keys = new ArrayList<>();
            while (rs.next()) {
                keys.add(((DynamicProperty) main.getPrimaryKey()).convert(rs.getObject(1)));
            }
            return keys;
        });
    }

    public DynamicObject[] load(String entityName, QFilter[] filters) {
        return load(queryPrimaryKeys(entityName, filters, -1).toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Whole objects of those keys (missing ones are left out), in the order of the keys. */
    public DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        Set<Object> keys = new LinkedHashSet<>();
        for (Object k : pks) {
            keys.add(pk.convert(k instanceof DynamicObject ? ((DynamicObject) k).getPkValue() : k));
        }
        return read(type, keys, 1).toArray(new DynamicObject[0]);
    }

    private List<DynamicObject> read(DynamicObjectType type, Set<Object> keys, int depth) {
        List<DynamicObject> all = new ArrayList<>();
        Map<Object, DynamicObject> objs = select(type, type.getPrimaryKey().getAlias(), (DynamicProperty) type.getPrimaryKey(),
                keys, (k, o) -> { });
        all.addAll(objs.values());
        entries(type, objs, all);
        if (depth > 0) {
            references(all, depth - 1);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object k : keys) {
            if (objs.containsKey(k)) {
                result.add(objs.get(k));
            }
        }
        return result;
    }

    private void entries(DynamicObjectType type, Map<Object, DynamicObject> owners, List<DynamicObject> all) {
        for (ICollectionProperty cp : type.getProperties().getCollectionProperties(true)) {
            EntryProp entry = (EntryProp) cp;
            DynamicObjectType item = (DynamicObjectType) entry.getItemType();
            Map<Object, DynamicObject> rows = select(item, entry.getParentAlias(), (DynamicProperty) type.getPrimaryKey(),
                    owners.keySet(), (k, row) -> owners.get(k).getDynamicObjectCollection(entry.getName()).add(row));
            all.addAll(rows.values());
            entries(item, rows, all);
        }
    }

    /** Replaces raw reference keys by the records, loaded to the given depth. */
    private void references(List<DynamicObject> objs, int depth) {
        Map<String, Set<Object>> keys = new HashMap<>();
        for (DynamicObject o : objs) {
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                Object v = o.get(p.getName());
                if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                    keys.computeIfAbsent(((BasedataProp) p).getBaseEntityId(), e -> new LinkedHashSet<>()).add(v);
                }
            }
        }
        Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>();
        keys.forEach((entity, ks) -> {
            Map<Object, DynamicObject> byKey = new HashMap<>();
            read(EntityMetadataCache.getDataEntityType(entity), ks, depth).forEach(r -> byKey.put(r.getPkValue(), r));
            loaded.put(entity, byKey);
        });
        for (DynamicObject o : objs) {
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                Object v = o.get(p.getName());
                if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                    DynamicObject ref = loaded.get(((BasedataProp) p).getBaseEntityId()).get(v);
                    if (ref != null) {
                        o.set(p.getName(), ref);
                    }
                }
            }
        }
    }

    /**
     * Reads the rows of type whose keyColumn (typed like keyProp) is one of keys, in key order; each
     * row goes to sink with its keyColumn value. Returns the rows by their own key. A reference
     * column holding 0 or blank reads as no reference.
     */
    private Map<Object, DynamicObject> select(DynamicObjectType type, String keyColumn, DynamicProperty keyProp,
            Collection<Object> keys, BiConsumer<Object, DynamicObject> sink) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return rows;
        }
        List<DynamicProperty> props = stored(type);
        StringJoiner columns = new StringJoiner(", ");
        props.forEach(p -> columns.add(p.getAlias()));
        List<Object> params = new ArrayList<>(keys);
        String sql = "select " + columns + ", " + keyColumn + " from " + type.getAlias() + " where " + in(keyColumn, keys)
                + " order by " + type.getPrimaryKey().getAlias();
        return DB.query(DBRoute.of(type.getDBRouteKey()), sql, params.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < props.size(); i++) {
                    Object v = rs.getObject(i + 1);
                    boolean none = props.get(i) instanceof BasedataProp && v != null
                            && (v.toString().isBlank() || "0".equals(v.toString().trim()));
                    row.set(props.get(i).getName(), none ? null : v);
                }
                Map<String, Object> stored = new HashMap<>();
                props.forEach(p -> stored.put(p.getName(), column(row, p)));
                STORED.put(row, stored);
                sink.accept(keyProp.convert(rs.getObject(props.size() + 1)), row);
                rows.put(row.getPkValue(), row);
            }
            return rows;
        });
    }

    /** Saves the objects: inserts those without key (giving them one), updates the others, replaces entry rows. */
    public DynamicObject[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objs) {
                    Object pk = o.getPkValue();
                    write(o.getDataEntityType(), o, null, null, !isEmptyKey(pk) && exists(o.getDataEntityType(), pk));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    /** Writes one row, then its entries; a new row whose key is empty or taken gets a new key. */
    private void write(DynamicObjectType type, DynamicObject obj, String parentColumn, Object parentKey, boolean update) {
        ISimpleProperty pk = type.getPrimaryKey();
        if (!update && (isEmptyKey(obj.getPkValue()) || exists(type, obj.getPkValue()))) {
            obj.set(pk.getName(), pk.getPropertyType() == String.class ? ID.genStringId() : ID.genLongId());
        }
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> before = update ? STORED.get(obj) : null;
        Map<String, Object> now = new HashMap<>();
        for (DynamicProperty p : stored(type)) {
            Object v = column(obj, p);
            now.put(p.getName(), v);
            if (before != null && before.containsKey(p.getName()) && Objects.equals(v, before.get(p.getName()))) {
                continue;
            }
            if (v == null && update) {
                v = "long".equals(p.getType()) ? (Object) 0L : "int".equals(p.getType()) ? (Object) 0
                        : "boolean".equals(p.getType()) ? Boolean.FALSE : null;
            }
            if (p != pk && (v != null || update)) {
                values.put(p.getAlias().toLowerCase(), v);
            }
        }
        if (parentColumn != null) {
            values.put(parentColumn.toLowerCase(), parentKey);
        }
        List<Object> params = new ArrayList<>(values.values());
        params.add(obj.getPkValue());
        String sql;
        if (update) {
            StringJoiner sets = new StringJoiner(", ");
            values.keySet().forEach(c -> sets.add(c + " = ?"));
            sql = "update " + type.getAlias() + " set " + sets + " where " + pk.getAlias() + " = ?";
        } else {
            StringJoiner marks = new StringJoiner(", ");
            params.forEach(v -> marks.add("?"));
            sql = "insert into " + type.getAlias() + " (" + String.join(", ", values.keySet()) + ", " + pk.getAlias()
                    + ") values (" + marks + ")";
        }
        if (!update || !values.isEmpty()) {
            DB.execute(DBRoute.of(type.getDBRouteKey()), sql, params.toArray());
        }
        STORED.put(obj, now);
        for (ICollectionProperty cp : type.getProperties().getCollectionProperties(true)) {
            EntryProp entry = (EntryProp) cp;
            DynamicObjectType item = (DynamicObjectType) entry.getItemType();
            Set<Object> old = keys(item, entry.getParentAlias(), List.of(obj.getPkValue()));
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                Object k = row.getPkValue();
                write(item, row, entry.getParentAlias(), obj.getPkValue(), !isEmptyKey(k) && old.remove(k));
            }
            delete(item, old);
        }
    }

    /** Deletes the rows of those keys and, first, their entry rows. */
    private void delete(DynamicObjectType type, Set<Object> keys) {
        if (keys.isEmpty()) {
            return;
        }
        for (ICollectionProperty cp : type.getProperties().getCollectionProperties(true)) {
            EntryProp entry = (EntryProp) cp;
            DynamicObjectType item = (DynamicObjectType) entry.getItemType();
            delete(item, keys(item, entry.getParentAlias(), keys));
        }
        String pk = type.getPrimaryKey().getAlias();
        DB.execute(DBRoute.of(type.getDBRouteKey()), "delete from " + type.getAlias() + " where " + in(pk, keys), keys.toArray());
    }

    /** The keys of the rows of type whose column is one of values. */
    private Set<Object> keys(DynamicObjectType type, String column, Collection<Object> values) {
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        String sql = "select " + pk.getAlias() + " from " + type.getAlias() + " where " + in(column, values);
        return DB.query(DBRoute.of(type.getDBRouteKey()), sql, values.toArray(), rs -> {
            Set<Object> keys = new LinkedHashSet<>();
            while (rs.next()) {
                keys.add(pk.convert(rs.getObject(1)));
            }
            return keys;
        });
    }

    private boolean exists(DynamicObjectType type, Object pk) {
        return !keys(type, type.getPrimaryKey().getAlias(), List.of(pk)).isEmpty();
    }

    /** The value of the property as its column holds it: a reference's key, a date as a timestamp. */
    private static Object column(DynamicObject obj, DynamicProperty p) {
        Object v = obj.get(p.getName());
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            v = new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || pk.toString().isBlank();
    }

    private static List<DynamicProperty> stored(DynamicObjectType type) {
        List<DynamicProperty> props = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ICollectionProperty) && !p.isDbIgnore()) {
                props.add((DynamicProperty) p);
            }
        }
        return props;
    }

    private static String in(String column, Collection<?> values) {
        StringJoiner marks = new StringJoiner(", ", column + " in (", ")");
        values.forEach(v -> marks.add("?"));
        return marks.toString();
    }

    private record Leaf(String column, DynamicProperty prop) {
    }

    /** The FROM, joins and params of one query on an entity. */
    private static final class Sql implements QFilter.Resolver {

        private final MainEntityType main;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();
        private final Map<String, MainEntityType> joined = new HashMap<>();
        private final List<Object> params = new ArrayList<>();

        private Sql(MainEntityType main) {
            this.main = main;
        }

        private Leaf resolve(String path) {
            String[] steps = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = main.getName();
            int i = 0;
            if (main.getProperty(steps[0]) == null && joined.containsKey(steps[0]) && steps.length > 1) {
                type = joined.get(steps[0]);
                alias = steps[0];
                i = 1;
            }
            String key = alias;
            for (; i < steps.length; i++) {
                IDataEntityProperty p = type.getProperty(steps[i]);
                boolean last = i == steps.length - 1;
                key += "." + steps[i];
                if (p instanceof EntryProp && !last) {
                    EntryProp entry = (EntryProp) p;
                    DynamicObjectType item = (DynamicObjectType) entry.getItemType();
                    alias = join(key, item.getAlias(), entry.getParentAlias(), alias + "." + type.getPrimaryKey().getAlias());
                    type = item;
                } else if (p instanceof BasedataProp && !last) {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                    if (i + 2 == steps.length && steps[i + 1].equals(ref.getPrimaryKey().getName())) {
                        return new Leaf(alias + "." + p.getAlias(), (DynamicProperty) p);
                    }
                    alias = join(key, ref.getAlias(), ref.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                    type = ref;
                } else if (p != null && last && !(p instanceof EntryProp)) {
                    return new Leaf(alias + "." + p.getAlias(), (DynamicProperty) p);
                } else {
                    break;
                }
            }
            throw new IllegalArgumentException("Entity " + main.getName() + " has no property " + path);
        }

        private String join(String key, String table, String column, String ownerColumn) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "j" + (aliases.size() + 1);
                aliases.put(key, alias);
                joins.append(" left join ").append(table).append(' ').append(alias).append(" on ").append(alias)
                        .append('.').append(column).append(" = ").append(ownerColumn);
            }
            return alias;
        }

        @Override
        public String column(String path) {
            return resolve(path).column;
        }

        @Override
        public String join(String property, String joinProperty) {
            String entity = joinProperty.substring(0, joinProperty.indexOf('.'));
            if (main.getProperty(entity) != null || joined.containsKey(entity)) {
                return column(property) + " = " + column(joinProperty);
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            joined.put(entity, type);
            int at = joins.length();
            String on = column(joinProperty) + " = " + column(property);
            joins.insert(at, " inner join " + type.getAlias() + " " + entity + " on " + on);
            return "1 = 1";
        }

        @Override
        public void joinSql(String sql) {
            joins.append(' ').append(sql);
        }

        /** The WHERE clause of the filters (nulls skipped); call before from(). */
        private String where(QFilter[] filters) {
            StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        where.add(f.toSql(this, params));
                    }
                }
            }
            return where.toString();
        }

        private String from() {
            return main.getAlias() + " " + main.getName() + joins;
        }

        private <T> T query(String sql, ResultSetHandler<T> handler) {
            return DB.query(DBRoute.of(main.getDBRouteKey()), sql, params.toArray(), handler);
        }
    }
}
