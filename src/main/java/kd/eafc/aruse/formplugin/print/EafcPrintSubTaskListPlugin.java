/*
 * Handles two custom list operations on print subtasks: one opens a list of the printable files
 * for the current row, and the other prints them. Both are caught in beforeDoOperation, and the
 * platform's own handling is cancelled. Printing runs in a fixed order. It collects the selected
 * subtask id, splits that subtask's printable file-summary ids into invoice and entry-file groups,
 * and hands them to PrintHelper. It then marks the subtask executed, recomputes the parent task's
 * progress percentage and asks the parent view to refresh its summary. The progress step reads
 * executestatus back from storage, so it relies on the status save having already happened.
 */
package kd.eafc.aruse.formplugin.print;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.enums.print.PrintExecuteStatusEnum;
import kd.eafc.common.helper.print.PrintHelper;

/**
 * 打印子任务列表插件
 * 功能：
 * 1. 查看明细：弹出打印清单列表
 * 2. 打印单据：调用 PrintHelper 进行打印，打印后更新执行状态
 */
public class EafcPrintSubTaskListPlugin extends AbstractListPlugin {

    /** 打印清单实体标识 */
    private static final String EAFC_FILE_PRINTLIST = "eafc_file_printlist";

    /** 打印子任务实体标识 */
    private static final String ENTITY_PRINT_SUBTASK = "eafc_print_subtask";

    /** 文件汇总实体标识 */
    private static final String ENTITY_FILE_SUMMARY = "eafc_file_summary";

    /** 操作Key：查看明细 */
    private static final String OP_VIEWDETAIL_KEY = "donothing_viewdetail";

    /** 操作Key：打印单据 */
    private static final String OP_PRINT_KEY = "donothing_print";

    /** 列表控件Key */
    private static final String LIST_CONTROL_KEY = "_billlist_";

