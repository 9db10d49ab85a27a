/*
 * Builds a print-task detail form from a task id passed in as a custom show parameter. It fills
 * four summary counters and embeds two lists in named panel containers: one for the task's
 * subtasks and one for its non-printable file summaries. The summary and subtask list reload both
 * at bind time and when the refreshsummary operation arrives, which is the operation the subtask
 * list plugin sends to its parent view after printing. A batch-download button forwards
 * donothing_batchdownload to a child page whose id is read from the page cache under childPageId.
 * Each step returns early when the task id is missing or zero.
 */
package kd.eafc.aruse.formplugin.print;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.enums.print.PrintExecuteStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 打印任务明细插件
 *
 * <p>主要功能：</p>
 * <ol>
 *     <li>显示打印概述面板，通过子任务的执行状态和关联文件的打印状态计算各项指标</li>
 *     <li>加载子任务列表和未打印文件列表，以子页面形式嵌入面板中展示</li>
 *     <li>提供批量下载按钮，触发子任务列表子页面的批量下载操作</li>
 * </ol>
 *
 * <p>关联实体：eafc_print_subtask（打印子任务）、eafc_file_summary（文件汇总）</p>
 */
public class EafcPrintTaskDetailFormPlugin extends AbstractFormPlugin {

    /** 无查询列表模板标识 */
    private static final String FORM_NO_SEARCH_LIST = "eafc_nosearchlist_tpl";

    /** 打印子任务实体标识 */
    private static final String ENTITY_PRINT_SUBTASK = "eafc_print_subtask";

    /** 文件汇总实体标识 */
    private static final String ENTITY_FILE_SUMMARY = "eafc_file_summary";

    /** 子任务列表面板容器标识 */
    private static final String CONTAINER_KEY = "subtaskpanel";

    /** 未打印文件列表面板容器标识 */
    private static final String UNPRINT_CONTAINER_KEY = "unprintfilepanel";

    /** 自定义参数：打印任务ID */
    private static final String PARAM_TASK_ID = "taskId";

    /** 操作标识：批量下载 */
    private static final String OP_BATCH_DOWNLOAD_KEY = "batchdownload";

