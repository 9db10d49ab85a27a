/*
 * Turns a batch of pilot records into a download tree of per-organisation file nodes, and
 * separately marks those records as downloaded. packageData groups the records by organisation and
 * adds one child node per organisation under the shared root. For each record's book type and
 * month it looks up bank receipts (HD), bank statements (DZD) and invoices (FP) and adds one file
 * node per document found. During that first pass createNode collects, per organisation, the
 * credit codes and seller tax numbers it sees into relCreditMap. A second pass then uses those
 * codes to pull other organisations' matching documents under nodes keyed by credit code, so it
 * must run after the first.
 */
package kd.eafc.aruse.formplugin.judicial;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.utils.PilotUtil;
import kd.eafc.common.constant.aruse.EafcVoucherPilotConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance accumulates into root and relCreditMap, so calling packageData twice on one
 * instance adds to the same tree and code sets.
 */
public class CalculatePoiltHandler {
    private DynamicObject userOptDyObj;
    /**
     * Used as the parent id of every organisation node, both the ones keyed by organisation id and
     * the ones keyed by credit code.
     */
    private static final String ROOTID = "1";
    private DynamicObject[] pilotDyObjs;
    private TreeNode root;
    /**
     * Loaded once in the constructor; when the list is empty, queryFp adds no invoice-type
     * condition at all.
     */
    private List<Long> fpTypeIds;
    private String dbKey;
    private String baseBillTable;
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    private PilotUtil pilotUtil = new PilotUtil();
    // 组织id 与其交易对方的信用代码集合
    private Map<Long, Set<String>> relCreditMap = new HashMap<>();

    /**
     * The route key and table alias come from EafcBaseBillConstant.DT, and queryFp's raw SQL
     * depends on them.
     */
    public CalculatePoiltHandler(TreeNode root, DynamicObject[] pilotDyObjs, DynamicObject userOptDyObj) {
        DynamicObjectType dt = EafcBaseBillConstant.DT;
        String dbKey = dt.getDBRouteKey();
        baseBillTable = dt.getAlias();

        fpTypeIds = pilotUtil.getAllInvId();

        dt.getProperty("eafc_entryfile");

        this.pilotDyObjs = pilotDyObjs;
        this.root = root;
        this.dbKey = dbKey;
        this.userOptDyObj = userOptDyObj;
    }

    /**
     * For every record this sets the status, raises the download count by one (for example 3
     * becomes 4), and stamps the operator and times. It then writes the whole array back in a
     * single SaveServiceHelper.update call.
     */
    public void updatePilot() {
        for (int i = 0; i < pilotDyObjs.length; i++) {
            DynamicObject pilotDyObj = pilotDyObjs[i];
            int downloadCount = pilotDyObj.getInt("eafc_download_count");
            pilotDyObj.set("eafc_status", EafcVoucherPilotConstant.Status.VAR_1.getValue());
            pilotDyObj.set("eafc_download_count", downloadCount + 1);
            pilotDyObj.set("eafc_opt_date", new Date());
            pilotDyObj.set("eafc_opt_user", userOptDyObj);
            pilotDyObj.set("eafc_download_lasttime", new Date());
        }
        SaveServiceHelper.update(pilotDyObjs);
    }

