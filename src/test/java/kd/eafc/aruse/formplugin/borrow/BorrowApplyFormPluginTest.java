/*
 * Exercises the borrow application form against records seeded from examples/apply-form.json. Each
 * test builds its own Runner and opens the form, either new or on a seeded pk. It then drives the
 * form through set values, toolbar items, list picks, row selections and grid links. Finally it
 * checks the model, control visibility, stored records and the shared Out log. Out holds every
 * tip, message and form event as a line of text, so checks either look for an exact line anywhere
 * or compare only the newest one.
 */
package kd.eafc.aruse.formplugin.borrow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Out;
import host.Runner;
import host.Scenarios;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.eafc.common.util.DateUtils;

/** The borrow application form, on the records of examples/apply-form.json. */
class BorrowApplyFormPluginTest {
    private static final String APPLY = "eafc_aruse_borrow_apply";
    /**
     * Custom params that make the form act as if it was reached through a borrow-link login with a
     * user and key; the layout, print, download and view checks on bill 920 depend on them.
     */
    private static final Map<String, Object> LINK = Map.of("isLinkLogin", "true", "loginUser", "13900000002", "loginPass", "Kk1234");

    /**
     * Each call starts a new platform, so tests share no records. The checked IOException is
     * rethrown unchecked so test methods need no throws clause.
     */
    private static Runner seeded() {
        try {
            return Scenarios.withRecordsOf("examples/apply-form.json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FormView open(Runner runner, Object pk, Map<String, Object> params) {
        return runner.open(APPLY, pk, params);
    }

    /**
     * Reads from the topmost view, so once a picker or viewer has opened it no longer looks at the
     * bill.
     */
    private static Object value(Runner runner, String key) {
        return runner.top().getModel().getValue(key);
    }

    private static boolean visible(Runner runner, String key) {
        return runner.top().getControl(key).isVisible();
    }

    /**
     * Exact match against any line logged since seeding, not just the newest one.
     */
    private static boolean shown(String line) {
        return Out.lines().contains(line);
    }

    /**
     * Newest output line; throws IndexOutOfBoundsException if nothing has been logged.
     */
    private static String last() {
        return Out.lines().get(Out.lines().size() - 1);
    }

    private static DynamicObjectCollection rows(Runner runner, String entry) {
        return runner.top().getModel().getEntryEntity(entry);
    }

    /**
     * Whole days between two Dates by integer division of the millisecond gap. A gap of exactly 30
     * days gives 2592000000 / 86400000 = 30, and any gap a little shorter rounds down to 29.
     */
    private static long days(Object from, Object to) {
        return (((Date) to).getTime() - ((Date) from).getTime()) / 86400000L;
    }

    @Test
    void aNewApplicationIsTheCurrentUsersForThirtyDays() {
        Runner runner = seeded();
        open(runner, null, Map.of());
        assertEquals(List.of("张三", "13800000001", "财务部"), List.of(value(runner, "eafc_borrowuser"), value(runner, "eafc_borrowphone"), value(runner, "eafc_borrowdept")));
        // Expects JYD_, then today's eight date digits, then exactly four more digits. The next
        // check expects the same number copied into eafc_borrow_no.
        assertTrue(((String) value(runner, "billno")).matches("JYD_" + DateUtils.getDate("yyyyMMdd") + "\\d{4}"));
        assertEquals(value(runner, "billno"), value(runner, "eafc_borrow_no"));
        assertEquals(30, days(value(runner, "eafc_start_time"), value(runner, "eafc_end_time")));
        // Once an enabled code rule exists for this form, a new bill is expected to leave billno
        // empty.
        runner.seed("bos_coderule", "{\"bizobject\": \"" + APPLY + "\", \"enable\": true}");
        open(runner, null, Map.of());
        assertNull(value(runner, "billno"));
    }

    @Test
    void aRenewalCopiesTheOldBillFromTheDayAfterItsEnd() {
        Runner runner = seeded();
        // Record 900 is given a non-zero slippage so the renewal can be seen to reset it to 0.
        Store.record(APPLY, 900L).put("eafc_slippage", 2);
        // successPkId names the bill being renewed; the borrowNo passed here is expected in
        // originally_eafc_borrow_no after saving.
        open(runner, null, Map.of("successPkId", 900L, "borrowNo", "JY900"));
        assertEquals(0, value(runner, "eafc_slippage"));
        assertEquals(List.of("2", "2", "审计调阅(增加续期30天)"), List.of(value(runner, "eafc_bill_type"), value(runner, "eafc_borrow_way"), value(runner, "eafc_remake")));
        // The new start is today+4d, the day after the old bill's end.
        assertEquals(Runner.date("today+4d"), value(runner, "eafc_start_time"));
        assertEquals("201", rows(runner, "eafc_eafc_entryentity").get(0).get("eafc_relation_fid2"));
        // The volume entry is emptied before saving, yet the saved record is expected to still
        // hold volume 201, so the renewal's volume rows do not depend on what the model holds at
        // save time.
        runner.top().getModel().deleteEntryData("eafc_eafc_entryentity");
        runner.invoke("save");
        Map<String, Object> saved = Store.record(APPLY, runner.top().getModel().getDataEntity().getPkValue());
        assertEquals("JY900", saved.get("originally_eafc_borrow_no"));
        assertEquals("201", ((Map<?, ?>) ((List<?>) saved.get("eafc_eafc_entryentity")).get(0)).get("eafc_relation_fid2"));
        // A pk with no stored bill only raises a tip.
        open(runner, null, Map.of("successPkId", 999L));
        assertTrue(shown(APPLY + " tip: 旧的借阅单不存在"));
    }

    @Test
    void aBillOpenedByItsAddressStopsOutsideItsPeriodStatusOrAccess() {
        Runner runner = seeded();
        // Addresses ending in a pk are followed as if typed into a browser; bills 910, 911 and 912
        // are each expected to trip one of the three open checks below.
        String url = "http://h/index.html?formId=" + APPLY + "&pkId=";
        runner.follow(url + 910);
        runner.follow(url + 911);
        runner.follow(url + 912);
        assertTrue(shown("form " + APPLY + " not opened: 不在借阅申请日期内，无法查看"));
        assertTrue(shown("form " + APPLY + " not opened: 当前借阅单开启了借阅访问控制,请通过借阅单登录界面进入借阅单"));
        assertTrue(shown("form " + APPLY + " not opened: 无效的借阅单，无法查看"));
        // isSrcList alone does not pass the access control, so the access message appears a second
        // time.
        runner.follow(url + "911&isSrcList=true");
        assertEquals(2, Out.lines().stream().filter(l -> l.endsWith("请通过借阅单登录界面进入借阅单")).count());
        // Login details carried in the address let bill 911 open.
        runner.follow(url + "911&loginUser=13900000002&loginPass=Kk1234");
        assertEquals(911L, runner.top().getModel().getDataEntity().getPkValue());
    }

    @Test
    void theLayoutFollowsTheLoginTheStatusAndTheBorrowersRights() {
        Runner runner = seeded();
        open(runner, 920L, LINK);
        assertFalse(visible(runner, "eafc_borrow_way") || visible(runner, "bar_save") || visible(runner, "fpy_login_pass"));
        assertTrue(visible(runner, "eafc_batchdown_file1") && visible(runner, "fileprint") && visible(runner, "eafc_batch_view_file") && visible(runner, "fpy_login_ip"));
        // The remaining-access text joins the ip pattern with the count of visits left.
        assertEquals("访问ip限制:10.0.0.*,访问次数限制剩余:4 次", value(runner, "fpy_borrow_remaining"));
        assertEquals("A区-01架", runner.top().getModel().getValue("eafc_location_file", 0));
        // Without a link login, bill 921 hides the file actions and submit.
        open(runner, 921L, Map.of());
        assertFalse(visible(runner, "eafc_batchdown_file1") || visible(runner, "fileprint") || visible(runner, "eafc_batch_view_file") || visible(runner, "bar_submit"));
        assertEquals("B区-02架", runner.top().getModel().getValue("eafc_location_volume", 0));
        // Bill 912 is expected to show both save and submit.
        open(runner, 912L, Map.of());
        assertTrue(visible(runner, "bar_save") && visible(runner, "bar_submit"));
        // A link login that gives a user but no key still hides download and print.
        open(runner, 921L, Map.of("isLinkLogin", "true", "loginUser", "13900000009"));
        assertFalse(visible(runner, "eafc_batchdown_file1") || visible(runner, "fileprint"));
    }

    @Test
    void filesVolumesAndCategoryItemsArePickedFromTheirFilteredLists() {
        Runner runner = seeded();
        open(runner, null, Map.of());
        // User 2 lacks the query right on archive files, so adding files stops with a tip.
        runner.user(2);
        runner.invoke("addfile");
        assertEquals(APPLY + " tip: 当前操作用户未授权\"档案文件\"查询权限无法查看文件数据，请先授权！", last());
        runner.user(1);
        runner.invoke("addfile");
        // User 1's picker lists every file that user may pick.
        assertEquals("list eafc_base_bill shows [101, 102, 111]", last());
        runner.step(JSON.parseObject("{\"pick\": [101]}"));
        runner.invoke("addfile");
        // A file already in the entry is left out of the next picker, so 101 drops from the list.
        assertEquals("list eafc_base_bill shows [102, 111]", last());
        // The second file picker is closed without a pick before volumes are added.
        runner.top().close();
        runner.invoke("addvolume");
        runner.step(JSON.parseObject("{\"pick\": [201]}"));
        // Row 0 of the file entry is the 101 picked earlier, now carrying its shelf location; the
        // volume row for 201 counts one file.
        assertEquals(List.of("101", "A区-01架"), List.of(rows(runner, "eafc_entryentity").get(0).get("eafc_relation_fid1"), rows(runner, "eafc_entryentity").get(0).get("eafc_location_file")));
        assertEquals(List.of(1, "201"), List.of(rows(runner, "eafc_eafc_entryentity").get(0).get("filecnt"), rows(runner, "eafc_eafc_entryentity").get(0).get("eafc_relation_fid2")));
        // Setting a category while no archive org is chosen makes the category add button stop
        // with a tip.
        runner.set("eafc_borrow_way_type", new Store.Ref("eafc_business_type", 303L), -1);
        runner.step(JSON.parseObject("{\"item\": \"eafc_advcontoolbarap_cb\", \"key\": \"eafc_add_cb\"}"));
        assertEquals(APPLY + " tip: 请选择归档组织", last());
        runner.set("eafc_arcorg", new Store.Ref("bos_org", 10L), -1);
        // The category is chosen again after the org so that the add runs with both set; the list
        // is then filtered down to invoice 501.
        runner.set("eafc_borrow_way_type", new Store.Ref("eafc_business_type", 303L), -1);
        runner.step(JSON.parseObject("{\"item\": \"eafc_advcontoolbarap_cb\", \"key\": \"eafc_add_cb\"}"));
        assertEquals("list eafc_invoice shows [501]", last());
        runner.step(JSON.parseObject("{\"pick\": [501]}"));
        // The pick fills the category row with the invoice's id and code.
        assertEquals(List.of("501", "FP-0501"), List.of(rows(runner, "eafc_entry_cb").get(0).get("eafc_relation_fid_cb"), rows(runner, "eafc_entry_cb").get(0).get("eafc_file_code_cb")));
    }

    @Test
    void aVolumeRowShowsItsFilesAsATree() {
        Runner runner = seeded();
        open(runner, 900L, Map.of());
        // The tree is emptied first so that the rows checked below can only come from the row
        // click.
        runner.top().getModel().deleteEntryData("treeentryentity");
        runner.step(JSON.parseObject("{\"rowClick\": \"eafc_eafc_entryentity\", \"row\": 0}"));
        DynamicObjectCollection tree = rows(runner, "treeentryentity");
        // File 111 is a root (pid 0), and 112 and 501 hang under it, in that order. The third
        // row's business type points at eafc_invoice.
        assertEquals(List.of(111L, 112L, 501L), tree.stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of(0L, 111L, 111L), tree.stream().map(r -> r.get("pid")).toList());
        assertEquals("eafc_invoice", tree.get(2).getString("businesstype.eafc_billid"));
    }

    @Test
    void deletingAVolumeRowShowsTheFilesOfTheRowTakingItsPlace() {
        Runner runner = seeded();
        open(runner, null, Map.of());
        // Borrow way 2 is set before volumes are added.
        runner.set("eafc_borrow_way", "2", -1);
        runner.invoke("addvolume");
        runner.step(JSON.parseObject("{\"pick\": [201, 202]}"));
        // Picking volumes alone builds no tree.
        assertTrue(rows(runner, "treeentryentity").isEmpty());
        runner.step(JSON.parseObject("{\"selectRows\": \"eafc_eafc_entryentity\", \"rows\": [1]}"));
        // Deleting row 1 (volume 202) leaves 201, whose files 111, 112 and 501 then fill the tree.
        runner.invoke("deleteentry1");
        assertEquals(List.of("201"), rows(runner, "eafc_eafc_entryentity").stream().map(r -> r.get("eafc_relation_fid2")).toList());
        assertEquals(List.of(111L, 112L, 501L), rows(runner, "treeentryentity").stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void fieldsReactToEachOther() {
        Runner runner = seeded();
        open(runner, null, Map.of());
        // Choosing user 2 as borrower in row 0 takes the department from that user.
        runner.set("eafc_borrowuser_select", new Store.Ref("bos_user", 2L), 0);
        assertEquals("审计部", value(runner, "eafc_borrowdept"));
        // Reason type 10 shows the free-text reason and makes it mandatory.
        runner.set("eafc_borrow_reason_type", "10", -1);
        assertTrue(visible(runner, "eafc_borrow_reason") && ((kd.bos.form.field.FieldEdit) runner.top().getControl("eafc_borrow_reason")).isMustInput());
        // Turning on the borrow limit shows the ip field.
        runner.set("fpy_isborrowlimit", true, -1);
        assertTrue(visible(runner, "fpy_login_ip"));
        // 256 is beyond the 0–255 range of an IPv4 octet, so the ip is rejected with a tip.
        runner.set("fpy_login_ip", "10.0.0.256", 0);
        assertEquals(APPLY + " tip: 录入的访问设备ip不符合规范", last());
        // The department picker is limited to orgs 20 and 21.
        runner.f7("eafc_borrowdept_select", 0);
        assertEquals("list bos_org shows [20, 21]", last());
        runner.set("eafc_borrow_way", "1", -1);
        runner.invoke("addfile");
        runner.step(JSON.parseObject("{\"pick\": [101]}"));
        // Changing the archive org empties the file rows picked under the previous one.
        runner.set("eafc_arcorg", new Store.Ref("bos_org", 10L), -1);
        assertTrue(rows(runner, "eafc_entryentity").isEmpty());
    }

    @Test
    void aCategoryShowsItsMappedColumnsOrIsCleared() {
        Runner runner = seeded();
        open(runner, null, Map.of());
        runner.set("eafc_borrow_way", "3", -1);
        // Category 302 has a column mapping: its panel and text column show with the mapped
        // header, while the unmapped date column stays hidden.
        runner.set("eafc_borrow_way_type", new Store.Ref("eafc_business_type", 302L), -1);
        assertTrue(visible(runner, "eafc_flexpanelap_cb") && visible(runner, "eafc_cus_text1"));
        assertFalse(visible(runner, "eafc_cus_date1"));
        assertEquals("合同名称", ((EntryGrid) runner.top().getControl("eafc_entry_cb")).getColumnProperty("eafc_cus_text1", "header"));
        // Category 304 has no mapping, so a tip asks for one and the category is cleared.
        runner.set("eafc_borrow_way_type", new Store.Ref("eafc_business_type", 304L), -1);
        assertTrue(shown(APPLY + " tip: 当前分类没配置映射表 ,请配置"));
        assertNull(value(runner, "eafc_borrow_way_type"));
    }

    @Test
    void submitStopsOnOriginalsOutOfStorageOrFilesChangedSinceTheBill() {
        Runner runner = seeded();
        // Bill 940 is saved with status 1, borrow type 2, a creation 20 days ago, file 102 at
        // stock status 2, and volume 201.
        runner.seed(APPLY, "{\"id\": 940, \"billno\": \"JY940\", \"billstatus\": \"1\", \"eafc_borrow_way\": \"1\", \"eafc_borrow_type\": \"2\", \"createtime\": \"today-20d\","
                + "\"eafc_entryentity\": [{\"eafc_relation_fid1\": \"102\", \"eafc_file_code1\": \"HT-0001\", \"eafc_file_sign1\": \"租赁合同\", \"eafc_stock_status1\": \"2\"}],"
                + "\"eafc_eafc_entryentity\": [{\"eafc_relation_fid2\": \"201\"}]}");
        open(runner, 940L, Map.of());
        // One submit is expected to raise both stops. A message names the out-of-storage original
        // by code and sign joined with an underscore, together with its pending inbound number. A
        // tip then says the files changed since the bill. The volume rows are emptied and the
        // stored status stays 1.
        runner.invoke("submit");
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith(APPLY + " message: 存在已出库实物原件") && l.contains("HT-0001_租赁合同") && l.contains("待入库单号:CK-0081")));
        assertTrue(shown(APPLY + " tip: 借阅申请单 JY940 内的文件进行过修改，无法提交，请重新提单"));
        assertTrue(rows(runner, "eafc_eafc_entryentity").isEmpty());
        assertEquals("1", Store.record(APPLY, 940L).get("billstatus"));
        // Borrow type 1 avoids the originals stop. Backdating file 102's change to 30 days ago,
        // before the bill's creation 20 days ago, avoids the changed-file stop. With both gone,
        // the second submit moves the status to 2 in storage and in the model.
        runner.set("eafc_borrow_type", "1", -1);
        Store.record("eafc_base_bill", 102L).put("modifytime", Runner.date("today-30d"));
        runner.invoke("submit");
        assertEquals("2", Store.record(APPLY, 940L).get("billstatus"));
        assertEquals("2", value(runner, "billstatus"));
    }

    @Test
    void chosenFilesGoToThePrintPreviewAndALinkLoginCountsThePrint() {
        Runner runner = seeded();
        open(runner, 920L, LINK);
        // Printing with no file selected stops with a tip.
        runner.invoke("fileprint");
        assertEquals(APPLY + " tip: 请选择打印的文件!", last());
        runner.step(JSON.parseObject("{\"selectRows\": \"eafc_entryentity\", \"rows\": [0]}"));
        runner.invoke("fileprint");
        // The print preview receives the selected file as name|path.
        assertTrue(shown("form bos_printpreview opened {printFiles=[voucher.txt|eafc/files/A-101/voucher.txt]}"));
        // Under a link login, the print adds 1 to printtimes in the first borrower row of
        // management record 930.
        assertEquals(1, ((Map<?, ?>) ((List<?>) Store.record("fpy_borrow_manage", 930L).get("eafc_borrow_entryentity")).get(0)).get("printtimes"));
    }

    @Test
    void aBatchDownloadIsAZipForALinkLoginElseATask() {
        Runner runner = seeded();
        open(runner, 920L, LINK);
        // Download with no file selected.
        runner.step(JSON.parseObject("{\"item\": \"eafc_advcontoolbarap\", \"key\": \"eafc_batchdown_file1\"}"));
        assertTrue(shown(APPLY + " tip: 请选择下载的文件!"));
        runner.step(JSON.parseObject("{\"selectRows\": \"eafc_entryentity\", \"rows\": [0]}"));
        runner.step(JSON.parseObject("{\"item\": \"eafc_advcontoolbarap\", \"key\": \"eafc_batchdown_file1\"}"));
        // A link login gets a direct zip download address under EAFC/BORROW_DOWNLOAD.
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith(APPLY + " download: attachment/download.do?path=EAFC/BORROW_DOWNLOAD/")));
        open(runner, 921L, Map.of());
        runner.step(JSON.parseObject("{\"selectRows\": \"treeentryentity\", \"rows\": [0]}"));
        // Without a link login, the volume download becomes a task record named after bill JY921,
        // with status 2 and a tip.
        runner.invoke("batchdownfileinvolume");
        assertTrue(shown(APPLY + " tip: 下载任务已提交，请前往下载管理查看进度"));
        Map<String, Object> task = Store.records("eafc_download_mag").iterator().next();
        assertTrue(((String) task.get("eafc_name")).startsWith("借阅管理_JY921_卷内批量下载_"));
        assertEquals("2", task.get("eafc_taskstatus"));
        // Moving the request to org 11 removes the batch-query right, so the download stops with a
        // tip.
        RequestContext.get().setOrgId(11L);
        runner.step(JSON.parseObject("{\"item\": \"eafc_advcontoolbarap\", \"key\": \"eafc_batchdown_file1\"}"));
        assertEquals(APPLY + " tip: 没有批量调阅-查询的权限,无法下载", last());
    }

