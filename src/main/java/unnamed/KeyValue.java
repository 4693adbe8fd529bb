package unnamed;

/**
 * One key and its value, to be put into a map by MapBuilder.
 */
public final class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
