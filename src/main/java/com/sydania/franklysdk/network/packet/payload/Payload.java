package com.sydania.franklysdk.network.packet.payload;

import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the two payload forms. Equality and hashing compare normalized trees, so each call walks
 * the whole content again.
 */
public abstract class Payload {

    /**
     * One Gson instance is shared by every payload.
     */
    protected static final Gson GSON = new Gson();

    public static Payload fromJson(String json) {
        return new JsonPayload(json);
    }

    public static Payload fromObject(Object item) {
        return new ObjectPayload(item);
    }

    /**
     * Converts an item into a tree of boxed primitives, Strings, ArrayLists and HashMaps that Gson
     * can write. Arrays and lists become lists, map keys become strings, and any other object
     * becomes a map of its fields. The item must not contain reference cycles, since every
     * reference is followed.
     */
    public static Object normalize(Object item) throws IllegalArgumentException, IllegalAccessException {
        Object normalized = null;
        if (item == null) {
            normalized = null;
        }
        else {
            Class<? extends Object> clazz = item.getClass();
            if (clazz == Boolean.TYPE || clazz == Boolean.class) {
                normalized = (Boolean) item;
            }
            else if (clazz == Byte.TYPE || clazz == Byte.class) {
                normalized = (Byte) item;
            }
            else if (clazz == Character.TYPE || clazz == Character.class) {
                normalized = (Character) item;
            }
            else if (clazz == Integer.TYPE || clazz == Integer.class) {
                normalized = (Integer) item;
            }
            else if (clazz == Long.TYPE || clazz == Long.class) {
                normalized = (Long) item;
            }
            else if (clazz == Float.TYPE || clazz == Float.class) {
                normalized = (Float) item;
            }
            else if (clazz == Double.TYPE || clazz == Double.class) {
                normalized = (Double) item;
            }
            else if (clazz == Short.TYPE || clazz == Short.class) {
                normalized = (Short) item;
            }
            else if (item instanceof CharSequence) {
                // Any CharSequence, such as a StringBuilder, is copied into a plain String.
                normalized = String.valueOf(item);
            }
            else if (clazz.isArray()) {
                normalized = new ArrayList<Object>();
                int len = Array.getLength(item);
                for (int i = 0; i < len; i++) {
                    ((ArrayList<Object>) normalized).add(normalize(Array.get(item, i)));
                }
            }
            else if (item instanceof List) {
                normalized = new ArrayList<Object>();
                for (Object subitem : (List<?>) item) {
                    ((ArrayList<Object>) normalized).add(normalize(subitem));
                }
            }
            else if (item instanceof Map) {
                // Keys with the same string form, such as Integer 1 and "1", collapse into a
                // single entry.
                normalized = new HashMap<String, Object>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                    ((Map<String, Object>) normalized).put(String.valueOf(entry.getKey()),
                            normalize(entry.getValue()));
                }
            }
            else {
                normalized = new HashMap<String, Object>();
                // Only fields declared on this class are read; fields inherited from superclasses
                // are not included.
                for (Field field : clazz.getDeclaredFields()) {
                    // Needed so that private fields can be read.
                    field.setAccessible(true);
                    int modifiers = field.getModifiers();
                    Mapping mapping = field.getAnnotation(Mapping.class);
                    boolean expose = true;
                    String key = field.getName();
                    Mapping.Zero zero = Mapping.Zero.Keep;
                    if (mapping != null) {
                        expose = mapping.expose();
                        // With an annotation, its name replaces the field name as the key. Two
                        // fields mapped to the same name leave only the later one.
                        key = mapping.name();
                        zero = mapping.zero();
                    }
                    // Static and transient fields are always left out, even when annotated with
                    // expose set to true.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                        expose = false;
                    }
                    // Discard drops the field only when isZero holds, for example for null, false,
                    // "" or an Integer 0. Keep writes these values.
                    if (expose && zero == Mapping.Zero.Discard && isZero(field.get(item))) {
                        expose = false;
                    }
                    if (expose) {
                        ((Map<String, Object>) normalized).put(key, normalize(field.get(item)));
                    }
                }
            }
        }
        return normalized;
    }

    /**
     * Only null, false, empty text, and an Integer or Long equal to 0 count as zero. A Short, Byte
     * or Double 0 does not.
     */
    static boolean isZero(Object object) {
        boolean zero = true;
        if (object == null) {
            zero = true;
        }
        else if (object instanceof Boolean) {
            zero = !((Boolean) object).booleanValue();
        }
        else if (object instanceof CharSequence) {
            zero = ((CharSequence) object).length() == 0;
        }
        else if (object instanceof Integer) {
            zero = ((Integer) object).intValue() == 0;
        }
        else if (object instanceof Long) {
            zero = ((Long) object).longValue() == 0L;
        }
        else {
            zero = false;
        }
        return zero;
    }

    /**
     * Both subclasses must return the same tree shape for equal content, because equals and
     * hashCode rely on it.
     */
    public abstract Object getNormalized();

    public abstract <T> T toObject(Class<T> classOfT);

    public abstract String toJson();

    /**
     * Indicates whether some other object is "equal to" this one.
     * <p/>
     * The {@code equals} method implements an equivalence relation
     * on non-null object references:
     * <ul>
     * <li>It is <i>reflexive</i>: for any non-null reference value
     * {@code x}, {@code x.equals(x)} should return
     * {@code true}.
     * <li>It is <i>symmetric</i>: for any non-null reference values
     * {@code x} and {@code y}, {@code x.equals(y)}
     * should return {@code true} if and only if
     * {@code y.equals(x)} returns {@code true}.
     * <li>It is <i>transitive</i>: for any non-null reference values
     * {@code x}, {@code y}, and {@code z}, if
     * {@code x.equals(y)} returns {@code true} and
     * {@code y.equals(z)} returns {@code true}, then
     * {@code x.equals(z)} should return {@code true}.
     * <li>It is <i>consistent</i>: for any non-null reference values
     * {@code x} and {@code y}, multiple invocations of
     * {@code x.equals(y)} consistently return {@code true}
     * or consistently return {@code false}, provided no
     * information used in {@code equals} comparisons on the
     * objects is modified.
     * <li>For any non-null reference value {@code x},
     * {@code x.equals(null)} should return {@code false}.
     * </ul>
     * <p/>
     * <p/>
     * The {@code equals} method for class {@code Object} implements
     * the most discriminating possible equivalence relation on objects;
     * that is, for any non-null reference values {@code x} and
     * {@code y}, this method returns {@code true} if and only
     * if {@code x} and {@code y} refer to the same object
     * ({@code x == y} has the value {@code true}).
     * <p/>
     * <p/>
     * Note that it is generally necessary to override the {@code hashCode}
     * method whenever this method is overridden, so as to maintain the
     * general contract for the {@code hashCode} method, which states
     * that equal objects must have equal hash codes.
     *
     * @param o the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj
     *         argument; {@code false} otherwise.
     * @see #hashCode()
     * @see {@link HashMap}
     */
    @Override
    public boolean equals(Object o) {

        boolean areEquals = true;

        if (this == o) { areEquals = true; }
        else if (o == null || getClass() != o.getClass()) { areEquals = false; }
        else {

            Payload payload = (Payload) o;

            Object mine = getNormalized();
            Object that = payload.getNormalized();

            // Payloads of the same class are equal when their normalized trees are equal. Because
            // of the class check, a JsonPayload never equals an ObjectPayload.
            areEquals = mine != null ? mine.equals(that) : that == null;
        }

        return areEquals;
    }

    /**
     * Returns a hash code value for the object. This method is
     * supported for the benefit of hash tables such as those provided by
     * {@link HashMap}.
     *
     * @return a hash code value for this object.
     * @see #equals(Object)
     * @see {@link HashMap}
     */
    @Override
    public int hashCode() {
        // Uses the same normalized tree as equals, so equal payloads hash alike.
        Object normalized = getNormalized();
        return normalized != null ? normalized.hashCode() : 0;
    }
}
