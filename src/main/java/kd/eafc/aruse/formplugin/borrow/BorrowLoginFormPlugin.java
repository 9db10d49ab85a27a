/*
 * Checks an outside borrower's login to one borrow-apply bill and, when it passes, records a view
 * and returns the credentials to the opening form. The parent passes the bill's `pkid` and
 * `formId` as custom params. `click` loads that bill, finds the borrow-manage record with the same
 * bill number and picks the entry row that matches the entered phone and password. It then checks
 * the client IP, the visit count, the time window and the bill status, in that order, and stops
 * with a tip at the first failure. Only when all of them pass does it save the row's visit
 * counter, log the behaviour and return the data. The `close` operation returns the plain string
 * "close" instead.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

/**
 * @description 登录类
 */
public class BorrowLoginFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is needed so that `click` receives the confirm button; no other control is
        // registered.
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // `getLoginIp` returns an empty string when it finds no valid address, so in that case the
        // field shows only the label.
        StringBuilder ipSb = new StringBuilder(ResManager.loadKDString("设备IP:", "BorrowLoginFormPlugin_0", "eafc-aruse", new Object[0]));
        ipSb.append(this.getLoginIp());
        this.getModel().setValue("fpy_login_ip", ipSb);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            final String key = btn.getKey();
            if ("btnok".equals(key)) {
                // The time is taken once, at click time, and the validity-window check below uses
                // it.
                Date currentDate = new Date();
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String loginIP = getLoginIp();
                // 当前登录密码
                String loginPass = (String) this.getModel().getValue("fpy_login_pass");
                String loginUser = (String)this.getModel().getValue("fpy_login_user");
                // 当前借阅申请单的主键信息
                Long pkid = showParameter.getCustomParam("pkid");
                // 当前申请单的类型
                String formId = showParameter.getCustomParam("formId");
                // 查询借阅申请单
                DynamicObject[] borrowApplyObjs = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "billno,eafc_borrow_way,eafc_entryentity.eafc_relation_fid1,eafc_entry_borrow.eafc_borrowuser_select,eafc_entry_borrow.eafc_borrowphone, eafc_eafc_entryentity.eafc_relation_fid2, eafc_entry_cb.eafc_relation_fid_cb, billstatus", new QFilter("id", "=", pkid).toArray());
                // `load` returns an array, so an empty array stands for a missing bill.
                final DynamicObject borrowApplyObj = borrowApplyObjs.length == 0 ? null : borrowApplyObjs[0];
                if (borrowApplyObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前借阅单不存在", "BorrowLoginFormPlugin_1", "eafc-aruse", new Object[0]));
                    return;
                }
                String billno = borrowApplyObj.getString("billno");
                // 查询借阅管理单
                final DynamicObject queryBorrowManLogin = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", "id,eafc_start_time, eafc_end_time,eafc_borrow_entryentity.eafc_borrowphone,eafc_borrow_entryentity.fpy_login_pass,eafc_borrow_entryentity.fpy_login_times,eafc_borrow_entryentity.fpy_login_ip,eafc_borrow_entryentity.fpy_curlogin_times,eafc_borrow_entryentity.eafc_borrowuser,eafc_borrow_entryentity.eafc_borrowphone", new QFilter("eafc_borrow_no", "=", billno).toArray());
                if (queryBorrowManLogin == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前借阅管理单不存在", "BorrowLoginFormPlugin_2", "eafc-aruse", new Object[0]));
                    return;
                }
                // The phone field acts as the account name. The phone and the password must both
                // match on the same entry row, and the first such row wins.
                final Optional<DynamicObject> firstUserOpt = queryBorrowManLogin.getDynamicObjectCollection("eafc_borrow_entryentity").stream().
                        filter(item -> StringUtil.equals(loginUser, item.getString("eafc_borrowphone")) &&
                                StringUtil.equals(loginPass, item.getString("fpy_login_pass"))
                        ).findFirst();
                if (!firstUserOpt.isPresent()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前访问账号或提取密钥不正确!", "BorrowLoginFormPlugin_5", "eafc-aruse", new Object[0]));
                    return;
                }
                DynamicObject firstUser = firstUserOpt.get();

                int tmpLoginTimes = firstUser.getInt("fpy_login_times");
                int tmpCurTimes = firstUser.getInt("fpy_curlogin_times");
                String tmpIps = firstUser.getString("fpy_login_ip");

                // The counter is raised before the limit check so that this attempt counts. With a
                // limit of 3 and 3 visits recorded, it becomes 4 and is refused. With 2 recorded,
                // it becomes 3 and passes.
                tmpCurTimes++;
                // A blank IP is refused at once. This happens when `getLoginIp` found no valid
                // address. Otherwise `checkIpStr` compares the client IP with the IP text stored
                // on the matched row.
                if (StringUtil.isBlank(loginIP) || !BorrowApplyViewUtil.checkIpStr(loginIP, tmpIps)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前登录设备ip不在访问授权范围内,不可继续访问.", "BorrowLoginFormPlugin_3", "eafc-aruse", new Object[0]));
                    return;
                }
                if (tmpLoginTimes < tmpCurTimes) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("允许访问次数 %d 次,当前已超出访问次数限制,不可继续访问.", "BorrowLoginFormPlugin_4", "eafc-aruse", new Object[0]), tmpLoginTimes));
                    return;
                }
                // 获取开始登录和结束登录时间
                Date startDate = queryBorrowManLogin.getDate("eafc_start_time");
                Date endDate = queryBorrowManLogin.getDate("eafc_end_time");
                // `before` and `after` are strict, so a visit exactly at the start or end time is
                // still allowed.
                if (currentDate.before(startDate) || currentDate.after(endDate)) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("借阅链接已过期失效。", "BorrowLoginFormPlugin_6", "eafc-aruse", new Object[0]), tmpLoginTimes));
                    return;
                }
                // 校验借阅申请单的单据状态
                String borrowStatus = borrowApplyObj.getString("billstatus");
                // Only these two status values are accepted. Any other status is reported with the
                // same expired-link message as the time check.
                if (!EafcAruseBorrowApplyConstant.BorrowStatus.VAR_3.getValue().equals(borrowStatus) && !EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(borrowStatus)) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("借阅链接已过期失效。", "BorrowLoginFormPlugin_6", "eafc-aruse", new Object[0]), tmpLoginTimes));
                    return;
                }
                // 当前次数 +1 返回到父窗口
                firstUser.set("fpy_curlogin_times", tmpCurTimes);
                SaveServiceHelper.update(queryBorrowManLogin);

                // 保存借阅行为 以及实体行为记录
                JSONObject result = new JSONObject();
                result.put("loginUser", loginUser);
                result.put("loginPass", loginPass);
                result.put("pkid", pkid);
                result.put("formId", formId);

                // The behaviour log is written before the data goes back and the dialog closes.
                saveBorrowBehavior(borrowApplyObj, firstUserOpt.get());
                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        // The string "close" lets the parent tell a dismissed dialog apart from the JSON result of
        // a successful login.
        if ("close".equals(operateKey)) {
            this.getView().returnDataToParent("close");
        }
    }

    /**
     * @return 当前登录的ip地址
     **/
    private String getLoginIp() {
        RequestContext context = RequestContext.get();
        String loginIP = context.getLoginIP();
        if (StringUtil.isNotBlank(loginIP)) {
            String firstIp = loginIP.split(",")[0];
            String tmpIp = firstIp.trim();
            if (BorrowApplyViewUtil.isValidIPStrict(tmpIp)) {
                return tmpIp;
            }
        }
        // An empty string covers both a missing login IP and a first entry that fails the strict
        // check.
        return "";
    }

    /**
     * @param borrowObj     借阅申请单
     * @param borrowUserObj 借阅人信息
     * @description 保存借阅行为
     **/
    private void saveBorrowBehavior(DynamicObject borrowObj, DynamicObject borrowUserObj) {
        if (borrowObj == null) {
            return;
        }
        borrowUserObj.getString("eafc_borrowuser");
        String phone = borrowUserObj.getString("eafc_borrowphone");
        // 借阅人信息
        Optional<DynamicObject> borrowUserInApply = borrowObj.getDynamicObjectCollection("eafc_entry_borrow").stream().filter(
                item -> StringUtil.equals(item.getString("eafc_borrowphone"), phone)
        ).findFirst();
        if (!borrowUserInApply.isPresent()) {
            return;
        }
        Long userId = borrowUserInApply.get().getLong("eafc_borrowuser_select.id");
        DynamicObject[] baseBills;
        String borrowWay = borrowObj.getString("eafc_borrow_way");
        // The borrow way decides which entry list supplies the archive records. Way 1 holds
        // archive ids directly. Way 2 holds volume ids, which are resolved to the archive records
        // inside those volumes. Any other way reads the in-volume entry list. All three log the
        // same behaviour code for the borrower's user id.
        if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
            // 档案
            DynamicObjectCollection dynamicObjectCollection = borrowObj.getDynamicObjectCollection("eafc_entryentity");
            List<Long> pkIds = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                pkIds.add(dynamicObject.getLong("eafc_relation_fid1"));
            }
            baseBills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            BehaviorSaveService.saveBehavior(baseBills, FpyBehaviorLogConstant.Behavior.VAR_24.getValue(), userId);
        } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            // 卷上
            DynamicObjectCollection dynamicObjectCollection = borrowObj.getDynamicObjectCollection("eafc_eafc_entryentity");
            List<Long> volumeIds = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                volumeIds.add(dynamicObject.getLong("eafc_relation_fid2"));
            }
            // This selects every archive record whose volume relation id appears in the apply's
            // volume list.
            QFilter qFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
            baseBills =  BusinessDataServiceHelper.load(
                    "eafc_base_bill", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", qFilter.toArray());
            BehaviorSaveService.saveBehavior(baseBills, FpyBehaviorLogConstant.Behavior.VAR_24.getValue(), userId);
        } else {
            // 卷内
            DynamicObjectCollection dynamicObjectCollection = borrowObj.getDynamicObjectCollection("eafc_entry_cb");
            List<Long> pkIds = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                pkIds.add(dynamicObject.getLong("eafc_relation_fid_cb"));
            }
            baseBills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            BehaviorSaveService.saveBehavior(baseBills, FpyBehaviorLogConstant.Behavior.VAR_24.getValue(), userId);
        }
    }
}
