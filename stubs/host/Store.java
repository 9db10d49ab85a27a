/*
 * Part of the platform stand-in: the in-memory database behind BusinessDataServiceHelper,
 * QueryServiceHelper, SaveServiceHelper and ORM. Records are kept per entity id as maps; a
 * reference is kept as a Ref (entity + id), an entry as a list of row maps with their own ids.
 */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every entity's records in a static in-memory map for the life of the JVM, unlike the
 * platform's database, so nothing persists between runs and clear() drops all entities at once;
 * filters, ordering and field selection are evaluated in Java over these maps rather than by SQL.
 */
public final class Store {
    /** A stored reference to a record of another entity. */
    public static final class Ref {
        public final String entity;
        public final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = pk(id);
        }

        @Override
        public String toString() {
            return entity + "#" + id;
        }
    }

    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> DATA = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    public static long nextId() {
        return SEQ.getAndIncrement();
    }

    /** Normalises a pk: numbers and numeric text become Long. */
    public static Object pk(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) id).trim());
        }
        return id;
    }

    private static LinkedHashMap<Object, Map<String, Object>> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized Collection<Map<String, Object>> records(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized Map<String, Object> record(String entity, Object id) {
        return table(entity).get(pk(id));
    }

    /** The properties seen on the stored records of an entity. */
    public static synchronized Set<String> propertyNames(String entity) {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> rec : table(entity).values()) {
            names.addAll(rec.keySet());
        }
        return names;
    }

    /** Seeds a record whose values are already in stored form (Ref, row lists, dates). */
    public static synchronized void seed(String entity, Map<String, Object> rec) {
        rec.put("id", giveId(rec.get("id")));
        for (Object v : rec.values()) {
            if (v instanceof List) {
                for (Object row : (List<?>) v) {
                    ((Map<String, Object>) row).put("id", giveId(((Map<?, ?>) row).get("id")));
                }
            }
        }
        table(entity).put(rec.get("id"), rec);
    }

    private static Object giveId(Object id) {
        Object pk = pk(id);
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            return nextId();
        }
        if (pk instanceof Long) {
            SEQ.accumulateAndGet((Long) pk + 1, Math::max);
        }
        return pk;
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(pk(id)) != null;
    }

    public static DynamicObject resolve(Ref ref) {
        Map<String, Object> rec = record(ref.entity, ref.id);
        if (rec == null) {
            DynamicObject bare = new DynamicObject(new DynamicObjectType(ref.entity));
            bare.setPkValue(ref.id);
            return bare;
        }
        return toObject(ref.entity, rec, null);
    }

    // ---------------------------------------------------------------- save

    private static final Object SKIP = new Object();

    /** Writes back the loaded or set properties of the object; gives ids to it and new rows. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        Object id = giveId(obj.getPkValue());
        obj.setPkValue(id);
        Map<String, Object> stored = table(entity).computeIfAbsent(id, k -> new LinkedHashMap<>());
        write(obj, stored);
    }

    private static void write(DynamicObject obj, Map<String, Object> stored) {
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
            Object v = stored(e.getValue(), stored.get(e.getKey()));
            if (v != SKIP) {
                stored.put(e.getKey(), v);
            }
        }
    }

    private static Object stored(Object value, Object old) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return new Ref(ref.getDynamicObjectType().getName(), ref.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.untouched && rows.isEmpty()) {
                return SKIP;
            }
            Map<Object, Map<String, Object>> oldRows = new HashMap<>();
            if (old instanceof List) {
                for (Object row : (List<?>) old) {
                    oldRows.put(((Map<?, ?>) row).get("id"), (Map<String, Object>) row);
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (DynamicObject row : rows) {
                Object rowId = giveId(row.getPkValue());
                row.setPkValue(rowId);
                Map<String, Object> base = new LinkedHashMap<>();
                if (oldRows.containsKey(rowId)) {
                    base.putAll(oldRows.get(rowId));
                }
                write(row, base);
                list.add(base);
            }
            return list;
        }
        return value;
    }

    // ---------------------------------------------------------------- read

    /** Selected top-level keys, each with the row fields selected under it (empty: all). */
    private static Map<String, Set<String>> selection(String fields) {
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*")) {
            return null;
        }
        Map<String, Set<String>> select = new LinkedHashMap<>();
        for (String[] f : fieldList(fields)) {
            String path = f[0];
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            Set<String> sub = select.computeIfAbsent(head, k -> new LinkedHashSet<>());
            if (dot > 0) {
                String rest = path.substring(dot + 1);
                int dot2 = rest.indexOf('.');
                sub.add(dot2 < 0 ? rest : rest.substring(0, dot2));
            } else {
                sub.add("*");
            }
        }
        return select;
    }

    /** Each selected field as {path, key}: "x as y" and "x y" give key y. */
    public static List<String[]> fieldList(String fields) {
        List<String[]> list = new ArrayList<>();
        for (String part : fields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            list.add(new String[]{words[0], words[words.length - 1]});
        }
        return list;
    }

    public static DynamicObject toObject(String entity, Map<String, Object> rec, Map<String, Set<String>> select) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.setPkValue(rec.get("id"));
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            Set<String> sub = select == null ? null : select.get(e.getKey());
            if (select != null && sub == null) {
                continue;
            }
            if (e.getValue() instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(e.getKey()), obj);
                Map<String, Set<String>> rowSelect = null;
                if (sub != null && !sub.contains("*")) {
                    rowSelect = new HashMap<>();
                    for (String s : sub) {
                        rowSelect.put(s, new LinkedHashSet<>());
                    }
                }
                for (Object row : (List<?>) e.getValue()) {
                    rows.add(toObject(e.getKey(), (Map<String, Object>) row, rowSelect));
                }
                obj.values().put(e.getKey(), rows);
            } else {
                obj.values().put(e.getKey(), e.getValue());
            }
        }
        return obj;
    }

    public static synchronized List<DynamicObject> load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Map<String, Set<String>> select = selection(fields);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> rec : find(entity, filters, orderBy)) {
            if (top >= 0 && list.size() >= top) {
                break;
            }
            list.add(toObject(entity, rec, select));
        }
        return list;
    }

    public static synchronized List<Map<String, Object>> find(String entity, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> rec : table(entity).values()) {
            if (matches(rec, filters, null)) {
                list.add(rec);
            }
        }
        sort(list, orderBy);
        return list;
    }

    private static boolean matches(Map<String, Object> rec, QFilter[] filters, Map<String, Map<String, Object>> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(rec, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<Map<String, Object>> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Map<String, Object>> c = (a, b) -> compareNullable(first(a, words[0]), first(b, words[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    private static Object first(Map<String, Object> rec, String path) {
        List<Object> values = values(rec, path, null);
        return values.isEmpty() ? null : values.get(0);
    }

    private static int compareNullable(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** Flat rows of a query: one per row of the selected entry, keyed by the selected path or alias. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> select = fieldList(fields == null ? "id" : fields);
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        List<Map<String, Object>> all = new ArrayList<>(table(entity).values());
        sort(all, orderBy);
        for (Map<String, Object> rec : all) {
            String entry = null;
            for (String[] f : select) {
                int dot = f[0].indexOf('.');
                if (dot > 0 && rec.get(f[0].substring(0, dot)) instanceof List) {
                    entry = f[0].substring(0, dot);
                    break;
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            if (entry == null) {
                rows.add(null);
            } else {
                rows.addAll((List<Map<String, Object>>) rec.get(entry));
                if (rows.isEmpty()) {
                    rows.add(null);
                }
            }
            for (Map<String, Object> row : rows) {
                Map<String, Map<String, Object>> current = null;
                if (entry != null) {
                    current = new HashMap<>();
                    current.put(entry, row);
                }
                if (!matches(rec, filters, current)) {
                    continue;
                }
                if (top >= 0 && out.size() >= top) {
                    return out;
                }
                DynamicObject flat = new DynamicObject(new DynamicObjectType(entity));
                for (String[] f : select) {
                    List<Object> values = values(rec, f[0], current);
                    flat.values().put(f[1], values.isEmpty() ? null : values.get(0));
                }
                out.add(flat);
            }
        }
        return out;
    }

    /** The values a path reaches in a record: several through an entry, unless its row is given. */
    public static List<Object> values(Map<String, Object> rec, String path, Map<String, Map<String, Object>> rows) {
        List<Object> out = new ArrayList<>();
        collect(rec, path, rows, out, "");
        return out;
    }

    private static void collect(Map<String, Object> rec, String path, Map<String, Map<String, Object>> rows, List<Object> out, String prefix) {
        if (rec == null) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Object v = rec.get(head);
        if (v == null && head.endsWith("_id") && rec.get(head.substring(0, head.length() - 3)) instanceof Ref) {
            v = ((Ref) rec.get(head.substring(0, head.length() - 3))).id;
        }
        if (v instanceof List) {
            String key = prefix + head;
            List<Map<String, Object>> list = rows != null && rows.containsKey(key)
                    ? java.util.Collections.singletonList(rows.get(key)) : (List<Map<String, Object>>) v;
            if (list.isEmpty()) {
                out.add(null);
            }
            for (Map<String, Object> row : list) {
                if (rest == null) {
                    out.add(row == null ? null : row.get("id"));
                } else {
                    collect(row, rest, rows, out, key + ".");
                }
            }
        } else if (v instanceof Ref) {
            Ref ref = (Ref) v;
            if (rest == null || rest.equals("id")) {
                out.add(ref.id);
            } else {
                collect(record(ref.entity, ref.id), rest, null, out, "");
            }
        } else {
            out.add(rest == null ? v : null);
        }
    }

    // ---------------------------------------------------------------- comparison

    /** Compares a stored value with a filter value: numbers as numbers, dates as dates, else text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Ref) {
            a = ((Ref) a).id;
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            java.util.Date da = DynamicObject.toDate(a);
            java.util.Date db = DynamicObject.toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v != null && v.toString().trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }
}
