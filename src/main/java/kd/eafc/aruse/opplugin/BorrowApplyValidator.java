/*
 * Checks borrow application bills before the platform saves or submits them. It reports each
 * problem through addErrorMessage on the offending entity and never throws its own exception. The
 * operation key picks the path. Saving runs the still-archived check and the borrower-row checks:
 * repeated phones, repeated emails, and IP and phone rules. Submitting runs the management-status
 * check (which begins with the same archived check), a configurable non-empty list check, the
 * pending-bill conflict check and the same borrower-row checks. The borrow way field selects which
 * detail entry, relation id field and archive number field are read, and no state is kept between
 * calls.
 */
package kd.eafc.aruse.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

public class BorrowApplyValidator extends AbstractValidator {
    /**
     * Compared with getOperateKey(), and only an exact match counts. Any other operation key
     * matches neither branch, so validate adds no errors for it.
     */
    public static final String SAVE = "save";
    public static final String SUBMIT = "submit";

    /**
     * Checks do not stop at the first error. Every check for every bill runs, so one bill can
     * collect several messages from different checks.
     */
    @Override
    public void validate() {
        String optKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 保存操作：校验归档状态、手机号、邮箱是否重复及ip是否合规
        if (SAVE.equals(optKey)) {
            // On save, the archived check runs once per bill before the borrower-row checks, so
            // its message comes first for that bill.
            for (ExtendedDataEntity entity : dataEntities) {
                // 校验文件或案卷是否仍为已归档状态
                checkIsArchived(entity);
                checkPhoneRepeat(entity);
                // 校验邮箱是否重复
                checkEmailRepeat(entity);
                // 校验ip是否合规
                checkInputIp(entity);
            }
            //提交时的校验
        } else if (SUBMIT.equals(optKey)) {
            // On submit, the archived check is reached only through checkArchiveMgmtStatus, not
            // through checkIsArchived.
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject dynamicObject = entity.getDataEntity();
                String borrowWay = dynamicObject.getString("eafc_borrow_way");
                //校验提交时库房管理状态，可借阅状态
                checkArchiveMgmtStatus(entity);
                // Only the exact string "true" enables the empty-list checks below, and "true" is
                // the value passed as the fallback. A setting of "false" or "TRUE" skips them.
                String isValidate = ConfigHelper.getValueIfEmpty("eafc_borrow_validator", "true");
                if (isValidate.equals("true")) {
                    // 按文件借阅
                    if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
                        DynamicObjectCollection dyEntitys = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
                        // Only the entry that matches the borrow way is tested. A bill whose
                        // borrow way is blank or holds none of the three values gets no empty-list
                        // error.
                        if (dyEntitys.isEmpty()) {
                            this.addErrorMessage(entity,
                                    ResManager.loadKDString("文件列表不能为空!",
                                            "BorrowApplyValidator_0", "eafc-aruse"));
                        }
                        // 按案卷借阅
                    } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
                        DynamicObjectCollection dyEntitys = dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity");
                        if (dyEntitys.isEmpty()) {
                            this.addErrorMessage(entity,
                                    ResManager.loadKDString("案卷列表不能为空!",
                                            "BorrowApplyValidator_1", "eafc-aruse"));
                        }
                        //按分类借阅
                    } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
                        DynamicObjectCollection dyCbEntitys = dynamicObject.getDynamicObjectCollection("eafc_entry_cb");
                        if (dyCbEntitys.isEmpty()) {
                            this.addErrorMessage(entity,
                                    ResManager.loadKDString("分类列表不能为空!",
                                            "BorrowApplyValidator_2", "eafc-aruse"));
                        }
                    }
                }
                // 校验档案是否存在审批中的冲突单据
                IntentServiceHelper.ConflictInfo conflict = checkIntentConflictForBorrow(dynamicObject, borrowWay);
                // The helper always returns an object, so isConflict can be read directly. The
                // archive number, bill type name and bill number are read only when it reports a
                // conflict.
                if (conflict.isConflict()) {
                    this.addErrorMessage(entity, String.format(
                            ResManager.loadKDString("档案%s存在审批中的%s单（%s），无法提交借阅申请",
                                    "BorrowApplyValidator_9", "eafc-aruse"),
                            conflict.getArchiveNum(), conflict.getBillTypeName(), conflict.getBillNo()));
                }
                // The same three borrower-row checks as on save, run after the status and conflict
                // checks for this bill.
                checkPhoneRepeat(entity);
                // 校验邮箱是否重复
                checkEmailRepeat(entity);
                // 校验ip是否合规
                checkInputIp(entity);
            }
        }
    }

    /**
     * @Description : 校验手机号是否重复
     */
    private void checkPhoneRepeat(ExtendedDataEntity entity) {
        // Every row's phone takes part, blank or null included, so two rows with no phone count as
        // a repeat. checkEmailRepeat skips blanks; this method does not.
        DynamicObject dynamicObject = entity.getDataEntity();
        DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("eafc_entry_borrow");
        Set<String> phoneSet = new HashSet<>(10);
        for (int index = 0; index < coll.size(); index++) {
            DynamicObject entry = coll.get(index);
            String phone = entry.getString("eafc_borrowphone");
            // Set.add returns false for a value already seen, so each later copy adds one message.
            // For rows with phones A, B, A, A, two messages are added, both naming A.
            if (!phoneSet.add(phone)) {
                String mess = String.format(ResManager.loadKDString("借阅人信息：手机号（%s） 重复，请重新输入。",
                        "BorrowApplyValidator_8", "eafc-aruse"), phone);
                this.addErrorMessage(entity, mess);
            }
        }
    }
	/**
	* @Description : ip是否合规
	*/
	private void checkInputIp(ExtendedDataEntity entity) {
		DynamicObject dataEntity = entity.getDataEntity();
		DynamicObjectCollection borrowEntry = dataEntity.getDynamicObjectCollection("eafc_entry_borrow");
		// With the limit flag off, this method checks neither IP nor phone. checkPhoneRepeat still
		// runs separately.
		boolean isBorrowLimit = dataEntity.getBoolean("fpy_isborrowlimit");
		if (isBorrowLimit) {
			for (int i = 0; i < borrowEntry.size(); i++) {
				DynamicObject borrow = borrowEntry.get(i);
				String phone = borrow.getString("eafc_borrowphone");
				String loginIp = borrow.getString("fpy_login_ip");
				// A blank IP is accepted. Only non-blank values are passed to
				// BorrowApplyViewUtil.isValidInput.
				if (StringUtil.isNotBlank(loginIp)) {
					boolean validInput = BorrowApplyViewUtil.isValidInput(loginIp);
					if (!validInput) {
						// The row number is i + 1, so messages count rows from 1. The entry at
						// index 3 is reported as row 4.
						this.addErrorMessage(entity,
								String.format(ResManager.loadKDString("第%d行录入的访问设备ip不符合规范",
														"BorrowApplyValidator_3", "eafc-aruse"), i + 1));
					}
				}
				// Under the limit flag, every borrower row must have a phone. This is tested on
				// its own, whether or not the row's IP passed.
				if (StringUtil.isBlank(phone)) {
					this.addErrorMessage(entity,
							String.format(ResManager.loadKDString("第%d行录入的手机号不能为空",
															"BorrowApplyValidator_4", "eafc-aruse"), i + 1));
				}
			}
		}
	}

    /**
     * @Description : 校验档案是否存在审批中的冲突单据（文件+案卷双层级）
     */
    private IntentServiceHelper.ConflictInfo checkIntentConflictForBorrow(DynamicObject dataEntity, String borrowWay) {
        // The bill's own id goes to each intent lookup together with the USE operation type.
        Long billId = dataEntity.getLong("id");
        // 按案卷借阅：校验案卷及其内文件的审批中单据
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_eafc_entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    // The relation id is read as Object and parsed through toString, so it may be
                    // stored as a number or as text. Null or blank rows are skipped, and
                    // non-numeric text makes Long.valueOf throw NumberFormatException.
                    Object fid = entry.get("eafc_relation_fid2");
                    if (fid != null && !StringUtil.isBlank(fid.toString())) {
                        Long archiveId = Long.valueOf(fid.toString());
                        IntentServiceHelper.ConflictInfo conflict = IntentServiceHelper.checkIntentConflictForVolumeAndFiles(
                                archiveId, EafcArchiveIntentConstant.OpType.USE.getValue(), billId);
                        if (conflict.isConflict()) {
                            // The archive number is set from this entry row before returning, so
                            // the submit message names the archive the user picked. The search
                            // stops at the first conflicting row.
                            conflict.setArchiveNum(entry.getString("eafc_archivenum2"));
                            return conflict;
                        }
                    }
                }
            }
        // 按文件借阅：校验文件的审批中单据
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    Object fid = entry.get("eafc_relation_fid1");
                    if (fid != null && !StringUtil.isBlank(fid.toString())) {
                        Long archiveId = Long.valueOf(fid.toString());
                        IntentServiceHelper.ConflictInfo conflict = IntentServiceHelper.checkIntentConflict(
                                archiveId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                                EafcArchiveIntentConstant.OpType.USE.getValue(), billId);
                        if (conflict.isConflict()) {
                            conflict.setArchiveNum(entry.getString("eafc_archivenum1"));
                            return conflict;
                        }
                    }
                }
            }
        }
        // A non-conflict result with null fields. validate never formats those fields unless
        // isConflict is true.
        return new IntentServiceHelper.ConflictInfo(false, null, null);
    }

    /**
     * @Description : 校验档案是否存在非已归档状态的文件或案卷
     */
    private void checkIsArchived(ExtendedDataEntity entity) {
        DynamicObject dataEntity = entity.getDataEntity();
        String borrowWay = dataEntity.getString("eafc_borrow_way");
        // Stays false for a blank or unknown borrow way, so such bills pass this check.
        boolean hasNonArchived = false;
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
            hasNonArchived = checkIsArchivedByFile(dataEntity);
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            hasNonArchived = checkIsArchivedByVolume(dataEntity);
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
            hasNonArchived = checkIsArchivedByCategory(dataEntity);
        }
        // One generic message per bill, however many rows are affected. Each lookup helper stops
        // at the first failing row.
        if (hasNonArchived) {
            this.addErrorMessage(entity, ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据",
                    "BorrowApplyValidator_10", "eafc-aruse"));
        }
    }

    /**
     * @Description : 按文件借阅时，校验所有文件是否已归档
     */
    private boolean checkIsArchivedByFile(DynamicObject dataEntity) {
        // Returns true, meaning a problem, at the first row whose base bill cannot be loaded or
        // whose eafc_data_stauts differs from DataStauts.VAR_5. A missing or empty entry returns
        // false, so an empty list passes here.
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entries) {
            Object fid = entry.get("eafc_relation_fid1");
            if (fid != null && !StringUtil.isBlank(fid.toString())) {
                Long archiveId = Long.valueOf(fid.toString());
                // One loadSingle per row, so a bill with n file rows makes n lookups.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(archiveId, "eafc_base_bill");
                if (bill == null || !EafcBaseBillConstant.DataStauts.VAR_5.getValue()
                        .equals(bill.getString("eafc_data_stauts"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按分类借阅时，校验所有文件是否已归档
     */
    private boolean checkIsArchivedByCategory(DynamicObject dataEntity) {
        // The same rule as checkIsArchivedByFile, but it reads the category entry's
        // eafc_relation_fid_cb. Those ids are still loaded as eafc_base_bill records.
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entries) {
            Object fid = entry.get("eafc_relation_fid_cb");
            if (fid != null && !StringUtil.isBlank(fid.toString())) {
                Long archiveId = Long.valueOf(fid.toString());
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(archiveId, "eafc_base_bill");
                if (bill == null || !EafcBaseBillConstant.DataStauts.VAR_5.getValue()
                        .equals(bill.getString("eafc_data_stauts"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @Description : 按案卷借阅时，校验案卷是否已归档
     */
    private boolean checkIsArchivedByVolume(DynamicObject dataEntity) {
        // Volumes are loaded from eafc_volume and must have eafc_volume_stauts equal to
        // VolumeStauts.VAR_8. The files inside a volume are not examined here, unlike in
        // checkMgmtStatusByVolume.
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_eafc_entryentity");
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entries) {
            Object fid = entry.get("eafc_relation_fid2");
            if (fid != null && !StringUtil.isBlank(fid.toString())) {
                Long volumeId = Long.valueOf(fid.toString());
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                if (volume == null || !EafcVolumeConstant.VolumeStauts.VAR_8.getValue()
                        .equals(volume.getString("eafc_volume_stauts"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @Description : 校验提交时，档案管理状态是否允许借阅
     */
    private void checkArchiveMgmtStatus(ExtendedDataEntity entity) {
        // Each branch runs the archived check for its borrow way first and returns right after
        // that message. A bill that fails it therefore gets no management-status message as well.
        DynamicObject dataEntity = entity.getDataEntity();
        String borrowWay = dataEntity.getString("eafc_borrow_way");
        // Holds the archive number and the status name of the first blocked archive, or null when
        // nothing is blocked.
        String[] occupied;
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
            if (checkIsArchivedByFile(dataEntity)) {
                this.addErrorMessage(entity, ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据",
                        "BorrowApplyValidator_10", "eafc-aruse"));
                return;
            }
            occupied = checkMgmtStatusByFile(dataEntity);
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            if (checkIsArchivedByVolume(dataEntity)) {
                this.addErrorMessage(entity, ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据",
                        "BorrowApplyValidator_10", "eafc-aruse"));
                return;
            }
            occupied = checkMgmtStatusByVolume(dataEntity);
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
            if (checkIsArchivedByCategory(dataEntity)) {
                this.addErrorMessage(entity, ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据",
                        "BorrowApplyValidator_10", "eafc-aruse"));
                return;
            }
            occupied = checkMgmtStatusByCategory(dataEntity);
        } else {
            // A blank or unknown borrow way gets neither check and no message.
            return;
        }
        if (occupied == null) {
            return;
        }
        // Only the first blocked archive is reported, even when several rows are blocked.
        this.addErrorMessage(entity, String.format(
                ResManager.loadKDString("档案%s数据处于【%s】状态，不可执行当前操作！",
                        "BorrowApplyValidator_11", "eafc-aruse"),
                occupied[0], occupied[1]));
    }

    /**
     * 按文件借阅：遍历所有档案，检查管理状态是否允许借阅
     */
    private String[] checkMgmtStatusByFile(DynamicObject dataEntity) {
        // An archive blocks borrowing when its status is non-null and not BORROWED, so both null
        // and BORROWED pass. For rows with statuses null, BORROWED and X, the third row's number
        // is returned with the name of X.
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (DynamicObject entry : entries) {
            Object fid = entry.get("eafc_relation_fid1");
            if (fid == null || StringUtil.isBlank(fid.toString())) {
                continue;
            }
            Long archiveId = Long.valueOf(fid.toString());
            // Each row is looked up with the FILE archive type, giving one service call per row.
            String mgmtStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(archiveId,
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            if (mgmtStatus != null && !EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(mgmtStatus)) {
                return new String[]{entry.getString("eafc_archivenum1"), resolveMgmtStatusName(mgmtStatus)};
            }
        }
        return null;
    }

    /**
     * 按案卷借阅：遍历所有案卷及其内文件，检查管理状态是否允许借阅
     */
    private String[] checkMgmtStatusByVolume(DynamicObject dataEntity) {
        // Each volume's own status is tested before the files inside it, and the first blocked one
        // ends the search. Later volumes are not looked at.
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_eafc_entryentity");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (DynamicObject entry : entries) {
            Object fid = entry.get("eafc_relation_fid2");
            if (fid == null || StringUtil.isBlank(fid.toString())) {
                continue;
            }
            Long volumeId = Long.valueOf(fid.toString());
            String archiveNum = entry.getString("eafc_archivenum2");
            // 检查案卷自身状态
            String mgmtStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId,
                    EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
            if (mgmtStatus != null && !EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(mgmtStatus)) {
                return new String[]{archiveNum, resolveMgmtStatusName(mgmtStatus)};
            }
            // 检查案卷内文件状态
            List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId);
            if (fileIds != null) {
                for (Long fileId : fileIds) {
                    String fileStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileId,
                            EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
                    if (fileStatus != null && !EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(fileStatus)) {
                        // A blocked file is reported under the enclosing volume's archive number,
                        // because the entry row describes the volume and not the file.
                        return new String[]{archiveNum, resolveMgmtStatusName(fileStatus)};
                    }
                }
            }
        }
        return null;
    }

    /**
     * 按分类借阅：遍历所有文件，检查管理状态是否允许借阅
     */
    private String[] checkMgmtStatusByCategory(DynamicObject dataEntity) {
        // The same rule as checkMgmtStatusByFile, reading the category entry's relation id and its
        // eafc_archivenum_cb field.
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (DynamicObject entry : entries) {
            Object fid = entry.get("eafc_relation_fid_cb");
            if (fid == null || StringUtil.isBlank(fid.toString())) {
                continue;
            }
            Long archiveId = Long.valueOf(fid.toString());
            String mgmtStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(archiveId,
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            if (mgmtStatus != null && !EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(mgmtStatus)) {
                return new String[]{entry.getString("eafc_archivenum_cb"), resolveMgmtStatusName(mgmtStatus)};
            }
        }
        return null;
    }

    /**
     * 将管理状态值解析为可读名称
     */
    private String resolveMgmtStatusName(String mgmtStatusValue) {
        // All three callers pass only non-null values, so this branch is not reached from this
        // class. It returns the resource text BorrowApplyValidator_12.
        if (mgmtStatusValue == null) {
            return ResManager.loadKDString("已归档", "BorrowApplyValidator_12", "eafc-aruse");
        }
        EafcArchiveMgmtStatusConstant.MgmtStatus status = EafcArchiveMgmtStatusConstant.MgmtStatus.getEnumByValue(mgmtStatusValue);
        // An unknown status value is returned unchanged, so the message then shows the raw value
        // instead of a name.
        return status != null ? status.getName() : mgmtStatusValue;
    }

    /**
     * @Description : 校验邮箱是否重复
     */
    private void checkEmailRepeat(ExtendedDataEntity entity) {
        // Email is optional. Blank values are skipped, so any number of rows may leave it empty.
        DynamicObject dynamicObject = entity.getDataEntity();
        DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("eafc_entry_borrow");
        Set<String> emailSet = new HashSet<>(10);
        for (int index = 0; index < coll.size(); index++) {
            DynamicObject entry = coll.get(index);
            String email = entry.getString("eafc_borrowemail");
            if (StringUtil.isBlank(email)) {
                continue;
            }
            // Repeats are matched by exact string equality, so values that differ only in letter
            // case or spaces count as different. As with phones, every later copy adds its own
            // message.
            if (!emailSet.add(email)) {
                String mess = String.format(ResManager.loadKDString("借阅人信息：邮箱（%s） 重复，请重新输入。",
                        "BorrowApplyValidator_7", "eafc-aruse"), email);
                this.addErrorMessage(entity, mess);
            }
        }
    }
}
