/*
 * Scheduled job that expires print-management records. Every eafc_print_management record created
 * more than 30 days before now whose taskstatus is not "5" gets taskstatus "5", and all of them
 * are saved in one batch.
 */
package kd.eafc.aruse.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;

/**
 * @description: 打印管理有效期检查定时任务
 * 有效期天数前创建的记录（状态非"5-失效"）
 * 记录的打印管理状态修改为"5 失效"状态
 */
public class PrintManagementExpireTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(PrintManagementExpireTask.class);

    /**
     * 打印管理实体编码
     */
    private static final String ENTITY_PRINT_MANAGEMENT = "eafc_print_management";

    /**
     * 状态：失效
     */
    private static final String STATUS_EXPIRED = "5";
    /**
     * 打印管理有效期，单位为天
     */
    public static final int EAFC_PRINT_VALID_PERIOD = 30;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 失效天数，固定30天
        int eafc_print_valid_period = 30;

        // The period is a fixed 30 days. A record created 31 days ago qualifies, and one created
        // 29 days ago does not.
        LOG.info("开始执行打印管理有效期检查，失效天数：{}", eafc_print_valid_period);

        // 计算过期日期：当前日期前推失效天数
        Date expireDate = DateUtils.addDay(new Date(), -eafc_print_valid_period);

        // 构建过滤条件
        QFilter timeFilter = new QFilter("createtime", "<", expireDate);
        // taskstatus字段，状态非"5-失效"
        QFilter statusFilter = new QFilter("taskstatus", "!=", STATUS_EXPIRED);

        // 查询需要失效的数据
        DynamicObject[] expiredRecords = BusinessDataServiceHelper.load(
                ENTITY_PRINT_MANAGEMENT,
                "id, taskstatus, billno",
                new QFilter[]{timeFilter, statusFilter}
        );

        // When nothing qualifies, the job logs and returns, so no save is made.
        if (expiredRecords == null || expiredRecords.length == 0) {
            LOG.info("打印管理有效期检查完成，无过期记录");
            return;
        }

        // 批量更新状态为"5-失效"
        int count = 0;
        for (DynamicObject record : expiredRecords) {

            // 修改状态（taskstatus）
            record.set("taskstatus", STATUS_EXPIRED);

            count++;
        }
        // A single bulk save follows the loop, and count always equals the number of loaded
        // records.
        SaveServiceHelper.save(expiredRecords);
        LOG.info("打印管理有效期检查完成，标记{}条记录为失效", count);
    }
}
