/*
 * Keeps one status record per archive id and archive type, holding a count of open borrows and the
 * management status. incrementBorrowCount and decrementBorrowCount move the count by one and set
 * or clear BORROWED. batchRecalcVolumeStatus sets a volume's status from its own count and from
 * the counts of the files that getFileIdsInVolume returns. Every write loads the record, changes
 * it and saves it at once. A recalculated volume can be BORROWED with a count of 0, and a later
 * decrement on that volume clears the status, so recalculation has to run after such decrements.
 */
package kd.eafc.common.servicehelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant.MgmtStatus;

/**
 * 档案管理状态：按档案记录借阅次数，次数大于0时为借阅中
 */
public class ArchiveMgmtStatusServiceHelper {

    /**
     * Every writer reads eafc_borrowcount and eafc_mgmtstatus before saving, so both must stay in
     * this field list.
     */
    private static final String FIELDS = "id,eafc_archiveid,eafc_archivetype,eafc_borrowcount,eafc_mgmtstatus";

    /**
     * Returns the record for this archive id and type, or null when there is none; callers create
     * a record when they need one.
     */
    private static DynamicObject load(Long archiveId, String archiveType) {
        return BusinessDataServiceHelper.loadSingle(EafcArchiveMgmtStatusConstant.ENTITY, FIELDS,
                new QFilter("eafc_archiveid", "=", archiveId).and("eafc_archivetype", "=", archiveType).toArray());
    }

    /**
     * 借阅次数加一，状态为借阅中
     */
    public static void incrementBorrowCount(Long archiveId, String archiveType) {
        DynamicObject status = load(archiveId, archiveType);
        // A first borrow has no record yet, so one is created and keyed by id and type.
        if (status == null) {
            status = BusinessDataServiceHelper.newDynamicObject(EafcArchiveMgmtStatusConstant.ENTITY);
            status.set("eafc_archiveid", archiveId);
            status.set("eafc_archivetype", archiveType);
        }
        status.set("eafc_borrowcount", status.getInt("eafc_borrowcount") + 1);
        // BORROWED is set whatever the status was before, so every borrow overwrites any other
        // status.
        status.set("eafc_mgmtstatus", MgmtStatus.BORROWED.getValue());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 管理状态，无状态时为null
     */
    public static String getMgmtStatus(Long archiveId, String archiveType) {
        DynamicObject status = load(archiveId, archiveType);
        String value = status == null ? null : status.getString("eafc_mgmtstatus");
        // A blank or whitespace-only status is reported as null, the same as a missing record, so
        // callers test only one case.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /**
     * 卷内文件id
     */
    public static List<Long> getFileIdsInVolume(Long volumeId) {
        // Selects the primary keys of eafc_base_bill rows whose eafc_volume_relationid equals the
        // volume id. Each key is turned into a Long through its text.
        return QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", new QFilter("eafc_volume_relationid", "=", volumeId).toArray(), null, -1)
                .stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
    }

    /**
     * 借阅次数减一（不小于0），归零时解除借阅中状态
     */
    public static void decrementBorrowCount(Long archiveId, String archiveType) {
        DynamicObject status = load(archiveId, archiveType);
        if (status == null) {
            // Returning a borrow for an archive with no record changes nothing and creates
            // nothing.
            return;
        }
        // The count is clamped at zero: 2 becomes 1 and keeps BORROWED, 1 becomes 0 and clears it,
        // and 0 stays 0.
        int count = Math.max(0, status.getInt("eafc_borrowcount") - 1);
        status.set("eafc_borrowcount", count);
        // Only BORROWED is cleared; any other status stays even when the count reaches zero.
        if (count == 0 && MgmtStatus.BORROWED.getValue().equals(status.getString("eafc_mgmtstatus"))) {
            status.set("eafc_mgmtstatus", null);
        }
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 按案卷自身及卷内文件的借阅次数重算案卷状态：任一在借则为借阅中，否则解除借阅中
     */
    public static void batchRecalcVolumeStatus(Set<Long> volumeIds) {
        String volume = EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue();
        for (Long volumeId : volumeIds) {
            // The volume counts as borrowed when its own count is above zero. Only if it is not
            // are the files checked, and any file with a count above zero is enough. For example,
            // count 0 on the volume and 1 on one of its files gives borrowed.
            boolean borrowed = QueryServiceHelper.exists(EafcArchiveMgmtStatusConstant.ENTITY,
                    new QFilter("eafc_archiveid", "=", volumeId).and("eafc_archivetype", "=", volume)
                            .and("eafc_borrowcount", ">", 0).toArray())
                    || QueryServiceHelper.exists(EafcArchiveMgmtStatusConstant.ENTITY,
                    new QFilter("eafc_archiveid", "in", getFileIdsInVolume(volumeId))
                            .and("eafc_archivetype", "=", EafcArchiveIntentConstant.ArchiveType.FILE.getValue())
                            .and("eafc_borrowcount", ">", 0).toArray());
            DynamicObject status = load(volumeId, volume);
            if (status == null) {
                status = BusinessDataServiceHelper.newDynamicObject(EafcArchiveMgmtStatusConstant.ENTITY);
                status.set("eafc_archiveid", volumeId);
                status.set("eafc_archivetype", volume);
                // A volume record created here starts at count 0, so recalculation sets only the
                // status and never changes a count.
                status.set("eafc_borrowcount", 0);
            }
            if (borrowed) {
                status.set("eafc_mgmtstatus", MgmtStatus.BORROWED.getValue());
            } else if (MgmtStatus.BORROWED.getValue().equals(status.getString("eafc_mgmtstatus"))) {
                status.set("eafc_mgmtstatus", null);
            }
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
    }
}
