/*
 * Collects (folder, file name, file path) triples from archive bills or invoices, reads each file
 * from the attachment file service, watermarks images, zips everything in memory and uploads the
 * zip. The three public methods differ only in how they select the triples. packageToZip does the
 * reading, entry naming, progress reporting, size check and upload, and drawWaterMark decides what
 * each file's bytes become.
 */
package kd.eafc.common.service.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.watermark.WaterMark;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.service.VoucherRelationService;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 借阅下载：附件按文件分目录打成zip，图片加水印（借阅人和备注），其他文件原样放入
 */
public class VoucherRelationServiceImpl implements VoucherRelationService {

    /**
     * Each zip is stored under this prefix plus a random UUID folder, so uploads that share a
     * timestamped name never share a path.
     */
    private static final String ZIP_DIR = "EAFC/BORROW_DOWNLOAD/";

    @Override
    public String packageFileToZipByFileId(Long userId, String remark, String waterMarkJson, List<Long> fileIds, ExportProgress exportProgress) throws IOException {
        return packageBillFiles(userId, remark, waterMarkJson, new QFilter("id", "in", fileIds), exportProgress);
    }

    @Override
    public String packageVolumeToZipByVolumeId(Long userId, String remark, String waterMarkJson, List<Long> volumeIds, ExportProgress exportProgress) throws IOException {
        // Volumes are matched through the bills' eafc_volume_relationid, so each bill in a volume
        // becomes its own folder.
        return packageBillFiles(userId, remark, waterMarkJson, new QFilter("eafc_volume_relationid", "in", volumeIds), exportProgress);
    }

    @Override
    public String packageInvoiceToZipByFileId(Long userId, String remark, String waterMarkJson, List<String> invoiceIds, ExportProgress exportProgress) throws IOException {
        List<String[]> files = new ArrayList<>();
        for (DynamicObject invoice : BusinessDataServiceHelper.load("eafc_invoice", "billno,file_name,download_url", new QFilter("id", "in", invoiceIds).toArray())) {
            // Invoices without a download url are skipped, and the invoice billno becomes the
            // folder name.
            if (StringUtils.isNotBlank(invoice.getString("download_url"))) {
                files.add(new String[]{invoice.getString("billno"), invoice.getString("file_name"), invoice.getString("download_url")});
            }
        }
        return packageToZip(userId, remark, waterMarkJson, files, exportProgress);
    }

