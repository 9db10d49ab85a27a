/*
 * Tests the judicial voucher pilot page, which combines an org tree, a bill list narrowed to the
 * checked orgs and the status, period and operator filters, and toolbar actions. Exporting creates
 * download tasks and records their billnos in the page cache until a progress tick clears finished
 * ones, and viewing opens a per-pilot form. The file upload form copies files under the tenant
 * upload root and writes nothing when the folder climbs out of it. Every list check reads the bill
 * list's primary keys in display order.
 */
package kd.eafc.aruse.formplugin.judicial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Out;
import host.Runner;
import host.Scenarios;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The judicial voucher pilot page, its export task and the file upload, on the data of examples/judicial.json. */
class VoucherPilotTest {
    private static final String PAGE = "eafc_voucher_pilot_dy";
    private static final String UPLOAD = "eafc_upload_file";

    /** A platform holding the example's orgs, pilots, bank files and invoice tables. */
    private static Runner pilots() throws IOException {
        return Scenarios.withRecordsOf("examples/judicial.json");
    }

    private static List<Object> rows(FormView page) {
        return ((BillList) page.getControl("eafc_billlistap")).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void item(FormView page, String key) {
        ((Toolbar) page.getControl("eafc_toolbarap")).itemClick(key);
    }

    /**
     * Returns the first download task with the given status, and fails the test if none exists.
     */
    private static Map<String, Object> download(String status) {
        return Store.records("eafc_download_mag").stream().filter(r -> status.equals(r.get("eafc_taskstatus"))).findFirst().orElseThrow();
    }

    @Test
    void thePageListsThePilotsOfTheCheckedOrgsUnderItsFilters() throws IOException {
        Runner runner = pilots();
        FormView page = runner.open(PAGE, null, Map.of());
        assertTrue(Out.lines().contains("tree eafc_treeviewap shows 集团(100)[华东公司(101), 华南公司(102)[深圳分公司(103)]]"));
        // Org 104 is checked even though it is absent from the displayed tree.
        assertTrue(Out.lines().contains("tree eafc_treeviewap checked [100, 101, 102, 103, 104]"));
        assertEquals(List.of(5001L, 5002L, 5003L), rows(page));
        TreeView tree = page.getControl("eafc_treeviewap");
        // Unchecking org 102 also removes pilot 5002, whose org is child 103, so a parent's check
        // covers its children.
        tree.check("102", false);
        assertEquals(List.of(5001L, 5003L), rows(page));
        tree.check("102", true);
        assertEquals(List.of(5001L, 5002L, 5003L), rows(page));
        runner.set("eafc_status_sel", "1", -1);
        assertEquals(List.of(5003L), rows(page));
        runner.set("eafc_status_sel", null, -1);
        runner.set("eafc_period_sel", "2024-03-01", -1);
        assertEquals(List.of(5001L, 5002L), rows(page));
        runner.set("eafc_period_sel", null, -1);
        runner.set("eafc_opt_user_sel", JSON.parseObject("{\"$ref\": \"bos_user\", \"id\": 7}"), -1);
        assertEquals(List.of(5003L), rows(page));
        item(page, "eafc_bar_refresh");
        assertEquals(List.of(5003L), rows(page));
        item(page, "eafc_bar_close");
        assertFalse(page.isOpen());
    }

    @Test
    void theExportZipsEachOrgsMonthWithItsCounterpartsAndNoPilotFails() throws IOException {
        Runner runner = pilots();
        FormView page = runner.open(PAGE, null, Map.of());
        runner.invoke("opt_download");
        assertEquals(PAGE + " tip: 请选择要下载的数据", Out.lines().get(Out.lines().size() - 1));
        // Org 101 has an archive base row for each of its two book types.
        runner.step(JSON.parseObject("{\"select\": [5001], \"control\": \"eafc_billlistap\"}"));
        runner.invoke("opt_download");
        Map<String, Object> done = download("2");
        // Directory entries are dropped, and each underscore followed by seven or more digits
        // before a slash or underscore is stripped out, so the comparison ignores generated
        // numbers.
        List<String> files = runner.zip((String) done.get("eafc_downloadurl")).stream().filter(n -> !n.endsWith("/"))
                .map(n -> n.replaceAll("_\\d{7,}(?=[/_])", "")).sorted().collect(Collectors.toList());
        assertEquals(List.of("receiver_91110000PARTNER/bker_receiver/回单-0320.pdf", "receiver_91310000E/bker_receiver/回单-0315.pdf",
                "receiver_91310000E/bkrs_receiver/对账单-202403.pdf", "receiver_91310000E/inv_ord_receiver_7001/发票8001.pdf",
                "receiver_91310000E/inv_spcl_receiver_7002/发票8002.xml", "receiver_91310000SUP/inv_ord_receiver_7003/发票8003.pdf"), files);
        DynamicObject pilot = BusinessDataServiceHelper.loadSingle(5001L, "eafc_voucher_pilot");
        // The exported pilot moves to status "1", counts two downloads and records user 1 as
        // operator, while the unselected pilot 5002 stays "0".
        assertEquals(List.of("1", 2, 1L), List.of(pilot.getString("eafc_status"), pilot.getInt("eafc_download_count"), pilot.getLong("eafc_opt_user.id")));
        assertEquals("0", Store.record("eafc_voucher_pilot", 5002L).get("eafc_status"));
        assertTrue(Out.lines().contains(PAGE + " success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看"));

        ((TreeView) page.getControl("eafc_treeviewap")).check("100", false);
        item(page, "eafc_download_data");
        assertEquals("无数据生成", download("3").get("eafc_errmsg"));
        assertEquals("[\"" + done.get("billno") + "\",\"" + download("3").get("billno") + "\"]", page.getPageCache().get("CACHE_DOWNLOAD_TASK_IDS"));
        ((ProgressBar) page.getControl("eafc_progressbarap")).tick();
        assertEquals("[]", page.getPageCache().get("CACHE_DOWNLOAD_TASK_IDS"));
    }

    @Test
    void viewingAPilotOpensItsViewWithOrgBookTypeAndPeriod() throws IOException {
        Runner runner = pilots();
        FormView page = runner.open(PAGE, null, Map.of());
        runner.invoke("opt_view");
        assertEquals(PAGE + " tip: 请选择要编辑的数据", Out.lines().get(Out.lines().size() - 1));
        runner.step(JSON.parseObject("{\"select\": [5002], \"control\": \"eafc_billlistap\"}"));
        runner.invoke("opt_view");
        assertEquals("eafc_voucher_pilot_view", runner.top().getFormShowParameter().getFormId());
        // The view receives the pilot's org 103, book type 1 and the period as year-month.
        assertEquals(Map.of("PARAM_ORGID", 103L, "PARAM_BOOKTYPEID", 1L, "PARAM_PERIOD", "2024-03"), runner.top().getFormShowParameter().getCustomParams());
        assertTrue(page.isOpen());
    }

    @Test
    void uploadedFilesAreCopiedUnderTheTenantsUploadPathButNotOutOfIt() throws IOException {
        Runner runner = new Runner();
        // A random folder keeps each run's uploads separate on disk.
        String folder = "/" + UUID.randomUUID();
        runner.open(UPLOAD, null, Map.of());
        runner.upload("eafc_attachmentpanelap", Map.of("判决书.pdf", "判决".getBytes(StandardCharsets.UTF_8)));
        runner.set("eafc_uploadurl", folder, -1);
        runner.click("eafc_btnconfirm");
        String path = (String) runner.top().getModel().getValue("eafc_uploadfileurl");
        // The stored path is the fixed tenant upload root, then the chosen folder, then the file
        // name, and the bytes read back unchanged.
        assertEquals("/EAFC/FR/eafc/ATTACHMENT_UPLOAD" + folder + "/判决书.pdf", path);
        assertEquals("判决", new String(FileServiceFactory.getAttachmentFileService().getInputStream(path).readAllBytes(), StandardCharsets.UTF_8));
        runner.click("eafc_openurl");
        assertEquals(UPLOAD + " download: attachment/download.do?path=" + path, Out.lines().get(Out.lines().size() - 1));

        runner.open(UPLOAD, null, Map.of());
        runner.upload("eafc_attachmentpanelap", Map.of("a.txt", new byte[]{1}, "b.txt", new byte[]{2}));
        runner.set("eafc_uploadurl", folder, -1);
        runner.click("eafc_btnconfirm");
        String base = "/EAFC/FR/eafc/ATTACHMENT_UPLOAD" + folder;
        // Several uploads are joined by newlines, and they are compared as sets because their
        // order is not fixed.
        assertEquals(Set.of(base + "/a.txt", base + "/b.txt"), Set.of(((String) runner.top().getModel().getValue("eafc_uploadfileurl")).split("\n")));
        runner.click("eafc_openurl");
        assertEquals(Set.of(UPLOAD + " download: attachment/download.do?path=" + base + "/a.txt", UPLOAD + " download: attachment/download.do?path=" + base + "/b.txt"),
                Set.copyOf(Out.lines().subList(Out.lines().size() - 2, Out.lines().size())));

        runner.open(UPLOAD, null, Map.of());
        runner.upload("eafc_attachmentpanelap", Map.of("x.txt", new byte[]{1}));
        // The folder climbs two levels above the upload root, so no path is stored and no file
        // appears at the escaped location.
        runner.set("eafc_uploadurl", folder + "/../..", -1);
        runner.click("eafc_btnconfirm");
        assertNull(runner.top().getModel().getValue("eafc_uploadfileurl"));
        assertFalse(Files.exists(Path.of("target/files/EAFC/FR/eafc/x.txt")));
    }
}
