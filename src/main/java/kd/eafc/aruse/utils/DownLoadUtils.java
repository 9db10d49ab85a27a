/*
 * Builds and dispatches real-time scheduled jobs that export borrowed images or boxed volumes
 * through VoucherRelationTask, and returns the result of ScheduleServiceHelper.dispatch. The two
 * create methods read the same fields from the borrow bill: its creator, borrow user and borrow
 * reason. They add the settings watermark as JSON and fill an identical JobInfo. The only
 * difference is which parameter key holds the ID array. generateTaskName builds a timestamped name
 * that callers can pass in as taskName.
 */
package kd.eafc.aruse.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.watermark.WaterMark;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.aruse.task.VoucherRelationTask;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

public class DownLoadUtils {

    /**
     * 说明：创建文件导出任务
     * @param dataEntity  对应的借阅单据
     * @param fileIds     要下载的影像ids
     * @param view 视图
     * @param busNum 业务对象编码
     */
    public static String createFileExportFileTask(DynamicObject dataEntity, JSONArray fileIds, IFormView view
        ,String busNum,String taskName) {
        // 水印和业务无关，取档案管理系统设置的水印内容
        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        // 创建人
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        // The bill must have a creator: if getDynamicObject returns null, calling getLong here
        // throws a NullPointerException.
        long userId = creator.getLong("id");
        //借阅理由
        String borrowRemark = dataEntity.getString("eafc_borrow_reason");
        String borrowUser = dataEntity.getString("eafc_borrow_user");
        // The remark is the borrow user, then a space, then the reason, with blank parts skipped.
        // User "U" and reason "R" give "U R". Only "R" gives " R", keeping the leading space. Both
        // blank give "".
        String remark = "";
        if(StringUtil.isNotBlank(borrowUser)) {
            remark = remark + borrowUser;
        }
        if(StringUtil.isNotBlank(borrowRemark)) {
            remark = remark + " " + borrowRemark;
        }

        Map<String, Object> taskParams = new HashMap<>();
        // The match ignores case, so "fp" and "Fp" also send the IDs under PARAM_INVOICE_IDS. A
        // null busNum, or any other code, uses PARAM_FILE_IDS. Only one of the two keys is ever
        // set.
        if(busNum != null && "FP".equals(busNum.toUpperCase())){
            taskParams.put("PARAM_INVOICE_IDS", fileIds);
        } else {
            taskParams.put("PARAM_FILE_IDS", fileIds);
        }
        RequestContext context = RequestContext.get();
        // The operator is the current request user, kept as a string. The relation user is the
        // bill's creator, kept as a long. The two can differ.
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        // The watermark is serialized to a JSON string so that the job parameters carry only plain
        // values.
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        taskParams.put("PARAM_TASK_NAME", taskName);

        // The run-by user is the same request user as PARAM_OPTUSERID, parsed to a long. A
        // non-numeric id throws NumberFormatException.
        JobInfo jobInfo = new JobInfo();
        // 执行者
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // 路由
        String routeAppId = view.getFormShowParameter().getServiceAppId();
        // The job is routed to the service app of the form that opened the export, so view must
        // have a show parameter.
        jobInfo.setAppId(routeAppId);
        // 任务编码
        jobInfo.setNumber("eafr_borrow_manage_task");
        // 任务类型
        jobInfo.setJobType(JobType.REALTIME);
        // 任务参数
        jobInfo.setParams(taskParams);
        // 任务工厂类
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        // 任务可以并发
        jobInfo.setRunConcurrently(true);
        // The job number, type, task class and concurrency are identical in both create methods.
        // The task is told apart only by the ID key in taskParams.
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * 说明：创建卷内导出任务
     * @param dataEntity  对应的借阅单据
     * @param volumeIds   要下载的文件盒ids
     * @param view 视图
     */
    public static String createVolumeExportFileTask(DynamicObject dataEntity, JSONArray volumeIds, IFormView view,String taskName) {

        // 水印和业务无关，取档案管理系统设置的水印内容
        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        // 创建人
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        long userId = creator.getLong("id");
        //借阅理由
        String borrowRemark = dataEntity.getString("eafc_borrow_reason");
        String borrowUser = dataEntity.getString("eafc_borrow_user");
        String remark = "";
        if(StringUtil.isNotBlank(borrowUser)) {
            remark = remark + borrowUser;
        }
        if(StringUtil.isNotBlank(borrowRemark)) {
            remark = remark + " " + borrowRemark;
        }

        Map<String, Object> taskParams = new HashMap<>();
        // Volumes have no business-code branch. The box IDs always go under PARAM_VOLUMES_IDS.
        taskParams.put("PARAM_VOLUMES_IDS", volumeIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        taskParams.put("PARAM_TASK_NAME", taskName);

        JobInfo jobInfo = new JobInfo();
        // 执行者
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // 路由
        String routeAppId = view.getFormShowParameter().getServiceAppId();
        jobInfo.setAppId(routeAppId);
        // 任务编码
        jobInfo.setNumber("eafr_borrow_manage_task");
        // 任务类型
        jobInfo.setJobType(JobType.REALTIME);
        // 任务参数
        jobInfo.setParams(taskParams);
        // 任务工厂类
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        // 任务可以并发
        jobInfo.setRunConcurrently(true);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * Joins the parts with "_" and appends a 14-digit yyyyMMddHHmmss timestamp, for example
     * "M_B1_Export_" plus the digits. Two calls in the same second with the same parts give the
     * same name, and a null part becomes the text "null".
     */
    public static String generateTaskName(String menuName, String billNo, String operationName) {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return menuName + "_" + billNo + "_" + operationName + "_" + timestamp;
    }

}
