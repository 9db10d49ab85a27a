/*
 * Renewal dialog: the user picks a new end date. On confirm, the date is written to every
 * borrow-apply bill whose id the parent passed in `successPkIds`. A bill's status goes back to
 * approved only when more than three days remain before the new end date. The date starts at the
 * current time, and earlier dates are blocked in the picker. After saving, the dialog returns
 * "borrow_callback" to the parent and closes.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.util.DateUtils;

// 续期按钮
public class BorrowRenewalFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            // 续期到期日
            final Date time = (Date) this.getModel().getValue("eafc_end_time");
            if (time == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入续期到期日", "BorrowRenewalFormPlugin_0", "eafc-aruse", new Object[0]));
                return;
            }
            // 获取成功的主键
            final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            final List<Object> successPkIds = formShowParameter.getCustomParam("successPkIds");
            final QFilter qFilter = new QFilter("id", "in", successPkIds);
            final DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", "id, billstatus,eafc_end_time", qFilter.toArray());
            // All loaded bills are changed in memory and then saved together in a single call.
            SaveServiceHelper.save(Arrays.stream(borrowApplies).map(dynamicObject -> {
                dynamicObject.set("eafc_end_time", time);
                // 续期后剩余时间超过三天时，单据状态变回“已通过”
                final long endDate = time.getTime();
                final long now = System.currentTimeMillis();
                // Three days is 3*24*60*60*1000 = 259,200,000 ms, and the `L` keeps the product a
                // long. An end date 5 days away sets the status to approved. One 2 days away
                // leaves the status as it was.
                if (endDate - now > 3 * 24 * 60 * 60 * 1000L) {
                    dynamicObject.set("billstatus", BorrowStatusEnum.APPROVED.getStatus());
                }
                return dynamicObject;
            }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
            this.getView().returnDataToParent("borrow_callback");
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        this.getModel().setValue("eafc_end_time", DateUtils.addDays(new Date() , 0));
        final DateEdit headFieldEdit = this.getView().getControl("eafc_end_time");
        // The minimum date stops a past date from being picked in the control.
        headFieldEdit.setMinDate(new Date());
    }
}
