/*
 * Builds show parameters for two forms. formShowUtils finds the eafc_base_bill whose eafc_uniqueid
 * equals the given value. It returns a parameter that opens that bill read-only in a new main tab,
 * and the caller does the showing. showSingleFileOfFileUrl instead shows the file-preview form at
 * once, as a modal over the given view, with the address as its fileUrl parameter plus any extra
 * parameters.
 */
package kd.eafc.common.util.formshow;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 页面展示工具
 */
public class FormShowUtil {

    /**
     * 文件预览页面
     */
    public static final String FILE_PREVIEW_FORM = "bos_filepreview";

    /**
     * 按档案唯一标识打开档案文件（新页签，查看状态）
     */
    public static FormShowParameter formShowUtils(String billUuid) {
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill", "id", new QFilter("eafc_uniqueid", "=", billUuid).toArray());
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_base_bill");
        // When no bill matches, the pk is left null instead of failing, so the caller gets a
        // parameter with no record behind it.
        parameter.setPkId(bill == null ? null : bill.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 弹窗预览一个文件地址，可附加页面参数
     */
    public static void showSingleFileOfFileUrl(String caption, String url, IFormView view, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FILE_PREVIEW_FORM);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("fileUrl", url);
        if (customParams != null) {
            // Extra parameters are applied after fileUrl, so an entry with that key replaces the
            // url argument.
            customParams.forEach(parameter::setCustomParam);
        }
        view.showForm(parameter);
    }
}
