package kd.eafc.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具
 */
public class QueryUtil {

    /**
     * 按条件加载单据，以主键为键
     */
    public static Map<Object, DynamicObject> loadToMap(QFilter[] filters, String entity, String fields) {
        return BusinessDataServiceHelper.loadFromCache(entity, fields, filters);
    }
}
