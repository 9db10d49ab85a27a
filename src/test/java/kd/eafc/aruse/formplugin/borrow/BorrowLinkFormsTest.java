/*
 * Exercises the forms around an approved borrow. These are the jump page behind a borrow link, the
 * login dialog that guards it, the approval mail dialog, the link list, stopping and renewing a
 * borrow, and the application's workflow hooks. Each test seeds its own small store through
 * approved(), adjusting the bill or management record with appended JSON. It then checks stored
 * records and the shared Out log. Login outcomes also depend on RequestContext's login IP, which
 * tests set directly.
 */
package kd.eafc.aruse.formplugin.borrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Out;
import host.Runner;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

class BorrowLinkFormsTest {
    private static final String APPLY = "eafc_aruse_borrow_apply";

    /** An approved borrow of file 101 (in volume 201) with its management record; the borrower may log in twice from 10.0.0.*, where the user is. */
    private static Runner approved(String applyExtra, String manageExtra) {
        Runner runner = new Runner();
        // The login IP is set before seeding and lies inside the 10.0.0.* range of the management
        // row.
        RequestContext.get().setLoginIP("10.0.0.7");
        // applyExtra and manageExtra are pasted just before each closing brace, so they must be
        // empty or start with a comma. A repeated key such as billno is expected to replace the
        // seeded value.
        return runner.seed("bos_user", "[{\"id\": 1}, {\"id\": 2}]")
                .seed("eafc_base_bill", "{\"id\": 101, \"billno\": \"F-101\", \"eafc_data_stauts\": \"5\", \"eafc_volume_relationid\": 201}")
                .seed("eafc_archive_mgmt_status", "[{\"id\": 5, \"eafc_archiveid\": 101, \"eafc_archivetype\": \"1\", \"eafc_borrowcount\": 1, \"eafc_mgmtstatus\": \"2\"},"
                        + "{\"id\": 6, \"eafc_archiveid\": 201, \"eafc_archivetype\": \"2\", \"eafc_mgmtstatus\": \"2\"}]")
                .seed(APPLY, "{\"id\": 1, \"billno\": \"JY1\", \"eafc_borrow_no\": \"JY1\", \"billstatus\": \"3\", \"eafc_borrow_way\": \"1\", \"eafc_end_time\": \"today+5d\","
                        + "\"eafc_borrow_email\": \"old@x.cn\", \"eafc_entryentity\": [{\"eafc_relation_fid1\": \"101\"}],"
                        + "\"eafc_entry_borrow\": [{\"eafc_borrowphone\": \"138\", \"eafc_borrowuser_select\": {\"$ref\": \"bos_user\", \"id\": 2}}]" + applyExtra + "}")
                .seed("fpy_borrow_manage", "{\"id\": 51, \"eafc_borrow_no\": \"JY1\", \"billstatus\": \"3\", \"eafc_start_time\": \"today\", \"eafc_end_time\": \"today+5d\","
                        + "\"eafc_borrow_entryentity\": [{\"eafc_borrowphone\": \"138\", \"fpy_login_pass\": \"Ab12cd\", \"fpy_login_times\": 2,"
                        + "\"fpy_curlogin_times\": 0, \"fpy_login_ip\": \"10.0.0.*\"}]" + manageExtra + "}");
    }

    private static String link() {
        // Reloads bill 1 and builds the link for its first borrower row; the bill must still
        // exist, so callers take the link before deleting it.
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(1L, APPLY);
        return BorrowApplyViewUtil.getBorrowUrl(apply, apply.getDynamicObjectCollection("eafc_entry_borrow").get(0));
    }

    private static boolean shown(String line) {
        return Out.lines().contains(line);
    }

