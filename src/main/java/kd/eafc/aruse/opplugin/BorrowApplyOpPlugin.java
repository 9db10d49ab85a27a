/*
 * Handles the borrow-application bill through its save, submit, audit and cancel operations.
 * Inside the transaction, save and submit fill in derived fields: status, borrow count,
 * day-aligned date range, per-user login keys and access links. Audit and agree write the volume
 * log, create a warehouse outbound record (or extend return dates for a renewal) and create a
 * borrow-management record, then email each borrower. After every operation the bill's archive
 * intents are registered, upgraded, downgraded or removed through IntentServiceHelper.
 * Volume-level steps repeat the same intent or count action for every file whose volume relation
 * points at that volume.
 */
package kd.eafc.aruse.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.servicehelper.StorageOutServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.VolumeBackLogHelper;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class BorrowApplyOpPlugin extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(BorrowApplyOpPlugin.class);

	/**
	 * The 62 letters and digits used for login keys; each key character is drawn uniformly from
	 * this set by index.
	 */
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * One shared generator serves all keys; SecureRandom is used rather than Random because these
	 * keys are handed out as login secrets in the borrower emails.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	/**
	 * Length of a generated login key. Six characters over 62 symbols give 62^6 = 56,800,235,584
	 * possible keys.
	 */
	private static final int KEY_LENGTH = 6;

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is attached to every operation this plugin is bound to, so it runs before
		// either transaction hook.
		e.addValidator(new BorrowApplyValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Delegates the choice of properties to load to EafcUtil.addFields for this bill type; the
		// later steps read many header and entry fields of the bill.
		EafcUtil.addFields(e, this.billEntityType);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Only save/submit and audit/agree change data inside the transaction; "approval" and the
		// other keys are handled solely after the transaction, in the intent step.
		String optKey = e.getOperationKey();
		DynamicObject[] borrowApplys = e.getDataEntities();
		switch (optKey) {
		case "save":
		case "submit":
			// Save and submit share the field preparation; only the borrow status set inside
			// differs between them.
			saveApplyData(optKey, borrowApplys);
			break;
		case "audit":
		case "agree":
			// Audit and agree have the same effect here: volume log, outbound record and
			// borrow-management record.
			auditApplyData(borrowApplys);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String optKey = e.getOperationKey();
		// The borrow number is copied from billno only after save or submit, so later audits read
		// eafc_borrow_no from this stored value.
		if ("save".equals(optKey) || "submit".equals(optKey)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject dataEntity : dataEntities) {
				String billno = dataEntity.getString("billno");
				dataEntity.set("eafc_borrow_no", billno);
			}
			// update writes the already-saved bills again so that the copied borrow number is
			// persisted.
			SaveServiceHelper.update(dataEntities);
			if ("save".equals(optKey)) {
				// Only save re-checks billstatus in the database, because only save may leave it
				// empty.
				fillBackBillStatusIfEmpty(dataEntities);
			}
		}
		// Runs for every operation key, including ones that skip the branch above; keys without an
		// intent rule fall through to the default case.
		handleBorrowIntentAfterOperation(optKey, e.getDataEntities());
	}

	/**
	 * 发送邮件
	 * 
	 * @param title   标题
	 * @param emails  接收人邮箱
	 * @param content 内容
	 * @return 是否发送成功
	 */
	public boolean sendEmail(String title, List<String> emails, String content) {
		// A send counts as successful only when the result map's "code" is "0"; a missing code, a
		// null result or any thrown exception is logged and reported as false rather than
		// propagated.
		try {
			logger.info("sendEmail emails={}", JSONObject.toJSONString(emails));
			EmailInfo emailInfo = new EmailInfo();
			emailInfo.setTitle(title);
			emailInfo.setContentMimeType("HTML");
			emailInfo.setContent(content);
			emailInfo.setReceiver(emails);
			Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
			logger.info("sendEmail result={}", JSONObject.toJSONString(result));
			if (!"0".equals(result.get("code").toString())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("sendEmail error", e);
			return false;
		}
	}

	/**
	 * Acts only on lending applications (borrow type "2") that have at least one entry in an
	 * outbound-ready state, checked per borrow way. For way "1" that is status "2" in
	 * eafc_entryentity. For way "2" it is status "2" or "3" in the volume entries. For way "3" it
	 * is status "2" in eafc_entry_cb.
	 */
	public void saveStorageOut(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			return;
		}
		boolean isFlag = false;
		String borrowType = dynamicObject.getString("eafc_borrow_type");
		String borrowWay = dynamicObject.getString("eafc_borrow_way");
		if ("1".equals(borrowWay)) { // 按件
			if ("2".equals(borrowType)) { // 出借
				DynamicObjectCollection eafcEntryentity = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
				isFlag = eafcEntryentity.stream()
						.anyMatch(item -> "2".equals(item.getString("eafc_entity_status1")));
			}
		} else if ("2".equals(borrowWay)) { // 按案卷
			if ("2".equals(borrowType)) {
				DynamicObjectCollection eafcEafcEntryentity = dynamicObject
						.getDynamicObjectCollection("eafc_eafc_entryentity");
				isFlag = eafcEafcEntryentity.stream().anyMatch(
						item -> "2".equals(item.getString("eafc_entity_status2")) || "3".equals(item.getString("eafc_entity_status2")));
			}
		} else if ("3".equals(borrowWay)) {
			if ("2".equals(borrowType)) {
				DynamicObjectCollection eafcEntryentity = dynamicObject.getDynamicObjectCollection("eafc_entry_cb");
				isFlag = eafcEntryentity.stream()
						.anyMatch(item -> "2".equals(item.getString("eafc_entity_status_cb")) );
			}
		}
		// Other borrow types, other borrow ways, and applications with no matching entry stop here
		// without touching any storage record.
		if (!isFlag) {
			return;
		}
		// A non-empty original borrow number marks a renewal; a renewal updates the original
		// application's storage records instead of creating a new outbound record.
		String oldBorrowNo = dynamicObject.getString("originally_eafc_borrow_no");
		// 续借编辑
		if (StringUtils.isNotEmpty(oldBorrowNo)) {
			QFilter qFilter = new QFilter("fpy_apply_no", "=", oldBorrowNo);
			DynamicObject[] storageIns = BusinessDataServiceHelper.load("fpy_storage_in",
					"id,fpy_apply_no,fpy_giveback_date,billstatus", qFilter.toArray());
			// 修改入库单的归还日期
			if (storageIns.length > 0) {
				for (DynamicObject storageIn : storageIns) {
					storageIn.set("fpy_giveback_date", dynamicObject.get("eafc_end_time"));
					// A storage-in record in status "3" is moved back to "1" when its return date
					// is extended; records in other statuses keep their status.
					if ("3".equals(storageIn.getString("billstatus"))) {
						storageIn.set("billstatus", "1");
					}
				}
				SaveServiceHelper.save(storageIns);
			}
			QFilter qFilter1 = new QFilter("fpy_apply_no", "=", oldBorrowNo);
			DynamicObject[] storage_manages = BusinessDataServiceHelper.load("fpy_storage_manage", "id,fpy_giveback_date",
					qFilter1.toArray());
			// 修改库管管理的归还日期
			if (storage_manages.length > 0) {
				for (DynamicObject storage_manage : storage_manages) {
					storage_manage.set("fpy_giveback_date", dynamicObject.get("eafc_end_time"));
				}
				SaveServiceHelper.save(storage_manages);
			}
		} else {
			// 生成出库单
			StorageOutServiceHelper serviceHelper = new StorageOutServiceHelper();
			StorageOutModel model = toStorageOutModel(dynamicObject);
			// The item list stays null when the chosen entry collection is empty, and is empty
			// when no queried row is added, so both cases skip creating an outbound record.
			if (model.getItemList() == null || model.getItemList().isEmpty()) {
				return;
			}
			serviceHelper.storageOut(model);
		}
	}

	/**
	 * Copies the application header into an outbound model of type "4". Carrier type is "2" for
	 * borrow way "2" and "3" for every other way. Items are then added by saveItem according to
	 * the borrow way.
	 */
	public StorageOutModel toStorageOutModel(DynamicObject dynamicObject) {
		StorageOutModel model = new StorageOutModel();
		model.setApplyNo(dynamicObject.getString("eafc_borrow_no"));
		model.setApplicant(dynamicObject.getDynamicObject("creator").getLong("id"));
		model.setApplyOrg(dynamicObject.getDynamicObject("eafc_arcorg").getLong("id"));
		model.setApplyTime(dynamicObject.getDate("createtime"));
		model.setType("4");
		if ("2".equals(dynamicObject.getString("eafc_borrow_way"))) {
			model.setCarrierType("2");
		} else {
			model.setCarrierType("3");
		}
		model.setManuscript(dynamicObject.getString("eafc_borrow_manuscript"));
		model.setGiveBack(dynamicObject.getString("eafc_must_return"));
		model.setGiveBackDate(dynamicObject.getDate("eafc_end_time"));
		model.setRemark(dynamicObject.getString("eafc_remake"));
		String borrowCount = dynamicObject.getString("eafc_borrow_count");
		// eafc_borrow_count holds a number followed by a unit word, as written by setBorrowCount;
		// the regex keeps only the leading digits. For example "3" plus a unit becomes 3. A value
		// with no leading digit makes parseInt throw.
		model.setTotalAmount(Integer.parseInt(borrowCount.replaceFirst("^([0-9]+).*", "$1")));
		saveItem(dynamicObject, model);
		return model;
	}

	/**
	 * Reads the related record of one entry row from entityId and fills box number, location and,
	 * outside the invoice case, archive number, file count and related id. Invoices are matched by
	 * serial_no using the row's relation field as text. Every other entity is matched by id from
	 * the relation field read as a long.
	 */
	public StorageOutItemModel toStorageOutItemModel(DynamicObject itemDynamicObject, String relationId,
			String entityId) {
		DynamicObject dynamicObject = null;
		StorageOutItemModel model = new StorageOutItemModel();
		// 发票的特殊处理
		if ("eafc_invoice".equals(entityId)) {
			String serialNo = itemDynamicObject.getString(relationId);
			QFilter filter = new QFilter("serial_no", "in", serialNo);
			dynamicObject = QueryServiceHelper.queryOne(entityId, "eafc_box_no,eafc_shelf_location_obj.id",
					new QFilter[] { filter });
			model.setBoxNo(dynamicObject.getString("eafc_box_no"));
			model.setLocationObj(dynamicObject.getLong("eafc_shelf_location_obj.id"));
		} else if ("eafc_volume".equals(entityId)) {
			long id = itemDynamicObject.getLong(relationId);
			QFilter filter = new QFilter("id", "in", id);
			dynamicObject = QueryServiceHelper.queryOne(entityId,
					"eafc_boxnumber,eafc_archivenum,eafc_filecount,eafc_shelf_location_obj.id",
					new QFilter[] { filter });
			model.setBoxNo(dynamicObject.getString("eafc_boxnumber"));
			model.setArchiveNum(dynamicObject.getString("eafc_archivenum"));
			model.setBillAmount(dynamicObject.getInt("eafc_filecount"));
			model.setLocationObj(dynamicObject.getLong("eafc_shelf_location_obj.id"));
			model.setRelatedId(id);
		} else {
			// 其他业务类型
			long id = itemDynamicObject.getLong(relationId);
			QFilter filter = new QFilter("id", "in", id);
			dynamicObject = QueryServiceHelper.queryOne(entityId,
					"eafc_box_no,eafc_archivenum,eafc_file_sign,eafc_filecount,eafc_shelf_location_obj.id",
					new QFilter[] { filter });
			model.setBoxNo(dynamicObject.getString("eafc_box_no"));
			model.setArchiveNum(dynamicObject.getString("eafc_archivenum"));
			model.setFileSign(dynamicObject.getString("eafc_file_sign"));
			model.setBillAmount(dynamicObject.getInt("eafc_filecount"));
			model.setLocationObj(dynamicObject.getLong("eafc_shelf_location_obj.id"));
			model.setRelatedId(id);
		}
		return model;
	}

	/**
	 * The six steps run in order for each bill. The copy of an earlier bill's volume entries must
	 * come before the count so that the copied rows are counted. The login keys are filled before
	 * the link step runs.
	 */
	private void saveApplyData(String optKey, DynamicObject[] borrowApplys) {
		if (borrowApplys == null || borrowApplys.length == 0) {
			return;
		}
		for (DynamicObject borrowApply : borrowApplys) {
			// 1.设置借阅状态
			setBorrowStatus(optKey, borrowApply);

			// 2.存在successPkId时复制原单据的案卷分录
			copyOldEntryToNewEntry(borrowApply);

			// 3.设置借阅数量
			setBorrowCount(borrowApply);

			// 4.起止日期补全时间 起始 00:00:00 结束 23:59:59
			setDaterange(borrowApply);

			// 5.自动生成借阅用户登录密钥
			setBorrowUserLoginPass(borrowApply);

			// 6.设置链接地址
			setBorrowAddress(borrowApply);
		}
	}

	/**
	 * Each borrower row gets its own link, built from the bill and that row by
	 * BorrowApplyViewUtil.
	 */
	private void setBorrowAddress(DynamicObject borrowApply) {
		DynamicObjectCollection dynamicObjectCollection = borrowApply.getDynamicObjectCollection("eafc_entry_borrow");
		for (DynamicObject entry : dynamicObjectCollection) {
			String borrowUrl = BorrowApplyViewUtil.getBorrowUrl(borrowApply, entry);
			entry.set("borrowaddress", borrowUrl);
		}
	}

	/*
	 * 批量生成随机的登录密钥（6位字符）。
	 */
	private void setBorrowUserLoginPass(DynamicObject borrowApply) {
		// Rows that already carry a key keep it, so saving the same bill again does not change
		// keys already given to borrowers.
		DynamicObjectCollection borrowUsers = borrowApply.getDynamicObjectCollection("eafc_entry_borrow");
		for (DynamicObject borrowUser : borrowUsers) {
			String loginPass = borrowUser.getString("fpy_login_pass");
			// 如果登录密钥为空则生成
			if (loginPass == null || loginPass.isEmpty()) {
				String randomKey = generateRandomKey();
				borrowUser.set("fpy_login_pass", randomKey);
			}
		}
	}

	/**
	 * Save marks the borrow status with VAR_1 and any other caller (submit) with VAR_2.
	 */
	private void setBorrowStatus(String optKey, DynamicObject borrowApply) {
		String borrowStatus = "save".equals(optKey)
				? EafcAruseBorrowApplyConstant.BorrowStatus.VAR_1.getValue()
				: EafcAruseBorrowApplyConstant.BorrowStatus.VAR_2.getValue();
		borrowApply.set("eafc_borrow_status", borrowStatus);

		// save操作时billstatus为空, 回填为待提交
		if ("save".equals(optKey)
				&& StringUtil.isEmpty(borrowApply.getString("billstatus"))) {
			borrowApply.set("billstatus", EafcAruseBorrowApplyConstant.Billstatus.VAR_1.getValue());
		}
	}

	/**
	 * Reloads each saved bill by primary key and checks the stored billstatus. If it was stored
	 * empty despite setBorrowStatus, it is written as VAR_1 and a warning is logged. Bills not
	 * found in the database are skipped.
	 */
	private void fillBackBillStatusIfEmpty(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			Object pk = dataEntity.getPkValue();
			DynamicObject dbData = BusinessDataServiceHelper.loadSingle(pk, "eafc_aruse_borrow_apply",
					"id,billstatus");
			if (dbData != null && StringUtil.isEmpty(dbData.getString("billstatus"))) {
				dbData.set("billstatus", EafcAruseBorrowApplyConstant.Billstatus.VAR_1.getValue());
				SaveServiceHelper.save(new DynamicObject[] { dbData });
				logger.warn("save操作后billstatus落库为空, 已回填为待提交(1), pk={}", pk);
			}
		}
	}

	/**
	 * The count is the number of rows in the entry collection that matches the borrow way,
	 * followed by a localized unit word. For example, borrow way VAR_2 with 3 volume rows gives
	 * "3" plus the volume unit. A borrow way matching none of the three constants leaves
	 * eafc_borrow_count unchanged.
	 */
	private void setBorrowCount(DynamicObject borrowApply) {
		String borrowWay = borrowApply.getString("eafc_borrow_way");
		int cnt;
		if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
			// 按案卷借阅, 借阅数量单位为卷
			cnt = borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity").size();
			borrowApply.set("eafc_borrow_count",
					cnt + ResManager.loadKDString("卷", "BorrowApplyOpPlugin_0", "eafc-aruse"));
		} else {
			if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
				// 按件借阅, 借阅数量单位为件
				cnt = borrowApply.getDynamicObjectCollection("eafc_entryentity").size();
				borrowApply.set("eafc_borrow_count",
						cnt + ResManager.loadKDString("件", "BorrowApplyOpPlugin_1", "eafc-aruse"));
			} else {
				if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
					// 其他借阅方式, 借阅数量单位为件
					cnt = borrowApply.getDynamicObjectCollection("eafc_entry_cb").size();
					borrowApply.set("eafc_borrow_count",
							cnt + ResManager.loadKDString("件", "BorrowApplyOpPlugin_1", "eafc-aruse"));
				}
			}
		}
	}

	/**
	 * When the operation option carries a successPkId variable, the volume entries of that earlier
	 * bill replace this bill's volume entries. Each old row is cloned, so the new bill gets its
	 * own row objects. Without the variable the bill's entries are left as entered.
	 */
	private void copyOldEntryToNewEntry(DynamicObject borrowApply) {
		OperateOption option = this.getOption();
		Map<String, String> variables = option.getVariables();
		String successPkId = variables.get("successPkId");
		// 获取原单据的分录数据赋值给新建单据
		if (successPkId != null && StringUtil.isNotBlank(successPkId)) {
			// Long.valueOf throws on a non-numeric successPkId, and the next line assumes the
			// earlier bill exists.
			Long fid = Long.valueOf(successPkId);
			DynamicObject oldData = BusinessDataServiceHelper.loadSingle(fid, "eafc_aruse_borrow_apply");
			DynamicObjectCollection eafcEntryentity = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
			DynamicObjectCollection newCollection = new DynamicObjectCollection();

			for (DynamicObject oldEntry : eafcEntryentity) {
				DynamicObject clone = (DynamicObject) new CloneUtils(true, true).clone(oldEntry);
				newCollection.add(clone);
			}
			borrowApply.set("eafc_eafc_entryentity", newCollection);
		}
	}

	/**
	 * Stretches the range to whole days: the start date keeps its day at 00:00:00 and the end date
	 * keeps its day at 23:59:59. For example, an end date at 10:15 becomes 23:59:59 of the same
	 * day. A null date is left null.
	 */
	private void setDaterange(DynamicObject borrowApply) {

		Date startDate = borrowApply.getDate("eafc_start_time");
		if (null != startDate) {
			String startTime = DateUtils.formatDate(startDate, "yyyy-MM-dd") + " " + "00:00:00";
			borrowApply.set("eafc_start_time", DateUtils.parseDate(startTime));
		}
		Date endDate = borrowApply.getDate("eafc_end_time");
		if (null != endDate) {
			String endTime = DateUtils.formatDate(endDate, "yyyy-MM-dd") + " " + "23:59:59";
			borrowApply.set("eafc_end_time", DateUtils.parseDate(endTime));
		}
	}

	/**
	 * Per bill, the volume log is written first, then storage, then the borrow-management record,
	 * which is the step that sends the emails.
	 */
	private void auditApplyData(DynamicObject[] borrowApplys) {
		if (borrowApplys == null || borrowApplys.length == 0) {
			return;
		}
		for (DynamicObject borrowApply : borrowApplys) {
			// 案卷借阅记入案卷日志
			saveApprovalVolumeToLog(borrowApply);
			// 生成出库单或更新归还日期
			saveStorageOut(borrowApply);
			// 同步借阅管理单
			saveBorrowManage(borrowApply);
		}
	}

	/**
	 * Emails every borrower row that has an address, including the bill's borrow number and the
	 * row's link. Non-physical borrowing (type "1") omits the warehouse pickup sentence. When
	 * fpy_isborrowlimit is set, the row's phone and login key are appended as account and key.
	 * Rows without an email are skipped and do not affect the result, so a bill with no addresses
	 * returns true.
	 */
	private boolean sendEmail(DynamicObject borrowApply) {
		boolean noPhysicalArchive = "1".equals(borrowApply.getString("eafc_borrow_type"));
		String title = ResManager.loadKDString("档案借阅", "BorrowApplyOpPlugin_4", "eafc-aruse");
		DynamicObjectCollection borrowApplyEntry = borrowApply.getDynamicObjectCollection("eafc_entry_borrow");
		boolean isBorrowLimit = borrowApply.getBoolean("fpy_isborrowlimit");
		boolean isEmailSend = true;
		for (DynamicObject entry : borrowApplyEntry) {
			String borrowUrl = entry.getString("borrowaddress");
			String email = entry.getString("eafc_borrowemail");
			if (StringUtils.isEmpty(email)) {
				continue;
			}
			StringBuilder emailContent = new StringBuilder();
			emailContent.append(String.format(ResManager.loadKDString("您的借阅单号：%s已申请通过", "BorrowApplyOpPlugin_2", "eafc-aruse"), borrowApply.getString("eafc_borrow_no")));
			if (!noPhysicalArchive) {
				emailContent.append(ResManager.loadKDString("，申请中的实物档案请到库房中领取并作出库确认！", "BorrowApplyOpPlugin_3", "eafc-aruse"));
			}
			emailContent.append("<br>").append(ResManager.loadKDString("借阅链接地址：", "BorrowApplyOpPlugin_7", "eafc-aruse")).append(borrowUrl);
			if (isBorrowLimit) {
				String account = entry.getString("eafc_borrowphone");
				String loginPass = entry.getString("fpy_login_pass");
				emailContent.append("<br>")
					.append(String.format(ResManager.loadKDString("登陆账号：%s   登录密钥：%s", "BorrowApplyOpPlugin_8", "eafc-aruse"), account, loginPass));
			}
			// The loop stops at the first failed send and returns false; rows after it receive no
			// email.
			if (!sendEmail(title, Collections.singletonList(email), emailContent.toString())) {
				isEmailSend = false;
				return isEmailSend;
			}
		}
		return isEmailSend;
	}

	/**
	 * For a renewal, the existing management record and the original application found by the old
	 * number are both set to the new end time as end and return date, billstatus "3" and slippage
	 * 0. No new record is created and no email is sent. Either record is skipped when not found.
	 */
	private void saveBorrowManage(DynamicObject borrowApply) {
		String oldBorrowNo = borrowApply.getString("originally_eafc_borrow_no");
		// 续借更新
		if (StringUtils.isNotEmpty(oldBorrowNo)) {
			QFilter qFilter = new QFilter("eafc_borrow_no", "=", oldBorrowNo);
			DynamicObject borrowManage = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage",
					"id,billstatus,eafc_end_time,eafc_return_date,eafc_slippage", qFilter.toArray());
			if (borrowManage != null) {
				borrowManage.set("eafc_end_time", borrowApply.get("eafc_end_time"));
				borrowManage.set("eafc_return_date",  borrowApply.get("eafc_end_time"));
				borrowManage.set("billstatus",  "3");
				borrowManage.set("eafc_slippage", 0);
				SaveServiceHelper.save(new DynamicObject[] { borrowManage });
			}
			//更新借阅申请单
			QFilter qFilter1 = new QFilter("eafc_borrow_no", "=", oldBorrowNo);
			DynamicObject borrowApplyOld = BusinessDataServiceHelper.loadSingle("eafc_aruse_borrow_apply",
					"id,billstatus,eafc_end_time,eafc_return_date,eafc_slippage", qFilter1.toArray());
			if (null != borrowApplyOld) {
				borrowApplyOld.set("eafc_end_time", borrowApply.get("eafc_end_time"));
				borrowApplyOld.set("eafc_return_date", borrowApply.get("eafc_end_time"));
				borrowApplyOld.set("billstatus", "3");
				borrowApplyOld.set("eafc_slippage", 0);
				SaveServiceHelper.save(new DynamicObject[] { borrowApplyOld });
			}
			return;
		}
		DynamicObject borrowManageDy = setBorrowManageInfo(borrowApply);
		// The new record starts with notice status "1" from setBaseData and is raised to "2" only
		// if every email sent for the bill succeeded.
		boolean send = sendEmail(borrowApply);
		if(send){
			borrowManageDy.set("fpy_notice_status","2");
		}
		SaveServiceHelper.save(new DynamicObject[] { borrowManageDy });
	}

	/**
	 * Builds an unsaved fpy_borrow_management object from the application; the caller saves it
	 * after the email result is known.
	 */
	private DynamicObject setBorrowManageInfo(DynamicObject borrowApply) {
		// 借阅管理单对象
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_borrow_manage");
		// 基础数据赋值
		setBaseData(borrowApply, dynamicObject);

		// 设置借阅分录
		setBorrowEntry(borrowApply, dynamicObject);
		return dynamicObject;
	}

	/**
	 * Appends one management entry per borrower row of the application, copying the user, contact,
	 * key, login, print/download permission and link fields one-to-one.
	 */
	private static void setBorrowEntry(DynamicObject borrowApply, DynamicObject dynamicObject) {
		DynamicObjectCollection borrowApplyCollection = borrowApply.getDynamicObjectCollection("eafc_entry_borrow");
		DynamicObjectCollection borrowManageCollection = dynamicObject
				.getDynamicObjectCollection("eafc_borrow_entryentity");
		for (DynamicObject borrowApplyEntry : borrowApplyCollection) {
			DynamicObject newEntry = borrowManageCollection.addNew();
			newEntry.set("eafc_borrowuser", borrowApplyEntry.get("eafc_borrowuser"));
			newEntry.set("eafc_borrowdept", borrowApplyEntry.get("eafc_borrowdept"));
			newEntry.set("eafc_borrowphone", borrowApplyEntry.get("eafc_borrowphone"));
			newEntry.set("eafc_borrowemail", borrowApplyEntry.get("eafc_borrowemail"));
			newEntry.set("eafc_description", borrowApplyEntry.get("eafc_description"));
			newEntry.set("fpy_login_pass", borrowApplyEntry.get("fpy_login_pass"));
			newEntry.set("fpy_login_times", borrowApplyEntry.get("fpy_login_times"));
			newEntry.set("fpy_login_ip", borrowApplyEntry.get("fpy_login_ip"));
			newEntry.set("isprint", borrowApplyEntry.get("isprint"));
			newEntry.set("isdownload", borrowApplyEntry.get("isdownload"));
			newEntry.set("borrowaddress", borrowApplyEntry.get("borrowaddress"));
		}
	}

	/**
	 * Copies the header fields and fixes recall status "1", notice status "1" and billstatus "3".
	 * The return date starts equal to the end time. Carrier type is "2" only for borrow way "2"
	 * and "1" otherwise. The borrow-way classification is stored as its number, and only when the
	 * field is set.
	 */
	private static void setBaseData(DynamicObject borrowApply, DynamicObject dynamicObject) {
		dynamicObject.set("eafc_borrow_no", borrowApply.get("eafc_borrow_no"));
		dynamicObject.set("eafc_borrow_reason_type", borrowApply.get("eafc_borrow_reason_type"));
		dynamicObject.set("eafc_borrow_manuscript", borrowApply.get("eafc_borrow_manuscript"));
		if ("2".equals(borrowApply.getString("eafc_borrow_way"))) {
			dynamicObject.set("eafc_carrier_type", "2"); // 按卷借阅
		} else {
			dynamicObject.set("eafc_carrier_type", "1"); // 其他借阅方式
		}
		dynamicObject.set("eafc_borrow_count", borrowApply.get("eafc_borrow_count"));
		dynamicObject.set("eafc_start_time", borrowApply.get("eafc_start_time"));
		dynamicObject.set("eafc_end_time", borrowApply.get("eafc_end_time"));
		dynamicObject.set("eafc_borrow_type", borrowApply.get("eafc_borrow_type"));
		dynamicObject.set("fpy_recall_status", "1");
		dynamicObject.set("eafc_slippage", borrowApply.get("eafc_slippage"));
		dynamicObject.set("fpy_notice_status", "1");
		dynamicObject.set("billstatus", "3");
		dynamicObject.set("eafc_return_date", borrowApply.get("eafc_end_time"));
		dynamicObject.set("eafc_arcorg", borrowApply.get("eafc_arcorg"));
		dynamicObject.set("eafc_borrow_way", borrowApply.get("eafc_borrow_way"));
		// 借阅方式分类
		DynamicObject eafc_borrow_way_type = (DynamicObject) borrowApply.get("eafc_borrow_way_type");
		if (null != eafc_borrow_way_type) {
			String borrowWayType = eafc_borrow_way_type.getString("number");
			dynamicObject.set("eafc_borrow_way_type", borrowWayType);
		}
		dynamicObject.set("eafc_borrow_reason", borrowApply.get("eafc_borrow_reason"));
		dynamicObject.set("creator", borrowApply.get("creator"));
		dynamicObject.set("fpy_isborrowlimit", borrowApply.get("fpy_isborrowlimit"));
	}

	/**
	 * Applies only to borrow way VAR_2. The volume ids come from eafc_relation_fid2, with 0
	 * dropped. They are handed to VolumeBackLogHelper under the bill's borrow number as batch
	 * number.
	 */
	private void saveApprovalVolumeToLog(DynamicObject borrowApply) {
		if (!EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue()
				.equals(borrowApply.getString("eafc_borrow_way"))) {
			return;
		}
		DynamicObjectCollection volumeEntryList = borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity");
		List<Object> relationVolumeObjIds = volumeEntryList.stream()
				.map(item -> Long.parseLong(item.getString("eafc_relation_fid2")))
				.filter(item -> item != 0)
				.collect(Collectors.toList());
		String batchNum = borrowApply.getString("eafc_borrow_no");
		List<Long> relationVolumeIds = CollectionUtil.convertToLongList(relationVolumeObjIds);
		VolumeBackLogHelper helper = new VolumeBackLogHelper(batchNum);
		helper.backVolume(relationVolumeIds);
	}

	/**
	 * Way "1" draws items from file entries against eafc_base_bill and way "2" from volume entries
	 * against eafc_volume. Any other way resolves the target entity through the borrow-way
	 * classification's number.
	 */
	private void saveItem(DynamicObject dynamicObject, StorageOutModel model) {
		// 获取借阅方式
		String eafc_borrow_way = dynamicObject.getString("eafc_borrow_way");
		if ("1".equals(eafc_borrow_way)) {// 按件
			saveStorageOutItem(dynamicObject, model, "eafc_entryentity", "eafc_relation_fid1", "eafc_base_bill");
		} else if ("2".equals(eafc_borrow_way)) {// 按案卷
			saveStorageOutItem(dynamicObject, model, "eafc_eafc_entryentity", "eafc_relation_fid2", "eafc_volume");
		} else {// 其他业务类型
			DynamicObject eafc_borrow_way_type = dynamicObject.getDynamicObject("eafc_borrow_way_type");
			// The classification is required here; with no eafc_borrow_way_type set, this
			// dereference fails.
			String borrowWayType = eafc_borrow_way_type.getString("number"); // 哪一种业务类型
			// 根据业务类型构造出相应的model对象
			saveStorageOutItemCb(dynamicObject, model, borrowWayType);
		}
	}

	/**
	 * Uses the business-type cache to map the classification number to a form id. Only rows in
	 * status "2" are included. All their related records are then loaded in one id-in query, so
	 * items follow the query's row order, not the entry order. An empty entry collection or no
	 * status-"2" row leaves the model's item list untouched.
	 */
	private void saveStorageOutItemCb(DynamicObject dynamicObject, StorageOutModel model, String businessNum) {
		DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection("eafc_entry_cb");
		BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessNum);
		String entityId = businessTypeDto.getFormId();
		if (CollectionUtils.isNotEmpty(itemCollection)) {
			DynamicObjectCollection cbBills = null;
			List<Long> ids = itemCollection.stream().filter(
					item -> "2".equals(item.getString("eafc_entity_status_cb")))
					.map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toList());
			if (ids.isEmpty()) {
				return;
			}
			QFilter filter = new QFilter("id", "in", ids);
			// 发票的特殊处理
			if ("eafc_invoice".equals(entityId)) {
				cbBills = QueryServiceHelper.query(entityId, "id,eafc_box_no,eafc_shelf_location_obj.id",
						new QFilter[] { filter });
			} else {
				// 其他业务类型
				cbBills = QueryServiceHelper.query(entityId,
						"id,eafc_box_no,eafc_archivenum,eafc_file_sign,eafc_filecount,eafc_shelf_location_obj.id",
						new QFilter[] { filter });
			}
			List<StorageOutItemModel> itemList = new ArrayList<>();
			for (DynamicObject cbBill : cbBills) {
				StorageOutItemModel tModel = new StorageOutItemModel();
				// 发票的特殊处理
				if ("eafc_invoice".equals(entityId)) {
					tModel.setBoxNo(cbBill.getString("eafc_box_no"));
					tModel.setLocationObj(cbBill.getLong("eafc_shelf_location_obj.id"));
					tModel.setRelatedId(cbBill.getLong("id"));
				} else {
					// 其他业务类型
					tModel.setBoxNo(cbBill.getString("eafc_box_no"));
					tModel.setArchiveNum(cbBill.getString("eafc_archivenum"));
					tModel.setFileSign(cbBill.getString("eafc_file_sign"));
					tModel.setBillAmount(cbBill.getInt("eafc_filecount"));
					tModel.setLocationObj(cbBill.getLong("eafc_shelf_location_obj.id"));
					tModel.setRelatedId(cbBill.getLong("id"));

				}
				itemList.add(tModel);
			}
			model.setItemList(itemList);
		}

	}

	/**
	 * Applies the same status rules as saveStorageOut: status "2" for file entries, and "2" or "3"
	 * for volume entries. Any other entry key is not filtered. Each kept row costs one queryOne in
	 * toStorageOutItemModel.
	 */
	private void saveStorageOutItem(DynamicObject dynamicObject, StorageOutModel model, String eafcEntry,
			String relationId, String entityId) {
		DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection(eafcEntry);
		if (CollectionUtils.isNotEmpty(itemCollection)) {
			List<StorageOutItemModel> itemList = new ArrayList<>();
			for (DynamicObject itemDynamicObject : itemCollection) {
				if ("eafc_entryentity".equals(eafcEntry)) {
					// 按件: 仅状态为2的明细出库
					if (!"2".equals(itemDynamicObject.getString("eafc_entity_status1"))) {
						continue;
					}
				} else if ("eafc_eafc_entryentity".equals(eafcEntry)) {// 案卷
					String entityStatus2 = itemDynamicObject.getString("eafc_entity_status2");
					if (!"2".equals(entityStatus2) && !"3".equals(entityStatus2)) {// 仅状态为2或3的明细出库
						continue;
					}
				}
				// 根据明细获取相应的model对象
				StorageOutItemModel itemModel = toStorageOutItemModel(itemDynamicObject, relationId, entityId);
				itemList.add(itemModel);
			}
			model.setItemList(itemList);
		}
	}

	/**
	 * Builds the key one character at a time by drawing an index in [0, 62) from the shared
	 * SecureRandom.
	 */
	private String generateRandomKey() {
		StringBuilder pass = new StringBuilder();
		for (int i = 0; i < KEY_LENGTH; i++) {
			int index = SECURE_RANDOM.nextInt(CHARACTERS.length());
			pass.append(CHARACTERS.charAt(index));
		}
		return pass.toString();
	}

	// ===================== 档案意图注册/升级/取消/状态更新 =====================

	private void handleBorrowIntentAfterOperation(String optKey, DynamicObject[] borrowApplys) {
		switch (optKey) {
			case "save":
				registerBorrowIntents(borrowApplys);
				break;
			case "submit":
				registerBorrowIntents(borrowApplys);
				upgradeBorrowIntents(borrowApplys);
				break;
			case "audit":
			case "agree":
			case "approval":
				handleBorrowApprovalIntents(borrowApplys);
				break;
			case "unsubmit":
				downgradeBorrowIntents(borrowApplys);
				break;
			case "unaudit":
				unregisterBorrowIntents(borrowApplys);
				break;
			case "delete":
			case "delete_uncommitted":
				// Deletion removes intents by bill id alone, so no entry rows need to be read.
				for (DynamicObject bill : borrowApplys) {
					IntentServiceHelper.unregisterIntentsByBill(bill.getLong("id"));
				}
				break;
			default:
				// 其他操作不需要处理
				break;
		}
	}

	/**
	 * Registers one USE intent per related archive of the bill, typed VOLUME for borrow way "2"
	 * and FILE otherwise, with the bill id and bill number. Each volume also registers the same
	 * intent on every file inside it.
	 */
	private void registerBorrowIntents(DynamicObject[] borrowApplys) {
		for (DynamicObject borrowApply : borrowApplys) {
			Long billId = borrowApply.getLong("id");
			String billNo = borrowApply.getString("billno");
			String borrowWay = borrowApply.getString("eafc_borrow_way");

			List<Long> archiveIds = getArchiveIdsFromBorrowApply(borrowApply, borrowWay);
			for (Long archiveId : archiveIds) {
				String archiveType = "2".equals(borrowWay) ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
						: EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
				IntentServiceHelper.registerIntent(archiveId, archiveType,
						EafcArchiveIntentConstant.OpType.USE.getValue(), billId,
						EafcArchiveIntentConstant.ApplyBillType.BORROW.getValue(), billNo);
				// 按卷借阅：同步注册卷内文件意图
				if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
					syncFilesInVolume_RegisterIntent(archiveId, billId, billNo);
				}
			}
		}
	}

	/**
	 * Upgrades each archive's intent for this bill to approving, and for volumes the intents of
	 * the files inside too. Submit runs this right after registering, so the intents exist before
	 * they are upgraded.
	 */
	private void upgradeBorrowIntents(DynamicObject[] borrowApplys) {
		for (DynamicObject borrowApply : borrowApplys) {
			Long billId = borrowApply.getLong("id");
			String borrowWay = borrowApply.getString("eafc_borrow_way");

			List<Long> archiveIds = getArchiveIdsFromBorrowApply(borrowApply, borrowWay);
			for (Long archiveId : archiveIds) {
				String archiveType = "2".equals(borrowWay) ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
						: EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
				IntentServiceHelper.upgradeIntentToApproving(archiveId, archiveType, billId);
				// 按卷借阅：同步升级卷内文件意图
				if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
					syncFilesInVolume_UpgradeIntent(archiveId, billId);
				}
			}
		}
	}

	/**
	 * For each archive, the bill's intent is removed and its borrow count is incremented. A volume
	 * does the same for every file inside it. For a file, the owning volume is collected into a
	 * set so each volume's status is recalculated once per bill. For example, three files of one
	 * volume cause one recalculation.
	 */
	private void handleBorrowApprovalIntents(DynamicObject[] borrowApplys) {
		for (DynamicObject borrowApply : borrowApplys) {
			Long billId = borrowApply.getLong("id");
			String borrowWay = borrowApply.getString("eafc_borrow_way");

			List<Long> archiveIds = getArchiveIdsFromBorrowApply(borrowApply, borrowWay);
			// 收集需要重新计算卷级状态的卷ID（按件借阅时文件归属卷）
			Set<Long> volumeIdsToRecalc = new HashSet<>();

			for (Long archiveId : archiveIds) {
				String archiveType = "2".equals(borrowWay) ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
						: EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
				IntentServiceHelper.unregisterIntent(archiveId, archiveType, billId);
				ArchiveMgmtStatusServiceHelper.incrementBorrowCount(archiveId, archiveType);

				// 按卷借阅：递增所有卷内文件的borrowcount + 取消所有卷内文件的注册意图
				if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
					syncFilesInVolume_IncrBorrow(archiveId, billId);
				} else {
					// 按件借阅：查询文件归属卷，收集需要重算的卷ID
					Long volumeId = getVolumeIdByFileId(archiveId);
					if (volumeId != null) {
						volumeIdsToRecalc.add(volumeId);
					}
				}
			}

			// 批量重算卷级借阅状态
			if (!volumeIdsToRecalc.isEmpty()) {
				ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
			}
		}
	}

	/**
	 * Downgrade and unregister work by bill id alone, without reading the bill's entries.
	 */
	private void downgradeBorrowIntents(DynamicObject[] borrowApplys) {
		for (DynamicObject borrowApply : borrowApplys) {
			Long billId = borrowApply.getLong("id");
			IntentServiceHelper.downgradeIntentToPending(billId);
		}
	}

	private void unregisterBorrowIntents(DynamicObject[] borrowApplys) {
		for (DynamicObject borrowApply : borrowApplys) {
			Long billId = borrowApply.getLong("id");
			IntentServiceHelper.unregisterIntentsByBill(billId);
		}
	}

	/**
	 * Picks the entry collection and relation field from the borrow way: "1" gives file entries,
	 * "2" gives volume entries, and anything else gives eafc_entry_cb. Every row with a non-null
	 * relation value is included, whatever its status, unlike the storage steps. A zero value is
	 * kept as id 0.
	 */
	private List<Long> getArchiveIdsFromBorrowApply(DynamicObject borrowApply, String borrowWay) {
		List<Long> archiveIds = new ArrayList<>();
		String entryKey = "1".equals(borrowWay) ? "eafc_entryentity"
				: ("2".equals(borrowWay) ? "eafc_eafc_entryentity" : "eafc_entry_cb");
		String fidField = "1".equals(borrowWay) ? "eafc_relation_fid1"
				: ("2".equals(borrowWay) ? "eafc_relation_fid2" : "eafc_relation_fid_cb");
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
	 * 根据文件ID查询所属卷ID，无所属卷时返回null
	 */
	private Long getVolumeIdByFileId(Long fileId) {
		// Returns null when the file row is missing, has no volume relation, or the relation is
		// not positive, so loose files add no volume to recalculate.
		DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill",
			"eafc_volume_relationid", new QFilter[]{new QFilter("id", "=", fileId)});
		if (bill == null) {
			return null;
		}
		Object volumeId = bill.get("eafc_volume_relationid");
		if (volumeId == null) {
			return null;
		}
		long id = Long.parseLong(volumeId.toString());
		return id > 0 ? Long.valueOf(id) : null;
	}

	/**
	 * 按卷借阅审批通过时，同步递增卷内所有文件的borrowcount + 取消所有卷内文件的注册意图
	 */
	private void syncFilesInVolume_IncrBorrow(Long volumeId, Long billId) {
		// Every file whose eafc_volume_relationid equals the volume is loaded by primary key with
		// -1 as the row limit. Any exception is logged and swallowed, so a failure in one volume
		// does not stop the approval of the others.
		try {
			List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
				new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
				null, -1);
			if (fileIdObjs == null || fileIdObjs.isEmpty()) {
				return;
			}
			for (Object pkObj : fileIdObjs) {
				Long fileId = Long.valueOf(pkObj.toString());
				IntentServiceHelper.unregisterIntent(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
						billId);
				ArchiveMgmtStatusServiceHelper.incrementBorrowCount(fileId,
						EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
			}
		} catch (Exception e) {
			logger.warn("PRJ-00728741: 按卷借阅卷内文件状态同步异常, volumeId=" + volumeId, e);
		}
	}

	/**
	 * 按卷借阅保存或提交时，同步注册卷内所有文件的借阅意图
	 */
	private void syncFilesInVolume_RegisterIntent(Long volumeId, Long billId, String billNo) {
		// Same file lookup as the approval step; errors are logged and swallowed, so the volume's
		// own intent stays registered even if its files fail.
		try {
			List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
				new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
				null, -1);
			if (fileIdObjs == null || fileIdObjs.isEmpty()) {
				return;
			}
			for (Object pkObj : fileIdObjs) {
				Long fileId = Long.valueOf(pkObj.toString());
				IntentServiceHelper.registerIntent(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
						EafcArchiveIntentConstant.OpType.USE.getValue(), billId,
						EafcArchiveIntentConstant.ApplyBillType.BORROW.getValue(), billNo);
			}
		} catch (Exception e) {
			logger.warn("PRJ-00728741: 按卷借阅卷内文件意图注册异常, volumeId=" + volumeId, e);
		}
	}

	/**
	 * 按卷借阅提交时，同步升级卷内所有文件的借阅意图为审批中
	 */
	private void syncFilesInVolume_UpgradeIntent(Long volumeId, Long billId) {
		// Same file lookup and error handling; each file's intent for this bill is moved to
		// approving.
		try {
			List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
				new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
				null, -1);
			if (fileIdObjs == null || fileIdObjs.isEmpty()) {
				return;
			}
			for (Object pkObj : fileIdObjs) {
				Long fileId = Long.valueOf(pkObj.toString());
				IntentServiceHelper.upgradeIntentToApproving(fileId,
						EafcArchiveIntentConstant.ArchiveType.FILE.getValue(), billId);
			}
		} catch (Exception e) {
			logger.warn("PRJ-00728741: 按卷借阅卷内文件意图升级异常, volumeId=" + volumeId, e);
		}
	}
}
