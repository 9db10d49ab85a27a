/*
 * Records which bills intend to act on which archives, and finds when another bill already holds
 * an archive under approval. An intent is keyed by archive id, archive type and bill id.
 * registerIntent creates it as PENDING, upgradeIntentToApproving moves it to APPROVING, and
 * downgradeIntentToPending sets every intent of a bill back. checkIntentConflict counts only
 * APPROVING intents of other bills as conflicts, and the volume variant extends the check to each
 * file in the volume through ArchiveMgmtStatusServiceHelper.getFileIdsInVolume.
 */
package kd.eafc.common.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;

/**
 * 档案意向：单据对档案的占用登记。保存时待审批，提交后审批中；其他单据审批中的意向即为冲突
 */
public class IntentServiceHelper {

    private static final String ENTITY = "eafc_archive_intent";
    private static final String FIELDS = "id,eafc_archiveid,eafc_archivetype,eafc_optype,eafc_billid,eafc_applybilltype,eafc_billno,eafc_intentstatus";
    /**
     * These status codes are stored in eafc_intentstatus; only APPROVING blocks other bills.
     */
    private static final String PENDING = "1";
    private static final String APPROVING = "2";

    /**
     * 冲突信息
     */
    public static class ConflictInfo {
        private final boolean conflict;
        private final String billNo;
        private final String billTypeName;
        private String archiveNum;

        public ConflictInfo(boolean conflict, String billNo, String billTypeName) {
            this.conflict = conflict;
            this.billNo = billNo;
            this.billTypeName = billTypeName;
        }

        public boolean isConflict() {
            return conflict;
        }

        public String getBillNo() {
            return billNo;
        }

        public String getBillTypeName() {
            return billTypeName;
        }

        public String getArchiveNum() {
            return archiveNum;
        }

        public void setArchiveNum(String archiveNum) {
            this.archiveNum = archiveNum;
        }
    }

    /**
     * Filter for one bill's intent on one archive; register, upgrade and unregister all use it, so
     * they address the same record.
     */
    private static QFilter intentOf(Long archiveId, String archiveType, Long billId) {
        return new QFilter("eafc_archiveid", "=", archiveId).and("eafc_archivetype", "=", archiveType)
                .and("eafc_billid", "=", billId);
    }

    /**
     * 登记意向，已登记的只更新操作类型与单号
     */
    public static void registerIntent(Long archiveId, String archiveType, String opType, Long billId, String applyBillType, String billNo) {
        DynamicObject intent = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, intentOf(archiveId, archiveType, billId).toArray());
        // New intents start as PENDING, while an existing one keeps its status, so registering an
        // APPROVING intent again does not downgrade it.
        if (intent == null) {
            intent = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            intent.set("eafc_archiveid", archiveId);
            intent.set("eafc_archivetype", archiveType);
            intent.set("eafc_billid", billId);
            intent.set("eafc_intentstatus", PENDING);
        }
        intent.set("eafc_optype", opType);
        intent.set("eafc_applybilltype", applyBillType);
        intent.set("eafc_billno", billNo);
        SaveServiceHelper.save(new DynamicObject[]{intent});
    }

    public static void upgradeIntentToApproving(Long archiveId, String archiveType, Long billId) {
        // All matching intents are loaded and each gets the new status; when none match, the save
        // receives an empty array.
        setStatus(BusinessDataServiceHelper.load(ENTITY, FIELDS, intentOf(archiveId, archiveType, billId).toArray()), APPROVING);
    }

    public static void downgradeIntentToPending(Long billId) {
        // Sets every intent of the bill back to PENDING, whatever archive it covers.
        setStatus(BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter("eafc_billid", "=", billId).toArray()), PENDING);
    }

    private static void setStatus(DynamicObject[] intents, String status) {
        for (DynamicObject intent : intents) {
            intent.set("eafc_intentstatus", status);
        }
        SaveServiceHelper.save(intents);
    }

    public static void unregisterIntent(Long archiveId, String archiveType, Long billId) {
        DeleteServiceHelper.delete(ENTITY, intentOf(archiveId, archiveType, billId).toArray());
    }

    /**
     * Takes a primitive long, so a null bill id fails on unboxing before any delete runs.
     */
    public static void unregisterIntentsByBill(long billId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("eafc_billid", "=", billId).toArray());
    }

    /**
     * 其他单据在该档案上审批中的意向
     */
    public static ConflictInfo checkIntentConflict(Long archiveId, String archiveType, String opType, Long excludeBillId) {
        // Looks for an APPROVING intent on this archive from any bill other than excludeBillId, so
        // the caller's own intent never conflicts with itself. Only one matching intent is loaded.
        DynamicObject intent = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                new QFilter("eafc_archiveid", "=", archiveId).and("eafc_archivetype", "=", archiveType)
                        .and("eafc_intentstatus", "=", APPROVING).and("eafc_billid", "!=", excludeBillId).toArray());
        if (intent == null) {
            return new ConflictInfo(false, null, null);
        }
        EafcArchiveIntentConstant.ApplyBillType type = EafcArchiveIntentConstant.ApplyBillType.getEnumByValue(intent.getString("eafc_applybilltype"));
        // The bill type shows its enum name when the stored code is known, and the raw code
        // otherwise.
        return new ConflictInfo(true, intent.getString("eafc_billno"), type == null ? intent.getString("eafc_applybilltype") : type.getName());
    }

    /**
     * 案卷及卷内文件的冲突校验
     */
    public static ConflictInfo checkIntentConflictForVolumeAndFiles(Long volumeId, String opType, Long excludeBillId) {
        // The volume is checked first, and its conflict is returned at once.
        ConflictInfo conflict = checkIntentConflict(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(), opType, excludeBillId);
        if (conflict.isConflict()) {
            return conflict;
        }
        List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId);
        // Files are checked in the order the query returns them, and the first conflict stops the
        // loop.
        for (Long fileId : fileIds) {
            conflict = checkIntentConflict(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue(), opType, excludeBillId);
            if (conflict.isConflict()) {
                return conflict;
            }
        }
        // With no conflict, this is the non-conflict result of the last check made, whether that
        // was the volume or a file.
        return conflict;
    }
}
