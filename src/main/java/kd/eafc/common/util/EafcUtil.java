/*
 * Shared helpers for archive pages and operations: guest links, field lists read from entity
 * metadata, stack traces, watermark settings, month ranges, SQL text fragments and a tenant
 * directory. Field lists come from EntityMetadataCache, so they follow the entity's current
 * metadata. Links and the directory read the client path and tenant code from RequestContext, so
 * they need a request context.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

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
        // A blank address falls back to the client context path, and a slash is added only when
        // the base does not already end with one.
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
        // Every top-level property name is added, with entry properties by their own names, so the
        // operation loads the whole bill.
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
            // Entry properties are skipped here; only the entries listed in entryKeys contribute
            // fields, each prefixed with its entry key.
            if (!(property instanceof EntryProp)) {
                fields.add(property.getName());
            }
        }
        for (String entryKey : entryKeys) {
            IDataEntityProperty entry = entityType.getProperty(entryKey);
            // A key that is not found, or is not an entry, is skipped without error.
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

    /**
     * 实体全部字段，逗号分隔，用于加载
     */
    public static String getAllFieldSql(String entityId) {
        List<String> fields = new ArrayList<>();
        // Unlike the two-argument overload, entries appear only under their own property names,
        // without their item fields.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            fields.add(property.getName());
        }
        return String.join(",", fields);
    }

    /**
     * 日期所在月的第一刻与最后一刻
     */
    public static Date[] getStartAndEndDateByMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        // Adding a month and stepping back 1 ms gives 23:59:59.999 on the last day of the month,
        // which covers months of different lengths and the turn of the year.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, calendar.getTime()};
    }

    /**
     * SQL查询字段：表别名.列 取别名 表别名_列，如 bsb.fid bsb_fid
     */
    public static String convertSqlField(String... fields) {
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            // Every dot is replaced, so a.b.c gets the alias a_b_c.
            columns.add(field + " " + field.replace('.', '_'));
        }
        return String.join(", ", columns);
    }

    /**
     * 数值逗号分隔，不加引号，如 1,2,3
     */
    public static String convertSetToStringNoDex(List<Long> ids) {
        // An empty list gives an empty string.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 文本加单引号后逗号分隔，如 'a','b'
     */
    public static String convertCollectionToString(Collection<String> items) {
        // Items are wrapped as they are; an empty collection gives an empty string.
        return items.stream().map(item -> "'" + item + "'").collect(Collectors.joining(","));
    }

    /**
     * 租户在文件服务中的目录，以/结尾
     */
    public static String getInvoiceDir(String name) {
        // The tenant code from the request context gives each tenant its own folder under
        // /EAFC/FR.
        return "/EAFC/FR/" + RequestContext.get().getTenantCode() + "/" + name + "/";
    }
}
