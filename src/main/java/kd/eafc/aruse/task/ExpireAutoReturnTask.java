/*
 * Scheduled job that makes four passes over borrow bills in eafc_aruse_borrow_apply and
 * fpy_borrow_manage, each one loading the bills, changing them in memory and saving them in bulk.
 * The first pass returns bills that ended while approved or due, and for apply bills it also
 * writes back physical-storage records and lowers the borrow counts of their files or volumes. The
 * second pass marks approved bills ending within three days as due, and the third sends a platform
 * message to the creator of each due apply bill, plus an email on the end day. The last pass
 * refreshes the overdue days of overdue bills. Apply-bill numbers returned in the first pass are
 * collected so that the manage-bill loop lowers counts only for borrows not already handled.
 */
package kd.eafc.aruse.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 档案借阅到期自动归还定时任务
 */
public class ExpireAutoReturnTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(ExpireAutoReturnTask.class);

    /**
     * Day-level pattern, used to compare today with the end date so the email goes out only on the
     * end day, and to print the start date in the email body.
     */
    private static final String FORMAT = "yyyy-MM-dd";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Expired bills: end time before now and status approved or due. The manage-bill load
        // below reuses this filter, so fpy_borrow_manage must carry the same field names.
        QFilter qFilter = new QFilter("eafc_end_time", "<", new Date()).and(new QFilter("billstatus", "=",
                BorrowStatusEnum.APPROVED.getStatus()).or("billstatus", "=", BorrowStatusEnum.DUE.getStatus()));
        // Manage bills are only handled inside this branch, so they are returned only when at
        // least one apply bill matches the filter.
        boolean exists = ORM.create().exists("eafc_aruse_borrow_apply", qFilter.toArray());
        if (exists) {
            // The relation ids of all three entry collections are loaded with the header, so
            // getArchiveIdsFromBorrowApply can read whichever entry fits the borrow way without
            // another query.
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                    "id, billstatus,eafc_end_time,eafc_borrow_type,eafc_borrow_no,eafc_return_date,eafc_slippage,eafc_borrow_way,eafc_entryentity.eafc_relation_fid1,eafc_eafc_entryentity.eafc_relation_fid2,eafc_entry_cb.eafc_relation_fid_cb", qFilter.toArray());
            for (DynamicObject apply : borrowApplies) {

                String borrowType = apply.getString("eafc_borrow_type");
                String borrowNo = apply.getString("eafc_borrow_no");
                // Borrow type "1" skips the physical-storage write-back, and any other type, null
                // included, runs it. A failure there is logged and does not stop the return.
                if (!"1".equals(borrowType)) {
                    try {
                        handlePhysicalStorageOnReturn(borrowNo, apply.getDate("eafc_end_time"));
                    } catch (Exception e) {
                        logger.warn("自动归还时实物库房单处理异常, borrowNo=" + borrowNo, e);
                    }
                }

                // Status and return date are only set in memory here; the bulk save after the loop
                // persists them.
                apply.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                apply.set("eafc_return_date", new Date());

                Date borrowEndDate = apply.getDate("eafc_end_time");
                if (borrowEndDate != null) {
                    long overdueMillis = System.currentTimeMillis() - borrowEndDate.getTime();
                    // Elapsed time is rounded to the nearest whole day. For example, 36 hours late
                    // gives 1.5, which rounds to 2, and 10 hours late gives 0.42, which rounds to
                    // 0. Negative results are clamped to 0.
                    int day = Math.round(overdueMillis / (1000 * 60 * 60 * 24.0f));
                    apply.set("eafc_slippage", day > 0 ? day : 0);
                } else {
                    apply.set("eafc_slippage", 0);
                }


                try {
                    String borrowWay = apply.getString("eafc_borrow_way");
                    // The borrow way picks the entry collection that lists the archives. Way "2"
                    // means the ids are volumes; any other way means they are files.
                    List<Long> archiveIds = getArchiveIdsFromBorrowApply(apply, borrowWay);
                    Set<Long> volumeIdsToRecalc = new HashSet<>();
                    for (Long archiveId : archiveIds) {
                        String archiveType = "2".equals(borrowWay)
                                ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                                : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                        // A volume decrement cascades to every file in that volume. A file
                        // decrement instead collects the file's parent volume, so each volume's
                        // status is recalculated once per bill after the loop, even when several
                        // of its files were borrowed.
                        ArchiveMgmtStatusServiceHelper.decrementBorrowCount(archiveId, archiveType);
                        if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                            syncFilesInVolume_DecrBorrow(archiveId);
                        } else {
                            Long volumeId = getVolumeIdByFileId(archiveId);
                            if (volumeId != null) {
                                volumeIdsToRecalc.add(volumeId);
                            }
                        }
                    }
                    if (!volumeIdsToRecalc.isEmpty()) {
                        ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
                    }
                } catch (Exception e) {
                    // A sync error is only logged, and the bill is still marked returned and
                    // saved.
                    logger.warn("PRJ-00728737/PRJ-00728741: 自动归还管理状态同步异常, applyId=" + apply.getLong("id"), e);
                }



                // Extension bills point back to this bill through originally_eafc_borrow_no. Those
                // with status "3" or "5" are returned as well, and all loaded extension bills are
                // saved, including unchanged ones.
                boolean exists1 = QueryServiceHelper.exists("eafc_aruse_borrow_apply", new QFilter("originally_eafc_borrow_no", "=", apply.get("eafc_borrow_no")).toArray());
                if (exists1) {
                    DynamicObject[] extendsApplyBorrow = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billstatus", new QFilter("originally_eafc_borrow_no", "=", apply.get("eafc_borrow_no")).toArray());
                    for (DynamicObject extendsApply : extendsApplyBorrow) {
                        String extendStatus = extendsApply.getString("billstatus");
                        if ("3".equals(extendStatus) || "5".equals(extendStatus)) {
                            extendsApply.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                        }
                    }
                    SaveServiceHelper.save(extendsApplyBorrow);
                }
            }
            // This one bulk save persists every returned apply bill. The storage, count and
            // extension updates above were already saved before it.
            SaveServiceHelper.save(borrowApplies);

            // 追踪本次已处理的borrowNo，供borrowManage循环中防重复decrement
            Set<String> handledBorrowNos = new HashSet<>();
            // Only non-empty numbers are recorded, which matches the empty-number early return in
            // decrementBorrowCountForUnhandledManage.
            for (DynamicObject apply : borrowApplies) {
                String no = apply.getString("eafc_borrow_no");
                if (StringUtils.isNotEmpty(no)) {
                    handledBorrowNos.add(no);
                }
            }

            // Manage bills get the same status, return date and rounded slippage as apply bills,
            // but no physical-storage write-back. Their counts come from the matching apply bill.
            DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, billstatus,eafc_end_time,eafc_borrow_type,eafc_borrow_no,eafc_return_date,eafc_end_time,eafc_slippage", qFilter.toArray());
            for (DynamicObject apply : borrowManageApplies) {
                apply.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                apply.set("eafc_return_date", new Date());

                Date borrowEndDate = apply.getDate("eafc_end_time");
                if (borrowEndDate != null) {
                    long overdueMillis = System.currentTimeMillis() - borrowEndDate.getTime();
                    int day = Math.round(overdueMillis / (1000 * 60 * 60 * 24.0f));
                    apply.set("eafc_slippage", day > 0 ? day : 0);
                } else {
                    apply.set("eafc_slippage", 0);
                }

                try {
                    // Counts are lowered only when no apply bill with this number was returned in
                    // this run, so one borrow does not decrement an archive twice.
                    decrementBorrowCountForUnhandledManage(apply.getString("eafc_borrow_no"), handledBorrowNos);
                } catch (Exception e) {
                    logger.warn("borrowManage 补充 decrementBorrowCount 异常, borrowNo=" + apply.getString("eafc_borrow_no"), e);
                }

                // Extension bills are looked up by the manage bill's number and returned under the
                // same "3" or "5" rule as above.
                boolean exists1 = QueryServiceHelper.exists("eafc_aruse_borrow_apply", new QFilter("originally_eafc_borrow_no", "=", apply.get("eafc_borrow_no")).toArray());
                if (exists1) {
                    DynamicObject[] extendsApplyBorrow = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billstatus", new QFilter("originally_eafc_borrow_no", "=", apply.get("eafc_borrow_no")).toArray());
                    for (DynamicObject extendsApply : extendsApplyBorrow) {
                        String extendStatus = extendsApply.getString("billstatus");
                        if ("3".equals(extendStatus) || "5".equals(extendStatus)) {
                            extendsApply.set("billstatus", BorrowStatusEnum.RETURNED.getStatus());
                        }
                    }
                    SaveServiceHelper.save(extendsApplyBorrow);
                }
            }

            SaveServiceHelper.save(borrowManageApplies);
        }

        // Approved bills whose end time is still ahead. Those with at most three days left
        // (259,200,000 ms) become due: a bill ending in 2 days turns due, while one ending in 4
        // days stays approved but is still saved.
        QFilter qFilter1 = new QFilter("billstatus", "=", BorrowStatusEnum.APPROVED.getStatus()).and("eafc_end_time", ">", new Date());
        // As in the first pass, manage bills are updated only when some apply bill matches.
        boolean exists1 = ORM.create().exists("eafc_aruse_borrow_apply", qFilter1.toArray());
        if (exists1) {
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id,billstatus,eafc_end_time", qFilter1.toArray());
            for (DynamicObject apply : borrowApplies) {
                long remainingMillis = apply.getDate("eafc_end_time").getTime() - System.currentTimeMillis();
                if (remainingMillis <= 1000 * 60 * 60 * 24 * 3) {
                    apply.set("billstatus", BorrowStatusEnum.DUE.getStatus());
                }
            }
            SaveServiceHelper.save(borrowApplies);

            DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage", "id,billstatus,eafc_end_time", qFilter1.toArray());
            for (DynamicObject apply : borrowManageApplies) {
                long remainingMillis = apply.getDate("eafc_end_time").getTime() - System.currentTimeMillis();
                if (remainingMillis <= 1000 * 60 * 60 * 24 * 3) {
                    apply.set("billstatus", BorrowStatusEnum.DUE.getStatus());
                }
            }
            SaveServiceHelper.save(borrowManageApplies);
        }

        // Picks due bills whose end time is still to come.
        QFilter mailFilter = new QFilter("billstatus", "=", BorrowStatusEnum.DUE.getStatus()).and("eafc_end_time", ">", new Date());
        boolean mailExists = ORM.create().exists("eafc_aruse_borrow_apply", mailFilter.toArray());
        if (mailExists) {
            // Only apply bills are notified. Bills that the previous pass just marked due are
            // included, because that pass saved before this load.
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_end_time,eafc_borrow_email,eafc_start_time,eafc_borrow_no,eafc_borrow_address,creator", mailFilter.toArray());
            for (DynamicObject apply : borrowApplies) {
                // The creator receives the message. It is sent on every run while the bill stays
                // due, whereas the email is limited to the end day.
                Long receiver = (Long) apply.getDynamicObject("creator").getPkValue();
                String borrowNo = apply.getString("eafc_borrow_no");
                Date endTime = apply.getDate("eafc_end_time");
                // 发送借阅单到期提醒消息
                if (receiver != 0) {
                    sendNotifyMsg(Collections.singletonList(receiver), borrowNo, endTime);
                }

                String mailAddress = apply.getString("eafc_borrow_email");
                Date endDate = apply.getDate("eafc_end_time");
                //仅在到期当天发一封邮件
                String today = DateUtils.format(new Date(), FORMAT);
                // Comparing yyyy-MM-dd strings checks only the calendar day, so an end time at any
                // hour today passes and one tomorrow does not. Bills without an email address get
                // no email.
                if (StringUtils.isNotEmpty(mailAddress) && today.equalsIgnoreCase(DateUtils.format(endDate, FORMAT))) {
                    String startDate = DateUtils.format(apply.getDate("eafc_start_time"), FORMAT);
                    //调用邮件发送消息
                    EmailInfo emailInfo = new EmailInfo();
                    //邮件标题
                    emailInfo.setTitle(ResManager.loadKDString("档案借阅", "ExpireAutoReturnTask_0", "eafc-aruse", new Object[0]));
                    //邮件内容格式
                    emailInfo.setContentMimeType("HTML");
                    //邮件内容
                    emailInfo.setContent(String.format(ResManager.loadKDString("您于%s在档案系统中提交的借阅单%s即将到期，请及时关注到期时间。", "ExpireAutoReturnTask_1", "eafc-aruse", new Object[0]), startDate, EafcUtil.getGuestUrl(apply.getString("eafc_borrow_address"), "eafc_aruse_borrow_apply", apply.getString("id"))));
                    //收件人列表(可多个
                    emailInfo.setReceiver(Lists.newArrayList(mailAddress));
                    //发送邮件
                    Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
                    // Code "0" in the result map is read as success. Both outcomes are only
                    // logged, and this job does not resend a failed email.
                    if ("0".equals(result.get("code").toString())) {
                        logger.info(String.format("发送借阅邮件成功:%s,借阅单号:%s", result.get("description"), borrowNo));
                    } else {
                        logger.info(String.format("发送借阅邮件失败:%s,借阅单号:%s", result.get("description"), borrowNo));
                    }
                }
            }
        }

        // Overdue bills get their slippage recomputed on each run from the end time. The rounding
        // is the same as on return, but there is no clamp at zero.
        QFilter qFilter2 = new QFilter("billstatus", "=", BorrowStatusEnum.OVERDUE.getStatus());
        boolean exists2 = ORM.create().exists("eafc_aruse_borrow_apply", qFilter2.toArray());
        if (exists2) {
            DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id,billstatus,eafc_end_time,eafc_slippage", qFilter2.toArray());

            for (DynamicObject apply : borrowApplies) {
                Date borrowEndDate = apply.getDate("eafc_end_time");
                long overdueMillis = System.currentTimeMillis() - borrowEndDate.getTime();
                int day = Math.round(overdueMillis / (1000 * 60 * 60 * 24.0f));
                apply.set("eafc_slippage", day);
            }

            SaveServiceHelper.save(borrowApplies);


            // Manage bills are refreshed under the same status filter, but only inside the
            // apply-bill exists branch.
            DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage", "id,billstatus,eafc_end_time,eafc_slippage", qFilter2.toArray());

            for (DynamicObject apply : borrowManageApplies) {
                Date borrowEndDate = apply.getDate("eafc_end_time");
                long overdueMillis = System.currentTimeMillis() - borrowEndDate.getTime();
                int day = Math.round(overdueMillis / (1000 * 60 * 60 * 24.0f));
                apply.set("eafc_slippage", day);
            }

            SaveServiceHelper.save(borrowManageApplies);
        }
    }


    /**
     * 消息发送
     */
    private void sendNotifyMsg(List<Long> receivers, String billNo, Date endTime) {
        // A null or empty receiver list returns before any message is built.
        if (receivers == null || receivers.isEmpty()) {
            return;
        }
        // Builds a platform message whose title holds the bill number and whose content holds the
        // number and the end time to the second. All fixed texts come from localized resources.
        MessageInfo message = new MessageInfo();
        message.setType("message");
        /*消息标题*/
        message.setTitle(ResManager.loadKDString("借阅单号","ExpireAutoReturnTask_2","eafc-aruse",new Object[0]).concat(billNo).concat(ResManager.loadKDString("即将到期","ExpireAutoReturnTask_3","eafc-aruse",new Object[0])));
        /*接收人*/
        message.setUserIds(receivers);
        /*发送者*/
        message.setSenderName(ResManager.loadKDString("电子档案云消息","ExpireAutoReturnTask_4","eafc-aruse",new Object[0]));
        /*消息标签*/
        message.setTag(ResManager.loadKDString("重要,必读","ExpireAutoReturnTask_5","eafc-aruse",new Object[0]));
        /*消息内容*/
        message.setContent( ResManager.loadKDString("您有借阅单","ExpireAutoReturnTask_6","eafc-aruse",new Object[0]).concat(billNo).concat(ResManager.loadKDString("即将在","ExpireAutoReturnTask_7","eafc-aruse",new Object[0])).concat(DateUtils.format(endTime, "yyyy-MM-dd HH:mm:ss").concat(ResManager.loadKDString("到期，请及时关注借阅单的状态和到期时间","ExpireAutoReturnTask_8","eafc-aruse",new Object[0]))));
        MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * Maps the borrow way to an entry collection and relation field: "1" uses eafc_entryentity,
     * "2" uses eafc_eafc_entryentity, and any other value, null included, uses eafc_entry_cb.
     * Entries without a relation id are skipped, and ids are parsed from their string form.
     */
    private List<Long> getArchiveIdsFromBorrowApply(DynamicObject borrowApply, String borrowWay) {
        List<Long> archiveIds = new ArrayList<>();
        String entryKey = "1".equals(borrowWay) ? "eafc_entryentity"
                : "2".equals(borrowWay) ? "eafc_eafc_entryentity" : "eafc_entry_cb";
        String fidField = "1".equals(borrowWay) ? "eafc_relation_fid1"
                : "2".equals(borrowWay) ? "eafc_relation_fid2" : "eafc_relation_fid_cb";
        DynamicObjectCollection entries = borrowApply.getDynamicObjectCollection(entryKey);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Object fid = entry.get(fidField);
                if (fid != null) {
                    archiveIds.add(Long.valueOf(fid.toString()));
                }
            }
        }
        return archiveIds;
    }

    /**
     * Returns null when the file row is missing, its volume relation is empty or the relation id
     * is not positive, so such files trigger no volume recalculation.
     */
    private Long getVolumeIdByFileId(Long fileId) {
        DynamicObject bill = QueryServiceHelper.queryOne(
                "eafc_base_bill", "eafc_volume_relationid",
                new QFilter[]{new QFilter("id", "=", fileId)});
        if (bill == null) {
            return null;
        }
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) {
            return null;
        }
        long id = Long.parseLong(volumeId.toString());
        return id > 0 ? id : null;
    }

    /**
     * Queries the keys of all files whose volume relation is this volume, with no ordering, and
     * lowers each file's borrow count.
     */
    private void syncFilesInVolume_DecrBorrow(Long volumeId) {
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                "eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                null, -1);
        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }
        for (Object pkObj : fileIdObjs) {
            ArchiveMgmtStatusServiceHelper.decrementBorrowCount(
                    Long.valueOf(pkObj.toString()), EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        }
    }

    private void handlePhysicalStorageOnReturn(String borrowNo, Date endTime) {
        // Returns at once for a null or empty borrow number.
        if (StringUtils.isEmpty(borrowNo)) {
            return;
        }

        // 1. fpy_storage_in：匹配 fpy_apply_no = borrowNo，回写归还日期
        QFilter siFilter = new QFilter("fpy_apply_no", "=", borrowNo);
        DynamicObject[] storageIns = BusinessDataServiceHelper.load("fpy_storage_in",
                "id,fpy_apply_no,billno,fpy_giveback_date,billstatus", siFilter.toArray());
        if (storageIns != null && storageIns.length > 0) {
            for (DynamicObject si : storageIns) {
                // Storage-in records receive the bill's end time as the giveback date, not the
                // moment this job runs.
                si.set("fpy_giveback_date", endTime);
            }
            SaveServiceHelper.save(storageIns);
        }

        // 2. fpy_storage_manage：同编号且状态为1的更新为3
        QFilter smFilter = new QFilter("fpy_apply_no", "=", borrowNo);
        DynamicObject[] storageManages = BusinessDataServiceHelper.load("fpy_storage_manage",
                "id,fpy_apply_no,billno,billstatus", smFilter.toArray());
        if (storageManages != null && storageManages.length > 0) {
            // Only records in status "1" change to "3", and the save is skipped when none of them
            // changed.
            boolean changed = false;
            for (DynamicObject sm : storageManages) {
                if ("1".equals(sm.getString("billstatus"))) {
                    sm.set("billstatus", "3");
                    changed = true;
                }
            }
            if (changed) {
                SaveServiceHelper.save(storageManages);
            }
        }
    }

    /**
     * 管理单补充 decrementBorrowCount：检查借阅管理单borrowNo是否在apply中已处理，
     * 若未处理则自行加载明细并调用decrementBorrowCount。
     */
    private void decrementBorrowCountForUnhandledManage(String manageNo, Set<String> handledBorrowNos) {
        // Skips empty numbers and numbers already returned as apply bills in this run.
        if (StringUtils.isEmpty(manageNo) || handledBorrowNos.contains(manageNo)) {
            return;
        }
        QFilter applyFilter = new QFilter("eafc_borrow_no", "=", manageNo);
        DynamicObject[] matchedApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                "id,eafc_borrow_way,eafc_entryentity.eafc_relation_fid1,eafc_eafc_entryentity.eafc_relation_fid2,eafc_entry_cb.eafc_relation_fid_cb", applyFilter.toArray());
        if (matchedApplies == null || matchedApplies.length == 0) {
            return;
        }
        // When several apply bills share the number, only the first is used.
        DynamicObject matchedApply = matchedApplies[0];
        String borrowWay = matchedApply.getString("eafc_borrow_way");
        List<Long> archiveIds = getArchiveIdsFromBorrowApply(matchedApply, borrowWay);
        Set<Long> volumeIdsToRecalc = new HashSet<>();
        // Uses the same volume cascade and file-to-volume recalculation as the apply-bill return
        // pass.
        for (Long archiveId : archiveIds) {
            String archiveType = "2".equals(borrowWay)
                    ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                    : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
            ArchiveMgmtStatusServiceHelper.decrementBorrowCount(archiveId, archiveType);
            if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                syncFilesInVolume_DecrBorrow(archiveId);
            } else {
                Long volumeId = getVolumeIdByFileId(archiveId);
                if (volumeId != null) {
                    volumeIdsToRecalc.add(volumeId);
                }
            }
        }
        if (!volumeIdsToRecalc.isEmpty()) {
            ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
        }
    }
}
