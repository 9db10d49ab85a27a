/*
 * Makes a copy of a dynamic object, with its entries, through the platform's CloneUtils, and can
 * leave out the primary keys.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具
 */
public class DynamicObjectUtil {

    /**
     * 复制对象及其分录，keepPk为false时不保留主键，复制品作为新数据保存
     */
    public static DynamicObject copy(DynamicObject source, boolean keepPk) {
        return (DynamicObject) new CloneUtils(false, !keepPk).clone(source);
    }
}
