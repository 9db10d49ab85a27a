/*
 * Collects files uploaded to the attachment panel and stores them in the attachment file service
 * on confirm. Each upload event appends the file's temporary URL and name to a JSON array kept in
 * the page cache. The confirm button fetches every cached URL over HTTP, uploads it under a folder
 * built from the tenant code and the eafc_uploadurl field, and appends each stored location to
 * eafc_uploadfileurl. The open button downloads every location listed in that field.
 */
package kd.eafc.aruse.formplugin.judicial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.HttpClientUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.util.FileUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class UploadFileFormPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Page-cache key of the JSON array of {url, filename} objects shared by upload and confirm.
     */
    private static final String TEMPUPLOADURL = "tempuploadurl";
    private static final String USER_HOME = System.getProperty("user.home");
    private final String tenant_code = RequestContext.get().getTenantCode();
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator + BIZ_APPNUMBER + File.separator + "VOUCHER_DOWNLOAD";
    /**
     * With tenant t1 and eafc_uploadurl "/a", files go under "/EAFC/FR/t1/ATTACHMENT_UPLOAD/a".
     */
    private final String fileserver_save_path = "/EAFC/FR/" + tenant_code + "/ATTACHMENT_UPLOAD";
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    @Override
    public void registerListener(EventObject evt) {
        // Without registering as upload listener, upload would never fire and confirm would find
        // nothing in the cache.
        this.addClickListeners("eafc_btnconfirm", "eafc_openurl");
        AttachmentPanel panel = this.getView().getControl("eafc_attachmentpanelap");
        panel.addUploadListener(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            String actionId = closedCallBackEvent.getActionId();
            if ("".equals(actionId)) {
                Object actionData = closedCallBackEvent.getReturnData();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lower-cased before the comparisons, so the constants below must be written in
        // lower case.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("eafc_btnconfirm".equals(key)) {
            confirm();
        } else if ("eafc_openurl".equals(key)){
            openUrl();
        }
    }
    /**
     * The field holds one stored location per line, and each line becomes its own download
     * request.
     */
    private void openUrl() {
        String fileurl = (String) getModel().getValue("eafc_uploadfileurl");
        for (String path : String.valueOf(fileurl).split("\n")) {
            this.getView().download("attachment/download.do?path=" + path);
        }
    }

    private void confirm() {
        JSONArray files = new JSONArray();
        String tempUploadUrl = this.getPageCache().get(TEMPUPLOADURL);
        JSONArray urlMsgs = JSONArray.parseArray(tempUploadUrl);
        // A missing or empty cache array ends confirm before any folder is created or request is
        // made.
        if (urlMsgs == null || urlMsgs.size() <= 0) {
            return;
        }
        getView().getFormShowParameter();
        String uploadurl = (String) getModel().getValue("eafc_uploadurl");
        String localPath = fileserver_save_path + uploadurl;
        // A ".." segment in the folder path stops the whole confirm, so none of the cached files
        // are stored.
        if (!staysInBase(localPath)) {
            return;
        }
        File localFile = FileUtils.createNewFile(localPath);
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        for (int i = 0; i < urlMsgs.size(); i++) {
            JSONObject urlMsg = urlMsgs.getJSONObject(i);
            String url = urlMsg.getString("url");
            String fileName = urlMsg.getString("filename");
            files.add(fileName);
            // A file name that climbs out of the folder skips only that file, although its name
            // was already added to files.
            String filePath = localPath + "/" + fileName;
            if (!staysInBase(filePath)) {
                continue;
            }
            HttpGet httpUrl = HttpClientUtils.wrapperHttpGet(url);
            HttpClient httpClient = HttpClientUtils.wrapperHttpClient(httpUrl);
            try {
                InputStream in = null;
                try {
                    HttpResponse res = httpClient.execute(httpUrl);
                    HttpEntity entity = res.getEntity();
                    in = entity.getContent();
                    // A non-200 reply is turned into an IOException, which the catch below reports
                    // for this file before moving on to the next.
                    if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException(res.getStatusLine().toString());
                    }
                    // setCreateNewFileWhenExists(true) is passed with each item, so a name already
                    // present at the target path is handed to the service with that flag set.
                    FileItem fileItem = new FileItem(fileName, DevportalUtil.checkFilePath(filePath), in);
                    fileItem.setCreateNewFileWhenExists(true);
                    String upload = fileService.upload(fileItem);
                    // Each stored file's location is kept, one a line.
                    String stored = (String) getModel().getValue("eafc_uploadfileurl");
                    getModel().setValue("eafc_uploadfileurl", StringUtils.isNotBlank(stored) ? stored + "\n" + upload : upload);
                } finally {
                    // The finally block closes the response stream even when the status check
                    // throws.
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                getView().showErrorNotification(String.format(ResManager.loadKDString("附件上传失败:%s", "UploadFileFormPlugin_0", "eafc-aruse"), fileName));
            }
        }
        // The confirmed files are stored now; a second confirm does not store them again.
        this.getPageCache().put(TEMPUPLOADURL, "[]");
    }
    /**
     * Walks the path's name elements and rejects any element equal to "..". For example "a/../b"
     * returns false, while "a/..b" returns true because that element is "..b". A string that
     * cannot form a Path also returns false.
     */
    private static boolean staysInBase(String path) {
        try {
            for (Path part : Paths.get(path)) {
                if ("..".equals(part.toString())) {
                    return false;
                }
            }
            return true;
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Override
    public void upload(UploadEvent uploadEvent) {
        // uploadEvent.getUrls() 的数据
        JSONArray urls = new JSONArray();
        // 前端可以多个文件上传
        // 需要使用到缓存来记录文件的信息
        String tempUploadUrl = this.getPageCache().get(TEMPUPLOADURL);
        // Earlier entries are kept, so several upload events pile up in the cache until confirm
        // clears it.
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.parseArray(tempUploadUrl);
        }
        Object[] urlMsgs = uploadEvent.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            for (int i = 0; i < urlMsgs.length; i++) {
                // Each URL entry is read as a Map with "url" and "name" keys. The name is stored
                // under "filename" because that is the key confirm reads.
                Map urlMsg = (Map) urlMsgs[i];
                JSONObject map = new JSONObject();
                map.put("url", urlMsg.get("url"));
                map.put("filename", urlMsg.get("name"));
                urls.add(map);
            }
        }
        // The array is written back even when the event carried no URLs, which leaves the cache as
        // at least "[]".
        this.getPageCache().put(TEMPUPLOADURL, urls.toJSONString());
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        Object[] urls = evt.getUrls();
    }
}