    /**
     * 档案文件的附件分录打包，按文件编号分目录
     */
    private String packageBillFiles(Long userId, String remark, String waterMarkJson, QFilter filter, ExportProgress exportProgress) throws IOException {
        List<String[]> files = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("eafc_base_bill", "billno,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl", filter.toArray())) {
            for (DynamicObject row : bill.getDynamicObjectCollection("eafc_entryfile")) {
                // Every entry row is added as one triple, placed in a folder named by the bill's
                // billno.
                files.add(new String[]{bill.getString("billno"), row.getString("eafc_filename"), row.getString("eafc_fileurl")});
            }
        }
        return packageToZip(userId, remark, waterMarkJson, files, exportProgress);
    }

    /**
     * 文件（目录、文件名、路径）打成zip上传，返回路径
     */
    private String packageToZip(Long userId, String remark, String waterMarkJson, List<String[]> files, ExportProgress exportProgress) throws IOException {
        // Checked first, so an empty selection fails before any user lookup or file read.
        if (files.isEmpty()) {
            throw new EafcFileException(ResManager.loadKDString("没有可下载的文件", "VoucherRelationServiceImpl_0", "eafc-common"));
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String userName = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "name").getString("name");
        // The watermark text is the user's name, plus a space and the remark when one is given.
        String text = StringUtils.isBlank(remark) ? userName : userName + " " + remark;
        WaterMark waterMark = JSON.parseObject(waterMarkJson, WaterMark.class);
        // The whole zip is built in memory, so its full size is known before upload.
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        Set<String> usedNames = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (int i = 0; i < files.size(); i++) {
                String[] file = files.get(i);
                byte[] data;
                try (InputStream in = fileService.getInputStream(file[2])) {
                    data = in.readAllBytes();
                }
                // 同名文件加序号："a.pdf" 依次为 "a(1).pdf"、"a(2).pdf"
                int dot = file[1].lastIndexOf('.') > 0 ? file[1].lastIndexOf('.') : file[1].length();
                String entry = file[0] + "/" + file[1];
                // Besides the a.pdf case, a name with no dot or with only a leading dot gets the
                // number at its end: readme becomes readme(1) and .env becomes .env(1).
                for (int n = 1; !usedNames.add(entry); n++) {
                    entry = file[0] + "/" + file[1].substring(0, dot) + "(" + n + ")" + file[1].substring(dot);
                }
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(drawWaterMark(data, file[1], text, waterMark));
                zip.closeEntry();
                if (exportProgress != null) {
                    // Reports an integer percent of files done: with 3 files it reports 33, 66,
                    // then 100; a null progress object is skipped.
                    exportProgress.feedbackProgress((i + 1) * 100 / files.size());
                }
            }
        }
        // Measured after the try block has closed the zip stream, so the count includes the zip's
        // closing directory.
        if (zipBytes.size() > fileService.maxUploadSize()) {
            throw new EafcFileException(ResManager.loadKDString("最大上传文件大小为:", "VoucherRelationServiceImpl_1", "eafc-common") + fileService.maxUploadSize() + " b");
        }
        String zipName = DateUtils.format(new Date(), "yyyyMMddHHmmss") + ".zip";
        // The uploaded name is the current second as yyyyMMddHHmmss plus .zip; the returned string
        // is whatever the file service's upload gives back.
        return fileService.upload(new FileItem(zipName, ZIP_DIR + UUID.randomUUID() + "/" + zipName, new ByteArrayInputStream(zipBytes.toByteArray())));
    }

    /**
     * 图片加水印，其他文件（或无法重绘的图片）原样返回
     */
    private static byte[] drawWaterMark(byte[] data, String fileName, String text, WaterMark waterMark) throws IOException {
        // A name without a dot gives an empty format, which has no writer, so the bytes come back
        // unchanged.
        String format = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
        // Only formats ImageIO can write are decoded; read returns null for bytes it cannot parse,
        // which also returns the original.
        BufferedImage image = ImageIO.getImageWritersBySuffix(format).hasNext() ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        if (image == null) {
            return data;
        }
        // The image is redrawn onto a fresh buffer that has alpha only if the source has it, so
        // the result can be written back in the same format.
        BufferedImage marked = new BufferedImage(image.getWidth(), image.getHeight(),
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = marked.createGraphics();
        g.drawImage(image, 0, 0, null);
        // With no watermark settings, or a size that is not positive, the font size is 24.
        int size = waterMark != null && waterMark.getFontSize() > 0 ? waterMark.getFontSize() : 24;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        // Color.decode accepts strings such as #FF0000 and throws NumberFormatException otherwise;
        // an unset color means gray.
        g.setColor(waterMark != null && StringUtils.isNotBlank(waterMark.getColor()) ? Color.decode(waterMark.getColor()) : Color.GRAY);
        // 水印文字逐行平铺
        int step = g.getFontMetrics().stringWidth(text) + size * 2;
        // Rows start at the font size and repeat every four font sizes, and copies in a row are
        // spaced by the text width plus two font sizes: size 24 with width 100 puts baselines at
        // 24, 120, 216 and copies at x 0, 148, 296.
        for (int y = size; y < marked.getHeight(); y += size * 4) {
            for (int x = 0; x < marked.getWidth(); x += step) {
                g.drawString(text, x, y);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // If no writer accepts the image, the original bytes are returned.
        return ImageIO.write(marked, format, out) ? out.toByteArray() : data;
    }
}
