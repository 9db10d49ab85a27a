/*
 * Drives the borrow application form. It prepares new and renewal bills and refuses to open a bill
 * without a parent page when the date window, the status or the link credentials fail. It also
 * shows panels according to bill status and borrow way. File, volume and category pickers return
 * their selections through closedCallBack by action id, and the matching add method turns the keys
 * into entry rows. Save and submit drop whichever of the file and volume entries the borrow way
 * does not use, then run the out-of-storage and modified-record checks. Link logins download
 * directly, with a watermark and a borrower download count; other users queue an export job.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.watermark.WaterMark;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.business.BorrowHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.aruse.task.VoucherRelationTask;
import kd.eafc.aruse.utils.DownLoadUtils;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.helper.print.PrintHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.VoucherRelationService;
import kd.eafc.common.service.impl.VoucherRelationServiceImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.DynamicObjectUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.ObjectUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the borrow application. It opens pickers for invoices and for each archive
 * report type, and it fills entry rows from what the user picks.
 * <p>
 * Form plugin of the borrow application. Each add*Item method loads one kind of archive record by
 * primary key, copies each record into its own entry grid (one row per record), and then writes
 * the loaded ids into the header field eafc_relation_fid_lists.
 * <p>
 * Form plugin for a borrow application. Each add*Item method loads one kind of archive record and
 * appends one entry row per loaded record to that kind's entry grid. It also refreshes the
 * header's list of related record ids and may switch the borrow type to "2".
 * <p>
 * Form plugin for borrow applications: fills bank receipt rows, builds renewal bills from an
 * earlier application and opens selected rows for batch viewing.
 * <p>
 * Borrow application form plugin. It opens pickers for files, volumes, vouchers, bills and
 * invoices, and copies the picked records into the borrow entries.
 * <p>
 * Borrow application form. It handles downloads per file category, the watermark on viewed files,
 * and the per-borrower print and download counters stored on the matching borrow management bill.
 *
 * @ClassName： BorrowApplyFormPlugin
 * @Description: 归档借阅单单据插件
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Only directDownloadFiles uses this logger. It writes a warning with the exception before the
     * generic download failure tip is shown. Every other failure path in this class reports to the
     * user through notifications alone and leaves no log entry, so a problem found by tips
     * elsewhere has to be traced by reproducing it rather than from logs.
     */
    private static final Log LOG = LogFactory.getLog(BorrowApplyFormPlugin.class);

    /**
     * 缓存
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Prefix of the shared-cache key for daily borrow numbers. getBorrowNo appends the yyyyMMdd
     * date, so each day counts in its own key and the counter restarts when the date changes.
     * Changing this prefix makes the current day count from 1 again under the new key, which can
     * hand out numbers already issued under the old key.
     */
    private static final String REDIS_JY_KEY = "JY:NUM";

    //借阅业务类型F7中排除的业务编码
    /**
     * Files whose business number is in this list are left out of the file-level search.
     */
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
        // The base plugin registers its own listeners first, and everything below adds this form's
        // grid, toolbar, text-button and F7 listeners on top. The grids and the two text fields
        // are null-checked, so a form lacking them still loads. The toolbars and the two base-data
        // fields are not null-checked, so if getControl returns null for one of them, the listener
        // call throws a NullPointerException and registration stops.
        super.registerListener(e);

        // 添加事件
        EntryGrid grid = this.getControl("eafc_eafc_entryentity");

        if (null != grid) {
            // Row clicks on the volume grid reach entryRowClick, which rebuilds the file tree from
            // the clicked volume's relation id. Without this listener the tree would only change
            // on binding, on a volume row deletion or on a borrow way change.
            grid.addRowClickListener(this);
        }

        // 案卷行
        EntryGrid entryGrid = this.getControl("eafc_entryentity");

        if (null != entryGrid) {
            // Hyperlink clicks on the file grid reach hyperLinkClick. Its eafc_file_code1 case
            // opens the voucher detail form for the clicked row's relation id, but only for
            // approved or due bills entered through a link.
            entryGrid.addHyperClickListener(this);
        }

        // 出版物
        EntryGrid entryGridCb = this.getControl("eafc_entry_cb");
        if (null != entryGridCb) {
            // Hyperlink clicks on the category grid reach hyperLinkClick through its
            // eafc_file_code_cb case. That case opens the voucher detail form in view status for
            // the row's eafc_relation_fid_cb.
            entryGridCb.addHyperClickListener(this);
        }

        // 添加工具栏按钮监听
        Toolbar toolbar1 = this.getControl("eafc_advcontoolbarap");
        // These four toolbars send their item clicks to itemClick. There, batch download keys and
        // batch view keys are matched by prefix, and the category add key is matched exactly. A
        // new toolbar item needs a key that fits one of those patterns to have any effect.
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
            // The text field's button click reaches click, which forwards it to the hidden
            // eafc_borrowuser_select base-data control. The user picker therefore opens instead of
            // free text entry, and a pick is handled by the eafc_borrowuser_select case of
            // propertyChanged.
            borrowUserEdit.addButtonClickListener(this);
        }

        TextEdit borrowDeptEdit = this.getControl("eafc_borrowdept");

        if (null != borrowDeptEdit) {
            // The department text field forwards in the same way. click opens
            // eafc_borrowdept_select, whose choices beforeF7Select narrows to the organisations
            // joined by the user whose name and phone are on the form.
            borrowDeptEdit.addButtonClickListener(this);
        }

        // F7 选择前事件监听

        BasedataEdit selectDeptField = this.getControl("eafc_borrowdept_select");
        // beforeF7Select limits this picker to the organisations joined by the user matched by
        // name and phone. When no user can be matched, or no name is entered, it adds a fixed id
        // filter instead.
        selectDeptField.addBeforeF7SelectListener(this);

        BasedataEdit wayTypeField = this.getControl("eafc_borrow_way_type");
        // beforeF7Select replaces this picker's list filter, so business types whose number is in
        // OTHER_LIST are never offered as a borrow way type.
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

        // A non-zero successPkId is the primary key of the bill being renewed and selects the
        // renewal branch below. The condition casts it to Long, so any other boxed type, such as
        // an Integer or a String, throws ClassCastException instead of falling back to the
        // new-bill branch.
        final Object successPkId = this.getView().getFormShowParameter().getCustomParam("successPkId");

        // 默认开始时间为当前时间，结束时间默认 30 天后的时间
        Date startDate = new Date();

        // 续借过来的数据
        if (null != successPkId && (Long) successPkId != 0) {
            String oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            // The earlier borrow number is copied into originally_eafc_borrow_no now.
            // beforeDoOperation writes the same custom parameter again on every save and submit,
            // so the field stays equal to the parameter the form was opened with.
            this.getModel().setValue("originally_eafc_borrow_no", oldBorrowNo);

            // setRenewalData copies header fields and four entries from the old bill and returns
            // the day after the old end time as the new start. It returns null after showing a tip
            // when the old bill does not exist or does not load.
            startDate = setRenewalData(successPkId);

            if (null == startDate) {
                // A failed renewal stops here, before the address, the bill number, the default
                // dates, the hidden stop reason and the Save visibility are set. The bill then
                // keeps only what the form itself supplied. The renewal bill type and zero
                // slippage are also missing in that case, because setRenewalData returned before
                // writing them.
                return;
            }

        } else {
            // 借阅日期不能早于当前时间
            DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
            // A new bill may not start before the current moment. Renewals skip this line and get
            // their minimum from setRenewalData instead, which is the day after the old end time,
            // so a renewal cannot overlap the period it extends.
            headFieldEdit.setMinDate(startDate);

            // 默认创建一个空行
            DynamicObjectCollection coll = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_entry_borrow");

            // The default borrower row is created only when the borrower entry is empty, so a new
            // bill whose entry already holds rows is left as it is.
            if (coll.size() == 0) {
                // 获取当前用户
                int newEntryRow = this.getModel().createNewEntryRow("eafc_entry_borrow");
                // newEntryRow is the index of the row just created, and the user's name, email,
                // phone and main organisation are all written to that same row. The phone written
                // here is the value later compared with the loginUser link parameter for access
                // control, watermarks and counters.
                long currentUserId = UserServiceHelper.getCurrentUserId();
                this.setUserInfo(currentUserId, newEntryRow);
                // 设置部门
                this.setBorrowDeptInfo(currentUserId, newEntryRow);
            }
        }

        // Every new bill, renewal or not, records the full client context path of the current
        // request in eafc_borrow_address.
        this.getModel().setValue("eafc_borrow_address", RequestContext.get().getClientFullContextPath());


        DynamicObject dataInfo = this.getModel().getDataEntity();

        // When a coding rule exists for this bill, numbering is left to that rule. Otherwise
        // getBorrowNo issues the next daily number from the shared cache, and the number is
        // written to both eafc_borrow_no and billno, so the two start out equal.
        boolean rules = CodeRuleServiceHelper.isExist("eafc_aruse_borrow_apply", dataInfo, null);
        if (!rules) {
            // 设置编码
            String borrowNo = this.getBorrowNo();
            this.getModel().setValue("eafc_borrow_no", borrowNo);
            this.getModel().setValue("billno", borrowNo);
        }

        // The period starts at startDate and ends 30 days later. startDate is now for a new bill,
        // or the day after the old end time for a renewal. For example, a start on the 1st of a
        // 31-day month gives an end on the 31st.
        this.getModel().setValue("eafc_start_time", DateUtils.addDays(startDate, 0));
        this.getModel().setValue("eafc_end_time", DateUtils.addDays(startDate, 30));

        //隐藏关闭原因
        this.getView().setVisible(false, "eafc_stop_reason");

        //借阅提交中，保存按钮不显示

        String borrowStatus = (String) this.getModel().getValue("billstatus");
        // Save is hidden for any non-empty status other than unsubmitted, and shown otherwise.
        // afterBindData applies a wider rule to the same button that also allows the rejected
        // status, and it controls Submit as well.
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
        // After the base close handling, the change check is switched off, so the form closes
        // without asking about unsaved data. The parent page then receives the string close as
        // return data, whether or not anything was saved.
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

        // 获取列表打开状态（只认由列表页面打开的）
        Object param = formShowParameter.getCustomParam("isSrcList");
        // A form opened from a list with a parent page skips every check below. isSrcList counts
        // as true when it is a Boolean true, or text that reads true in any letter case with
        // surrounding spaces. Any other value, or a missing parent page, falls through to the
        // checks.
        if (null != param) {
            if (this.isParamTrue(param) && null != formShowParameter.getParentFormId()) {
                return;
            }
        }

        // 没有父页面时打开单据
        if (null == formShowParameter.getParentFormId()) {
            // The checks apply only to forms opened without a parent page. On such a form, a
            // userId custom parameter forces view status, and that change is made before any
            // cancel decision below.
            if (e.getFormShowParameter().getCustomParam("userId") != null) {
                e.getFormShowParameter().setStatus(OperationStatus.VIEW);
            }

            FormShowParameter showParameter = e.getFormShowParameter();
            // Only bill show parameters carry a primary key, so other parameter types, and bills
            // opened without a key, go ahead without the checks.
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

                    // When no bill has this id, opening goes ahead without any date, status or
                    // credential check.
                    if (null == dyObjs || dyObjs.length == 0) {
                        return;
                    }

                    DynamicObject dyObj = dyObjs[0];


                    // Start and end times must both be set. They are compared below without a null
                    // check, and Date.before throws NullPointerException for a null argument.
                    Date startTime = dyObj.getDate("eafc_start_time");
                    Date endTime = dyObj.getDate("eafc_end_time");
                    String borrowStatus = dyObj.getString("billstatus");
                    boolean isBorrowLimit = dyObj.getBoolean("fpy_isborrowlimit");

                    //判断是否打开了借阅权限控制
                    if (isBorrowLimit) {
                        // With access control on, the bill opens only when loginPass and loginUser
                        // are both non-blank custom parameters and one borrower row holds that
                        // phone and that login key together. Both failures give the same cancel
                        // message, so the user is not told which part failed.
                        String loginPass = showParameter.getCustomParam("loginPass");
                        String loginUser = showParameter.getCustomParam("loginUser");

                        //免登录查看权限需要从 url 获取用户名和密码
                        if (!StringUtil.isNotBlank(loginPass) || !StringUtil.isNotBlank(loginUser)) {
                            e.setCancel(true);
                            e.setCancelMessage(ResManager.loadKDString("当前借阅单开启了借阅访问控制,请通过借阅单登录界面进入借阅单", "BorrowApplyFormPlugin_0", "eafc-aruse"));
                            return;
                        }

                        // A login key paired with another borrower's phone is refused, because
                        // phone and key must match on the same row. Two borrowers who share a
                        // phone can both enter as long as each uses their own key.
                        if (!dyObj.getDynamicObjectCollection("eafc_entry_borrow").stream()
                                .anyMatch(item -> loginPass.equals(item.getString("fpy_login_pass")) && loginUser.equals(item.getString("eafc_borrowphone")))) {
                            e.setCancel(true);
                            e.setCancelMessage(ResManager.loadKDString("当前借阅单开启了借阅访问控制,请通过借阅单登录界面进入借阅单", "BorrowApplyFormPlugin_0", "eafc-aruse"));
                            return;
                        }
                    }

                    //当前时间必须在申请单允许期限内
                    Date now = new Date();
                    // The window is inclusive at both ends, because only a moment before the start
                    // or after the end cancels. For example, a window ending at 18:00 still opens
                    // at exactly 18:00 but not one millisecond later.
                    if (now.before(startTime) || now.after(endTime)) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("不在借阅申请日期内，无法查看", "BorrowApplyFormPlugin_1", "eafc-aruse"));
                    }

                    //只有有效状态的单据才能打开
                    if (!EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(borrowStatus) &&
                            !EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(borrowStatus)) {
                        // The status check runs even when the date check has already cancelled, so
                        // a bill that is both out of window and in the wrong state shows the
                        // status message. Only the VAR_3 and VAR_7 status values open.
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

        // The custom parameter map carries the link login values loginUser and loginPass, and the
        // iscopy flag read further down.
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        // url参数
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 通过链接登录打开
        if (BorrowHelper.isLoginByLink(this.getView())) {
            // 隐藏面板
            this.setFlexVisible(false);

            // 设置当前借阅用户
            Object loginUser = customParams.get("loginUser");

            // Link logins first hide the editing fields and buttons through setFlexVisible.
            // Download and print buttons are then shown only if the borrower row whose phone
            // equals loginUser allows them. Without a loginUser value, those buttons keep their
            // designed visibility.
            if (null != loginUser) {
                // 设置按钮权限
                this.setDownloadAndPrintBntVisible(dataEntity, String.valueOf(loginUser));
            }

            boolean isBorrowLimit = dataEntity.getBoolean("fpy_isborrowlimit");

            // For bills with access control, the remaining-visit text is built from the borrow
            // management bill that has the same borrow number, and the field showing it is made
            // visible.
            if (isBorrowLimit) {
                // 设置显示剩余借阅次数
                setRemainCountValue(dataEntity, showParameter);

                this.getView().setVisible(true, "fpy_borrow_remaining");
            }

        } else {
            // 非链接登录时隐藏下载和打印按钮
            this.setDownloadButtonVisible(false);
            // Users who did not enter through a link never get download or print buttons, whatever
            // the borrower rows allow.
            this.setPrintButtonVisible(false);
        }

        // Save and Submit show for an empty status, for unsubmitted and for rejected, and hide for
        // every other status. Approved or due bills therefore offer neither button here.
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
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(billstatus) && !BorrowStatusEnum.DUE.getStatus().equals(billstatus)) {
            // Batch download and batch view are hidden unless the bill is approved or due. For
            // approved and due bills, batch view stays visible only for link logins. The batch
            // download buttons are then left to the link-login rule above.
            this.getView().setVisible(false, OP_BATCHDOWN_FILE, OP_BATCHDOWN_FILEINVOLUME, OP_BATCHDOWN_CB);
            this.getView().setVisible(false, "eafc_batch_view_file", "eafc_batch_view_cb", "batchview");
        } else {
            if (!BorrowHelper.isLoginByLink(this.getView())) {
                this.getView().setVisible(false, "eafc_batch_view_file", "eafc_batch_view_cb", "batchview");
            }
        }

        // 隐藏借阅组织
        this.getView().setVisible(false, "eafc_borrow_org");

        // The cast unboxes the value directly, so this field must hold a Boolean; a null value
        // throws NullPointerException here.
        boolean isBorrowLimit = (boolean) this.getModel().getValue("fpy_isborrowlimit");

        if (isBorrowLimit) {
            this.getView().setVisible(true, "fpy_login_times", "fpy_login_ip");
            // 链接登录的借阅人看不到登录密钥（包括其他借阅人的）
            this.getView().setVisible(!BorrowHelper.isLoginByLink(this.getView()), "fpy_login_pass");
        } else {
            this.getView().setVisible(false, "fpy_login_pass", "fpy_login_times", "fpy_login_ip");
        }

        // iscopy must be a Boolean when present, since it is cast and unboxed. A copied bill gets
        // a fresh daily number in eafc_borrow_no only, and billno is not touched here.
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
        // The stop reason stays hidden for empty text, so a bill that was never stopped does not
        // show the field.
        String stopReason = (String) this.getModel().getValue("eafc_stop_reason");

        if(StringUtil.isEmpty(stopReason)){
            this.getView().setVisible(false, "eafc_stop_reason");
        }

        // 借阅方式
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");

        // 借阅案卷
        if ("1".equals(borrowWay)) {
            // Borrow way 1 lists files. The category panel is hidden, and each file row's location
            // is refreshed from the current shelf location of its base bill, so a file moved since
            // it was added shows where it is now.
            this.getView().setVisible(false, "eafc_flexpanelap_cb");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entryentity");
            if (entryEntity.isEmpty()) {
                // An empty file entry ends the method here. The volume and category branches below
                // belong to other borrow ways, so nothing else is skipped for way 1.
                return;
            }
            // Ids are collected into a set for one bulk load, so duplicate rows cost no extra
            // query and each base bill is read once.
            Set<Long> relationFids = entryEntity.stream().map(item -> item.getLong("eafc_relation_fid1")).collect(Collectors.toSet());
            if (!relationFids.isEmpty()) {
                // 加载档案表中的数据
                Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(
                        new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_base_bill", "id,eafc_shelf_location_obj");
                if (baseBillMap.isEmpty()) {
                    return;
                }
                // The loop parses eafc_relation_fid1 as text for every row, so a row with a blank
                // relation id throws NumberFormatException. Rows whose base bill or shelf location
                // is missing keep the location they already had.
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
            // Borrow way 2 does the same for volume rows, against eafc_volume. It then selects the
            // first volume and fills the file tree from it.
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

                // Each row's eafc_relation_fid2 is parsed as text, so every volume row must hold a
                // numeric id.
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

            // When none of the volume ids loaded, the early return above also skips this step, so
            // the tree is not rebuilt on binding. Otherwise row 0 is selected and its files are
            // listed, as if the user had clicked it.
            if (volumeCount > 0) {
                EntryGrid entryGrid = this.getView().getControl("eafc_eafc_entryentity");

                entryGrid.selectRows(0);

                this.showVolumeInFileList(0);
            }
            // 出版物
        } else if ("3".equals(borrowWay)) {
            // Borrow way 3 first applies the field mapping of the borrow way type to the category
            // panel. codeShowForm clears the type when no mapping exists, and the next lines read
            // its number without a null check, so way 3 expects a type that has a mapping.
            this.codeShowForm();
            DynamicObject borrowWayType = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
            String businessNum = borrowWayType.getString("number");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entry_cb");
            if (entryEntity.isEmpty()) {
                return;
            }
            // Category relation ids are parsed from text, so every category row must hold a
            // numeric id, or the set cannot be built.
            Set<Long> relationFids = entryEntity.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toSet());
            if (!relationFids.isEmpty()) {
                // Type FP holds invoices, so locations come from eafc_invoice; every other type
                // reads eafc_base_bill. Apart from the entity loaded, the two row loops are
                // identical.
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
        // Before any property change, a bill that is not a renewal (type 2) has its date range
        // minimum reset to the current moment, so time spent on the form moves the earliest
        // allowed start forward. Renewals keep the minimum of the day after the old end time set
        // by setRenewalData.
        String billType = (String) this.getModel().getValue("eafc_bill_type");

        if (!"2".equals(billType)) {
            // 借阅日期不能早于当前时间
            DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
            headFieldEdit.setMinDate(new Date());
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only the confirm_back callback id closes the view; any other id is ignored.
        switch (callBackId) {
            case "confirm_back":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each case below reads only the first entry of the change set. When several rows change
        // in one batch, only the first row's change is handled.
        String key = e.getProperty().getName();
        switch (key) {
            case "billno":
                // Copies billno into eafc_borrow_no whenever billno changes. The borrow number
                // read by setRemainCountValue therefore follows both manual and rule-assigned bill
                // numbers.
                getModel().setValue("eafc_borrow_no", getModel().getValue("billno"));
                break;
            case "eafc_borrowuser_select":
                // A cleared user, where the new value is null, leaves the department fields
                // untouched.
                DynamicObject user = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (user != null) {
                    // The department on the changed row is set from that user's main organisation,
                    // the same rule used for the default borrower row.
                    setBorrowDeptInfo(user.getLong("id"), rowIndex);
                }
                break;
            case "eafc_borrow_reason_type":
                String type = (String) e.getChangeSet()[0].getNewValue();
                // Reason type "10" shows the free-text reason and makes it mandatory. The
                // requirement is set on both the view control and the model property, so it is
                // applied in both places. Any other type hides the reason and clears the
                // requirement.
                getView().setVisible("10".equals(type), "eafc_borrow_reason");
                ((FieldEdit) getView().getControl("eafc_borrow_reason")).setMustInput("10".equals(type));
                IDataEntityProperty borrowReason = getModel().getProperty("eafc_borrow_reason");
                ((FieldProp) borrowReason).setMustInput("10".equals(type));
                break;
            case "eafc_borrow_way":
                // Changing the borrow way clears all three entries, because the selected items
                // belong to the previous way. The cascaded file list is then re-rendered from the
                // now empty volume entry.
                codeShowForm();
                getModel().deleteEntryData("eafc_entryentity");
                getModel().deleteEntryData("eafc_eafc_entryentity");
                getModel().deleteEntryData("eafc_entry_cb");
                //获取案卷分录行号
                rowIndex = getModel().getEntryCurrentRowIndex("eafc_eafc_entryentity");
                //渲染全宗中案卷对应的文件
                showVolumeInFileList(rowIndex);
                break;
            case "eafc_borrow_way_type":
                // The category panel is rebuilt first. If the newly chosen type has no mapping or
                // no mapping rows, codeShowForm clears the type again with a tip.
                codeShowForm();
                // Changing only the borrow way type clears just the category entry; files and
                // volumes are kept.
                getModel().deleteEntryData("eafc_entry_cb");
                break;
            case "eafc_arcorg":
                // Changing the archive organisation clears all three entries.
                getModel().deleteEntryData("eafc_entryentity");
                getModel().deleteEntryData("eafc_eafc_entryentity");
                getModel().deleteEntryData("eafc_entry_cb");
                break;
            case "fpy_isborrowlimit":
                // The new value is unboxed directly, so this field must always deliver a non-null
                // Boolean.
                boolean isBorrowLimit = (boolean) (e.getChangeSet()[0].getNewValue());
                // The three login control columns follow the flag at once. afterBindData applies
                // the same rule on binding, and also hides the login key column from link users.
                if (isBorrowLimit) {
                    getView().setVisible(true, "fpy_login_pass", "fpy_login_times", "fpy_login_ip");
                } else {
                    getView().setVisible(false, "fpy_login_pass", "fpy_login_times", "fpy_login_ip");
                }
                break;
            case "fpy_login_ip":
                String loginIpStr = (String) (e.getChangeSet()[0].getNewValue());
                // A blank IP is accepted without validation.
                if (!StringUtil.isNotBlank(loginIpStr)) {
                    break;
                }
                // The IP format rule lives in BorrowApplyViewUtil.isValidInput, and this case only
                // reports the result.
                boolean validInput = BorrowApplyViewUtil.isValidInput(loginIpStr);
                if (!validInput) {
                    // An invalid IP only raises a tip; the entered value is kept.
                    this.getView().showTipNotification(ResManager.loadKDString("录入的访问设备ip不符合规范", "BorrowApplyFormPlugin_5", "eafc-aruse", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "save":
                String billno = (String) getModel().getValue("billno");
                // Repeats the billno copy after save so the borrow number matches the saved bill
                // number.
                this.getModel().setValue("eafc_borrow_no", billno);
                break;
            // After a volume row is deleted, the file tree is rebuilt from whichever volume row is
            // now current. The tree therefore never keeps files of the deleted volume unless the
            // current row's volume is empty and nothing is rebuilt.
            case "deleteentry1":
                //获取案卷分录行号
                int rowIndex = getModel().getEntryCurrentRowIndex("eafc_eafc_entryentity");
                //渲染全宗中案卷对应的文件
                showVolumeInFileList(rowIndex);
                break;
            case "addfile":
                // The pickers are opened after the operation completes. Their selections come back
                // through closedCallBack under the matching action id.
                this.openAddFilePage();
                break;
            case "addvolume":
                this.openAddVolumePage();
                break;
            case "submit":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult.isSuccess()) {
                    // After a successful submit the form is refreshed to reload the stored state.
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "fileprint":
            case "volumeprint":
            case "categoryprint":
                // All three print buttons share one path. Which grid is read depends on the borrow
                // way, not on the button pressed, so a button only prints when it matches the
                // current borrow way.
                printFiles();
                break;
            default:
                break;
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks on the volume grid do anything. The clicked row's volume id rebuilds the
        // file tree, and clicks on other grids fall to default.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "eafc_eafc_entryentity":
                //获取案卷分录行号
                int row = evt.getRow();
                //渲染全宗中案卷对应的文件
                showVolumeInFileList(row);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Items without a key are ignored before any dispatch.
        if (itemKey == null) {
            return;
        }
        // Batch-download items are matched by prefix. The permission step runs before the user's
        // download count is updated.
        if (itemKey.startsWith("eafc_batchdown_")) {
            this.verityPermissionDo(itemKey);
            this.updateUserDownloadTimes();
        } else if ("eafc_add_cb".equals(itemKey)) {
            // Opens the file or invoice picker for the chosen category. The picks return through
            // closedCallBack as addCategoryFileItem or addCategoryInvoiceItem.
            this.addCustomCbPage();
        } else if (itemKey.startsWith("eafc_batch_view_")) {
            // batchView acts on eafc_batch_view_file and eafc_batch_view_cb, and any other key
            // with this prefix does nothing there.
            this.batchView(itemKey);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The source is cast to FormOperate so that the renewal id can be handed to the operation
        // through its option variables.
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Save and submit both prune the entries and stamp the original borrow number before the
        // operation runs, so the stored bill never carries both the file and the volume entry.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            String borrowWay = (String) getModel().getValue("eafc_borrow_way");
            // Only one of the two borrow entries survives a save or submit. Borrow way "1" drops
            // the volume entry and keeps the file entry; any other way drops the file entry. Rows
            // picked under another way are therefore discarded here.
            getModel().deleteEntryData("1".equals(borrowWay) ? "eafc_eafc_entryentity" : "eafc_entryentity");
            // 原借阅编码
            String oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            // Carries the "borrowNo" custom parameter into the original-number field on every save
            // and submit. When the form was opened without that parameter, null is written.
            getModel().setValue("originally_eafc_borrow_no", oldBorrowNo);
            // 续借的原单据id交给操作，操作插件据此复制原单据的案卷分录
            Object successPkId = this.getView().getFormShowParameter().getCustomParam("successPkId");
            if (successPkId != null) {
                // The id is passed as text, so the operation side reads it from the successPkId
                // option variable as a string.
                operate.getOption().setVariableValue("successPkId", String.valueOf(successPkId));
            }
        }
        switch (operationKey) {
            case "submit":
                // Both checks always run on submit. The file-modified check still runs even after
                // the storage check has cancelled, and either check alone cancels the submit.
                if(this.checkOutStorage()) {
                    args.setCancel(true);
                }
            // 检验文件是否已被修改
            if(this.checkIfFileModified()) {
                args.setCancel(true);
            }
                return;
            case "fileprint":
                // Each print operation is cancelled unless rows are selected in the grid it prints
                // from.
                EntryGrid entity = this.getControl("eafc_entryentity");
                // Each print case checks the selection of the grid that matches its button: the
                // file grid, the volume file tree or the category grid. The printing itself
                // happens in afterDoOperation, which reads the grid for the current borrow way.
                int[] rows = entity.getSelectRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择打印的文件!", "BorrowApplyFormPlugin_30", "eafc-aruse", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                return;
            case "volumeprint":
                // Volume printing checks the file tree under the selected volume, not the volume
                // grid, because the printed ids come from that tree.
                EntryGrid volumeEntity = this.getControl("treeentryentity");
                int[] volumeRows = volumeEntity.getSelectRows();
                if (volumeRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择打印的文件!", "BorrowApplyFormPlugin_30", "eafc-aruse", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                return;
            case "categoryprint":
                EntryGrid categoryEntity = this.getControl("eafc_entry_cb");
                int[] selectRowsCategory = categoryEntity.getSelectRows();
                if (selectRowsCategory.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择打印的文件!", "BorrowApplyFormPlugin_30", "eafc-aruse", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                return;
            case "batchdownfileinvolume":
                // Unlike the print cases, an empty selection here only shows a tip and does not
                // cancel the operation.
                EntryGrid fileGrid = this.getControl("treeentryentity");
                int[] selectRows = fileGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!", "BorrowApplyFormPlugin_27", "eafc-aruse", new Object[0]));
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // The download starts here in beforeDoOperation, before the operation itself
                // executes. Any failure only raises the generic tip inside
                // batchDownLoadFilesInVolume.
                this.batchDownLoadFilesInVolume(dataEntity, selectRows);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 当前借阅的状态
        String borrowStatus = (String) getModel().getValue("billstatus");
        // Links only open for approved or due borrows, and only when the form was entered through
        // a borrow link. Every other state ignores the click.
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) && !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            return;
        }
        if (!BorrowHelper.isLoginByLink(getView())) {
            return;
        }

        DynamicObject borrowWayType = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
        String busNum = "";
        if (borrowWayType != null) {
            busNum = borrowWayType.getString("number");
        }
        String fieldName = evt.getFieldName();
        // The source is cast to EntryGrid, so only grid hyperlinks may reach this handler.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // 获取点击行的单据体数据
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                .filter(data -> data.getInt("seq") == evt.getRowIndex() + 1).findFirst().orElseGet(DynamicObject::new);
        // rowData was matched on seq, which is one-based, so a row index of 2 finds seq 3. When no
        // row matches, an empty new DynamicObject is used instead, and the relation id read from
        // it is not a row value.
        switch (fieldName) {
            // 查看凭证详情
            case "eafc_file_code1":
                String relationFid = rowData.getString("eafc_relation_fid1");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The voucher form expects a list of ids, so the single id is wrapped in a list.
                parameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                // Business type "FP" sends sourceType "3". When no borrow way type is set, busNum
                // stays empty and no sourceType is passed.
                if ("FP".equals(busNum)) {
                    parameter.setCustomParam("sourceType", "3");
                }
                // The link gate at the top of the method has already passed, so this branch runs
                // whenever this case is reached, and every voucher opened from the file grid is
                // watermarked.
                if (BorrowHelper.isLoginByLink(getView())) {
                    putWaterMark(parameter);
                }
                BorrowHelper.setBorrowLinkBntVisible(parameter, getView());
                getView().showForm(parameter);
                break;
            // 查看凭证详情  查看的是户档的
            case "eafc_file_code_cb":
                relationFid = rowData.getString("eafc_relation_fid_cb");
                parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Unlike the file link, this voucher form is forced into view status.
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                BorrowHelper.setBorrowLinkBntVisible(parameter, getView());
                if ("FP".equals(busNum)) {
                    parameter.setCustomParam("sourceType", "3");
                }
                if (BorrowHelper.isLoginByLink(getView())) {
                    putWaterMark(parameter);
                }
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // The plain text user and department fields forward the click to their hidden base-data
        // select controls, which opens the F7 picker.
        if (source instanceof TextEdit) {
            TextEdit textSource = (TextEdit) source;
            String key = textSource.getKey();
            switch (key) {
                case "eafc_borrowuser":
                    BasedataEdit borrowUserEdit = this.getControl("eafc_borrowuser_select");
                    borrowUserEdit.click();
                    break;
                case "eafc_borrowdept":
                    BasedataEdit deptEdit = this.getControl("eafc_borrowdept_select");
                    deptEdit.click();
                    break;
                default:
                    // Any other text field returns without action.
                    return;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base callback handling runs first for every action id, including when the picker
        // returned no data.
        super.closedCallBack(closedCallBackEvent);
        // A null return means the picker closed without a selection, so nothing is added.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The action id set by each picker's CloseCallBack picks the add method. Only the four ids
        // listed here have cases, and any other id falls to default and adds nothing.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // 添加户档业务数据
            case "addCategoryFileItem":
            case "addCategoryInvoiceItem":
                Object returnData = closedCallBackEvent.getReturnData();
                Object[] pkArray;
                // List pickers return a ListSelectedRowCollection; other callers return a raw
                // primary key array. Any other return type fails the cast.
                if (returnData instanceof ListSelectedRowCollection) {
                    pkArray = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                } else {
                    pkArray = (Object[]) returnData;
                }
                // Both category pickers end in addCustomBusItem, which fills the category entry
                // through BorrowApplyViewUtil.
                this.addCustomBusItem(pkArray);
                break;
            // 添加案卷级联文件
            case "addVolumeItem":
                returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    pkArray = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                } else {
                    pkArray = (Object[]) returnData;
                }
                // Each picked volume becomes a row in the volume grid, with its file count and
                // storage status.
                this.addVolumeItem(pkArray);
                break;
            // 添加关联电子文件
            case "addFileItem":
                returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    pkArray = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                } else {
                    pkArray = (Object[]) returnData;
                }
                // Each picked file becomes a row in the file grid, with its business reference and
                // storage status.
                this.addFileItem(pkArray);
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("eafc_borrowdept_select".equals(key)) {
            Object borrowUser = getModel().getValue("eafc_borrowuser");
            Object borrowPhone = getModel().getValue("eafc_borrowphone");
            // A blank user name skips the lookup and applies the same fixed id filter as an
            // unmatched user.
            if (StringUtil.isNotEmpty(borrowUser)) {
                // The user is found by matching both name and phone, and the first match is taken
                // when several exist. The department picker is then limited to the organisations
                // that user has joined.
                DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id", new QFilter("name", "=", borrowUser).and("phone", "=", borrowPhone).toArray());
                if (userObjects.length > 0) {
                    DynamicObject userObject = userObjects[0];
                    // Every organisation the user has joined is allowed, not only the main one
                    // that fills the department automatically.
                    List<Long> orgIds = UserServiceHelper.getOrgsUserJoin(userObject.getLong("id"));
                    //查询前增加过滤用户所属的组织
                    evt.getCustomQFilters().add(new QFilter("id", "in", orgIds));
                } else {
                    //查询前增加过滤
                    evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
                }
            } else {
                //查询前增加过滤
                evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
            }
        } else if ("eafc_borrow_way_type".equals(key)) {
            // Business types listed in OTHER_LIST are hidden from the borrow way type picker.
            QFilter qFilter = new QFilter("number", "not in", OTHER_LIST);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // setFilter replaces any list filter set before, rather than adding to it.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    protected List<String> getListenerCustomKeys() {
        // A new empty list is returned on each call.
        return new ArrayList<>();
    }

    /**
     * 打印
     */
    private void printFiles() {
        // The map's invoice and uninvoice sets come from the selected rows of the grid for the
        // current borrow way, and PrintHelper receives both sets together with this view.
        Map<String, Set<Long>> filesMap = this.getFilesMap();
        PrintHelper.print(filesMap, getView());
        // The print count is only updated when the form was entered through a borrow link.
        if (BorrowHelper.isLoginByLink(getView())) {
            // The print count on the borrow management bill rises by one per print action, not per
            // printed file.
            this.updateUserPrintTimes();
        }
    }

    /**
     * 获取打印文件ID，分别放于map
     */
    private Map<String, Set<Long>> getFilesMap() {
        // Keys are "invoice" and "uninvoice". An unrecognised borrow way returns an empty map.
        Map<String, Set<Long>> filesMap = new HashMap<>(2);
        Set<Long> fileIds = new HashSet<>(10);
        Set<Long> invoiceIds = new HashSet<>(10);
        DynamicObject dataEntity = getModel().getDataEntity();
        String borrowWay = dataEntity.getString("eafc_borrow_way");
        // The stored borrow way is compared with the BorrowWay constants, so an empty way matches
        // none of them and the returned map is empty.
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
            // The file borrow way only fills "uninvoice", since no invoice split is made here.
            collectPrintFiles(filesMap, fileIds, dataEntity);
        }
        //案卷下级联文件打印，区分发票
        else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            collectVolumeFiles(filesMap, fileIds, invoiceIds, dataEntity);
        }
        //户档
        else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
            collectCategoryFiles(filesMap, fileIds, invoiceIds, dataEntity);
        }
        return filesMap;
    }

    private void collectCategoryFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, Set<Long> invoiceIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl("eafc_entry_cb");
        int[] selectRows = entryFileGrid.getSelectRows();
        // The bill id is read once through the header reference to the borrow way type, and every
        // selected row is then classed by it.
        String billId = dataEntity.getString("eafc_borrow_way_type.eafc_billid");
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        // With no selection or no entry, the map gets no keys for this way.
        if (selectRows == null || entryColl == null) {
            return;
        }
        for (int rowIndex : selectRows) {
            // Grid selection indexes are used directly as positions in the entry collection. This
            // relies on the grid showing the collection in its stored order.
            DynamicObject entry = entryColl.get(rowIndex);
            if (entry == null) {
                continue;
            }
            Long fileId = entry.getLong("eafc_relation_fid_cb");
            // In the category entry, every row is classed as invoice or not by the single bill id
            // of the borrow way type. The volume entry instead decides this per row from each
            // row's business type.
            if ("eafc_invoice".equals(billId)) {
                invoiceIds.add(fileId);
            } else {
                fileIds.add(fileId);
            }
        }
        // Both keys are put even when their sets are empty.
        filesMap.put("invoice", invoiceIds);
        filesMap.put("uninvoice", fileIds);
    }

    private void collectVolumeFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, Set<Long> invoiceIds, DynamicObject dataEntity) {
        EntryGrid entryFileGrid = this.getControl("treeentryentity");
        int[] selectRows = entryFileGrid.getSelectRows();
        // The tree entry holds what showVolumeInFileList last built, so its rows belong to the
        // volume that was current then.
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("treeentryentity");
        if (selectRows == null || entryColl == null) {
            return;
        }
        for (int rowIndex : selectRows) {
            DynamicObject entry = entryColl.get(rowIndex);
            if (entry == null) {
                continue;
            }
            //区分发票
            String billId = entry.getString("businesstype.eafc_billid");
            // fileid is the record's own id, written as the last column by setEntryValue.
            Long fileId = entry.getLong("fileid");
            if ("eafc_invoice".equals(billId)) {
                invoiceIds.add(fileId);
            } else {
                fileIds.add(fileId);
            }
        }
        filesMap.put("invoice", invoiceIds);
        filesMap.put("uninvoice", fileIds);
    }

    private void collectPrintFiles(Map<String, Set<Long>> filesMap, Set<Long> fileIds, DynamicObject dataEntity) {
        // The selection comes from the file grid, and the ids are the file rows' relation ids.
        EntryGrid entryFileGrid = this.getControl("eafc_entryentity");
        int[] selectRows = entryFileGrid.getSelectRows();
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        if (selectRows == null || entryColl == null) {
            return;
        }
        for (int rowIndex : selectRows) {
            DynamicObject entry = entryColl.get(rowIndex);
            if (entry == null) {
                continue;
            }
            String eafcRelationFid1 = entry.getString("eafc_relation_fid1");
            // The relation id is stored as text and parsed here. A blank or non-numeric value
            // throws NumberFormatException and stops the whole print.
            fileIds.add(Long.parseLong(eafcRelationFid1));
        }
        filesMap.put("uninvoice", fileIds);
    }

    /**
     * 登录账号剩余次数展示
     *
     */
    private void setRemainCountValue(DynamicObject dataEntity, FormShowParameter showParameter) {
        // The borrow management bill is found by this bill's eafc_borrow_no. Its borrower rows
        // hold each borrower's login key, limits and current login count.
        String borrowNo = dataEntity.getString("eafc_borrow_no");
        DynamicObject borrowManage = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", "id,eafc_borrow_entryentity.eafc_borrowphone,eafc_borrow_entryentity.fpy_login_pass,eafc_borrow_entryentity.fpy_login_times,eafc_borrow_entryentity.fpy_login_ip,eafc_borrow_entryentity.fpy_curlogin_times", new QFilter("eafc_borrow_no", "=", borrowNo).toArray());

        String loginPass = showParameter.getCustomParam("loginPass");
        String loginUser = showParameter.getCustomParam("loginUser");
        // The text is set only when both login parameters are present, the management bill exists,
        // and one row matches both phone and key. Otherwise the field keeps its previous value.
        if (StringUtil.isNotBlank(loginPass) && StringUtil.isNotBlank(loginUser) && borrowManage != null) {
            Optional<DynamicObject> res = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity").stream().filter((dyn -> {
                return loginPass.equals(dyn.getString("fpy_login_pass")) && loginUser.equals(dyn.getString("eafc_borrowphone"));
            })).findFirst();
            if (res.isPresent()) {
                DynamicObject entry = res.get();

                // A blank IP limit is shown as the resource text BorrowApplyFormPlugin_3 instead
                // of an address.
                String loginIp = StringUtil.isBlank(entry.getString("fpy_login_ip")) ? ResManager.loadKDString("无", "BorrowApplyFormPlugin_3", "eafc-aruse", new Object[0]) : entry.getString("fpy_login_ip");
                int curLoginTimes = entry.getInt("fpy_curlogin_times");
                int loginTimes = entry.getInt("fpy_login_times");
                String successStr = ResManager.loadKDString("访问ip限制:%s,访问次数限制剩余:%d 次", "BorrowApplyFormPlugin_4", "eafc-aruse", new Object[0]);
                // The remaining count is the limit minus current logins, so 10 allowed and 3 used
                // shows 7. A current count above the limit gives a negative number.
                this.getModel().setValue("fpy_borrow_remaining", String.format(successStr, loginIp, loginTimes - curLoginTimes));
            }
        }


    }

    /**
     * Renewal rebuild for the reconciliation entry. Rows already on this form take priority, and
     * the old bill's rows are used only when that entry is empty. The ids are collected, the entry
     * is cleared, and addReconciliationItem reloads every record, so the rows carry current values
     * and a fresh shelf location rather than copies.
     */
    private void addReconciliation(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_ye");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_ye");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("eafc_relation_fid_ye");
            }).toArray();
            // The entry is cleared before the reload. If none of the records load any more, the
            // entry ends up empty and the header id list keeps its previous value.
            this.getModel().deleteEntryData("eafc_entry_ye");
            this.addReconciliationItem(pkArray);
        }

    }

    /**
     * Same rebuild for the tax entry, reloading the ids in eafc_relation_fid_sw through
     * addTaxItem.
     */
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

    /**
     * Same rebuild for the bank statement entry, reloading through addStatementItem.
     */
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

    /**
     * Same rebuild for monthly reports, reloading through addMonthItem.
     */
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

    /**
     * Same rebuild for quarterly reports, reloading through addQuarterItem.
     */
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

    /**
     * Same rebuild for half-year reports, reloading through addHalfYearItem.
     */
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

    /**
     * Same rebuild for annual reports, reloading through addYearItem.
     */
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
            // Every add*Item call overwrites eafc_relation_fid_lists, so after a full rebuild the
            // header list holds only the ids of whichever entry was rebuilt last.
            this.addYearItem(pkArray);
        }

    }

    /**
     * Same rebuild for fixed asset cards, reloading through addAssetCardItem.
     */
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

    /**
     * Same rebuild for bank deposit journals, reloading through addBankDepositItem.
     */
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

    /**
     * Same rebuild for cash journals, reloading through addCashItem.
     */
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

    /**
     * Same rebuild for subledgers, reloading through addSubledgerItem.
     */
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

    /**
     * Same rebuild for general ledgers, reloading through addLedgerItem.
     */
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

    /**
     * Same rebuild for bank receipts, reloading through addBankItem.
     */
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

    /**
     * Same rebuild for invoices, with the difference below in how the keys are read.
     */
    private void addInvoice(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_fp");
        if (dynamicObjects.isEmpty() && null != oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_fp");
        }

        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map((dynamicObject) -> {
                // Invoice rows store serial numbers, so they are read with getString, and
                // addInvoiceItem matches them against serial_no rather than the primary key.
                return dynamicObject.getString("eafc_relation_fid_fp");
            }).toArray();
            this.getModel().deleteEntryData("eafc_entry_fp");
            this.addInvoiceItem(pkArray);
        }

    }

    /**
     * Same rebuild for vouchers, reloading through addVoucherItem.
     */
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
            // The ids were read with getLong, so they reach addVoucherItem as Long values and pass
            // its string parsing unchanged.
            this.addVoucherItem(pkArray);
        }

    }

    /**
     * Same rebuild for bills, reloading through addBillItem.
     */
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

    /**
     * Shows the category panel for borrow way 3 and sets its columns from the field mapping of the
     * chosen borrow way type; other ways hide the panel. A missing mapping bill, or one with no
     * rows, clears the borrow way type with a tip. With no type chosen, the method does nothing,
     * so the panel keeps its current visibility.
     */
    private void codeShowForm() {
        //借阅方式
        String borrWay = (String) this.getModel().getValue("eafc_borrow_way");
        DynamicObject borrowWayType = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
        if (borrowWayType == null) {
            return;
        }
        long busId = borrowWayType.getLong("id");
        borrowWayType.getString("number");
        BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(this.getModel(), this.getView());
        if ("3".equals(borrWay)) {
            // When several mapping bills exist for the business type, only the first one is used.
            DynamicObject[] aruBorrowDyObjs = BusinessDataServiceHelper.load("fpy_aru_borrow_fieldrel", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity.id,entryentity.modifierfield,entryentity.modifydatefield,entryentity.fpy_src_fieldname,entryentity.fpy_tar_fieldname,entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum,entryentity.fpy_tar_colname,fpy_business_type", new QFilter[]{new QFilter("fpy_business_type.id", "=", busId)});
            if (aruBorrowDyObjs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前分类没配置映射表 ,请配置", "BorrowApplyFormPlugin_6", "eafc-aruse", new Object[0]));
                this.getModel().setValue("eafc_borrow_way_type", null);
                return;
            }

            if (0 < aruBorrowDyObjs.length) {
                DynamicObject aruBorrowDyObj = aruBorrowDyObjs[0];
                DynamicObjectCollection objectCollection = aruBorrowDyObj.getDynamicObjectCollection("entryentity");
                if (objectCollection.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前分类的配置表没有配置映射关系 ,请配置", "BorrowApplyFormPlugin_7", "eafc-aruse", new Object[0]));
                    this.getModel().setValue("eafc_borrow_way_type", null);
                    return;
                }
                this.getView().setVisible(true, new String[]{"eafc_flexpanelap_cb"});
                // BorrowApplyViewUtil receives the mapping rows and decides which custom category
                // columns show.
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

        // Both an archive organisation and a category must be chosen before a picker opens, and
        // each missing one only shows a tip.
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
        // A category number with no cached business type throws KDBizException, which ends the
        // action with an error rather than a tip.
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
        if (businessTypeDto == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到三级类别", "BorrowApplyFormPlugin_10", "eafc-aruse", new Object[0]));
        }

        // Categories backed by eafc_invoice open the invoice list. Any other category opens the
        // file list limited to that business type.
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
        // The request's user id is parsed as a long. permResult tells whether the user may query
        // every organisation or only the listed ones.
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(Long.parseLong(userId), "earuse", "eafc_base_bill", "47150e89000000ac");
        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_base_bill_pc", true);
        lsp.setCaption(ResManager.loadKDString("文件级检索", "BorrowApplyFormPlugin_34", "eafc-aruse", new Object[0]));
        // Conditions stack onto one filter: this business type, the permitted organisations when
        // not all are allowed, files not already in the category entry, and data status VAR_5.
        QFilter filter = new QFilter("eafc_business.id", "=", busDtoId);
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter.and("eafc_arcorg.id", "in", permOrgIds);
        }
        // exclude files already added to the entry
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        // Each relation id in the category entry is parsed from text, so a blank id throws before
        // the list opens.
        Set<Long> relationIds = coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid_cb"))).collect(Collectors.toSet());
        if (!relationIds.isEmpty()) {
            filter.and("id", "not in", relationIds);
        }
        filter.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        lsp.getListFilterParameter().setFilter(filter);
        // The picker's selection returns as addCategoryFileItem, which closedCallBack passes to
        // addCustomBusItem.
        lsp.setCloseCallBack(new CloseCallBack(this, "addCategoryFileItem"));
        this.getView().showForm(lsp);

    }

    /**
     * Opens the invoice list as a picker. It checks query permission first, then limits the list
     * by permitted orgs, already-linked invoices and data status.
     */
    private void openCategoryInvoiceF7Page() {
        //发票查询权限
        boolean hasPerm = PageUtils.checkPerm("earuse", "eafc_invoice", "47150e89000000ac");
        // Stop before the list is built, so a user without invoice query permission never sees the
        // picker.
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("当前操作用户未授权\"发票\"查询权限无法查看发票数据，请先授权！", "BorrowApplyFormPlugin_35", "eafc-aruse", new Object[0]));
            return;
        }
        //获取当前用户id
        String userId = RequestContext.get().getUserId();

        //获取发票数据权限的权限范围组织
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(Long.parseLong(userId), "earuse", "eafc_invoice", "47150e89000000ac");
        // Opened as a multi-select list, so the callback may receive several invoice keys.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_invoice_pc", true);
        lsp.setCaption(ResManager.loadKDString("发票检索", "BorrowApplyFormPlugin_36", "eafc-aruse", new Object[0]));

        QFilter filter = null;
        // With permission on all orgs, no org filter is added and every archive org's invoices
        // stay visible.
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter = new QFilter("eafc_arcorg.id", "in", permOrgIds);
        }
        //已经关联上的数据不能再被选中
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("eafc_entry_cb");
        //已经插过入数据
        Set<Long> relationIds = coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid_cb")))
                .collect(Collectors.toSet());
        if (!relationIds.isEmpty()) {
            // Invoices already linked in the entry are hidden so the same invoice cannot be added
            // twice.
            QFilter excludeFilter = new QFilter("id", "not in", relationIds);
            if (filter != null) {
                filter.and(excludeFilter);
            } else {
                filter = excludeFilter;
            }
        }

        //按数据状态过滤
        QFilter statusFilter = new QFilter("eafc_data_stauts", "=", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
        if (filter != null) {
            filter.and(statusFilter);
        } else {
            filter = statusFilter;
        }

        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        // The close callback receives this action id, so it must match the name the close handling
        // checks for.
        lsp.setCloseCallBack(new CloseCallBack(this, "addCategoryInvoiceItem"));
        this.getView().showForm(lsp);
    }

    /**
     * Opens the bank reconciliation report as a modal picker. Its close action is
     * addReconciliationItem.
     */
    private void addReconciliationPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Reconciliations open from the eafc_bank_reconciliation report, while
        // addReconciliationItem loads keys from eafc_bank_reconciliatio, a different entity key.
        rsp.setFormId("eafc_bank_reconciliation");
        // Modal opening keeps the report above this form until it closes, and the inline style
        // fixes the dialog at 1200 wide by 800 high.
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        // The selectdata flag and the parent page id are passed so the report can act as a
        // selector for this page.
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        // The current bill status is handed to the report with each open.
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addReconciliationItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        // Without an archive org on the header, the report opens with no focus org.
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same as the reconciliation picker, but for tax declarations. Its close action is addTaxItem.
     */
    private void addTaxPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Tax declarations open from eafc_tax_declaration_repo, while addTaxItem loads keys from
        // eafc_tax_declaration_src.
        rsp.setFormId("eafc_tax_declaration_repo");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addTaxItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for bank statements. Its close action is addStatementItem.
     */
    private void addStatementPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Statements open from eafc_fr_bank_statement, while addStatementItem loads keys from
        // eafc_bank_statement.
        rsp.setFormId("eafc_fr_bank_statement");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addStatementItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for monthly reports. Its close action is addMonthItem.
     */
    private void openAddMonthPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Monthly reports open from eafc_fr_month_report, while addMonthItem loads keys from
        // eafc_report_month.
        rsp.setFormId("eafc_fr_month_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addMonthItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for quarterly reports. Its close action is addQuarterItem.
     */
    private void openAddQuarterPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Quarterly reports open from eafc_fr_quarter_report, while addQuarterItem loads keys from
        // eafc_report_quarter.
        rsp.setFormId("eafc_fr_quarter_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addQuarterItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for half-year reports. Its close action is addHalfYearItem.
     */
    private void openAddHalfYearPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Half-year reports open from eafc_fr_half_year_report, while addHalfYearItem loads keys
        // from eafc_report_half_year.
        rsp.setFormId("eafc_fr_half_year_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addHalfYearItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for annual reports. Its close action is addYearItem.
     */
    private void openAddYearPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Annual reports open from eafc_fr_year_report, while addYearItem loads keys from
        // eafc_report_year.
        rsp.setFormId("eafc_fr_year_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addYearItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for asset cards. Its close action is addAssetCardItem.
     */
    private void openAddAssetsCardPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Asset cards open from eafc_fr_assetscard_report, while addAssetCardItem loads keys from
        // eafc_assetscard.
        rsp.setFormId("eafc_fr_assetscard_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addAssetCardItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for bank deposits. Its close action is addBankDepositItem.
     */
    private void openAddBankDepositPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Bank deposits open from eafc_fr_bankdeposit, while addBankDepositItem loads keys from
        // eafc_journal_deposit.
        rsp.setFormId("eafc_fr_bankdeposit");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addBankDepositItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for cash reports. Its close action is addCashItem.
     */
    private void openAddCashPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Cash reports open from eafc_fr_cash_report, while addCashItem loads keys from
        // eafc_journal_cash.
        rsp.setFormId("eafc_fr_cash_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addCashItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for subledger reports. Its close action is addSubledgerItem.
     */
    private void openAddSubledgerPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Subledgers open from eafc_fr_subledger_report, while addSubledgerItem loads keys from
        // eafc_subledger.
        rsp.setFormId("eafc_fr_subledger_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addSubledgerItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for ledger reports. Its close action is addLedgerItem.
     */
    private void openAddLedgerPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Ledgers open from eafc_fr_ledger_report, while addLedgerItem loads keys from
        // eafc_ledger.
        rsp.setFormId("eafc_fr_ledger_report");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addLedgerItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    /**
     * Same modal picker for bank search. Its close action is addBankItem.
     */
    private void openAddBankPage() {
        ReportShowParameter rsp = new ReportShowParameter();
        // Bank receipts open from eafc_bank_search, while addBankItem loads keys from
        // eafc_bank_receipt.
        rsp.setFormId("eafc_bank_search");
        rsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        rsp.getOpenStyle().setInlineStyleCss(styleCss);
        rsp.setCustomParam("selectdata", "selectdata");
        rsp.setCustomParam("parentViewId", getView().getPageId());
        rsp.setCustomParam("billstatus", getModel().getValue("billstatus"));
        rsp.setShowTitle(true);
        rsp.setCloseCallBack(new CloseCallBack(this, "addBankItem"));
        //设置聚焦归档机构
        DynamicObject arcOrg = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        //权限管控
        rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        rsp.setHasRight(true);
        getView().showForm(rsp);
    }

    //根据选中主键填充自定义分录
    private void addCustomBusItem(Object[] pkArray) {
        // The helper receives this form's model and view and writes the category entry rows
        // itself, so no rows are created in this method.
        BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(getModel(), getView());
        // The helper takes a list, so the picked keys are copied out of the array in their
        // original order.
        List<Object> pkList = Arrays.stream(pkArray).collect(Collectors.toList());
        viewUtil.fullCusEntryDataById(pkList);
    }

    //自动添加条目
    private void addReconciliationItem(Object[] pkArray) {
        // Picked keys may come back as strings. They are turned into longs before loading, and
        // other key types pass through unchanged.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Keys that match no record are left out of the result, so fewer rows than picks may be
        // added, and the gap is not reported.
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_reconciliatio"));
        // When nothing loads, no rows are added and the header id list is left as it was.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // One new row is created per loaded record. index[i] is the model row for the i-th record,
        // so the loop counter must advance exactly once per record.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_ye", records.length);
        int i = 0;
        for (DynamicObject value : records) {
            // Values are copied field by field into the new row. The registration time goes
            // through getDate, and everything else is copied as loaded, references included.
            getModel().setValue("eafc_arcorg_ye", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_org_ye", value.get("org"), index[i]);
            getModel().setValue("eafc_book_type_ye", value.get("eafc_book_type"), index[i]);
            getModel().setValue("eafc_period_new_ye", value.get("eafc_period_new"), index[i]);
            // The business date is copied with get here, while the statement loader reads the same
            // source field with getDate.
            getModel().setValue("eafc_biz_date_ye", value.get("eafc_biz_date"), index[i]);
            getModel().setValue("eafc_archivenum_ye", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_bank_account_name_ye", value.get("eafc_bank_account_name"), index[i]);
            getModel().setValue("eafc_bank_account_ye", value.get("eafc_bank_account"), index[i]);
            getModel().setValue("eafc_eafc_opening_bank_ye", value.get("eafc_opening_bank"), index[i]);
            getModel().setValue("eafc_journal_balance_ye", value.get("eafc_journal_balance"), index[i]);
            getModel().setValue("eafc_statement_balance_ye", value.get("eafc_statement_balance"), index[i]);
            getModel().setValue("eafc_business_balance_ye", value.get("eafc_business_balance"), index[i]);
            getModel().setValue("eafc_diff_balance_ye", value.get("eafc_diff_balance"), index[i]);
            getModel().setValue("eafc_currency_ye", value.get("eafc_currency"), index[i]);
            getModel().setValue("eafc_register_ye", value.get("eafc_register"), index[i]);
            getModel().setValue("eafc_register_time_ye", value.getDate("eafc_register_time"), index[i]);
            getModel().setValue("eafc_relation_fid_ye", value.get("id"), index[i]);
            // The base bill is looked up with the same id as the reconciliation record, one load
            // per row. When there is no base bill or no shelf location, the location cell stays
            // empty.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_reco", location.get("name"), index[i]);
                }
            }
            // A single record whose entity status is not "1" switches the header borrow type to
            // "2". Nothing here sets it back, so one such row settles it for the whole pick.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        // Safe only because the empty case returned earlier, so at least one trailing comma
        // exists. With records 101 and 102 the builder holds "101,102," and becomes "101,102".
        idList.deleteCharAt(idList.lastIndexOf(","));
        // This replaces the header list rather than merging with it. A second pick stores only
        // that pick's ids, even though the earlier rows stay in the entry.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_tax_declaration_src"));
        // When no record matches the keys, no rows are created and the header id list is left as
        // it was.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // Creates all rows in one call. index[i] is the row made for the i-th loaded record, so i
        // must advance exactly once per pass of the loop.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_sw", records.length);
        int i = 0;
        for (DynamicObject value : records) {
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_statement"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // index[i] is the row for the i-th loaded record.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_dzd", records.length);
        int i = 0;
        for (DynamicObject value : records) {
            getModel().setValue("eafc_arcorg_dzd", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_dzd", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_dzd", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_period_new_dzd", value.get("eafc_period_new"), index[i]); // 会计期间
            // The business date is read with getDate here, unlike the reconciliation loader, which
            // copies the same source field with get.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_month"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // Nothing here skips records already in the entry, so picking the same report again adds a
        // second row for it.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yb", records.length);
        int i = 0;
        for (DynamicObject value : records) {
            getModel().setValue("eafc_arcorg_yb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_yb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_yb", value.get("eafc_book_type"), index[i]); // 账簿类型
            // Monthly rows also copy the year, which the statement and tax loaders do not copy.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_quarter"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_jb", records.length);
        int i = 0;
        for (DynamicObject value : records) {
            getModel().setValue("eafc_arcorg_jb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_jb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_jb", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_year_jb", value.get("eafc_year"), index[i]); // 年度
            // Quarterly rows add the quarter flag on top of the fields the monthly loader copies.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_half_year"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_bnb", records.length);
        int i = 0;
        for (DynamicObject value : records) {
            getModel().setValue("eafc_arcorg_bnb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_bnb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_bnb", value.get("eafc_book_type"), index[i]); // 账簿类型
            getModel().setValue("eafc_year_bnb", value.get("eafc_year"), index[i]); // 年度
            // Half-year rows add the half-year flag on top of the fields the monthly loader
            // copies.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_year"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_nb", records.length);
        int i = 0;
        for (DynamicObject value : records) {
            getModel().setValue("eafc_arcorg_nb", value.get("eafc_arcorg"), index[i]); // 档案门类
            getModel().setValue("eafc_org_nb", value.get("org"), index[i]); // 组织
            getModel().setValue("eafc_book_type_nb", value.get("eafc_book_type"), index[i]); // 账簿类型
            // Annual rows copy the year and period, with no extra period flag.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_assetscard"));
        // When nothing is found, no rows are added and the header id list is unchanged.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_gdzc", records.length);
        int i = 0;
        for (DynamicObject value : records) {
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
            // The depreciation method key has no _gdzc suffix either. It must match the form's
            // field key exactly as written.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_deposit"));
        // This early return also protects the trailing-comma removal below. With no records,
        // idList stays empty, lastIndexOf returns -1, and deleteCharAt(-1) would throw.
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder  idList = new StringBuilder();
        // Creates all rows in one call. The returned row indexes line up with records, so
        // index[i] is the row for the i-th loaded record, and i must advance exactly once per
        // record.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yhck", records.length);
        int i = 0;
        for (DynamicObject value : records) {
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
            // The voucher org number key ends in _yhc, one letter short of this entry's _yhck
            // suffix. It must match the form's field key exactly as written.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_cash"));
        if (records == null || records.length == 0) {
            return;
        }
        // Here the rows are created before idList, the reverse of the deposit loader's order.
        // Neither order changes the result.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_xjrj", records.length);

        StringBuilder  idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : records) {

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
            // The voucher org number key ends in _xjr rather than _xjrj, and it must match the
            // form's field key exactly as written.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_ledger"));
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder  idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_zz", records.length);
        int i = 0;
        for (DynamicObject value : records) {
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
            // Unlike the deposit and cash keys, the ledger's voucher org keys keep the full _zz
            // suffix.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_subledger"));
        if (records == null || records.length == 0) {
            return;
        }
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_mxz", records.length);

        StringBuilder  idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : records) {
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
            // Subledger voucher org keys keep the full _mxz suffix.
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
        stringJoiner.add("eafc_entity_status");
        // The row order follows the query result, not the order of pkArray, and index[i] pairs
        // with this result order.
        DynamicObject[] records = BusinessDataServiceHelper.load("eafc_invoice", stringJoiner.toString(), qFilter.toArray());
        if (records == null || records.length == 0) {
            return;
        }
        StringBuilder  idList = new StringBuilder();
        // Invoice entry fields have no _fp suffix except for org, book type, register and
        // relation. So invoice_type and the similar names here are entry-row fields, not header
        // fields.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_fp", records.length);
        int i = 0;
        for (DynamicObject value : records) {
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_voucher"));
        if (records == null || records.length == 0) {
            return;
        }
        // One row per loaded voucher. index[i] stays aligned with the loop counter i.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_pz", records.length);
        StringBuilder  idList = new StringBuilder();
        int i = 0;
        // Where a voucher field below is written more than once, the last write decides the stored
        // value.
        for (DynamicObject value : records) {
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
                // The location lookup uses the voucher id against eafc_base_bill, as for the other
                // record kinds.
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
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bill"));
        // An empty result returns before any row is created, so the grid and the header id list
        // stay as they were.
        if (records == null || records.length == 0) {
            return;
        }
        // Rows are appended after any existing rows in the grid, and earlier rows are kept. Adding
        // the same bill twice produces two rows.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_dj", records.length);

        StringBuilder  idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : records) {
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

    private void addBankItem(Object[] pkArray) {
        // Converts String keys to Long so every key passed to load is numeric; a non-numeric
        // string throws NumberFormatException.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] records = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
        // Nothing loaded means no rows are created and eafc_relation_fid_lists keeps its old
        // value.
        if (records == null || records.length == 0) {
            return;
        }
        // Creates all rows in one batch; index[i] is the new row for the i-th loaded receipt, so i
        // must advance exactly once per receipt.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yhhd", records.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : records) {
            getModel().setValue("eafc_arcorg_yhhd", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_org_yhhd", value.get("org"), index[i]);
            getModel().setValue("eafc_book_type_yhhd", value.get("eafc_book_type"), index[i]);
            getModel().setValue("eafc_bank_no_yhhd", value.get("eafc_bank_no"), index[i]);
            getModel().setValue("eafc_tradeid_yhhd", value.get("eafc_tradeid"), index[i]);
            // The trade date is copied with get, and only the registration time goes through
            // getDate.
            getModel().setValue("eafc_tradedate_yhhd", value.get("eafc_tradedate"), index[i]);
            getModel().setValue("eafc_amount_yhhd", value.get("eafc_amount"), index[i]);
            getModel().setValue("eafc_tradetype_yhhd", value.get("eafc_tradetype"), index[i]);
            getModel().setValue("eafc_paymentaccount_yhhd", value.get("eafc_paymentaccount"), index[i]);
            getModel().setValue("eafc_paymentname_yhhd", value.get("eafc_paymentname"), index[i]);
            getModel().setValue("eafc_paymentbank_yhhd", value.get("eafc_paymentbank"), index[i]);
            getModel().setValue("eafc_payeeaccount_yhhd", value.get("eafc_payeeaccount"), index[i]);
            getModel().setValue("eafc_payeename_yhhd", value.get("eafc_payeename"), index[i]);
            getModel().setValue("eafc_payeebank_yhhd", value.get("eafc_payeebank"), index[i]);
            getModel().setValue("eafc_abstract_yhhd", value.get("eafc_abstract"), index[i]);
            getModel().setValue("eafc_register_yhhd", value.get("eafc_register"), index[i]);
            getModel().setValue("eafc_register_time_yhhd", value.getDate("eafc_register_time"), index[i]);
            // The receipt id goes into both the relation id and the uuid column of the row.
            getModel().setValue("eafc_relation_fid_yhhd", value.get("id"), index[i]);
            getModel().setValue("eafc_uuid_yhhd", value.get("id"), index[i]);
            // 获取档号信息设置
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                // 获取货位信息
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    // 设置档号位置
                    getModel().setValue("eafc_location_bank", location.get("name"), index[i]);
                }
            }
            // 状态验证
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        // The early return guarantees at least one id was appended, so there is always a trailing
        // comma to drop; ids 11 and 12 give "11,12".
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 续借，设置续借单据
     */
    private Date setRenewalData(Object oldPkValue) {
        // Both failure paths return null with a tip, so callers must handle a null start date.
        boolean exists = QueryServiceHelper.exists("eafc_aruse_borrow_apply", oldPkValue);
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("旧的借阅单不存在", "BorrowApplyFormPlugin_11", "eafc-aruse", new Object[]{}));
            return null;
        }
        // The old bill is loaded in full by key, so every property is available for the copy
        // below.
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            getView().showTipNotification(ResManager.loadKDString("无法找到旧的借阅单，可提交新的借阅申请", "BorrowApplyFormPlugin_12", "eafc-aruse", new Object[]{}));
            return null;
        }

        // Type "2" marks the bill as a renewal; eafc_bill_type is in the skip list below so the
        // copy cannot overwrite it.
        getModel().setValue("eafc_bill_type", "2");
        // The renewal starts with no slippage instead of inheriting the old bill's value.
        getModel().setValue("eafc_slippage", 0);

        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        DynamicObject dataEntity = getModel().getDataEntity();
        // Header values are written with DynamicObject.set on the data entity rather than through
        // model.setValue. Property-change handling, such as the eafc_borrow_way case that clears
        // every entry, is therefore not triggered while values are copied.
        for (IDataEntityProperty prop : props) {
            if (prop != null && !StringUtils.isEmpty(prop.getName())) {
                String propName = prop.getName();
                // 忽略的字段
                if (Arrays.asList("id", "billno", "auditdate", "createtime",
                        "modifytime", "modifier", "auditor", "billstatus", "eafc_bill_type", "eafc_slippage"
                ).contains(propName)) {
                    continue;
                }
                // 有可能是多种分录
                if (prop instanceof EntryProp) {
                    // Only these four entry collections are carried over; any other entry on the
                    // old bill is left out.
                    if (!("eafc_entryentity".equals(propName) || "eafc_eafc_entryentity".equals(propName) || "eafc_entry_cb".equals(propName) || "eafc_entry_borrow".equals(propName))) {
                        continue;
                    }
                    // The old rows of each of the four entries are appended to the new bill's
                    // entry, the borrower entry included, so the renewal keeps the same borrowers.
                    DynamicObjectCollection oldEntrys = oldData.getDynamicObjectCollection(propName);
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(propName);
                    for (DynamicObject oldEntry : oldEntrys) {
                        // Copied rows are appended after any rows the new bill already has.
                        DynamicObject entry = DynamicObjectUtil.copy(oldEntry, false);
                        entrys.add(entry);
                    }
                } else {
                    // 非分录，单一值直接赋值
                    dataEntity.set(prop.getName(), oldData.get(prop.getName()));
                }
            }
        }
        // Read after the copy above, so this is the old bill's borrow way.
        Object borrowWay = getModel().getValue("eafc_borrow_way");
        if ("1".equals(borrowWay)) {
            DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
            if (fileEntry != null && !fileEntry.isEmpty()) {
                fileEntry.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid1")).toArray();
            }
        }

        if ("2".equals(borrowWay)) {
            DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
            if (volumeEntry != null && !volumeEntry.isEmpty()) {
            }
        }
        String oldRemark = oldData.getString("eafc_remake");
        // The renewal marker is appended only if it is not already in the remark, so repeated
        // renewals do not stack it.
        if (StringUtils.isEmpty(oldRemark) || !oldRemark.contains(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{}))) {
            // 备注中追加续期标记
            getModel().setValue("eafc_remake", StringUtils.defaultString(oldRemark).concat(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{})));
        }
        // The empty check reads the old bill's category entry, not the copy just made.
        DynamicObjectCollection customBusEntry = oldData.getDynamicObjectCollection("eafc_entry_cb");
        // For borrow way "3" an empty custom entry only raises a tip; the method still goes on and
        // returns a start date.
        if ("3".equals(borrowWay) && (customBusEntry == null || customBusEntry.isEmpty())) {
            getView().showTipNotification(ResManager.loadKDString("当前没有续借内容,请查看是否数据问题", "BorrowApplyFormPlugin_14", "eafc-aruse", new Object[]{}));
        }
        Date oldEndDate = oldData.getDate("eafc_end_time");
        /*
         * 借阅开始日期最早为旧借阅单结束日期的次日
         */
        DateRangeEdit headFieldEdit = getView().getControl("eafc_daterangefield");
        // The new period may start no earlier than the day after the old end date; an old end of
        // the 10th gives a minimum of the 11th.
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);
        return startDate;
    }

    /**
     * Variant that rebuilds entries by reloading the linked records through the add methods
     * instead of copying rows, with no existence check first.
     */
    private Date setRenewalDataOld(Object oldPkValue) {
        // The old bill is loaded without an existence check first, so a missing bill only gives
        // the load-failure tip before null is returned.
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            getView().showTipNotification(ResManager.loadKDString("无法找到旧的借阅单，可提交新的借阅申请", "BorrowApplyFormPlugin_12", "eafc-aruse", new Object[]{}));
            return null;
        }

        getModel().setValue("eafc_bill_type", "2");
        getModel().setValue("eafc_slippage", 0);

        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : props) {
            if (prop != null && !StringUtils.isEmpty(prop.getName())) {
                String propName = prop.getName();
                // 忽略的字段
                if (Arrays.asList("id", "billno", "auditdate", "createtime",
                        "modifytime", "modifier", "auditor", "billstatus", "eafc_bill_type", "eafc_slippage"
                ).contains(propName)) {
                    continue;
                }
                // 有可能是多种分录
                if ("eafc_entryentity".equals(propName)) {
                    DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
                    if (fileEntry != null && !fileEntry.isEmpty()) {
                        Object[] pkArray = fileEntry.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid1")).toArray();
                        // addFileItem reloads the files by id and appends rows. It writes neither
                        // the header id list nor the borrow type.
                        addFileItem(pkArray);
                    }
                    continue;
                }
                if ("eafc_eafc_entryentity".equals(propName)) {
                    DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
                    if (volumeEntry != null && !volumeEntry.isEmpty()) {
                        Object[] pkArray = volumeEntry.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid2")).toArray();
                        // addVolumeItem reloads the volumes and recounts each volume's files.
                        addVolumeItem(pkArray);
                    }
                    continue;
                }
                if ("eafc_remake".equals(propName)) {
                    String oldRemark = oldData.getString(prop.getName());
                    if (StringUtils.isEmpty(oldRemark) || !oldRemark.contains(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{}))) {
                        // 备注中追加续期标记
                        getModel().setValue(prop.getName(), StringUtils.defaultString(oldRemark).concat(ResManager.loadKDString("(增加续期30天)", "BorrowApplyFormPlugin_13", "eafc-aruse", new Object[]{})));
                    }
                    continue;
                }
                // Any property whose name contains "eafc_entry_" is treated as an entry; names not
                // listed fall to default and are neither rebuilt nor copied as values.
                if (propName.contains("eafc_entry_")) {
                    switch (propName) {
                        case "eafc_entry_pz":
                            addVoucher(oldData);
                            break;
                        case "eafc_entry_dj":
                            addBill(oldData);
                            break;
                        case "eafc_entry_fp":
                            addInvoice(oldData);
                            break;
                        case "eafc_entry_yhhd":
                            addBank(oldData);
                            break;
                        case "eafc_entry_zz":
                            addLedger(oldData);
                            break;
                        case "eafc_entry_mxz":
                            addSubledger(oldData);
                            break;
                        case "eafc_entry_xjrj":
                            addCash(oldData);
                            break;
                        case "eafc_entry_yhck":
                            addBankDeposit(oldData);
                            break;
                        case "eafc_entry_gdzc":
                            addAssetsCard(oldData);
                            break;
                        case "eafc_entry_nb":
                            addYear(oldData);
                            break;
                        case "eafc_entry_bnb":
                            addHalfYear(oldData);
                            break;
                        case "eafc_entry_jb":
                            addQuarter(oldData);
                            break;
                        case "eafc_entry_yb":
                            addMonth(oldData);
                            break;
                        case "eafc_entry_dzd":
                            addStatement(oldData);
                            break;
                        case "eafc_entry_sw":
                            addTax(oldData);
                            break;
                        case "eafc_entry_ye":
                            addReconciliation(oldData);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Plain fields go through setValue, unlike the direct set in setRenewalData.
                    getModel().setValue(prop.getName(), oldData.get(prop.getName()));
                }
            }
        }

        Date oldEndDate = oldData.getDate("eafc_end_time");
        /*
         * 借阅开始日期最早为旧借阅单结束日期的次日
         */
        DateRangeEdit headFieldEdit = getView().getControl("eafc_daterangefield");
        // Same rule as setRenewalData: the earliest start is the day after the old end time.
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);
        return startDate;
    }

    private void showVolumeInFileList(int rowIndex) {
        // Called on binding, on a volume row click, after a volume deletion and after a borrow way
        // change. Each call rebuilds the tree from one volume row's relation id.
        String volumeId = (String) getModel().getValue("eafc_relation_fid2", rowIndex);
        String borrowWay = (String) getModel().getValue("eafc_borrow_way");
        // The tree is always cleared first, so a row without a volume, or a borrow way other than
        // VAR_2, leaves it empty.
        getModel().deleteEntryData("treeentryentity");
        if (StringUtils.isNotEmpty(volumeId) && EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            buildTreeEntry(volumeId);
        }
    }

    /**
     * 批量查看所选分录的档案
     */
    private void batchView(String itemKey) {
        // Only the file and category keys act, and each opens every selected row in one voucher
        // detail tab.
        if("eafc_batch_view_file".equals(itemKey)){
            EntryGrid fileGrid = getControl("eafc_entryentity");
            // The selected rows are read before the data entity is checked; both checks must pass
            // before any row is read.
            int[] selectRows = fileGrid.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "BorrowApplyFormPlugin_15", "eafc-aruse", new Object[]{}));
                return;
            }
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择调阅的文件!", "BorrowApplyFormPlugin_16", "eafc-aruse", new Object[]{}));
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entryentity", item))
                    .collect(Collectors.toList());
            // A row with no business reference gives a null number, and distinct keeps null as its
            // own value. Mixing such a row with classified rows therefore also fails the
            // one-category check.
            List<Object> business = selectDyObjs.stream().map(item -> item.get("eafc_business1.number")).distinct().collect(Collectors.toList());
            // All selected files must share one business category number; two or more distinct
            // numbers stop the view.
            if (business.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一个分类的文件进行调阅!", "BorrowApplyFormPlugin_17", "eafc-aruse", new Object[]{}));
                return;
            }
            // Each row's relation id must parse as a Long; a blank or non-numeric value throws
            // NumberFormatException.
            List<Object> pkIds = selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid1"))).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The viewer gets every selected id in one list under "voucherId" and opens in a new
            // main tab.
            billShowParameter.setCustomParam("voucherId",pkIds);
            BorrowHelper.setBorrowLinkBntVisible(billShowParameter,this.getView());
            // A watermark is added only when the session was opened by link.
            if (BorrowHelper.isLoginByLink(this.getView())) {
                // 水印设置
                this.putWaterMark(billShowParameter);
            }
            this.getView().showForm(billShowParameter);
        }else if("eafc_batch_view_cb".equals(itemKey)){
            // This branch has no single-category check; any selected rows are opened together.
            EntryGrid fileGrid = getControl("eafc_entry_cb");
            int[] selectRows = fileGrid.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "BorrowApplyFormPlugin_15", "eafc-aruse", new Object[]{}));
                return;
            }
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择调阅的文件!", "BorrowApplyFormPlugin_16", "eafc-aruse", new Object[]{}));
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entry_cb", item))
                    .collect(Collectors.toList());
            // Category relation ids are parsed from text, so each selected row must hold a numeric
            // id.
            List<Object> pkIds = selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCustomParam("voucherId",pkIds);
            BorrowHelper.setBorrowLinkBntVisible(billShowParameter,this.getView());
            if (BorrowHelper.isLoginByLink(this.getView())) {
                // 水印设置
                this.putWaterMark(billShowParameter);
            }
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Runs only for BorrowType.VAR_2 and returns false for every other type. It returns true after
     * showing a message when any listed item is already out of storage (status "2"), which blocks
     * the application. Any borrow way other than VAR_1 or VAR_2, including an empty one, falls to
     * the category branch.
     */
    private boolean checkOutStorage() {
        // Only borrow type VAR_2 triggers the storage check. Every other borrow type skips it and
        // the method returns false.
        if (EafcAruseBorrowApplyConstant.BorrowType.VAR_2.getValue().equals(getModel().getValue("eafc_borrow_type"))) {
            if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(getModel().getValue("eafc_borrow_way"))) {
                // 按文件借阅
                //校验文件的出库状态
                DynamicObjectCollection fileEntry = this.getModel().getEntryEntity("eafc_entryentity");
                // The file and volume branches read the status stored on the entry row itself. The
                // category branch instead loads the referenced base bills and reads their status.
                List<DynamicObject> stockFiles = Arrays.stream(fileEntry.toArray(new DynamicObject[0]))
                        .filter(item -> "2".equals(item.getString("eafc_stock_status1")))
                        .collect(Collectors.toList());
                if (!stockFiles.isEmpty()) {
                    // 文件存在已出库实物原件,需确认原件归还入库后才可提交该申请
                    this.showMessage(ResManager.loadKDString("申请单提示", "BorrowApplyFormPlugin_18", "eafc-aruse"),
                            ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_19", "eafc-aruse"),
                            stockFiles, "eafc_base_bill");
                    return true;
                }
            } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(getModel().getValue("eafc_borrow_way"))) {
                // 案卷借阅
                //校验案卷的出库状态
                DynamicObjectCollection volumeEntity = this.getModel().getEntryEntity("eafc_eafc_entryentity");
                List<DynamicObject> stockVolumes = Arrays.stream(volumeEntity.toArray(new DynamicObject[0]))
                        .filter(item -> "2".equals(item.getString("eafc_stock_status2")))
                        .collect(Collectors.toList());
                if (!stockVolumes.isEmpty()) {
                    this.showMessage(ResManager.loadKDString("申请单提示", "BorrowApplyFormPlugin_18", "eafc-aruse"),
                            ResManager.loadKDString("存在已出库原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_20", "eafc-aruse"),
                            stockVolumes, "eafc_volume");
                    return true;
                }
            } else {
                // 按分类借阅
                //校验分类分录中文件的出库状态
                DynamicObjectCollection fileEntry = this.getModel().getEntryEntity("eafc_entry_cb");
                List<Long> categoryBillIds = Arrays.stream(fileEntry.toArray(new DynamicObject[0]))
                        .map(item -> item.getLong("eafc_relation_fid_cb"))
                        .collect(Collectors.toList());
                // All category ids go into one in query. The status comes from the stored base
                // bill, so it reflects the current storage state rather than the state when the
                // row was added.
                QFilter qFilter = new QFilter("id", "in", categoryBillIds);
                // This field list must cover everything showCategoryMessage reads from these
                // objects: id, eafc_file_code and eafc_file_sign.
                DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_file_code,eafc_file_sign,fpy_storage_status", qFilter.toArray());
                List<DynamicObject> storageBills = Arrays.stream(baseBills)
                        .filter(item -> "2".equals(item.getString("fpy_storage_status")))
                        .collect(Collectors.toList());
                if (!storageBills.isEmpty()) {
                    // 文件存在已出库实物原件,需确认原件归还入库后才可提交该申请
                    this.showCategoryMessage(ResManager.loadKDString("申请单提示", "BorrowApplyFormPlugin_18", "eafc-aruse"),
                            ResManager.loadKDString("存在已出库实物原件，需确认原件归还入库后才可提交该申请，对应数据如下", "BorrowApplyFormPlugin_19", "eafc-aruse"),
                            storageBills, "eafc_base_bill");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true to block the application when the entry for the chosen borrow way is empty, or
     * when any referenced file or volume has a modifytime later than this application's
     * createtime. An unrecognised borrow way returns false.
     */
    private boolean checkIfFileModified() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String borrowWay = dataEntity.getString("eafc_borrow_way");
        Date createtime = dataEntity.getDate("createtime");
        // Without a creation time there is nothing to compare against, so the check passes.
        if (createtime == null) return false;
        String billno = dataEntity.getString("billno");
        // Each branch first requires a non-empty entry for its borrow way, then compares every
        // referenced record's modifytime with this bill's createtime.
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) { // 按文件借阅
            // 获取文件分录
            DynamicObjectCollection eafcEntryentity = this.getModel().getEntryEntity("eafc_entryentity");
            if (eafcEntryentity == null || eafcEntryentity.size() == 0) {
                // The file and category branches report with error notifications, and the volume
                // branch uses tip notifications. All three block the submit in the same way.
                this.getView().showErrorNotification(ResManager.loadKDString("借阅申请单内没有文件", "BorrowApplyListPlugin_9", "eafc-aruse"));
                return true;
            }
            // 判断文件修改时间是否大于申请单创建时间
            for (DynamicObject entryentity : eafcEntryentity) {
                Object fid = entryentity.get("eafc_relation_fid1");
                // Rows without a related id are skipped rather than treated as modified.
                if (fid == null) {
                    continue;
                }
                // The comparison is strict, so a change stamped exactly at createtime does not
                // count. A related id that is not numeric makes Long.valueOf throw
                // NumberFormatException. One exists query is issued per row.
                boolean exists = ORM.create().exists(
                        "eafc_base_bill",
                        new QFilter("id", "=", Long.valueOf(fid.toString()))
                                .and("modifytime", ">", createtime).toArray()
                );
                // Stops at the first modified row, so only that row's archive number is reported.
                if (exists) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("借阅申请单 %s 内的文件进行过修改，无法提交，请重新提单", "BorrowApplyListPlugin_10", "eafc-aruse"),
                                    billno,
                                    entryentity.get("eafc_archivenum1")
                            )
                    );
                    return true;
                }
            }
        }
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) { // 案卷借阅
            // 获取案卷分录
            DynamicObjectCollection eafcEntryentity = this.getModel().getEntryEntity("eafc_eafc_entryentity");
            if (eafcEntryentity == null || eafcEntryentity.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("借阅申请单内没有案卷", "BorrowApplyListPlugin_11", "eafc-aruse")
                );
                return true;
            }
            // 判断案卷修改时间是否大于申请单创建时间
            for (DynamicObject entryentity : eafcEntryentity) {
                Object fid = entryentity.get("eafc_relation_fid2");
                if (fid == null) {
                    continue;
                }
                boolean exists = ORM.create().exists(
                        "eafc_volume",
                        new QFilter("id", "=", Long.valueOf(fid.toString()))
                                .and("modifytime", ">", createtime).toArray()
                );
                if (exists) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("借阅申请单 %s 内的案卷进行过修改，无法提交，请重新提单", "BorrowApplyListPlugin_12", "eafc-aruse"),
                                    billno,
                                    entryentity.get("eafc_archivenum2")
                            )
                    );
                    return true;
                }
            }
        }
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) { // 按分类借阅
            // 获取分类分录
            DynamicObjectCollection eafcEntryentity = this.getModel().getEntryEntity("eafc_entry_cb");
            if (eafcEntryentity == null || eafcEntryentity.size() == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("借阅申请单内没有文件", "BorrowApplyListPlugin_9", "eafc-aruse")
                );
                return true;
            }
            // 判断文件修改时间是否大于申请单创建时间
            for (DynamicObject entryentity : eafcEntryentity) {
                Object fid = entryentity.get("eafc_relation_fid_cb");
                if (fid == null) {
                    continue;
                }
                boolean exists = ORM.create().exists("eafc_base_bill",
                        new QFilter("id", "=", Long.valueOf(fid.toString()))
                                .and("modifytime", ">", createtime).toArray());
                if (exists) {
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("借阅申请单 %s 内的文件进行过修改，无法提交，请重新提单", "BorrowApplyListPlugin_10", "eafc-aruse"),
                                    billno,
                                    entryentity.get("eafc_archivenum_cb")
                            )
                    );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one line per out-of-storage row with the storage-in bill number awaiting return. The
     * candidate numbers are collected from borrow applications referencing the same item and from
     * storage-out bills for the item or its box. The first storage-in bill with status "1" or "3"
     * whose fpy_apply_no is among them is then taken.
     */
    private void showMessage(String title, String message, List<DynamicObject> stockObjs, String entityName) {
        // An empty list returns without showing any dialog.
        if (stockObjs.isEmpty()) {
            return;
        }
        StringBuilder resultMsg = new StringBuilder();
        // 查找每条已出库记录对应的待入库单号
        for (DynamicObject stockObj : stockObjs) {
            // billNo stays empty unless a pending storage-in bill is found. billNos gathers
            // candidate numbers for this item only, from borrow applications and storage-out
            // bills.
            String billNo = "";
            List<String> billNos = new ArrayList<>();
            // 借阅申请单单号
            QFilter qFilter;
            if (entityName.equals("eafc_base_bill")) {
                // A base bill can be referenced from the file entry or the category entry of a
                // borrow application, so both are matched.
                qFilter = new QFilter("eafc_entryentity.eafc_relation_fid1", "=", stockObj.getString("eafc_relation_fid1"))
                        .or("eafc_entry_cb.eafc_relation_fid_cb", "=", stockObj.getString("eafc_relation_fid1"));
            } else {
                qFilter = new QFilter("eafc_eafc_entryentity.eafc_relation_fid2", "=", stockObj.getString("eafc_relation_fid2"));
            }
            // Any borrow application referencing the item is included, this bill among them once
            // it is saved, because the filter is not limited to other bills.
            DynamicObject[] borrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno", qFilter.toArray());
            if (borrowBills.length > 0) {
                List<String> billNo1 = Arrays.stream(borrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 出库单单号
            QFilter qFilter1;
            if (entityName.equals("eafc_base_bill")) {
                // A storage-out entry may reference the file itself or the box holding it. Box ids
                // come from eafc_bill_box, so a box checkout also counts for this file.
                qFilter1 = new QFilter("entryentity.fpy_related_id", "=", stockObj.getLong("eafc_relation_fid1"));
                QFilter boxQFilter = new QFilter("eafc_billid", "=", stockObj.getLong("eafc_relation_fid1"));
                DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_boxid", boxQFilter.toArray());
                if (relations.length > 0) {
                    List<Long> list = Arrays.stream(relations).map(item -> item.getLong("eafc_boxid")).collect(Collectors.toList());
                    qFilter1 = qFilter1.or("entryentity.fpy_related_id", "in", list);
                }
            } else {
                qFilter1 = new QFilter("entryentity.fpy_related_id", "=", stockObj.getLong("eafc_relation_fid2"));
                QFilter boxQfilter = new QFilter("id", "=", stockObj.getLong("eafc_relation_fid2"));
                DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "eafc_box", boxQfilter.toArray());
                if (volumes.length > 0) {
                    // The volume is loaded by its own id, so only the first result is used. A box
                    // id of 0 is treated as no box and adds no condition.
                    if (volumes[0].getLong("eafc_box") != 0) {
                        qFilter1 = qFilter1.or("entryentity.fpy_related_id", "=", volumes[0].getLong("eafc_box"));
                    }
                }
            }
            // Storage-out numbers are taken from fpy_store_out_no, whatever status the storage-out
            // bill is in.
            DynamicObject[] storageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", qFilter1.toArray());
            if (storageOutBills.length > 0) {
                List<String> billNo1 = Arrays.stream(storageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 入库单单号
            List<QFilter> qFilters = new ArrayList<>();
            // A storage-in bill counts only in status 1 or 3, and only when its fpy_apply_no is
            // one of the collected numbers.
            List<String> billStatusValues = Arrays.asList("1", "3");
            qFilters.add(new QFilter("billstatus", "in", billStatusValues));
            qFilters.add(new QFilter("fpy_apply_no", "in", billNos));
            DynamicObject[] storageInBills = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no", qFilters.toArray(new QFilter[0]));
            if (storageInBills.length > 0) {
                // Only the first storage-in bill returned is shown. With several matches, which
                // one appears depends on load order. If none matches, the line shows an empty
                // number.
                billNo = storageInBills[0].getString("fpy_apply_no");
            }
            if (entityName.equals("eafc_base_bill")) {
                String fileCode = stockObj.getString("eafc_file_code1");
                String fileSign = stockObj.getString("eafc_file_sign1");
                // The label is code and sign joined by "_", left-aligned and padded to 20
                // characters by %-20s. For example, code "A01" and sign "X" give "A01_X" followed
                // by 15 spaces. A null part is printed as "null".
                String combined = fileCode + "_" + fileSign;
                resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
            } else {
                // When no pending storage-in bill is found for a volume, the volume line is
                // replaced by one line per file inside it that is still out of storage (status
                // "2", linked by eafc_volume_relationid), each with its own lookup. A volume with
                // no such files then adds nothing to the message.
                if (StringUtil.isEmpty(billNo)) {
                    // 获取案卷内已出库的文件
                    QFilter qFilter5 = new QFilter("fpy_storage_status", "=", "2");
                    QFilter qFilter9 = new QFilter("eafc_volume_relationid", "=", stockObj.getLong("eafc_relation_fid2"));
                    List<QFilter> qFilters2 = new ArrayList<>();
                    qFilters2.add(qFilter5);
                    qFilters2.add(qFilter9);
                    DynamicObject[] storageRelationFiles = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_file_code,eafc_file_sign", qFilters2.toArray(new QFilter[0]));
                    for (DynamicObject storageRelationFile : storageRelationFiles) {
                        // 借阅申请单单号
                        QFilter qFilter10 = new QFilter("eafc_entryentity.eafc_relation_fid1", "=", storageRelationFile.getString("id"))
                                .or("eafc_entry_cb.eafc_relation_fid_cb", "=", storageRelationFile.getString("id"));
                        DynamicObject[] relationBorrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno", qFilter10.toArray());
                        // Reset for each file so that application or storage-out numbers from the
                        // volume or from the previous file are not carried into this file's
                        // lookup.
                        billNos = new ArrayList<>();
                        billNo = "";
                        // Storage-out numbers are used here only when no borrow application
                        // references the file. The outer lookup combines both sources instead.
                        if (relationBorrowBills.length > 0) {
                            List<String> billNo1 = Arrays.stream(relationBorrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                            billNos.addAll(billNo1);
                        } else {
                            // 出库单单号
                            QFilter qFilter6 = new QFilter("entryentity.fpy_related_id", "=", storageRelationFile.getLong("id"));
                            DynamicObject[] relStorageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", qFilter6.toArray());
                            if (relStorageOutBills.length > 0) {
                                List<String> billNo1 = Arrays.stream(relStorageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                                billNos.addAll(billNo1);
                            }
                        }
                        // 入库单单号
                        List<QFilter> qFilters1 = new ArrayList<>();
                        qFilters1.add(new QFilter("billstatus", "in", billStatusValues));
                        qFilters1.add(new QFilter("fpy_apply_no", "in", billNos));
                        DynamicObject[] relStorageInBills = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no", qFilters1.toArray(new QFilter[0]));
                        if (relStorageInBills.length > 0) {
                            billNo = relStorageInBills[0].getString("fpy_apply_no");
                        }
                        String fileCode = storageRelationFile.getString("eafc_file_code");
                        String fileSign = storageRelationFile.getString("eafc_file_sign");
                        String combined = fileCode + "_" + fileSign;
                        resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
                    }
                } else {
                    // Volume lines use the volume number and eafc_file_sign2 from the entry row
                    // rather than file fields.
                    String volumeNum = stockObj.getString("eafc_volume");
                    String volumeSign = stockObj.getString("eafc_file_sign2");
                    String combined = volumeNum + "_" + volumeSign;
                    resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
                }
            }

        }
        this.getView().showMessage(message, resultMsg.toString(), MessageTypes.Default);
    }

    /**
     * Same lookup as the file branch of showMessage, but the inputs are loaded base bills. Their
     * own id, eafc_file_code and eafc_file_sign are therefore read directly instead of entry-row
     * columns.
     */
    private void showCategoryMessage(String title, String message, List<DynamicObject> categoryBills, String entityName) {
        // An empty list returns without showing any dialog.
        if (categoryBills.isEmpty()) {
            return;
        }
        StringBuilder resultMsg = new StringBuilder();
        // 查找每个已出库文件对应的待入库单号
        for (DynamicObject bill : categoryBills) {
            String billNo = "";
            List<String> billNos = new ArrayList<>();
            // 借阅申请单单号
            QFilter qFilter = new QFilter("eafc_entry_cb.eafc_relation_fid_cb", "=", bill.getString("id"))
                    .or("eafc_entryentity.eafc_relation_fid1", "=", bill.getString("id"));
            DynamicObject[] borrowBills = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno", qFilter.toArray());
            if (borrowBills.length > 0) {
                List<String> billNo1 = Arrays.stream(borrowBills).map(obj -> obj.getString("billno")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 出库单的单据号
            QFilter qFilter1 = new QFilter("entryentity.fpy_related_id", "=", bill.getLong("id"));
            // Box relations come from eafc_bill_box, so a checkout of the box also counts for the
            // file, as in the file branch of showMessage.
            QFilter boxQFilter = new QFilter("eafc_billid", "=", bill.getLong("id"));
            DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_boxid", boxQFilter.toArray());
            if (relations.length > 0) {
                List<Long> collect = Arrays.stream(relations).map(obj -> obj.getLong("eafc_boxid")).collect(Collectors.toList());
                qFilter1 = qFilter1.or("entryentity.fpy_related_id", "in", collect);
            }
            DynamicObject[] storageOutBills = BusinessDataServiceHelper.load("fpy_storage_out", "id,billstatus,fpy_store_out_no", qFilter1.toArray());
            if (storageOutBills.length > 0) {
                List<String> billNo1 = Arrays.stream(storageOutBills).map(obj -> obj.getString("fpy_store_out_no")).collect(Collectors.toList());
                billNos.addAll(billNo1);
            }
            // 入库单单号
            List<QFilter> qFilters = new ArrayList<>();
            List<String> billStatusValues = Arrays.asList("1", "3");
            qFilters.add(new QFilter("billstatus", "in", billStatusValues));
            qFilters.add(new QFilter("fpy_apply_no", "in", billNos));
            DynamicObject[] storageInBills = BusinessDataServiceHelper.load("fpy_storage_in", "fpy_apply_no", qFilters.toArray(new QFilter[0]));
            if (storageInBills.length > 0) {
                billNo = storageInBills[0].getString("fpy_apply_no");
            }

            String fileCode = bill.getString("eafc_file_code");
            String fileSign = bill.getString("eafc_file_sign");
            String combined = fileCode + "_" + fileSign;
            resultMsg.append(String.format(ResManager.loadKDString("%-20s 待入库单号:%s\n", "BorrowApplyFormPlugin_21", "eafc-aruse"), combined, billNo));
        }
        this.getView().showMessage(message, resultMsg.toString(), MessageTypes.Default);

    }

    /**
     * 打开档案文件携带参数-分录带入【档案文件】
     */
    private void openAddFilePage() {
        // Stops before any query or list is built, so a user without the query permission sees
        // only the tip.
        boolean hasPerm = PageUtils.checkPerm("earuse", "eafc_base_bill", "47150e89000000ac");
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("当前操作用户未授权\"档案文件\"查询权限无法查看文件数据，请先授权！",
                    "BorrowApplyFormPlugin_33", "eafc-aruse"));
            return;
        }

        // 获取拥有查询权限的档案机构
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(userId, "earuse",
                "eafc_base_bill", "47150e89000000ac");

        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_base_bill_pc", true);
        lsp.setCaption(ResManager.loadKDString("文件级检索", "BorrowApplyFormPlugin_34", "eafc-aruse"));
        // 排除OTHER_LIST中各业务范畴下的数据
        QFilter filter = new QFilter("eafc_business.number", "not in", OTHER_LIST);
        // 分类为PZ的业务范畴，须属于分离凭证的范畴或eafc_fcategory_code为PZ
        addBusinessTypeFilter(filter);
        // With permission on all archive orgs, no org condition is added and every archive org's
        // files are listed.
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter.and("eafc_arcorg.id", "in", permOrgIds);
        }
        // 排除已存在分录中的档案文件
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("eafc_entryentity");
        // Every existing row must hold a numeric eafc_relation_fid1, otherwise parsing throws
        // before the list opens. The set also collapses repeated ids.
        Set<Long> fileIds = coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid1"))).collect(Collectors.toSet());
        if (!fileIds.isEmpty()) {
            filter.and("id", "not in", fileIds);
        }
        // 【数据状态】已归档
        filter.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());

        lsp.getListFilterParameter().setFilter(filter);
        // The action id returned in the close callback identifies which picker was closed.
        lsp.setCloseCallBack(new CloseCallBack(this, "addFileItem"));
        this.getView().showForm(lsp);
    }

    /**
     * ANDs the business-type rule into the given filter in place. Nothing is returned.
     */
    private void addBusinessTypeFilter(QFilter filter) {
        QFilter categoryFilter = new QFilter("eafc_business.eafc_category.number", "=", "PZ");
        QFilter separateFilter = new QFilter("eafc_isseparate", "=", true);
        // 分离凭证的业务范畴集合
        DynamicObjectCollection result = QueryServiceHelper.query("eafc_category_edit", "eafc_category.id", separateFilter.toArray());
        // Category ids of zero or less are dropped. A PZ business can then still pass through its
        // fcategory code alone.
        List<Long> separateCategoryIds = result.stream().map(obj -> obj.getLong("eafc_category.id")).filter(id -> id != null && id > 0).collect(Collectors.toList());

        QFilter separateCategoryFilter = new QFilter("eafc_business.id", "in", separateCategoryIds);
        separateCategoryFilter.or("eafc_business.eafc_fcategory_code", "=", "PZ");
        categoryFilter.and(separateCategoryFilter);
        // The OR is built inside categoryFilter before it is ANDed into the caller's filter, so it
        // only widens the business-type test and never loosens the permission, exclusion or status
        // conditions. The result is (category PZ and (separated business or fcategory code PZ)) or
        // category not PZ. So a PZ business with neither flag is dropped, and any non-PZ business
        // passes.
        categoryFilter.or(new QFilter("eafc_business.eafc_category.number", "!=", "PZ"));
        filter.and(categoryFilter);
    }

    private void openAddVolumePage() {
        // Same permission gate as for files, checked against the volume entity.
        boolean hasPerm = PageUtils.checkPerm("earuse", "eafc_volume", "47150e89000000ac");
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("当前操作用户未授权\"组卷\"查询权限无法查看案卷数据，请先授权！",
                    "BorrowApplyFormPlugin_31", "eafc-aruse"));
            return;
        }

        // 获取拥有查询权限的档案机构
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(userId, "earuse",
                "eafc_volume", "47150e89000000ac");

        // Volumes open in their own multi-select list eafc_volume_pc, and the picks return as
        // addVolumeItem.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("eafc_volume_pc", true);
        lsp.setCaption(ResManager.loadKDString("案卷级检索", "BorrowApplyFormPlugin_32", "eafc-aruse"));

        // The filter starts as null and each later condition either starts it or is ANDed onto it.
        // This way the org restriction appears only when it applies.
        QFilter filter = null;
        // The org restriction is added only when the user lacks permission on all archive orgs.
        if (!permResult.hasAllOrgPerm()) {
            List<Long> permOrgIds = permResult.getHasPermOrgs();
            filter = new QFilter("eafc_arcorg.id", "in", permOrgIds);
        }

        // 排除已存在分录中的组卷
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("eafc_eafc_entryentity");
        // Volume rows live in a separate entry, keyed by eafc_relation_fid2. The same numeric-id
        // rule applies as for file rows.
        Set<Long> volumeIds = coll.stream().map(entry -> Long.parseLong(entry.getString("eafc_relation_fid2"))).collect(Collectors.toSet());
        if (!volumeIds.isEmpty()) {
            QFilter excludeFilter = new QFilter("id", "not in", volumeIds);
            if (filter != null) {
                filter.and(excludeFilter);
            } else {
                filter = excludeFilter;
            }
        }

        // 【数据状态】已归档
        QFilter archivedFilter = new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        if (filter != null) {
            filter.and(archivedFilter);
        } else {
            filter = archivedFilter;
        }

        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, "addVolumeItem"));
        this.getView().showForm(lsp);
    }

    /**
     * Opens the voucher retrieval list as a 1200 by 800 modal, passing the parent page and the
     * chosen archive org.
     */
    private void openAddVoucherPage() {
        ListShowParameter lsp = new ListShowParameter();
        // The generic bos_list form shows the voucher retrieval entity named by setBillFormId.
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_voucher_retrieval");
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        lsp.setCustomParam("selectdata","selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        // Passes the current bill status to the retrieval list along with the parent page id.
        lsp.setCustomParam("billstatus",this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);

        lsp.setCloseCallBack( new CloseCallBack( this,"addVoucherItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // When no archive org is chosen on the header, the focus-org parameter is left out
        // entirely.
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    /**
     * Opens the bill report as a modal with the same parameters as the voucher picker.
     */
    private void openAddBillPage() {
        ReportShowParameter lsp = new ReportShowParameter();
        // Bills open from the eafc_fr_bill_report report, and addBillItem loads the picked keys
        // from eafc_bill.
        lsp.setFormId("eafc_fr_bill_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        lsp.setCustomParam("selectdata","selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        lsp.setCustomParam("billstatus",this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);

        lsp.setCloseCallBack( new CloseCallBack( this,"addBillItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    /**
     * Opens the invoice report as a modal with the same parameters as the voucher picker.
     */
    private void openAddInvoicePage() {
        ReportShowParameter lsp = new ReportShowParameter();
        // Invoices open from eafc_fr_invoice_report, and addInvoiceItem treats the picked values
        // as serial numbers rather than primary keys.
        lsp.setFormId("eafc_fr_invoice_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        lsp.setCustomParam("selectdata","selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        lsp.setCustomParam("billstatus",this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);

        lsp.setCloseCallBack( new CloseCallBack( this,"addInvoiceItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    /**
     *  档案-携带
     */
    private void addFileItem(Object[] pkArray) {
        // The list can return primary keys as strings, so they are converted to Long before
        // loading. A non-numeric string throws NumberFormatException.
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        // Keys that do not load are dropped, and rows are created only for the files found.
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        // If none of the selected keys load, nothing is added and no rows are created.
        if (eafcFile == null || eafcFile.length == 0) {
            return;
        }

        // The returned row indexes follow the order of the loaded objects. index[i] must advance
        // in step with the loop, or values land on the wrong row.
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);
        int i = 0;
        for (DynamicObject value : eafcFile) {

            this.getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            this.getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);
            Date eafcPeriod = value.getDate("eafc_period");
            String format = "yyyy-MM";
            // Only zh_CN uses the localized year-month pattern. Every other language keeps the
            // numeric "yyyy-MM" form.
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            // The period is stored as formatted text, so rows added under another language keep
            // the text they were given when added.
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period1", period, index[i]);
            this.getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            // batchView compares this business reference through eafc_business1.number, so that
            // one batch view covers a single category.
            this.getModel().setValue("eafc_business1", value.get("eafc_business"), index[i]);
            this.getModel().setValue("eafc_relation_fid1",value.get("id"),index[i]);

            // checkOutStorage reads this value back as eafc_stock_status1, and 2 blocks
            // submission. It holds the state from when the file was added.
            this.getModel().setValue("eafc_stock_status1", value.get("fpy_storage_status"),index[i]);
            // The shelf location is optional. Without it, the location column stays empty.
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_file",location.get("name"),index[i]);
            }
            i++;
        }
    }

    /**
     * Also writes the header borrow type and a comma-joined id list of the picked files.
     */
    private void addFileItemOld(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        // Same key handling and row filling as addFileItem, but without the business reference or
        // storage status.
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (eafcFile == null || eafcFile.length == 0) {
            return;
        }

        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for(DynamicObject value :eafcFile){

            this.getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            this.getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);
            Date eafcPeriod = value.getDate("eafc_period");
            String format = "yyyy-MM";
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period1", period, index[i]);
            this.getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_relation_fid1",value.get("id"),index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_file",location.get("name"),index[i]);
            }

            // Written without a row index, so it sets the header borrow type. Once any loaded
            // file's entity status is not "1", the value becomes "2", and later files never set it
            // back.
            if(!"1".equals(value.get("eafc_entity_status"))){
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }

            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return above means at least one id was appended, so a trailing comma always
        // exists here. For example, ids 11 and 12 give "11,12," and then "11,12".
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists",idList);
    }

    /**
     *  组卷-携带
     */
    private void addVolumeItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        // Volumes that do not load are dropped, and no rows are created when none load.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        // Rows are created in one batch, and index[i] is matched to the i-th loaded volume.
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            long volumeId = value.getLong("id");
            QFilter filter = new QFilter("eafc_volume_relationid", "=", volumeId);
            // One query per selected volume counts the files linked to it through
            // eafc_volume_relationid. Selecting n volumes runs n extra loads.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[]{filter});
            if (dynamicObjects != null) {
                // The count is written only when the load returns an array.
                getModel().setValue("filecnt",dynamicObjects.length,index[i]);
            }
            this.getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            // The volume name goes into eafc_file_sign2, which showMessage prints after the volume
            // number in its out-of-storage lines.
            this.getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String format = "yyyy-MM";
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period2", period, index[i]);
            this.getModel().setValue("eafc_org", value.get("eafc_org"), index[i]);//立卷单位
            this.getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);//档案机构
            this.getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);
            // Volume source fields carry doubled or tripled eafc_ prefixes, such as
            // eafc_eafc_eafc_entity_status, and must be read exactly as written.
            this.getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);//是否组卷
            this.getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            this.getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_relation_fid2", value.get("id"), index[i]);

            // checkOutStorage's volume branch reads this value back as eafc_stock_status2, and 2
            // blocks submission.
            this.getModel().setValue("eafc_stock_status2", value.get("fpy_storage_status"), index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                this.getModel().setValue("eafc_location_volume", location.get("name"), index[i]);
            }
            i++;
        }
    }

    /**
     * Also writes the header borrow type and a comma-joined id list of the picked volumes.
     */
    private void addVolumeItemOld(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map((pk) -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String)pk);
            }
            return pk;
        }).toArray();
        // Same loading as addVolumeItem, but without the file count or storage status.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        int[] index = this.getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for(DynamicObject value :eafcVolume){

            this.getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String format = "yyyy-MM";
            if (RequestContext.get().getLang() == Lang.zh_CN) {
                format = ResManager.loadKDString("yyyy年MM月", "BorrowApplyFormPlugin_22", "eafc-aruse");
            }
            String period = DateUtils.formatDate(eafcPeriod, format);
            this.getModel().setValue("eafc_period2", period, index[i]);
            this.getModel().setValue("eafc_org", value.get("eafc_org"),index[i]);//立卷单位
            this.getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);//档案机构
            this.getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);//是否组卷
            this.getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            this.getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_relation_fid2",value.get("id"),index[i]);

            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if(null != location){
                this.getModel().setValue("eafc_location_volume",location.get("name"),index[i]);
            }
            // Same header-level rule as for files, keyed on the volume's entity status. One volume
            // not equal to "1" is enough to switch the borrow type to "2".
            if(!"1".equals(value.get("eafc_eafc_eafc_entity_status"))){
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // At least one volume was loaded, so there is always a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists",idList);
    }

    /**
     * 【档案文件】+【组卷】
     */
    private void initVolumeFileList(){
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefile_in_inh");
        // Opens embedded rather than as a dialog, so the target key must name an existing panel on
        // this form.
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setCustomParam("CUS_INIT", "CUS_INIT");
        lsp.getOpenStyle().setTargetKey("eafc_advconchildpanelap1");
        lsp.setShowTitle(false);
        this.getView().showForm(lsp);
    }

    /**
     * 获取借阅单编号
     */
    private String getBorrowNo() {
        // The date is taken once, so the key and the returned number always carry the same day,
        // even at midnight.
        String date = DateUtils.getDate("yyyyMMdd");
        // The key carries the day, so numbering restarts at 1 each day. incrBy runs in the shared
        // cache, so concurrent requests on different nodes get distinct numbers.
        long incr = CACHE.incrBy(REDIS_JY_KEY + date, 1);
        // The one-day expiry is reset on every call, so a day's counter is dropped about a day
        // after its last use.
        CACHE.expireAfter(REDIS_JY_KEY + date, 86400);
        // Example: the 12th number issued on a day becomes JYD_ plus the eight-digit date plus
        // 0012. The counter is padded to at least four digits, so past 9999 it widens to five.
        return String.format("JYD_%s%04d", date, incr);
    }

    /**
     * 根据单据标识打开页面
     */
    private void showBank(String billUuid) {
        // FormShowUtil builds the show parameter from the bill's unique id.
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(billUuid);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 显示发票详情
     */
    private void showInvoice(String serialNo) {
        QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
        // queryOne returns one row, so only one invoice's download_url is read.
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("eafc_invoice", "download_url", new QFilter[]{serialNoQf});
        // Nothing is shown when no invoice has this serial number.
        if (mainInvoice != null) {
            String url = mainInvoice.getString("download_url");
            FormShowUtil.showSingleFileOfFileUrl(ResManager.loadKDString("查看发票","BorrowApplyFormPlugin_25","eafc-aruse",new Object[0]), url, this.getView(), null);
        }
    }

    /**
     * 显示凭证详情
     */
    private void showVoucherDetail(DynamicObject rowData) {


        FormShowParameter billShowParameter = new FormShowParameter();
        // The row must carry eafc_relation_fid_pz, because its text becomes the single voucher id.
        Object rsId = rowData.getString("eafc_relation_fid_pz");
        // Only the value "1" opens eafc_voucher_view. Any other value, including the "2" fallback
        // used when no config row exists, opens eafc_voucher_details.
        billShowParameter.setFormId(StringUtils.equals(this.getUnifiedAccessSwitch(), "1")?"eafc_voucher_view":"eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //单据状态 ： 查看
        billShowParameter.setStatus(OperationStatus.VIEW);
        //凭证id
        billShowParameter.setCustomParam("voucherId", Collections.singletonList(rsId.toString()));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 获取统一访问开关
     */
    private String  getUnifiedAccessSwitch() {

        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");

        // The config row is matched by eafc_configkey, and its eafc_configvalue is returned as
        // stored.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if(null != dynamicObject ){
           return dynamicObject.getString("eafc_configvalue");
        } else {
            // Used when no unified_access_switch row exists in the global params.
            return "2";
        }
    }

    /**
     * 查看文件水印处理
     */
    private void putWaterMark(FormShowParameter parameter) {

        // The current user is the default watermark user. A link login replaces it with the
        // matched borrower or, failing that, the creator.
        long waterMarkUserId = RequestContext.get().getCurrUserId();
        // Link logins identify the borrower through the "loginUser" custom param. The remark text
        // is built only in this branch.
        if (BorrowHelper.isLoginByLink(this.getView())) {
            String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
            String loginUser = this.getView().getFormShowParameter().getCustomParam("loginUser");
            //借阅人和电话
            String borrowUser = "";
            String borrowPhone = "";
            long borrowUserId = waterMarkUserId;
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_entry_borrow");
            if (entries != null && StringUtil.isNotBlank(loginUser)) {
                for (DynamicObject entry : entries) {
                    // The link login value is matched against the phone column. The first matching
                    // row wins and later rows with the same phone are ignored.
                    if (loginUser.equals(entry.getString("eafc_borrowphone"))) {
                        borrowUser = entry.getString("eafc_borrowuser");
                        borrowPhone = entry.getString("eafc_borrowphone");
                        DynamicObject borrowUserObj = (DynamicObject) entry.get("eafc_borrowuser_select");
                        // Only a positive id replaces the default of the current user.
                        if (borrowUserObj != null && borrowUserObj.getLong("id") > 0) {
                            borrowUserId = borrowUserObj.getLong("id");
                        }
                        break;
                    }
                }
            }
            // The creator is used only when no positive id has been found so far.
            if (borrowUserId <= 0) {
                DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
                if (creator != null && creator.getLong("id") > 0) {
                    borrowUserId = creator.getLong("id");
                }
            }

            // The remark is the borrower name, then the last four digits of the phone, then a
            // space and the reason. Example: name A, phone 12345678, reason x gives "A5678 x".
            // Phones shorter than four digits are appended whole.
            String remark = borrowUser;
            if (StringUtil.isNotBlank(borrowPhone)) {
                if (borrowPhone.length() >= 4) {
                    remark += borrowPhone.substring(borrowPhone.length() - 4);
                } else {
                    remark += borrowPhone;
                }
            }
            if (StringUtil.isNotBlank(borrowRemark)) {
                remark += " " + borrowRemark;
            }

            // The watermark JSON is set only when a setting exists. The user id and remark are set
            // either way.
            WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
            if (waterMark != null) {
                parameter.setCustomParam("PARAM_WATERMASK_JSON", JSON.toJSONString(waterMark));
            }
            // In the link branch, PARAM_WATERMASK_USER is the borrower's user id when the matched
            // row has one.
            parameter.setCustomParam("PARAM_WATERMASK_USER", borrowUserId);
            parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
        } else {
            WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
            if (waterMark != null) {
                String waterMarkJson = JSON.toJSONString(waterMark);
                parameter.setCustomParam("PARAM_WATERMASK_JSON", waterMarkJson);
            }
            // This branch sets no remark, only the current user.
            parameter.setCustomParam("PARAM_WATERMASK_USER", waterMarkUserId);
        }
    }

    /**
     * 设置用户信息
     */
    private void setUserInfo(long userId, int rowIndex) {
        // The user is used without a null check, so userId must identify an existing bos_user.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // The phone written here is what link-login matching later compares against loginUser.
        this.getModel().setValue("eafc_borrowuser", user.get("name"), rowIndex);
        this.getModel().setValue("eafc_borrowuser_select", user, rowIndex);
        this.getModel().setValue("eafc_borrowemail", user.get("email"), rowIndex);
        this.getModel().setValue("eafc_borrowphone", user.get("phone"), rowIndex);
    }

    /**
     * 借阅部门
     */
    private void setBorrowDeptInfo(Long userId, int rowIndex) {
        // Uses the user's main organisation, while the department picker in beforeF7Select allows
        // every organisation the user joined.
        Long orgsUserJoin = UserServiceHelper.getUserMainOrgId(userId);
        // The department fields are left as they were when the user has no main org.
        if (ObjectUtil.isNotNull(orgsUserJoin)) {
            // The organisation is used without a null check, so the main org id must load as a
            // bos_org.
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgsUserJoin, "bos_org");
            this.getModel().setValue("eafc_borrowdept", bosOrg.getString("name"), rowIndex);
            this.getModel().setValue("eafc_borrowdept_select", bosOrg, rowIndex);
        }
    }

    /**
     * 验证下载权限
     */
    private boolean verityDownLoadPermission() {

        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        // A blank user id or "-1" skips the permission check and allows the download.
        if ("-1".equals(userId) || StringUtil.isBlank(userId)) {
            return true;
        }
        // Permission is checked against the voucher details form's app, whatever category is being
        // downloaded.
        MainEntityType metaDataType = MetadataServiceHelper.getDataEntityType("eafc_voucher_details");
        String appId = metaDataType.getAppId();
        // Permission is checked in the request's current organisation.
        long orgId = context.getOrgId();
        // The permission item is looked up by number QXX0001, and only the first match's id is
        // checked.
        DynamicObjectCollection permDyObj = QueryServiceHelper.query("perm_permitem", "id", new QFilter("number", "=", "QXX0001").toArray());
        // If the permission item is not defined, the download is allowed.
        if (permDyObj.size() == 0) {
            return true;
        }
        // Only the result 1 counts as granted.
        int hasPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, appId, "eafc_voucher_details", permDyObj.get(0).getString("id"));
        return hasPerm == 1;
    }

    /**
     * 验证下载权限后按按钮执行下载
     */
    private void verityPermissionDo(String itemKey) {
        // Permission is checked before any selection check. A user without permission gets this
        // tip even when no row is selected.
        if (!verityDownLoadPermission()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有批量调阅-查询的权限,无法下载","BorrowApplyFormPlugin_26","eafc-aruse",new Object[0]));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // This key also contains "eafc_batchdown", so it must be tested before the generic branch
        // below.
        if ("eafc_batchdown_file1".equals(itemKey)) {
            EntryGrid fileGrid = this.getControl("eafc_entryentity");
            int[] selectRows = fileGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!","BorrowApplyFormPlugin_27","eafc-aruse",new Object[0]));
                return;
            }
            // File downloads read ids from eafc_relation_fid1 of the selected file rows.
            this.batchDownLoadFiles(dataEntity, selectRows, "eafc_entryentity", "eafc_relation_fid1");
        }
        else if (itemKey.contains("eafc_batchdown")) {
            switch (itemKey) {
                case "eafc_batchdown_pz":   // 下载凭证
                    // Each category maps to its own entry and relation field, and batchdown reads
                    // the selection from the grid with the same key as the entry.
                    this.batchdown("eafc_entry_pz", "eafc_relation_fid_pz");
                    break;
                case "eafc_batchdown_dj":   // 下载单据
                    this.batchdown("eafc_entry_dj", "eafc_relation_fid_dj");
                    break;
                case "eafc_batchdown_fp":   // 下载发票
                    this.batchdown("eafc_entry_fp", "eafc_relation_fid_fp");
                    break;
                case "eafc_batchdown_yhhd":   // 下载银行回单
                    this.batchdown("eafc_entry_yhhd", "eafc_relation_fid_yhhd");
                    break;
                case "eafc_batchdown_zz":
                    this.batchdown("eafc_entry_zz", "eafc_relation_fid_zz");
                    break;
                case "eafc_batchdown_mxz":
                    this.batchdown("eafc_entry_mxz", "eafc_relation_fid_mxz");
                    break;
                case "eafc_batchdown_xjrj":
                    this.batchdown("eafc_entry_xjrj", "eafc_relation_fid_xjrj");
                    break;
                case "eafc_batchdown_yhck":
                    this.batchdown("eafc_entry_yhck", "eafc_relation_fid_yhck");
                    break;
                case "eafc_batchdown_gdzc":
                    this.batchdown("eafc_entry_gdzc", "eafc_relation_fid_gdzc");
                    break;
                case "eafc_batchdown_nb":
                    this.batchdown("eafc_entry_nb", "eafc_relation_fid_nb");
                    break;
                case "eafc_batchdown_bnb":
                    this.batchdown("eafc_entry_bnb", "eafc_relation_fid_bnb");
                    break;
                case "eafc_batchdown_jb":
                    this.batchdown("eafc_entry_jb", "eafc_relation_fid_jb");
                    break;
                case "eafc_batchdown_yb":
                    this.batchdown("eafc_entry_yb", "eafc_relation_fid_yb");
                    break;
                case "eafc_batchdown_dzd":
                    this.batchdown("eafc_entry_dzd", "eafc_relation_fid_dzd");
                    break;
                case "eafc_batchdown_sw":
                    this.batchdown("eafc_entry_sw", "eafc_relation_fid_sw");
                    break;
                case "eafc_batchdown_ye":
                    this.batchdown("eafc_entry_ye", "eafc_relation_fid_ye");
                    break;
                case "eafc_batchdown_cb":
                    // There is no break here. Control reaches default, which only breaks, so
                    // nothing else runs.
                    batchdownCb();
                default:
                    break;
            }
        }
    }


    /**
     * 批量下载文件
     */
    private void batchDownLoadFiles(DynamicObject dataEntity, int[] selectRows, String entryKey, String fieldKey) {
        try {

            // Any exception, including a non-numeric id in Long.parseLong, ends the whole batch
            // with one generic failure tip.
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity(entryKey, item)).collect(Collectors.toList());
            JSONArray fileIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString(fieldKey))).forEach(fileIds::add);
            String taskName = this.generateBorrowTaskName(ResManager.loadKDString("文件批量下载","BorrowApplyFormPlugin_31","eafc-aruse",new Object[0]));
            // Link logins download directly and increase the borrower's download count. Other
            // logins queue an export task and leave the count unchanged.
            if (BorrowHelper.isLoginByLink(getView())) {
                // A direct download packages the selected files into one zip and sends it to the
                // browser. The other path runs as a background job.
                directDownloadFiles(fileIds, "file");
                this.updateUserDownloadTimes();
            } else {
                createFileExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("下载文件失败","BorrowApplyFormPlugin_29","eafc-aruse",new Object[0]));
        }
    }

    /**
     * 卷内批量下载文件
     */
    private void batchDownLoadFilesInVolume(DynamicObject dataEntity, int[] selectRows) {
        try {
            // Same flow as batchDownLoadFiles, but reads the fileid column of treeentryentity.
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity("treeentryentity", item)).collect(Collectors.toList());
            JSONArray fileIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("fileid"))).forEach(fileIds::add);
            String taskName = this.generateBorrowTaskName(ResManager.loadKDString("卷内批量下载","BorrowApplyFormPlugin_34","eafc-aruse",new Object[0]));
            if (BorrowHelper.isLoginByLink(getView())) {
                directDownloadFiles(fileIds, "file");
                this.updateUserDownloadTimes();
            } else {
                createFileExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("下载文件失败","BorrowApplyFormPlugin_29","eafc-aruse",new Object[0]));
        }
    }

    /**
     * 生成借阅下载任务名称
     */
    private String generateBorrowTaskName(String operationName) {
        String billNo = (String) this.getModel().getValue("billno");
        // The name combines a fixed module label, this bill's number and the operation label,
        // joined by DownLoadUtils.
        return DownLoadUtils.generateTaskName(ResManager.loadKDString("借阅管理","BorrowApplyFormPlugin_35","eafc-aruse",new Object[0]), billNo, operationName);
    }

    /**
     * 更新打印次数
     */
    private void updateUserPrintTimes() {
        DynamicObject borrowManage = queryBorrowManageByApplyNo();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object loginUser = formShowParameter.getCustomParam("loginUser");
        // loginUser is compared as text with each row's phone. Every row must have a phone,
        // because equals is called on it.
        if (ObjectUtil.isNotNull(loginUser) && borrowManage != null) {
            DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
            coll.forEach(entry -> {
                // Every row whose phone matches is incremented, unlike the watermark lookup, which
                // stops at the first match.
                if (entry.getString("eafc_borrowphone").equals(String.valueOf(loginUser))) {
                    entry.set("printtimes", entry.getInt("printtimes") + 1);
                }
            });
        }
        // The loaded bill is saved whenever it is found, even when no login user is present and
        // nothing changed.
        if(borrowManage != null){
            SaveServiceHelper.update(borrowManage);
        }
    }

    /**
     * 更新下载次数
     */
    private void updateUserDownloadTimes() {
        DynamicObject borrowManage = queryBorrowManageByApplyNo();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object loginUser = formShowParameter.getCustomParam("loginUser");
        // Same row matching as the print counter. Every row must have a phone, because equals is
        // called on it.
        if (ObjectUtil.isNotNull(loginUser) && borrowManage != null) {
            DynamicObjectCollection coll = borrowManage.getDynamicObjectCollection("eafc_borrow_entryentity");
            coll.forEach(entry -> {
                // Every matching row's download count goes up by one per batch, not per file.
                if (entry.getString("eafc_borrowphone").equals(String.valueOf(loginUser))) {
                    entry.set("downloadtimes", entry.getInt("downloadtimes") + 1);
                }
            });
        }
        if(borrowManage != null){
            SaveServiceHelper.update(borrowManage);
        }

    }

    /**
     * 根据申请单号查询借阅单数据
     */
    private DynamicObject queryBorrowManageByApplyNo() {
        DynamicObject borrowApplyObj = this.getModel().getDataEntity();
        // Matches this form's billno, while setRemainCountValue matches eafc_borrow_no. The save
        // handler copies billno into eafc_borrow_no, so both lookups agree after a save.
        String borrowNo = borrowApplyObj.getString("billno");
        // Only the phone and the two counters are loaded, which is what the counter updates read
        // and change.
        String selectProperties = "eafc_borrow_entryentity.eafc_borrowphone, eafc_borrow_entryentity.downloadtimes, eafc_borrow_entryentity.printtimes";
        // The bill is found by matching this form's billno against eafc_borrow_no. The result is
        // null when none exists, and callers then skip the update.
        return BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", selectProperties, new QFilter[]{new QFilter("eafc_borrow_no", "=", borrowNo)});
    }
    /**
     * 分类批量下载通用方法
     */
    private void batchdown(String entryKey, String fieldKey) {
        EntryGrid fileGrid = this.getControl(entryKey);

        int[] selectRows = fileGrid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The data entity is checked before the selection, so the save tip takes priority.
        if (dataEntity == null) {

            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!","BorrowApplyFormPlugin_15","eafc-aruse",new Object[0]));
            return;
        }
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!","BorrowApplyFormPlugin_27","eafc-aruse",new Object[0]));
            return;
        }

        // Rows are read from the model using the grid's selected indexes, in the order the grid
        // returns them.
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> this.getModel().getEntryRowEntity(entryKey, item)).collect(Collectors.toList());

        JSONArray fileIds = new JSONArray();
        String taskName = this.generateBorrowTaskName(ResManager.loadKDString("分类批量下载","BorrowApplyFormPlugin_33","eafc-aruse",new Object[0]));
        // Invoice ids are kept as strings and go to the invoice export. All other categories parse
        // their ids as long and use the file export.
        if ("eafc_entry_fp".equals(entryKey)) {
            // Invoice relation ids hold serial numbers, so they are kept as text.
            selectDyObjs.stream().map(item -> item.getString(fieldKey)).forEach(fileIds::add);
            if (BorrowHelper.isLoginByLink(getView())) {
                directDownloadFiles(fileIds, "invoice");
                this.updateUserDownloadTimes();
            } else {
                createInvoiceExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        } else {
            // There is no catch in this method, so a non-numeric id throws out of it.
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString(fieldKey))).forEach(fileIds::add);
            if (BorrowHelper.isLoginByLink(getView())) {
                directDownloadFiles(fileIds, "file");
                this.updateUserDownloadTimes();
            } else {
                createFileExportFileTask(fileIds, taskName);
                this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度","BorrowApplyFormPlugin_32","eafc-aruse",new Object[0]));
            }
        }
    }

	/**
	 * Downloads the selected rows of eafc_entry_cb. This needs eafc_borrow_way_type to be filled,
	 * and its number must resolve to a cached business type, or a KDBizException is thrown.
	 */
	private void batchdownCb() {
		DynamicObject busDtoObj = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
		String busDtoNum = busDtoObj == null ? null : busDtoObj.getString("number");
		// With no borrow way type chosen, the number looked up is null.
		BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
		if (businessTypeDto == null) {
			throw new KDBizException(ResManager.loadKDString("没有找到三级类别","BorrowApplyFormPlugin_10","eafc-aruse",new Object[0]));
		}
		// 档案文件分录信息 
		EntryGrid fileGrid = this.getControl("eafc_entry_cb");
		// 当前选中的行号
		int[] selectRows = fileGrid.getSelectRows();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// The unsaved-data check runs before the empty-selection check, so an unsaved bill reports
		// only that.
		if (dataEntity == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "BorrowApplyFormPlugin_15", "eafc-aruse", new Object[0]));
			return;
		}
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择下载的文件!", "BorrowApplyFormPlugin_27", "eafc-aruse", new Object[0]));
			return;
		}
		// Selected row indexes are mapped to entry rows in the order the grid returns them.
		List<DynamicObject> selectDyObjs = Arrays.stream(selectRows)
				.mapToObj(item -> this.getModel().getEntryRowEntity("eafc_entry_cb", item))
				.collect(Collectors.toList());
			JSONArray fileIds = new JSONArray();
			String taskName = this.generateBorrowTaskName(ResManager.loadKDString("分类批量下载", "BorrowApplyFormPlugin_33", "eafc-aruse", new Object[0]));
			// Only the FP type keeps relation ids as strings and goes to the invoice export. Every
			// other type parses them to long, which throws if a row holds a non-numeric id.
			if (businessTypeDto.getNumber().equals("FP")) {
				selectDyObjs.stream().map(item -> item.getString("eafc_relation_fid_cb")).forEach(fileIds::add);
				// A user who logged in by link downloads directly. Otherwise a background task is
				// dispatched and a tip points to download management.
				if (BorrowHelper.isLoginByLink(getView())) {
					directDownloadFiles(fileIds, "invoice");
					this.updateUserDownloadTimes();
				} else {
					createInvoiceExportFileTask(fileIds, taskName);
					this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度", "BorrowApplyFormPlugin_32", "eafc-aruse", new Object[0]));
				}
			} else {
				selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb")))
						.forEach(fileIds::add);
				if (BorrowHelper.isLoginByLink(getView())) {
					directDownloadFiles(fileIds, "file");
					this.updateUserDownloadTimes();
				} else {
					createFileExportFileTask(fileIds, taskName);
					this.getView().showTipNotification(ResManager.loadKDString("下载任务已提交，请前往下载管理查看进度", "BorrowApplyFormPlugin_32", "eafc-aruse", new Object[0]));
				}
			}
	}

	/**
	 * 创建导出附件任务
	 */
	private String createFileExportFileTask(JSONArray fileIds, String taskName) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		// The creator must be set, because its id becomes the relation user passed to the job.
		long userId = creator.getLong("id");
		String reasonType = (String) this.getModel().getValue("eafc_borrow_reason_type");
		DynamicObject billDyObj = this.getModel().getDataEntity();
		billDyObj.getDataEntityType();
		String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
	    String remark = "";
	    // The remark is filled only when a borrow reason exists and the creator's user record
	    // loads. In every other case it stays empty.
	    if (StringUtil.isNotBlank(borrowRemark)) {
	        // The creator's name and phone form the watermark text, not the borrower row.
	        DynamicObject userDyObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
	        if (userDyObj != null) {
	            String name = userDyObj.getString("name");
	            String phone = userDyObj.getString("phone");
				String standardWatermark = name;
				// The watermark is the creator's name plus the last four phone digits. For
				// example, name N with phone ending 1234 gives N1234. A phone shorter than four
				// characters leaves just the name.
				if (StringUtil.isNotBlank(phone) && phone.length() >= 4) {
					standardWatermark = name + phone.substring(phone.length() - 4);
				}
				remark = standardWatermark + " " + borrowRemark;
			}
		  }
		String taskId = "0";

		// All three export tasks share the job number and task class. The task can only tell them
		// apart by which ids key is present: PARAM_FILE_IDS, PARAM_INVOICE_IDS or
		// PARAM_VOLUMES_IDS.
		Map<String, Object> taskParams = new HashMap<>();
		// 附件ids
		taskParams.put("PARAM_FILE_IDS", fileIds);
		// 操作用户
		RequestContext context = RequestContext.get();
		// The operator id goes in as text, while the job's run-by user below is the same id parsed
		// as a long.
		taskParams.put("PARAM_OPTUSERID", context.getUserId());
		// 当前单据标识
		String opertype = dataEntity.getDynamicObjectType().getName();
		// 借阅用户id
		taskParams.put("PARAM_RELATION_USERID", userId);
		taskParams.put("PARAM_RELATION_REMARK", remark);
		taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
		taskParams.put("PARAM_TASK_NAME", taskName);
		// 约定的appid
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		JobInfo jobInfo = new JobInfo();
		// 指定执行用户
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		// 转入所需的appid
		jobInfo.setAppId(routeAppId);
		// 任务的全局唯一标识
		jobInfo.setNumber("eafr_borrow_apply_task");
		// 执行一次
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setParams(taskParams);
		// 任务的实现类
		jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
		// 运行在多个server容器上
		jobInfo.setRunConcurrently(true);
		// The "0" above is always replaced by the id the scheduler returns.
		taskId = ScheduleServiceHelper.dispatch(jobInfo);
		return taskId;
	}
	
	/**
	 * 生成导出票据的任务
	 */
	private String createInvoiceExportFileTask(JSONArray invoiceIds, String taskName) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		long userId = creator.getLong("id");
		String reasonType = (String) this.getModel().getValue("eafc_borrow_reason_type");
	         DynamicObject billDyObj = this.getModel().getDataEntity();
	         billDyObj.getDataEntityType();
	         String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
		// eafc_borrow_user and eafc_borrowphone are read as header values, not from the borrower
		// entry.
		String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
		String remark = "";
		// For invoices, eafc_borrow_user takes priority over the creator's user record. For
		// example, user U with borrow phone ending 5678 and reason R gives "U5678 R". The
		// creator's name and phone are used only when the borrow user is blank and a reason is
		// present.
		if (StringUtil.isNotBlank(borrowUser)) {
			String borrowPhone = (String) this.getModel().getValue("eafc_borrowphone");
			String phoneLastFour = "";
			if (StringUtil.isNotBlank(borrowPhone) && borrowPhone.length() >= 4) {
				phoneLastFour = borrowPhone.substring(borrowPhone.length() - 4);
			}
			remark = borrowUser + phoneLastFour;
			if (StringUtil.isNotBlank(borrowRemark)) {
				remark += " " + borrowRemark;
			}
		} else if (StringUtil.isNotBlank(borrowRemark)) {
			DynamicObject userDyObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
			if (userDyObj != null) {
				String name = userDyObj.getString("name");
				String phone = userDyObj.getString("phone");
				String standardWatermark = name;
				if (StringUtil.isNotBlank(phone) && phone.length() >= 4) {
					standardWatermark = name + phone.substring(phone.length() - 4);
				}
				remark = standardWatermark + " " + borrowRemark;
			}
		}
		String taskId = "0";

		Map<String, Object> taskParams = new HashMap<>();
		// 票据ids
		taskParams.put("PARAM_INVOICE_IDS", invoiceIds);
		// 操作用户
		RequestContext context = RequestContext.get();
		taskParams.put("PARAM_OPTUSERID", context.getUserId());
		// 当前单据标识
		String opertype = dataEntity.getDynamicObjectType().getName();
		// 借阅用户id
		taskParams.put("PARAM_RELATION_USERID", userId);
		taskParams.put("PARAM_RELATION_REMARK", remark);
		taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
		taskParams.put("PARAM_TASK_NAME", taskName);
		// 约定的appid
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		JobInfo jobInfo = new JobInfo();
		// 指定执行用户
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		// 转入所需的appid
		jobInfo.setAppId(routeAppId);
		// 任务的全局唯一标识
		jobInfo.setNumber("eafr_borrow_apply_task");
		// 执行一次
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setParams(taskParams);
		// 任务的实现类
		jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
		// 运行在多个server容器上
		jobInfo.setRunConcurrently(true);
		taskId = ScheduleServiceHelper.dispatch(jobInfo);
		return taskId;
	}

	/**
	 * Dispatches the volume export task. Unlike the other two tasks, it sets no PARAM_TASK_NAME.
	 */
	private String createVolumeExportFileTask(JSONArray volumeIds) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		// The creator must be set, because its id becomes the relation user of the volume job.
		long userId = creator.getLong("id");
		String reasonType = (String) this.getModel().getValue("eafc_borrow_reason_type");
		DynamicObject billDyObj = this.getModel().getDataEntity();
		billDyObj.getDataEntityType();
		String borrowRemark = (String) this.getModel().getValue("eafc_borrow_reason");
		String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
		String remark = "";
		// No phone digits are appended here. A blank borrow user with reason R gives " R", with a
		// leading space. Both fields blank give an empty remark.
		if (StringUtil.isNotBlank(borrowUser)) {
			remark += borrowUser;
		}
		if (StringUtil.isNotBlank(borrowRemark)) {
			remark += " " + borrowRemark;
		}
		String taskId = "0";

		Map<String, Object> taskParams = new HashMap<>();
		// 案卷ids
		taskParams.put("PARAM_VOLUMES_IDS", volumeIds);
		// 操作用户
		RequestContext context = RequestContext.get();
		taskParams.put("PARAM_OPTUSERID", context.getUserId());
		// 当前单据标识
		String opertype = dataEntity.getDynamicObjectType().getName();
		// 借阅用户id
		taskParams.put("PARAM_RELATION_USERID", userId);
		taskParams.put("PARAM_RELATION_REMARK", remark);
		taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
		// 约定的appid
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		JobInfo jobInfo = new JobInfo();
		// 指定执行用户
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		// 转入所需的appid
		jobInfo.setAppId(routeAppId);
		// 任务的全局唯一标识
		jobInfo.setNumber("eafr_borrow_apply_task");
		// 执行一次
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setParams(taskParams);
		// 任务的实现类
		jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
		// 运行在多个server容器上
		jobInfo.setRunConcurrently(true);
		taskId = ScheduleServiceHelper.dispatch(jobInfo);
		return taskId;
	}

	/**
	 * Rebuilds the tree entry from the base bills whose eafc_volume_relationid equals volumeId.
	 * volumeId must parse as a long. When no bill matches, the method returns before the clear, so
	 * the existing tree rows stay as they were.
	 */
	private void buildTreeEntry(String volumeId) {
		QFilter filter = new QFilter("eafc_volume_relationid", "=", Long.valueOf(volumeId));
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill",
				"id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
				new QFilter[]{filter});
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return;
		}
		// The tree collection is cleared directly on the data entity, then rows are created
		// through the model.
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
		// Existing rows are cleared only after at least one bill was found, so a volume with no
		// bills keeps the previous tree.
		dynamicObjectCollection.clear();
		for (DynamicObject voucher : dynamicObjects) {
			Long voucherId = voucher.getLong("id");
			List<Long> billIds = new ArrayList<>(10);
			// Bills related to the voucher are loaded next. Each bill later gets its own invoices
			// and bank receipts.
			DynamicObject[] voucherBillObjs = this.getVoucherBillObj(voucherId, billIds);
			DynamicObject[] voucherInvoiceObjs = this.getVoucherInvoiceObj(voucherId);
			DynamicObject[] voucherBankObjs = this.getVoucherBankObj(voucherId);
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// A fresh setter is made for each base bill, with the column order of
			// getTableValueSetter.
			TableValueSetter setter = getTableValueSetter();
			// Builds the hierarchy through pid. The voucher is a root with pid 0. Its bills and
			// its own invoices and bank records point to voucherId. Each bill's invoices and bank
			// records point to that billId. Rows are added in this order: the voucher, then each
			// bill followed by its invoices and bank records, then the voucher's invoices, then
			// its bank records.
			setEntryValue(voucher, setter, voucherId, 0L);
			// A null result from a load means no children of that kind.
			if (voucherBillObjs != null) {
				for (DynamicObject voucherBillObj : voucherBillObjs) {
					Long billId = voucherBillObj.getLong("id");
					setEntryValue(voucherBillObj, setter, billId, voucherId);
					DynamicObject[] billInvoiceObjs = this.getBillInvoiceObj(billId);
					if (billInvoiceObjs != null) {
						for (DynamicObject billInvoiceObj : billInvoiceObjs) {
							setEntryValue(billInvoiceObj, setter, billInvoiceObj.getLong("id"), billId);
						}
					}
					DynamicObject[] billBankObjs = this.getBillBankObj(billId);
					if (billBankObjs != null) {
						for (DynamicObject billBankObj : billBankObjs) {
							setEntryValue(billBankObj, setter, billBankObj.getLong("id"), billId);
						}
					}
				}
			}
			if (voucherInvoiceObjs != null) {
				for (DynamicObject voucherInvoiceObj : voucherInvoiceObjs) {
					setEntryValue(voucherInvoiceObj, setter, voucherInvoiceObj.getLong("id"), voucherId);
				}
			}
			if (voucherBankObjs != null) {
				for (DynamicObject voucherBankObj : voucherBankObjs) {
					setEntryValue(voucherBankObj, setter, voucherBankObj.getLong("id"), voucherId);
				}
			}
			// Each voucher gets its own setter and is flushed as one batch, so rows of different
			// vouchers never mix within a batch.
			model.batchCreateNewEntryRow("treeentryentity", setter);
		}
	}

	/**
	 * The field order here is the column order of the array built in setEntryValue. The two must
	 * be kept in step: adding, removing or reordering a field here without the matching change
	 * there shifts every value into the wrong column.
	 */
	private static TableValueSetter getTableValueSetter() {
		TableValueSetter setter = new TableValueSetter(new String[0]);
		setter.addField("id", new Object[0]);
		setter.addField("pid", new Object[0]);
		setter.addField("businesstype", new Object[0]);
		setter.addField("volumeserialno", new Object[0]);
		setter.addField("filecode", new Object[0]);
		setter.addField("filesign", new Object[0]);
		setter.addField("generalorg", new Object[0]);
		setter.addField("booktype", new Object[0]);
		setter.addField("period", new Object[0]);
		setter.addField("storageperiod", new Object[0]);
		setter.addField("encrypttype", new Object[0]);
		setter.addField("entitystatus", new Object[0]);
		setter.addField("filecount", new Object[0]);
		setter.addField("pagecount", new Object[0]);
		setter.addField("dutyuser", new Object[0]);
		setter.addField("openlog", new Object[0]);
		setter.addField("sourcesystem", new Object[0]);
		setter.addField("fileid", new Object[0]);
		return setter;
	}

	// 按 getTableValueSetter 中字段的顺序添加一行树形分录数据
	private static void setEntryValue(DynamicObject dynamicObject, TableValueSetter setter, Long id, Long pid) {
		// Absent properties fall back to defaults: serial 0, empty period, and file and page
		// counts of 1. For example, an invoice or bank record without eafc_filecount or
		// eafc_pagecount is listed as 1 file and 1 page.
		int serialNo = dynamicObject.containsProperty("eafc_volume_serial_no") ? dynamicObject.getInt("eafc_volume_serial_no") : 0;
		String period = dynamicObject.containsProperty("eafc_period_new") ? dynamicObject.getString("eafc_period_new") : "";
		int fileCount = dynamicObject.containsProperty("eafc_filecount") ? dynamicObject.getInt("eafc_filecount") : 1;
		int pageCount = dynamicObject.containsProperty("eafc_pagecount") ? dynamicObject.getInt("eafc_pagecount") : 1;
		// The last column, fileid, is the object's own id. It equals the id argument for every
		// caller here.
		setter.addRow(new Object[]{
				id
				, pid
				, dynamicObject.get("eafc_business.id")
				, serialNo
				, dynamicObject.get("eafc_file_code")
				, dynamicObject.get("eafc_file_sign")
				, dynamicObject.get("eafc_general_org.id")
				, dynamicObject.get("eafc_book_type.id")
				, period
				, dynamicObject.get("eafc_storage_period")
				, dynamicObject.get("eafc_encrypt_type")
				, dynamicObject.get("eafc_entity_status")
				, fileCount
				, pageCount
				, dynamicObject.get("eafc_duty_user")
				, dynamicObject.get("eafc_open_log")
				, dynamicObject.get("eafc_source_system")
				, dynamicObject.getLong("id")
		});
	}

    /**
     * 获取单据关联的发票信息
     */
    private DynamicObject[] getBillInvoiceObj(Long billId) {

        // 构造查找条件
        QFilter bankFilter = new QFilter("eafc_billid", "=", billId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter[]{bankFilter});
        // Two steps: relation rows give the invoice ids, then the invoices load with a fixed field
        // list. An empty id list still reaches the load.
        List<Long> invoiceIds = collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", invoiceIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_invoice",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );

    }

    /**
     * 获取银行回单信息
     */
    private DynamicObject[] getBillBankObj(Long billId) {

        // 构造查找条件
        QFilter bankFilter = new QFilter("eafc_billid", "=", billId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        // Bank receipts load from eafc_base_bill by the ids listed in eafc_bill_bank_receipt.
        List<Long> bankIds = collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", bankIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );

    }

    /**
     * 获取凭证和发票对应关系信息
     */
    private DynamicObject[] getVoucherInvoiceObj(Long voucherId) {

        // 构造查找条件
        QFilter invoiceFilter = new QFilter("eafc_voucherid", "=", voucherId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter[]{invoiceFilter});
        // Invoices load with their own field list from eafc_invoice. setEntryValue checks whether
        // each optional property exists before reading it.
        List<Long> invoiceIds = collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", invoiceIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_invoice",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum,pdf_file_name,pdf_download_url",
                new QFilter[]{filter}
        );
    }

    /**
     * 获取凭证和单据对应关系信息
     */
    private DynamicObject[] getVoucherBillObj(Long voucherId,List<Long> billIds) {

        // 构造查找条件
        QFilter billFilter = new QFilter("eafc_voucherid", "=", voucherId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", new QFilter[]{billFilter});
        // Reassigning the parameter makes billIds refer to a new list inside this method only, and
        // the list passed by the caller keeps its contents.
        billIds = collection.stream().map(obj -> obj.getLong("eafc_billid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", billIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );

    }

    /**
     * 获取凭证和银行回单对应关系信息
     */
    private DynamicObject[] getVoucherBankObj(Long voucherId) {

        // 构造查找条件
        QFilter bankFilter = new QFilter("eafc_voucherid", "=", voucherId);
        //查询出载体id
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        // Bank receipts for a voucher load from eafc_base_bill by the ids in
        // eafc_voucher_bank_receipt.
        List<Long> bankIds = collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        // 构造查询条件
        QFilter filter = new QFilter("id", "in", bankIds);
        // 执行查询
        return BusinessDataServiceHelper.load(
                "eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter[]{filter}
        );
    }

    /**
     * 下载按钮可见性
     */
    private void setDownloadButtonVisible(boolean isButtonVisible) {
        // The three download buttons cover files, files in a volume and categories.
        this.getView().setVisible(isButtonVisible, "eafc_batchdown_file1", "batchdownfileinvolume", "eafc_batchdown_cb");
    }

    private void setPrintButtonVisible(boolean isPrint) {
        // The three print buttons cover files, volume files and categories.
        this.getView().setVisible(isPrint, "fileprint", "volumeprint", "categoryprint");
    }

    /**
     * 组件可见性逻辑
     * @param isVisible true可见
     */
    private void setFlexVisible(boolean isVisible) {
        // Shows or hides every editing field and every add or delete button for each entry type in
        // one call. The fpy_eafc_advconap panel follows the same flag.
        this.getView().setVisible(
                isVisible,
                "eafc_borrow_dept",
                "eafc_borrow_phone",
                "eafc_borrow_email",
                "eafc_borrow_type",
                "eafc_borrow_way",
                "eafc_borrow_reason_type",
                "eafc_borrow_reason",
                "eafc_add_file",
                "eafc_delete_file",
                "eafc_add_volume",
                "eafc_delete_volume",
                "eafc_add_pz",
                "eafc_delete_pz",
                "eafc_add_dj",
                "eafc_delete_dj",
                "eafc_add_fp",
                "eafc_delete_fp",
                "eafc_add_yhhd",
                "eafc_delete_yhhd",
                "eafc_add_zz",
                "eafc_delete_zz",
                "eafc_add_mxz",
                "eafc_delete_mxz",
                "eafc_add_xjrj",
                "eafc_delete_xjrj",
                "eafc_add_yhck",
                "eafc_delete_yhck",
                "eafc_add_gdzc",
                "eafc_delete_gdzc",
                "eafc_add_nb",
                "eafc_delete_nb",
                "eafc_add_bnb",
                "eafc_delete_bnb",
                "eafc_add_jb",
                "eafc_delete_jb",
                "eafc_add_yb",
                "eafc_delete_yb",
                "eafc_add_dzd",
                "eafc_delete_dzd",
                "eafc_add_sw",
                "eafc_delete_sw",
                "eafc_add_ye",
                "eafc_delete_ye",
                "eafc_add_cb",
                "eafc_delete_cb");
        this.getView().setVisible(isVisible, "fpy_eafc_advconap");
    }

    /**
     * 根据单据读取借阅时是否可以下载和打印
     */
    private void setDownloadAndPrintBntVisible(DynamicObject dataEntity, String loginUser) {
        DynamicObjectCollection borrowUserColl = dataEntity.getDynamicObjectCollection("eafc_entry_borrow");

        Map<String, DynamicObject> borrowUserMap = new HashMap<>(borrowUserColl.size());
        for (DynamicObject borrowUser : borrowUserColl) {
            // Rows are keyed by phone, so if two rows share a phone, the later one wins.
            borrowUserMap.put(borrowUser.getString("eafc_borrowphone"), borrowUser);
        }

        DynamicObject borrowUser = borrowUserMap.get(loginUser);
        // 控制按钮可见性（不是借阅人时不可下载和打印）
        boolean isDownload = borrowUser != null && borrowUser.getBoolean("isdownload");
        setDownloadButtonVisible(isDownload);

        // A login user who is not among the borrowers gets neither download nor print.
        boolean isPrint = borrowUser != null && borrowUser.getBoolean("isprint");
        setPrintButtonVisible(isPrint);
    }

    /**
     * 通用布尔值判断方法（Object类型）
     * 支持Boolean和String类型，其余类型返回false
     */
    private boolean isParamTrue(Object param) {
        // 1. 如果已经是Boolean类型直接返回
        if (param instanceof Boolean) {
            return (Boolean) param;
        }

        // 2. 字符串类型处理
        if (param instanceof String) {
            // Surrounding spaces and letter case are ignored, so " TRUE " counts as true.
            String str = ((String) param).trim().toLowerCase();
            return "true".equals(str);
        }

        // 3. 其他类型（如Integer、Long等）默认转为false
        return false;
    }

    private void directDownloadFiles(JSONArray fileIds, String type) {
        try {
            String borrowRemark = (String)this.getModel().getValue("eafc_borrow_reason");
            String loginUser = this.getView().getFormShowParameter().getCustomParam("loginUser");
            String borrowUser = "";
            String borrowPhone = "";
            // userId starts at 0 and takes the matched borrower's id, then the creator's. If
            // neither is positive, 0 goes to the packaging service.
            long userId = 0L;
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_entry_borrow");
            if (entries != null && StringUtil.isNotBlank(loginUser)) {
                Iterator iterator = entries.iterator();

                // 取第一条与登录用户手机号匹配的借阅人分录
                while(iterator.hasNext()) {
                    DynamicObject entry = (DynamicObject)iterator.next();
                    if (loginUser.equals(entry.getString("eafc_borrowphone"))) {
                        borrowUser = entry.getString("eafc_borrowuser");
                        borrowPhone = entry.getString("eafc_borrowphone");
                        DynamicObject borrowUserObj = (DynamicObject)entry.get("eafc_borrowuser_select");
                        if (borrowUserObj != null && borrowUserObj.getLong("id") > 0L) {
                            userId = borrowUserObj.getLong("id");
                        }
                        break;
                    }
                }
            }

            if (userId <= 0L) {
                DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
                if (creator != null && creator.getLong("id") > 0L) {
                    userId = creator.getLong("id");
                }
            }

            // 水印备注：借阅人 + 手机号后四位 + 借阅事由
            String remark = borrowUser;
            if (StringUtil.isNotBlank(borrowPhone)) {
                remark = borrowUser + (borrowPhone.length() >= 4 ? borrowPhone.substring(borrowPhone.length() - 4) : borrowPhone);
            }

            if (StringUtil.isNotBlank(borrowRemark)) {
                remark = remark + " " + borrowRemark;
            }

            // A missing watermark setting passes an empty JSON string rather than null.
            WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");
            String waterMarkJson = waterMark != null ? JSON.toJSONString(waterMark) : "";
            VoucherRelationService service = new VoucherRelationServiceImpl();
            String zipPath;
            if ("invoice".equals(type)) {
                // Invoice ids are cast to String, so for type invoice the array must hold strings,
                // as batchdown and batchdownCb put in.
                List<String> invoiceIds = fileIds.stream().map((item) -> {
                    return (String)item;
                }).collect(Collectors.toList());
                zipPath = service.packageInvoiceToZipByFileId(userId, remark, waterMarkJson, invoiceIds, null);
            } else {
                // File ids are converted to a Long list before packaging.
                List<Long> longIds = CollectionUtil.convertObjectArrayToObjectList(fileIds);
                zipPath = service.packageFileToZipByFileId(userId, remark, waterMarkJson, longIds, null);
            }

            // A blank zip path gives its own tip rather than a download.
            if (StringUtil.isNotBlank(zipPath)) {
                this.getView().download("attachment/download.do?path=" + zipPath);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("下载文件失败，文件生成为空", "BorrowApplyFormPlugin_36", "eafc-aruse", new Object[0]));
            }
        } catch (Exception e) {
            // The exception is logged and the user sees only the generic failure tip.
            LOG.warn("借阅链接直接下载失败", e);
            this.getView().showTipNotification(ResManager.loadKDString("下载文件失败", "BorrowApplyFormPlugin_29", "eafc-aruse", new Object[0]));
        }

    }
}
