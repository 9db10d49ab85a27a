/*
 * Drives the borrow application's save, submit, audit, unsubmit, unaudit and delete operations
 * through Runner.operate on seeded archives. Results are read back from Store, from Out lines and
 * from the OperationResult error messages. archives() seeds a user, an org, one volume and four
 * files with their status records. Each test then adds applications built from HEAD plus files(),
 * which writes a file-borrow entry list. Intent records in eafc_archive_intent follow a bill's
 * archives: save creates them at status 1, submit raises them to 2, unsubmit lowers them to 1, and
 * audit, unaudit and delete remove them.
 */
package kd.eafc.aruse.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Out;
import host.Runner;
import host.Store;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

class BorrowApplyOpPluginTest {
    private static final String APPLY = "eafc_aruse_borrow_apply";
    /**
     * These header fields are shared by every seeded application. "now" and "today" are relative
     * time expressions, the same kind that Runner.date turns into dates in the assertions.
     */
    private static final String HEAD = "\"creator\": {\"$ref\": \"bos_user\", \"id\": 1}, \"eafc_arcorg\": {\"$ref\": \"bos_org\", \"id\": 10}, \"createtime\": \"now\"";

    /** Archives: files 101 (in volume 201) and 102 archived, 103 not archived, 104 in appraisal. */
    private static Runner archives() {
        // Each $ref in a seeded application points at one of these records. File 101 links to
        // volume 201 through eafc_volume_relationid.
        return new Runner().seed("bos_user", "{\"id\": 1, \"name\": \"张三\"}").seed("bos_org", "{\"id\": 10}")
                .seed("eafc_volume", "{\"id\": 201, \"eafc_volume_stauts\": \"8\", \"eafc_archivenum\": \"V-201\", \"eafc_boxnumber\": \"B-9\", \"eafc_filecount\": 1}")
                .seed("eafc_base_bill", "[{\"id\": 101, \"eafc_data_stauts\": \"5\", \"eafc_volume_relationid\": 201},"
                        + "{\"id\": 102, \"eafc_data_stauts\": \"5\"}, {\"id\": 103, \"eafc_data_stauts\": \"3\"}, {\"id\": 104, \"eafc_data_stauts\": \"5\"}]")
                .seed("eafc_archive_mgmt_status", "{\"eafc_archiveid\": 104, \"eafc_archivetype\": \"1\", \"eafc_mgmtstatus\": \"3\"}");
    }

    private static String files(String... ids) {
        // Sets borrow way "1" and builds one entry per id. For example, files("101", "102") gives
        // two entries with archive numbers F-101 and F-102. The error messages quote this archive
        // number.
        return "\"eafc_borrow_way\": \"1\", \"eafc_entryentity\": [" + List.of(ids).stream()
                .map(id -> "{\"eafc_relation_fid1\": \"" + id + "\", \"eafc_archivenum1\": \"F-" + id + "\", \"eafc_entity_status1\": \"2\"}")
                .collect(Collectors.joining(",")) + "]";
    }

    private static Map<String, Object> bill(long id) {
        return Store.record(APPLY, id);
    }

    private static List<Map<String, Object>> intents() {
        // Copies the records into a snapshot list in Store's iteration order, so later operations
        // don't change a list that was already taken.
        return List.copyOf(Store.records("eafc_archive_intent"));
    }

