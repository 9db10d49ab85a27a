/*
 * Opens the borrow management form on the records of the manage-form example and checks what it
 * builds: entry rows copied from the upstream application, a volume tree, and a category panel
 * whose custom columns follow the field mapping. Further tests cover voucher viewing, batch
 * downloads zipped into attachment storage, print tasks with their subtasks and file summaries,
 * the field-relation picker and the borrow view. Most tests open a record with selected() to pick
 * grid rows first, invoke an operation, then read FormView.top()'s params, Out tips and Store
 * records.
 */
package kd.eafc.aruse.formplugin.borrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Out;
import host.Runner;
import host.Scenarios;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;

class BorrowManageFormTest {
    private static final String MANAGE = "fpy_borrow_manage";

    /** The records of examples/manage-form.json, without its steps. */
    private static Runner seeded() throws IOException {
        return Scenarios.withRecordsOf("examples/manage-form.json");
    }

    private static boolean shown(String line) {
        return Out.lines().contains(line);
    }

    private static Object param(String key) {
        return FormView.top().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Collects one field from every row of an entry, in row order.
     */
    private static List<Object> column(FormView form, String entry, String field) {
        return form.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    private static FormView selected(Runner runner, long pk, String grid, int... rows) {
        FormView form = runner.open(MANAGE, pk, Map.of());
        ((EntryGrid) form.getControl(grid)).selectRows(rows);
        return form;
    }

    @Test
    void openingARecordShowsTheApplicationRowsAndTheCategoryPanel() throws IOException {
        Runner runner = seeded();
        FormView files = runner.open(MANAGE, 51L, Map.of());
        assertEquals(9L, files.getModel().getValue("fpy_return_days"));
        assertEquals(List.of("101", "102"), column(files, "eafc_entryentity", "eafc_relation_fid1"));
        assertEquals(List.of("A区-01架", "B-01", "否"), List.of(files.getModel().getValue("eafc_location_file", 0),
                files.getModel().getValue("eafc_box_no_file", 0), files.getModel().getValue("eafc_has_return_file", 0)));
        assertEquals("是", files.getModel().getValue("eafc_has_return_file", 1));
        FormView volumes = runner.open(MANAGE, 52L, Map.of());
        // File 111 is the root (pid 0) and both 112 and 301 hang under it.
        assertEquals(List.of(111L, 112L, 301L), column(volumes, "treeentryentity", "fileid"));
        assertEquals(List.of(0L, 111L, 111L), column(volumes, "treeentryentity", "pid"));
        FormView category = runner.open(MANAGE, 53L, Map.of());
        // Record 53's category maps only the first custom text column, so that column is visible
        // while the other custom fields stay hidden.
        assertTrue(category.getControl("eafc_flexpanelap_cb").isVisible() && category.getControl("eafc_cus_text1").isVisible());
        assertFalse(category.getControl("eafc_cus_text2").isVisible() || category.getControl("eafc_cus_date1").isVisible());
        assertEquals(List.of("甲公司", "乙公司"), column(category, "eafc_entry_cb", "eafc_cus_text1"));
        FormView unmapped = runner.open(MANAGE, 54L, Map.of());
        assertNull(unmapped.getModel().getValue("eafc_borrow_way_type"));
        // Record 59 produces two tips: one because its category has no mapping table, and one
        // because its upstream application number cannot be found.
        runner.open(MANAGE, 59L, Map.of());
        assertTrue(shown("fpy_borrow_manage tip: 当前分类没配置映射表 ,请配置") && shown("fpy_borrow_manage tip: 上游的借阅申请单单号找不到,无法显示分录信息"));
    }

    @Test
    void viewingOpensTheVoucherDetailsWithTheIdsOrRefuses() throws IOException {
        Runner runner = seeded();
        FormView form = runner.open(MANAGE, 51L, Map.of());
        // Following the link on row 0 opens voucher details with a list holding that row's
        // relation id.
        runner.step(JSON.parseObject("{\"gridLink\": \"eafc_entryentity\", \"field\": \"eafc_file_code1\", \"row\": 0}"));
        assertEquals(List.of("eafc_voucher_details", List.of("101")), List.of(FormView.top().getFormShowParameter().getFormId(), param("voucherId")));
        FormView.top().close();
        runner.step(JSON.parseObject("{\"gridLink\": \"eafc_entryentity\", \"field\": \"eafc_file_code1\", \"row\": 1}"));
        form.invokeOperation("filebatchview");
        assertTrue(shown("fpy_borrow_manage tip: 没有分公司组织的权限，不能执行调阅操作") && shown("fpy_borrow_manage tip: 请选择调阅的文件!"));
        assertEquals(form, FormView.top());
        selected(runner, 53L, "eafc_entry_cb", 0, 1).invokeOperation("categorybatchview");
        // Selecting both category rows passes both their ids, 301 and 302.
        assertEquals(List.of(301L, 302L), param("voucherId"));
    }

    /**
     * Requires the task to have finished with status "2". It then reads the zip from attachment
     * storage at the task's URL and sorts the names, so the zip's internal order does not matter.
     */
    private static List<String> zipEntries(Map<String, Object> download) throws IOException {
        assertEquals("2", download.get("eafc_taskstatus"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream((String) download.get("eafc_downloadurl")))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names.stream().sorted().collect(Collectors.toList());
    }

    @Test
    void downloadsRunTheTaskWithTheChosenIds() throws IOException {
        Runner runner = seeded();
        // Four tasks are created in this order: file row 0 of record 51, volume row 1 and its
        // archive for record 52, and category row 1 of record 53. The zip contents below are
        // checked in the same order.
        selected(runner, 51L, "eafc_entryentity", 0).invokeOperation("filebatchdownload");
        FormView volumes = selected(runner, 52L, "treeentryentity", 1);
        volumes.invokeOperation("volumebatchdownload");
        volumes.invokeOperation("archivebatchdownload");
        selected(runner, 53L, "eafc_entry_cb", 1).invokeOperation("categorybatchdownload");
        List<Map<String, Object>> downloads = new ArrayList<>(Store.records("eafc_download_mag"));
        // Task names start with the module, the record's billno and the action.
        assertTrue(((String) downloads.get(0).get("eafc_name")).startsWith("借阅管理_JY001_文件批量下载_"));
        assertEquals(List.of(List.of("F-101/contract.txt", "F-101/scan.png"), List.of("C-112/card.png"), List.of("V-111/voucher.pdf"),
                List.of("INV-302/invoice.ofd")), List.of(zipEntries(downloads.get(0)), zipEntries(downloads.get(1)),
                zipEntries(downloads.get(2)), zipEntries(downloads.get(3))));
        // Downloading with no rows selected is refused and creates no task, so the count stays at
        // 4.
        selected(runner, 52L, "eafc_eafc_entryentity").invokeOperation("archivebatchdownload");
        runner.open(MANAGE, 51L, Map.of()).invokeOperation("filebatchdownload");
        assertTrue(shown("fpy_borrow_manage tip: 请选择下载的案卷!") && shown("fpy_borrow_manage tip: 请选择下载的文件!"));
        assertEquals(4, Store.records("eafc_download_mag").size());
    }

    @Test
    void printingCreatesATaskThatThePrintListShows() throws IOException {
        Runner runner = seeded();
        selected(runner, 51L, "eafc_entryentity", 0).invokeOperation("fileprint");
        selected(runner, 52L, "treeentryentity", 0, 1, 2).invokeOperation("volumeprint");
        selected(runner, 53L, "eafc_entry_cb", 0, 1).invokeOperation("categoryprint");
        runner.open(MANAGE, 51L, Map.of()).invokeOperation("fileprint");
        assertTrue(shown("fpy_borrow_manage tip: 请选择打印的文件!"));
        List<Object> tasks = Store.records("eafc_print_management").stream().map(t -> t.get("id")).collect(Collectors.toList());
        runner.list("eafc_print_management", Map.of());
        assertTrue(shown("list eafc_print_management shows " + tasks));
        assertEquals(List.of(1L, 3L, 1L), tasks.stream().map(t -> Store.records("eafc_print_subtask").stream()
                .filter(sub -> t.equals(sub.get("taskid"))).count()).collect(Collectors.toList()));
        DynamicObject[] summaries = runner.dump("eafc_file_summary", "taskid,subtaskid,attachedfileid,filename,isprint");
        // Summaries follow task order, and the two false isprint flags mark the non-printable txt
        // and ofd files.
        assertEquals(List.of("scan.png true", "contract.txt false", "voucher.pdf true", "card.png true", "invoice.pdf true", "invoice.pdf true", "invoice.ofd false"),
                Arrays.stream(summaries).map(s -> s.getString("filename") + " " + s.getBoolean("isprint")).collect(Collectors.toList()));
        // The last summary carries category attachment 302 under subtask 0, while the one before
        // it has 301.
        assertEquals(List.of(301L, 302L, 0L), List.of(summaries[5].getLong("attachedfileid"), summaries[6].getLong("attachedfileid"), summaries[6].getLong("subtaskid")));
        // A new task starts in status "1" with 0% detail progress.
        assertEquals(List.of("1", "0%"), List.of(Store.record("eafc_print_management", tasks.get(2)).get("taskstatus"),
                Store.record("eafc_print_management", tasks.get(2)).get("detailprintprogress")));
    }

    @Test
    void fieldRelationsOfferTheBusinessFieldsAndTheUnusedCustomColumns() throws IOException {
        Runner runner = seeded();
        runner.open("fpy_aru_borrow_fieldrel", null, Map.of());
        runner.click("fpy_src_fieldname");
        // With no record open, picking a source field is refused until a third-level category is
        // chosen.
        assertTrue(shown("fpy_aru_borrow_fieldrel tip: 配置前先选择三级门类!"));
        FormView form = runner.open("fpy_aru_borrow_fieldrel", 61L, Map.of());
        ((EntryGrid) form.getControl("entryentity")).rowClick(1);
        runner.click("fpy_tar_fieldname");
        assertTrue(shown("fpy_aru_borrow_fieldrel tip: 请先选择来源字段!"));
        runner.click("fpy_src_fieldname");
        assertEquals(List.of("eafc_coderule_attr", "发票", "eafc_invoice"), List.of(FormView.top().getFormShowParameter().getFormId(),
                FormView.top().getFormShowParameter().getCaption(), param("CUS_TYPE_1")));
        // The returned attribute fills the source name and number, and it also pre-fills the
        // target column name from the display text.
        runner.returnData(Map.of("CUS_CURRENT_ROW", "1", "valueatribute", "invoice_no", "displayText", "发票号码"));
        runner.click("fpy_tar_fieldname");
        assertEquals("[{\"number\":\"eafc_cus_text2\",\"displayName\":\"自定义文本2\"}]", param("CUS_TYPE_1").toString());
        runner.returnData(Map.of("CUS_CURRENT_ROW", "1", "name", "自定义文本2", "number", "eafc_cus_text2"));
        assertEquals(List.of("发票号码", "invoice_no", "发票号码", "自定义文本2", "eafc_cus_text2"), List.of("fpy_src_fieldname", "fpy_src_fieldnum",
                "fpy_tar_colname", "fpy_tar_fieldname", "fpy_tar_fieldnum").stream().map(f -> form.getModel().getValue(f, 1)).collect(Collectors.toList()));
        ((EntryGrid) form.getControl("entryentity")).rowClick(0);
        runner.click("fpy_tar_fieldname");
        assertEquals("[{\"number\":\"eafc_cus_text1\",\"displayName\":\"自定义文本1\"}]", param("CUS_TYPE_1").toString());
    }

    @Test
    void theBorrowViewClosesOutsideThePeriodAndOpensAVoucher() throws IOException {
        Runner runner = seeded();
        FormView view = runner.open("eafc_aruse_borrow_view", 1L, Map.of());
        runner.step(JSON.parseObject("{\"gridLink\": \"eafc_entryentity\", \"field\": \"eafc_file_code1\", \"row\": 1}"));
        // Following the link on row 1 of view record 1 opens vouchers for id 102 and leaves the
        // view open.
        assertEquals(List.of("eafc_voucher_details", List.of("102")), List.of(FormView.top().getFormShowParameter().getFormId(), param("voucherId")));
        assertTrue(view.isOpen());
        // Record 4's view closes as soon as it opens.
        assertFalse(runner.open("eafc_aruse_borrow_view", 4L, Map.of()).isOpen());
    }
}
