package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.aruse.business.BorrowHelper;
import kd.eafc.aruse.task.VoucherRelationTask;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 
 * @ClassName： BorrowApplyFormPlugin
 * @Description: 归档借阅单单据插件
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener,HyperLinkClickListener {

	/**
	 * Downloads the selected rows of eafc_entry_cb. This needs eafc_borrow_way_type to be filled,
	 * and its number must resolve to a cached business type, or a KDBizException is thrown.
	 */
	private void batchdownCb() {
		DynamicObject busDtoObj = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
		String busDtoNum = busDtoObj.getString("number");
		BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
		if (businessTypeDto == null) {
			throw new KDBizException(ResManager.loadKDString("没有找到三级类别","BorrowApplyFormPlugin_10","eafc-aruse",new Object[0]));
		}
		// 档案文件分录信息 
		EntryGrid fileEntity = this.getControl("eafc_entry_cb");
		// 当前选中的行号
		int[] selectRows = fileEntity.getSelectRows();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// The unsaved-data check runs before the empty-selection check, so an unsaved bill reports
		// only that.
		if (dataEntity == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "BorrowApplyFormPlugin_15", "eafc-aruse", new Object[0]));
			return;
		}
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!", "BorrowApplyFormPlugin_27", "eafc-aruse", new Object[0]));
			return;
		}
		// Selected row indexes are mapped to entry rows in the order the grid returns them.
		List<DynamicObject> selectDyObjs = Arrays.stream(selectRows)
				.mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entry_cb", item))
				.collect(Collectors.toList());
			JSONArray fileIds = new JSONArray();
			String taskName = this.generateBorrowTaskName(ResManager.loadKDString("分类批量下载", "BorrowApplyFormPlugin_33", "eafc-aruse", new Object[0]));
			// Only the FP type keeps relation ids as strings and goes to the invoice export. Every
			// other type parses them to long, which throws if a row holds a non-numeric id.
			if (businessTypeDto.getNumber().equals("FP")) {
				selectDyObjs.stream().map(item -> item.getString("eafc_relation_fid_cb")).forEach(fileIds::add);
				// A user who logged in by link downloads directly. Otherwise a background task is
				// dispatched and a tip points to download management.
				if (BorrowHelper.isLoginByLink(getView())) {
					directDownloadFiles(fileIds, "invoice");
				} else {
					createInvoiceExportFileTask(fileIds, taskName);
					this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度", "BorrowApplyFormPlugin_32", "eafc-aruse", new Object[0]));
				}
			} else {
				selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb")))
						.forEach(fileIds::add);
				if (BorrowHelper.isLoginByLink(getView())) {
					directDownloadFiles(fileIds, "file");
				} else {
					createFileExportFileTask(fileIds, taskName);
					this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度", "BorrowApplyFormPlugin_32", "eafc-aruse", new Object[0]));
				}
			}
	}

	/**
	 * 创建导出附件任务
	 */
	private String createFileExportFileTask(JSONArray fileIds, String taskName) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		long userId = creator.getLong("id");
		String reasonType = (String) this.getModel().getValue("eafc_borrow_reason_type");
		DynamicObject billDyObj = this.getModel().getDataEntity();
		billDyObj.getDataEntityType();
		String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
	    String remark = "";
	    // The remark is filled only when a borrow reason exists and the creator's user record
	    // loads. In every other case it stays empty.
	    if (StringUtil.isNotBlank(borrowRemark)) {
	        DynamicObject userDyObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
	        if (userDyObj != null) {
	            String name = userDyObj.getString("name");
	            String phone = userDyObj.getString("phone");
				String standardWatermark = name;
				// The watermark is the creator's name plus the last four phone digits. For
				// example, name N with phone ending 1234 gives N1234. A phone shorter than four
				// characters leaves just the name.
				if (StringUtil.isNotBlank(phone) && phone.length() >= 4) {
					standardWatermark = name + phone.substring(phone.length() - 4);
				}
				remark = standardWatermark + " " + borrowRemark;
			}
		  }
		String taskId = "0";

		// All three export tasks share the job number and task class. The task can only tell them
		// apart by which ids key is present: PARAM_FILE_IDS, PARAM_INVOICE_IDS or
		// PARAM_VOLUMES_IDS.
		Map<String, Object> taskParams = new HashMap<>();
		// 附件ids
		taskParams.put("PARAM_FILE_IDS", fileIds);
		// 操作用户
		RequestContext context = RequestContext.get();
		taskParams.put("PARAM_OPTUSERID", context.getUserId());
		// 当前单据标识
		String opertype = dataEntity.getDynamicObjectType().getName();
		// 借阅用户id
		taskParams.put("PARAM_RELATION_USERID", userId);
		taskParams.put("PARAM_RELATION_REMARK", remark);
		taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
		taskParams.put("PARAM_TASK_NAME", taskName);
		// 约定的appid
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		JobInfo jobInfo = new JobInfo();
		// 指定执行用户
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		// 转入所需的appid
		jobInfo.setAppId(routeAppId);
		// 任务的全局唯一标识
		jobInfo.setNumber("eafr_borrow_apply_task");
		// 执行一次
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setParams(taskParams);
		// 任务的实现类
		jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
		// 运行在多个server容器上
		jobInfo.setRunConcurrently(true);
		// The "0" above is always replaced by the id the scheduler returns.
		taskId = ScheduleServiceHelper.dispatch(jobInfo);
		return taskId;
	}
	
	/**
	 * 生成导出票据的任务
	 */
	private String createInvoiceExportFileTask(JSONArray invoiceIds, String taskName) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		long userId = creator.getLong("id");
		String reasonType = (String) this.getModel().getValue("eafc_borrow_reason_type");
	         DynamicObject billDyObj = this.getModel().getDataEntity();
	         billDyObj.getDataEntityType();
	         String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
		String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
		String remark = "";
		// For invoices, eafc_borrow_user takes priority over the creator's user record. For
		// example, user U with borrow phone ending 5678 and reason R gives "U5678 R". The
		// creator's name and phone are used only when the borrow user is blank and a reason is
		// present.
		if (StringUtil.isNotBlank(borrowUser)) {
			String borrowPhone = (String) this.getModel().getValue("eafc_borrowphone");
			String phoneLastFour = "";
			if (StringUtil.isNotBlank(borrowPhone) && borrowPhone.length() >= 4) {
				phoneLastFour = borrowPhone.substring(borrowPhone.length() - 4);
			}
			remark = borrowUser + phoneLastFour;
			if (StringUtil.isNotBlank(borrowRemark)) {
				remark += " " + borrowRemark;
			}
		} else if (StringUtil.isNotBlank(borrowRemark)) {
			DynamicObject userDyObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
			if (userDyObj != null) {
				String name = userDyObj.getString("name");
				String phone = userDyObj.getString("phone");
				String standardWatermark = name;
				if (StringUtil.isNotBlank(phone) && phone.length() >= 4) {
					standardWatermark = name + phone.substring(phone.length() - 4);
				}
				remark = standardWatermark + " " + borrowRemark;
			}
		}
		String taskId = "0";

		Map<String, Object> taskParams = new HashMap<>();
		// 票据ids
		taskParams.put("PARAM_INVOICE_IDS", invoiceIds);
		// 操作用户
		RequestContext context = RequestContext.get();
		taskParams.put("PARAM_OPTUSERID", context.getUserId());
		// 当前单据标识
		String opertype = dataEntity.getDynamicObjectType().getName();
		// 借阅用户id
		taskParams.put("PARAM_RELATION_USERID", userId);
		taskParams.put("PARAM_RELATION_REMARK", remark);
		taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
		taskParams.put("PARAM_TASK_NAME", taskName);
		// 约定的appid
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		JobInfo jobInfo = new JobInfo();
		// 指定执行用户
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		// 转入所需的appid
		jobInfo.setAppId(routeAppId);
		// 任务的全局唯一标识
		jobInfo.setNumber("eafr_borrow_apply_task");
		// 执行一次
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setParams(taskParams);
		// 任务的实现类
		jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
		// 运行在多个server容器上
		jobInfo.setRunConcurrently(true);
		taskId = ScheduleServiceHelper.dispatch(jobInfo);
		return taskId;
	}

	/**
	 * Dispatches the volume export task. Unlike the other two tasks, it sets no PARAM_TASK_NAME.
	 */
	private String createVolumeExportFileTask(JSONArray volumeIds) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		long userId = creator.getLong("id");
		String reasonType = (String) this.getModel().getValue("eafc_borrow_reason_type");
		DynamicObject billDyObj = this.getModel().getDataEntity();
		billDyObj.getDataEntityType();
		String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
		String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
		String remark = "";
		// No phone digits are appended here. A blank borrow user with reason R gives " R", with a
		// leading space. Both fields blank give an empty remark.
		if (StringUtil.isNotBlank(borrowUser)) {
			remark += borrowUser;
		}
		if (StringUtil.isNotBlank(borrowRemark)) {
			remark += " " + borrowRemark;
		}
		String taskId = "0";

		Map<String, Object> taskParams = new HashMap<>();
		// 案卷ids
		taskParams.put("PARAM_VOLUMES_IDS", volumeIds);
		// 操作用户
		RequestContext context = RequestContext.get();
		taskParams.put("PARAM_OPTUSERID", context.getUserId());
		// 当前单据标识
		String opertype = dataEntity.getDynamicObjectType().getName();
		// 借阅用户id
		taskParams.put("PARAM_RELATION_USERID", userId);
		taskParams.put("PARAM_RELATION_REMARK", remark);
		taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
		// 约定的appid
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		JobInfo jobInfo = new JobInfo();
		// 指定执行用户
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		// 转入所需的appid
		jobInfo.setAppId(routeAppId);
		// 任务的全局唯一标识
		jobInfo.setNumber("eafr_borrow_apply_task");
		// 执行一次
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setParams(taskParams);
		// 任务的实现类
		jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
		// 运行在多个server容器上
		jobInfo.setRunConcurrently(true);
		taskId = ScheduleServiceHelper.dispatch(jobInfo);
		return taskId;
	}

	/**
	 * Rebuilds the tree entry from the base bills whose eafc_volume_relationid equals volumeId.
	 * volumeId must parse as a long. When no bill matches, the method returns before the clear, so
	 * the existing tree rows stay as they were.
	 */
	private void buildTreeEntry(String volumeId) {
		QFilter filter = new QFilter("eafc_volume_relationid", "=", Long.valueOf(volumeId));
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill",
				"id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
				new QFilter[]{filter});
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return;
		}
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
		// Existing rows are cleared only after at least one bill was found, so a volume with no
		// bills keeps the previous tree.
		dynamicObjectCollection.clear();
		for (DynamicObject voucher : dynamicObjects) {
			Long voucherId = voucher.getLong("id");
			List<Long> billIds = new ArrayList<>(10);
			DynamicObject[] voucherBillObjs = this.getVoucherBillObj(voucherId, billIds);
			DynamicObject[] voucherInvoiceObjs = this.getVoucherInvoiceObj(voucherId);
			DynamicObject[] voucherBankObjs = this.getVoucherBankObj(voucherId);
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			TableValueSetter setter = getTableValueSetter();
			// Builds the hierarchy through pid. The voucher is a root with pid 0. Its bills and
			// its own invoices and bank records point to voucherId. Each bill's invoices and bank
			// records point to that billId. Rows are added in this order: the voucher, then each
			// bill followed by its invoices and bank records, then the voucher's invoices, then
			// its bank records.
			setEntryValue(voucher, setter, voucherId, 0L);
			if (voucherBillObjs != null) {
				for (DynamicObject voucherBillObj : voucherBillObjs) {
					Long billId = voucherBillObj.getLong("id");
					setEntryValue(voucherBillObj, setter, billId, voucherId);
					DynamicObject[] billInvoiceObjs = this.getBillInvoiceObj(billId);
					if (billInvoiceObjs != null) {
						for (DynamicObject billInvoiceObj : billInvoiceObjs) {
							setEntryValue(billInvoiceObj, setter, billInvoiceObj.getLong("id"), billId);
						}
					}
					DynamicObject[] billBankObjs = this.getBillBankObj(billId);
					if (billBankObjs != null) {
						for (DynamicObject billBankObj : billBankObjs) {
							setEntryValue(billBankObj, setter, billBankObj.getLong("id"), billId);
						}
					}
				}
			}
			if (voucherInvoiceObjs != null) {
				for (DynamicObject voucherInvoiceObj : voucherInvoiceObjs) {
					setEntryValue(voucherInvoiceObj, setter, voucherInvoiceObj.getLong("id"), voucherId);
				}
			}
			if (voucherBankObjs != null) {
				for (DynamicObject voucherBankObj : voucherBankObjs) {
					setEntryValue(voucherBankObj, setter, voucherBankObj.getLong("id"), voucherId);
				}
			}
			// Each voucher gets its own setter and is flushed as one batch, so rows of different
			// vouchers never mix within a batch.
			model.batchCreateNewEntryRow("treeentryentity", setter);
		}
	}

	/**
	 * The field order here is the column order of the array built in setEntryValue. The two must
	 * be kept in step: adding, removing or reordering a field here without the matching change
	 * there shifts every value into the wrong column.
	 */
	private static TableValueSetter getTableValueSetter() {
		TableValueSetter setter = new TableValueSetter(new String[0]);
		setter.addField("id", new Object[0]);
		setter.addField("pid", new Object[0]);
		setter.addField("businesstype", new Object[0]);
		setter.addField("volumeserialno", new Object[0]);
		setter.addField("filecode", new Object[0]);
		setter.addField("filesign", new Object[0]);
		setter.addField("generalorg", new Object[0]);
		setter.addField("booktype", new Object[0]);
		setter.addField("period", new Object[0]);
		setter.addField("storageperiod", new Object[0]);
		setter.addField("encrypttype", new Object[0]);
		setter.addField("entitystatus", new Object[0]);
		setter.addField("filecount", new Object[0]);
		setter.addField("pagecount", new Object[0]);
		setter.addField("dutyuser", new Object[0]);
		setter.addField("openlog", new Object[0]);
		setter.addField("sourcesystem", new Object[0]);
		setter.addField("fileid", new Object[0]);
		return setter;
	}

	// 按 getTableValueSetter 中字段的顺序添加一行树形分录数据
	private static void setEntryValue(DynamicObject dynamicObject, TableValueSetter setter, Long id, Long pid) {
		// Absent properties fall back to defaults: serial 0, empty period, and file and page
		// counts of 1. For example, an invoice or bank record without eafc_filecount or
		// eafc_pagecount is listed as 1 file and 1 page.
		int serialNo = dynamicObject.containsProperty("eafc_volume_serial_no") ? dynamicObject.getInt("eafc_volume_serial_no") : 0;
		String period = dynamicObject.containsProperty("eafc_period_new") ? dynamicObject.getString("eafc_period_new") : "";
		int fileCount = dynamicObject.containsProperty("eafc_filecount") ? dynamicObject.getInt("eafc_filecount") : 1;
		int pageCount = dynamicObject.containsProperty("eafc_pagecount") ? dynamicObject.getInt("eafc_pagecount") : 1;
		// The last column, fileid, is the object's own id. It equals the id argument for every
		// caller here.
		setter.addRow(new Object[]{
				id
				, pid
				, dynamicObject.get("eafc_business.id")
				, serialNo
				, dynamicObject.get("eafc_file_code")
				, dynamicObject.get("eafc_file_sign")
				, dynamicObject.get("eafc_general_org.id")
				, dynamicObject.get("eafc_book_type.id")
				, period
				, dynamicObject.get("eafc_storage_period")
				, dynamicObject.get("eafc_encrypt_type")
				, dynamicObject.get("eafc_entity_status")
				, fileCount
				, pageCount
				, dynamicObject.get("eafc_duty_user")
				, dynamicObject.get("eafc_open_log")
				, dynamicObject.get("eafc_source_system")
				, dynamicObject.getLong("id")
		});
	}

}
