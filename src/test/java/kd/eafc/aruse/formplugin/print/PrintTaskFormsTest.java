/*
 * Exercises the print task list and its detail form on records seeded from a JSON example, using
 * the host Runner to open and focus views, select rows, invoke operations and click buttons.
 * Helpers open task 1's detail, run an operation on a selected subtask in the embedded list, and
 * read back either the four summary counts or a list's row keys. Each test checks the result
 * through the last captured Out line, Store records, the temp file cache, saved temp files or the
 * attachment file service.
 */
package kd.eafc.aruse.formplugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Out;
import host.Runner;
import host.Scenarios;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.BillList;

class PrintTaskFormsTest {
    private static final String DETAIL = "eafc_printtask_detail";
    /**
     * The order of these fields fixes the order of counts(), so a list such as [2, 0, 3, 3] reads
     * as pending, executed, printable files and unprintable files.
     */
    private static final String COUNTS = "pendingcount,executedcount,printablefilecount,unprintablecount";

    /** The seeds of examples/print.json: task 1 with subtasks 11 (a bill file and an invoice) and 12, unprinted files 24, 25 and 26 (missing); task 2 expired. */
    private static Runner runner() throws IOException {
        return Scenarios.withRecordsOf("examples/print.json");
    }

    /** The print task detail of task 1, opened as the list's bill number link opens it. */
    private static Runner detail() throws IOException {
        Runner runner = runner();
        // Passes taskId as a custom parameter. The list's bill number link sets this same
        // parameter, which the first test checks.
        runner.open(DETAIL, null, Map.of("taskId", 1L));
        return runner;
    }

    /** Runs an operation of the embedded subtask list of task 1's detail on a subtask. */
    private static Runner onSubtask(long subtaskId, String operation) throws IOException {
        Runner runner = detail();
        ((ListView) runner.focus("subtaskpanel")).select(subtaskId);
        runner.invoke(operation);
        return runner;
    }

    private static List<Object> counts(Runner runner) {
        FormView detail = runner.focus(DETAIL);
        // Focuses the detail form first so the values come from its model rather than from
        // whichever view is current, then reads each field in COUNTS order.
        return List.of(COUNTS.split(",")).stream().map(f -> detail.getModel().getValue(f)).toList();
    }

    private static List<Object> rows(FormView list) {
        // Returns the primary keys of the billlistap control's rows in list order.
        return list.<BillList>getControl("billlistap").getRows().stream().map(r -> r.getPkValue()).toList();
    }

    private static String last() {
        List<String> lines = Out.lines();
        // Throws IndexOutOfBoundsException when nothing was written, since the index becomes -1.
        return lines.get(lines.size() - 1);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // Try-with-resources on the parameter closes the stream once it has been read.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void theBillNumberOpensTheTaskDetailUnlessTheTaskExpired() throws IOException {
        Runner runner = runner();
        runner.list("eafc_print_management", Map.of());
        ((ListView) runner.top()).hyperLink("billno", 1);
        assertEquals("bos_list error: 当前任务已失效", last());
        ((ListView) runner.top()).hyperLink("billno", 0);
        assertEquals(1L, (Long) runner.focus(DETAIL).getFormShowParameter().getCustomParam("taskId"));
    }

    @Test
    void theDetailCountsSubtasksAndFilesShowsBothListsAndRecounts() throws IOException {
        Runner runner = detail();
        // Two subtasks (11 and 12) are pending and none executed. There are three printable files,
        // two under subtask 11 and file 23 under 12, and three unprintable files: 24, 25 and 26.
        assertEquals(List.of(2, 0, 3, 3), counts(runner));
        assertEquals(List.of(11L, 12L), rows(runner.focus("subtaskpanel")));
        assertEquals(List.of(24L, 25L, 26L), rows(runner.focus("unprintfilepanel")));
        // Writing to Store bypasses the form, so the detail still shows the old counts until
        // refreshsummary runs. With 12 set to "2" and 11 set to "9", the result is [0, 1, 3, 3],
        // which shows that status 9 counts as neither pending nor executed.
        Store.record("eafc_print_subtask", 12L).put("executestatus", "2");
        Store.record("eafc_print_subtask", 11L).put("executestatus", "9");
        runner.focus(DETAIL);
        runner.invoke("refreshsummary");
        assertEquals(List.of(0, 1, 3, 3), counts(runner));
    }