    private static String login(Runner runner, String phone, String pass) {
        // The dialog is opened directly for bill 1 instead of through a link.
        runner.open("fpy_borrow_login", null, Map.of("pkid", 1L, "formId", APPLY));
        runner.set("fpy_login_user", phone, -1);
        runner.set("fpy_login_pass", pass, -1);
        // Output is cleared before the click, so the returned first line is the dialog's answer;
        // it throws if the click logs nothing.
        Out.clear();
        runner.click("btnok");
        return Out.lines().get(0);
    }

    @Test
    void aBorrowLinkOpensTheLoginDialogOrStops() {
        Runner runner = approved("", "");
        // A valid link lands on the login dialog for pk 1.
        runner.follow(link());
        assertEquals("fpy_borrow_login", runner.top().getFormShowParameter().getFormId());
        assertEquals(1L, (Long) runner.top().getFormShowParameter().getCustomParam("pkid"));
        // An empty encrypt value stops the jump page.
        runner.follow("http://h/index.html?formId=eafc_borrow_jump&encrypt=");
        assertTrue(shown("form eafc_borrow_jump not opened: 当前无加密信息,无法跳转"));
        // An encrypt value that cannot be parsed fails with a parse message.
        runner.follow("http://h/index.html?formId=eafc_borrow_jump&encrypt=xyz");
        String link = link();
        // The link was built before the delete, so it still decodes but finds no bill.
        Store.delete(APPLY, 1L);
        runner.follow(link);
        assertTrue(shown("form eafc_borrow_jump not opened: 借阅信息解析失败!!"));
        assertTrue(shown("form eafc_borrow_jump not opened: 当前单据不存在!"));
    }

    @Test
    void loggingInThroughTheLinkShowsTheBillAsALinkLogin() {
        Runner runner = approved("", "");
        // The login IP is a comma-separated list that begins with an in-range address, and the
        // login still succeeds.
        RequestContext.get().setLoginIP("10.0.0.7, 192.168.1.1");
        runner.follow(link());
        runner.set("fpy_login_user", "138", -1);
        runner.set("fpy_login_pass", "Ab12cd", -1);
        runner.click("btnok");
        FormView bill = runner.top();
        assertEquals(APPLY, bill.getFormShowParameter().getFormId());
        assertEquals("true", bill.getFormShowParameter().getCustomParam("isLinkLogin"));
        assertEquals("JY1", bill.getModel().getValue("billno"));
        Map<?, ?> row = (Map<?, ?>) ((List<?>) Store.record("fpy_borrow_manage", 51L).get("eafc_borrow_entryentity")).get(0);
        // The successful login raises the used-login count from 0 to 1.
        assertEquals(1, row.get("fpy_curlogin_times"));
        Map<String, Object> log = Store.records("fpy_behavior_log").iterator().next();
        // A behaviour log records code 24 with file 101 and user 2.
        assertEquals(List.of("24", 101L, 2L), List.of(log.get("fpy_behavior"), ((Store.Ref) log.get("fpy_bill")).id, ((Store.Ref) log.get("fpy_user")).id));
        // the login dialog's close closes the landing page too
        runner.follow(link());
        runner.invoke("close");
        assertEquals(bill, runner.top());
    }

    @Test
    void eachLoginFailureShowsItsMessage() {
        assertEquals("fpy_borrow_login tip: 当前访问账号或提取密钥不正确!", login(approved("", ""), "138", "x"));
        // billno JY9 no longer matches the management record's JY1.
        assertEquals("fpy_borrow_login tip: 当前借阅管理单不存在", login(approved(", \"billno\": \"JY9\"", ""), "138", "Ab12cd"));
        // A management period starting tomorrow counts as expired, as does an application with
        // status 4.
        assertEquals("fpy_borrow_login tip: 借阅链接已过期失效。", login(approved("", ", \"eafc_start_time\": \"today+1d\""), "138", "Ab12cd"));
        assertEquals("fpy_borrow_login tip: 借阅链接已过期失效。", login(approved(", \"billstatus\": \"4\"", ""), "138", "Ab12cd"));
        Runner runner = approved("", "");
        // Two successful logins use up the two allowed, so the third is refused.
        login(runner, "138", "Ab12cd");
        login(runner, "138", "Ab12cd");
        assertEquals("fpy_borrow_login tip: 允许访问次数 2 次,当前已超出访问次数限制,不可继续访问.", login(runner, "138", "Ab12cd"));
        // Once the ip is out of range, its message replaces the count message even though the
        // count is also exceeded, so the ip check runs first.
        RequestContext.get().setLoginIP("10.0.1.7");
        assertEquals("fpy_borrow_login tip: 当前登录设备ip不在访问授权范围内,不可继续访问.", login(runner, "138", "Ab12cd"));
        Store.delete(APPLY, 1L);
        assertEquals("fpy_borrow_login tip: 当前借阅单不存在", login(runner, "138", "Ab12cd"));
    }

