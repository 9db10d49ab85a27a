/*
 * Lets users drill down from a tree entry of archived files into the voucher details viewer, on
 * the borrow application and borrow manage forms. A file code link opens one row. The batchview
 * operation works in two phases: beforeDoOperation checks the session, the selection and org
 * permissions and can cancel, then afterDoOperation collects the selected root rows again and
 * opens them. Both paths end in batchView, which sets the viewer parameters and, for link logins
 * on the borrow application, watermark parameters from putWaterMark. On the borrow manage form,
 * checkSelectedRowsOrgPermission sorts ids into invoices and other base bills and blocks any
 * record whose archive org the user lacks.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.aruse.business.BorrowHelper;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

public class EafcFileInVolumeFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// When the tree grid is absent, no file code links are forwarded to hyperLinkClick.
		TreeEntryGrid entryGrid = this.getControl("treeentryentity");
		if (entryGrid != null) {
			entryGrid.addHyperClickListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// On the borrow application form, drill-down is allowed only for sessions that entered
		// through a link. On other forms this check does not apply.
		if (!BorrowHelper.isLoginByLink(this.getView()) && this.getView().getEntityId()
				.equals("eafc_aruse_borrow_apply")) {

			return;
		}
		String fieldName = hyperLinkClickEvent.getFieldName();
		switch (fieldName) {
			case "filecode":
				// 仅指定单据状态下才能点编号进行调阅
				String status = (String) this.getModel().getValue("billstatus");
				// Only statuses VAR_3 and VAR_7 allow opening; any other status ends the click
				// silently.
				if(!EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(status)
						&& !EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(status)) {
					break;
				}
				// The row is taken from the tree entry's current row index, not from the event.
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
				DynamicObject currentEntry = this.getModel().getEntryEntity("treeentryentity").get(currentRowIndex);
				if (currentEntry != null) {
					long fileId = currentEntry.getLong("id");
					// businesstype.eafc_billid names the row's archive entity type. It decides
					// both the permission bucket and the viewer flags in batchView.
					String eafcBillid = currentEntry.getString("businesstype.eafc_billid");

					// 档案借阅管理中点击编号调阅前校验组织权限
					if ("fpy_borrow_manage".equals(getView().getEntityId())) {
						Set<Long> baseBillIds = new HashSet<>();
						Set<Long> invoiceIds = new HashSet<>();
						if ("eafc_invoice".equals(eafcBillid)) {
							invoiceIds.add(fileId);
						} else {
							baseBillIds.add(fileId);
						}
						String viewOp = ResManager.loadKDString("\u8c03\u9605", "EafcFileInVolumeFormPlugin_2", "eafc-aruse");
						if (!checkSelectedRowsOrgPermission(baseBillIds, invoiceIds, viewOp)) {
							// A failed check has already shown a tip naming the org, so the click
							// just ends.
							return;
						}
					}

					// Unlike the batch path, the clicked row is opened whatever its tree level.
					List<Object> pkIds = new ArrayList<>();
					pkIds.add(fileId);
					batchView(pkIds,eafcBillid);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case "batchview":
				// This is the same link-session rule as for the hyperlink, but here the operation
				// itself is cancelled.
				if (!BorrowHelper.isLoginByLink(this.getView()) && this.getView().getEntityId().equals("eafc_aruse_borrow_apply")) {
					args.setCancel(true);
					return;
				}
				TreeEntryGrid treeEntryentity = this.getControl("treeentryentity");
				int[] selectRows = treeEntryentity.getSelectRows();
				if(selectRows.length == 0){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择调阅的数据。","EafcFileInVolumeFormPlugin_0", "eafc-aruse"));
					args.setCancel(true);
					return;
				}
				// 循环勾选行，当pid==0,获取id
				List<Object> pkIds = new ArrayList<>();
				Set<Long> baseBillIds = new HashSet<>();
				Set<Long> invoiceIds = new HashSet<>();
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
				// Only root rows (pid 0) are collected; child rows are skipped. For example,
				// selecting two roots and one child yields two ids, each sorted into an invoice or
				// base bill set.
				for (int rowIndex : selectRows) {
					DynamicObject entry = entryEntity.get(rowIndex);
					long pid = entry.getLong("pid");
					if (pid == 0) {
						long fileId = entry.getLong("id");
						pkIds.add(fileId);
						String rowBillId = entry.getString("businesstype.eafc_billid");
						if ("eafc_invoice".equals(rowBillId)) {
							invoiceIds.add(fileId);
						} else {
							baseBillIds.add(fileId);
						}
					}
				}
				// If every selected row is a child, the operation is cancelled with a tip.
				if (pkIds.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("批量调阅仅支持根节点调阅，请先选中根节点再进行调阅。", "EafcFileInVolumeFormPlugin_1", "eafc-aruse"));
					args.setCancel(true);
					return;
				}
				// 档案借阅管理中校验组织权限
				if ("fpy_borrow_manage".equals(getView().getEntityId())) {
					String viewOp = ResManager.loadKDString("\u8c03\u9605", "EafcFileInVolumeFormPlugin_2", "eafc-aruse");
					// A failed check cancels the operation; the tip has already been shown inside
					// the check.
					if (!checkSelectedRowsOrgPermission(baseBillIds, invoiceIds, viewOp)) {
						args.setCancel(true);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The selection is read again here because the ids gathered in beforeDoOperation are local
		// to that call.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
			case "batchview":
				TreeEntryGrid treeEntryentity = this.getControl("treeentryentity");
				int[] selectRows = treeEntryentity.getSelectRows();
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
				// 循环勾选行，当pid==0,获取id
				List<Object> pkIds = new ArrayList<>();
				String entityTypeId = null;
				for (int rowIndex : selectRows) {
					DynamicObject entry = entryEntity.get(rowIndex);
					long pid = entry.getLong("pid");
					if (pid == 0) {
						pkIds.add(entry.getLong("id"));
						// The type is overwritten on each root row, so the last selected root's
						// type drives the viewer flags for the whole batch.
						entityTypeId = entry.getString("businesstype.eafc_billid");
					}
				}

				// With no root row selected, or a blank type, nothing is opened.
				if (entityTypeId == null || entityTypeId.isEmpty()) {
					return;
				}
				batchView(pkIds, entityTypeId);
				break;
			default:
				break;
		}
	}

	//调阅
	private void batchView(List<Object> pkIds, String entityTypeId) {
		// The ids go to the viewer as voucherId, in selection order, and the viewer opens in a new
		// main tab.
		FormShowParameter billShowParameter = new FormShowParameter();
		billShowParameter.setFormId("eafc_voucher_details");
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setCustomParam("voucherId", pkIds);
		// isVoucherRelation is 1 for the voucher, bill, bank receipt and invoice types and 0 for
		// every other type.
		if (entityTypeId.equals("eafc_voucher") || entityTypeId.equals("eafc_bill") ||
				entityTypeId.equals("eafc_bank_receipt") || entityTypeId.equals("eafc_invoice")) {
			billShowParameter.setCustomParam("isVoucherRelation", "1");
		}else {
			billShowParameter.setCustomParam("isVoucherRelation", "0");
		}
		billShowParameter.setCustomParam("idPrePool", "1");
		// Invoices additionally get sourceType 3.
		if ("eafc_invoice".equals(entityTypeId)) {
			billShowParameter.setCustomParam("sourceType", 3);
		}
		String entityId = this.getView().getEntityId();
		// Only on the borrow application form does the viewer get the borrow link button settings
		// and, for link logins, the watermark.
		if ("eafc_aruse_borrow_apply".equals(entityId)) {
			BorrowHelper.setBorrowLinkBntVisible(billShowParameter, this.getView());
			// 通过链接登录时添加水印
			if (BorrowHelper.isLoginByLink(this.getView())) {
				putWaterMark(billShowParameter);
			}
		}
		this.getView().showForm(billShowParameter);
	}

	// 校验选中行涉及的组织是否都具有权限
	private boolean checkSelectedRowsOrgPermission(Set<Long> baseBillIds, Set<Long> invoiceIds, String operationName) {
		// The user id arrives as text and is parsed to a long for the permission lookup.
		String userId = RequestContext.get().getUserId();
		HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(
				Long.parseLong(userId), "earuse", "fpy_borrow_manage", "47150e89000000ac");
		// Permission on all orgs for fpy_borrow_manage in earuse short-circuits the check, so no
		// records are loaded.
		if (permResult.hasAllOrgPerm()) {
			return true;
		}
		// 检查管控类 eafc_base_bill
		if (!baseBillIds.isEmpty()) {
			// Only id and the archive org's id and name are loaded; the name is used in the tip. A
			// record without an org passes.
			DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill",
					"id,eafc_arcorg.id,eafc_arcorg.name", new QFilter("id", "in", baseBillIds).toArray());
			for (DynamicObject bill : bills) {
				DynamicObject arcOrg = bill.getDynamicObject("eafc_arcorg");
				// The check stops at the first record whose org is not permitted, shows one tip
				// and returns false.
				if (arcOrg != null && !permResult.existPermbyOrg(arcOrg.getLong("id"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("没有", "EafcFileInVolumeFormPlugin_3", "eafc-aruse")
								+ arcOrg.getString("name")
								+ ResManager.loadKDString("组织的权限，不能执行", "EafcFileInVolumeFormPlugin_4", "eafc-aruse")
								+ operationName
								+ ResManager.loadKDString("操作", "EafcFileInVolumeFormPlugin_5", "eafc-aruse"));
					return false;
				}
			}
		}
		// 检查发票 eafc_invoice
		if (!invoiceIds.isEmpty()) {
			// Invoices are checked the same way but loaded from eafc_invoice. An empty set skips
			// its query.
			DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
					"id,eafc_arcorg.id,eafc_arcorg.name", new QFilter("id", "in", invoiceIds).toArray());
			for (DynamicObject invoice : invoices) {
				DynamicObject arcOrg = invoice.getDynamicObject("eafc_arcorg");
				if (arcOrg != null && !permResult.existPermbyOrg(arcOrg.getLong("id"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("没有", "EafcFileInVolumeFormPlugin_3", "eafc-aruse")
								+ arcOrg.getString("name")
								+ ResManager.loadKDString("组织的权限，不能执行", "EafcFileInVolumeFormPlugin_4", "eafc-aruse")
								+ operationName
								+ ResManager.loadKDString("操作", "EafcFileInVolumeFormPlugin_5", "eafc-aruse"));
					return false;
				}
			}
		}
		return true;
	}

	private void putWaterMark(FormShowParameter formShowParameter) {
		// 设置默认值(当前登录者)
		long userId = RequestContext.get().getCurrUserId();
		String borrowReason = (String) this.getModel().getValue("eafc_borrow_reason");
		// loginUser carries the phone number used for the link login. It is matched against the
		// borrower entry rows below.
		String loginUser = this.getView().getFormShowParameter().getCustomParam("loginUser");
		// 水印备注：申请人姓名＋手机号后四位＋借阅原因
		String remark = "";
		String mobile = "";
		// borrowId starts as the current user and is replaced by the matched borrower's selected
		// user when that id is positive.
		long borrowId = userId;
		DynamicObjectCollection dyns = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_entry_borrow");
		if (dyns != null && StringUtil.isNotBlank(loginUser)) {
			for (DynamicObject dyn : dyns) {
				// The first row whose phone equals loginUser supplies the name, the mobile and
				// possibly the user id.
				if (loginUser.equals(dyn.getString("eafc_borrowphone"))) {
					remark = dyn.getString("eafc_borrowuser");
					mobile = dyn.getString("eafc_borrowphone");
					DynamicObject borrowUser = (DynamicObject) dyn.get("eafc_borrowuser_select");
					if (borrowUser != null && borrowUser.getLong("id") > 0L) {
						borrowId = borrowUser.getLong("id");
					}
					break;
				}
			}
		}
		// If the id is still not positive, the bill creator is used when it has a positive id.
		if (borrowId <= 0) {
			// 未查询到借阅人，则取创建人员（内网登录账号）
			DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
			if (creator != null && creator.getLong("id") > 0) {
				borrowId = creator.getLong("id");
			}
		}
		if (StringUtil.isNotBlank(mobile)) {
			// Only the last four digits of the mobile are kept. For example, name A with mobile
			// 5550001234 and reason audit gives "A1234 audit"; a mobile shorter than four
			// characters is appended whole.
			if (mobile.length() >= 4) {
				remark = remark + mobile.substring(mobile.length() - 4);
			} else {
				remark = remark + mobile;
			}
		}
		if (StringUtil.isNotBlank(borrowReason)) {
			remark = remark + " " + borrowReason;
		}
		// 获取参数设置
		// 使用调阅水印码 eafc_water_call_record
		WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
		if (waterMark != null) {
			formShowParameter.setCustomParam("PARAM_WATERMASK_JSON", JSON.toJSONString(waterMark));
		}
		formShowParameter.setCustomParam("PARAM_WATERMASK_USER", borrowId);
		formShowParameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
	}
}
