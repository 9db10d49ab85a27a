/*
 * Serves as the landing form for a link carrying an encrypted "encrypt" parameter. preOpenForm
 * cancels the opening unless BorrowApplyViewUtil decodes it into JSON whose formId and pkid name
 * an existing record. After binding, the form opens the fpy_borrow_login modal with that pkid and
 * formId; when the login form returns a JSONObject, the named bill is opened read-only inside
 * fpy_showpanelap with the returned login fields. A "close" string returned by the login form or
 * by the bill closes this form.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

public class BorrowJumpFormPlugin extends AbstractFormPlugin {

    /**
     * Action ids that tell the login form's callback apart from the opened bill's callback.
     */
    private static final String BORROW_LOGIN_CLOSE_BACK = "BORROW_LOGIN_CLOSE_BACK";
    private static final String BORROW_APPLY_CLOSE_BACK = "BORROW_APPLY_CLOSE_BACK";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String encryptStr = showParameter.getCustomParam("encrypt");
        // A missing or blank parameter cancels the opening with a message, before any decryption
        // is tried.
        if (StringUtil.isBlank(encryptStr)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前无加密信息,无法跳转", "BorrowJumpFormPlugin_0", "eafc-aruse"));
            return;
        }
        // A null result from decryption is treated as a parse failure and also cancels.
        JSONObject jsonObject = BorrowApplyViewUtil.decryptBorrowInfo(encryptStr);
        if (jsonObject != null) {
            String pkId = jsonObject.getString("pkid");
            String formId = jsonObject.getString("formId");
            // The existence check uses formId and pkid exactly as decoded, so a record deleted
            // since the link was made stops the opening.
            if (!QueryServiceHelper.exists(formId, pkId)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前单据不存在!", "BorrowJumpFormPlugin_1", "eafc-aruse"));
            }
        } else {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("借阅信息解析失败!!", "BorrowJumpFormPlugin_2", "eafc-aruse"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String encryptStr = parameter.getCustomParam("encrypt");
        // The parameter is decrypted a second time because preOpenForm keeps nothing; reaching
        // this point means the checks passed. Here pkid is read as a Long.
        JSONObject jsonObject = BorrowApplyViewUtil.decryptBorrowInfo(encryptStr);
        if (jsonObject != null) {
            Long pkId = jsonObject.getLong("pkid");
            String formId = jsonObject.getString("formId");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("fpy_borrow_login");
            formShowParameter.setCustomParam("pkid", pkId);
            formShowParameter.setCustomParam("formId", formId);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            formShowParameter.setCaption(ResManager.loadKDString("登录访问", "BorrowJumpFormPlugin_3", "eafc-aruse"));
            // The login modal's result comes back under BORROW_LOGIN_CLOSE_BACK.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, BORROW_LOGIN_CLOSE_BACK));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (BORROW_LOGIN_CLOSE_BACK.equals(actionId)) {
            if (returnData instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) returnData;
                // The bill to open is taken from the login form's returned JSON, not from the
                // original link data.
                Object pkId = jsonObject.getLong("pkid");
                String formId = jsonObject.getString("formId");
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(formId);
                formShowParameter.setPkId(pkId);
                // userId is forwarded only when this form was itself opened with one.
                Object userId = this.getView().getFormShowParameter().getCustomParam("userId");
                if (userId != null) {
                    formShowParameter.setCustomParam("userId", userId);
                }
                formShowParameter.setCustomParam("loginPass", jsonObject.getString("loginPass"));
                formShowParameter.setCustomParam("loginUser", jsonObject.getString("loginUser"));
                // The loginPass and loginUser values from the login reply are passed on, together
                // with the string "true" as isLinkLogin.
                formShowParameter.setCustomParam("isLinkLogin", "true");
                // The bill opens in view status, embedded in the fpy_showpanelap panel of this
                // form.
                formShowParameter.setBillStatus(BillOperationStatus.VIEW);
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.InContainer);
                openStyle.setTargetKey("fpy_showpanelap");
                formShowParameter.setOpenStyle(openStyle);
                formShowParameter.setCaption(ResManager.loadKDString("借阅申请单", "BorrowJumpFormPlugin_4", "eafc-aruse"));
                // Registering this callback lets a "close" returned by the bill close this landing
                // form too.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, BORROW_APPLY_CLOSE_BACK));
                this.getView().showForm(formShowParameter);
            } else if (returnData instanceof String) {
                if ("close".equals(returnData)) {
                    this.getView().close();
                }
            }
        } else if (BORROW_APPLY_CLOSE_BACK.equals(actionId)) {
            // From the bill only the string "close" is acted on; any other return data is ignored.
            if (returnData instanceof String) {
                if ("close".equals(returnData)) {
                    this.getView().close();
                }
            }
        }
    }
}