    @Test
    void batchViewAndTheFileCodeLinkOpenTheViewer() {
        Runner runner = seeded();
        // The watermark setting is supplied as a system property and cleared in finally so later
        // tests do not see it.
        System.setProperty("eafc_water_call_record", "{\"fontSize\": 14}");
        try {
            open(runner, 920L, LINK);
            runner.step(JSON.parseObject("{\"item\": \"eafc_advcontoolbarap\", \"key\": \"eafc_batch_view_file\"}"));
            assertEquals(APPLY + " tip: 请选择调阅的文件!", last());
            // Rows 0 and 1 are files of different categories, which batch view refuses.
            runner.step(JSON.parseObject("{\"selectRows\": \"eafc_entryentity\", \"rows\": [0, 1]}"));
            runner.step(JSON.parseObject("{\"item\": \"eafc_advcontoolbarap\", \"key\": \"eafc_batch_view_file\"}"));
            assertEquals(APPLY + " tip: 请选择同一个分类的文件进行调阅!", last());
            // The file-code link opens the voucher viewer on file 102 alone, with watermark user
            // 2, a remark, and the setting's JSON written back without spaces.
            runner.step(JSON.parseObject("{\"gridLink\": \"eafc_entryentity\", \"field\": \"eafc_file_code1\", \"row\": 1}"));
            Map<String, Object> params = runner.top().getFormShowParameter().getCustomParams();
            assertEquals("eafc_voucher_details", runner.top().getFormShowParameter().getFormId());
            assertEquals(List.of(List.of("102"), 2L, "王五0002 年度审计", "{\"fontSize\":14}"), List.of(params.get("voucherId"),
                    params.get("PARAM_WATERMASK_USER"), params.get("PARAM_WATERMASK_REMARK"), params.get("PARAM_WATERMASK_JSON")));
        } finally {
            System.clearProperty("eafc_water_call_record");
        }
    }

