/*
 * List plugin for file summary records that turns two custom operations into file downloads. It
 * also publishes its page id to any parent form. A summary row's fileid is matched to an
 * attachment entry of the base bill, which holds the real file URL. For one row, the file is read
 * from the attachment file service, placed in the temp cache under a readable name and pushed to
 * the browser. For a multi-row selection, each file is cached under a name unique within the
 * batch, and the files are zipped. The zip is uploaded to the file service and registered as a
 * finished record in the download management entity.
 */
package kd.eafc.aruse.formplugin.print;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.EafcUtil;

public class EafcFileSummaryListPlugin extends AbstractListPlugin {
    /**
     * Summary rows link to attachment entries of ENTITY_BASE_BILL through fileid, and to a print
     * management record through taskid.
     */
    private static final String ENTITY_FILE_SUMMARY = "eafc_file_summary";
    private static final String ENTITY_BASE_BILL = "eafc_base_bill";
    private static final String ENTITY_PRINT_MANAGEMENT = "eafc_print_management";

    /**
     * Only fileid and taskid are read by this plugin; fileid selects the attachment entry and
     * taskid supplies the bill number for the zip name.
     */
    private static final String SUMMARY_FIELDS = "attachedfileid, filename, filesign, fileid, taskid";

    /**
     * These keys are fully handled here; beforeDoOperation cancels them once the download logic
     * has run.
     */
    private static final String OP_DOWNLOAD_KEY = "donothing_download";
    private static final String OP_BATCH_DOWNLOAD_KEY = "donothing_batchdownload";

    @Override
    public void afterBindData(EventObject e) {
        // Stores this list's page id in the parent's page cache under "childPageId" so the hosting
        // form can reach this embedded list; the step is skipped when there is no parent view.
        super.afterBindData(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if ( parentView != null) {
            parentView.getPageCache().put("childPageId", view.getPageId());
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancelling after handling stops the platform from running the operation itself; any
        // other operation key passes through untouched.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (OP_DOWNLOAD_KEY.equals(operateKey)) {
            this.downloadSingleFile();
            args.setCancel(true);
            return;
        }
        if (OP_BATCH_DOWNLOAD_KEY.equals(operateKey)) {
            this.batchDownload();
            args.setCancel(true);
        }
    }

    /**
     * Works on the current row only, not the whole selection, so at most one summary row is
     * queried. A missing attachment entry or an empty URL ends the method with an error, whereas
     * an empty or unreadable file only skips to the next id through continue.
     */
    private void downloadSingleFile() {
        ListSelectedRow currentRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            return;
        }

        // The cast requires the summary entity's primary key to be a Long.
        long summaryId = (Long) currentRow.getPrimaryKeyValue();
        DynamicObjectCollection results = this.queryFileSummaries(Collections.singleton(summaryId));
        if (results.isEmpty()) {
            return;
        }

        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject s : results) {
            long fileId = s.getLong("fileid");
            // A fileid of zero or less means no attachment is linked, so that row is never looked
            // up.
            if (fileId > 0) {
                fileIds.add(fileId);
            }
        }

        if (fileIds.isEmpty()) {
            this.getView().showErrorNotification("文件不存在或无法访问");
            return;
        }

