/*
 * Runs PrintManagementExpireTask and ExpireAutoReturnTask through Runner.runTask on seeded
 * records, with times relative to now or today. Field values are then read from Store, and
 * reminder and mail lines from Out. Each test seeds only the entities that one path of the task
 * touches. For the auto-return task these paths are: returning ended borrows along with their
 * renewals, storage and archive counts; moving status 3 bills to 7 within three days; reminding
 * status 7 bills; and refreshing slippage on status 5 bills.
 */
package kd.eafc.aruse.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import host.Out;
import host.Runner;
import host.Store;

class ExpireTasksTest {
    /**
     * The task is run by its class name. The third runTask argument is a task label.
     */
    private static final String AUTO_RETURN = ExpireAutoReturnTask.class.getName();
    private static final String CREATOR = "\"creator\": {\"$ref\": \"bos_user\", \"id\": 1}";

    /**
     * Throws NullPointerException when the record does not exist, because Store.record then
     * returns null.
     */
    private static Object field(String entity, long id, String key) {
        return Store.record(entity, id).get(key);
    }

    @Test
    void printManagementExpiresAfterThirtyDays() {
        // Only the task created 31 days ago is past 30 days and moves from status 1 to 5. The one
        // at 29 days stays at 1.
        Runner runner = new Runner().seed("eafc_print_management", "[{\"id\": 11, \"createtime\": \"now-31d\", \"taskstatus\": \"1\"},"
                + "{\"id\": 12, \"createtime\": \"now-29d\", \"taskstatus\": \"1\"}]");
        runner.runTask(PrintManagementExpireTask.class.getName(), null, "T1");
        assertEquals("5", field("eafc_print_management", 11, "taskstatus"));
        assertEquals("1", field("eafc_print_management", 12, "taskstatus"));
    }

    @Test
    void expiredBorrowIsReturnedWithStorageRenewalsAndCounts() {
        // File 101 sits in volume 201 and file 103 in volume 202. Bill 1 (status 3) borrows file
        // 101 and ended two days ago. Bill 2 (status 7) borrows volume 202 and ended an hour ago.
        // Bill 3 renews JY1.
        Runner runner = new Runner()
                .seed("eafc_base_bill", "[{\"id\": 101, \"eafc_volume_relationid\": 201}, {\"id\": 103, \"eafc_volume_relationid\": 202}]")
                .seed("eafc_archive_mgmt_status", "[{\"id\": 1, \"eafc_archiveid\": 101, \"eafc_archivetype\": \"1\", \"eafc_borrowcount\": 1, \"eafc_mgmtstatus\": \"2\"},"
                        + "{\"id\": 2, \"eafc_archiveid\": 201, \"eafc_archivetype\": \"2\", \"eafc_borrowcount\": 0, \"eafc_mgmtstatus\": \"2\"},"
                        + "{\"id\": 3, \"eafc_archiveid\": 202, \"eafc_archivetype\": \"2\", \"eafc_borrowcount\": 2, \"eafc_mgmtstatus\": \"2\"},"
                        + "{\"id\": 4, \"eafc_archiveid\": 103, \"eafc_archivetype\": \"1\", \"eafc_borrowcount\": 1, \"eafc_mgmtstatus\": \"2\"}]")
                .seed("eafc_aruse_borrow_apply", "[{\"id\": 1, \"eafc_borrow_no\": \"JY1\", \"billstatus\": \"3\", \"eafc_borrow_type\": \"2\","
                        + "\"eafc_borrow_way\": \"1\", \"eafc_end_time\": \"now-2d\", \"eafc_remake\": \"kept\", " + CREATOR + ","
                        + "\"eafc_entryentity\": [{\"eafc_relation_fid1\": \"101\", \"eafc_archivenum1\": \"A-1\"}]},"
                        + "{\"id\": 2, \"eafc_borrow_no\": \"JY2\", \"billstatus\": \"7\", \"eafc_borrow_type\": \"1\", \"eafc_borrow_way\": \"2\","
                        + "\"eafc_end_time\": \"now-1h\", " + CREATOR + ", \"eafc_eafc_entryentity\": [{\"eafc_relation_fid2\": \"202\"}]},"
                        + "{\"id\": 3, \"originally_eafc_borrow_no\": \"JY1\", \"billstatus\": \"3\", \"eafc_end_time\": \"now+9d\", " + CREATOR + "}]")
                .seed("fpy_borrow_manage", "[{\"id\": 51, \"eafc_borrow_no\": \"JY1\", \"billstatus\": \"3\", \"eafc_end_time\": \"now-2d\"}]")
                .seed("fpy_storage_in", "[{\"id\": 61, \"fpy_apply_no\": \"JY1\", \"billstatus\": \"3\"}]")
                .seed("fpy_storage_manage", "[{\"id\": 71, \"fpy_apply_no\": \"JY1\", \"billstatus\": \"1\"}]");
        runner.runTask(AUTO_RETURN, null, "T2");

        assertEquals("4", field("eafc_aruse_borrow_apply", 1, "billstatus"));
        // Bill 1 ended two days ago, so its slippage is 2. Bill 2 is only an hour past its end and
        // gets 0, which shows that partial days are not counted.
        assertEquals(2, field("eafc_aruse_borrow_apply", 1, "eafc_slippage"));
        assertEquals(0, field("eafc_aruse_borrow_apply", 2, "eafc_slippage"));
        assertTrue(field("eafc_aruse_borrow_apply", 1, "eafc_return_date") instanceof java.util.Date);
        // The renewal also goes to status 4, even though its own end is nine days ahead, because
        // it follows JY1.
        assertEquals("4", field("eafc_aruse_borrow_apply", 3, "billstatus"));
        assertEquals("4", field("fpy_borrow_manage", 51, "billstatus"));
        // Storage-in 61 takes bill 1's end time as its give-back date, and storage-manage 71 goes
        // from "1" to "3".
        assertEquals(field("eafc_aruse_borrow_apply", 1, "eafc_end_time"), field("fpy_storage_in", 61, "fpy_giveback_date"));
        assertEquals("3", field("fpy_storage_manage", 71, "billstatus"));
        // file 101 and its volume 201, volume 202 and its file 103
        assertEquals(0, field("eafc_archive_mgmt_status", 1, "eafc_borrowcount"));
        assertNull(field("eafc_archive_mgmt_status", 2, "eafc_mgmtstatus"));
        assertEquals(1, field("eafc_archive_mgmt_status", 3, "eafc_borrowcount"));
        assertEquals("2", field("eafc_archive_mgmt_status", 3, "eafc_mgmtstatus"));
        assertEquals(0, field("eafc_archive_mgmt_status", 4, "eafc_borrowcount"));
    }

