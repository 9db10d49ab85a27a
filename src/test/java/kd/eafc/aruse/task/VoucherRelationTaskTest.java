/*
 * Runs VoucherRelationTask with JSON parameters that name a user and a set of file, volume or
 * invoice ids, then checks the zip it records in eafc_download_mag. runner() stores a blank PNG
 * and a one-byte text file. It seeds files under volumes 201 and 202, plus two invoices, all
 * pointing at those stored files. zip() first requires the record to be finished (status 2, 100%).
 * It then reads every zip entry from the attachment file service, keyed by name in sorted order.
 */
package kd.eafc.aruse.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Out;
import host.Runner;
import host.Store;
import kd.bos.fileservice.FileServiceFactory;

class VoucherRelationTaskTest {
    private static final String TASK = VoucherRelationTask.class.getName();

    private static Runner runner() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts all black, so any pure red pixel found later can only
        // come from the watermark.
        ImageIO.write(new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        return new Runner().file("t/scan.png", png.toByteArray()).file("t/a.txt", "a".getBytes(StandardCharsets.UTF_8))
                .seed("bos_user", "{\"id\": 7, \"name\": \"张三\"}")
                .seed("eafc_base_bill", "[{\"id\": 101, \"billno\": \"F1\", \"eafc_volume_relationid\": 201, \"eafc_entryfile\": ["
                        + "{\"eafc_filename\": \"scan.png\", \"eafc_fileurl\": \"t/scan.png\"}, {\"eafc_filename\": \"a.txt\", \"eafc_fileurl\": \"t/a.txt\"}]},"
                        + "{\"id\": 102, \"billno\": \"F2\", \"eafc_volume_relationid\": 201, \"eafc_entryfile\": [{\"eafc_filename\": \"b.txt\", \"eafc_fileurl\": \"t/a.txt\"},"
                        + "{\"eafc_filename\": \"b.txt\", \"eafc_fileurl\": \"t/a.txt\"}]},"
                        + "{\"id\": 103, \"billno\": \"F3\", \"eafc_volume_relationid\": 202, \"eafc_entryfile\": [{\"eafc_filename\": \"c.txt\", \"eafc_fileurl\": \"t/a.txt\"}]}]")
                .seed("eafc_invoice", "[{\"id\": 301, \"billno\": \"I1\", \"file_name\": \"i1.txt\", \"download_url\": \"t/a.txt\"},"
                        + "{\"id\": 302, \"billno\": \"I2\", \"file_name\": \"i2.txt\", \"download_url\": \"t/a.txt\"}]");
    }

    private static JSONObject params(String key, Object... ids) {
        // User id 7 matches the seeded user, and the ids go in as a JSON array under the given
        // key.
        return new JSONObject().fluentPut(VoucherRelationTask.PARAM_RELATION_USERID, 7).fluentPut(key, new JSONArray().fluentAddAll(List.of(ids)));
    }

    private static Map<String, Object> record() {
        // Takes the first record. Each run here adds at most one, as the failure test confirms.
        return Store.records("eafc_download_mag").iterator().next();
    }

    /** The finished record's zip in the file service, entry name to content. */
    private static Map<String, byte[]> zip() throws IOException {
        assertEquals("2", record().get("eafc_taskstatus"));
        assertEquals("100%", record().get("eafc_taskprocess"));
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream((String) record().get("eafc_downloadurl")))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // readAllBytes on a ZipInputStream reads only up to the end of the current entry.
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    @Test
    void downloadsFileAttachmentsWithWatermarkedImages() throws IOException {
        // The parameters ask for a red watermark at font size 20, together with a remark text.
        JSONObject params = params(VoucherRelationTask.PARAM_FILE_IDS, 101L).fluentPut(VoucherRelationTask.PARAM_RELATION_REMARK, "李四 审计")
                .fluentPut(VoucherRelationTask.PARAM_WATER_JSON, "{\"color\": \"#ff0000\", \"fontSize\": 20}");
        runner().runTask(TASK, params, "T1");
        Map<String, byte[]> zip = zip();
        // Entries sit in a folder named by the file's billno, and the TreeMap keeps their names
        // sorted.
        assertEquals("[F1/a.txt, F1/scan.png]", zip.keySet().toString());
        assertEquals("a", new String(zip.get("F1/a.txt"), StandardCharsets.UTF_8));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(zip.get("F1/scan.png")));
        boolean red = false;
        // Looks for at least one pixel that is exactly opaque red, 0xffff0000.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                red |= image.getRGB(x, y) == 0xffff0000;
            }
        }
        assertTrue(red);
        assertEquals("借阅下载_按件下载_文件数:1", record().get("eafc_name"));
        // The export lines carry the task label T1 and the record's download path.
        assertTrue(Out.lines().contains("export #T1 file attachment/download.do?path=" + record().get("eafc_downloadurl")));
        assertTrue(Out.lines().contains("export #T1 complete"));
    }

    @Test
    void downloadsEveryFileOfTheVolumes() throws IOException {
        runner().runTask(TASK, params(VoucherRelationTask.PARAM_VOLUMES_IDS, 201), "T2");
        // Volume 201 yields files F1 and F2. The second b.txt in F2 is stored as b(1).txt, and F3,
        // which sits in volume 202, does not appear.
        assertEquals("[F1/a.txt, F1/scan.png, F2/b(1).txt, F2/b.txt]", zip().keySet().toString());
    }

    @Test
    void downloadsInvoiceFilesByTextOrNumberIds() throws IOException {
        // Ids given as text ("301") and as numbers (302) both resolve to their invoices.
        runner().runTask(TASK, params(VoucherRelationTask.PARAM_INVOICE_IDS, "301", 302L), "T3");
        assertEquals("[I1/i1.txt, I2/i2.txt]", zip().keySet().toString());
    }

    @Test
    void idsWithoutFilesFailTheRecordAndNoUserFailsOnlyTheProgress() throws IOException {
        Runner runner = runner();
        // Id 999 matches no file, so the record ends at status 3 with an error message and the
        // export is reported as failed.
        runner.runTask(TASK, params(VoucherRelationTask.PARAM_FILE_IDS, 999), "T4");
        assertEquals("3", record().get("eafc_taskstatus"));
        assertEquals("没有可下载的文件", record().get("eafc_errmsg"));
        assertTrue(Out.lines().contains("export #T4 failed: 文件生成失败"));

        // Without a user parameter the export fails without adding a record, so the count stays at
        // 1.
        runner.runTask(TASK, new JSONObject().fluentPut(VoucherRelationTask.PARAM_FILE_IDS, new JSONArray().fluentAdd(101)), "T5");
        assertEquals(1, Store.records("eafc_download_mag").size());
        assertTrue(Out.lines().contains("export #T5 failed: 文件生成失败"));
    }
}
