package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.VoucherRelationService;
import kd.eafc.common.service.impl.VoucherRelationServiceImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener,
        HyperLinkClickListener {

    private static final Log LOG = LogFactory.getLog(BorrowApplyFormPlugin.class);
    /**
     * 获取单据关联的发票信息
     */
    private DynamicObject[] getBillInvoiceObj(Long billId) {

        // 构造查找条件
        QFilter bankFilter = new QFilter("eafc_billid", "=", billId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter[]{bankFilter});
        List<Long> InvoiceIds = (List<Long>)collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", InvoiceIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_invoice",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );

    }

    /**
     * 获取银行回单信息
     */
    private DynamicObject[] getBillBankObj(Long billId) {

        // 构造查找条件
        QFilter bankFilter = new QFilter("eafc_billid", "=", billId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        List<Long> bankIds = (List<Long>)collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", bankIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );

    }

    /**
     * 获取凭证和发票对应关系信息
     */
    private DynamicObject[] getVoucherInvoiceObj(Long voucherId) {

        // 构造查找条件
        QFilter invoiceFilter = new QFilter("eafc_voucherid", "=", voucherId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter[]{invoiceFilter});
        List<Long> invoiceIds = (List<Long>)collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", invoiceIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_invoice",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum,pdf_file_name,pdf_download_url",
                new QFilter[]{filter}
        );
    }

    /**
     * 获取凭证和单据对应关系信息
     */
    private DynamicObject[] getVoucherBillObj(Long voucherId,List<Long> billIds) {

        // 构造查找条件
        QFilter billFilter = new QFilter("eafc_voucherid", "=", voucherId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", new QFilter[]{billFilter});
        billIds = (List<Long>)collection.stream().map(obj -> obj.getLong("eafc_billid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", billIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );

    }

    /**
     * 获取凭证和银行回单对应关系信息
     */
    private DynamicObject[] getVoucherBankObj(Long voucherId) {

        // 构造查找条件
        QFilter bankFilter = new QFilter("eafc_voucherid", "=", voucherId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        List<Long> bankIds = (List<Long>)collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", bankIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );
    }

    /**
     * 下载按钮可见性
     */
    private void setDownloadButtonVisible(boolean isButtonVisible) {
        this.getView().setVisible(isButtonVisible, "eafc_batchdown_file1", "batchdownfileinvolume", "eafc_batchdown_cb");
    }

    private void setPrintButtonVisible(boolean isPrint) {
        this.getView().setVisible(isPrint, "fileprint", "volumeprint", "categoryprint");
    }

    /**
     * 组件可见性逻辑
     * @param isVisible true可见
     */
    private void setFlexVisible(boolean isVisible) {
        this.getView().setVisible(
                isVisible,
                "eafc_borrow_dept",
                "eafc_borrow_phone",
                "eafc_borrow_email",
                "eafc_borrow_type",
                "eafc_borrow_way",
                "eafc_borrow_reason_type",
                "eafc_borrow_reason",
                "eafc_add_file",
                "eafc_delete_file",
                "eafc_add_volume",
                "eafc_delete_volume",
                "eafc_add_pz",
                "eafc_delete_pz",
                "eafc_add_dj",
                "eafc_delete_dj",
                "eafc_add_fp",
                "eafc_delete_fp",
                "eafc_add_yhhd",
                "eafc_delete_yhhd",
                "eafc_add_zz",
                "eafc_delete_zz",
                "eafc_add_mxz",
                "eafc_delete_mxz",
                "eafc_add_xjrj",
                "eafc_delete_xjrj",
                "eafc_add_yhck",
                "eafc_delete_yhck",
                "eafc_add_gdzc",
                "eafc_delete_gdzc",
                "eafc_add_nb",
                "eafc_delete_nb",
                "eafc_add_bnb",
                "eafc_delete_bnb",
                "eafc_add_jb",
                "eafc_delete_jb",
                "eafc_add_yb",
                "eafc_delete_yb",
                "eafc_add_dzd",
                "eafc_delete_dzd",
                "eafc_add_sw",
                "eafc_delete_sw",
                "eafc_add_ye",
                "eafc_delete_ye",
                "eafc_add_cb",
                "eafc_delete_cb");
        this.getView().setVisible(isVisible, "fpy_eafc_advconap");
    }

    /**
     * 根据单据读取借阅时是否可以下载和打印
     */
    private void setDownloadAndPrintBntVisible(DynamicObject dataEntity, String loginUser) {
        DynamicObjectCollection borrowUserColl = dataEntity.getDynamicObjectCollection("eafc_entry_borrow");

        Map<String, DynamicObject> borrowUserMap = new HashMap<>(borrowUserColl.size());
        for (DynamicObject borrowUser : borrowUserColl) {
            borrowUserMap.put(borrowUser.getString("eafc_borrowphone"), borrowUser);
        }

        DynamicObject borrowUser = borrowUserMap.get(loginUser);
        // 控制按钮可见性
        boolean isDownload = borrowUser.getBoolean("isdownload");
        setDownloadButtonVisible(isDownload);

        boolean isPrint = borrowUser.getBoolean("isprint");
        setPrintButtonVisible(isPrint);
    }

    /**
     * 通用布尔值判断方法（Object类型）
     * 支持Boolean和String类型，其余类型返回false
     */
    private boolean isParamTrue(Object param) {
        // 1. 如果已经是Boolean类型直接返回
        if (param instanceof Boolean) {
            return (Boolean) param;
        }

        // 2. 字符串类型处理
        if (param instanceof String) {
            String str = ((String) param).trim().toLowerCase();
            return "true".equals(str);
        }

        // 3. 其他类型（如Integer、Long等）默认转为false
        return false;
    }

    private void directDownloadFiles(JSONArray fileIds, String type) {
        try {
            String borrowRemark = (String)this.getModel().getValue("eafc_borrow_reason");
            String loginUser = (String)this.getView().getFormShowParameter().getCustomParam("loginUser");
            String borrowUser = "";
            String borrowPhone = "";
            long userId = 0L;
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_entry_borrow");
            if (entries != null && StringUtil.isNotBlank(loginUser)) {
                Iterator iterator = entries.iterator();

                // 取第一条与登录用户手机号匹配的借阅人分录
                while(iterator.hasNext()) {
                    DynamicObject entry = (DynamicObject)iterator.next();
                    if (loginUser.equals(entry.getString("eafc_borrowphone"))) {
                        borrowUser = entry.getString("eafc_borrowuser");
                        borrowPhone = entry.getString("eafc_borrowphone");
                        DynamicObject borrowUserObj = (DynamicObject)entry.get("eafc_borrowuser_select");
                        if (borrowUserObj != null && borrowUserObj.getLong("id") > 0L) {
                            userId = borrowUserObj.getLong("id");
                        }
                        break;
                    }
                }
            }

            if (userId <= 0L) {
                DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
                if (creator != null && creator.getLong("id") > 0L) {
                    userId = creator.getLong("id");
                }
            }

            // 水印备注：借阅人 + 手机号后四位 + 借阅事由
            String remark = borrowUser;
            if (StringUtil.isNotBlank(borrowPhone)) {
                remark = borrowUser + (borrowPhone.length() >= 4 ? borrowPhone.substring(borrowPhone.length() - 4) : borrowPhone);
            }

            if (StringUtil.isNotBlank(borrowRemark)) {
                remark = remark + " " + borrowRemark;
            }

            WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
            String waterMarkJson = waterMark != null ? JSON.toJSONString(waterMark) : "";
            VoucherRelationService service = new VoucherRelationServiceImpl();
            String zipPath;
            if ("invoice".equals(type)) {
                List<String> invoiceIds = (List)fileIds.stream().map((item) -> {
                    return (String)item;
                }).collect(Collectors.toList());
                zipPath = service.packageInvoiceToZipByFileId(userId, remark, waterMarkJson, invoiceIds, null);
            } else {
                List<Long> longIds = CollectionUtil.convertObjectArrayToObjectList(fileIds);
                zipPath = service.packageFileToZipByFileId(userId, remark, waterMarkJson, longIds, null);
            }

            if (StringUtil.isNotBlank(zipPath)) {
                this.getView().download("attachment/download.do?path=" + zipPath);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("下载文件失败，文件生成为空", "BorrowApplyFormPlugin_36", "eafc-aruse", new Object[0]));
            }
        } catch (Exception e) {
            LOG.warn("借阅链接直接下载失败", e);
            this.getView().showTipNotification(ResManager.loadKDString("下载文件失败", "BorrowApplyFormPlugin_29", "eafc-aruse", new Object[0]));
        }

    }

}