        Map<Long, DynamicObject> fileUrlMap = this.queryFileUrls(fileIds);
        for (Long fileId : fileIds) {
            DynamicObject fileObj = fileUrlMap.get(fileId);
            if (fileObj == null) {
                this.getView().showErrorNotification("文件不存在或无法访问");
                return;
            }
            String fileUrl = fileObj.getString("eafc_entryfile.eafc_fileurl");
            String fileSign = fileObj.getString("eafc_entryfile.eafc_sign");
            String fileName = fileObj.getString("eafc_entryfile.eafc_filename");
            if (fileUrl == null || fileUrl.isEmpty()) {
                this.getView().showErrorNotification("文件不存在或无法访问");
                return;
            }

            String downloadName = buildDownloadName(fileSign, fileName);
            try {
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                if (fileService == null) {
                    this.getView().showErrorNotification("文件服务不可用");
                    return;
                }
                // The cached entry is written with an expiry argument of 3600, so the returned
                // link is temporary.
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String tempPath = saveFileToTempCache(fileService, tempFileCache, fileUrl, downloadName);
                if (tempPath == null || tempPath.isEmpty()) {
                    this.getView().showErrorNotification("无法生成下载链接");
                    continue;
                }
                this.getView().download(tempPath);
            } catch (Exception e) {
                this.getView().showErrorNotification("下载失败: " + e.getMessage());
            }
        }
    }

    /**
     * Prefers the attachment sign as the file name and borrows the extension from the stored file
     * name when the sign has none. Example: sign "A001" with name "scan.v2.pdf" becomes "A001.pdf"
     * because lastIndexOf picks the final dot; sign "A001.docx" is kept as is; a name with no dot,
     * or only a leading dot, leaves "A001"; a null or empty sign returns the file name unchanged.
     */
    private String buildDownloadName(String fileSign, String fileName) {
        String downloadName;
        if (fileSign != null && !fileSign.isEmpty()) {
            if (fileSign.contains(".")) {
                downloadName = fileSign;
            } else {
                // 附件号缺后缀，自动补上附件名称的后缀
                int dotIdx = fileName.lastIndexOf('.');
                if (dotIdx > 0) {
                    downloadName = fileSign + fileName.substring(dotIdx);
                } else {
                    downloadName = fileSign;
                }
            }
        } else {
            downloadName = fileName;
        }
        return downloadName;
    }

    /**
     * 将文件按指定名称保存到临时缓存
     *
     * @param fileService 文件服务
     * @param tempFileCache 临时文件缓存
     * @param fileUrl 源文件URL
     * @param downloadName 下载文件名
     * @return 临时文件URL，文件为空时返回null
     */
    private String saveFileToTempCache(FileService fileService, TempFileCache tempFileCache, String fileUrl, String downloadName) {
        // An empty file is treated like a failed read, so callers skip it or report it instead of
        // publishing an empty link.
        byte[] fileBytes = readFileBytes(fileService, fileUrl);
        // 使用临时缓存先保存，再生成下载链接
        if (fileBytes == null || fileBytes.length == 0) {
            return null;
        }
        // The returned full URL is used both by view.download and, in batch mode, as an input path
        // for filesZip.
        return tempFileCache.saveAsFullUrl(downloadName, fileBytes, 3600);
    }

    /**
     * 读取文件字节数组
     *
     * @param fileService 文件服务
     * @param filePath 文件路径
     * @return 文件字节数组，失败返回null
     */
    private byte[] readFileBytes(FileService fileService, String filePath) {
        try {
            // Any exception, including one thrown while opening the stream, becomes null; the
            // whole file is buffered in memory before it is cached.
            try (InputStream is = fileService.getInputStream(filePath)) {
                if (is == null) {
                    return null;
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Copies 4096-byte chunks until read returns -1 at the end of the stream.
                while ((bytesRead = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
                return bos.toByteArray();
            }
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * 查询基础单据附件的文件URL
     *
     * @param fileIds 附件主键ID列表（也是base_bill分录的主键）
     * @return 文件ID到DynamicObject的映射
     */
    private Map<Long, DynamicObject> queryFileUrls(List<Long> fileIds) {
        // Selecting entry-level fields from the base bill gives one result row per eafc_entryfile
        // entry. The map is keyed by entry id so callers can look up each fileid. Ids with no
        // matching entry are absent, and callers treat that as a missing file.
        Map<Long, DynamicObject> urlMap = new HashMap<>(); // id:附件主键id , obj:封装了 eafc_fileurl
        if (fileIds == null || fileIds.isEmpty()) {
            return urlMap;
        }

        QFilter qf = new QFilter("eafc_entryfile.id", "in", fileIds);
        DynamicObjectCollection results = QueryServiceHelper.query(
                ENTITY_BASE_BILL,
                "eafc_entryfile.id, eafc_entryfile.eafc_fileurl, eafc_entryfile.eafc_filename, eafc_entryfile.eafc_sign",
                new QFilter[]{qf});

        for (DynamicObject entry : results) {
            long fileId = entry.getLong("eafc_entryfile.id");
            urlMap.put(fileId, entry);
        }
        return urlMap;
    }

    /**
     * 批量下载
     * 按所选汇总记录的 fileid 查出 eafc_base_bill 附件分录的 eafc_fileurl，
     * 逐个保存到临时缓存后打包为 zip，上传到文件服务并登记到下载管理
     */
    private void batchDownload() {
        Set<Long> summaryIds = collectSelectedSummaryIds();
        if (summaryIds.isEmpty()) {
            // collectSelectedSummaryIds has already shown a tip when nothing is selected, so
            // returning here avoids a second message.
            return;
        }

        DynamicObjectCollection summaries = this.queryFileSummaries(summaryIds);
        List<Long> fileIds = collectFileIds(summaries);
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification("未找到可下载的文件");
            return;
        }
        try {
            Map<Long, DynamicObject> fileUrlMap = this.queryFileUrls(fileIds);

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            if (fileService == null) {
                this.getView().showErrorNotification("文件服务不可用");
                return;
            }

            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Files whose entry, URL or content cannot be found are dropped silently; the batch
            // reports an error only when not one file was cached.
            List<String> tempPaths = saveFilesToTempCache(fileIds, fileUrlMap, fileService, tempFileCache);
            if (tempPaths.isEmpty()) {
                this.getView().showErrorNotification("未找到可下载的文件");
                return;
            }

            // One name serves as both the zip name and the download management record name; its
            // timestamp keeps repeated runs apart.
            String taskName = buildTaskName(summaries);
            String tempZipPath = createZip(taskName, tempPaths, tempFileCache);
            if (tempZipPath == null || tempZipPath.isEmpty()) {
                this.getView().showErrorNotification("无法创建ZIP文件");
                return;
            }

            // The zip is copied out of the temp cache into the attachment file service, and that
            // stored path is what the download record keeps.
            String zipPath = uploadZipToFileService(tempFileCache, tempZipPath, taskName, fileService);
            if (zipPath == null || zipPath.isEmpty()) {
                this.getView().showErrorNotification("上传ZIP文件失败");
                return;
            }

            // The record is written only after a successful upload, so its download URL always
            // points to an uploaded zip.
            saveDownloadManagement(taskName, zipPath);
            this.getView().showTipNotification("下载任务已完成，请前往下载管理查看");
        } catch (Exception e) {
            this.getView().showErrorNotification("下载失败: " + e.getMessage());
        }
    }

    private Set<Long> collectSelectedSummaryIds() {
        // Duplicate keys collapse in the LinkedHashSet while selection order is kept, and null
        // keys are skipped. An empty selection shows a tip and returns an empty set.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification("请先选择要下载的文件");
            return Collections.emptySet();
        }

        Set<Long> summaryIds = new LinkedHashSet<>();
        for (int i = 0; i < selectedRows.size(); i++) {
            Object pk = selectedRows.get(i).getPrimaryKeyValue();
            if (pk != null) {
                summaryIds.add((Long) pk);
            }
        }
        return summaryIds;
    }

    private List<Long> collectFileIds(DynamicObjectCollection summaries) {
        // summaries pk id -> fileid属性
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject summary : summaries) {
            long fileId = summary.getLong("fileid");
            if (fileId > 0) {
                fileIds.add(fileId);
            }
        }
        return fileIds;
    }

    private List<String> saveFilesToTempCache(List<Long> fileIds,
                                              Map<Long, DynamicObject> fileUrlMap,
                                              FileService fileService,
                                              TempFileCache tempFileCache) {
        // fileIds是summaries pk id -》fileid列表
        // eafc_base_bill 的eafc_fileurl 才是文件下载url~
        List<String> tempPaths = new ArrayList<>();
        // The set spans the whole batch, so two files that compute the same name still get
        // distinct names inside the zip.
        Set<String> usedNames = new HashSet<>();// 用于保证用户下载的名字不重复

        for (Long fileId : fileIds) {
            DynamicObject fileObj = fileUrlMap.get(fileId);
            if (fileObj == null) {
                continue;
            }
            String fileUrl = fileObj.getString("eafc_entryfile.eafc_fileurl");
            String fileSign = fileObj.getString("eafc_entryfile.eafc_sign");
            String fileName = fileObj.getString("eafc_entryfile.eafc_filename");
            if (fileUrl == null || fileUrl.isEmpty()) {
                continue;
            }

            String baseName = buildDownloadName(fileSign, fileName);
            // The name is reserved in usedNames before the file is read, so the reservation stands
            // even if caching that file then fails.
            String downloadName = deduplicateName(baseName, usedNames);
            String tempPath = saveFileToTempCache(fileService, tempFileCache, fileUrl, downloadName);
            if (tempPath != null && !tempPath.isEmpty()) {
                tempPaths.add(tempPath);
            }
        }
        return tempPaths;
    }

    private String buildTaskName(DynamicObjectCollection summaries) {
        // The name is made from a fixed prefix, the print management bill number, a fixed suffix
        // and a yyyyMMddHHmmss timestamp. When no bill number is found, that segment is empty and
        // leaves two adjacent underscores.
        String billNo = getPrintManagementBillNo(summaries);
        return "打印任务概览_" + billNo + "_不可打印文件一键下载_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private String createZip(String taskName, List<String> tempPaths, TempFileCache tempFileCache) {
        // Bundles every cached path into one archive named after the task, with the same 3600
        // expiry as the individual entries.
        return tempFileCache.filesZip(taskName, tempPaths.toArray(new String[0]), 3600);
    }

    private String uploadZipToFileService(TempFileCache tempFileCache, String tempZipPath, String zipName, FileService fileService) {
        try (InputStream is = tempFileCache.getInputStream(tempZipPath)) {
            if (is == null) {
                return null;
            }
            String fileName = zipName + ".zip";
            // The path is the directory returned for key "APPLY_BORROW_DOWNLOAD", then a random
            // UUID folder, then the zip name. Repeated task names therefore land in separate
            // folders; setCreateNewFileWhenExists adds a further guard. Any failure returns null,
            // and the caller reports it.
            String attachmentUrl = EafcUtil.getInvoiceDir("APPLY_BORROW_DOWNLOAD")
                    + UUID.randomUUID().toString() + "/" + fileName;
            FileItem fileItem = new FileItem(fileName, attachmentUrl, is);
            fileItem.setCreateNewFileWhenExists(true);
            return fileService.upload(fileItem);
        } catch (Exception e) {
            return null;
        }
    }

    private void saveDownloadManagement(String taskName, String zipPath) {
        RequestContext context = RequestContext.get();
        DynamicObject userObj = null;
        // The context user id is a string and is parsed to long for the bos_user lookup; if no
        // user is found, eafc_opt_user is set to null.
        long userId = Long.parseLong(context.getUserId());
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (users != null && users.length > 0) {
            userObj = users[0];
        }

        DynamicObject magObj = BusinessDataServiceHelper.newDynamicObject("eafc_download_mag");
        // The generated id doubles as the bill number. The record is created already finished:
        // progress "100%", status "2" and a file-generated description.
        Long billId = DB.genLongId("tk_eafc_download_mag");
        magObj.set("id", billId);
        magObj.set("billno", billId);
        magObj.set("eafc_name", taskName);
        magObj.set("createtime", new Date());
        magObj.set("modifytime", new Date());
        magObj.set("eafc_opt_user", userObj);
        magObj.set("eafc_taskprocess", "100%");
        magObj.set("eafc_taskstatus", "2");
        magObj.set("eafc_operation_time", 1);
        magObj.set("eafc_des_status", "文件已生成");
        magObj.set("eafc_downloadurl", zipPath);
        SaveServiceHelper.save(new DynamicObject[]{magObj});
    }


    /**
     * Set.add both tests and reserves a name. Example: with "a.pdf" taken, the loop tries
     * "a(1).pdf", then "a(2).pdf", until one is free; a name without a usable dot, such as "a",
     * becomes "a(1)" with no extension.
     */
    private String deduplicateName(String name, Set<String> usedNames) {
        if (usedNames.add(name)) {
            return name;
        }
        int dotIdx = name.lastIndexOf('.');
        String base = dotIdx > 0 ? name.substring(0, dotIdx) : name;
        String ext = dotIdx > 0 ? name.substring(dotIdx) : "";
        int counter = 1;
        while (!usedNames.add(base + "(" + counter + ")" + ext)) {
            counter++;
        }
        return base + "(" + counter + ")" + ext;
    }

    private String getPrintManagementBillNo(DynamicObjectCollection summaries) {
        if (summaries.isEmpty()) {
            return "";
        }
        // Only the first summary's taskid is used, so a selection spanning several tasks is named
        // after the first one.
        long taskId = summaries.get(0).getLong("taskid");
        if (taskId <= 0) {
            return "";
        }
        DynamicObject mgmt = QueryServiceHelper.queryOne(
                ENTITY_PRINT_MANAGEMENT,
                "billno", new QFilter[]{new QFilter("id", "=", taskId)});
        return mgmt != null ? mgmt.getString("billno") : "";
    }

    private DynamicObjectCollection queryFileSummaries(Collection<Long> summaryIds) {
        if (summaryIds == null || summaryIds.isEmpty()) {
            // An empty input skips the query and returns an empty collection, so callers can
            // iterate it without a null check.
            return new DynamicObjectCollection();
        }
        QFilter idFilter = new QFilter("id", "in", summaryIds);
        return QueryServiceHelper.query(ENTITY_FILE_SUMMARY, SUMMARY_FIELDS, new QFilter[]{idFilter});
    }
}
