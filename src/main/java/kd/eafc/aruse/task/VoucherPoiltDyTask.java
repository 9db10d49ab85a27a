/*
 * Exports voucher pilot records as an uploaded zip file and tracks the run in a
 * download-management record. execute reads pilot ids and an operator id from the task map, saves
 * a management record marked in progress, loads the pilot records and has CalculatePoiltHandler
 * fill a tree under a new root node. saveFile writes that tree to a per-run temp directory, zips
 * it, uploads the zip to the attachment file service and deletes the temp directory. The finally
 * block of execute then marks the record as succeeded or failed. downloadAtom, userOptDyObj and
 * downMagId are set during execute and read again in its finally block. The remaining private
 * methods build tree nodes (voucher type, period, number) and attach bill, bank-receipt and
 * invoice file data to nodes.
 */
package kd.eafc.aruse.task;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.formplugin.judicial.CalculatePoiltHandler;
import kd.eafc.common.constant.aruse.EafcVoucherPilotConstant;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;

import org.apache.commons.lang.StringUtils;

public class VoucherPoiltDyTask extends AbstractTask {

    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Read from the current RequestContext when the instance is built, so the local temp path
     * below is separated by tenant.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();
    private final String BIZ_APPNUMBER =  tenant_code+ File.separator + "EAFC";
    /**
     * Local temp root for this tenant; for example, with user.home "/home/app" and tenant "t1" on
     * Unix it is /home/app/KINGDEE_EAFC_DOWNLOAD/t1/EAFC/VOUCHER_DOWNLOAD.
     */
    private final String APP_NUMBERPATH =  USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator + BIZ_APPNUMBER  + File.separator + "VOUCHER_DOWNLOAD" ;
    /**
     * File-server prefix for uploads; saveFile appends a random UUID and the zip name directly
     * after this value.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("VOUCHER_DOWNLOAD");

    /**
     * Names of the subdirectories created under each run's UUID temp directory.
     */
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";

    private static Log logger = LogFactory.getLog(VoucherPoiltDyTask.class);
    /**
     * Shared attachment file service: it is handed to NodeFileInfo, supplies the upload size limit
     * and performs the final upload.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String ROOTID = "1";
    /**
     * Keys execute reads from its parameter map: PARAM_POILTIDS must hold an Object[] of pilot ids
     * and PARAM_OPTUSERID a numeric user id as a String.
     */
    public static final String PARAM_POILTIDS = "PARAM_POILTIDS";
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";
    public static final String DOWNLOAD_MAG_ID= "eafc_download_mag";
    public static final String FILE_URL = "FILE_URL";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String ENTRY_FILE = "eafc_entryfile";
    private static final String DOWNLOAD_MAG = "eafc_download_mag";
    /**
     * Id of the management record saved at the start of execute; the finally block reloads the
     * record by this id.
     */
    private String downMagId;

