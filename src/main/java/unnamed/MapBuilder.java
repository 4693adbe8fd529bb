package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    private MapBuilder() {
    }

    /**
     * Builds a mutable map that keeps the entries in the order given. A repeated key keeps its
     * first position and takes the later value.
     */
    public static Map<String, Object> build(KeyValue... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
