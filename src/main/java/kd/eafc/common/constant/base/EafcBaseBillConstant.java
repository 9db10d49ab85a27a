/*
 * Exposes the archive file entity type and its archived data status code; DT is resolved from the
 * entity metadata cache once, when the class is first loaded, so the eafc_base_bill metadata must
 * be available by then.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 档案文件常量
 */
public class EafcBaseBillConstant {

    /**
     * 档案文件实体类型
     */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_base_bill");

    /**
     * 数据状态：5-已归档
     */
    public enum DataStauts {
        VAR_5("5");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
