// Stands in for the afinal library (net.tsz.afinal), which no registry serves; only the calls this app makes.
package net.tsz.afinal.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Table and column names for an entity class, as afinal names them.
 */
public class ClassUtils {

    /**
     * The table is named after the class, with the dots of its full name turned into underscores.
     */
    public static String getTableName(Class<?> clazz) {
        return clazz.getName().replace('.', '_');
    }

    /**
     * The stored fields: every non-static, non-transient field of a plain type. A column has the
     * name of its field; the field "id" is the primary key.
     */
    public static List<Field> getColumnFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !isPlainType(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static boolean isPlainType(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
                || type == Boolean.class || type == Short.class || type == Byte.class
                || type == Float.class || type == Double.class || type == Character.class;
    }
}
