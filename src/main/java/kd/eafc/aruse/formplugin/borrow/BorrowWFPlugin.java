/*
 * Runs as a workflow plugin when a borrow application's process reaches this point. A rejection
 * downgrades the application's intent to pending and a termination unregisters it; both branches
 * stop there without sending mail. Otherwise it loads the application, emails the applicant a
 * guest link, and builds a message notice record holding the same title and content. The send
 * result is written as a status both on the notice record and on the first borrow manage bill with
 * the same borrow number, and both are then saved.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 借阅申请审批后发送邮件，更新档案借阅单的通知状态
 */
public class BorrowWFPlugin implements IWorkflowPlugin {

	private static Log logger = LogFactory.getLog(BorrowWFPlugin.class);

	@Override
	public void notify(AgentExecution agentExecution) {
		// The business key is the id of the eafc_aruse_borrow_apply bill. It is parsed as a long
		// for the intent calls and used as the primary key string when loading.
		String pkId = agentExecution.getBusinessKey();
		// 驳回或终止时降级/注销意图，不发送邮件
		Object auditType = agentExecution.getCurrentTaskResult(WFTaskResultEnum.auditType);
		// Exceptions from the intent service are caught and only logged, so a failed downgrade or
		// unregister never propagates out of notify.
		if ("reject".equals(auditType)) {
			try {
				IntentServiceHelper.downgradeIntentToPending(Long.valueOf(pkId));
				logger.info("PRJ-00728903: 工作流驳回，已将借阅申请意图降级为 PENDING, billId=" + pkId);
			} catch (Exception e) {
				logger.warn("PRJ-00728903: 工作流驳回时意图降级异常, billId=" + pkId, e);
			}
			return;
		}
		if ("terminate".equals(auditType)) {
			try {
				IntentServiceHelper.unregisterIntentsByBill(Long.valueOf(pkId));
				logger.info("PRJ-00728903: 工作流终止，已注销借阅申请意图, billId=" + pkId);
			} catch (Exception e) {
				logger.warn("PRJ-00728903: 工作流终止时注销意图异常, billId=" + pkId, e);
			}
			return;
		}
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "eafc_aruse_borrow_apply");
		String email = bill.getString("eafc_borrow_email");
		// When the address is blank, no mail is sent, no notice record is saved and no manage bill
		// status changes.
		if(StringUtils.isEmpty(email)) {
			logger.info("邮箱为空");
			return;
		}
		String borrowNo = bill.getString("eafc_borrow_no");
		QFilter filter = new QFilter("eafc_borrow_no", "=", borrowNo);
		// Only id and the notice status are loaded, which is all the later update needs. If
		// several manage bills share the borrow number, only the first returned is updated; if
		// none match, none is.
		DynamicObject[] bills = BusinessDataServiceHelper.load("fpy_borrow_manage", "id,fpy_notice_status", filter.toArray());
		String user = bill.getString("eafc_borrow_user");
		String phone = bill.getString("eafc_borrow_phone");
		String remake = bill.getString("eafc_remake");
		EmailInfo emailInfo = new EmailInfo();
		String emailTitle = ResManager.loadKDString("档案借阅", "BorrowWFPlugin_0", "eafc-aruse");
		// The template's two placeholders are filled in order: first the borrow number, then a
		// guest URL built for this application's id.
		String emailContentHtml = String.format(ResManager.loadKDString("您的借阅单号：%s申请已通过，请使用 %s 进行查看。", "BorrowWFPlugin_1", "eafc-aruse"), borrowNo, EafcUtil.getGuestUrl(null, "eafc_aruse_borrow_apply", bill.getString("id")));
		emailInfo.setTitle(emailTitle);
		emailInfo.setContentMimeType("HTML");
		emailInfo.setContent(emailContentHtml);
		List<String> receiver = Lists.newArrayList(email);
		emailInfo.setReceiver(receiver);

		// The notice record is built before sending so that its title and content match the mail
		// exactly. Its billstatus of 1 is overwritten with the send result below.
		DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpy_message_notice");
		long currUserId = RequestContext.get().getCurrUserId();
		DynamicObjectCollection subs = newDyn.getDynamicObjectCollection("entryentity");
		newDyn.set("fpy_notice_title", emailTitle);// 标题
		newDyn.set("fpy_notice_content", emailContentHtml);// 内容
		newDyn.set("fpy_notice_channel", "1"); // 通知渠道邮件
		newDyn.set("fpy_notice_type", "4"); // 通知类型档案借阅
		newDyn.set("fpy_related_id", pkId); // 相关业务
		newDyn.set("fpy_apply_no", borrowNo); // 申请单据号
		newDyn.set("billstatus", "1"); // 状态：提交
		newDyn.set("creator", currUserId);
		newDyn.set("createtime", new Date());
		DynamicObject newSub = subs.addNew();
		newSub.set("fpy_recipient", user);// 申请人、收件人
		newSub.set("fpy_phone", phone); // 接收人手机
		newSub.set("fpy_email", email); // 收件人电子邮箱
		newSub.set("fpy_remark", remake); // 借阅理由 申请说明
		logger.info(String.format("发送借阅邮件,借阅单号:%s", borrowNo));
		Map<String, Object> sendEmail = EmailHandler.sendEmail(emailInfo);
		// A code of "0" counts as success and sets status 2 on both records. Any other code sets
		// status 3 on both.
		if ("0".equals(sendEmail.get("code").toString())) {
			logger.error(String.format("发送借阅邮件成功:%s,借阅单号:%s", sendEmail.get("description"), borrowNo));
			if (bills.length > 0) {
				bills[0].set("fpy_notice_status", "2");// 已成功
			}
			newDyn.set("billstatus", "2");// 执行结果已成功
		} else {
			logger.error(String.format("发送借阅邮件失败:%s,借阅单号:%s", sendEmail.get("description"), borrowNo));
			if (bills.length > 0) {
				bills[0].set("fpy_notice_status", "3");// 已失败
			}
			newDyn.set("billstatus", "3"); // 执行结果失败
		}
		// The notice record is saved on success and on failure alike, so a failed send is still
		// recorded.
		if (bills.length > 0) {
			SaveServiceHelper.update(bills[0]);
		}
		SaveServiceHelper.save(new DynamicObject[] { newDyn });
	}

}
