package kd.eafc.aruse.formplugin.borrow;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 登录账号剩余次数展示
     *
     */
    private void setRemainCountValue(DynamicObject showParameters, FormShowParameter showParameter) {
        String fid = showParameters.getString("eafc_borrow_no");
        DynamicObject logining = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", "id,eafc_borrow_entryentity.eafc_borrowphone,eafc_borrow_entryentity.fpy_login_pass,eafc_borrow_entryentity.fpy_login_times,eafc_borrow_entryentity.fpy_login_ip,eafc_borrow_entryentity.fpy_curlogin_times", new QFilter("eafc_borrow_no", "=", fid).toArray());

        String loginPass = (String) showParameter.getCustomParam("loginPass");
        String loginUser = (String) showParameter.getCustomParam("loginUser");
        if (StringUtil.isNotBlank(loginPass) && StringUtil.isNotBlank(loginUser) && logining != null) {
            Optional<DynamicObject> res = logining.getDynamicObjectCollection("eafc_borrow_entryentity").stream().filter((dyn -> {
                return loginPass.equals(dyn.getString("fpy_login_pass")) && loginUser.equals(dyn.getString("eafc_borrowphone"));
            })).findFirst();
            if (res.isPresent()) {
                DynamicObject entry = res.get();

                String login_ip = StringUtil.isBlank(entry.getString("fpy_login_ip")) ? ResManager.loadKDString("无", "BorrowApplyFormPlugin_3", "eafc-aruse", new Object[0]) : entry.getString("fpy_login_ip");
                int curLoginTimes = entry.getInt("fpy_curlogin_times");
                int loginTimes = entry.getInt("fpy_login_times");
                String successStr = ResManager.loadKDString("访问ip限制:%s,访问次数限制剩余:%d 次", "BorrowApplyFormPlugin_4", "eafc-aruse", new Object[0]);
                this.getModel().setValue("fpy_borrow_remaining", String.format(successStr, login_ip, loginTimes - curLoginTimes));
            }
        }


    }

    private void addReconciliation(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_ye");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_ye");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_ye");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_ye");
            this.addReconciliationItem(pkArray);
        }

    }

    private void addTax(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_sw");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_sw");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_sw");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_sw");
            this.addTaxItem(pkArray);
        }

    }

    private void addStatement(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_dzd");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_dzd");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_dzd");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_dzd");
            this.addStatementItem(pkArray);
        }

    }

    private void addMonth(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yb");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yb");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_yb");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_yb");
            this.addMonthItem(pkArray);
        }

    }

    private void addQuarter(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_jb");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_jb");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_jb");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_jb");
            this.addQuarterItem(pkArray);
        }

    }

    private void addHalfYear(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_bnb");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_bnb");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_bnb");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_bnb");
            this.addHalfYearItem(pkArray);
        }

    }

    private void addYear(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_nb");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_nb");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_nb");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_nb");
            this.addYearItem(pkArray);
        }

    }

    private void addAssetsCard(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_gdzc");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_gdzc");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_gdzc");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_gdzc");
            this.addAssetCardItem(pkArray);
        }

    }

    private void addBankDeposit(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yhck");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yhck");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_yhck");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_yhck");
            this.addBankDepositItem(pkArray);
        }

    }

    private void addCash(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_xjrj");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_xjrj");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_xjrj");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_xjrj");
            this.addCashItem(pkArray);
        }

    }

    private void addSubledger(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_mxz");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_mxz");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_mxz");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_mxz");
            this.addSubledgerItem(pkArray);
        }

    }

    private void addLedger(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_zz");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_zz");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_zz");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_zz");
            this.addLedgerItem(pkArray);
        }

    }

    private void addBank(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yhhd");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yhhd");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_yhhd");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_yhhd");
            this.addBankItem(pkArray);
        }

    }

    private void addInvoice(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_fp");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_fp");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getString("eafc_relation_fid_fp");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_fp");
            this.addInvoiceItem(pkArray);
        }

    }

    private void addVoucher(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_pz");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_pz");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_pz");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_pz");
            this.addVoucherItem(pkArray);
        }

    }

    private void addBill(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_dj");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_dj");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_dj");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_dj");
            this.addBillItem(pkArray);
        }

    }

    private void codeShowForm() {
        //借阅方式
        String borrWay = (String) this.getModel().getValue("eafc_borrow_way");
        DynamicObject fpy_borrowway_type = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
        if (fpy_borrowway_type == null) {
            return;
        }
        long busId = fpy_borrowway_type.getLong("id");
        fpy_borrowway_type.getString("number");
        BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(this.getModel(), this.getView());
        if ("3".equals(borrWay)) {
            DynamicObject[] aruBorrowDyObjs = BusinessDataServiceHelper.load("fpy_aru_borrow_fieldrel", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity.id,entryentity.modifierfield,entryentity.modifydatefield,entryentity.fpy_src_fieldname,entryentity.fpy_tar_fieldname,entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum,entryentity.fpy_tar_colname,fpy_business_type", new QFilter[]{new QFilter("fpy_business_type.id", "=", busId)});
            if (aruBorrowDyObjs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前分类没配置映射表 ,请配置", "BorrowApplyFormPlugin_6", "eafc-aruse", new Object[0]));
                this.getModel().setValue("eafc_borrow_way_type", (Object) null);
                return;
            }

            if (0 < aruBorrowDyObjs.length) {
                DynamicObject aruBorrowDyObj = aruBorrowDyObjs[0];
                DynamicObjectCollection objectCollection = aruBorrowDyObj.getDynamicObjectCollection("entryentity");
                if (objectCollection.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前分类的配置表没有配置映射关系 ,请配置", "BorrowApplyFormPlugin_7", "eafc-aruse", new Object[0]));
                    this.getModel().setValue("eafc_borrow_way_type", (Object) null);
                    return;
                }
                this.getView().setVisible(true, new String[]{"eafc_flexpanelap_cb"});
                viewUtil.customFieldVisible(objectCollection);
            }
        } else {
            this.getView().setVisible(false, new String[]{"eafc_flexpanelap_cb"});
        }


    }

    /**
     * 根据分类打开对应的检索页面
     */
    private void addCustomCbPage() {

        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择归档组织", "BorrowApplyFormPlugin_8", "eafc-aruse", new Object[0]));
            return;
        }
        DynamicObject busDtoObj = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
        if (busDtoObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分类", "BorrowApplyFormPlugin_9", "eafc-aruse", new Object[0]));
            return;
        }

        String busDtoNum = busDtoObj.getString("number");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
        if (businessTypeDto == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到三级类别", "BorrowApplyFormPlugin_10", "eafc-aruse", new Object[0]));
        }

        String billId = busDtoObj.getString("eafc_billid");
        if (!"eafc_invoice".equals(billId)) {
            openCategoryF7Page(busDtoObj.getLong("id"));
        } else {
            openCategoryInvoiceF7Page();
        }

    }

    /**
     * 文件级检索弹窗
     *
     * @param busDtoId 分类ID
     */
    private void openCategoryF7Page(Long busDtoId) {
        if (!PageUtils.checkPerm("earuse", "eafc_base_bill", "47150e89000000ac")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前操作用户未授权\"档案文件\"查询权限无法查看文件数据，请先授权！",
                            "BorrowApplyFormPlugin_33", "eafc-aruse", new Object[0]));
            return;
        }

        String userId = RequestContext.get().getUserId();
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(Long.parseLong(userId), "earuse", "eafc_base_bill", "47150e89000000ac");
        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_base_bill_pc", true);
        lsp.setCaption(ResManager.loadKDString("文件级检索", "BorrowApplyFormPlugin_34", "eafc-aruse", new Object[0]));
        QFilter filter = new QFilter("eafc_business.id", "=", busDtoId);
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter.and("eafc_arcorg.id", "in", permOrgIds);
        }
        // exclude files already added to the entry
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        Set<Long> relationIds = (Set) coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid_cb"))).collect(Collectors.toSet());
        if (!relationIds.isEmpty()) {
            filter.and("id", "not in", relationIds);
        }
        filter.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        lsp.getListFilterParameter().setFilter(filter);
        lsp.setCloseCallBack(new CloseCallBack(this, "addCategoryFileItem"));
        this.getView().showForm(lsp);

    }
}
