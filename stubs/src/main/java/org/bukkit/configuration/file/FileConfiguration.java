// Stand-in for Paper's API: reads values of a loaded configuration by dotted path.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileConfiguration {
    protected Map<?, ?> root = new LinkedHashMap<>();

    private Object get(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0.0;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value != null && !(value instanceof Map) && !(value instanceof List)) {
                    out.add(value.toString());
                }
            }
        }
        return out;
    }

    /**
     * Decimal entries such as 2.5 fail Integer.valueOf and are dropped, where Bukkit keeps their
     * intValue, 2.
     */
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (String value : getStringList(path)) {
            try {
                out.add(Integer.valueOf(value));
            } catch (NumberFormatException ignored) {
                // Bukkit skips entries that are not numbers.
            }
        }
        return out;
    }
}