    private static List<String> messages(OperationResult result) {
        // Keeps the messages in result order, because the tests compare exact ordered lists.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveFillsDerivedFieldsAndRegistersIntents() {
        // Bill 1 borrows two files from today 9:00 to two days later at 9:00. Its second borrower
        // already has a login pass.
        Runner runner = archives().seed(APPLY, "{\"id\": 1, \"billno\": \"JY1\", " + HEAD + ", " + files("101", "102") + ","
                + "\"eafc_start_time\": \"today+9h\", \"eafc_end_time\": \"today+2d+9h\","
                + "\"eafc_entry_borrow\": [{\"eafc_borrowphone\": \"138\"}, {\"eafc_borrowphone\": \"139\", \"fpy_login_pass\": \"KEEP01\"}]}");
        assertTrue(runner.operate("save", APPLY, Map.of(), 1L).isSuccess());
        Map<String, Object> bill = bill(1);
        assertEquals("1", bill.get("billstatus"));
        assertEquals("1", bill.get("eafc_borrow_status"));
        assertEquals("JY1", bill.get("eafc_borrow_no"));
        // The count is the number of file entries, 2, followed by a unit suffix.
        assertEquals("2件", bill.get("eafc_borrow_count"));
        assertEquals(Runner.date("today"), bill.get("eafc_start_time"));
        // Save moves the start to the beginning of its day and the end to the last second of its
        // day, so today+2d+9h becomes today+3d-1s.
        assertEquals(Runner.date("today+3d-1s"), bill.get("eafc_end_time"));
        List<Map<String, Object>> borrowers = (List<Map<String, Object>>) bill.get("eafc_entry_borrow");
        // A borrower with no pass gets six generated letters or digits, and a pass that already
        // exists is kept.
        assertTrue(((String) borrowers.get(0).get("fpy_login_pass")).matches("[A-Za-z0-9]{6}"));
        assertEquals("KEEP01", borrowers.get(1).get("fpy_login_pass"));
        assertTrue(((String) borrowers.get(0).get("borrowaddress")).contains("formId=eafc_borrow_jump&encrypt="));
        // Save creates one intent per file entry, each at status 1 and carrying bill id 1.
        assertEquals(2, intents().size());
        assertTrue(intents().stream().allMatch(i -> "1".equals(i.get("eafc_intentstatus")) && Long.valueOf(1).equals(i.get("eafc_billid"))));
    }

    @Test
    void validationStopsSaveWithEachMessage() {
        // Bill 1 should fail on several points. File 103 has status "3". Borrowers 1 and 2 share a
        // phone and an email. Row 3 has a three-part IP and a blank phone. Row 1's wildcard,
        // semicolon-separated IP list passes. Bill 2 is valid.
        Runner runner = archives().seed(APPLY, "[{\"id\": 1, " + HEAD + ", " + files("101", "103") + ", \"fpy_isborrowlimit\": true,"
                + "\"eafc_entry_borrow\": [{\"eafc_borrowphone\": \"138\", \"eafc_borrowemail\": \"a@x.cn\", \"fpy_login_ip\": \"10.1.*.1;10.2.0.1\"},"
                + "{\"eafc_borrowphone\": \"138\", \"eafc_borrowemail\": \"a@x.cn\"}, {\"eafc_borrowphone\": \" \", \"fpy_login_ip\": \"10.1.1\"}]},"
                + "{\"id\": 2, \"billno\": \"JY2\", " + HEAD + ", " + files("102") + ", \"eafc_entry_borrow\": [{\"eafc_borrowphone\": \"138\"}]}]");
        OperationResult result = runner.operate("save", APPLY, Map.of(), 1L, 2L);
        assertFalse(result.isSuccess());
        // Duplicates are reported once per value, and row errors carry the 1-based row number.
        // Whitespace alone counts as an empty phone.
        assertEquals(List.of("文件或案卷状态发生变化，请重新选择数据", "借阅人信息：手机号（138） 重复，请重新输入。",
                "借阅人信息：邮箱（a@x.cn） 重复，请重新输入。", "第3行录入的访问设备ip不符合规范", "第3行录入的手机号不能为空"), messages(result));
        // The operation fails overall, yet bill 2 is saved on its own. Bill 1 stays unsaved, with
        // no billstatus.
        assertEquals(List.of(2L), result.getSuccessPkIds());
        assertEquals(null, bill(1).get("billstatus"));
        assertEquals("1", bill(2).get("billstatus"));
    }