    @Test
    void filesInAVolumeAreViewedFromTheirRootRowsOnly() {
        Runner runner = seeded();
        // A link login with a user and no key.
        open(runner, 921L, Map.of("isLinkLogin", "true", "loginUser", "13900000002"));
        runner.invoke("batchview");
        assertEquals(APPLY + " tip: 请先选择调阅的数据。", last());
        // Row 2 is not a root row, so batch view refuses it.
        runner.step(JSON.parseObject("{\"selectRows\": \"treeentryentity\", \"rows\": [2]}"));
        runner.invoke("batchview");
        assertEquals(APPLY + " tip: 批量调阅仅支持根节点调阅，请先选中根节点再进行调阅。", last());
        // The file-code link works on any row and opens the viewer on 501 with sourceType 3.
        runner.step(JSON.parseObject("{\"gridLink\": \"treeentryentity\", \"field\": \"filecode\", \"row\": 2}"));
        assertEquals(List.of(501L), runner.top().getFormShowParameter().getCustomParam("voucherId"));
        assertEquals(3, (Integer) runner.top().getFormShowParameter().getCustomParam("sourceType"));
        // On management record 931, batch view is stopped for lacking the branch-org right.
        runner.open("fpy_borrow_manage", 931L, Map.of());
        runner.step(JSON.parseObject("{\"selectRows\": \"treeentryentity\", \"rows\": [0]}"));
        runner.invoke("batchview");
        assertEquals("fpy_borrow_manage tip: 没有分馆组织的权限，不能执行调阅操作", last());
    }
}
