/*
 * Builds a print task with its subtasks and file summaries from selected bill and invoice ids. The
 * task is saved first so its id can be stamped on every child. Summaries are grouped by archive,
 * each group with at least one printable file gets its own saved subtask, and all summaries are
 * saved together at the end. Whether a file is printable is decided from the suffix of its name.
 */
package kd.eafc.common.helper.print;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.enums.print.PrintExecuteStatusEnum;

/**
 * 打印任务：为选中的档案生成打印任务（eafc_print_management），每个有可打印文件的档案一个打印子任务
 * （eafc_print_subtask），每个文件一条文件汇总（eafc_file_summary）。pdf与图片可打印，其余为不可打印文件。
 * invoice：发票id（发票文件）；uninvoice：档案文件id（其全部分录文件）
 */
public class PrintTaskHelper {

    /** 打印任务状态：待打印 */
    public static final String TASK_STATUS_PENDING = "1";

    /** 可打印文件的后缀 */
    private static final Set<String> PRINTABLE_SUFFIXES = Set.of("pdf", "png", "jpg", "jpeg", "bmp", "gif");

    public static void createPrintTask(Map<String, Set<Long>> filesMap, IFormView view, String taskNamePrefix) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eafc_print_management");
        // The bill number is the prefix, an underscore and the current second as yyyyMMddHHmmss,
        // so a prefix of P gives P_ followed by 14 digits.
        task.set("billno", taskNamePrefix + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        task.set("taskstatus", TASK_STATUS_PENDING);
        task.set("detailprintprogress", "0%");
        task.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The save assigns the pk, which is why the task is saved before any child is built.
        Object taskId = task.getPkValue();

        // 档案id -> 其文件汇总
        Map<String, List<DynamicObject>> archiveFiles = new LinkedHashMap<>();
        if (filesMap.get("uninvoice") != null) {
            for (DynamicObject file : QueryServiceHelper.query("eafc_base_bill",
                    "id,eafc_entryfile.id fileid,eafc_entryfile.eafc_filename filename,eafc_entryfile.eafc_sign filesign",
                    new QFilter("id", "in", filesMap.get("uninvoice")).toArray())) {
                // Only rows carrying a positive entry id become summaries, and all entries of one
                // bill join the same group.
                if (file.getLong("fileid") > 0) {
                    // Group keys carry a "bill" or "invoice" prefix, so a bill and an invoice with
                    // the same id stay in separate groups.
                    summary(archiveFiles, "bill" + file.getLong("id"), taskId, file).set("fileid", file.getLong("fileid"));
                }
            }
        }
        if (filesMap.get("invoice") != null) {
            for (DynamicObject file : QueryServiceHelper.query("eafc_invoice", "id,file_name filename,billno filesign",
                    new QFilter("id", "in", filesMap.get("invoice")).toArray())) {
                // Each invoice forms its own one-file group, and its billno serves as the file
                // sign.
                summary(archiveFiles, "invoice" + file.getLong("id"), taskId, file).set("attachedfileid", file.getLong("id"));
            }
        }

        List<DynamicObject> summaries = new ArrayList<>();
        for (List<DynamicObject> files : archiveFiles.values()) {
            // Only printable files count: a bill holding a.pdf, b.docx and c.PNG gives 2, which
            // becomes relfilecnt.
            long printable = files.stream().filter(f -> f.getBoolean("isprint")).count();
            if (printable > 0) {
                DynamicObject subtask = BusinessDataServiceHelper.newDynamicObject("eafc_print_subtask");
                subtask.set("taskid", taskId);
                subtask.set("executestatus", PrintExecuteStatusEnum.PENDING.getCode());
                subtask.set("relfilecnt", (int) printable);
                // Each subtask is saved on its own so its pk exists before the group's summaries
                // point to it; unprintable files in the group are linked as well, while a group
                // with no printable file gets no subtask and its summaries keep no subtaskid.
                SaveServiceHelper.save(new DynamicObject[]{subtask});
                files.forEach(f -> f.set("subtaskid", subtask.getPkValue()));
            }
            summaries.addAll(files);
        }
        // One batch save for all summaries, made after every subtask id has been set.
        SaveServiceHelper.save(summaries.toArray(new DynamicObject[0]));
        view.showSuccessNotification("打印任务已生成，请前往打印管理查看");
    }

    /**
     * 档案的一条文件汇总：文件名、附件号及是否可打印
     */
    private static DynamicObject summary(Map<String, List<DynamicObject>> archiveFiles, String archive, Object taskId, DynamicObject file) {
        String fileName = file.getString("filename");
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("eafc_file_summary");
        summary.set("taskid", taskId);
        summary.set("filename", fileName);
        summary.set("filesign", file.getString("filesign"));
        // The suffix after the last dot is lowercased, so scan.JPG is printable; a name without a
        // dot is compared whole, so README is not, and a null name is never printable.
        summary.set("isprint", fileName != null && PRINTABLE_SUFFIXES.contains(
                fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        // LinkedHashMap keeps groups in first-seen order, bills before invoices, which sets the
        // order the subtasks are saved in.
        archiveFiles.computeIfAbsent(archive, k -> new ArrayList<>()).add(summary);
        return summary;
    }
}
