// Stands in for the afinal library (net.tsz.afinal), which no registry serves; only the calls this app makes.
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;

/**
 * One row of a raw query, column name to value.
 */
public class DbModel {

    private HashMap<String, Object> dataMap = new HashMap<>();

    public Object get(String column) {
        return dataMap.get(column);
    }

    /**
     * As in afinal, an SQL NULL or a missing column reads as the text "null".
     */
    public String getString(String column) {
        return String.valueOf(get(column));
    }

    /**
     * An SQL NULL or a missing column reads as 0.
     */
    public long getLong(String column) {
        Object value = get(column);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString());
    }

    public void set(String column, Object value) {
        dataMap.put(column, value);
    }
}