    /**
     * 组织数据根节点
     * 第一层为组织节点
     * 第二层为单据文件节点
     * 第三层为文件信息
     *
     * @return 根节点
     */
    public TreeNode packageData() {

        // Records that share an org.id end up in one list, so they share one organisation node
        // even when their periods or book types differ.
        Map<Long, List<DynamicObject>> groupByOrg = Arrays.stream(pilotDyObjs).collect(Collectors.groupingBy(dyObj -> dyObj.getLong("org.id")));

        Set<Long> orgSet = groupByOrg.keySet();

        // Reads the tax number of each organisation, which is used only in the organisation node's
        // label.
        DynamicObjectCollection queryOrg = QueryServiceHelper
                .query("eafc_general_archive_base", "id,eafc_enterprise_tax,eafc_booktype.id,eafc_org.id",
                        new QFilter("eafc_org.id", "in", orgSet).toArray());

        // When an organisation has several archive rows, the merge function keeps the first tax
        // number met. An organisation with no row gets null from orgMap, and the text null appears
        // in its label.
        Map<Long, String> orgMap = queryOrg.stream().collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getLong("eafc_org.id"), dynamicObject -> dynamicObject.getString("eafc_enterprise_tax"),
                        (first, second) -> first));
        for (Map.Entry<Long, List<DynamicObject>> map : groupByOrg.entrySet()) {
            Long orgId = map.getKey();

            List<DynamicObject> orgObjs = map.getValue();
            // The node id is the organisation id followed by "org", for example 1001 gives
            // "1001org". The label adds the tax number and the current millisecond count.
            TreeNode orgTree = new TreeNode(ROOTID, orgId + "org", "receiver_" + orgMap.get(orgId) + "_" + System.currentTimeMillis());
            root.addChild(orgTree);

            // 统计银行回单 银行对账单 发票
            orgObjs.stream().forEach(pilotDyObj -> {
                // Every record of the organisation appends its own documents to the same orgTree,
                // so two months of one organisation land under one node.
                calPilotNumbers(orgTree, pilotDyObj.getLong("eafc_book_type.id"), pilotDyObj.getLong("org.id"), pilotDyObj.getDate("eafc_period"));
            });
        }
        // 统计与当前组织有交易往来的其他组织单据
        calPilotWithCai(groupByOrg);
        return root;
    }

    /**
     * Keys of relCreditMap come only from calPilotNumbers, which runs for organisations in
     * groupByOrg, so the get below finds a list. Each query runs with a null orgTree and isRel
     * true, so any nodes go under credit-code nodes instead.
     */
    private void calPilotWithCai(Map<Long, List<DynamicObject>> groupByOrg) {
        for (Map.Entry<Long, Set<String>> map : relCreditMap.entrySet()) {
            Long orgId = map.getKey();
            List<DynamicObject> orgObjs = groupByOrg.get(orgId);
            Set<String> creditSet = map.getValue();
            orgObjs.stream().forEach(pilotDyObj -> {
                long bookTypeId = pilotDyObj.getLong("eafc_book_type.id");
                Date period = pilotDyObj.getDate("eafc_period");
                // 算出当月的日期
                Date[] periods = EafcUtil.getStartAndEndDateByMonth(period);
                // When an organisation recorded no counterparties, all three lookups are skipped
                // rather than run with an empty IN list.
                if (creditSet.size() > 0) {
                    queryHd(null, orgId, bookTypeId, periods, creditSet, true);
                    queryDzd(null, orgId, bookTypeId, periods, creditSet, true);
                    queryFp(null, orgId, bookTypeId, periods, creditSet, true);
                }
            });
        }
    }

    /**
     * The computeIfAbsent must run before the queries, because createNode calls
     * relCreditMap.get(orgId).add and needs the set to exist.
     */
    private void calPilotNumbers(TreeNode orgTree, Long bookTypeId, Long orgId, Date period) {
        // 算出当月的日期
        Date[] periods = EafcUtil.getStartAndEndDateByMonth(period);
        // 部门当月所有单据
        relCreditMap.computeIfAbsent(orgId, item -> new HashSet<>());
        queryHd(orgTree, orgId, bookTypeId, periods, null, false);
        queryDzd(orgTree, orgId, bookTypeId, periods, null, false);
        queryFp(orgTree, orgId, bookTypeId, periods, null, false);
    }

    /**
     * Builds one UNION ALL of two joins. The first reaches invoices through voucher-bill and
     * bill-invoice, the second through voucher-invoice. The same filter text is appended to both
     * halves.
     */
    private void queryFp(TreeNode orgTree, Long orgId, Long bookTypeId, Date[] periods, Set<String> relOrgs, boolean isRel) {

        StringBuilder bsvFilter = new StringBuilder();
        // The book type id is written into the SQL text, while the period bounds are bound as
        // parameters, two per half.
        bsvFilter.append(" where bsb.fk_eafc_book_type = ").append(bookTypeId).append(" and bsb.fk_eafc_period between ? and ?");

        bsvFilter.append(" and inv.fid is not null ");

        if (fpTypeIds.size() > 0) {
            String invoiceTypeStr = EafcUtil.convertSetToStringNoDex(fpTypeIds);
            bsvFilter.append(" and inv.finvoice_type in (").append(invoiceTypeStr).append(")");
        }


        // In the related pass it matches invoices whose seller tax number is in the collected set
        // on other organisations' bills. Otherwise it matches only this organisation's bills.
        if (isRel) {
            bsvFilter.append(" and (inv.fsaler_tax_no in (").append(EafcUtil.convertCollectionToString(relOrgs)).append(") )");
            bsvFilter.append("  and bsb.forgid <> ").append(orgId);
        } else {
            bsvFilter.append("  and bsb.forgid = ").append(orgId);
        }

        StringBuilder bsvSql = new StringBuilder();
        StringBuilder querySql = new StringBuilder();

        // createNode reads the columns by names such as bsb_fid, inv_fsaler_tax_no and
        // inv_finvoice_type, so this select list and those names must stay in step.
        bsvSql.append("select ")
                .append(EafcUtil.convertSqlField("bsb.fid", "inv.fsaler_tax_no",
                        "bsb.forgid", "bsb.fk_eafc_book_type", "bsb.fk_eafc_business",
                        "bsb.fk_eafc_period", "inv.fid", "inv.fk_eafc_file_cod", "inv.fk_eafc_open_xbrl", "inv.fk_eafc_receive_xbrl",
                        "inv.finvoice_code", "inv.finvoice_no", "inv.finvoice_type"))
                .append("  from ").append(baseBillTable).append(" bsb").append("\n");

        querySql.append(bsvSql).append("left join ").append(" tk_eafc_voucher_bill ")
                .append(" vb on bsb.fid = vb.fk_eafc_bill_id")
                .append("\n");

        querySql.append(" left join ").append(" tk_eafc_bill_invoice ")
                .append(" bi on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id")
                .append("\n");

        querySql.append(" left join ").append(" t_eafc_invoice ")
                .append(" inv on bi.fk_eafc_invoice_id = inv.fid")
                .append(bsvFilter).append("\n");

        querySql.append(" union all ");


        querySql.append(bsvSql).append("left join ").append(" tk_eafc_voucher_invoice ")
                .append(" vi on bsb.fid = vi.fk_eafc_voucher_id")
                .append("\n");

        querySql.append(" left join ").append(" t_eafc_invoice ").append(" inv on vi.fk_eafc_invoice_id = inv.fid")
                .append(bsvFilter).append("\n");
        // The four parameters fill the two "between ? and ?" pairs in order: start and end for the
        // first half, then again for the second.
        DB.query(new DBRoute(dbKey), querySql.toString(), new Object[]{periods[0], periods[1], periods[0], periods[1]}, rs -> {
            DateUtils.formatDate(new Date(), "yyyyMMdd");
            // UNION ALL keeps duplicates, so an invoice reached through both joins yields two rows
            // and two nodes.
            while (rs.next()) {
                createNode(orgTree, orgId, "FP", rs, isRel);
            }
            return true;
        });
    }

    /**
     * Loads bank receipts in the month whose status equals "5" and whose business number is HD. In
     * the related pass it takes other organisations' receipts whose credit code is in the
     * collected set. It builds a node per receipt, then runs the "save" operation on all of them.
     */
    private void queryHd(TreeNode orgTree, Long orgId, Long bookTypeId, Date[] periods, Set<String> relOrgs, boolean isRel) {
        QFilter qFilter = new QFilter("eafc_book_type.id", "=", bookTypeId).and("eafc_period", ">=", periods[0]).and("eafc_period", "<=", periods[1])
                .and("eafc_data_stauts", "=", "5").and("eafc_business.number", "in", new String[]{"HD"});
        if (isRel) {
            qFilter.and("org.id", "!=", orgId).and("eafc_creditcode", "in", relOrgs);
        } else {
            qFilter.and("org.id", "=", orgId);
        }
        DynamicObject[] hdDzds = BusinessDataServiceHelper.load(
                "eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt"), qFilter.toArray());

        for (int i = 0; i < hdDzds.length; i++) {
            DynamicObject hdDzd = hdDzds[i];
            long receiptId = hdDzd.getLong("id");
            Date period = hdDzd.getDate("eafc_period");
            DynamicObjectCollection entryFileCollection = hdDzd.getDynamicObjectCollection("eafc_entryfile");
            createNode(orgTree, orgId, "HD", hdDzd, isRel);
        }
        // The save operation runs only when at least one receipt was loaded, so an empty result
        // makes no service call.
        if (hdDzds.length > 0) {
            OperationResult optResult = OperationServiceHelper.executeOperate("save", "eafc_bank_receipt", hdDzds, OperateOption.create());
            optResult.getSuccessPkIds();
        }
    }

    /**
     * Unlike queryHd, this filter always limits results to orgId and ignores relOrgs. In the
     * related pass the same organisation's statements are loaded and saved again, and createNode
     * adds no node for them.
     */
    private void queryDzd(TreeNode orgTree, Long orgId, Long bookTypeId, Date[] periods, Set<String> relOrgs, boolean isRel) {
        QFilter qFilter = new QFilter("org.id", "=", orgId)
                .and("eafc_book_type.id", "=", bookTypeId)
                .and("eafc_period", ">=", periods[0])
                .and("eafc_period", "<=", periods[1])
                .and("eafc_data_stauts", "=", "5")
                .and("eafc_business.number", "in", new String[]{"DZD"});

        DynamicObject[] hdDzds = BusinessDataServiceHelper.load("eafc_bank_statement", EafcUtil.getAllFieldSql("eafc_bank_statement"), qFilter.toArray());
        for (int i = 0; i < hdDzds.length; i++) {
            DynamicObject hdDzd = hdDzds[i];
            long id = hdDzd.getLong("id");
            long orgId1 = hdDzd.getLong("org.id");
            long bookTypeId1 = hdDzd.getLong("eafc_book_type.id");
            long businessId = hdDzd.getLong("eafc_business.id");
            Date period = hdDzd.getDate("eafc_period");
            String businessNumber = hdDzd.getString("eafc_business.number");
            createNode(orgTree, orgId, "DZD", hdDzd, isRel);
        }
        if (hdDzds.length > 0) {
            OperationResult optResult = OperationServiceHelper.executeOperate("save", "eafc_bank_statement", hdDzds, OperateOption.create());
            optResult.getSuccessPkIds();
        }
    }

    /**
     * Pulls a file name, file location, bill id and billType out of a receipt, statement or result
     * row. In the first pass it hangs a node under orgTree. In the related pass HD and FP hand
     * over to createDyOrgAndFileNode. Returning early means no node is built.
     */
    private void createNode(TreeNode orgTree, Long orgId, String type, Object obj, boolean isRel) {
        String billType = "";
        String fileurl = "";
        // 文件名信息
        String filename = "";
        Long date = System.currentTimeMillis();
        Long billId = 0L;
        String nodeId = UUID.randomUUID().toString();
        switch (type) {
            case "HD":
                // 银行回单
                billType = "bker";
                DynamicObject dyObj = (DynamicObject) obj;
                DynamicObjectCollection entryFiles = dyObj.getDynamicObjectCollection("eafc_entryfile");
                String creditcode = dyObj.getString("eafc_creditcode");
                // Only the first entry file whose filetype equals "2" is used; a receipt without
                // one gets no node.
                Optional<DynamicObject> fileOpt = entryFiles.stream().filter(entry -> "2".equals(entry.getString("eafc_filetype"))).findFirst();
                // The counterparty code is recorded before the file check, so it is collected even
                // when the receipt has no usable file.
                if (!isRel && StringUtils.isNotBlank(creditcode)) {
                    // 记录本组织交易对方的信用代码
                    relCreditMap.get(orgId).add(creditcode);
                }
                if (fileOpt.isPresent()) {
                    DynamicObject dynamicObject = fileOpt.get();
                    billId = dynamicObject.getLong("id");
                    filename = dynamicObject.getString("eafc_filename");
                    fileurl = dynamicObject.getString("eafc_fileurl");
                    // When isRel is false this call returns at once, so it only adds nodes during
                    // the related pass.
                    createDyOrgAndFileNode(isRel, creditcode, fileurl, billType, filename, billId);
                } else {
                    return;
                }
                break;
            case "DZD":
                // 银行对账单
                DynamicObject dyObj2 = (DynamicObject) obj;
                DynamicObjectCollection entryFiles2 = dyObj2.getDynamicObjectCollection("eafc_entryfile");
                Optional<DynamicObject> fileOpt2 = entryFiles2.stream().filter(entry -> "2".equals(entry.getString("eafc_filetype"))).findFirst();
                if (fileOpt2.isPresent()) {
                    DynamicObject dynamicObject = fileOpt2.get();
                    billId = dynamicObject.getLong("id");
                    filename = dynamicObject.getString("eafc_filename");
                    fileurl = dynamicObject.getString("eafc_fileurl");
                    // billType is set only once a file is found; otherwise the method has already
                    // returned.
                    billType = "bkrs";
                } else {
                    return;
                }
                break;
            case "FP":
                try {
                    ResultSet rs = (ResultSet) obj;
                    // Here billId is the base bill's fid, not the invoice id, so the node label
                    // carries the bill id.
                    billId = rs.getLong("bsb_fid");
                    String invFkEafcFileCod = rs.getString("inv_fk_eafc_file_cod");
                    String invFkEafcOpenXbrl = rs.getString("inv_fk_eafc_open_xbrl");
                    String invFkEafcReceiveXbrl = rs.getString("inv_fk_eafc_receive_xbrl");
                    String invFsalerTaxNo = rs.getString("inv_fsaler_tax_no");
                    filename = invFkEafcFileCod;
                    // The open XBRL location wins, and the receive XBRL location is used only when
                    // it is blank.
                    fileurl = StringUtils.isNotBlank(invFkEafcOpenXbrl) ? invFkEafcOpenXbrl : invFkEafcReceiveXbrl;
                    Long invFinvoiceType = rs.getLong("inv_finvoice_type");
                    billType = pilotUtil.getPilotInvById(invFinvoiceType);
                    if (!isRel && StringUtils.isNotBlank(invFsalerTaxNo)) {
                        relCreditMap.get(orgId).add(invFsalerTaxNo);
                    }
                    // No node is built without both a location and a name, but the seller tax
                    // number has already been recorded above.
                    if (StringUtils.isBlank(fileurl) || StringUtils.isBlank(filename)) return;

                    createDyOrgAndFileNode(isRel, invFsalerTaxNo, fileurl, billType, filename, billId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;

        }

        // For example, billType bkrs, a millisecond count of 123 and bill id 42 give the label
        // "bkrs_receiver_123_42". The node id is a random UUID, so repeated documents never clash
        // by id.
        if (!isRel) {
            TreeNodeDataDto nodeDataDto = new TreeNodeDataDto();
            TreeNode bankNode = new TreeNode(orgTree.getId(), nodeId, billType + "_receiver_" + date + "_" + billId);
            bankNode.setData(nodeDataDto);
            NodeFileInfo nodeFileInfo = new NodeFileInfo(fileService, fileurl, filename);
            nodeDataDto.setFileInfoList(Collections.singletonList(nodeFileInfo));
            orgTree.addChild(bankNode);
        }
    }

    /**
     * Finds or creates an organisation node under root whose id is the credit code followed by
     * "org", by scanning the root's direct children. All documents of one counterparty therefore
     * share a node, and the node carries the same single file entry as an own-organisation node.
     */
    public void createDyOrgAndFileNode(boolean isRel, String creditcode, String fileurl, String billType, String filename, Long billId) {
        if (!isRel) return;
        Long date = System.currentTimeMillis();
        String nodeId = UUID.randomUUID().toString();
        String orgNodeId = creditcode + "org";
        TreeNode orgTree = null;
        Optional<TreeNode> orgNodeOpt = root.getChildren().stream()
                .filter(node -> orgNodeId.equals(node.getId())).findFirst();
        if (orgNodeOpt.isPresent()) {
            orgTree = orgNodeOpt.get();
        } else {
            orgTree = new TreeNode(ROOTID, orgNodeId, "receiver_" + creditcode + "_" + System.currentTimeMillis());
            root.addChild(orgTree);
        }
        TreeNodeDataDto nodeDataDto = new TreeNodeDataDto();
        TreeNode bankNode = new TreeNode(orgTree.getId(), nodeId, billType + "_receiver_" + date + "_" + billId);

        bankNode.setData(nodeDataDto);
        NodeFileInfo nodeFileInfo = new NodeFileInfo(fileService, fileurl, filename);
        nodeDataDto.setFileInfoList(Collections.singletonList(nodeFileInfo));
        orgTree.addChild(bankNode);
    }

}
