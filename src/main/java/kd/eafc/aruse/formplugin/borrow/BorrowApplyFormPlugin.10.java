package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.business.BorrowHelper;
import kd.eafc.aruse.utils.DownLoadUtils;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.ObjectUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Borrow application form. It handles downloads per file category, the watermark on viewed files,
 * and the per-borrower print and download counters stored on the matching borrow management bill.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 缓存
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * 获取借阅单编号
     */
    private String getBorrowNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // The key carries the day, so numbering restarts at 1 each day. incrBy runs in the shared
        // cache, so concurrent requests on different nodes get distinct numbers.
        long incr = CACHE.incrBy("JY:NUM" + date, 1);
        // The one-day expiry is reset on every call, so a day's counter is dropped about a day
        // after its last use.
        CACHE.expireAfter("JY:NUM" + date, 86400);
        // Example: the 12th number issued on a day becomes JYD_ plus the eight-digit date plus
        // 0012. The counter is padded to at least four digits, so past 9999 it widens to five.
        return String.format("JYD_%s%04d", date, incr);
    }

    /**
     * 根据单据标识打开页面
     */
    private void showBank(String billUuid) {
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(billUuid);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 显示发票详情
     */
    private void showInvoice(String serialNo) {
        QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("eafc_invoice", "download_url", new QFilter[]{serialNoQf});
        // Nothing is shown when no invoice has this serial number.
        if (mainInvoice != null) {
            String url = mainInvoice.getString("download_url");
            FormShowUtil.showSingleFileOfFileUrl(ResManager.loadKDString("查看发票","BorrowApplyFormPlugin_25","eafc-aruse",new Object[0]), url, this.getView(), null);
        }
    }

    /**
     * 显示凭证详情
     */
    private void showVoucherDetail(DynamicObject rowData) {


        FormShowParameter billShowParameter = new FormShowParameter();
        Object rsId = rowData.getString("eafc_relation_fid_pz");
        FormShowParameter showParameter = new FormShowParameter();
        // Only the value "1" opens eafc_voucher_view. Any other value, including the "2" fallback
        // used when no config row exists, opens eafc_voucher_details.
        billShowParameter.setFormId(StringUtils.equals(this.getUnifiedAccessSwitch(), "1")?"eafc_voucher_view":"eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //单据状态 ： 查看
        billShowParameter.setStatus(OperationStatus.VIEW);
        //凭证id
        billShowParameter.setCustomParam("voucherId", Collections.singletonList(rsId.toString()));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 获取统一访问开关
     */
    private String  getUnifiedAccessSwitch() {

        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if(null != dynamicObject ){
           return dynamicObject.getString("eafc_configvalue");
        } else {
            // Used when no unified_access_switch row exists in the global params.
            return "2";
        }
    }

    /**
     * 查看文件水印处理
     */
    private void putWaterMark(FormShowParameter parameter) {

        long waterMarkUserId = RequestContext.get().getCurrUserId();
        // Link logins identify the borrower through the "loginUser" custom param. The remark text
        // is built only in this branch.
        if (BorrowHelper.isLoginByLink(this.getView())) {
            String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
            String loginUser = (String) this.getView().getFormShowParameter().getCustomParam("loginUser");
            //借阅人和电话
            String borrowUser = "";
            String borrowPhone = "";
            long borrowUserId = waterMarkUserId;
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_entry_borrow");
            if (entries != null && StringUtil.isNotBlank(loginUser)) {
                for (DynamicObject entry : entries) {
                    // The link login value is matched against the phone column. The first matching
                    // row wins and later rows with the same phone are ignored.
                    if (loginUser.equals(entry.getString("eafc_borrowphone"))) {
                        borrowUser = entry.getString("eafc_borrowuser");
                        borrowPhone = entry.getString("eafc_borrowphone");
                        DynamicObject borrowUserObj = (DynamicObject) entry.get("eafc_borrowuser_select");
                        // Only a positive id replaces the default of the current user.
                        if (borrowUserObj != null && borrowUserObj.getLong("id") > 0) {
                            borrowUserId = borrowUserObj.getLong("id");
                        }
                        break;
                    }
                }
            }
            // The creator is used only when no positive id has been found so far.
            if (borrowUserId <= 0) {
                DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
                if (creator != null && creator.getLong("id") > 0) {
                    borrowUserId = creator.getLong("id");
                }
            }

            // The remark is the borrower name, then the last four digits of the phone, then a
            // space and the reason. Example: name A, phone 12345678, reason x gives "A5678 x".
            // Phones shorter than four digits are appended whole.
            String remark = borrowUser;
            if (StringUtil.isNotBlank(borrowPhone)) {
                if (borrowPhone.length() >= 4) {
                    remark += borrowPhone.substring(borrowPhone.length() - 4);
                } else {
                    remark += borrowPhone;
                }
            }
            if (StringUtil.isNotBlank(borrowRemark)) {
                remark += " " + borrowRemark;
            }

            // The watermark JSON is set only when a setting exists. The user id and remark are set
            // either way.
            WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
            if (waterMark != null) {
                parameter.setCustomParam("PARAM_WATERMASK_JSON", JSON.toJSONString(waterMark));
            }
            parameter.setCustomParam("PARAM_WATERMASK_USER", borrowUserId);
            parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
        } else {
            WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
            if (waterMark != null) {
                String waterMarkJson = JSON.toJSONString(waterMark);
                parameter.setCustomParam("PARAM_WATERMASK_JSON", waterMarkJson);
            }
            // This branch sets no remark, only the current user.
            parameter.setCustomParam("PARAM_WATERMASK_USER", waterMarkUserId);
        }
    }

    /**
     * 设置用户信息
     */
    private void setUserInfo(long userId, int rowIndex) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // The phone written here is what link-login matching later compares against loginUser.
        this.getModel().setValue("eafc_borrowuser", user.get("name"), rowIndex);
        this.getModel().setValue("eafc_borrowuser_select", user, rowIndex);
        this.getModel().setValue("eafc_borrowemail", user.get("email"), rowIndex);
        this.getModel().setValue("eafc_borrowphone", user.get("phone"), rowIndex);
    }

    /**
     * 借阅部门
     */
    private void setBorrowDeptInfo(Long userId, int rowIndex) {
        Long orgsUserJoin = UserServiceHelper.getUserMainOrgId(userId);
        // The department fields are left as they were when the user has no main org.
        if (ObjectUtil.isNotNull(orgsUserJoin)) {
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgsUserJoin, "bos_org");
            this.getModel().setValue("eafc_borrowdept", bosOrg.getString("name"), rowIndex);
            this.getModel().setValue("eafc_borrowdept_select", bosOrg, rowIndex);
        }
    }

    /**
     * 验证下载权限
     */
    private boolean verityDownLoadPermission() {

        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        // A blank user id or "-1" skips the permission check and allows the download.
        if ("-1".equals(userId) || StringUtil.isBlank(userId)) {
            return true;
        }
        // Permission is checked against the voucher details form's app, whatever category is being
        // downloaded.
        MainEntityType metaDataType = MetadataServiceHelper.getDataEntityType("eafc_voucher_details");
        String appId = metaDataType.getAppId();
        long orgId = context.getOrgId();
        DynamicObjectCollection permDyObj = QueryServiceHelper.query("perm_permitem", "id", new QFilter("number", "=", "QXX0001").toArray());
        // If the permission item is not defined, the download is allowed.
        if (permDyObj.size() == 0) {
            return true;
        }
        // Only the result 1 counts as granted.
        int hasPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, appId, "eafc_voucher_details", permDyObj.get(0).getString("id"));
        return hasPerm == 1;
    }

    /**
     * 验证下载权限后按按钮执行下载
     */
    private void verityPermissionDo(String itemKey) {
        // Permission is checked before any selection check. A user without permission gets this
        // tip even when no row is selected.
        if (!verityDownLoadPermission()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有批量调阅-查询的权限,无法下载","BorrowApplyFormPlugin_26","eafc-aruse",new Object[0]));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // This key also contains "eafc_batchdown", so it must be tested before the generic branch
        // below.
        if ("eafc_batchdown_file1".equals(itemKey)) {
            EntryGrid fileEntity = this.getControl("eafc_entryentity");
            int[] selectRows = fileEntity.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!","BorrowApplyFormPlugin_27","eafc-aruse",new Object[0]));
                return;
            }
            this.batchDownLoadFiles(dataEntity, selectRows, "eafc_entryentity", "eafc_relation_fid1");
        }
        else if (itemKey.contains("eafc_batchdown")) {
            switch (itemKey) {
                case "eafc_batchdown_pz":   // 下载凭证
                    this.batchdown("eafc_entry_pz", "eafc_relation_fid_pz");
                    break;
                case "eafc_batchdown_dj":   // 下载单据
                    this.batchdown("eafc_entry_dj", "eafc_relation_fid_dj");
                    break;
                case "eafc_batchdown_fp":   // 下载发票
                    this.batchdown("eafc_entry_fp", "eafc_relation_fid_fp");
                    break;
                case "eafc_batchdown_yhhd":   // 下载银行回单
                    this.batchdown("eafc_entry_yhhd", "eafc_relation_fid_yhhd");
                    break;
                case "eafc_batchdown_zz":
                    this.batchdown("eafc_entry_zz", "eafc_relation_fid_zz");
                    break;
                case "eafc_batchdown_mxz":
                    this.batchdown("eafc_entry_mxz", "eafc_relation_fid_mxz");
                    break;
                case "eafc_batchdown_xjrj":
                    this.batchdown("eafc_entry_xjrj", "eafc_relation_fid_xjrj");
                    break;
                case "eafc_batchdown_yhck":
                    this.batchdown("eafc_entry_yhck", "eafc_relation_fid_yhck");
                    break;
                case "eafc_batchdown_gdzc":
                    this.batchdown("eafc_entry_gdzc", "eafc_relation_fid_gdzc");
                    break;
                case "eafc_batchdown_nb":
                    this.batchdown("eafc_entry_nb", "eafc_relation_fid_nb");
                    break;
                case "eafc_batchdown_bnb":
                    this.batchdown("eafc_entry_bnb", "eafc_relation_fid_bnb");
                    break;
                case "eafc_batchdown_jb":
                    this.batchdown("eafc_entry_jb", "eafc_relation_fid_jb");
                    break;
                case "eafc_batchdown_yb":
                    this.batchdown("eafc_entry_yb", "eafc_relation_fid_yb");
                    break;
                case "eafc_batchdown_dzd":
                    this.batchdown("eafc_entry_dzd", "eafc_relation_fid_dzd");
                    break;
                case "eafc_batchdown_sw":
                    this.batchdown("eafc_entry_sw", "eafc_relation_fid_sw");
                    break;
                case "eafc_batchdown_ye":
                    this.batchdown("eafc_entry_ye", "eafc_relation_fid_ye");
                    break;
                case "eafc_batchdown_cb":
                    // There is no break here. Control reaches default, which only breaks, so
                    // nothing else runs.
                    batchdownCb();
                default:
                    break;
            }
        }
    }


    /**
     * 批量下载文件
     */
    private void batchDownLoadFiles(DynamicObject dataEntity, int[] selectRows, String entryKey, String filedKey) {
        try {

            // Any exception, including a non-numeric id in Long.parseLong, ends the whole batch
            // with one generic failure tip.
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity(entryKey, item)).collect(Collectors.toList());
            JSONArray fileIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString(filedKey))).forEach(fileIds::add);
            String taskName = this.generateBorrowTaskName(ResManager.loadKDString("文件批量下载","BorrowApplyFormPlugin_31","eafc-aruse",new Object[0]));
            // Link logins download directly and increase the borrower's download count. Other
            // logins queue an export task and leave the count unchanged.
            if (BorrowHelper.isLoginByLink(getView())) {
                directDownloadFiles(fileIds, "file");
                this.updateUserDownloadTimes();
            } else {
                createFileExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("下载文件失败","BorrowApplyFormPlugin_29","eafc-aruse",new Object[0]));
        }
    }

    /**
     * 卷内批量下载文件
     */
    private void batchDownLoadFilesInVolume(DynamicObject dataEntity, int[] selectRows) {
        try {
            // Same flow as batchDownLoadFiles, but reads the fileid column of treeentryentity.
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("treeentryentity", item)).collect(Collectors.toList());
            JSONArray fileIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("fileid"))).forEach(fileIds::add);
            String taskName = this.generateBorrowTaskName(ResManager.loadKDString("卷内批量下载","BorrowApplyFormPlugin_34","eafc-aruse",new Object[0]));
            if (BorrowHelper.isLoginByLink(getView())) {
                directDownloadFiles(fileIds, "file");
                this.updateUserDownloadTimes();
            } else {
                String task = createFileExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("下载文件失败","BorrowApplyFormPlugin_29","eafc-aruse",new Object[0]));
        }
    }

    /**
     * 生成借阅下载任务名称
     */
    private String generateBorrowTaskName(String operationName) {
        String billNo = (String) this.getModel().getValue("billno");
        return DownLoadUtils.generateTaskName(ResManager.loadKDString("借阅管理","BorrowApplyFormPlugin_35","eafc-aruse",new Object[0]), billNo, operationName);
    }

    /**
     * 更新打印次数
     */
    private void updateUserPrintTimes() {
        DynamicObject borrowManage = queryBorrowManageByApplyNo();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object loginUser = formShowParameter.getCustomParam("loginUser");
        if (ObjectUtil.isNotNull(loginUser) && borrowManage != null) {
            DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
            coll.forEach(entry -> {
                // Every row whose phone matches is incremented, unlike the watermark lookup, which
                // stops at the first match.
                if (entry.getString("eafc_borrowphone").equals(String.valueOf(loginUser))) {
                    entry.set("printtimes", entry.getInt("printtimes") + 1);
                }
            });
        }
        // The loaded bill is saved whenever it is found, even when no login user is present and
        // nothing changed.
        if(borrowManage != null){
            SaveServiceHelper.update(borrowManage);
        }
    }

    /**
     * 更新下载次数
     */
    private void updateUserDownloadTimes() {
        DynamicObject borrowManage = queryBorrowManageByApplyNo();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object loginUser = formShowParameter.getCustomParam("loginUser");
        if (ObjectUtil.isNotNull(loginUser) && borrowManage != null) {
            DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
            coll.forEach(entry -> {
                // Every matching row's download count goes up by one per batch, not per file.
                if (entry.getString("eafc_borrowphone").equals(String.valueOf(loginUser))) {
                    entry.set("downloadtimes", entry.getInt("downloadtimes") + 1);
                }
            });
        }
        if(borrowManage != null){
            SaveServiceHelper.update(borrowManage);
        }

    }

    /**
     * 根据申请单号查询借阅单数据
     */
    private DynamicObject queryBorrowManageByApplyNo() {
        DynamicObject borrowApplyObj = this.getModel().getDataEntity();
        String borrowNo = borrowApplyObj.getString("billno");
        // Only the phone and the two counters are loaded, which is what the counter updates read
        // and change.
        String selectProperties = "eafc_borrow_entryentity.eafc_borrowphone, eafc_borrow_entryentity.downloadtimes, eafc_borrow_entryentity.printtimes";
        // The bill is found by matching this form's billno against eafc_borrow_no. The result is
        // null when none exists, and callers then skip the update.
        DynamicObject borrowManage = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", selectProperties, new QFilter[]{new QFilter("eafc_borrow_no", "=", borrowNo)});
        return borrowManage;
    }
    /**
     * 分类批量下载通用方法
     */
    private void batchdown(String entity, String id) {
        EntryGrid fileEntity = this.getControl(entity);

        int[] selectRows = fileEntity.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The data entity is checked before the selection, so the save tip takes priority.
        if (dataEntity == null) {

            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!","BorrowApplyFormPlugin_15","eafc-aruse",new Object[0]));
            return;
        }
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!","BorrowApplyFormPlugin_27","eafc-aruse",new Object[0]));
            return;
        }

        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity(entity, item)).collect(Collectors.toList());

        JSONArray fileIds = new JSONArray();
        String taskName = this.generateBorrowTaskName(ResManager.loadKDString("分类批量下载","BorrowApplyFormPlugin_33","eafc-aruse",new Object[0]));
        // Invoice ids are kept as strings and go to the invoice export. All other categories parse
        // their ids as long and use the file export.
        if ("eafc_entry_fp".equals(entity)) {
            selectDyObjs.stream().map(item -> item.getString(id)).forEach(fileIds::add);
            if (BorrowHelper.isLoginByLink(getView())) {
                // Unlike batchDownLoadFiles, direct downloads in this method do not increase the
                // download count.
                directDownloadFiles(fileIds, "invoice");
            } else {
                String task = createInvoiceExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        } else {
            // There is no catch in this method, so a non-numeric id throws out of it.
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString(id))).forEach(fileIds::add);
            if (BorrowHelper.isLoginByLink(getView())) {
                directDownloadFiles(fileIds, "file");
            } else {
                createFileExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        }
    }
}
