// Stand-in for the Firestore client: an in-memory database for this process.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stored values as Firestore keeps them: String, Boolean, Long, Double, java.util.Date, List and
 * Map<String, Object>, each document a deep copy of what was written. Also the bean mapping of
 * toObject and set(POJO), and the ordering of values.
 */
final class Values {
    /** What getField returns for a field the document does not have (a stored null is null). */
    static final Object MISSING = new Object();

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Values() {
    }

    static String autoId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    /** A path given to collection() or document(): non-empty segments, an odd count of them. */
    static String checkPath(String path) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        String[] segments = path.split("/", -1);
        if (Arrays.asList(segments).contains("") || segments.length % 2 == 0) {
            throw new IllegalArgumentException("Invalid path: '" + path + "'");
        }
        return path;
    }

    static Map<String, Object> fieldMap(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        // A trailing key with no value is silently dropped here, unlike Firestore's update, which
        // throws IllegalArgumentException when the field and value arguments do not come in pairs.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            map.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return map;
    }

    /** The data of set() or update(): a Map or a POJO, normalized. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        Object value = normalize(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        }
        return (Map<String, Object>) value;
    }

    /** A written value in stored form: ints become Long, floats Double, collections and maps fresh copies, POJOs maps. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are turned into strings here, while Firestore's mapper rejects
                // maps whose keys are not strings.
                map.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
            return map;
        }
        // Object arrays are accepted and stored as lists in this stub, unlike Firestore, which
        // refuses to serialize arrays and asks for Lists instead.
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            List<Object> list = new ArrayList<>();
            for (Object item : items) {
                list.add(normalize(item));
            }
            return list;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return beanToMap(value);
    }

    /** The POJO's properties: public getters (getX, isX) and public fields. */
    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // Annotations such as @Exclude, @PropertyName and @ServerTimestamp are not looked at
            // here, unlike Firestore's mapper, so every public getter and field is written under
            // its plain name.
            for (Method method : bean.getClass().getMethods()) {
                String name = method.getName();
                if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                        || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
                    continue;
                }
                if (name.startsWith("get") && name.length() > 3) {
                    map.put(propertyName(name.substring(3)), normalize(method.invoke(bean)));
                } else if (name.startsWith("is") && name.length() > 2) {
                    map.put(propertyName(name.substring(2)), normalize(method.invoke(bean)));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !map.containsKey(field.getName())) {
                    map.put(field.getName(), normalize(field.get(bean)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize object of class " + bean.getClass().getName(), e);
        }
        return map;
    }

    /** "NomCode" -> "nomCode", "URL" -> "url", as Firestore names a getter's or setter's property. */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /** A deep copy; a server timestamp becomes the write's time. */
    static Object copy(Object value, Date now) {
        if (value instanceof FieldValue) {
            return new Date(now.getTime());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue(), now));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item, now));
            }
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map, Date now) {
        return (Map<String, Object>) copy(map, now);
    }

    /** The value at a dotted field path, or MISSING. */
    static Object getField(Map<String, Object> data, String path) {
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        map.put(parts[parts.length - 1], value);
    }

    /** Firestore equality: numbers by value (1 equals 1.0), lists item by item. */
    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!equal(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    static boolean contains(Object array, Object wanted) {
        if (array instanceof List) {
            for (Object item : (List<?>) array) {
                if (equal(item, wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Firestore's value order: null, booleans, numbers, dates, strings, lists, maps. */
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int i = 0; i < x.size() && i < y.size(); i++) {
                int c = compare(x.get(i), y.get(i));
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        // Two maps always compare as equal in this stub, whereas Firestore orders maps by their
        // keys and then their values.
        return 0;
    }

    private static int rank(Object value) {
        if (value == null || value == MISSING) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Date) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        if (value instanceof List) {
            return 5;
        }
        return 6;
    }

    /**
     * A new object of the class (it needs a no-argument constructor) with each field of the data set
     * through its public setter, else the field of that name; keys with neither are ignored.
     */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        }
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                setProperty(object, entry.getKey(), entry.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
        return object;
    }

    private static void setProperty(Object object, String name, Object value) throws ReflectiveOperationException {
        for (Method method : object.getClass().getMethods()) {
            String methodName = method.getName();
            if (methodName.startsWith("set") && methodName.length() > 3 && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers()) && propertyName(methodName.substring(3)).equals(name)) {
                Object converted = convert(value, method.getGenericParameterTypes()[0], name);
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
                    method.invoke(object, converted);
                }
                return;
            }
        }
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // Declared fields of any visibility are set here through setAccessible, unlike
            // Firestore, which fills only public fields or properties that have a public setter.
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(name) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    Object converted = convert(value, field.getGenericType(), name);
                    if (converted != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(object, converted);
                    }
                    return;
                }
            }
        }
    }

    /** A stored value as the given Java type; numbers convert between Long, Integer, Double (and to String). */
    private static Object convert(Object value, Type type, String name) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (value == null) {
            return null;
        }
        if (raw == Object.class) {
            return copy(value, null);
        }
        if (raw == String.class) {
            if (value instanceof String || value instanceof Number) {
                // A stored number is turned into its text here, where Firestore throws for a
                // non-string value read into a String.
                return String.valueOf(value);
            }
        } else if (raw == Long.class || raw == long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        } else if (raw == Integer.class || raw == int.class) {
            if (value instanceof Number) {
                // intValue silently truncates a Long outside the 32-bit range, unlike Firestore,
                // which throws when the stored number does not fit an int.
                return ((Number) value).intValue();
            }
        } else if (raw == Double.class || raw == double.class) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        } else if (raw == Float.class || raw == float.class) {
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
        } else if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
        } else if (raw == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
        } else if (raw.isAssignableFrom(ArrayList.class)) {
            if (value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(convert(item, typeArgument(type, 0), name));
                }
                return list;
            }
        } else if (raw.isAssignableFrom(HashMap.class)) {
            if (value instanceof Map) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put((String) entry.getKey(), convert(entry.getValue(), typeArgument(type, 1), name));
                }
                return map;
            }
        } else if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return toObject(map, raw);
        }
        // An enum type lands here and throws, unlike Firestore, which reads an enum back from its
        // stored name.
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + raw.getSimpleName() + " (found in field '" + name + "')");
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }
}
