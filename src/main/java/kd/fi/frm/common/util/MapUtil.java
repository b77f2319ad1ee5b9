/*
 * Map helpers of the reconciliation app.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    /**
     * A map sized to hold the expected number of entries without growing.
     */
    public static <K, V> HashMap<K, V> newHashMap(int expectedSize) {
        return new HashMap<>(Math.max(16, (int) (expectedSize / 0.75f) + 1));
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
