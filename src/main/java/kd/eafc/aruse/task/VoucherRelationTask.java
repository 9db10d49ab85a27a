/*
 * Runs as a scheduled task that packages archive files lent to a borrowing user into a zip and
 * tracks the job in a download-management record. execute reads the ids from the parameter map and
 * loads the operating user. It saves a record marked as generating, then passes one id list to
 * VoucherRelationService, which reports into the lazily created ExportProgress. The finally block
 * writes the outcome to both the record and the progress. downloadAtom, downMagId, tmpFileZip and
 * errMsg carry state from the try block to the finally block, so the record id has to be assigned
 * before packaging starts.
 */
package kd.eafc.aruse.task;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.service.VoucherRelationService;
import kd.eafc.common.service.impl.VoucherRelationServiceImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang.StringUtils;

public class VoucherRelationTask extends AbstractTask {

	/**
	 * Created on first use by getExportProgress, so the packaging call and the finally block share
	 * one progress object.
	 */
	private ExportProgress exportProgress;
	private static Log logger = LogFactory.getLog(VoucherRelationTask.class);
	public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";
	public static final String PARAM_RELATION_USERID = "PARAM_RELATION_USERID";
	public static final String PARAM_RELATION_REMARK = "PARAM_RELATION_REMARK";
	public static final String PARAM_WATER_JSON = "PARAM_WATER_JSON";
	public static final String PARAM_FILE_IDS = "PARAM_FILE_IDS";
	public static final String PARAM_VOLUMES_IDS = "PARAM_VOLUMES_IDS";
	public static final String PARAM_INVOICE_IDS = "PARAM_INVOICE_IDS";
	public static final String PARAM_FORMID = "PARAM_FORMID";
	public static final String PARAM_TASK_NAME = "PARAM_TASK_NAME";
	private static final String DOWNLOAD_MAG = "eafc_download_mag";
	/**
	 * Reset to true at the start of each run and cleared only by the catch blocks.
	 */
	private AtomicBoolean downloadAtom;
	private DynamicObject userOptDyObj;
	private String relationRemark;
	/**
	 * Stays null until the record is saved; the finally block uses this to decide whether there is
	 * a record to update.
	 */
	private Long downMagId;
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		String tmpFileZip = null;
		String errMsg = null;
		try {
			// 初始化参数
			
			downloadAtom = new AtomicBoolean(true);
			// A value that is not a String throws ClassCastException, which the generic catch
			// records as the generic error text.
			String userOptId = (String) map.get(PARAM_OPTUSERID);// 获取用户id
			String formId = (String) map.get(PARAM_FORMID);// 表单
			Long relationUserid = null;
			// Long, Integer or String values are accepted, so Integer 42 and "42" both become 42L.
			// Any other type, or no value, leaves this null and ends the run early.
			Object userId = map.get(VoucherRelationTask.PARAM_RELATION_USERID);
			if (userId != null) {
				if (userId instanceof Long) {
					relationUserid = (Long) userId;
				} else if (userId instanceof Integer) {
					int userid = (int) userId;
					relationUserid = Long.parseLong(userid + "");
				} else if (userId instanceof String) {
					relationUserid = Long.parseLong((String) userId);
				}
			}
			// 没有借阅用户时直接结束，仍执行收尾处理
			if (relationUserid == null) {
				// The finally block still runs, but with downMagId null it only fails the
				// progress.
				return;
			}
			relationRemark = (String) map.get(VoucherRelationTask.PARAM_RELATION_REMARK);
			
			String taskName = (String) map.get(VoucherRelationTask.PARAM_TASK_NAME);
			
			String waterMarkJson = (String) map.get(VoucherRelationTask.PARAM_WATER_JSON);
			
			JSONArray fileIds = (JSONArray) map.get(VoucherRelationTask.PARAM_FILE_IDS);// 附件
			JSONArray volumeIds = (JSONArray) map.get(VoucherRelationTask.PARAM_VOLUMES_IDS);// 案卷
			JSONArray invoiceIds = (JSONArray) map.get(VoucherRelationTask.PARAM_INVOICE_IDS);// 发票
			
			List<Long> fileLongIds = null;
			List<Long> volumeLongIds = null;
			List<String> invoiceStringIds = null;
			// An empty file list counts as absent, while empty volume or invoice lists are kept
			// and can still select their branch below.
			if (fileIds != null && !fileIds.isEmpty()) {
				fileLongIds = CollectionUtil.convertObjectArrayToObjectList(fileIds);
			}
			if (volumeIds != null) {
				volumeLongIds = CollectionUtil.convertObjectArrayToObjectList(volumeIds);
			}
			if (invoiceIds != null) {
				// String.valueOf turns each element into text, so the numeric id 7 becomes "7".
				invoiceStringIds = invoiceIds.stream().map(item -> String.valueOf(item)).collect(Collectors.toList());
			}
			// The operator is optional: a blank id or no matching user leaves userOptDyObj null,
			// logs -1 and saves the record with no operator. A non-numeric id throws
			// NumberFormatException.
			if (StringUtils.isNotEmpty(userOptId)) {
				Long userOptIdLong = Long.parseLong(userOptId);
				DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number",
						new QFilter("id", "=", userOptIdLong).toArray());
				if (tmpObjs != null && tmpObjs.length > 0) {
					userOptDyObj = tmpObjs[0];
				}
			}
			logger.info("进入档案借阅下载, ,用户pk:" + (userOptDyObj == null ? "-1" : userOptDyObj.getPkValue()));
			// 保存下载任务记录
			DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG);
			// The scheduler's taskId is stored here and is also the key getExportProgress uses.
			magDyObj.set("billno", taskId);
			// The name comes from the task name first, then the file count, then the volume count;
			// three file ids give the file label followed by 3. An invoice-only job with no task
			// name gets no name.
			if (taskName != null && !taskName.isEmpty()) {
				magDyObj.set("eafc_name", taskName);
			} else if (fileLongIds != null && !fileLongIds.isEmpty()) {
				magDyObj.set("eafc_name", ResManager.loadKDString("借阅下载_按件下载_文件数:", "VoucherRelationTask_0", "eafc-aruse") + fileLongIds.size());
			} else if (volumeLongIds != null && !volumeLongIds.isEmpty()) {
				magDyObj.set("eafc_name", ResManager.loadKDString("借阅下载_按卷下载_文件数:", "VoucherRelationTask_1", "eafc-aruse") + volumeLongIds.size());
			}
			magDyObj.set("createtime", new Date());
			magDyObj.set("modifytime", new Date());
			magDyObj.set("eafc_opt_user", userOptDyObj);
			magDyObj.set("eafc_taskprocess", "0%");
			magDyObj.set("eafc_taskstatus", "1");
			magDyObj.set("eafc_operation_time", 1);
			magDyObj.set("eafc_des_status", ResManager.loadKDString("文件生成中", "VoucherRelationTask_2", "eafc-aruse"));
			SaveServiceHelper.save(new DynamicObject[] { magDyObj });
			// The id is read after the save so the finally block can reload this record.
			downMagId = magDyObj.getLong("id");
			VoucherRelationService service = new VoucherRelationServiceImpl();
			// Non-empty files take priority, then any non-null volume list, then invoices. If no
			// branch runs, tmpFileZip stays null and the finally block records a failure.
			if (fileLongIds != null && !fileLongIds.isEmpty()) {
				tmpFileZip = service.packageFileToZipByFileId(relationUserid, relationRemark, waterMarkJson, fileLongIds, getExportProgress());
			} else if (volumeLongIds != null) {
				tmpFileZip = service.packageVolumeToZipByVolumeId(relationUserid, relationRemark, waterMarkJson, volumeLongIds, getExportProgress());
			} else if (invoiceStringIds != null) {
				tmpFileZip = service.packageInvoiceToZipByFileId(relationUserid, relationRemark, waterMarkJson, invoiceStringIds, getExportProgress());
			}
		} catch (EafcFileException e) {
			// The exception's own message is stored; the generic catch below logs the exception
			// and stores fixed text instead.
			downloadAtom.set(false);
			errMsg = e.getMessage();
		} catch (Exception e) {
			downloadAtom.set(false);
			logger.warn(e);
			errMsg = ResManager.loadKDString("其他错误,情况错误日志", "VoucherRelationTask_3", "eafc-aruse");
		} finally {
			// Runs on every exit, including the early return; downloadAtom stays true unless a
			// catch cleared it, so a caught exception or a missing zip records failure. Before the
			// record is saved (the early return, or a failure ahead of it) only the progress fails.
			if (downMagId == null) {
				getExportProgress().fail(ResManager.loadKDString("文件生成失败", "VoucherRelationTask_5", "eafc-aruse"));
			} else try {
				// The record is reloaded by id and not reused from the earlier local object, which
				// is out of scope in this block.
				DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, DOWNLOAD_MAG);
				downloadMag.set("eafc_taskprocess", "100%");
				downloadMag.set("modifytime", new Date());
				// Status codes on this record: "1" while generating, "2" when generated, "3" when
				// generation failed, also when no id list selected a packaging branch. Progress is
				// shown as "100%" in both end states.
				if (downloadAtom.get() && tmpFileZip != null) {
					downloadMag.set("eafc_downloadurl", tmpFileZip);
					downloadMag.set("eafc_taskstatus", "2");
					downloadMag.set("eafc_des_status", ResManager.loadKDString("文件已生成", "VoucherRelationTask_4", "eafc-aruse"));
					// The path returned by the service is fed to the progress before complete is
					// called.
					String url = "attachment/download.do?path=" + tmpFileZip;
					getExportProgress().feedbackFileUrl(url);
					getExportProgress().complete();
				} else {
					downloadMag.set("eafc_errmsg", errMsg);
					downloadMag.set("eafc_taskstatus", "3");
					downloadMag.set("eafc_des_status", ResManager.loadKDString("文件生成失败", "VoucherRelationTask_5", "eafc-aruse"));
					getExportProgress().fail(ResManager.loadKDString("文件生成失败", "VoucherRelationTask_5", "eafc-aruse"));
				}
				SaveServiceHelper.save(new DynamicObject[] { downloadMag });
			} catch (Exception e) {
				// A failure while updating the record is only logged, so the progress gets neither
				// complete nor fail if the error comes before those calls.
				String eMsg = EafcUtil.collectExceptionStackMsg(e);
				logger.info(eMsg);
			}
		}
	}

	/**
	 * Creates the progress the first time it is needed, keyed on taskId, and returns that same
	 * instance on every later call.
	 */
	public ExportProgress getExportProgress() {
		if (exportProgress == null) {
			exportProgress = new ExportProgressImpl(taskId);
		}
		return exportProgress;
	}

	/**
	 * Delegates to the superclass unchanged.
	 */
	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}
}