    /** 处理刷新概述操作：重新统计概述数值并重新加载子任务列表 */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // refreshsummary is cancelled once handled so the platform runs no default operation for
        // it; the unprintable-file list is not reloaded on this path.
        if ("refreshsummary".equals(formOperate.getOperateKey())) {
            initPrintSummaryPanel();
            loadSubtaskList();
            args.setCancel(true);
        }
    }

    /**
     * 表单数据绑定完成后的初始化处理
     *
     * <p>执行顺序：</p>
     * <ol>
     *     <li>初始化打印概述面板的各项统计数值</li>
     *     <li>加载子任务列表子页面</li>
     *     <li>加载未打印文件列表（仅显示 isprint=false 的文件）</li>
     * </ol>
     *
     * @param e 数据绑定事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        // Summary values are computed before the lists are embedded; each call reads the task id
        // on its own and does nothing when it is 0.
        super.afterBindData(e);

        // 初始化概述数值
        initPrintSummaryPanel();

        // 加载子任务列表到面板中（内嵌子页面）
        loadSubtaskList();

        // 加载未打印文件清单（内嵌子页面，仅显示 isprint=false 的文件）
        loadUnprintFileList();
    }

    /**
     * 注册事件监听器
     *
     * @param e 注册监听事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单据批量下载按钮
        Button button = this.getControl(OP_BATCH_DOWNLOAD_KEY);
        // Without this registration, click below would not receive the batch-download button's
        // events.
        button.addClickListener(this);
    }

    /**
     * 按钮点击事件处理
     *
     * <p>目前处理【批量下载】按钮点击，触发子任务列表中的批量下载操作。</p>
     *
     * @param e 按钮点击事件参数
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        // Only the batch-download button is handled; other clicks get nothing beyond the base
        // class behaviour.
        if (OP_BATCH_DOWNLOAD_KEY.equals(control.getKey())) {
            batchDownload();
        }
    }

    /**
     * 加载子任务列表到面板中
     *
     * <p>使用 ListShowParameter 构建无查询列表子页面（eafc_nosearchlist_tpl），
     * 以 InContainer 方式嵌入 subtaskpanel 容器中展示。列表仅显示当前打印任务下的子任务。</p>
     */
    private void loadSubtaskList() {
        long taskId = getTaskId();
        if (taskId == 0) {
            return;
        }

        ListShowParameter lsp = buildListParam(ENTITY_PRINT_SUBTASK, CONTAINER_KEY);

        // 过滤当前打印任务下的子任务
        ListFilterParameter filterParam = new ListFilterParameter();
        // Limits the embedded list to subtasks whose taskid matches this form's task.
        filterParam.setFilter(new QFilter("taskid", "=", taskId));
        lsp.setListFilterParameter(filterParam);
        this.getView().showForm(lsp);
    }

    /**
     * 加载未打印文件清单到面板中
     *
     * <p>使用 ListShowParameter 构建无查询列表子页面（eafc_nosearchlist_tpl），
     * 以 InContainer 方式嵌入 unprintfilepanel 容器中展示。列表仅显示
     * eafc_file_summary 中 taskid = 当前打印任务 且 isprint = false 的记录。</p>
     */
    private void loadUnprintFileList() {
        long taskId = getTaskId();
        if (taskId == 0) {
            return;
        }

        ListShowParameter lsp = buildListParam(ENTITY_FILE_SUMMARY, UNPRINT_CONTAINER_KEY);

        // 过滤：当前打印任务下 且 未打印的文件
        ListFilterParameter filterParam = new ListFilterParameter();
        // Lists the task's file summaries with isprint false, the same set counted as
        // unprintablecount. The target key is then set again to the container buildListParam
        // already used, and the task id is passed to the child list as its taskId parameter.
        filterParam.setFilter(
                new QFilter("taskid", "=", taskId)
                .and(new QFilter("isprint", "=", false)));
        lsp.setListFilterParameter(filterParam);

        // 设置目标容器
        lsp.getOpenStyle().setTargetKey(UNPRINT_CONTAINER_KEY);
        lsp.setCustomParam(PARAM_TASK_ID, taskId);
        this.getView().showForm(lsp);
    }

    /**
     * 获取当前打印任务ID
     *
     * <p>任务ID从表单的自定义参数 taskId 获取。</p>
     *
     * @return 打印任务ID；未传入时返回 0
     */
    private long getTaskId() {
        Object taskIdObj = this.getView().getFormShowParameter().getCustomParam(PARAM_TASK_ID);
        // Returning 0 marks "no task", and every caller checks for it before querying.
        if (taskIdObj == null) {
            return 0;
        }
        if (taskIdObj instanceof Long) {
            return (Long) taskIdObj;
        }
        // A non-Long value is parsed from its string form: a String "1024" or an Integer 1024 both
        // yield 1024, and a non-numeric value throws NumberFormatException.
        return Long.parseLong(taskIdObj.toString());
    }

    /**
     * 批量下载操作
     *
     * <p>从页面缓存获取子页面，调用其 donothing_batchdownload 操作。</p>
     */
    private void batchDownload() {
        long taskId = getTaskId();
        if (taskId == 0) {
            // Shows a tip notification and stops when there is no task id.
            this.getView().showTipNotification("\u65e0\u6cd5\u83b7\u53d6\u4efb\u52a1\u4fe1\u606f");
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        // The child page id comes from the page cache under childPageId; nothing in this class
        // writes that key.
        String childPageId = pageCache.get("childPageId");
        IFormView childPageView = this.getView().getView(childPageId);

        // The operation runs only when a non-blank child page id was cached, and its resulting
        // client actions are then sent through this view.
        if (StringUtils.isNotBlank(childPageId)) {
            childPageView.invokeOperation("donothing_batchdownload");
            // 将子页面的操作指令发送到客户端
            this.getView().sendFormAction(childPageView);
        }
    }

    /**
     * 构建列表子页面参数
     *
     * <p>创建无查询模板的列表参数，设置指定的实体标识和打开容器。</p>
     *
     * @param billFormId 实体标识（如 eafc_print_subtask、eafc_file_summary）
     * @param targetKey  目标容器标识（如 subtaskpanel、unprintfilepanel）
     * @return 配置好的列表参数对象
     */
    private ListShowParameter buildListParam(String billFormId, String targetKey) {
        // Each embedded list uses the no-search list template form. billFormId chooses whose rows
        // it shows, and it opens inside the named container without a title.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId(FORM_NO_SEARCH_LIST);
        lsp.setBillFormId(billFormId);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(targetKey);
        lsp.setShowTitle(false);
        return lsp;
    }

    /**
     * 初始化打印概述面板的各项统计数值
     *
     * <p>根据打印任务下子任务的执行状态和关联文件的打印状态，计算以下指标：</p>
     * <ul>
     *     <li>pendingcount：待执行子任务数量（executestatus = pending）</li>
     *     <li>executedcount：已执行子任务数量（executestatus = executed）</li>
     *     <li>printablefilecount：本次可打印文件数量 = 所有子任务的 relfilecnt 之和</li>
     *     <li>unprintablecount：本次不可打印文件数量 = file_summary 中 isprint=false 的记录数</li>
     * </ul>
     */
    private void initPrintSummaryPanel() {
        long taskId = getTaskId();
        if (taskId == 0) {
            return;
        }

        // 统计子任务数据
        QFilter taskFilter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection subtasks = QueryServiceHelper.query(
                ENTITY_PRINT_SUBTASK,
                "executestatus, relfilecnt",
                new QFilter[]{taskFilter});

        // Statuses other than PENDING or EXECUTED add to neither count, but every subtask's
        // relfilecnt still adds to printableFileCount. Example: pending, executed and one other
        // status with relfilecnt 2, 3 and 4 give 1 pending, 1 executed and 9 printable files.
        int pendingCount = 0;
        int executedCount = 0;
        int printableFileCount = 0;
        for (DynamicObject subtask : subtasks) {
            String status = subtask.getString("executestatus");
            int relFileCnt = subtask.getInt("relfilecnt");
            if (PrintExecuteStatusEnum.PENDING.getCode().equals(status)) {
                pendingCount++;
            } else if (PrintExecuteStatusEnum.EXECUTED.getCode().equals(status)) {
                executedCount++;
            }
            printableFileCount += relFileCnt;
        }

        // 统计不可打印文件数
        QFilter unPrintFilter = taskFilter.and(new QFilter("isprint", "=", false));
        // The unprintable count is the number of this task's file-summary rows with isprint false,
        // found by adding that condition to taskFilter.
        DynamicObjectCollection unPrintFiles = QueryServiceHelper.query(
                ENTITY_FILE_SUMMARY,
                "id",
                new QFilter[]{unPrintFilter});
        int unprintableCount = unPrintFiles.size();

        // 更新表单模型
        this.getModel().setValue("pendingcount", pendingCount);
        this.getModel().setValue("executedcount", executedCount);
        this.getModel().setValue("printablefilecount", printableFileCount);
        // After the four model values are set, the flexpanelap summary panel is redrawn so they
        // appear on screen.
        this.getModel().setValue("unprintablecount", unprintableCount);

        // 刷新概述面板 flexpanelap
        this.getView().updateView("flexpanelap");
    }
}
