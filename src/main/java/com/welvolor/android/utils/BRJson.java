/*
 * Maps JSON objects to and from beans by reflection over each non-static, non-synthetic instance
 * field, including inherited ones, using field names as JSON keys. Reading handles int, boolean,
 * String and enum fields. Writing puts each field's value as is, except enums, which are written
 * by name.
 */
package com.welvolor.android.utils;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class BRJson {

    /**
     * The type needs a no-argument constructor.
     */
    public static <T> T toBean(String json, Class<T> type) throws Exception {
        return toBean(json, type.getDeclaredConstructor().newInstance());
    }

    public static <T> T toBean(String json, T bean) throws Exception {
        JSONObject object = new JSONObject(json);
        for (Field field : getAllFields(bean.getClass())) {
            String name = field.getName();
            // An absent key and a JSON null both keep the field's initial value; ApiResult.code,
            // for example, stays -1.
            if (object.isNull(name)) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            // Any field type other than int, boolean or String is read as an enum name. An unknown
            // constant name throws IllegalArgumentException and aborts the whole read.
            if (type == int.class) {
                value = object.getInt(name);
            } else if (type == boolean.class) {
                value = object.getBoolean(name);
            } else if (type == String.class) {
                value = object.getString(name);
            } else {
                value = Enum.valueOf((Class) type, object.getString(name));
            }
            field.setAccessible(true);
            field.set(bean, value);
        }
        return bean;
    }

    public static String toJson(Object bean) throws Exception {
        JSONObject object = new JSONObject();
        for (Field field : getAllFields(bean.getClass())) {
            field.setAccessible(true);
            Object value = field.get(bean);
            // org.json's put with a null value removes the key, so null fields such as an unset
            // orderNum are left out of the output.
            object.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        return object.toString();
    }

    public static List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks up the class chain, stopping before Object. Subclass fields come first, then each
        // superclass's fields.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