    /**
     * Starts true on each run and is set false by either catch block; the finally block picks the
     * success or failure update from it.
     */
    private AtomicBoolean downloadAtom;
    /**
     * Operator loaded from bos_user; stays null when the id is empty or matches no user, and is
     * then saved as the operator on the management record and passed to the handler.
     */
    private DynamicObject userOptDyObj;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String tmpFileZip = null;
        String errMsg = null;
        try {
            downloadAtom = new AtomicBoolean(true);
            // A value that is not an Object[] throws ClassCastException, which the generic catch
            // turns into a failed run.
            Object[] pilotIds = (Object[]) map.get(PARAM_POILTIDS);
            String userOptId = (String) map.get(PARAM_OPTUSERID);
            if(StringUtils.isNotEmpty(userOptId)){
                // A non-numeric id throws NumberFormatException here and likewise ends in the
                // generic catch.
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number", new QFilter("id","=",userOptIdLong).toArray());
                if(tmpObjs != null && tmpObjs.length > 0){
                    userOptDyObj = tmpObjs[0];
                }
            }
            Date date = new Date();
            String nowDateStr = DateUtils.formatDate(date, "yyyy-MM-dd");

            // Milliseconds since epoch modulo one day gives milliseconds since UTC midnight; at
            // 12:00:00 UTC this is 43200000, so roots created on the same day get different names.
            long dayTime = date.getTime()%(24*60*60*1000);

            String rootName =
                    ResManager.loadKDString("电子凭证试点导出", "VoucherPoiltDyTask_0", "eafc-aruse")
                    + "_" + nowDateStr
                    + "_" + dayTime;
            // The root uses ROOTID as its id, and createNodeChild uses that same id as the parent
            // id of voucher-type nodes.
            TreeNode root = new TreeNode(null, ROOTID, rootName, true);
            // 初始化日志表DOWNLOAD_MAG 日志表上下文序列化 ,线程状态字段
            // 初始化为执行中
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG_ID);
            // billno takes the scheduler's taskId inherited from AbstractTask, tying the record to
            // this run.
            magDyObj.set("billno",taskId);
            magDyObj.set("eafc_name",rootName);
            magDyObj.set("createtime",new Date());
            magDyObj.set("modifytime",new Date());
            magDyObj.set("eafc_opt_user",userOptDyObj);
            // Initial state: 0% progress and status "1"; the finally block later sets 100% and
            // status "2" or "3".
            magDyObj.set("eafc_taskprocess","0%");
            magDyObj.set("eafc_taskstatus","1");
            magDyObj.set("eafc_operation_time",1);
            magDyObj.set("eafc_des_status",ResManager.loadKDString("文件生成中","VoucherPoiltDyTask_1","eafc-aruse"));
            SaveServiceHelper.save(new DynamicObject[]{magDyObj});
            // The id is read only after saving; the finally block depends on it.
            this.downMagId = magDyObj.getString("id");
            // 查询试点表 入参
            DynamicObject[] pilotDyObjs = BusinessDataServiceHelper.load("eafc_voucher_pilot", EafcUtil.getAllFieldSql("eafc_voucher_pilot"),
                    new QFilter("id","in",pilotIds).toArray());
            if(pilotDyObjs.length==0){
                // The message of this exception becomes errMsg and is stored on the management
                // record.
                throw new EafcFileException(ResManager.loadKDString("无数据生成","VoucherPoiltDyTask_2","eafc-aruse"));
            }
            // 调用封装数据的方法
            CalculatePoiltHandler poiltHandler = new CalculatePoiltHandler(root,pilotDyObjs,this.userOptDyObj);
            // The handler returns the filled tree; updatePilot runs before any file is generated.
            root = poiltHandler.packageData();
            poiltHandler.updatePilot();
            // 生成文件
            tmpFileZip = saveFile(root);
            // 更新试点表状态
            Arrays.stream(pilotDyObjs).forEach(dynamicObject -> {
                dynamicObject.set("eafc_status",EafcVoucherPilotConstant.Status.VAR_1.getValue());
                dynamicObject.set("eafc_download_count",dynamicObject.getInt("eafc_download_count")+1);
                dynamicObject.set("eafc_download_lasttime",new Date());
            });
            SaveServiceHelper.save(pilotDyObjs);

        }catch (EafcFileException e){
            this.downloadAtom.set(false);
            errMsg = e.getMessage();
        } catch (Exception e) {
            this.downloadAtom.set(false);
            logger.warn(e);
            errMsg = ResManager.loadKDString("其他错误,情况错误日志", "VoucherPoiltDyTask_3", "eafc-aruse");
        }finally {
            // 修改下载管理的状态
            try {
                // The record is reloaded instead of reusing magDyObj. Errors while updating it are
                // logged at info level and not rethrown, so execute returns normally.
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, DOWNLOAD_MAG_ID);
                downloadMag.set("eafc_taskprocess","100%");
                if(this.downloadAtom.get()){
                    // Success stores the uploaded path; failure stores errMsg instead and leaves
                    // the url unset.
                    downloadMag.set("eafc_downloadurl",tmpFileZip);
                    downloadMag.set("eafc_taskstatus","2");
                    downloadMag.set("eafc_des_status",ResManager.loadKDString("文件已生成","VoucherPoiltDyTask_4","eafc-aruse"));
                }else {
                    downloadMag.set("eafc_errmsg",errMsg);
                    downloadMag.set("eafc_taskstatus","3");
                    downloadMag.set("eafc_des_status",ResManager.loadKDString("文件生成失败","VoucherPoiltDyTask_5","eafc-aruse"));
                }
                SaveServiceHelper.save(new DynamicObject[]{downloadMag});
            }catch (Exception e){
                String eMsg = EafcUtil.collectExceptionStackMsg(e);
                logger.info(eMsg);
            }

        }

    }


    private void pushFileInfo(TreeNode root){
    }

    /**
     * Reuses the node's existing TreeNodeDataDto or creates one, and always sets it back on the
     * node, so even object types outside the three handled forms leave the node with data.
     */
    private void createTreeNodeFileInfo(TreeNode node, DynamicObject dynamicObject){
        String formId = dynamicObject.getDynamicObjectType().getName();
        DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection(ENTRY_FILE);
        TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) node.getData();
        if(nodeDataDto == null){
            nodeDataDto = new TreeNodeDataDto();
        }

        // Only bill, bank-receipt and voucher objects add files: each eafc_entryfile row becomes a
        // NodeFileInfo. The rows are appended, so repeated calls on one node collect files from
        // several objects; callers must load the entry-file fields.
        if("eafc_bill".equals(formId) || "eafc_bank_receipt".equals(formId) || "eafc_voucher".equals(formId) ){
            List<NodeFileInfo> fileInfoList = entryFiles.stream().map(item -> {
                String fileUrl = item.getString("eafc_fileurl");
                return new NodeFileInfo(fileService, fileUrl, item.getString("eafc_filename"));
            }).collect(Collectors.toList());
            nodeDataDto.getFileInfoList().addAll(fileInfoList);
        }

        node.setData(nodeDataDto);

    }

    /**
     * 获取单据或发票附件的预览地址
     * @param primaKey
     * @param node
     * @param parentId
     * @return
     */
    private String getAmtFileUrl(String primaKey, TreeNode node, String parentId) {
        String fileUrl;
        // A parentId ending in "Invoice" reads download_url from eafc_invoice; any other id goes
        // through eafc_base_bill, whose eafc_business reference names the form that is queried for
        // the entry-file url.
        if(!parentId.endsWith("Invoice")){
            DynamicObject billSupplyMl = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_base_bill");
            DynamicObject tableNameObj = (DynamicObject)billSupplyMl.get("eafc_business");
            String tableName = tableNameObj.getString("eafc_billid");
            QFilter[] qFilter = new QFilter[]{
                    new QFilter("id", "=", primaKey),
            };
            DynamicObject billsupply = QueryServiceHelper.queryOne(tableName, "eafc_entryfile.eafc_fileurl", qFilter);
            fileUrl = billsupply.getString("eafc_entryfile.eafc_fileurl");
        }else{
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
            fileUrl = invoice.getString("download_url");
        }
        // The raw url becomes a preview path; for example "a/b.pdf" gives
        // "attachment/preview.do?path=a/b.pdf".
        fileUrl = "attachment/preview.do?path=" + fileUrl;
        return fileUrl;
    }

    /**
     * @description 生成文件
     * @param root
     * @throws Exception
     * @return
     */
    private String saveFile(TreeNode root) throws Exception {

        // A random UUID directory under APP_NUMBERPATH keeps each run's files apart from other
        // runs.
        String uuid = UUID.randomUUID().toString();

        String rootName = root.getText();
        String tmpDirPath = APP_NUMBERPATH + File.separator + uuid;

        File tmpDir = FileUtils.createNewFile(tmpDirPath);
        // 创建UUID目录
        tmpDir.mkdirs();

        InputStream zipIn = null;
        try {
            String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH;
            String tempZipPath =  tmpDirPath + File.separator + TEMP_ZIP_PATH;
            //生成Temp_file_path
            FileHelper fileHelper = new FileHelper(tempFilePath, APP_NUMBERPATH);

            // Writes the tree as files on disk; if the returned directory does not exist the run
            // fails with its path in the message.
            File tmpFileDir = fileHelper.createFileByTree(root);

            if (!tmpFileDir.exists()) {
                throw new EafcFileException(ResManager.loadKDString("临时文件生成失败,路径:","VoucherPoiltDyTask_9","eafc-aruse") + tmpFileDir.getAbsolutePath());
            }

            String rootNameZipPath =  tmpFileDir + File.separator + rootName + ".zip";

            // The folder named after the root text inside the generated directory is the one that
            // gets zipped.
            String tmpFileRootName = tmpFileDir + File.separator + rootName;

            logger.info("saveFile:" + tmpFileDir.getAbsolutePath());
            //生成zip
            File zipFile = fileHelper.createZipByPath(tmpFileRootName);
            System.out.println(zipFile.getAbsolutePath());

            long maxUploadSize = fileService.maxUploadSize();


            // The upload stream is opened only for a zip that exists and whose byte length does
            // not exceed the service limit; both failures raise EafcFileException, whose text
            // reaches the management record.
            if(! zipFile.exists()) {
                throw new EafcFileException(ResManager.loadKDString("zip 生成失败","VoucherPoiltDyTask_6","eafc-aruse"));
            }else if(zipFile.length()>maxUploadSize ) {
                throw new EafcFileException(ResManager.loadKDString("最大上传文件大小为:","VoucherPoiltDyTask_7","eafc-aruse")+ maxUploadSize + ResManager.loadKDString(" b,不能超过该大小,建议分批上传!","VoucherPoiltDyTask_8","eafc-aruse"));
            } else {
                zipIn = Files.newInputStream(zipFile.toPath());
            }
            // A fresh UUID segment keeps uploads with the same zip name apart, giving a path of
            // the form prefix + UUID + "/" + zip name.
            String attachmentUrl = fileserver_save_path
                    + UUID.randomUUID().toString() + "/" + zipFile.getName();
            FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
            fileItem.setCreateNewFileWhenExists(true);
            // The path returned by upload is what execute stores as the download url.
            return fileService.upload(fileItem);
        }finally {
            // Runs on success and failure alike: the stream is closed and the whole UUID temp
            // directory is removed through FileUtils, relative to APP_NUMBERPATH.
            if(zipIn != null ){
                zipIn.close();
            }
            if(tmpDir.exists()){
                FileUtils.removeChildrenSafe(APP_NUMBERPATH,tmpDir);
            }
        }
    }

    // 按 凭证类型 -> 凭证期间 -> 凭证号 逐级查找子节点,不存在则创建
    private TreeNode createNodeChild(TreeNode root , DynamicObject dynamicObject){


        // Each object maps to a leaf node three levels below the root. With type "T" and number
        // "7", the period node text is "T_" plus the yyyy-MM period, and the number node text is
        // that period text followed by "7" with no separator.
        String voucherType = dynamicObject.getString("eafc_voucher_type");
        Date period = dynamicObject.getDate("eafc_period");
        String vouchernum = dynamicObject.getString("eafc_vouchernum");
        // A node without children gives an empty list, so the first lookup at each level always
        // creates the node.
        List<TreeNode> vouTypeChilds = root.getChildren()==null?new ArrayList<>():root.getChildren();

        // 查询是否有子级
        Optional<TreeNode> vouTypeChildOpt = vouTypeChilds.stream()
                .filter(item -> voucherType.equals(item.getText()))
                .findFirst();

        // Nodes are matched by text only: records with equal values share a node, and findFirst
        // takes the first match.
        TreeNode vouTypeChild = vouTypeChildOpt.orElseGet(() -> {
            TreeNode node = new TreeNode(ROOTID, UUID.randomUUID().toString(), voucherType);
            root.addChild(node);
            return node;
        });
        List<TreeNode> periodChilds = vouTypeChild.getChildren()==null?new ArrayList<>():vouTypeChild.getChildren();
        String periodFormat = DateUtils.formatDate(period, "yyyy-MM");
        StringBuilder periodText = new StringBuilder(voucherType);
        periodText.append("_").append(periodFormat);
        Optional<TreeNode> periodChildOpt = periodChilds.stream()
                .filter(item -> periodText.toString().equals(item.getText()))
                .findFirst();
        TreeNode periodChild = periodChildOpt.orElseGet(() -> {
            TreeNode node = new TreeNode(vouTypeChild.getId(), UUID.randomUUID().toString(), periodText.toString());
            vouTypeChild.addChild(node);
            return node;
        });

        List<TreeNode> vouchernumChilds = periodChild.getChildren()==null?new ArrayList<>():periodChild.getChildren();
        // periodText is concatenated directly with the number, so the leaf text repeats the type
        // and period.
        String vouchernumText = periodText + vouchernum;
        Optional<TreeNode> vouchernumChildOpt = vouchernumChilds.stream()
                .filter(item -> vouchernumText.equals(item.getText()))
                .findFirst();
        // New nodes get random UUID ids and take their parent's id, so the whole branch links back
        // to the root.
        TreeNode vouchernumChild = vouchernumChildOpt.orElseGet(() -> {
            TreeNode node = new TreeNode(periodChild.getId(), UUID.randomUUID().toString(), vouchernumText);
            periodChild.addChild(node);
            return node;
        });

        return vouchernumChild;
    }

    /**
     * 获取银行回单信息
     * @param voucher
     * @param bankList
     * @param bank
     */
    private void getBank(DynamicObject voucher, List<TreeNode> bankList,TreeNode bank) {

        // Finds link rows for this voucher with a non-zero receipt id, then loads those receipts
        // with their entry-file fields so createTreeNodeFileInfo can read them.
        QFilter[] bankFilter = {
                new QFilter("eafc_voucherid", "=", voucher.get("id")),
                new QFilter("eafc_bankreceiptid", "!=", 0)
        };
        DynamicObjectCollection bankListCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", bankFilter);
        Object[] eafcBankreceiptids = bankListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_bankreceiptid")).toArray();
        QFilter[] bankFileFilter = {
                new QFilter("id", "in", eafcBankreceiptids)
        };
        DynamicObject[] billFileListObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_file_sign,eafc_file_code,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl", bankFileFilter);
        // Files from every receipt of the voucher are collected on the single bank node.
        for (DynamicObject billFileListObj : billFileListObjs) {
            createTreeNodeFileInfo(bank, billFileListObj);
        }
    }

    /**
     * 获取凭证发票信息
     * @param voucher
     * @param voucherinvoiceList
     * @param voucherInvoice
     */
    private void getVoucherInvoice(DynamicObject voucher, List<TreeNode> voucherinvoiceList,TreeNode voucherInvoice) {

        // Finds invoice ids linked to the voucher through eafc_voucher_invoice, skipping zero ids,
        // and loads only each invoice's id and number.
        QFilter[] voucherInvoiceFilter = {
                new QFilter("eafc_voucherid", "=", voucher.get("id")),
                new QFilter("eafc_invoiceid", "!=", 0)
        };
        DynamicObjectCollection voucherInvoiceListCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", voucherInvoiceFilter);
        Object[] voucherInvoiceids = voucherInvoiceListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_invoiceid")).toArray();
        QFilter[] voucherInvoiceFileFilter = {
                new QFilter("id", "in", voucherInvoiceids)
        };
        // 查詢发票号
        DynamicObject[] voucherInvoiceFileListObjs = BusinessDataServiceHelper.load("eafc_invoice", "id,invoice_no", voucherInvoiceFileFilter);
        for (DynamicObject voucherInvoiceFileListObj : voucherInvoiceFileListObjs) {

            if( null == voucherInvoiceFileListObj){
                continue;
            }

            String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");

            TreeNode voucherinvoiceNode ;

            // An invoice with no number gets the localized unknown label as both id and text, so
            // several such invoices produce nodes sharing one id.
            if(StringUtils.isEmpty(invoiceNo)) {
                voucherinvoiceNode = new TreeNode(voucherInvoice.getId(),
                        ResManager.loadKDString("未知发票号","VoucherPoiltDyTask_10","eafc-aruse"),
                        ResManager.loadKDString("未知发票号","VoucherPoiltDyTask_10","eafc-aruse"));
            }else {
                voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), voucherInvoiceFileListObj.getString("id"), invoiceNo);
            }
            // Nodes are added to the caller's list and are not attached to voucherInvoice here;
            // only their parent id points to it.
            voucherinvoiceList.add(voucherinvoiceNode);

        }
    }

    /**
     * 获取单据需要的信息
     * @param voucher
     * @param billList
     * @param billinvoiceList
     * @param bill
     * @param billInvoice
     */
    private void getBillInfo(DynamicObject voucher, List<TreeNode> billList,List<TreeNode> billinvoiceList,TreeNode bill,TreeNode billInvoice) {

        // Loads the voucher's linked bills with their entry-file fields; each bill's files go onto
        // the single bill node.
        QFilter[] billFilter = {
                new QFilter("eafc_voucherid", "=", voucher.get("id")),
                new QFilter("eafc_billid", "!=", 0)
        };
        DynamicObjectCollection billListCollect = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", billFilter);
        Object[] eafcBillids = billListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_billid")).toArray();
        QFilter[] billFileFilter = {
                new QFilter("id", "in", eafcBillids)
        };
        DynamicObject[] billFileListObjs = BusinessDataServiceHelper.load("eafc_bill", "id,eafc_billname,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl", billFileFilter);
        for (DynamicObject billFileListObj : billFileListObjs) {

            String billId = billFileListObj.getString("id");

            createTreeNodeFileInfo(bill, billFileListObj);

            // For each bill a further pair of queries finds its invoices through
            // eafc_bill_invoice, so the query count grows with the number of bills.
            if(StringUtils.isNotEmpty(billId)){
                QFilter[] billInvoiceFilter = {
                        new QFilter("eafc_billid", "in", billId),
                        new QFilter("eafc_invoiceid", "!=", 0)
                };
                DynamicObjectCollection billInvoiceListCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", billInvoiceFilter);
                Object[] voucherInvoiceids = billInvoiceListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_invoiceid")).toArray();
                QFilter[] voucherInvoiceFileFilter = {
                        new QFilter("id", "in", voucherInvoiceids)
                };
                // 查詢发票号
                DynamicObjectCollection voucherInvoiceFileListObjs = QueryServiceHelper.query("eafc_invoice", "id,invoice_no", voucherInvoiceFileFilter);
                if (voucherInvoiceFileListObjs != null) {
                    for (DynamicObject voucherInvoiceFileListObj : voucherInvoiceFileListObjs) {

                        if (null == voucherInvoiceFileListObj) {
                            continue;
                        }

                        String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");

                        TreeNode voucherinvoiceNode;
                        // Same naming rule as for voucher invoices: an empty invoice number gives
                        // a node whose id and text are both the unknown label.
                        if (StringUtils.isEmpty(invoiceNo)) {
                            voucherinvoiceNode = new TreeNode(billInvoice.getId(),
                                    ResManager.loadKDString("未知发票号","VoucherPoiltDyTask_10","eafc-aruse"),
                                    ResManager.loadKDString("未知发票号","VoucherPoiltDyTask_10","eafc-aruse"));
                        } else {
                            voucherinvoiceNode = new TreeNode(billInvoice.getId(), voucherInvoiceFileListObj.getString("id"), invoiceNo);
                        }
                        // Bill invoice nodes go into billinvoiceList with billInvoice's id as
                        // their parent id, in query order, one per invoice row.
                        billinvoiceList.add(voucherinvoiceNode);

                    }
                }
            }

        }
    }
}