    @Test
    void approvedBillsWithinThreeDaysBecomeDue() {
        // The end times sit one minute either side of the three-day limit, so only bill 1 moves
        // from 3 to 7. Management record 51, ending in one day, also moves.
        Runner runner = new Runner().seed("eafc_aruse_borrow_apply", "[{\"id\": 1, \"billstatus\": \"3\", \"eafc_end_time\": \"now+3d-1m\", " + CREATOR + "},"
                + "{\"id\": 2, \"billstatus\": \"3\", \"eafc_end_time\": \"now+3d+1m\", " + CREATOR + "}]")
                .seed("fpy_borrow_manage", "[{\"id\": 51, \"billstatus\": \"3\", \"eafc_end_time\": \"now+1d\"}]");
        runner.runTask(AUTO_RETURN, null, "T3");
        assertEquals("7", field("eafc_aruse_borrow_apply", 1, "billstatus"));
        assertEquals("3", field("eafc_aruse_borrow_apply", 2, "billstatus"));
        assertEquals("7", field("fpy_borrow_manage", 51, "billstatus"));
    }

    @Test
    void dueBillsRemindTheirCreatorAndMailOnTheEndDay() {
        // Both bills have status 7 and creator user 1, so both produce a message. Only bill 6 ends
        // today, at today+1d-1s, and only it gets a mail, whose content carries pkId 6.
        Runner runner = new Runner().seed("eafc_aruse_borrow_apply", "[{\"id\": 6, \"eafc_borrow_no\": \"JY6\", \"billstatus\": \"7\","
                + "\"eafc_start_time\": \"today-5d\", \"eafc_end_time\": \"today+1d-1s\", \"eafc_borrow_email\": \"a@example.com\", " + CREATOR + "},"
                + "{\"id\": 8, \"eafc_borrow_no\": \"JY8\", \"billstatus\": \"7\", \"eafc_end_time\": \"today+2d+1h\","
                + "\"eafc_borrow_email\": \"b@example.com\", " + CREATOR + "}]");
        runner.runTask(AUTO_RETURN, null, "T4");
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("message to users [1] \"借阅单号JY6即将到期\"")));
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("message to users [1] \"借阅单号JY8即将到期\"")));
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("mail to [a@example.com]")
                && l.contains("index.html?formId=eafc_aruse_borrow_apply&pkId=6")));
        assertTrue(Out.lines().stream().noneMatch(l -> l.startsWith("mail to [b@example.com]")));
    }

    @Test
    void overdueBillsGetTheirSlippageRefreshed() {
        // Bill 7 ended 4 days and 1 hour ago, so its slippage goes from 1 to 4, with the extra
        // hour not rounding up. Record 53 ended 2 days ago and gets 2. The status stays 5.
        Runner runner = new Runner().seed("eafc_aruse_borrow_apply", "[{\"id\": 7, \"billstatus\": \"5\", \"eafc_end_time\": \"now-4d-1h\", \"eafc_slippage\": 1}]")
                .seed("fpy_borrow_manage", "[{\"id\": 53, \"billstatus\": \"5\", \"eafc_end_time\": \"now-2d\"}]");
        runner.runTask(AUTO_RETURN, null, "T5");
        assertEquals(4, field("eafc_aruse_borrow_apply", 7, "eafc_slippage"));
        assertEquals(2, field("fpy_borrow_manage", 53, "eafc_slippage"));
        assertEquals("5", field("eafc_aruse_borrow_apply", 7, "billstatus"));
    }
}
