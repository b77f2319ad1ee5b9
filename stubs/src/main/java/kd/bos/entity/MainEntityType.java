/*
 * Stand-in for the host platform's entity metadata: an entity (or one of its entries) mapped to its
 * table, each field to its column. Main tables have the key fid; entry tables have fentryid, the
 * parent's fid and fseq. Read from metadata/<entity>.properties by MetadataServiceHelper.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MainEntityType {
    private final String name;
    private final String table;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    /**
     * field name -> column
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    /**
     * A new object: id 0, every field null and every entry collection empty.
     */
    public Object createInstance() {
        return new DynamicObject(this);
    }
}
