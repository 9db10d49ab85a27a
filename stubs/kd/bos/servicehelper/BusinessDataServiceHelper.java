/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads records of the in-memory store as
 * DynamicObjects with the selected properties (all of them when none are named).
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Store.load(entity, fields, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(entity, fields, new QFilter[]{new QFilter("id", "=", Store.pk(pk))});
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> list = Store.load(entity, fields, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * This stub has no cache, unlike the platform's cached loads: this and loadFromCache read the
     * in-memory store afresh on every call, so changes saved earlier are always seen.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, fields, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }
}
