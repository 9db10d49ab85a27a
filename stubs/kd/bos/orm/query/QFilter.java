/*
 * Stand-in for the platform's QFilter: a condition on a property path, evaluated by the in-memory
 * store. and/or change the filter in place and return it; they join left to right, and a filter
 * passed in keeps its own brackets. A path through an entry matches when any row matches.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public Object getValue() {
        return value;
    }

    /** Evaluates on a stored record; rows, when given, fix the current row of an entry. */
    public boolean matches(Map<String, Object> rec, Map<String, Map<String, Object>> rows) {
        boolean result = test(Store.values(rec, property, rows));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(rec, rows);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(List<Object> candidates) {
        for (Object candidate : candidates) {
            if (test(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object actual) {
        if (actual instanceof Store.Ref) {
            actual = ((Store.Ref) actual).id;
        }
        switch (cp) {
            case "is null":
                return actual == null || actual.toString().trim().isEmpty();
            case "is not null":
                return actual != null && !actual.toString().trim().isEmpty();
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            default:
                break;
        }
        actual = withDefault(actual, value);
        if (actual == null || value == null) {
            return false;
        }
        if ("like".equals(cp)) {
            String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return actual.toString().matches(regex);
        }
        int c = Store.compare(actual, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object item : items(value)) {
            Object a = withDefault(actual, item);
            if (a != null && item != null && Store.compare(a, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** A missing value reads as the database default of the compared type: 0, "" or false. */
    private static Object withDefault(Object actual, Object compared) {
        if (actual != null || compared instanceof Date) {
            return actual;
        }
        if (compared instanceof Number) {
            return 0L;
        }
        if (compared instanceof Boolean) {
            return Boolean.FALSE;
        }
        return compared == null ? null : "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(" ").append(nest[0]).append(" ").append(nest[1]);
        }
        return sb.append(")").toString();
    }
}
