package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.form.watermark.WaterMark;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 档案公共工具
 */
public class EafcUtil {

    /**
     * 单据的访客链接：地址为空时取客户端地址
     */
    public static String getGuestUrl(String address, String formId, String pkId) {
        String base = StringUtils.isNotBlank(address) ? address : RequestContext.get().getClientFullContextPath();
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + "index.html?formId=" + formId + "&pkId=" + pkId;
    }

    /**
     * 操作加载单据的全部字段
     */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType entityType) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            e.getFieldKeys().add(property.getName());
        }
    }

    /**
     * 单据头全部字段及所列分录全部字段的查询字段串，分录字段为“分录.字段”
     */
    public static String getAllFieldSql(String entityId, String[] entryKeys) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.add(property.getName());
            }
        }
        for (String entryKey : entryKeys) {
            IDataEntityProperty entry = entityType.getProperty(entryKey);
            if (entry instanceof EntryProp) {
                for (IDataEntityProperty property : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.add(entryKey + "." + property.getName());
                }
            }
        }
        return String.join(",", fields);
    }

    /**
     * 异常的完整堆栈信息
     */
    public static String collectExceptionStackMsg(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }

    /**
     * 参数中的水印设置
     */
    public static WaterMark getWaterMarkInfoFromSetting(String settingKey) {
        return PrintWaterMarkHelper.getWaterMarkInfoFromSetting(settingKey);
    }
}
