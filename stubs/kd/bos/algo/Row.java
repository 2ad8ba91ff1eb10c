// Stand-in for the host platform's Row, written from its callers.
package kd.bos.algo;

import java.util.Map;

/**
 * One row of a DataSet, read by column label (case-insensitive).
 */
public class Row {

    private final Map<String, Integer> index;

    private final Object[] values;

    Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    private Object get(String field) {
        Integer i = index.get(field.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values[i];
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
