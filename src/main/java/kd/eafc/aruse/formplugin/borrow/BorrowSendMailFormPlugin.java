/*
 * Dialog that emails guest-access links for one or more borrow-apply bills to a single address. It
 * is pre-filled with the address from the `oldMailAddress` param. On confirm it validates the
 * address and throttles repeat sends to the same address through a shared cache. It then builds an
 * HTML body with one line per bill, sends the mail and reports the outcome on the parent view.
 * After a successful send it stores the address on the bills if it changed. The dialog returns
 * "borrow_callback" and closes whatever the outcome.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.utils.EmailUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class BorrowSendMailFormPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(BorrowSendMailFormPlugin.class);

    /**
     * The distributed cache is shared across nodes and keyed by email address. It holds only the
     * throttle markers.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object text = formShowParameter.getCustomParam("oldMailAddress");
        this.getModel().setValue("eafc_borrow_email",text);
    }

    @Override
    public void click(final EventObject e) {
        super.click(e);
        final Control control = (Control) e.getSource();
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            final String borrowEmail = (String) this.getModel().getValue("eafc_borrow_email"); // 获取输入的邮件
            if (StringUtils.isEmpty(borrowEmail) || ! EmailUtil.checkEmail(borrowEmail)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请输入正确邮箱", "BorrowSendMailFormPlugin_1", "eafc-aruse", new Object[0])
                );
                return;
            }

            // 获取当前邮箱结果
            String canSend = (String) CACHE.get(borrowEmail);
            if (null != canSend) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("同一邮箱60秒内只能发送一次。", "BorrowSendMailFormPlugin_2", "eafc-aruse", new Object[0])
                );
                return;
            }
            // put cache
            CACHE.put(borrowEmail, borrowEmail, 60);

            // 获取成功的主键
            final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            final List<Object> successPkIds = formShowParameter.getCustomParam("successPkIds");
            final QFilter qFilter = new QFilter("id", "in", successPkIds);
            final DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_borrow_email,eafc_borrow_no", qFilter.toArray());

            // Each bill gives one sentence with its borrow number and a guest URL built from its
            // id. The lines are joined with `<br>` because the content type is HTML.
            String content = StringUtil.join(Arrays.stream(borrowApplies).map(
                    apply ->
                        String.format(
                                ResManager.loadKDString("您的借阅单号：%s申请已通过，请使用 %s 进行查看。", "BorrowSendMailFormPlugin_3", "eafc-aruse", new Object[0]),
                                apply.getString("eafc_borrow_no"),
                                EafcUtil.getGuestUrl(null, "eafc_aruse_borrow_apply", apply.getString("id"))
                    )
            ).collect(Collectors.toList()),"<br>");

            final EmailInfo emailInfo = new EmailInfo();
            emailInfo.setTitle(
                    ResManager.loadKDString("档案借阅", "BorrowSendMailFormPlugin_4", "eafc-aruse", new Object[0])
            );
            emailInfo.setContentMimeType("HTML");
            emailInfo.setContent(content);
            final List<String> address = Lists.newArrayList(borrowEmail);
            emailInfo.setReceiver(address);
            String borrowNo = StringUtil.join(Arrays.stream(borrowApplies).map(apply -> apply.getString("eafc_borrow_no")).collect(Collectors.toList()), ",");
            logger.info(String.format("发送借阅邮件,借阅单号:%s", borrowNo));
            final Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
            // A result code of "0" means success. On failure, `description` carries the reason,
            // which is logged and shown.
            if ("0".equals(result.get("code").toString())) {
                this.getView().getParentView().showSuccessNotification(String.format(ResManager.loadKDString("发送借阅邮件成功,借阅单号:%s", "BorrowSendMailFormPlugin_5", "eafc-aruse", new Object[0]), borrowNo));
                // The entered address is compared with the first bill's stored email. When they
                // differ, every loaded bill gets the new address and all are saved together.
                // Nothing is saved after a failed send.
                if (! borrowEmail.equals(borrowApplies[0].getString("eafc_borrow_email"))) {
                    Arrays.stream(borrowApplies).forEach(dynamicObject -> {
                        dynamicObject.set("eafc_borrow_email", borrowEmail);
                    });

                    SaveServiceHelper.save(borrowApplies);
                }
            } else {
                logger.error(String.format("发送借阅邮件失败:%s,借阅单号:%s", result.get("description"), borrowNo));
                this.getView().getParentView().showErrorNotification(String.format(ResManager.loadKDString("发送借阅邮件失败:%s,借阅单号:%s", "BorrowSendMailFormPlugin_6", "eafc-aruse", new Object[0]), result.get("description"), borrowNo));
            }
            // This is reached after both success and failure, so the parent always gets the
            // callback.
            this.getView().returnDataToParent("borrow_callback");
            this.getView().close();
        }
    }

}
