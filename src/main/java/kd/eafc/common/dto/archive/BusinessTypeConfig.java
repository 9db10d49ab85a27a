/*
 * Looks up a business type by its number and wraps the number and its eafc_billid value in a
 * BusinessTypeDto.
 */
package kd.eafc.common.dto.archive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * 档案业务类型配置
 */
public class BusinessTypeConfig {

    /**
     * 按编码取业务类型，不存在时返回null
     */
    public static BusinessTypeDto getBusinessObjCacheByBusNum(String number) {
        // A query runs on every call; when no row matches, the result is null rather than an empty
        // DTO.
        DynamicObject type = QueryServiceHelper.queryOne("eafc_business_type", "number,eafc_billid",
                new QFilter("number", "=", number).toArray());
        return type == null ? null : new BusinessTypeDto(type.getString("number"), type.getString("eafc_billid"));
    }
}
