package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.business.BorrowHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    private static final Log LOG = LogFactory.getLog(BorrowApplyFormPlugin.class);

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    private static final String REDIS_JY_KEY = "JY:NUM";

    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    /**
     * 批量下载文件
     */
    public static final String OP_BATCHDOWN_FILE = "eafc_batchdown_file1";
    /**
     * 批量下载文件内册
     */
    public static final String OP_BATCHDOWN_FILEINVOLUME = "batchdownfileinvolume";
    /**
     * 批量下载出版物
     */
    public static final String OP_BATCHDOWN_CB = "eafc_batchdown_cb";


    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加事件
        EntryGrid grid = this.getControl("eafc_eafc_entryentity");

        if (null != grid) {
            grid.addRowClickListener(this);
        }

        // 案卷行
        EntryGrid entryGrid = this.getControl("eafc_entryentity");

        if (null != entryGrid) {
            entryGrid.addHyperClickListener(this);
        }

        // 出版物
        EntryGrid entryGridCb = this.getControl("eafc_entry_cb");
        if (null != entryGridCb) {
            entryGridCb.addHyperClickListener(this);
        }

        // 添加工具栏按钮监听
        Toolbar toolbar1 = this.getControl("eafc_advcontoolbarap");
        toolbar1.addItemClickListener(this);

        Toolbar toolbar21 = this.getControl("volume_advcontoolbarap");
        toolbar21.addItemClickListener(this);

        Toolbar toolbar2 = this.getControl("eafc_eafc_advcontoolbarap");
        toolbar2.addItemClickListener(this);

        Toolbar toolbar18 = this.getControl("eafc_advcontoolbarap_cb");
        toolbar18.addItemClickListener(this);

        // 选择用户事件
        TextEdit borrowUserEdit = this.getControl("eafc_borrowuser");

        if (null != borrowUserEdit) {
            borrowUserEdit.addButtonClickListener(this);
        }

        TextEdit borrowDeptEdit = this.getControl("eafc_borrowdept");

        if (null != borrowDeptEdit) {
            borrowDeptEdit.addButtonClickListener(this);
        }

        // F7 选择前事件监听

        BasedataEdit selectDeptField = this.getControl("eafc_borrowdept_select");
        selectDeptField.addBeforeF7SelectListener(this);

        BasedataEdit wayTypeField = this.getControl("eafc_borrow_way_type");
        wayTypeField.addBeforeF7SelectListener(this);
    }

    /**
     * 创建完成单据数据之后
     * <p>
     * 如果是从档案续借过来的数据，则需要单独处理
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        final Object successPkId = this.getView().getFormShowParameter().getCustomParam("successPkId");

        // 默认开始时间为当前时间，结束时间默认 30 天后的时间
        Date startDate = new Date();

        // 续借过来的数据
        if (null != successPkId && (Long) successPkId != 0) {
            Object oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            this.getModel().setValue("originally_eafc_borrow_no", (String) oldBorrowNo);

            startDate = setRenewalData(successPkId);

            if (null == startDate) {
                return;
            }

        } else {
            // 借阅日期不能早于当前时间
            DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
            headFieldEdit.setMinDate(startDate);

            // 默认创建一个空行
            DynamicObjectCollection coll = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_entry_borrow");

            if (coll.size() == 0) {
                // 获取当前用户
                int newEntryRow = this.getModel().createNewEntryRow("eafc_entry_borrow");
                long currentUserId = UserServiceHelper.getCurrentUserId();
                this.setUserInfo(currentUserId, newEntryRow);
                // 设置部门
                this.setBorrowDeptInfo(currentUserId, newEntryRow);
            }
        }

        this.getModel().setValue("eafc_borrow_address", RequestContext.get().getClientFullContextPath());


        DynamicObject dataInfo = this.getModel().getDataEntity();

        boolean rules = CodeRuleServiceHelper.isExist("eafc_aruse_borrow_apply", dataInfo, null);
        if (!rules) {
            // 设置编码
            String borrowNo = this.getBorrowNo();
            this.getModel().setValue("eafc_borrow_no", borrowNo);
            this.getModel().setValue("billno", borrowNo);
        }

        this.getModel().setValue("eafc_start_time", DateUtils.addDays(startDate, 0));
        this.getModel().setValue("eafc_end_time", DateUtils.addDays(startDate, 30));

        //隐藏关闭原因
        this.getView().setVisible(false, "eafc_stop_reason");

        //借阅提交中，保存按钮不显示

        String borrowStatus = (String) this.getModel().getValue("billstatus");
        if (!StringUtil.isEmpty(borrowStatus)) {
            if (!BorrowStatusEnum.UNSUBMIT.getStatus().equals(borrowStatus)) {
                this.getView().setVisible(false, "bar_save");
            } else {
                this.getView().setVisible(true, "bar_save");
            }
        } else {
            this.getView().setVisible(true, "bar_save");
        }
        //隐藏借阅组织
        this.getView().setVisible(false, "eafc_borrow_org");
    }

    /**
     * 单据关闭前触发
     *
     * @param e 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 关闭时不检查数据变更
        e.setCheckDataChange(false);

        // 通知父页面已关闭
        this.getView().returnDataToParent("close");
    }

    /**
     * 打开指定界面之前执行
     *
     * @param e PreOpenFormEventArgs
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 非工作台打开界面时，进行控制
        FormShowParameter formShowParameter = e.getFormShowParameter();

        // 获取列表打开状态
        Object param = formShowParameter.getCustomParam("isSrcList");
        if (null != param) {
            if (this.isParamTrue(param)) {
                return;
            }
        }

        // 没有父页面时打开单据
        if (null == formShowParameter.getParentFormId()) {
            if (e.getFormShowParameter().getCustomParam("userId") != null) {
                e.getFormShowParameter().setStatus(OperationStatus.VIEW);
            }

            FormShowParameter showParameter = e.getFormShowParameter();
            if (showParameter instanceof BillShowParameter) {
                BillShowParameter billShowParameter = (BillShowParameter) showParameter;

                Object pkId = billShowParameter.getPkId();
                if (null != pkId) {
                    // 实体 id
                    Long id = Long.parseLong(pkId.toString());

                    // 通过 id 获取借阅申请单
                    String sql = "billstatus,eafc_start_time,eafc_end_time,fpy_isborrowlimit,eafc_entry_borrow.eafc_borrowphone,eafc_entry_borrow.fpy_login_pass";
                    // 查询数据库得到单据
                    DynamicObject[] dyObjs = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", sql, new QFilter("id", "=", id).toArray());

                    if (null == dyObjs || dyObjs.length == 0) {
                        return;
                    }

                    DynamicObject dyObj = dyObjs[0];


                    Date startTime = dyObj.getDate("eafc_start_time");
                    Date endTime = dyObj.getDate("eafc_end_time");
                    String borrowStatus = dyObj.getString("billstatus");
                    boolean isBorrowLimit = dyObj.getBoolean("fpy_isborrowlimit");

                    //判断是否打开了借阅权限控制
                    if (isBorrowLimit) {
                        String loginPass = (String) showParameter.getCustomParam("loginPass");
                        String loginUser = (String) showParameter.getCustomParam("loginUser");

                        //免登录查看权限需要从 url 获取用户名和密码
                        if (!StringUtil.isNotBlank(loginPass) || !StringUtil.isNotBlank(loginUser)) {
                            e.setCancel(true);
                            e.setCancelMessage(ResManager.loadKDString("当前借阅单开启了借阅访问控制,请通过借阅单登录界面进入借阅单", "BorrowApplyFormPlugin_0", "eafc-aruse"));
                            return;
                        }

                        if (!dyObj.getDynamicObjectCollection("eafc_entry_borrow").stream()
                                .anyMatch(item -> loginPass.equals(item.getString("fpy_login_pass")) && loginUser.equals(item.getString("eafc_borrowphone")))) {
                            e.setCancel(true);
                            e.setCancelMessage(ResManager.loadKDString("当前借阅单开启了借阅访问控制,请通过借阅单登录界面进入借阅单", "BorrowApplyFormPlugin_0", "eafc-aruse"));
                            return;
                        }
                    }

                    //当前时间必须在申请单允许期限内
                    Date now = new Date();
                    if (now.before(startTime) || now.after(endTime)) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("不在借阅申请日期内，无法查看", "BorrowApplyFormPlugin_1", "eafc-aruse"));
                    }

                    //只有有效状态的单据才能打开
                    if (!EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(borrowStatus) &&
                            !EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(borrowStatus)) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("无效的借阅单，无法查看", "BorrowApplyFormPlugin_2", "eafc-aruse"));
                    }
                }
            }
        }

    }

    /**
     * 界面数据绑定完成后事件
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // 当前实体数据
        DynamicObject dataEntity = this.getModel().getDataEntity();

        FormShowParameter showParameter = this.getView().getFormShowParameter();

        // url参数
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 通过链接登录打开
        if (BorrowHelper.isLoginByLink(this.getView())) {
            // 隐藏面板
            this.setFlexVisible(false);

            // 设置当前借阅用户
            Object loginUser = customParams.get("loginUser");

            if (null != loginUser) {
                // 设置按钮权限
                this.setDownloadAndPrintBntVisible(dataEntity, String.valueOf(loginUser));
            }

            boolean isBorrowLimit = dataEntity.getBoolean("fpy_isborrowlimit");

            if (isBorrowLimit) {
                // 设置显示剩余借阅次数
                setRemainCountValue(dataEntity, showParameter);

                this.getView().setVisible(true, "fpy_borrow_remaining");
            }

        } else {
            // 非链接登录时隐藏下载和打印按钮
            this.setDownloadButtonVisible(false);
            this.setPrintButtonVisible(false);
        }

        String billstatus = (String) this.getModel().getValue("billstatus");
        if (!StringUtil.isEmpty(billstatus)) {
            if (!BorrowStatusEnum.UNSUBMIT.getStatus().equals(billstatus) && !BorrowStatusEnum.REJECTED.getStatus().equals(billstatus)) {
                this.getView().setVisible(false, "bar_save", "bar_submit");
            } else {
                this.getView().setVisible(true, "bar_save", "bar_submit");
            }
        } else {
            this.getView().setVisible(true, "bar_save", "bar_submit");
        }

        //非有效状态时隐藏批量下载和批量查看按钮
        if (!"3".equals(billstatus) && !"7".equals(billstatus)) {
            this.getView().setVisible(false, OP_BATCHDOWN_FILE, OP_BATCHDOWN_FILEINVOLUME, OP_BATCHDOWN_CB);
            this.getView().setVisible(false, "eafc_batch_view_file", "eafc_batch_view_cb", "batchview");
        } else {
            if (!BorrowHelper.isLoginByLink(this.getView())) {
                this.getView().setVisible(false, "eafc_batch_view_file", "eafc_batch_view_cb", "batchview");
            }
        }

        // 隐藏借阅组织
        this.getView().setVisible(false, "eafc_borrow_org");

        boolean isBorrowLimit = (boolean) this.getModel().getValue("fpy_isborrowlimit");

        if (isBorrowLimit) {
            this.getView().setVisible(true, "fpy_login_pass", "fpy_login_times", "fpy_login_ip");
        } else {
            this.getView().setVisible(false, "fpy_login_pass", "fpy_login_times", "fpy_login_ip");
        }

        boolean isCopy = false;

        // 获取复制的参数
        if (null != customParams && null != customParams.get("iscopy")) {
            isCopy = (boolean) customParams.get("iscopy");
        }

        // 如果是复制的情况，则需要重新设置编号
        if (isCopy) {
            // 设置编码
            this.getModel().setValue("eafc_borrow_no", this.getBorrowNo());
        }
        String stopReason = (String) this.getModel().getValue("eafc_stop_reason");

        if(StringUtil.isEmpty(stopReason)){
            this.getView().setVisible(false, "eafc_stop_reason");
        }

        // 借阅方式
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");

        // 借阅案卷
        if ("1".equals(borrowWay)) {
            this.getView().setVisible(false, "eafc_flexpanelap_cb");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entryentity");
            if (entryEntity.isEmpty()) {
                return;
            }
            Set<Long> relationFids = entryEntity.stream().map(item -> item.getLong("eafc_relation_fid1")).collect(Collectors.toSet());
            if (!relationFids.isEmpty()) {
                // 加载档案表中的数据
                Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(
                        new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_base_bill", "id,eafc_shelf_location_obj");
                if (baseBillMap.isEmpty()) {
                    return;
                }
                int entryRowCount = this.getModel().getEntryRowCount("eafc_entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid1", i));
                    DynamicObject baseBill = baseBillMap.get(relFid);
                    if (null != baseBill) {
                        DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                        if (null != location) {
                            this.getModel().setValue("eafc_location_file", location.get("name"), i);
                        }
                    }
                }
            }

            // 借阅内册
        } else if ("2".equals(borrowWay)) {
            this.getView().setVisible(false, "eafc_flexpanelap_cb");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_eafc_entryentity");

            if (entryEntity.isEmpty()) {
                return;
            }

            Set<Long> relationFids = entryEntity.stream().map(item -> item.getLong("eafc_relation_fid2")).collect(Collectors.toSet());

            if (!relationFids.isEmpty()) {
                // 加载内册表中的数据
                Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(
                        new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_volume", "id,eafc_shelf_location_obj");

                if (baseBillMap.isEmpty()) {
                    return;
                }

                int entryRowCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");

                for (int i = 0; i < entryRowCount; i++) {
                    Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid2", i));
                    DynamicObject baseBill = baseBillMap.get(relFid);
                    if (null != baseBill) {
                        DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                        if (null != location) {
                            this.getModel().setValue("eafc_location_volume", location.get("name"), i);
                        }
                    }
                }
            }

            // 如果是内册单据
            int volumeCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");

            if (volumeCount > 0) {
                EntryGrid entryGrid = this.getView().getControl("eafc_eafc_entryentity");

                entryGrid.selectRows(0);

                this.showVolumeInFileList(0);
            }
            // 出版物
        } else if ("3".equals(borrowWay)) {
            this.codeShowForm();
            DynamicObject eafc_borrow_way_type = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
            String businessNum = eafc_borrow_way_type.getString("number");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entry_cb");
            if (entryEntity.isEmpty()) {
                return;
            }
            Set<Long> relationFids = entryEntity.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toSet());
            if (!relationFids.isEmpty()) {
                if (!"FP".equals(businessNum)){
                    // 加载档案表中的数据
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(
                            new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_base_bill", "id,eafc_shelf_location_obj");
                    if (baseBillMap.isEmpty()) {
                        return;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
                    for (int i = 0; i < entryRowCount; i++) {
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                            }
                        }
                    }
                }else {
                    // 加载发票表中的数据
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(
                            new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_invoice", "id,eafc_shelf_location_obj");
                    if (baseBillMap.isEmpty()) {
                        return;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
                    for (int i = 0; i < entryRowCount; i++) {
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                            }
                        }
                    }
                }

            }
        }
    }


    public void beforePropertyChanged(PropertyChangedArgs e) {
        String billType = (String) this.getModel().getValue("eafc_bill_type");

        if (!"2".equals(billType)) {
            // 借阅日期不能早于当前时间
            DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
            headFieldEdit.setMinDate(new Date());
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "confirm_back":
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
