/*
 * Stand-in for the platform's QueryServiceHelper: flat query rows from the in-memory store, one per
 * row of a selected entry, keyed by the selected path or its alias.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.record(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> rec : Store.find(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(rec.get("id"));
        }
        return pks;
    }
}
