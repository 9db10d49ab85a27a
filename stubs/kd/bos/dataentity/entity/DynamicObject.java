/*
 * Stand-in for the platform's DynamicObject: a map-backed, schemaless record of an entity. It reads
 * dotted paths through references ("org.id", "creator.name"), the "_id" suffix of a reference, and
 * converts on read. A reference read from the store is loaded when first read, so it shows the
 * current record. The keys in the map are the properties that were loaded or set; a save writes
 * back only those.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** An object of no entity: it has no properties, so every read gives null. */
    public DynamicObject() {
        this(new DynamicObjectType(null));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stand-in internals: the loaded or set properties. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (v instanceof Store.Ref) {
                v = Store.resolve((Store.Ref) v);
                values.put(key, v);
            }
            return v;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
            return null;
        }
        if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof Store.Ref) {
                return ((Store.Ref) ref).id;
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        // A name the object does not hold gives null here; on the platform, reading a property
        // that its type does not declare throws.
        return null;
    }

    public Object get(int index) {
        return get(values.keySet().toArray(new String[0])[index]);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public Date getDate(String key) {
        return toDate(get(key));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String text = v.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), this);
        rows.untouched = true;
        values.put(key, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