    /** 列表操作列Key */
    private static final String OP_COLUMN_KEY = "listoperationcolumnap";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the two donothing keys are handled here; any other operation key passes through to
        // the platform unchanged.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (OP_VIEWDETAIL_KEY.equals(operateKey)) {
            // 查看明细
            showFileSummaryDetail();
            // Cancelling stops the platform from running its own handling of the donothing
            // operation once the custom work is done.
            args.setCancel(true);
        } else if (OP_PRINT_KEY.equals(operateKey)) {
            // 打印单据
            doPrint();
            args.setCancel(true);
        }
    }

    /** 查看明细：打开打印清单列表 */
    private void showFileSummaryDetail() {
        // Uses the list's current (focused) row, so detail opens for one subtask only; with no
        // current row nothing opens.
        ListSelectedRow currentRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            return;
        }

        Object subtaskId = currentRow.getPrimaryKeyValue();

        ListShowParameter lsp = ShowFormHelper.createShowListForm(EAFC_FILE_PRINTLIST, false);

        // 过滤该子任务关联的可打印文件
        ListFilterParameter filterParam = new ListFilterParameter();
        // Lists only this subtask's file records whose isprint flag is true, the same rows
        // buildFilesMap reads when printing.
        filterParam.setFilter(new QFilter("subtaskid", "=", subtaskId)
                .and(new QFilter("isprint", "=", true)));
        lsp.setListFilterParameter(filterParam);
        this.getView().showForm(lsp);
    }

    /**
     * 打印模式
     *
     * <p>1. 查询子任务关联的 eafc_file_summary（isprint=true）</p>
     * <p>2. 按 attachedfileid 查发票表，其余 fileid 作为单据分录文件</p>
     * <p>3. 调用 PrintHelper 执行打印</p>
     * <p>4. 更新子任务执行状态 → 已执行</p>
     * <p>5. 重新计算打印任务的明细打印进度</p>
     * <p>6. 刷新父页面</p>
     */
    private void doPrint() {
        // 1. 获取选中行
        Set<Long> subtaskIds = getSelectedIds();
        // With no current row the print flow stops before any query, print or status change.
        if (subtaskIds.isEmpty()) {
            return;
        }

        // 2. 构建单据打印数据
        Map<String, Set<Long>> filesMap = buildFilesMap(subtaskIds);
        // An empty map means no file had a usable id, so nothing is printed and the subtask status
        // is left unchanged.
        if (filesMap.isEmpty()) {
            return;
        }

        // 3. 调用打印帮助类
        PrintHelper.print(filesMap, getView());

        // 4. 更新子任务执行状态
        updateExecuteStatus(subtaskIds);

        // 5. 更新打印任务明细打印进度
        updateDetailPrintProgress(subtaskIds);

        // 6. 刷新父页面
        refreshParentView();
    }

    /**
     * 更新子任务执行状态为「已执行」
     *
     * @param subtaskIds 子任务ID集合
     */
    private void updateExecuteStatus(Set<Long> subtaskIds) {
        // Loads only id and executestatus, so the save writes back just the status; ids that no
        // longer exist simply yield fewer objects.
        DynamicObject[] subtasks = BusinessDataServiceHelper.load(
                ENTITY_PRINT_SUBTASK,
                "id, executestatus",
                new QFilter[]{new QFilter("id", "in", subtaskIds)}
        );

        for (DynamicObject subtask : subtasks) {
            subtask.set("executestatus", PrintExecuteStatusEnum.EXECUTED.getCode());
        }
        // The save call is skipped when none of the ids matched a stored subtask.
        if (subtasks.length > 0) {
            SaveServiceHelper.save(subtasks);
        }
    }

    /**
     * 重新计算打印任务明细打印进度
     *
     * @param subtaskIds 被打印的子任务ID集合
     */
    private void updateDetailPrintProgress(Set<Long> subtaskIds) {
        // 查询子任务所属的打印任务ID（取第一个）
        DynamicObjectCollection subtaskColl = QueryServiceHelper.query(
                ENTITY_PRINT_SUBTASK,
                "taskid",
                new QFilter[]{new QFilter("id", "in", subtaskIds)}
        );
        if (subtaskColl.isEmpty()) {
            return;
        }
        // Only the task of the first returned subtask is used; getSelectedIds supplies at most one
        // id, so there is one task here.
        long taskId = subtaskColl.get(0).getLong("taskid");

        // 查询该打印任务下所有子任务及其执行状态
        QFilter taskFilter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection allSubtasks = QueryServiceHelper.query(
                ENTITY_PRINT_SUBTASK,
                "executestatus",
                new QFilter[]{taskFilter}
        );

        // totalCount covers every subtask of the task whatever its status; returning on zero also
        // keeps the percentage division below from dividing by zero.
        int totalCount = allSubtasks.size();
        if (totalCount == 0) {
            return;
        }

        // 统计已执行数量
        int executedCount = 0;
        // Counts subtasks whose stored status string equals the EXECUTED code, which includes the
        // one just saved by updateExecuteStatus. Example: 3 of 8 executed gives 37.5, which
        // Math.round makes 38, stored as 38%.
        for (DynamicObject st : allSubtasks) {
            if (PrintExecuteStatusEnum.EXECUTED.getCode().equals(st.getString("executestatus"))) {
                executedCount++;
            }
        }

        // 计算进度百分比
        int percent = (int) Math.round((double) executedCount / totalCount * 100);

        // 更新打印任务表头进度字段
        DynamicObject[] mgmts = BusinessDataServiceHelper.load(
                "eafc_print_management",
                "id, detailprintprogress",
                new QFilter[]{new QFilter("id", "=", taskId)}
        );
        if (mgmts.length > 0) {
            // The progress field holds text, so the rounded number is saved with a trailing
            // percent sign.
            mgmts[0].set("detailprintprogress", percent + "%");
            SaveServiceHelper.save(mgmts);
        }
    }

    /** 刷新父页面 */
    private void refreshParentView() {
        // Only when this list is embedded in a parent form: the parent's refreshsummary operation
        // is invoked, and its resulting actions are pushed to the client through this view.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refreshsummary");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 获取列表中选中行的ID
     *
     * @return Set<Long> 子任务ID集合
     */
    private Set<Long> getSelectedIds() {
        // At most one id is added, taken from the current row; an empty set means no selection and
        // makes doPrint return.
        Set<Long> ids = new LinkedHashSet<>();
        ListSelectedRow currentRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow != null && currentRow.getPrimaryKeyValue() != null) {
            ids.add((Long) currentRow.getPrimaryKeyValue());
        }
        return ids;
    }

    /**
     * 构建 PrintHelper 所需的 filesMap
     *
     * <p>查询可打印的 eafc_file_summary，区分发票和单据后组装为 PrintHelper 所需格式。</p>
     */
    private Map<String, Set<Long>> buildFilesMap(Set<Long> subtaskIds) {
        QFilter qf = new QFilter("subtaskid", "in", subtaskIds)
                .and(new QFilter("isprint", "=", true));

        DynamicObjectCollection summaries = QueryServiceHelper.query(
                ENTITY_FILE_SUMMARY,
                "attachedfileid, fileid",
                new QFilter[]{qf}
        );

        Set<Long> invoiceAttachedIds = new HashSet<>();
        Set<Long> entryFileIds = new HashSet<>();

        for (DynamicObject summary : summaries) {
            // Non-positive ids count as unset and are dropped, so one summary row may add to the
            // invoice set, the entry-file set, both or neither.
            long attachedFileId = summary.getLong("attachedfileid");
            long fileId = summary.getLong("fileid");
            if (attachedFileId > 0) {
                invoiceAttachedIds.add(attachedFileId);
            }
            if (fileId > 0) {
                entryFileIds.add(fileId);
            }
        }

        if (entryFileIds.isEmpty() && invoiceAttachedIds.isEmpty()) {
            return new HashMap<>();
        }

        // 按 id 在发票表中查询，过滤出有效的发票 ID
        Set<Long> invoiceIds = queryExistingIds("eafc_invoice", invoiceAttachedIds);

        Map<String, Set<Long>> filesMap = new HashMap<>();
        // The invoice and entryfile keys are present only when their sets are non-empty, so the
        // returned map can be empty.
        if (!invoiceIds.isEmpty()) {
            filesMap.put("invoice", invoiceIds);
        }

        // 剩余的 fileid 作为单据分录文件
        Set<Long> baseBillEntryIds = new HashSet<>(entryFileIds);
        // Any fileid that is also a confirmed invoice id is removed so it is not printed twice.
        // Example: fileids {5, 7} and invoice ids {7} leave entryfile {5}.
        baseBillEntryIds.removeAll(invoiceIds);
        if (!baseBillEntryIds.isEmpty()) {
            filesMap.put("entryfile", baseBillEntryIds);
        }

        return filesMap;
    }

    /** 按 ID 集合在指定实体中查询已存在的 ID 集合 */
    private Set<Long> queryExistingIds(String entityName, Set<Long> ids) {
        // Returns the subset of the given ids that exist in the entity; ids with no record are
        // silently dropped.
        Set<Long> result = new HashSet<>();
        QFilter qf = new QFilter("id", "in", ids);
        DynamicObjectCollection results = QueryServiceHelper.query(entityName, "id", new QFilter[]{qf});
        for (DynamicObject obj : results) {
            result.add(obj.getLong("id"));
        }
        return result;
    }
}
