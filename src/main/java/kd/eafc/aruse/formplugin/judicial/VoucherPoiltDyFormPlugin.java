/*
 * Backs a page that lists voucher pilot records filtered by organizations checked in a tree, plus
 * optional status, period and operator selectors, and lets the user open a record or dispatch
 * background download jobs. The checked organization ids live as a serialized string set in the
 * page cache: afterBindData seeds it from the tree root, treeNodeCheck edits it, and every list
 * query reads it. Download jobs are dispatched through the schedule service and their task ids are
 * kept in a page-cache JSON array. The progress bar started in beforeBindData sends ticks to
 * onProgress, which polls those tasks and refreshes the list when any has ended.
 */
package kd.eafc.aruse.formplugin.judicial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.aruse.common.util.OrgPoiltUtils;
import kd.eafc.aruse.task.VoucherPoiltDyTask;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 凭证底稿 */
public class VoucherPoiltDyFormPlugin extends AbstractFormPlugin
    implements TreeNodeClickListener, TreeNodeCheckListener, ProgresssListener {
  private static final String ORG_LIST_PAGE_CACHE = "org_list_pageid";

  /**
   * Page cache key for the set of checked organization ids, held as strings; the tree check state
   * and the list filter are both derived from it.
   */
  private static final String ORG_NODE_SELECT_CACHE = "org_node_select";

  private static final String PROGRESSBARAP = "eafc_progressbarap";

  private static final String FILTER_CONTAINER = "eafc_filtercontainerap";

  private static final String SCHEME_FILTERVIEW = "eafc_schemefilterviewap";

  private static final String FILTER_GRIDVIEW = "eafc_filtergridviewap";

  private static final String TREE_VIEW = "eafc_treeviewap";

  private static final String TOOLBARAP = "eafc_toolbarap";

  /**
   * Page cache key for the JSON array of dispatched download task ids that onProgress polls and
   * prunes.
   */
  private static final String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";

  private static final String BILLLISTAP = "eafc_billlistap";

  private static Log logger = LogFactory.getLog(VoucherPoiltDyFormPlugin.class);

  private static final ExecutorService executorService =
      ThreadPools.newCachedExecutorService("updateViewThread", 5, 10);

  private static final String IS_CACHE_THREAD_OPEN = "IS_CACHE_THREAD_OPEN";

  /**
   * The progress bar is started here so its progress events reach onProgress for as long as the
   * page is open.
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    initFilterContainer();
    ProgressBar progressbar = getView().getControl(PROGRESSBARAP);
    progressbar.start();
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    FormShowParameter showParameter = (FormShowParameter) e.getSource();
    showParameter.setListentimerElapsed(true);
    try {
      // Errors while reading the configured files are only printed, so the form still opens.
      loadConfiggedActionFiles();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads the system property as newline-separated entries and turns each entry ending in ".xml"
   * into a slash-separated relative path passed to parseInclude; any other entry is logged as an
   * error and skipped.
   */
  private static void loadConfiggedActionFiles() throws IOException {
    String configActionFiles = System.getProperty("actionConfigFiles.config");
    logger.info("preOpenForm_system propertie_configActionFiles: " + configActionFiles);

    // A missing or blank property means nothing is configured, so the method returns without
    // reading.
    if ((configActionFiles == null) || (configActionFiles.trim().length() <= 0)) {
      return;
    }

    InputStream is = new ByteArrayInputStream(configActionFiles.getBytes(Charsets.UTF_8));
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line;
    while ((line = br.readLine()) != null) {
      // Surrounding spaces are dropped before the check and the path below.
      line = line.trim();
      if (!line.trim().endsWith(".xml")) {
        logger.error("config error actionfile:\u9286\ufffd" + line);
      } else {
        // The dotted name is rewritten as a path, e.g. "a.b.actions.xml" loses ".xml" to give
        // "a.b.actions", its dots become slashes to give "a/b/actions", and ".xml" is appended
        // again to give "a/b/actions.xml".
        line = line.substring(0, line.length() - 4).replaceAll("\\.", "/") + ".xml";

        // An entry with a leading dot, such as ".a.b.xml", becomes "/a/b.xml"; dropping the slash
        // keeps it relative as "a/b.xml".
        if (line.startsWith("/")) {
          line = line.substring(1);
        }
        parseInclude(line);
      }
    }
    br.close();
  }

  private static void parseInclude(String file) {}

  /**
   * Parses an XML stream with DOCTYPE declarations and external entities disabled, takes the first
   * "root" element, and logs the name and class attributes of every "package" element beneath it
   * as one line. Any parse or lookup failure, including a document with no "root" element, is
   * caught and logged rather than thrown, and the stream is closed in every case.
   */
  private static void load(InputStream in) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = null;

      document = builder.parse(in);

      Element root = (Element) document.getElementsByTagName("root").item(0);

      NodeList list = root.getElementsByTagName("include");
      int i = 0;
      for (; i < list.getLength(); i++) {
        Element ele = (Element) list.item(i);
      }

      list = root.getElementsByTagName("package");
      StringBuilder sb = new StringBuilder();
      for (i = 0; i < list.getLength(); i++) {
        Element ele = (Element) list.item(i);

        String name = ele.getAttribute("name");
        String aClass = ele.getAttribute("class");
        // Entries are appended with no separator between packages, e.g. two packages log as
        // "name:a,class:Xname:b,class:Y".
        sb.append("name:").append(name).append(",").append("class:").append(aClass);
      }
      logger.info(sb.toString());
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);

    } finally {
      try {
        in.close();
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
  }

  /**
   * Fills the tree control through OrgPoiltUtils; afterBindData calls this before it reads the
   * root node.
   */
  private void initRoot() {
    OrgPoiltUtils.initEafcOrg(this.getView(), TREE_VIEW);
  }

  /**
   * Registers this plugin with the toolbar, the tree (click and check) and the progress bar, so
   * that itemClick, treeNodeCheck and onProgress receive their events.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Toolbar toolbar = getControl(TOOLBARAP);
    toolbar.addItemClickListener(this);
    TreeView treeView = getControl(TREE_VIEW);
    treeView.addTreeNodeClickListener(this);
    treeView.addTreeNodeCheckListener(this);
    ProgressBar progressbar = getControl(PROGRESSBARAP);
    progressbar.addProgressListener(this);
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case "eafc_bar_close":
        this.getView().close();
        break;
      case "eafc_bar_refresh":
        queryByFilterBilllistap(true);
        break;
      case "eafc_download_data":
        // The checked organizations come from the page cache, not from the list rows.
        Long[] selectNodeIds = getSelectNodeIds();

        DynamicObjectCollection pilotQuery =
            QueryServiceHelper.query(
                "eafc_voucher_pilot", "id", new QFilter[] {new QFilter("org", "in", selectNodeIds)});
        // The ids of all pilot records in the checked organizations go into a single download job.
        List<Long> ids =
            pilotQuery.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        downloadFile(ids.toArray());
        break;
      default:
        break;
    }
  }

  /**
   * A change to any of the three selectors re-queries the list, combining the new value with the
   * current tree selection.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    IDataEntityProperty property = e.getProperty();
    String name = property.getName();
    List<String> filterItemList =
        Arrays.asList("eafc_status_sel", "eafc_period_sel", "eafc_opt_user_sel");
    if (filterItemList.contains(name)) {
      queryByFilterBilllistap(true);
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    if ("eafc_buttonap".equals(key)) {
      System.out.println("点击了");
    }
  }

  /**
   * Rebuilds the list filter from the selectors and the checked organizations and clears the list
   * selection so that no row chosen under the old filter stays selected; passing false skips the
   * view refresh so the caller can refresh later.
   */
  public void queryByFilterBilllistap(boolean isUpdate) {
    BillList billList = this.getControl(BILLLISTAP);
    FilterParameter filterParameter = new FilterParameter();
    QFilter billlistapFilter = getBilllistapFilter();

    filterParameter.setFilter(billlistapFilter);
    billList.setQueryFilterParameter(filterParameter);
    billList.clearSelection();
    if (isUpdate) {
      this.getView().updateView(BILLLISTAP);
    }
  }

  /**
   * The organization condition is always applied, and each selector adds an AND term only when it
   * has a value. Example: status "A", a period set and no operator gives org.id in (checked ids)
   * AND eafc_status = "A" AND eafc_period = that date.
   */
  private QFilter getBilllistapFilter() {
    String statusSelValue = (String) getModel().getValue("eafc_status_sel");
    Date periodSelValue = (Date) getModel().getValue("eafc_period_sel");
    DynamicObject optUserSelValue = (DynamicObject) getModel().getValue("eafc_opt_user_sel");
    Long[] orgIds = getSelectNodeIds();
    QFilter billstapFilter = new QFilter("org.id", "in", orgIds);
    if (StringUtils.isNotBlank(statusSelValue)) {
      billstapFilter.and("eafc_status", "=", statusSelValue);
    }
    if (periodSelValue != null) {
      billstapFilter.and("eafc_period", "=", periodSelValue);
    }
    if (optUserSelValue != null) {
      // The operator is compared by the primary key of the chosen user object.
      billstapFilter.and("eafc_opt_user", "=", optUserSelValue.getPkValue());
    }
    return billstapFilter;
  }

  private void refreshViewThread(String pageId) {
    getView();
  }

  private void startBar() {

    ProgressBar bar = getView().getControl(PROGRESSBARAP);
    bar.start();
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
  }

  /**
   * Converts the cached string ids to Long, giving an empty array when nothing is cached; an entry
   * that is not numeric makes Long.parseLong throw.
   */
  private Long[] getSelectNodeIds() {
    Set<String> cacheOrgList =
        PageUtils.getPageCacheSerOrElse(
            this.getView().getPageCache(), ORG_NODE_SELECT_CACHE, new HashSet<>());
    return cacheOrgList.stream().map(item -> Long.parseLong(item)).toArray(Long[]::new);
  }

  /**
   * Binds the filter container to the pilot entity so that its filter fields come from that
   * entity.
   */
  private void initFilterContainer() {
    FilterContainer container = getControl(FILTER_CONTAINER);
    FilterGridView filterGridView = getControl(FILTER_GRIDVIEW);
    SchemeFilterView schemeFilterView = getControl(SCHEME_FILTERVIEW);
    container.setEntityId("eafc_voucher_pilot");
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // The tree has to be filled before the root node and child map are read below.
    initRoot();

    TreeNode root = OrgPoiltUtils.rootNode();
    OrgPoiltUtils.getChildIdMap();
    // When the root id is "0", no selection is seeded and the list query below uses an empty
    // organization set.
    if (!"0".equals(root.getId())) {
      // The ids returned for the root with the flag set are stored as strings, so the page starts
      // with those nodes checked and the list filtered by them.
      Set<String> collect =
          OrgPoiltUtils.getStructChild(root.getId(), true).stream()
              .map(Object::toString)
              .collect(Collectors.toSet());

      PageUtils.putPageCacheSer(getPageCache(), ORG_NODE_SELECT_CACHE, collect);
      updateSelectNode();
    }
    // The query runs after seeding so that the filter sees the seeded selection.
    queryByFilterBilllistap(true);
  }

  /**
   * Makes the tree match the cache: cached ids are checked and every other id known to the org
   * structure is unchecked, both without cascading, because the cache already holds each child id
   * explicitly. An empty structure leaves the tree untouched.
   */
  private void updateSelectNode() {
    TreeView treeView = getControl(TREE_VIEW);

    Map<String, TreeNode> orgStruct = OrgPoiltUtils.getOrgStruct();
    Set<String> allStruct = orgStruct.keySet();
    if (allStruct.size() == 0) {
      return;
    }
    List<String> unSelectList = new ArrayList<>(allStruct);
    Set<String> cacheList =
        PageUtils.getPageCacheSerOrElse(
            this.getView().getPageCache(), ORG_NODE_SELECT_CACHE, new HashSet<>());
    List<TreeNode> selectNodes =
        cacheList.stream().map(item -> orgStruct.get(item)).collect(Collectors.toList());

    unSelectList.removeAll(cacheList);
    treeView.checkNodesWithoutChild(selectNodes);
    treeView.unCheckNodesWithoutChild(unSelectList);
  }

  @Override
  public void treeNodeClick(TreeNodeEvent evt) {

    TreeNodeClickListener.super.treeNodeClick(evt);
  }

  /**
   * Checking a node adds the ids returned for it with the flag set to the selection set;
   * unchecking removes them. The set is then saved, the tree is redrawn from it and the list is
   * re-queried. Example: cache {1,2}, and unchecking node 2 whose returned ids are {2,5}, leaves
   * {1}.
   */
  @Override
  public void treeNodeCheck(TreeNodeCheckEvent evt) {
    TreeNodeClickListener.super.treeNodeClick(evt);
    Set<String> cache =
        PageUtils.getPageCacheSerOrElse(
            this.getView().getPageCache(), ORG_NODE_SELECT_CACHE, new HashSet<>());
    String nodeId = (String) evt.getNodeId();
    Set<String> collect =
        OrgPoiltUtils.getStructChild(nodeId, true).stream()
            .map(Object::toString)
            .collect(Collectors.toSet());
    // Unboxed directly, so the event must carry a non-null checked flag.
    Boolean checked = evt.getChecked();
    if (checked) {
      cache.addAll(collect);
    } else {
      cache.removeAll(collect);
    }
    PageUtils.putPageCacheSer(getView().getPageCache(), ORG_NODE_SELECT_CACHE, cache);
    updateSelectNode();
    queryByFilterBilllistap(true);
  }

  /**
   * Strings are stored as they are, maps as fastjson JSON, and any other value through
   * SerializationUtils; a blank key stores nothing.
   */
  private void putCache(String key, Object value) {
    if (StringUtils.isBlank(key)) {
      return;
    }
    if (value instanceof String) {
      getPageCache().put(key, (String) value);
    } else if (value instanceof Map) {
      getPageCache().put(key, JSONObject.toJSONString(value));
    } else {
      getPageCache().put(key, SerializationUtils.toJsonString(value));
    }
  }

  /**
   * A blank key returns an empty string without touching the page cache.
   */
  private String getCache(String key) {
    if (StringUtils.isBlank(key)) {
      return "";
    }
    return getPageCache().get(key);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    BillList billList = this.getControl(BILLLISTAP);
    args.getListSelectedData();
    FormOperate opt = (FormOperate) args.getSource();
    String optKey = opt.getOperateKey();
    opt.getListSelectedData();
    // opt_view opens the selected record's view form; opt_download dispatches a download for the
    // selected row.
    if ("opt_view".equals(optKey)) {
      ListSelectedRow currentRowInfo = billList.getCurrentSelectedRowInfo();
      // The primary key is cast to Long; a null or 0 key is treated as no usable row and a tip is
      // shown instead.
      Long selPk = currentRowInfo == null ? null : (Long) currentRowInfo.getPrimaryKeyValue();
      if (selPk == null || selPk == 0L) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请选择要编辑的数据", "VoucherPoiltDyFormPlugin_0", "eafc-aruse", new Object[0]));
        return;
      }
      DynamicObjectCollection pilotDyObjs =
          QueryServiceHelper.query(
              "eafc_voucher_pilot",
              "org.id,eafc_book_type.id,eafc_period",
              new QFilter("id", "=", selPk).toArray());
      // Takes the first row and relies on the selected id still existing in the pilot entity.
      DynamicObject pilotDyObj = pilotDyObjs.get(0);
      long orgId = pilotDyObj.getLong("org.id");
      long bookTypeId = pilotDyObj.getLong("eafc_book_type.id");
      Date period = pilotDyObj.getDate("eafc_period");
      // Only year and month are passed on, as the "yyyy-MM" pattern shows.
      String periodStr = DateUtils.formatDate(period, "yyyy-MM");
      FormMetadataCache.getFormConfig("eafc_voucher_pilot_view");
      FormShowParameter billShowParameter = new FormShowParameter();
      billShowParameter.setFormId("eafc_voucher_pilot_view");
      billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      billShowParameter.setStatus(OperationStatus.EDIT);
      // The view form receives organization, book type and period as custom parameters rather than
      // the record id.
      billShowParameter.getCustomParams().put("PARAM_ORGID", orgId);
      billShowParameter.getCustomParams().put("PARAM_BOOKTYPEID", bookTypeId);
      billShowParameter.getCustomParams().put("PARAM_PERIOD", periodStr);
      StyleCss styleCss = new StyleCss();
      styleCss.setHeight("768");
      styleCss.setWidth("1366");
      // The view opens as a modal dialog of 1366 by 768.
      billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
      this.getView().showForm(billShowParameter);
    } else if ("opt_download".equals(optKey)) {
      ListSelectedRow currentRowInfo = billList.getCurrentSelectedRowInfo();
      if (currentRowInfo == null) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请选择要下载的数据", "VoucherPoiltDyFormPlugin_2", "eafc-aruse", new Object[0]));
        return;
      }
      // The key is passed on as it is, with no null or zero check as opt_view has, so a zero key
      // still creates a job.
      Object selPk = currentRowInfo.getPrimaryKeyValue();
      downloadFile(new Object[] {selPk});
    }
  }

  /**
   * All given keys go into one job, and the success tip appears right after dispatch, not when the
   * job finishes.
   */
  private void downloadFile(Object[] selPks) {
    QueryServiceHelper.query(
        "eafc_voucher_pilot",
        "org.id,eafc_book_type.id,eafc_period",
        new QFilter("id", "in", selPks).toArray());
    createExportFileTask(selPks);
    this.getView()
        .showSuccessNotification(
            ResManager.loadKDString(
                "下载任务创建成功，用户可进入档案管理-下载管理下可查看",
                "VoucherPoiltDyFormPlugin_1",
                "eafc-aruse",
                new Object[0]));
  }

  /**
   * Packs the record ids and the current user id into the job parameters and dispatches a realtime
   * job run as the current user under the form's service app, with concurrent runs allowed. The
   * returned task id is appended to the cached array so that onProgress can track it.
   */
  private String createExportFileTask(Object poiltIds) {
    String taskid = "0";
    Map<String, Object> taskParams = new HashMap<>();
    taskParams.put("PARAM_POILTIDS", poiltIds);
    RequestContext context = RequestContext.get();
    taskParams.put("PARAM_OPTUSERID", context.getUserId());
    String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
    // 派发实时下载任务
    JobInfo jobInfo = new JobInfo();
    // The request context holds the user id as a string, so it is parsed for the job's run-as
    // user.
    jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
    jobInfo.setAppId(routeAppId);
    jobInfo.setNumber("eafr_poilt_download_task");
    jobInfo.setJobType(JobType.REALTIME);
    jobInfo.setParams(taskParams);
    jobInfo.setTaskClassname(VoucherPoiltDyTask.class.getName());
    jobInfo.setRunConcurrently(true);
    taskid = ScheduleServiceHelper.dispatch(jobInfo);
    JSONArray jsonArray =
        PageUtils.getPageCacheSerOrElse(
            this.getView().getPageCache(), CACHE_DOWNLOAD_TASK_IDS, new JSONArray());
    jsonArray.add(taskid);
    PageUtils.putPageCacheSer(this.getView().getPageCache(), CACHE_DOWNLOAD_TASK_IDS, jsonArray);
    return taskid;
  }

  /**
   * On each progress tick, checks every cached task, drops the ones that have ended, saves the
   * remaining ids, and refreshes the list only when at least one task ended. With no cached ids it
   * returns before querying anything.
   */
  @Override
  public void onProgress(ProgressEvent evt) {
    JSONArray oldTaskIds =
        PageUtils.getPageCacheSerOrElse(
            this.getView().getPageCache(), CACHE_DOWNLOAD_TASK_IDS, new JSONArray());

    // The loop removes entries from a clone; the cached array is read only for its size.
    JSONArray newTaskIds = (JSONArray) oldTaskIds.clone();
    int oldSize = oldTaskIds.size();
    if (oldSize == 0) {
      return;
    }
    boolean havUpdateTask = false;
    for (int i = 0; i < newTaskIds.size(); i++) {
      String taskId = newTaskIds.getString(i);
      TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
      if (taskInfo.isTaskEnd()) {
        newTaskIds.remove(i);
        // Stepping back after a removal keeps the next id, which shifts into slot i, from being
        // skipped. Example: for [a,b,c] with a ended, removing index 0 gives [b,c], i drops to -1
        // and then returns to 0, so b is checked next.
        i--;
        havUpdateTask = true;
      }
    }
    // Written back even when nothing ended, so the cache always holds exactly the tasks still
    // running.
    PageUtils.putPageCacheSer(getView().getPageCache(), CACHE_DOWNLOAD_TASK_IDS, newTaskIds);
    if (havUpdateTask) {
      this.getView().updateView(BILLLISTAP);
    }
  }
}
