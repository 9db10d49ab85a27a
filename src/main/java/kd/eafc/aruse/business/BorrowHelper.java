/*
 * Passes a link-based borrower's permissions on to a form that is about to open. When the current
 * view was itself opened through a link, the current bill's borrow rows are matched to the login
 * user by their phone field. The matching row's download and print flags, the link flag, the user
 * and the application number are then copied into the new form's parameters. isLoginByLink reads
 * that same flag back, so each form opened this way carries the link state forward.
 */
package kd.eafc.aruse.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.eafc.common.util.ObjectUtil;

public class BorrowHelper {

	public static void setBorrowLinkBntVisible(FormShowParameter parameter, IFormView view) {
		FormShowParameter formShowParameter = view.getFormShowParameter();
		//判断是否是链接登陆
		boolean isLoginByLink = isLoginByLink(view);
		if(isLoginByLink) {
			DynamicObject dataEntity = view.getModel().getDataEntity(true);
			DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("eafc_entry_borrow");
			// Rows are keyed by the phone value as a string, so when two rows share a phone the
			// later row wins.
			Map<String,DynamicObject> borrowUserMap = new HashMap<>(coll.size());
			for (DynamicObject dynamicObject : coll) {
				borrowUserMap.put(dynamicObject.getString("eafc_borrowphone"), dynamicObject);
			}
			Object loginUser = formShowParameter.getCustomParam("loginUser");
			if(ObjectUtil.isNotNull(loginUser)) {
				DynamicObject dynamicObject = borrowUserMap.get(String.valueOf(loginUser));
				// A user with no matching row gets false for both flags rather than null.
				Boolean isDownload = dynamicObject != null && dynamicObject.getBoolean("isdownload");
				Boolean isPrint = dynamicObject != null && dynamicObject.getBoolean("isprint");
				parameter.setCustomParam("eafc_allow_download", isDownload);
				parameter.setCustomParam("isallowprint", isPrint);
				parameter.setCustomParam("isLinkLogin", "true");
				parameter.setCustomParam("loginUser", String.valueOf(loginUser));
				String entityId = view.getEntityId();
				if("eafc_aruse_borrow_apply".equals(entityId)) {
					parameter.setCustomParam("applyno", dataEntity.getString("billno"));
				}else {
					parameter.setCustomParam("applyno", dataEntity.getString("eafc_borrow_no"));
				}
			}
		}
	}
	
	public static boolean isLoginByLink(IFormView view) {
		FormShowParameter showParameter = view.getFormShowParameter();
		Object isLinkLogin = showParameter.getCustomParam("isLinkLogin");
		// Either the string "true" or a Boolean true passes, since both print as "true"; any other
		// value, or no parameter, gives false.
		if(ObjectUtil.isNotNull(isLinkLogin) && "true".equals(String.valueOf(isLinkLogin))) {
			return true;
		}else {
			return false;
		}
	}
}
