package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * Form plugin of the borrow application. Each add*Item method loads one kind of archive record by
 * primary key, copies each record into its own entry grid (one row per record), and then writes
 * the loaded ids into the header field eafc_relation_fid_lists.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {


    /**
     * Adds one tax entry row per tax declaration record found for the given keys.
     */
    private void addTaxItem(Object[] pkArray) {
        // Keys given as strings are parsed to Long before loading, and keys of any other type pass
        // through unchanged. A non-numeric string throws NumberFormatException, and then no rows
        // are added.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        // 查询实收税票
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_tax_declaration_src"));
        // When no record matches the keys, no rows are created and the header id list is left as
        // it was.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // Creates all rows in one call. index[i] is the row made for the i-th loaded record, so i
        // must advance exactly once per pass of the loop.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_sw", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_sw", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_sw", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_sw", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_period_new_sw", value.get("eafc_period_new"), index[i]); // 会计期间
            getModel().setValue("eafc_archivenum_sw", value.get("eafc_archivenum"), index[i]); // 电子档号
            getModel().setValue("eafc_type_sw", value.get("eafc_type"), index[i]); // 单据类型
            getModel().setValue("eafc_eafc_tax_limit_sw", value.get("eafc_eafc_tax_limit"), index[i]); // 属期起
            getModel().setValue("eafc_tax_period_sw", value.get("eafc_tax_period"), index[i]); // 属期止
            getModel().setValue("eafc_tax_type_sw", value.get("eafc_tax_type"), index[i]); // 税种标志
            getModel().setValue("eafc_paid_amount_sw", value.get("eafc_paid_amount"), index[i]); // 实缴金额
            getModel().setValue("eafc_payable_amount_sw", value.get("eafc_payable_amount"), index[i]); // 应缴金额
            getModel().setValue("eafc_owed_amount_sw", value.get("eafc_owed_amount"), index[i]); // 少缴金额
            // This target key has no _sw suffix, unlike the other tax entry fields. It must match
            // the form's field key exactly as written.
            getModel().setValue("eafc_total_payable_amount", value.get("eafc_total_payable_amount"), index[i]); // 合计应缴金额
            getModel().setValue("eafc_declarer_sw", value.get("eafc_declarer"), index[i]); // 申报人
            getModel().setValue("eafc_declare_status_sw", value.get("eafc_declare_status"), index[i]); // 申报状态
            getModel().setValue("eafc_pay_status_sw", value.get("eafc_pay_status"), index[i]); // 缴款状态
            getModel().setValue("eafc_pay_date_sw", value.getDate("eafc_pay_date"), index[i]); // 缴款日期
            getModel().setValue("eafc_defer_pay_apply_sw", value.get("eafc_defer_pay_apply"), index[i]); // 延期缴纳申请
            getModel().setValue("eafc_tax_code_sw", value.get("eafc_tax_code"), index[i]);
            getModel().setValue("eafc_tax_name_sw", value.get("eafc_tax_name"), index[i]);
            getModel().setValue("eafc_voucherorgnumber_sw", value.get("eafc_voucherorgnumber"), index[i]); // 纳税申报人编码
            getModel().setValue("eafc_voucherorgname_sw", value.get("eafc_voucherorgname"), index[i]); // 纳税申报人名称
            getModel().setValue("eafc_business_date_sw", value.getDate("eafc_business_date"), index[i]); // 录凭证日期
            getModel().setValue("eafc_register_sw", value.get("eafc_register"), index[i]); // 登记人
            getModel().setValue("eafc_register_time_sw", value.getDate("eafc_register_time"), index[i]); // 登记时间
            // Keeps the source record id on the row. The same id is used for the base bill lookup
            // below and for the header id list.
            getModel().setValue("eafc_relation_fid_sw", value.get("id"), index[i]); // 关联上层ID

            // This is one extra load per record, keyed by the same id as the source record. If no
            // base bill or no shelf location is found, the location cell keeps whatever the new
            // row was created with.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_tax", location.get("name"), index[i]);
                }
            }
            // The header borrow type becomes "2" as soon as any loaded record has a status other
            // than the string "1", and null counts as other. Nothing in these methods sets it
            // back.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;

        }
        // Removes the trailing comma the loop leaves behind. For example, ids 101 and 102 build
        // "101,102," and end as "101,102". The early return above ensures at least one comma
        // exists, so lastIndexOf never returns -1 here.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Replaces the header list with this call's ids only. Ids from rows added by earlier calls
        // are not carried over into it.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds one statement entry row per bank statement record found for the given keys. The steps
     * are the same as in addTaxItem.
     */
    private void addStatementItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        // 查询对账单
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_statement"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // index[i] is the row for the i-th loaded record.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_dzd", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_dzd", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_dzd", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_dzd", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_period_new_dzd", value.get("eafc_period_new"), index[i]); // 会计期间
            getModel().setValue("eafc_biz_date_dzd", value.getDate("eafc_biz_date"), index[i]); // 业务日期
            getModel().setValue("eafc_archivenum_dzd", value.get("eafc_archivenum"), index[i]); // 电子档号
            getModel().setValue("eafc_bank_account_dzd", value.get("eafc_bank_account"), index[i]); // 银行账号
            getModel().setValue("eafc_account_name_dzd", value.get("eafc_account_name"), index[i]); // 账户名称
            getModel().setValue("eafc_debit_amount_dzd", value.get("eafc_debit_amount"), index[i]); // 借方金额
            getModel().setValue("eafc_credit_amount_dzd", value.get("eafc_credit_amount"), index[i]); // 贷方金额
            getModel().setValue("eafc_credit_num_dzd", value.get("eafc_credit_num"), index[i]); // 贷方笔数
            getModel().setValue("eafc_currency_dzd", value.get("eafc_currency"), index[i]); // 币种
            getModel().setValue("eafc_register_dzd", value.get("eafc_register"), index[i]); // 登记人
            getModel().setValue("eafc_register_time_dzd", value.getDate("eafc_register_time"), index[i]); // 登记时间
            getModel().setValue("eafc_relation_fid_dzd", value.get("id"), index[i]); // 关联上层ID

            // A missing base bill or shelf location leaves eafc_location_stateme unset on this
            // row.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_stateme", location.get("name"), index[i]);
                }
            }
            // Any record whose status is not the string "1" switches the header borrow type to
            // "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;

        }
        // Drops the trailing comma; at least one id was appended.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Overwrites the header id list with this batch's ids only.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds one monthly report entry row per record found for the given keys.
     */
    private void addMonthItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        // 查询月报
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_month"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_yb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_yb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_yb", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_year_yb", value.get("eafc_year"), index[i]); // 年度
            getModel().setValue("eafc_period_new_yb", value.get("eafc_period_new"), index[i]); // 会计期间
            getModel().setValue("eafc_archivenum_yb", value.get("eafc_archivenum"), index[i]); // 电子档号
            getModel().setValue("eafc_type_yb", value.get("eafc_type"), index[i]); // 单据类型
            getModel().setValue("eafc_voucherorgnumber_yb", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_yb", value.get("eafc_voucherorgname"), index[i]);
            getModel().setValue("eafc_currency_yb", value.get("eafc_currency"), index[i]); // 币种
            getModel().setValue("eafc_register_yb", value.get("eafc_register"), index[i]); // 登记人
            getModel().setValue("eafc_register_time_yb", value.getDate("eafc_register_time"), index[i]); // 登记时间
            getModel().setValue("eafc_relation_fid_yb", value.get("id"), index[i]); // 关联上层ID

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_month", location.get("name"), index[i]);
                }
            }
            // Any record whose status is not the string "1" switches the header borrow type to
            // "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;

        }
        // Drops the trailing comma; at least one id was appended.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Overwrites the header id list with this batch's ids only.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }
    /**
     * Adds one quarterly report entry row per record found for the given keys.
     */
    private void addQuarterItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        // 查询季报
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_quarter"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_jb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_jb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_jb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_jb", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_year_jb", value.get("eafc_year"), index[i]); // 年度
            getModel().setValue("eafc_quarter_jb", value.get("eafc_quarter"), index[i]); // 季度标志
            getModel().setValue("eafc_period_new_jb", value.get("eafc_period_new"), index[i]); // 会计期间
            getModel().setValue("eafc_archivenum_jb", value.get("eafc_archivenum"), index[i]); // 电子档号
            getModel().setValue("eafc_type_jb", value.get("eafc_type"), index[i]); // 单据类型
            getModel().setValue("eafc_voucherorgnumber_jb", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_jb", value.get("eafc_voucherorgname"), index[i]);
            getModel().setValue("eafc_currency_jb", value.get("eafc_currency"), index[i]); // 币种
            getModel().setValue("eafc_register_jb", value.get("eafc_register"), index[i]); // 登记人
            getModel().setValue("eafc_register_time_jb", value.getDate("eafc_register_time"), index[i]); // 登记时间
            getModel().setValue("eafc_relation_fid_jb", value.get("id"), index[i]); // 关联上层ID

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_quarter", location.get("name"), index[i]);
                }
            }
            // Any record whose status is not the string "1" switches the header borrow type to
            // "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;

        }
        // Drops the trailing comma; at least one id was appended.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Overwrites the header id list with this batch's ids only.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }
    /**
     * Adds one half-year report entry row per record found for the given keys.
     */
    private void addHalfYearItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        // 查询半年报
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_half_year"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_bnb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_bnb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_bnb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_bnb", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_year_bnb", value.get("eafc_year"), index[i]); // 年度
            getModel().setValue("eafc_half_year_bnb", value.get("eafc_half_year"), index[i]); // 半年度
            getModel().setValue("eafc_period_new_bnb", value.get("eafc_period_new"), index[i]); // 会计期间
            getModel().setValue("eafc_archivenum_bnb", value.get("eafc_archivenum"), index[i]); // 电子档号
            getModel().setValue("eafc_type_bnb", value.get("eafc_type"), index[i]); // 单据类型
            getModel().setValue("eafc_voucherorgnumber_bnb", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_bnb", value.get("eafc_voucherorgname"), index[i]);
            getModel().setValue("eafc_currency_bnb", value.get("eafc_currency"), index[i]); // 币种
            getModel().setValue("eafc_register_bnb", value.get("eafc_register"), index[i]); // 登记人
            getModel().setValue("eafc_register_time_bnb", value.getDate("eafc_register_time"), index[i]); // 登记时间
            getModel().setValue("eafc_relation_fid_bnb", value.get("id"), index[i]); // 关联上层ID

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_halfyear", location.get("name"), index[i]);
                }
            }
            // Any record whose status is not the string "1" switches the header borrow type to
            // "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;

        }
        // Drops the trailing comma; at least one id was appended.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Overwrites the header id list with this batch's ids only.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }


    /**
     * Adds one annual report entry row per record found for the given keys.
     */
    private void addYearItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        // 查询年报
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_year"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_nb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_nb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_nb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_nb", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_year_nb", value.get("eafc_year"), index[i]); // 年度
            getModel().setValue("eafc_period_new_nb", value.get("eafc_period_new"), index[i]); // 会计期间
            getModel().setValue("eafc_archivenum_nb", value.get("eafc_archivenum"), index[i]); // 电子档号
            getModel().setValue("eafc_type_nb", value.get("eafc_type"), index[i]); // 单据类型
            getModel().setValue("eafc_voucherorgnumber_nb", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_nb", value.get("eafc_voucherorgname"), index[i]);
            getModel().setValue("eafc_currency_nb", value.get("eafc_currency"), index[i]); // 币种
            getModel().setValue("eafc_register_nb", value.get("eafc_register"), index[i]); // 登记人
            getModel().setValue("eafc_register_time_nb", value.getDate("eafc_register_time"), index[i]); // 登记时间
            getModel().setValue("eafc_relation_fid_nb", value.get("id"), index[i]); // 关联上层ID
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_year", location.get("name"), index[i]);
                }
            }
            // Any record whose status is not the string "1" switches the header borrow type to
            // "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;

        }
        // Drops the trailing comma; at least one id was appended.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Overwrites the header id list with this batch's ids only.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds one fixed asset card entry row per record found for the given keys.
     */
    private void addAssetCardItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        // 查询固定资产卡片
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_assetscard"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_gdzc", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_gdzc", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_gdzc", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_gdzc", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_period_new_gdzc", value.get("eafc_period_new"), index[i]); // 会计期间
            getModel().setValue("eafc_archivenum_gdzc", value.get("eafc_archivenum"), index[i]); // 电子档号
            getModel().setValue("eafc_assetscard_code_gdzc", value.get("eafc_assetscard_code"), index[i]); // 资产编码
            getModel().setValue("eafc_assetscard_name_gdzc", value.get("eafc_assetscard_name"), index[i]); // 资产名称
            // This target key has no _gdzc suffix, and the next one does not either. They must
            // match the form's field keys exactly as written.
            getModel().setValue("eafc_assetscard_category", value.get("eafc_assetscard_category"), index[i]); // 资产类别
            getModel().setValue("eafc_user_department_gdzc", value.get("eafc_user_department"), index[i]); // 使用部门
            getModel().setValue("eafc_user_time_start_gdzc", value.getDate("eafc_user_time_start"), index[i]); // 开始使用日期
            getModel().setValue("eafc_depreciation_method", value.get("eafc_depreciation_method"), index[i]); // 折旧方法
            getModel().setValue("eafc_original_value_gdzc", value.get("eafc_original_value"), index[i]); // 原值
            getModel().setValue("eafc_currency_gdzc", value.get("eafc_currency"), index[i]); // 币种
            // This target key ends in _gdz rather than _gdzc. It must match the form's field key
            // exactly as written.
            getModel().setValue("eafc_voucherorgnumber_gdz", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_gdzc", value.get("eafc_voucherorgname"), index[i]);
            getModel().setValue("eafc_depreuse_gdzc", value.get("eafc_depreuse"), index[i]); // 已折旧月份
            getModel().setValue("eafc_register_gdzc", value.get("eafc_register"), index[i]); // 登记人
            getModel().setValue("eafc_register_time_gdzc", value.getDate("eafc_register_time"), index[i]); // 登记时间
            getModel().setValue("eafc_relation_fid_gdzc", value.get("id"), index[i]); // 关联上层ID
            // A missing base bill or shelf location leaves eafc_location_assetscard unset on this
            // row.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_assetscard", location.get("name"), index[i]);
                }
            }
            // Any record whose status is not the string "1" switches the header borrow type to
            // "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;

        }
        // Drops the trailing comma; at least one id was appended.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Overwrites the header id list with this batch's ids only.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }
}