    @Test
    void theApprovalMailGoesOnceAMinuteToAValidAddress() {
        Runner runner = approved("", "");
        // The mail dialog takes the approved pks and prefills the old address.
        runner.open("eafc_aruse_send_email", null, Map.of("successPkIds", List.of(1L), "oldMailAddress", "old@x.cn"));
        assertEquals("old@x.cn", runner.top().getModel().getValue("eafc_borrow_email"));
        runner.set("eafc_borrow_email", "bad-address", -1);
        runner.click("btnok");
        assertTrue(shown("eafc_aruse_send_email error: 请输入正确邮箱"));
        // An empty address yields only the same error and no other output.
        runner.set("eafc_borrow_email", "", -1);
        Out.clear();
        runner.click("btnok");
        assertEquals(List.of("eafc_aruse_send_email error: 请输入正确邮箱"), Out.lines());
        // A valid address sends the mail with the bill's link and stores the new address on the
        // bill.
        runner.set("eafc_borrow_email", "new@x.cn", -1);
        runner.click("btnok");
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("mail to [new@x.cn]") && l.contains("JY1申请已通过") && l.contains("pkId=1")));
        assertEquals("new@x.cn", Store.record(APPLY, 1L).get("eafc_borrow_email"));
        // Sending again to the same address at once hits the 60-second limit.
        runner.open("eafc_aruse_send_email", null, Map.of("successPkIds", List.of(1L), "oldMailAddress", "new@x.cn"));
        runner.click("btnok");
        assertTrue(shown("eafc_aruse_send_email tip: 同一邮箱60秒内只能发送一次。"));
    }

    @Test
    void borrowLinksAreListedOnePerBorrower() {
        Runner runner = new Runner();
        // Each borrowUserData entry becomes one entry row; the second entry has no phone or key.
        runner.open("eafc_gen_borrowurl", null, Map.of("borrowUserData", "[{\"borrowuser\": \"王五\", \"address\": \"http://h/a\", \"borrowphone\": \"138\", \"loginpass\": \"k1\"},"
                + "{\"borrowuser\": \"赵六\", \"address\": \"http://h/b\"}]"));
        assertEquals(List.of("王五", "http://h/a", "138", "k1"), List.of(runner.top().getModel().getValue("borrowuser", 0),
                runner.top().getModel().getValue("address", 0), runner.top().getModel().getValue("borrowphone", 0), runner.top().getModel().getValue("loginpass", 0)));
        assertEquals("赵六", runner.top().getModel().getValue("borrowuser", 1));
    }

    @Test
    void stoppingABorrowTerminatesItAndItsManagementRecord() {
        Runner runner = approved("", "");
        runner.open("eafc_aruse_stop_borrow", null, Map.of("successPkIds", List.of(1L)));
        // The first click has no reason and the second has 51 characters, producing the two errors
        // checked below.
        runner.click("btnok");
        runner.set("eafc_reason_desc", "x".repeat(51), -1);
        runner.click("btnok");
        assertTrue(shown("eafc_aruse_stop_borrow error: 请输入原因说明") && shown("eafc_aruse_stop_borrow error: 原因说明不得超过50字数"));
        runner.set("eafc_reason_desc", "离职", -1);
        // A valid reason sets status 8 on the bill and its management record and stamps a return
        // date. It also lowers file 101's borrow count from 1 to 0, clears volume 201's status,
        // and closes the dialog.
        runner.click("btnok");
        assertEquals(List.of("8", "离职"), List.of(Store.record(APPLY, 1L).get("billstatus"), Store.record(APPLY, 1L).get("eafc_stop_reason")));
        assertEquals("8", Store.record("fpy_borrow_manage", 51L).get("billstatus"));
        assertTrue(Store.record("fpy_borrow_manage", 51L).get("eafc_return_date") instanceof java.util.Date);
        assertEquals(0, Store.record("eafc_archive_mgmt_status", 5L).get("eafc_borrowcount"));
        assertNull(Store.record("eafc_archive_mgmt_status", 6L).get("eafc_mgmtstatus"));
        assertTrue(shown("form eafc_aruse_stop_borrow closed"));
    }

    @Test
    void renewalSetsTheNewEndAndApprovesBeyondThreeDays() {
        Runner runner = approved(", \"billstatus\": \"7\"", "");
        runner.open("eafc_aruse_renewal", null, Map.of("successPkIds", List.of(1L)));
        // The end date defaults to today, compared as whole days since the epoch so the time of
        // day does not count.
        assertEquals(Runner.date("today").getTime() / 86400000, ((java.util.Date) runner.top().getModel().getValue("eafc_end_time")).getTime() / 86400000);
        runner.set("eafc_end_time", null, -1);
        runner.click("btnok");
        assertTrue(shown("eafc_aruse_renewal error: 请输入续期到期日"));
        // Renewing to today+2d keeps status 7, while today+9d moves the bill to 3.
        runner.set("eafc_end_time", "today+2d", -1);
        runner.click("btnok");
        assertEquals(List.of("7", Runner.date("today+2d")), List.of(Store.record(APPLY, 1L).get("billstatus"), Store.record(APPLY, 1L).get("eafc_end_time")));
        runner.open("eafc_aruse_renewal", null, Map.of("successPkIds", List.of(1L)));
        runner.set("eafc_end_time", "today+9d", -1);
        runner.click("btnok");
        assertEquals("3", Store.record(APPLY, 1L).get("billstatus"));
    }

    @Test
    void theWorkflowDowngradesRemovesIntentsOrMailsTheApproval() {
        Runner runner = approved(", \"eafc_borrow_user\": \"李四\", \"eafc_borrow_phone\": \"139\"", "");
        // Submitted first so the workflow has an application to act on.
        runner.operate("submit", APPLY, Map.of(), 1L);
        // Reject leaves the archive intent at status 1, terminate removes it, and approve mails
        // the stored address.
        runner.workflow(APPLY, "1", "reject");
        assertEquals("1", Store.records("eafc_archive_intent").iterator().next().get("eafc_intentstatus"));
        runner.workflow(APPLY, "1", "terminate");
        assertTrue(Store.records("eafc_archive_intent").isEmpty());
        runner.workflow(APPLY, "1", "approve");
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("mail to [old@x.cn]") && l.contains("JY1申请已通过")));
        Map<String, Object> notice = Store.records("fpy_message_notice").iterator().next();
        // Approval also writes a notice with the bill number, status 2 and type 4, addressed to
        // the borrower named in eafc_borrow_user, and sets fpy_notice_status to 2 on management
        // record 51.
        assertEquals(List.of("JY1", "2", "4"), List.of(notice.get("fpy_apply_no"), notice.get("billstatus"), notice.get("fpy_notice_type")));
        assertEquals("李四", ((Map<?, ?>) ((List<?>) notice.get("entryentity")).get(0)).get("fpy_recipient"));
        assertEquals("2", Store.record("fpy_borrow_manage", 51L).get("fpy_notice_status"));
    }
}