    @Test
    void validationStopsSubmitOnStatusEmptyListAndConflict() {
        // Bill 1 borrows file 104, which is in appraisal. Bill 2 uses way "2" but has no volume
        // entries. Bills 3 and 4 both borrow file 101.
        Runner runner = archives().seed(APPLY, "[{\"id\": 1, " + HEAD + ", " + files("104") + "},"
                + "{\"id\": 2, " + HEAD + ", \"eafc_borrow_way\": \"2\"},"
                + "{\"id\": 3, \"billno\": \"JY3\", " + HEAD + ", " + files("101") + "},"
                + "{\"id\": 4, \"billno\": \"JY4\", " + HEAD + ", " + files("101") + "}]");
        // Bill 3 is submitted first, so bill 4's submit conflicts with it and the message quotes
        // JY3.
        assertTrue(runner.operate("submit", APPLY, Map.of(), 3L).isSuccess());
        OperationResult result = runner.operate("submit", APPLY, Map.of(), 1L, 2L, 4L);
        assertEquals(List.of("档案F-104数据处于【鉴定中】状态，不可执行当前操作！", "案卷列表不能为空!",
                "档案F-101存在审批中的借阅申请单（JY3），无法提交借阅申请"), messages(result));
        // None of the three bills passes, so no primary key succeeds.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void submitUpgradesIntentsToApproving() {
        Runner runner = archives().seed(APPLY, "{\"id\": 1, \"billno\": \"JY1\", " + HEAD + ", " + files("101") + "}");
        runner.operate("save", APPLY, Map.of(), 1L);
        // Submit raises the intent created by save to status 2 instead of adding a second one, so
        // the count stays 1.
        runner.operate("submit", APPLY, Map.of(), 1L);
        assertEquals("2", bill(1).get("billstatus"));
        assertEquals("2", bill(1).get("eafc_borrow_status"));
        assertEquals(1, intents().size());
        assertEquals("2", intents().get(0).get("eafc_intentstatus"));
    }

    @Test
    void auditOfANewVolumeBorrowCreatesItsRecordsAndMails() {
        // This is a volume borrow (type "2", way "2") whose only entry, in eafc_eafc_entryentity,
        // is volume 201.
        Runner runner = archives().seed(APPLY, "{\"id\": 1, \"billno\": \"JY1\", " + HEAD + ", \"eafc_borrow_type\": \"2\", \"eafc_borrow_way\": \"2\","
                + "\"fpy_isborrowlimit\": true, \"eafc_start_time\": \"today\", \"eafc_end_time\": \"today+5d\", \"eafc_borrow_reason\": \"审计\","
                + "\"eafc_eafc_entryentity\": [{\"eafc_relation_fid2\": \"201\", \"eafc_archivenum2\": \"V-201\", \"eafc_entity_status2\": \"3\"}],"
                + "\"eafc_entry_borrow\": [{\"eafc_borrowuser\": \"王五\", \"eafc_borrowphone\": \"138\", \"eafc_borrowemail\": \"w@x.cn\"}]}");
        runner.operate("submit", APPLY, Map.of(), 1L);
        assertTrue(runner.operate("audit", APPLY, Map.of(), 1L).isSuccess());
        assertEquals("3", bill(1).get("billstatus"));
        // The volume log's batch number is the bill number.
        assertEquals("JY1", Store.records("eafc_volume_log").iterator().next().get("eafc_batchnum"));
        // Audit creates a storage-out record with carrier type "2" for volume 201 and a storage-in
        // record under apply number JY1.
        Map<String, Object> out = Store.records("fpy_storage_out").iterator().next();
        assertEquals("2", out.get("fpy_carrier_type"));
        assertEquals(201L, ((Map<?, ?>) ((List<?>) out.get("entryentity")).get(0)).get("fpy_related_id"));
        assertEquals(1, Store.find("fpy_storage_in", new kd.bos.orm.query.QFilter("fpy_apply_no", "=", "JY1").toArray(), null).size());
        // The borrow management record copies the bill's number, carrier type and reason. Its
        // borrower entry holds the login pass that the mail quotes.
        Map<String, Object> manage = Store.records("fpy_borrow_manage").iterator().next();
        assertEquals("JY1", manage.get("eafc_borrow_no"));
        assertEquals("2", manage.get("eafc_carrier_type"));
        assertEquals("审计", manage.get("eafc_borrow_reason"));
        assertEquals("2", manage.get("fpy_notice_status"));
        Map<?, ?> borrower = (Map<?, ?>) ((List<?>) manage.get("eafc_borrow_entryentity")).get(0);
        assertEquals("王五", borrower.get("eafc_borrowuser"));
        // The mail goes to the borrower's email and uses the phone as the account.
        String mail = Out.lines().stream().filter(l -> l.startsWith("mail to [w@x.cn]")).findFirst().orElseThrow();
        assertTrue(mail.contains("JY1已申请通过，申请中的实物档案") && mail.contains("登陆账号：138   登录密钥：" + borrower.get("fpy_login_pass")));
        // Audit removes the bill's intents.
        assertTrue(intents().isEmpty());
        // the volume and its file 101 are borrowed
        assertEquals(2, Store.find("eafc_archive_mgmt_status", new kd.bos.orm.query.QFilter("eafc_borrowcount", "=", 1).toArray(), null).size());
    }

