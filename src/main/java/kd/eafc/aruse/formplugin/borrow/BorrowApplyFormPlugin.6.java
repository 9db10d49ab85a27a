package kd.eafc.aruse.formplugin.borrow;
import java.util.Arrays;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * Form plugin for a borrow application. Each add*Item method loads one kind of archive record and
 * appends one entry row per loaded record to that kind's entry grid. It also refreshes the
 * header's list of related record ids and may switch the borrow type to "2".
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener,
        HyperLinkClickListener {

    /**
     * Adds bank deposit journal records to the eafc_entry_yhck grid. pkArray holds primary keys of
     * eafc_journal_deposit records. Null or no matching records leaves the form untouched.
     */
    private void addBankDepositItem(Object[] pkArray) {
        // Only String keys are parsed to Long, and keys of any other type pass through unchanged.
        // A String that is not a valid long throws NumberFormatException before anything is
        // loaded, so no rows are added.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_deposit"));
        // This early return also protects the trailing-comma removal below. With no records,
        // idList stays empty, lastIndexOf returns -1, and deleteCharAt(-1) would throw.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder  idList = new StringBuilder();
        // Creates all rows in one call. The returned row indexes line up with eafcVolume, so
        // index[i] is the row for the i-th loaded record, and i must advance exactly once per
        // record.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yhck", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            //档案管理机构			eafc_arcorg_yhck
            getModel().setValue("eafc_arcorg_yhck", value.get("eafc_arcorg"), index[i]);
            //管理机构			eafc_org_yhck
            getModel().setValue("eafc_org_yhck", value.get("org"), index[i]);
            //账簿类型			eafc_book_type_yhck
            getModel().setValue("eafc_book_type_yhck", value.get("eafc_book_type"), index[i]);
            //期间			eafc_period_new_yhck
            getModel().setValue("eafc_period_new_yhck", value.get("eafc_period_new"), index[i]);
            //档号	   		eafc_archivenum_yhck
            getModel().setValue("eafc_archivenum_yhck", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_voucherorgnumber_yhc", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_yhck", value.get("eafc_voucherorgname"), index[i]);
            //币别			eafc_currency_yhck
            getModel().setValue("eafc_currency_yhck", value.get("eafc_currency"), index[i]);
            //录入人			eafc_register_yhck
            getModel().setValue("eafc_register_yhck", value.get("eafc_register"), index[i]);
            //录入日期			eafc_register_time_yhck
            getModel().setValue("eafc_register_time_yhck", value.getDate("eafc_register_time"), index[i]);
            //会计科目编码		eafc_subjcode_yhck
            getModel().setValue("eafc_subjcode_yhck", value.get("eafc_subjcode"), index[i]);
            //会计科目		eafc_subjname_yhck
            getModel().setValue("eafc_subjname_yhck", value.get("eafc_subjname"), index[i]);
            //交易日期		eafc_date_yhck
            getModel().setValue("eafc_date_yhck", value.getDate("eafc_date"), index[i]);
            //摘要			eafc_desc_yhck
            getModel().setValue("eafc_desc_yhck", value.get("eafc_desc"), index[i]);
            //关联主表ID(银行存款日记账)	eafc_relation_fid_yhck
            getModel().setValue("eafc_relation_fid_yhck", value.get("id"), index[i]);

            //库位 eafc_location_bankdeposit
            // 查询物理信息对应的库位
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            // The physical location comes from the eafc_base_bill record that has the same id as
            // this journal record. When there is no base bill or no shelf location, the location
            // cell is left as it is. This is one extra load per row.
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_bankdeposit", location.get("name"), index[i]);
                }
            }
          //业务实体状态：1 正常，2 临时
            if (!"1".equals(value.get("eafc_entity_status"))) {
                // This is a header field with no row index, so it is shared by the whole
                // application. Any record whose status is not the String "1" sets the borrow type
                // to "2", and that includes a null status. Nothing here sets it back, so a single
                // temporary record marks the entire borrow as type 2.
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            // Builds a comma-joined id list with a trailing comma. For example, ids 101 and 102
            // give "101,102," before the cleanup below.
            idList.append(value.get("id")).append(",");
            i++;
        }

        // Drops the final comma, so "101,102," becomes "101,102". The list is never empty here,
        // because of the early return when nothing was loaded.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // 使借阅单的借阅来源信息实体ID发生改变
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds cash journal records (eafc_journal_cash) to the eafc_entry_xjrj grid. Key handling,
     * empty handling and id-list handling are the same as in addBankDepositItem.
     */
    private void addCashItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // The loaded records must carry an id, because the base-bill lookup and the id list both
        // read it.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_cash"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_xjrj", eafcVolume.length);

        StringBuilder  idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {

            //档案管理机构			eafc_arcorg_xjrj
            getModel().setValue("eafc_arcorg_xjrj", value.get("eafc_arcorg"), index[i]);
            //管理机构			eafc_org_xjrj
            getModel().setValue("eafc_org_xjrj", value.get("org"), index[i]);
            //账簿类型			eafc_book_type_xjrj
            getModel().setValue("eafc_book_type_xjrj", value.get("eafc_book_type"), index[i]);
            //期间			eafc_period_new_xjrj
            getModel().setValue("eafc_period_new_xjrj", value.get("eafc_period_new"), index[i]);
            //档号	   		eafc_archivenum_xjrj
            getModel().setValue("eafc_archivenum_xjrj", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_voucherorgnumber_xjr", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_xjrj", value.get("eafc_voucherorgname"), index[i]);
            //币别			eafc_currency_xjrj
            getModel().setValue("eafc_currency_xjrj", value.get("eafc_currency"), index[i]);
            //录入人			eafc_register_xjrj
            getModel().setValue("eafc_register_xjrj", value.get("eafc_register"), index[i]);
            //录入日期			eafc_register_time_xjrj
            getModel().setValue("eafc_register_time_xjrj", value.getDate("eafc_register_time"), index[i]);
            //会计科目编码		eafc_subjcode_xjrj
            getModel().setValue("eafc_subjcode_xjrj", value.get("eafc_subjcode"), index[i]);
            //会计科目		eafc_subjname_xjrj
            getModel().setValue("eafc_subjname_xjrj", value.get("eafc_subjname"), index[i]);
            //交易日期		eafc_date_xjrj
            getModel().setValue("eafc_date_xjrj", value.getDate("eafc_date"), index[i]);
            //摘要			eafc_desc_xjrj
            getModel().setValue("eafc_desc_xjrj", value.get("eafc_desc"), index[i]);
            //关联主表ID(现金日记账)	eafc_relation_fid_xjrj
            getModel().setValue("eafc_relation_fid_xjrj", value.get("id"), index[i]);

            //库位 eafc_location_cash
            // 查询物理信息对应的库位
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_cash", location.get("name"), index[i]);
                }
            }
            //业务实体状态：1 正常，2 临时
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        idList.deleteCharAt(idList.lastIndexOf(","));
        // 使借阅单的借阅来源信息实体ID发生改变
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds general ledger records (eafc_ledger) to the eafc_entry_zz grid. Unlike the journal
     * grids, no subject code, subject name, date or description is copied.
     */
    private void addLedgerItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Same String-to-Long key conversion as the other loaders, so a non-numeric key aborts the
        // whole call.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_ledger"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder  idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_zz", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            //档案管理机构			eafc_arcorg_zz
            getModel().setValue("eafc_arcorg_zz", value.get("eafc_arcorg"), index[i]);
            //管理机构			eafc_org_zz
            getModel().setValue("eafc_org_zz", value.get("org"), index[i]);
            //账簿类型			eafc_book_type_zz
            getModel().setValue("eafc_book_type_zz", value.get("eafc_book_type"), index[i]);
            //期间			eafc_period_new_zz
            getModel().setValue("eafc_period_new_zz", value.get("eafc_period_new"), index[i]);
            //档号	   		eafc_archivenum_zz
            getModel().setValue("eafc_archivenum_zz", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_voucherorgnumber_zz", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_zz", value.get("eafc_voucherorgname"), index[i]);
            //币别			eafc_currency_zz
            getModel().setValue("eafc_currency_zz", value.get("eafc_currency"), index[i]);
            //录入人			eafc_register_zz
            getModel().setValue("eafc_register_zz", value.get("eafc_register"), index[i]);
            //录入日期			eafc_register_time_zz
            getModel().setValue("eafc_register_time_zz", value.getDate("eafc_register_time"), index[i]);
            //关联主表ID(总账)	eafc_relation_fid_zz
            getModel().setValue("eafc_relation_fid_zz", value.get("id"), index[i]);

            //库位 eafc_location_ledger
            // 查询物理信息对应的库位
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_ledger", location.get("name"), index[i]);
                }
            }

          //业务实体状态：1 正常，2 临时
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        idList.deleteCharAt(idList.lastIndexOf(","));
        // 使借阅单的借阅来源信息实体ID发生改变
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds subledger records (eafc_subledger) to the eafc_entry_mxz grid. Subject code and name
     * are copied, but no transaction date or description.
     */
    private void addSubledgerItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // An empty or null result returns before rows are created, so the grid and the header are
        // left unchanged.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_subledger"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_mxz", eafcVolume.length);

        StringBuilder  idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            //档案管理机构			eafc_arcorg_mxz
            getModel().setValue("eafc_arcorg_mxz", value.get("eafc_arcorg"), index[i]);
            //管理机构			eafc_org_mxz
            getModel().setValue("eafc_org_mxz", value.get("org"), index[i]);
            //账簿类型			eafc_book_type_mxz
            getModel().setValue("eafc_book_type_mxz", value.get("eafc_book_type"), index[i]);
            //期间			eafc_period_new_mxz
            getModel().setValue("eafc_period_new_mxz", value.get("eafc_period_new"), index[i]);
            //档号	   		eafc_archivenum_mxz
            getModel().setValue("eafc_archivenum_mxz", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_voucherorgnumber_mxz", value.get("eafc_voucherorgnumber"), index[i]);
            getModel().setValue("eafc_voucherorgname_mxz", value.get("eafc_voucherorgname"), index[i]);
            //币别			eafc_currency_mxz
            getModel().setValue("eafc_currency_mxz", value.get("eafc_currency"), index[i]);
            //录入人			eafc_register_mxz
            getModel().setValue("eafc_register_mxz", value.get("eafc_register"), index[i]);
            //录入日期			eafc_register_time_mxz
            getModel().setValue("eafc_register_time_mxz", value.getDate("eafc_register_time"), index[i]);
            //会计科目编码		eafc_subjcode_mxz
            getModel().setValue("eafc_subjcode_mxz", value.get("eafc_subjcode"), index[i]);
            //会计科目		eafc_subjname_mxz
            getModel().setValue("eafc_subjname_mxz", value.get("eafc_subjname"), index[i]);

            //关联主表ID(明细账)	eafc_relation_fid_mxz
            getModel().setValue("eafc_relation_fid_mxz", value.get("id"), index[i]);

            //库位 eafc_location_subledger
            // 查询物理信息对应的库位
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_subledger", location.get("name"), index[i]);
                }
            }

          //业务实体状态：1 正常，2 临时
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        idList.deleteCharAt(idList.lastIndexOf(","));
        // 使借阅单的借阅来源信息实体ID发生改变
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds invoices to the eafc_entry_fp grid. Unlike the other loaders, pkArray is matched
     * against serial_no, not the primary key, and is passed to the filter as given, with no Long
     * conversion.
     */
    private void addInvoiceItem(Object[] pkArray) {
        // An "in" filter matches every invoice whose serial number is in pkArray. An invoice
        // appears once even if its serial number is repeated in pkArray, and serial numbers with
        // no match are silently skipped.
        QFilter qFilter = new QFilter("serial_no", "in", pkArray);
        StringJoiner stringJoiner = new StringJoiner(",");
        // Only these properties are loaded. Reading a property that is not in this list needs the
        // list to be extended first.
        stringJoiner.add("id");
        stringJoiner.add("eafc_org");
        stringJoiner.add("eafc_book_type");
        stringJoiner.add("invoice_type");
        stringJoiner.add("serial_no");
        stringJoiner.add("invoice_code");
        stringJoiner.add("invoice_no");
        stringJoiner.add("eafc_view_item");
        stringJoiner.add("invoice_date"); //开票日期
        stringJoiner.add("saler_tax_no"); //销售方代码
        stringJoiner.add("saler_name");   //销售方
        stringJoiner.add("buyer_tax_no"); //购货方代码
        stringJoiner.add("buyer_name");   //购货方
        stringJoiner.add("total_amount"); //金额合计 总金额
        stringJoiner.add("invoice_amount");//金额  票面总额
        stringJoiner.add("total_tax_amount");//税额
        stringJoiner.add("eafc_register"); //录票人
        stringJoiner.add("eafc_register_time");
        // The row order follows the query result, not the order of pkArray, and index[i] pairs
        // with this result order.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load("eafc_invoice", stringJoiner.toString(), qFilter.toArray());
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        StringBuilder  idList = new StringBuilder();
        // Invoice entry fields have no _fp suffix except for org, book type, register and
        // relation. So invoice_type and the similar names here are entry-row fields, not header
        // fields.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_fp", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            //管理机构			eafc_org_fp
            getModel().setValue("eafc_org_fp", value.get("eafc_org"), index[i]);

            //账簿类型			eafc_book_type_fp
            getModel().setValue("eafc_book_type_fp", value.get("eafc_book_type"), index[i]);

            //票种 invoice_type 取票种的名称
            DynamicObject invoiceType = value.getDynamicObject("invoice_type");
            // Stores the invoice type's name as plain text rather than the referenced object. A
            // missing invoice type leaves the cell empty.
            if (null != invoiceType) {
                getModel().setValue("invoice_type", invoiceType.get("name"), index[i]);
            }
            //发票序列号	invocie_serial_no
            getModel().setValue("invocie_serial_no", value.get("serial_no"), index[i]);
            //发票代码		invoice_code
            getModel().setValue("invoice_code", value.get("invoice_code"), index[i]);
            //发票号码		invoice_no
            getModel().setValue("invoice_no", value.get("invoice_no"), index[i]);
            //开票日期		invoice_date
            getModel().setValue("invoice_date", value.getDate("invoice_date"), index[i]);

            //销售方代码	    saler_tax_no
            getModel().setValue("saler_tax_no", value.get("saler_tax_no"), index[i]);
            //销售方名称 	saler_name
            getModel().setValue("saler_name", value.get("saler_name"), index[i]);

            //购买方代码	    buyer_tax_no
            getModel().setValue("buyer_tax_no", value.get("buyer_tax_no"), index[i]);
            //购买方名称 	buyer_name
            getModel().setValue("buyer_name", value.get("buyer_name"), index[i]);

            //金额			total_amount
            getModel().setValue("total_amount", value.get("total_amount"), index[i]);

            //金额 A2
            getModel().setValue("invoice_amount", value.get("invoice_amount"), index[i]);
            //税额 总计
            getModel().setValue("total_tax_amount", value.get("total_tax_amount"), index[i]);

            //录入人		eafc_register_fp
            getModel().setValue("eafc_register_fp", value.get("eafc_register"), index[i]);
            //录入日期		eafc_register_time_fp
            getModel().setValue("eafc_register_time_fp", value.getDate("eafc_register_time"), index[i]);
            //关联主表ID（发票 ）	eafc_relation_fid_fp
            getModel().setValue("eafc_relation_fid_fp", value.get("serial_no"), index[i]);

            //库位 eafc_location_invoice
            // 查询物理信息对应的库位
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            // The base-bill lookup uses the invoice id, while the relation field on the row holds
            // the serial number.
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_invoice", location.get("name"), index[i]);
                }
            }

          //业务实体状态：1 正常，2 临时
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            // The header id list is built from invoice ids, whereas each row's relation field
            // stores serial_no. The two keys differ for invoices.
            idList.append(value.get("id")).append(",");
            i++;
        }
        // Runs only after at least one invoice was loaded, so a comma always exists to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // 使借阅单的借阅来源信息实体ID发生改变
        getModel().setValue("eafc_relation_fid_lists", idList);
    }
    /**
     * Adds voucher records (eafc_voucher) to the eafc_entry_pz grid. Key conversion and empty
     * handling are the same as in the journal loaders.
     */
    private void addVoucherItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // The loaded voucher records must provide every property read in the loop below.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_voucher"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        // One row per loaded voucher. index[i] stays aligned with the loop counter i.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_pz", eafcVolume.length);
        StringBuilder  idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            //档号 eafc_archivenum_pz
            getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);

            //期间 eafc_period_pz
            getModel().setValue("eafc_period_pz", value.getDate("eafc_period"), index[i]);

            //档案管理机构eafc_arcorg_pz
            getModel().setValue("eafc_arcorg_pz", value.get("eafc_arcorg"), index[i]);

            // 管理机构org_pz
            getModel().setValue("org_pz", value.get("org"), index[i]);

            //			账簿类型eafc_book_type_pz
            getModel().setValue("eafc_book_type_pz", value.get("eafc_book_type"), index[i]);

            //  	期间eafc_period_new_pz
            getModel().setValue("eafc_period_new_pz", value.get("eafc_period_new"), index[i]);

            //档号eafc_archivenum_pz
            getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);

            //	凭证类型eafc_voucher_type_pz
            getModel().setValue("eafc_voucher_type_pz", value.get("eafc_voucher_type"), index[i]);

            //	凭证号eafc_vouchernum_pz
            getModel().setValue("eafc_vouchernum_pz", value.get("eafc_vouchernum"), index[i]);

            //	制单人eafc_creater_pz
            getModel().setValue("eafc_creater_pz", value.get("eafc_creater"), index[i]);

            //	制单日期eafc_create_date_pz
            getModel().setValue("eafc_create_date_pz", value.getDate("eafc_create_date"), index[i]);

            //	审核人eafc_auditing_pz
            getModel().setValue("eafc_auditing_pz", value.get("eafc_auditing"), index[i]);

            //	审核日期eafc_audit_date_pz
            getModel().setValue("eafc_audit_date_pz", value.getDate("eafc_audit_date"), index[i]);

            //过账人	eafc_posting_pz
            getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);

            //	过账日期	eafc_account_date_pz
            getModel().setValue("eafc_account_date_pz", value.getDate("eafc_account_date"), index[i]);

            //	过账人	eafc_posting_pz
            getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);

            //	过账日期	eafc_account_date_pz
            getModel().setValue("eafc_account_date_pz", value.get("eafc_account_date"), index[i]);

            //	复核人	eafc_review_pz
            getModel().setValue("eafc_review_pz", value.get("eafc_review"), index[i]);

            //	复核日期	eafc_review_date_pz
            getModel().setValue("eafc_review_date_pz", value.get("eafc_review_date"), index[i]);

            //	记账人	eafc_accounter_pz
            getModel().setValue("eafc_accounter_pz", value.get("eafc_accounter"), index[i]);

            //	记账日期	eafc_posting_date_pz
            getModel().setValue("eafc_posting_date_pz", value.get("eafc_posting_date"), index[i]);

            //	录入人	eafc_register_pz
            getModel().setValue("eafc_register_pz", value.get("eafc_register"), index[i]);

            //	原机构名称	eafc_org_name_pz
            getModel().setValue("eafc_org_name_pz", value.get("eafc_org_name"), index[i]);

            //	原机构档号	eafc_org_no_pz
            getModel().setValue("eafc_org_no_pz", value.get("eafc_org_no"), index[i]);

            //	录入日期	eafc_register_time_pz
            getModel().setValue("eafc_register_time_pz", value.getDate("eafc_register_time"), index[i]);

            //	唯一标识	eafc_uniqueid_pz
            getModel().setValue("eafc_uniqueid_pz", value.get("eafc_uniqueid"), index[i]);

            //关联主表ID(凭证) eafc_relation_fid_pz
            getModel().setValue("eafc_relation_fid_pz", value.get("id"), index[i]);

            //库位 eafc_location_voucher
            // 查询物理信息对应的库位
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            // The location comes from the eafc_base_bill record with the same id as the voucher.
            // It is left unset if the base bill or its shelf location is missing.
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_voucher", location.get("name"), index[i]);
                }
            }

          //业务实体状态：1 正常，2 临时
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        // eafc_relation_fid_lists is overwritten, not appended. After several add*Item calls, it
        // holds only the ids from the most recent call, even though the earlier grids keep their
        // rows.
        idList.deleteCharAt(idList.lastIndexOf(","));
        // 使借阅单的借阅来源信息实体ID发生改变
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * Adds bill records (eafc_bill) to the eafc_entry_dj grid. Besides the id, each row also keeps
     * the record's eafc_uniqueid as a second reference.
     */
    private void addBillItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // String keys are parsed to Long above, so a non-numeric String key throws before this
        // load.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bill"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        // Rows are appended after any existing rows in the grid, and earlier rows are kept. Adding
        // the same bill twice produces two rows.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_dj", eafcVolume.length);

        StringBuilder  idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
