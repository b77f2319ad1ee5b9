/*
 * Stand-in for the host platform's data object: named values, and entry collections for an entity's
 * entries. For a reference field, "x_id" and "x.id" name the same stored id as "x".
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        if (type != null) {
            values.put("id", 0L);
            type.getFields().keySet().forEach(field -> values.put(field, null));
            type.getEntries().forEach((entry, entryType) -> values.put(entry, new DynamicObjectCollection(entryType)));
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    private String key(String name) {
        if (!values.containsKey(name) && (name.endsWith("_id") || name.endsWith(".id"))) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base)) {
                return base;
            }
        }
        return name;
    }

    public Object get(String name) {
        return values.get(key(name));
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