    @Test
    void auditOfARenewalExtendsTheOldBorrowOnly() {
        // Bill 1 and its management record 51 start at status 5 with slippage 2. Bill 2 renews JY1
        // through originally_eafc_borrow_no and ends at today+30d.
        Runner runner = archives().seed(APPLY, "[{\"id\": 1, \"billno\": \"JY1\", \"eafc_borrow_no\": \"JY1\", \"billstatus\": \"5\", \"eafc_slippage\": 2, " + HEAD + "},"
                + "{\"id\": 2, \"billno\": \"JY2\", \"originally_eafc_borrow_no\": \"JY1\", \"eafc_borrow_type\": \"2\", " + HEAD + ", " + files("101") + ","
                + "\"eafc_end_time\": \"today+30d\", \"eafc_entry_borrow\": [{\"eafc_borrowphone\": \"138\", \"eafc_borrowemail\": \"w@x.cn\"}]}]")
                .seed("fpy_borrow_manage", "{\"id\": 51, \"eafc_borrow_no\": \"JY1\", \"billstatus\": \"5\", \"eafc_slippage\": 2}")
                .seed("fpy_storage_in", "{\"id\": 61, \"fpy_apply_no\": \"JY1\", \"billstatus\": \"3\"}")
                .seed("fpy_storage_manage", "{\"id\": 71, \"fpy_apply_no\": \"JY1\", \"billstatus\": \"1\"}");
        runner.operate("save", APPLY, Map.of(), 2L);
        runner.operate("audit", APPLY, Map.of(), 2L);
        // The renewal's end of today+30d is moved to the last second of that day, which is
        // today+31d-1s.
        Date end = Runner.date("today+31d-1s");
        for (Map<String, Object> old : List.of(bill(1), Store.record("fpy_borrow_manage", 51L))) {
            // The old bill and its management record both go to status 3 with slippage 0, and both
            // take the new end as their end time and return date.
            assertEquals(List.of("3", 0, end, end), List.of(old.get("billstatus"), old.get("eafc_slippage"), old.get("eafc_end_time"), old.get("eafc_return_date")));
        }
        // Storage-in 61 goes from status "3" back to "1", and it and storage-manage 71 take the
        // new give-back date.
        assertEquals(List.of("1", end), List.of(Store.record("fpy_storage_in", 61L).get("billstatus"), Store.record("fpy_storage_in", 61L).get("fpy_giveback_date")));
        assertEquals(end, Store.record("fpy_storage_manage", 71L).get("fpy_giveback_date"));
        // A renewal only extends the old borrow: it adds no management record, no storage-out
        // record and no mail.
        assertEquals(1, Store.records("fpy_borrow_manage").size());
        assertTrue(Store.records("fpy_storage_out").isEmpty());
        assertTrue(Out.lines().stream().noneMatch(l -> l.startsWith("mail to")));
    }

    @Test
    void unsubmitUnauditAndDeleteReleaseIntents() {
        Runner runner = archives().seed(APPLY, "[{\"id\": 1, \"billno\": \"JY1\", " + HEAD + ", " + files("101") + "},"
                + "{\"id\": 2, \"billno\": \"JY2\", " + HEAD + ", " + files("102") + "}]");
        runner.operate("submit", APPLY, Map.of(), 1L, 2L);
        // Unsubmit returns bill 1 to status 1 and its intent to status 1, while bill 2's intent
        // stays at 2. The order [1, 2] follows Store's iteration order.
        runner.operate("unsubmit", APPLY, Map.of(), 1L);
        assertEquals("1", bill(1).get("billstatus"));
        assertEquals(List.of("1", "2"), intents().stream().map(i -> i.get("eafc_intentstatus")).collect(Collectors.toList()));
        // Bill 2 was only submitted, never audited, yet unaudit still removes its intent.
        runner.operate("unaudit", APPLY, Map.of(), 2L);
        assertEquals(1, intents().size());
        runner.operate("delete", APPLY, Map.of(), 1L);
        assertTrue(intents().isEmpty());
        // After delete, Store.record returns null for the bill.
        assertEquals(null, bill(1));
    }
}
