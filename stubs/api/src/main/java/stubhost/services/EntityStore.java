// Part of the wiki-server stand-in: stands in for the host's ActiveObjects service
// (com.atlassian.activeobjects.external.ActiveObjects), an in-memory table per entity interface.
package stubhost.services;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.Accessor;
import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.OneToOne;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;

/**
 * Rows are maps from column name (FOO_BAR for getFooBar, or the name an @Accessor / @PrimaryKey
 * gives, in the same spelling) to value, kept per entity type in insertion order. Entities are
 * dynamic proxies holding a copy of their row: setters change the copy, save() writes it back. An
 * entity-typed field stores the other entity's key in column NAME_ID.
 */
final class EntityStore implements ActiveObjects {

    private static final Pattern CONDITION = Pattern.compile("\\s*[\"`]?(\\w+)[\"`]?\\s*(<=|>=|<>|!=|=|<|>)\\s*(.+?)\\s*");
    private static final Pattern AND = Pattern.compile("\\s+AND\\s+", Pattern.CASE_INSENSITIVE);

    // rows by primary key, per entity type
    private final Map<Class<?>, Map<Object, Map<String, Object>>> tables = new HashMap<>();
    private final Map<Class<?>, Integer> lastIds = new HashMap<>();

    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> row = new HashMap<>();
        for (DBParam param : params) {
            row.put(column(param.getField()), param.getValue());
        }
        String keyColumn = keyColumn(type);
        if (Entity.class.isAssignableFrom(type)) {
            // In this stub, Entity keys count up from 1 for each type and live only in memory.
            // With ActiveObjects, the table's auto-increment column assigns them.
            int id = lastIds.merge(type, 1, Integer::sum);
            row.put(keyColumn, id);
        }
        Object key = row.get(keyColumn);
        if (key == null) {
            throw new ActiveObjectsException("Primary key " + keyColumn + " of " + type.getSimpleName() + " must not be null");
        }
        Map<Object, Map<String, Object>> table = table(type);
        if (table.containsKey(key)) {
            throw new ActiveObjectsException("Duplicate primary key " + keyColumn + "=" + key + " in " + type.getSimpleName());
        }
        table.put(key, row);
        return proxy(type, key, row);
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        Map<String, Object> row = table(type).get(key);
        return row == null ? null : proxy(type, key, row);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<T> found = new ArrayList<>();
        // Matching rows come back in the order they were created, because each table is a
        // LinkedHashMap. ActiveObjects with a query that has no ORDER BY leaves the order to the
        // database.
        for (Map.Entry<Object, Map<String, Object>> row : table(type).entrySet()) {
            if (matches(row.getValue(), query.getWhereClause(), query.getWhereParams())) {
                found.add(proxy(type, row.getKey(), row.getValue()));
            }
        }
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type, found.size());
        return found.toArray(result);
    }

    @Override
    public synchronized <K> int count(Class<? extends RawEntity<K>> type) {
        return table(type).size();
    }

    @Override
    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            if (entity != null) {
                Row row = (Row) Proxy.getInvocationHandler(entity);
                table(row.type).remove(row.key);
            }
        }
    }

    private Map<Object, Map<String, Object>> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private <T> T proxy(Class<T> type, Object key, Map<String, Object> row) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Row(type, key, new HashMap<>(row))));
    }

    /** True when the row satisfies every "COLUMN op value" condition of the where clause (joined by AND). */
    private static boolean matches(Map<String, Object> row, String where, Object[] params) {
        if (where == null || where.isBlank()) {
            return true;
        }
        int nextParam = 0;
        // Only conditions joined by AND are understood here, each a column compared with ?, a
        // quoted string or a number. Anything else, such as OR, IN, LIKE, IS NULL or parentheses,
        // throws ActiveObjectsException in this stub, whereas ActiveObjects hands the where clause
        // to the database as SQL.
        for (String condition : AND.split(where.trim())) {
            Matcher m = CONDITION.matcher(condition);
            if (!m.matches()) {
                throw new ActiveObjectsException("Unsupported where clause: " + where);
            }
            String operand = m.group(3);
            Object value;
            if (operand.equals("?")) {
                value = params[nextParam++];
            } else if (operand.startsWith("'") && operand.endsWith("'") && operand.length() >= 2) {
                value = operand.substring(1, operand.length() - 1).replace("''", "'");
            } else {
                value = Double.valueOf(operand);
            }
            if (!compare(row.get(column(m.group(1))), m.group(2), value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean compare(Object field, String op, Object value) {
        if (field == null || value == null) {
            return false;
        }
        int c = field instanceof Number a && value instanceof Number b
                ? Double.compare(a.doubleValue(), b.doubleValue())
                : field.toString().compareTo(value.toString());
        return switch (op) {
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            case ">=" -> c >= 0;
            case "=" -> c == 0;
            default -> c != 0;
        };
    }

    /** The column of a field name: camelCase becomes UPPER_SNAKE; names without lower case stay. */
    static String column(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private static String keyColumn(Class<?> type) {
        for (Method method : type.getMethods()) {
            PrimaryKey primaryKey = method.getAnnotation(PrimaryKey.class);
            if (primaryKey != null) {
                return column(primaryKey.value());
            }
        }
        return "ID";
    }

    /** The column a getter or setter reads or writes. */
    private static String column(Method method) {
        Accessor accessor = method.getAnnotation(Accessor.class);
        PrimaryKey primaryKey = method.getAnnotation(PrimaryKey.class);
        if (accessor != null) {
            return column(accessor.value());
        }
        if (primaryKey != null) {
            return column(primaryKey.value());
        }
        String name = method.getName().replaceFirst("^(get|set|is)", "");
        Class<?> fieldType = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : method.getReturnType();
        return column(name) + (RawEntity.class.isAssignableFrom(fieldType) ? "_ID" : "");
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type == boolean.class) {
                return false;
            }
            return type.isPrimitive() ? convert(0, type) : null;
        }
        if (value instanceof Number n) {
            if (type == long.class || type == Long.class) {
                return n.longValue();
            }
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            }
        }
        return value;
    }

    /** One entity: its type, key and a copy of its row. */
    private final class Row implements InvocationHandler {
        final Class<?> type;
        final Object key;
        final Map<String, Object> values;

        Row(Class<?> type, Object key, Map<String, Object> values) {
            this.type = type;
            this.key = key;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int argCount = args == null ? 0 : args.length;
            if (name.equals("equals") && argCount == 1) {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Row other
                        && other.type == type && other.key.equals(key);
            }
            if (name.equals("hashCode") && argCount == 0) {
                return type.hashCode() * 31 + key.hashCode();
            }
            if (name.equals("toString") && argCount == 0) {
                return type.getSimpleName() + "[" + key + "]";
            }
            if (name.equals("save") && argCount == 0) {
                synchronized (EntityStore.this) {
                    Map<String, Object> stored = table(type).get(key);
                    if (stored != null) {
                        stored.putAll(values);
                    }
                }
                return null;
            }
            if (name.equals("getID") && argCount == 0) {
                return key;
            }
            if (argCount == 1) {
                Object value = args[0] instanceof RawEntity<?> entity ? ((Row) Proxy.getInvocationHandler(entity)).key : args[0];
                values.put(column(method), value);
                return null;
            }
            Class<?> returnType = method.getReturnType();
            OneToOne oneToOne = method.getAnnotation(OneToOne.class);
            if (oneToOne != null) {
                return reverse(returnType, oneToOne.reverse());
            }
            Object value = values.get(column(method));
            if (RawEntity.class.isAssignableFrom(returnType)) {
                synchronized (EntityStore.this) {
                    Map<String, Object> row = value == null ? null : table(returnType).get(value);
                    return row == null ? null : proxy(returnType, value, row);
                }
            }
            return convert(value, returnType);
        }

        /** The entity of the other type whose getter named reverse returns this entity. */
        private Object reverse(Class<?> otherType, String reverse) {
            try {
                String otherColumn = column(otherType.getMethod(reverse));
                synchronized (EntityStore.this) {
                    for (Map.Entry<Object, Map<String, Object>> row : table(otherType).entrySet()) {
                        if (key.equals(row.getValue().get(otherColumn))) {
                            return proxy(otherType, row.getKey(), row.getValue());
                        }
                    }
                }
                return null;
            } catch (NoSuchMethodException e) {
                throw new ActiveObjectsException("No getter " + reverse + " on " + otherType.getName(), e);
            }
        }
    }
}
