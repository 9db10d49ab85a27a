/*
 * Exercises the borrow application list, its status-tab shell and the borrow management list
 * through the host harness. Each test seeds records with applies() or manages(), opens a list or
 * form through Runner, selects rows and invokes operations, then checks three things: the lines
 * collected in Out, the custom params of FormView.top(), and the records in Store. Out keeps every
 * line produced during a test, so Out.clear() must run before any assertion on an exact sequence.
 * Relative dates in the seeds resolve against the current day; for example, a return date of
 * "today+3d" yields fpy_return_days=3.
 */
package kd.eafc.aruse.formplugin.borrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Out;
import host.Runner;
import host.Store;
import kd.bos.form.container.Tab;

class BorrowListsTest {
    private static final String APPLY = "eafc_aruse_borrow_apply";
    private static final String MANAGE = "fpy_borrow_manage";

    private static boolean shown(String line) {
        return Out.lines().contains(line);
    }

    private static Object param(String key) {
        return FormView.top().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Applications 1, 6 and 7 are pending (status "1") and reference base files 102, 104 and 103.
     * File 102 was modified "now", after application 1's createtime, so submitting application 1
     * is refused as modified while application 7 goes through. Application 5 references file 101,
     * whose management record 7 holds borrowcount 1 for the return tests.
     */
    private static Runner applies() {
        return new Runner().seed("eafc_base_bill", "[{\"id\": 101, \"eafc_data_stauts\": \"5\", \"eafc_volume_relationid\": 201, \"modifytime\": \"now-9d\"},"
                        + "{\"id\": 102, \"eafc_data_stauts\": \"5\", \"modifytime\": \"now\"}, {\"id\": 103, \"eafc_data_stauts\": \"5\"}, {\"id\": 104, \"eafc_data_stauts\": \"5\"}]")
                .seed("eafc_archive_mgmt_status", "[{\"id\": 7, \"eafc_archiveid\": 101, \"eafc_archivetype\": \"1\", \"eafc_borrowcount\": 1, \"eafc_mgmtstatus\": \"2\"},"
                        + "{\"eafc_archiveid\": 104, \"eafc_archivetype\": \"1\", \"eafc_mgmtstatus\": \"3\"}]")
                .seed(APPLY, "[{\"id\": 1, \"billno\": \"JY1\", \"billstatus\": \"1\", \"eafc_borrow_way\": \"1\", \"createtime\": \"now-1d\", \"eafc_entryentity\": [{\"eafc_relation_fid1\": \"102\", \"eafc_archivenum1\": \"F-102\"}]},"
                        + "{\"id\": 2, \"billno\": \"JY2\", \"billstatus\": \"6\", \"eafc_borrow_way\": \"2\", \"createtime\": \"now-1d\"},"
                        + "{\"id\": 3, \"billno\": \"JY3\", \"eafc_borrow_no\": \"JY3\", \"billstatus\": \"3\", \"eafc_end_time\": \"today+9d\", \"eafc_borrow_email\": \"a@x.cn\"},"
                        + "{\"id\": 4, \"billno\": \"JY4\", \"eafc_borrow_no\": \"JY4\", \"billstatus\": \"7\", \"eafc_end_time\": \"today+2d\", \"eafc_borrow_email\": \"b@x.cn\"},"
                        + "{\"id\": 5, \"billno\": \"JY5\", \"eafc_borrow_no\": \"JY5\", \"billstatus\": \"5\", \"eafc_borrow_way\": \"1\", \"eafc_end_time\": \"now-2d\", \"eafc_entryentity\": [{\"eafc_relation_fid1\": \"101\"}]},"
                        + "{\"id\": 6, \"billno\": \"JY6\", \"billstatus\": \"1\", \"eafc_borrow_way\": \"1\", \"createtime\": \"now-1d\", \"eafc_entryentity\": [{\"eafc_relation_fid1\": \"104\", \"eafc_archivenum1\": \"F-104\"}]},"
                        + "{\"id\": 9, \"billno\": \"JY9\", \"billstatus\": \"3\", \"eafc_borrow_email\": \"c@x.cn\"},"
                        + "{\"id\": 7, \"billno\": \"JY7\", \"billstatus\": \"1\", \"eafc_borrow_way\": \"1\", \"createtime\": \"now-1d\", \"eafc_entryentity\": [{\"eafc_relation_fid1\": \"103\"}]}]");
    }

    @Test
    void theStatusTabsShowOneListPerStatus() {
        Runner runner = applies();
        FormView shell = runner.open("eafc_aruse_borrow_tab", null, Map.of());
        // The first tab lists only bills in status 1 or 6; the second tab lists the status 3, 5
        // and 7 bills.
        assertTrue(shown("list eafc_aruse_borrow_apply shows [1, 2, 6, 7]"));
        assertFalse(runner.top().getControl("tblcheck").isVisible());
        Tab tab = shell.getControl("fpy_tabap");
        tab.select("fpy_tabpageap2");
        assertTrue(shown("list eafc_aruse_borrow_apply shows [3, 4, 5, 9]"));
        assertFalse(runner.top().getControl("tblnew").isVisible());
        ListView approved = (ListView) runner.top();
        // Clearing Out before re-selecting the same tab proves that reselection refreshes the list
        // and its row formatting again, in exactly this order.
        Out.clear();
        tab.select("fpy_tabpageap2");
        // Rows 4 (status 7) and 5 (status 5) hide the borrow address, while the status 3 rows 3
        // and 9 keep it.
        assertEquals(List.of("list eafc_aruse_borrow_apply shows [3, 4, 5, 9]", "list eafc_aruse_borrow_apply row #4 hides [borrowAddress]",
                "list eafc_aruse_borrow_apply row #5 hides [borrowAddress]"), Out.lines());
        // Closing the list that sits inside the shell also closes the shell.
        approved.close();
        assertFalse(shell.isOpen());
    }

    @Test
    void theApplicationListOpensItsDialogsOrRefuses() {
        Runner runner = applies();
        ListView list = runner.list(APPLY, Map.of("billstatus", "1"));
        list.hyperLink("billno", 0);
        assertTrue(shown("form eafc_aruse_borrow_apply opened #1 EDIT {isSrcList=true}"));
        // Pairing pending bill 1 with bill 3 makes sendmail fail, because not every row is
        // borrowing, and makes stopborrow fail, because a pending bill is included.
        list.select(1L, 3L);
        list.invokeOperation("sendmail");
        list.invokeOperation("stopborrow");
        // Bills 3 and 9 are both borrowing but have different borrow emails, so sendmail refuses
        // them. Renewal and borrowaddress each demand exactly one row.
        list.select(3L, 9L);
        list.invokeOperation("sendmail");
        list.invokeOperation("renewal");
        list.invokeOperation("borrowaddress");
        assertTrue(shown("bos_list error: 只有借阅中的借阅单才可以发邮件，请重新选择") && shown("bos_list error: 批量借阅单邮件地址不一致，请重新选择")
                && shown("bos_list error: 该借阅单存在（待提交/已归还/已终止）单据，无法执行终止借阅") && shown("bos_list error: 请选中一条数据")
                && shown("bos_list tip: 请选择一条数据查看"));
        list.select(3L);
        list.invokeOperation("sendmail");
        // With a single borrowing bill the mail dialog opens and receives the id list and the
        // current email.
        assertEquals(List.of(List.of(3L), "a@x.cn"), List.of(param("successPkIds"), param("oldMailAddress")));
        list.invokeOperation("stopborrow");
        assertEquals("eafc_aruse_stop_borrow", FormView.top().getFormShowParameter().getFormId());
        list.invokeOperation("borrowaddress");
        assertTrue(((String) param("eafc_address")).contains("formId=eafc_borrow_jump&encrypt="));
        // Bill 3 ends nine days ahead and is not due soon, so renewal is refused; bill 4 (status
        // 7, ending in two days) is accepted, and its dialog gets the id and borrow number.
        list.invokeOperation("renewal");
        assertTrue(shown("bos_list error: 只有即将到期或已逾期的借阅单才能续期，请重新选择"));
        list.select(4L);
        list.invokeOperation("renewal");
        assertEquals(List.of(APPLY, 4L, "JY4"), List.of(FormView.top().getFormShowParameter().getFormId(), param("successPkId"), param("borrowNo")));
        assertTrue(shown("list eafc_aruse_borrow_apply row #1 hides [borrowAddress]"));
        // Row 3 produces no formatting line at all, because only rows with hidden buttons are
        // reported.
        assertFalse(Out.lines().stream().anyMatch(l -> l.startsWith("list eafc_aruse_borrow_apply row #3")));
    }

    @Test
    void theApplicationListDeletesReturnsAndChecksBeforeSubmit() {
        Runner runner = applies();
        ListView list = runner.list(APPLY, Map.of());
        // Bills 1 and 3 both fail: delete needs every row pending, and confirmreturn needs every
        // row overdue.
        list.select(1L, 3L);
        list.invokeOperation("delete_uncommitted");
        list.invokeOperation("confirmreturn");
        assertTrue(shown("bos_list error: 只有待提交的借阅单才能删除，请重新选择") && shown("bos_list error: 只有已逾期的借阅单才能归还，请重新选择"));
        list.select(5L);
        list.invokeOperation("confirmreturn");
        // Returning overdue bill 5 sets it to "4" and decrements the borrow count on management
        // record 7, which belongs to the entry's file 101, from 1 to 0.
        assertEquals("4", Store.record(APPLY, 5L).get("billstatus"));
        assertEquals(0, Store.record("eafc_archive_mgmt_status", 7L).get("eafc_borrowcount"));
        // Bills 1, 2 and 6 are each refused at submit with their own tip, and each stays
        // unchanged.
        for (long id : new long[]{1, 2, 6}) {
            list.select(id);
            list.invokeOperation("submit");
        }
        assertTrue(shown("bos_list tip: 借阅申请单 JY1 内的文件进行过修改，无法提交，请重新提单") && shown("bos_list tip: 借阅申请单内没有案卷")
                && shown("bos_list tip: 单据数据状态已发生变化，请重新选择数据"));
        list.select(7L);
        list.invokeOperation("submit");
        // Bill 7 passes the checks and moves to "2", so deleting it next is refused because it is
        // no longer pending; pending bill 6 is removed.
        assertEquals("2", Store.record(APPLY, 7L).get("billstatus"));
        list.select(7L);
        list.invokeOperation("delete_uncommitted");
        assertTrue(shown("bos_list error: 只有待提交的借阅单才能删除，请重新选择"));
        list.select(6L);
        list.invokeOperation("delete_uncommitted");
        assertNull(Store.record(APPLY, 6L));
    }

    private static Runner manages() {
        // Management records 53 and 55 point to applications 3 and 5 through eafc_borrow_no; the
        // operations resolve application ids through that number.
        return applies().seed(MANAGE, "[{\"id\": 53, \"eafc_borrow_no\": \"JY3\", \"billstatus\": \"3\", \"eafc_return_date\": \"today+3d\", \"eafc_borrow_email\": \"a@x.cn\", \"eafc_borrow_user\": \"王五\"},"
                + "{\"id\": 55, \"eafc_borrow_no\": \"JY5\", \"billstatus\": \"5\", \"eafc_end_time\": \"now-2d\", \"eafc_return_date\": \"today+4d\"}]");
    }

    @Test
    void theManagementListDoesItsWorkOnTheChosenRecords() {
        Runner runner = manages();
        ListView list = runner.list(MANAGE, Map.of("billstatus", "3"));
        assertFalse(list.getControl("eafc_sendback").isVisible());
        // Return days come from eafc_return_date (today+3d gives 3 and today+4d gives 4). Row 55,
        // overdue like application 5, hides the borrow address.
        assertTrue(shown("list fpy_borrow_manage row #53 {fpy_return_days=3}") && shown("list fpy_borrow_manage row #55 {fpy_return_days=4} hides [borrowAddress]"));
        assertTrue(shown("list fpy_borrow_manage colours [#FF0000]"));
        list.invokeOperation("sendnotice");
        list.invokeOperation("sendlist");
        // Both operations refuse an empty selection, and each does so exactly once.
        assertEquals(2, Out.lines().stream().filter("bos_list tip: 请先选择数据！"::equals).count());
        list.select(53L, 55L);
        list.invokeOperation("sendback");
        list.invokeOperation("renewal");
        // With two rows, sendback rejects the multiple selection and renewal asks for a single
        // row.
        assertTrue(shown("bos_list tip: 请先选择数据！") && shown("bos_list tip: 只能选择一条数据！") && shown("bos_list error: 请选中一条数据"));
        list.select(53L);
        list.invokeOperation("sendback");
        // Sendback fills the notice form with the record's borrow number, a store type of "4", its
        // email and its borrow user.
        assertEquals(List.of("fpy_message_notice", "JY3", "4", "a@x.cn", "王五"), List.of(FormView.top().getFormShowParameter().getFormId(),
                param("applyNo"), param("storeType"), param("email"), param("recipient")));
        list.invokeOperation("sendlist");
        assertEquals("fpy_message_notice", ((kd.bos.list.ListShowParameter) FormView.top().getFormShowParameter()).getBillFormId());
        list.invokeOperation("stopborrow");
        // Stopborrow on management record 53 passes application id 3, the bill whose borrow number
        // is JY3, and not the management id.
        assertEquals(List.of(3L), param("successPkIds"));
        list.invokeOperation("borrowaddress");
        assertTrue(((String) param("borrowUserData")).startsWith("["));
        list.invokeOperation("renewal");
        assertEquals(List.of(3L, "JY3"), List.of(param("successPkId"), param("borrowNo")));
    }

    @Test
    void confirmingAReturnWaitsForOriginalsStillOut() {
        // Storage-in 61 for JY5 is still in status "1", which means an original is out.
        // Application 8 is a renewal whose original borrow number is JY5, and the borrow count is
        // raised to 2.
        Runner runner = manages().seed("fpy_storage_in", "{\"id\": 61, \"billno\": \"RK-JY5\", \"fpy_apply_no\": \"JY5\", \"billstatus\": \"1\"}")
                .seed("fpy_storage_manage", "{\"id\": 71, \"fpy_apply_no\": \"JY5\", \"billstatus\": \"1\"}")
                .seed(APPLY, "{\"id\": 8, \"originally_eafc_borrow_no\": \"JY5\", \"billstatus\": \"3\"}");
        Store.record("eafc_archive_mgmt_status", 7L).put("eafc_borrowcount", 2);
        ListView list = runner.list(MANAGE, Map.of());
        list.select(55L);
        // With the original still out, the first return warns and names RK-JY5. It still closes
        // applications 5 and 8 and storage record 71, but management record 55 stays "5", and the
        // giveback date is copied from application 5's end time.
        list.invokeOperation("confirmreturn");
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("bos_list operation result: 系统检测到以下借阅单号存在已出库且尚未归还的实物档案") && l.contains("RK-JY5")));
        assertEquals(List.of("4", "4", "3", "5"), List.of(Store.record(APPLY, 5L).get("billstatus"), Store.record(APPLY, 8L).get("billstatus"),
                Store.record("fpy_storage_manage", 71L).get("billstatus"), Store.record(MANAGE, 55L).get("billstatus")));
        // The count drops once, from 2 to 1.
        assertEquals(1, Store.record("eafc_archive_mgmt_status", 7L).get("eafc_borrowcount"));
        assertEquals(Store.record(APPLY, 5L).get("eafc_end_time"), Store.record("fpy_storage_in", 61L).get("fpy_giveback_date"));
        Store.record("fpy_storage_in", 61L).put("billstatus", "2");
        // After the storage-in moves to "2", the retry closes record 55 and records 2 days of
        // slippage, matching an end time of now-2d. The borrow count is not decremented a second
        // time.
        list.invokeOperation("confirmreturn");
        assertEquals(List.of("4", 2), List.of(Store.record(MANAGE, 55L).get("billstatus"), Store.record(MANAGE, 55L).get("eafc_slippage")));
        assertEquals(1, Store.record("eafc_archive_mgmt_status", 7L).get("eafc_borrowcount"));
        assertTrue(shown("bos_list success: 已归还"));
    }
}
