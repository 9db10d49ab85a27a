/*
 * Handles the confirm button of the stop-borrow dialog: it checks the reason text, then marks the
 * borrow applications whose IDs the parent passed in successPkIds, and the fpy_borrow_manage
 * records with the same borrow numbers, as terminated with today's return date. It then lowers the
 * borrow reference count of every archive or volume in each application and recalculates the
 * status of affected volumes. Finally it sends borrow_callback to the parent and closes. The
 * helper methods read entries that click loaded up front and query eafc_base_bill for file–volume
 * links.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 终止借阅弹窗交互插件
 * <p>
 * 用户输入终止借阅原因说明后，将选中借阅申请单的状态批量更新为终止借阅，
 * 并回填 eafc_stop_reason 原因、eafc_return_date 归还日期，最后通过 returnDataToParent 回调刷新列表。
 * </p>
 *
 * <p>状态更新后，遍历所有选中借阅记录，对每个档案 ID 逐一调用
 * decrementBorrowCount 回减借阅引用计数；卷级借阅同时回减卷内文件的计数，
 * 文件级借阅则对涉及的卷 ID 统一调用 batchRecalcVolumeStatus 重新计算卷状态。</p>
 */
public class StopBorrowFormPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(StopBorrowFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for btnok.
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        // Clicks from any other control fall through and do nothing.
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            String reason = (String) this.getModel().getValue("eafc_reason_desc");
            if (StringUtils.isEmpty(reason)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入原因说明", "StopBorrowFormPlugin_0", "eafc-aruse", new Object[0]));
                return;
            } else if (reason.length() > 50) {
                this.getView().showErrorNotification(ResManager.loadKDString("原因说明不得超过50字数", "StopBorrowFormPlugin_1", "eafc-aruse", new Object[0]));
                return;
            } else {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                List<Object> successPkIds = formShowParameter.getCustomParam("successPkIds");
                QFilter qFilter = new QFilter("id", "in", successPkIds);
                // All three entry collections are loaded together, so getArchiveIdsFromBorrowApply
                // can read the right one for any borrow way without reloading.
                String selectProperties = "id, billstatus, eafc_stop_reason, eafc_return_date, eafc_borrow_no,"
                        + " eafc_borrow_way,eafc_entryentity.eafc_relation_fid1,eafc_eafc_entryentity.eafc_relation_fid2,eafc_entry_cb.eafc_relation_fid_cb";
                // 一次性加载所有选中借阅记录，供后续借阅计数同步使用
                DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", selectProperties, qFilter.toArray());
                // Statuses are saved before any count sync, so they stay terminated even if the
                // sync below fails.
                SaveServiceHelper.save(Arrays.stream(borrowApplies).map((dynamicObject) -> {
                    dynamicObject.set("billstatus", BorrowStatusEnum.TERMINATED.getStatus());
                    dynamicObject.set("eafc_stop_reason", reason);
                    dynamicObject.set("eafc_return_date", new Date());
                    return dynamicObject;
                }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
                // Manage records are matched by borrow number, not by ID; an application whose
                // number has no manage record just adds nothing here.
                DynamicObject[] borrowManageApplies = BusinessDataServiceHelper.load("fpy_borrow_manage", "id, billstatus,eafc_return_date",
                        new QFilter("eafc_borrow_no", "in", Arrays.stream(borrowApplies).map(apply -> apply.getString("eafc_borrow_no")).toArray()).toArray());
                SaveServiceHelper.save(Arrays.stream(borrowManageApplies).map((dynamicObject) -> {
                    dynamicObject.set("billstatus", BorrowStatusEnum.TERMINATED.getStatus());
                    dynamicObject.set("eafc_return_date", new Date());
                    return dynamicObject;
                }).collect(Collectors.toList()).toArray(new DynamicObject[0]));

                // 逐一回减每条借阅申请涉及的档案借阅引用计数，
                // 卷级借阅（borrowWay=2）同步回减卷内文件计数，其余收集所属卷后统一重算卷状态。
                for (DynamicObject borrowApply : borrowApplies) {
                    try {
                        String borrowWay = borrowApply.getString("eafc_borrow_way");
                        List<Long> archiveIds = getArchiveIdsFromBorrowApply(borrowApply, borrowWay);
                        // The set is rebuilt per application. Two files of one volume in the same
                        // application trigger one recalculation, while a volume shared by two
                        // applications is recalculated once for each.
                        Set<Long> volumeIdsToRecalc = new HashSet<Long>();
                        for (Long archiveId : archiveIds) {
                            // Only borrow way "2" counts as volume-level. "1", any other value and
                            // null are all treated as file-level.
                            String archiveType = "2".equals(borrowWay)
                                    ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                                    : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                            ArchiveMgmtStatusServiceHelper.decrementBorrowCount(archiveId, archiveType);
                            if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                                // 卷级借阅（borrowWay=2）：回减卷内所有文件的借阅计数
                                syncFilesInVolume_DecrBorrow(archiveId);
                            } else {
                                // 文件级：收集所属卷，后续统一重算卷状态
                                Long volumeId = getVolumeIdByFileId(archiveId);
                                // Files with no volume, or with a volume ID of zero or less, add
                                // no recalculation.
                                if (volumeId != null) volumeIdsToRecalc.add(volumeId);
                            }
                        }
                        if (!volumeIdsToRecalc.isEmpty()) {
                            ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
                        }
                    } catch (Exception ex) {
                        logger.warn("PRJ-00728737/PRJ-00728741: 终止借阅后管理状态同步异常, borrowApplyId=" + borrowApply.getLong("id"), ex);
                    }
                }

                // The parent receives the plain string borrow_callback and is expected to refresh
                // its list.
                this.getView().returnDataToParent("borrow_callback");
                this.getView().close();
            }
        }
    }

    /**
     * 从借阅申请实体中提取关联的档案/卷 ID 列表。
     *
     * @param borrowApply 借阅申请 DynamicObject（需已加载分录字段）
     * @param borrowWay   借阅方式：1-档案级，2-卷级
     * @return 档案/卷 ID 列表（Long 类型）
     */
    private List<Long> getArchiveIdsFromBorrowApply(DynamicObject borrowApply, String borrowWay) {
        List<Long> archiveIds = new ArrayList<Long>();
        // Way "1" reads eafc_entryentity/eafc_relation_fid1 and "2" reads
        // eafc_eafc_entryentity/eafc_relation_fid2. Every other value, null included, falls to
        // eafc_entry_cb/eafc_relation_fid_cb, which matches the unknown-value branch in click.
        String entryKey = "1".equals(borrowWay) ? "eafc_entryentity"
                : "2".equals(borrowWay) ? "eafc_eafc_entryentity" : "eafc_entry_cb";
        String fidField = "1".equals(borrowWay) ? "eafc_relation_fid1"
                : "2".equals(borrowWay) ? "eafc_relation_fid2" : "eafc_relation_fid_cb";
        DynamicObjectCollection entries = borrowApply.getDynamicObjectCollection(entryKey);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Object fid = entry.get(fidField);
                if (fid != null) {
                    // Going through toString accepts both Long and numeric string values. A
                    // non-numeric value throws, which the caller's try block catches and logs.
                    archiveIds.add(Long.valueOf(fid.toString()));
                }
            }
        }
        return archiveIds;
    }

    /**
     * 通过档案 ID 查询所属卷 ID。
     *
     * @param fileId 档案 ID
     * @return 所属卷 ID，未找到时返回 null
     */
    private Long getVolumeIdByFileId(Long fileId) {
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill",
                "eafc_volume_relationid", new QFilter[] { new QFilter("id", "=", fileId) });
        // No bill row, a null relation field or a non-positive value all give null. For example 0
        // gives null and 123 gives 123.
        if (bill == null) return null;
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) return null;
        long id = Long.parseLong(volumeId.toString());
        return id > 0L ? Long.valueOf(id) : null;
    }

    /**
     * 回减一个卷下所有文件的借阅引用计数。
     *
     * @param volumeId 卷 ID
     */
    private void syncFilesInVolume_DecrBorrow(Long volumeId) {
        // This is the reverse of getVolumeIdByFileId: it collects every bill whose
        // eafc_volume_relationid equals the volume ID.
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[] { new QFilter("eafc_volume_relationid", "=", volumeId) }, null, -1);
        if (fileIdObjs == null || fileIdObjs.isEmpty()) return;
        for (Object pkObj : fileIdObjs) {
            // Each file in the volume is lowered by one per call, on top of the volume's own
            // decrement done in click.
            ArchiveMgmtStatusServiceHelper.decrementBorrowCount(Long.valueOf(pkObj.toString()),
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        }
    }
}