//            档案管理机构			eafc_arcorg_dj
            getModel().setValue("eafc_arcorg_dj", value.get("eafc_arcorg"), index[i]);
//            管理机构			eafc_org_dj
            getModel().setValue("eafc_org_dj", value.get("org"), index[i]);
//            账簿类型			eafc_book_type_dj
            getModel().setValue("eafc_book_type_dj", value.get("eafc_book_type"), index[i]);
//            票据名称	 		eafc_billname_dj
            getModel().setValue("eafc_billname_dj", value.get("eafc_billname"), index[i]);
//            票据号码			eafc_billno_dj
            getModel().setValue("eafc_billno_dj", value.get("eafc_billno"), index[i]);
//            管理机构名称		eafc_voucherorgname_dj
            getModel().setValue("eafc_voucherorgname_dj", value.get("eafc_voucherorgname"), index[i]);
//            金额			eafc_amount_dj
            getModel().setValue("eafc_amount_dj", value.get("eafc_amount"), index[i]);
//            经办人			eafc_creater_dj
            getModel().setValue("eafc_creater_dj", value.get("eafc_creater"), index[i]);
//            录入人			eafc_register_dj
            getModel().setValue("eafc_register_dj", value.get("eafc_register"), index[i]);
//            录入日期			eafc_register_time_dj
            getModel().setValue("eafc_register_time_dj", value.getDate("eafc_register_time"), index[i]);
//            关联主表ID（票据）	eafc_relation_fid_dj
            getModel().setValue("eafc_relation_fid_dj", value.get("id"), index[i]);
//            关联主表唯一标识	eafc_relation_uuid_dj
            getModel().setValue("eafc_relation_uuid_dj", value.get("eafc_uniqueid"), index[i]);

            //库位 eafc_location_bill
            // 查询物理信息对应的库位
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            // Each row's location comes from the eafc_base_bill record with the bill's id. It is
            // skipped when either that record or its shelf location is missing.
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_bill", location.get("name"), index[i]);
                }
            }
          //业务实体状态：1 正常，2 临时
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        // Safe to call because the loop appended at least one "id," pair. For example, a single id
        // 7 gives "7," and becomes "7".
        idList.deleteCharAt(idList.lastIndexOf(","));
        // 使借阅单的借阅来源信息实体ID发生改变
        getModel().setValue("eafc_relation_fid_lists", idList);
    }
}
