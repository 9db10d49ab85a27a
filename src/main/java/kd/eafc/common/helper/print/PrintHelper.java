/*
 * Turns selected ids into "name|url" strings and opens the print preview form modally with them.
 * Bill entry files and whole bills share one preview, and invoices get a second preview opened
 * after it. Each source is queried only when its key is present in the map, and a preview opens
 * only when its list is non-empty, so a selection of only invoices opens a single form.
 */
package kd.eafc.common.helper.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打印：把选中的文件交给打印预览，发票与其他文件分开预览。
 * invoice：发票id；entryfile：档案文件分录id；uninvoice：档案文件id（其全部分录文件）
 */
public class PrintHelper {

    public static final String PRINT_PREVIEW_FORM = "bos_printpreview";

    public static void print(Map<String, Set<Long>> filesMap, IFormView view) {
        List<String> files = new ArrayList<>();
        // The aliases name and url let collect read rows from both entities with the same keys.
        String fileFields = "eafc_entryfile.eafc_filename name,eafc_entryfile.eafc_fileurl url";
        if (filesMap.get("entryfile") != null) {
            collect(files, "eafc_base_bill", fileFields, new QFilter("eafc_entryfile.id", "in", filesMap.get("entryfile")));
        }
        if (filesMap.get("uninvoice") != null) {
            collect(files, "eafc_base_bill", fileFields, new QFilter("id", "in", filesMap.get("uninvoice")));
        }
        preview(view, files);
        List<String> invoices = new ArrayList<>();
        if (filesMap.get("invoice") != null) {
            collect(invoices, "eafc_invoice", "file_name name,download_url url", new QFilter("id", "in", filesMap.get("invoice")));
        }
        preview(view, invoices);
    }

    private static void collect(List<String> files, String entity, String fields, QFilter filter) {
        for (DynamicObject file : QueryServiceHelper.query(entity, fields, filter.toArray())) {
            // Rows without a url are dropped and never reach the preview.
            if (file.getString("url") != null) {
                files.add(file.getString("name") + "|" + file.getString("url"));
            }
        }
    }

    private static void preview(IFormView view, List<String> files) {
        if (files.isEmpty()) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PRINT_PREVIEW_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list is passed as the printFiles custom parameter for the preview form to read.
        parameter.setCustomParam("printFiles", files);
        view.showForm(parameter);
    }
}
