// Stand-in for the Firebase Realtime Database client, which can't be had here (see README):
// what a place of the in-memory tree held when the snapshot was taken.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** Builds an object of the given class from the stored map, field by field, as the server's client does. */
    public <T> T getValue(Class<T> valueType) {
        if (!(value instanceof Map)) return null;
        try {
            T object = valueType.newInstance();
            for (Field field : valueType.getFields()) {
                Object stored = ((Map<?, ?>) value).get(field.getName());
                if (stored == null || Modifier.isStatic(field.getModifiers())) continue;
                if (field.getType() == int.class) field.setInt(object, ((Number) stored).intValue());
                else field.set(object, stored);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A String or boolean as it is, a number as a Long, an object as a map of its public fields. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Every number becomes a Long here, so 1.5 is stored as 1; Firebase keeps fractions as
        // Double.
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                Object stored = toStored(field.get(value));
                if (stored != null) map.put(field.getName(), stored);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return map;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }
}
