/*
 * Stand-in for the host platform's metadata service. An entity's metadata is the class path file
 * metadata/<entity>.properties: "table" is the main table, "field=column" a header field,
 * "entry=table" an entry and "entry.field=column" an entry field.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type != null) {
            return type;
        }
        Properties properties = new Properties();
        try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata of entity " + entityName);
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        type = new MainEntityType(entityName, properties.getProperty("table"));
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            int dot = key.indexOf('.');
            if (dot > 0) {
                String entry = key.substring(0, dot);
                type.getEntries().computeIfAbsent(entry, e -> new MainEntityType(e, properties.getProperty(e)))
                        .getFields().put(key.substring(dot + 1), value);
            } else if (!"table".equals(key) && !properties.stringPropertyNames().stream().anyMatch(k -> k.startsWith(key + "."))) {
                type.getFields().put(key, value);
            }
        }
        TYPES.put(entityName, type);
        return type;
    }
}