    @Test
    void printingASubtaskPreviewsItsFilesAndMarksItExecuted() throws IOException {
        Runner runner = onSubtask(11L, "donothing_print");
        // Expects one preview form per file of subtask 11. containsAll ignores the order and any
        // other output lines.
        assertTrue(Out.lines().containsAll(List.of("form bos_printpreview opened {printFiles=[合同.pdf|t/ht.pdf]}",
                "form bos_printpreview opened {printFiles=[发票.pdf|t/fp.pdf]}")));
        assertEquals("2", Store.record("eafc_print_subtask", 11L).get("executestatus"));
        // The progress is 1 executed subtask out of 2, which gives 50%.
        assertEquals("50%", Store.record("eafc_print_management", 1L).get("detailprintprogress"));
        assertEquals(List.of(1, 1, 3, 3), counts(runner));
    }

    @Test
    void aSubtasksDetailListsItsPrintableFiles() throws IOException {
        // The view-detail operation opens a list on top whose only row is file 23, the printable
        // file of subtask 12.
        assertEquals(List.of(23L), rows(onSubtask(12L, "donothing_viewdetail").top()));
    }

    @Test
    void oneUnprintedFileDownloadsUnderItsSignNumberOrShowsItsError() throws IOException {
        Runner runner = detail();
        ListView list = (ListView) runner.focus("unprintfilepanel");
        list.select(24L);
        runner.invoke("donothing_download");
        // Takes the URL from the last line, starting at "http".
        String url = last().substring(last().indexOf("http"));
        assertEquals("凭证一", new String(bytes(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)), StandardCharsets.UTF_8));
        // The temp file is also written under a folder named by the text after "id=" in the URL.
        // It holds exactly one file, named by the sign number with an .ofd extension.
        try (Stream<Path> saved = Files.list(Paths.get("target/tempfiles", url.substring(url.indexOf("id=") + 3)))) {
            assertEquals(List.of("PZ-001.ofd"), saved.map(p -> p.getFileName().toString()).toList());
        }
        list.select(26L);
        runner.invoke("donothing_download");
        // The seeds give file 26 no stored content, which produces the not-found error.
        assertEquals("eafc_nosearchlist_tpl error: 文件不存在或无法访问", last());
        // File 25 still has its record but no longer has its stored file, and that leads to a
        // different error from the one for 26.
        Files.delete(Paths.get("target/files/t/pz2.ofd"));
        list.select(25L);
        runner.invoke("donothing_download");
        assertEquals("eafc_nosearchlist_tpl error: 无法生成下载链接", last());
    }

    @Test
    void theChosenUnprintedFilesDownloadAsOneZip() throws IOException {
        Runner runner = detail();
        runner.focus(DETAIL);
        // With nothing selected, the click only shows a tip and creates no download record.
        runner.click("batchdownload");
        assertEquals("eafc_nosearchlist_tpl tip: 请先选择要下载的文件", last());
        ((ListView) runner.focus("unprintfilepanel")).select(24L, 25L);
        runner.focus(DETAIL);
        runner.click("batchdownload");
        assertEquals("eafc_nosearchlist_tpl tip: 下载任务已完成，请前往下载管理查看", last());
        Map<String, Object> record = Store.records("eafc_download_mag").iterator().next();
        assertEquals("2", record.get("eafc_taskstatus"));
        // Only the prefix is fixed: it includes the task's bill number PT001, and the rest of the
        // name varies.
        assertTrue(((String) record.get("eafc_name")).startsWith("打印任务概览_PT001_不可打印文件一键下载_"));
        Map<String, String> entries = new TreeMap<>();
        // The zip is fetched from the attachment file service by the record's download URL, and
        // each entry's text is collected by name.
        try (ZipInputStream zip = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream((String) record.get("eafc_downloadurl")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Files 24 and 25 share the sign number PZ-001, so the second one is stored as
        // "PZ-001(1).ofd" rather than overwriting the first.
        assertEquals(Map.of("PZ-001.ofd", "凭证一", "PZ-001(1).ofd", "凭证二"), entries);
        // Opening the detail without taskId makes batch download fail to find its task, and the
        // tip appears on the detail form itself.
        runner.open(DETAIL, null, Map.of());
        runner.focus(DETAIL);
        runner.click("batchdownload");
        assertEquals(DETAIL + " tip: 无法获取任务信息", last());
    }
}
