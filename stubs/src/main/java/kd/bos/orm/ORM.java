/*
 * Stand-in for the host platform's ORM, over the tables that the entity metadata names. In SQL the
 * main table's alias is the entity name and an entry table's alias is the entry name. A property is
 * a header field, "entry.field" (or a bare entry field), "id" (fid) or "entry.id" (fentryid).
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ORM {
    private static final DBRoute ROUTE = DBRoute.of("orm");
    private static boolean sequenceCreated;

    /**
     * Flat rows named as the select list names them.
     */
    public static DataSet query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        Set<String> joins = new LinkedHashSet<>();
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            columns.add(column(type, field.trim(), joins) + " as \"" + field.trim() + "\"");
        }
        List<Object> params = new ArrayList<>();
        String from = from(type, filters, joins, params);
        return DB.queryDataSet(entity, ROUTE, "select " + String.join(",", columns) + from, params.toArray());
    }

    /**
     * Whole objects of the matching rows, with header fields and entry rows, keyed by id.
     */
    public static Map<Object, DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        String from = from(type, filters, new LinkedHashSet<>(), params);
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Row row : DB.queryDataSet(entity, ROUTE, "select distinct " + entity + ".fid" + from, params.toArray())) {
            DynamicObject object = new DynamicObject(type);
            objects.put(row.getLong("fid"), object);
        }
        if (objects.isEmpty()) {
            return objects;
        }
        String in = " where fid in (" + String.join(",", java.util.Collections.nCopies(objects.size(), "?")) + ")";
        Object[] ids = objects.keySet().toArray();
        for (Row row : DB.queryDataSet(entity, ROUTE, "select * from " + type.getTable() + in, ids)) {
            fill(objects.get(row.getLong("fid")), type, row, "fid");
        }
        for (MainEntityType entryType : type.getEntries().values()) {
            for (Row row : DB.queryDataSet(entity, ROUTE, "select * from " + entryType.getTable() + in + " order by fid, fseq", ids)) {
                DynamicObject entry = objects.get(row.getLong("fid")).getDynamicObjectCollection(entryType.getName()).addNew();
                fill(entry, entryType, row, "fentryid");
                entry.set("seq", row.get("fseq"));
            }
        }
        return objects;
    }

    /**
     * Writes each object and its entry rows; an id of 0 is given a new id first, an existing object
     * replaces its stored rows.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MainEntityType type = object.getDataEntityType();
            long id = object.getLong("id");
            if (id == 0L) {
                id = newId();
                object.set("id", id);
            } else {
                for (MainEntityType entryType : type.getEntries().values()) {
                    DB.execute(ROUTE, "delete from " + entryType.getTable() + " where fid = ?", new Object[] {id});
                }
                DB.execute(ROUTE, "delete from " + type.getTable() + " where fid = ?", new Object[] {id});
            }
            insert(type, object, new LinkedHashMap<>(Map.of("fid", id)));
            for (MainEntityType entryType : type.getEntries().values()) {
                int seq = 1;
                for (DynamicObject entry : object.getDynamicObjectCollection(entryType.getName())) {
                    if (entry.getLong("id") == 0L) {
                        entry.set("id", newId());
                    }
                    Map<String, Object> keys = new LinkedHashMap<>();
                    keys.put("fentryid", entry.getLong("id"));
                    keys.put("fid", id);
                    keys.put("fseq", entry.get("seq") == null ? seq : entry.get("seq"));
                    seq++;
                    insert(entryType, entry, keys);
                }
            }
        }
    }

    private static void insert(MainEntityType type, DynamicObject object, Map<String, Object> values) {
        type.getFields().forEach((field, column) -> values.putIfAbsent(column, object.get(field)));
        DB.execute(ROUTE, "insert into " + type.getTable() + " (" + String.join(",", values.keySet()) + ") values ("
                + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
    }

    private static void fill(DynamicObject object, MainEntityType type, Row row, String idColumn) {
        object.set("id", row.getLong(idColumn));
        type.getFields().forEach((field, column) -> object.set(field, row.get(column)));
    }

    private static synchronized long newId() {
        if (!sequenceCreated) {
            DB.execute(ROUTE, "create sequence if not exists kd_orm_id start with 100000", new Object[0]);
            sequenceCreated = true;
        }
        for (Row row : DB.queryDataSet("orm", ROUTE, "select next value for kd_orm_id as id", new Object[0])) {
            return row.getLong("id");
        }
        throw new IllegalStateException("no id");
    }

    private static String from(MainEntityType type, QFilter[] filters, Set<String> joins, List<Object> params) {
        StringBuilder joinSql = new StringBuilder();
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter.isJoin()) {
                joinSql.append(" ").append(filter.toSQL(null, params));
            }
        }
        List<Object> whereParams = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.isJoin()) {
                conditions.add(filter.toSQL(property -> column(type, property, joins), whereParams));
            }
        }
        params.addAll(whereParams);
        StringBuilder from = new StringBuilder(" from " + type.getTable() + " " + type.getName());
        for (String entry : joins) {
            from.append(" left join ").append(type.getEntries().get(entry).getTable()).append(" ").append(entry)
                    .append(" on ").append(entry).append(".fid = ").append(type.getName()).append(".fid");
        }
        from.append(joinSql);
        return from + (conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions));
    }

    private static String column(MainEntityType type, String property, Set<String> joins) {
        int dot = property.indexOf('.');
        if (dot > 0 && type.getEntries().containsKey(property.substring(0, dot))) {
            String entry = property.substring(0, dot);
            joins.add(entry);
            return entry + "." + fieldColumn(type.getEntries().get(entry), property.substring(dot + 1), "fentryid");
        }
        for (MainEntityType entryType : type.getEntries().values()) {
            if (!type.getFields().containsKey(property) && entryType.getFields().containsKey(property)) {
                joins.add(entryType.getName());
                return entryType.getName() + "." + entryType.getFields().get(property);
            }
        }
        return type.getName() + "." + fieldColumn(type, property, "fid");
    }

    private static String fieldColumn(MainEntityType type, String property, String idColumn) {
        if ("id".equals(property)) {
            return idColumn;
        }
        String column = type.getFields().get(property);
        if (column == null && (property.endsWith(".id") || property.endsWith("_id"))) {
            column = type.getFields().get(property.substring(0, property.length() - 3));
        }
        if (column == null) {
            throw new IllegalArgumentException("no field " + property + " in " + type.getName());
        }
        return column;
    }
}
