/*
 * The runner: does the platform's part. It reads a scenario (JSON), seeds the in-memory store,
 * runs the steps and prints one line per thing a user would see or the platform would do. The
 * same steps are a small Java API for the tests.
 *
 * Scenario: {"user": 1, "loginIp": "...", "loginOrg": 10, "settings": {"kd.client.url": "..."},
 *            "files": {"path": content, ...}, "seed": {"entity": [record, ...]},
 *            "sql": {"table": [row, ...]}, "steps": [step, ...]}
 * A file's content is a text or {"base64": "..."}; it goes into the attachment file service. A row
 * of "sql" is a JSON object of column values, inserted into a table of the raw-SQL database.
 * A record is a JSON object; {"$ref": "entity", "id": n} is a reference, an array of objects is an
 * entry, a text "yyyy-MM-dd[ HH:mm[:ss]]" or "now"/"today" with offsets such as "now-31d",
 * "today+1d-1s" (d, h, m, s) is a date.
 * Steps: {"task": "class", "params": {...}, "taskId": "..."}
 *        {"operation": "key", "entity": "entity", "ids": [...], "variables": {...}}
 *        {"open": "form id", "pk": n, "params": {...}} opens a form from the portal; the steps
 *        below act on the top open form: {"set": "field", "value": v, "row": n}, {"click": "key"},
 *        {"invoke": "operation key"}, {"close": true}, {"item": "toolbar", "key": "item key"},
 *        {"tab": "tab key", "page": "page key"}, {"return": data} (returns data to the parent and
 *        closes), {"show": "k1,k2", "fields": "a,b"} (prints, per key, an entry's rows, a field's value (an
 *        entry field's at its current row) or a control's visibility); on an entry grid: {"rowClick": "grid", "row": n},
 *        {"gridLink": "grid", "field": "f", "row": n}, {"selectRows": "grid", "rows": [n...]}; these
 *        steps act on another open page with "on": "form id" (a list's is "bos_list")
 *        {"treeCheck": "tree key", "node": "id", "checked": true}, {"treeClick": "tree key", "node": "id"},
 *        {"upload": "attachment panel key", "files": {"name": content}}, {"progress": "progress bar key"}
 *        (a timer tick), {"select": [pks], "control": "bill list key"}; on a base data field
 *        {"f7": "field", "row": n} opens its F7 list
 *        {"list": "bill form id", "params": {...}} opens the list of a bill form from the portal; on
 *        the top list: {"select": [pks]}, {"hyperlink": "field", "row": n}, {"pick": [pks]} (lookup)
 *        {"workflow": "entity", "businessKey": "id", "result": "reject"} notifies its workflow plug-ins
 *        {"url": "link"} or {"url": {"entity": "e", "id": n, "field": "path"}} follows a link (one
 *        stored in a record), opening its formId (the record of its pkId) with its other query params
 *        {"invoice": "XbrlEnum constant", "json": {...}}
 *        {"focus": "form id or container key"} brings that open page (or the one shown in that
 *        container) to the top
 *        {"dump": "entity", "fields": "a,b"}
 *        {"zip": "entity", "field": "path field"} lists the zips in the file service its records name
 */
package host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.servicehelper.AnalysisInvHelper;

public class Runner {
    private static final Pattern RELATIVE = Pattern.compile("(now|today)((?:[+-]\\d+[dhms])*)");
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dhms])");

    private final FormView portal;

    /** A fresh platform: empty store, database and caches, no lines, no open forms, user 1. */
    public Runner() {
        Store.clear();
        DB.clear();
        CacheFactory.clear();
        Out.clear();
        FormView.reset();
        portal = FormView.portal();
        user(1L);
        RequestContext.get().setLoginIP("127.0.0.1");
        RequestContext.get().setOrgId(0L);
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try {
            new Runner().run(JSON.parseObject(text));
        } finally {
            Uploads.stop();
        }
    }

    public void run(JSONObject scenario) {
        if (scenario.containsKey("user")) {
            user(scenario.getLongValue("user"));
        }
        if (scenario.containsKey("loginIp")) {
            RequestContext.get().setLoginIP(scenario.getString("loginIp"));
        }
        if (scenario.containsKey("loginOrg")) {
            RequestContext.get().setOrgId(scenario.getLongValue("loginOrg"));
        }
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            settings.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        }
        JSONObject files = scenario.getJSONObject("files");
        if (files != null) {
            files.forEach((path, content) -> file(path, content(content)));
        }
        JSONObject seed = scenario.getJSONObject("seed");
        if (seed != null) {
            seed.forEach((entity, records) -> seed(entity, (JSONArray) records));
        }
        JSONObject sql = scenario.getJSONObject("sql");
        if (sql != null) {
            sql.forEach((table, rows) -> sql(table, (JSONArray) rows));
        }
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            step(steps.getJSONObject(i));
        }
    }

    public void step(JSONObject step) {
        if (step.containsKey("task")) {
            runTask(step.getString("task"), step.getJSONObject("params"), step.getString("taskId"));
        } else if (step.containsKey("operation")) {
            JSONObject variables = step.getJSONObject("variables");
            operate(step.getString("operation"), step.getString("entity"),
                    variables == null ? Map.of() : variables.toJavaObject(Map.class), step.getJSONArray("ids").toArray());
        } else if (step.containsKey("open")) {
            JSONObject params = step.getJSONObject("params");
            open(step.getString("open"), value(step.get("pk")), params == null ? Map.of() : (Map<String, Object>) value(params));
        } else if (step.containsKey("set")) {
            set(target(step), step.getString("set"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("url")) {
            Object url = step.get("url");
            if (url instanceof JSONObject) {
                JSONObject at = (JSONObject) url;
                url = BusinessDataServiceHelper.loadSingle(value(at.get("id")), at.getString("entity")).getString(at.getString("field"));
            }
            follow((String) url);
        } else if (step.containsKey("list")) {
            JSONObject params = step.getJSONObject("params");
            list(step.getString("list"), params == null ? Map.of() : (Map<String, Object>) value(params));
        } else if (step.containsKey("select")) {
            Object[] pks = ((List<?>) value(step.get("select"))).toArray();
            if (step.containsKey("control")) {
                ((BillList) target(step).getControl(step.getString("control"))).select(pks);
            } else {
                ((ListView) target(step)).select(pks);
            }
        } else if (step.containsKey("pick")) {
            ((ListView) target(step)).pick(((List<?>) value(step.get("pick"))).toArray());
        } else if (step.containsKey("hyperlink")) {
            ((ListView) target(step)).hyperLink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("item")) {
            ((Toolbar) target(step).getControl(step.getString("item"))).itemClick(step.getString("key"));
        } else if (step.containsKey("tab")) {
            ((Tab) target(step).getControl(step.getString("tab"))).select(step.getString("page"));
        } else if (step.containsKey("rowClick")) {
            ((EntryGrid) target(step).getControl(step.getString("rowClick"))).rowClick(step.getIntValue("row"));
        } else if (step.containsKey("gridLink")) {
            ((EntryGrid) target(step).getControl(step.getString("gridLink"))).hyperLink(step.getString("field"), step.getIntValue("row"));
        } else if (step.containsKey("selectRows")) {
            ((EntryGrid) target(step).getControl(step.getString("selectRows"))).selectRows(step.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
        } else if (step.containsKey("f7")) {
            f7(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            target(step).getControl(step.getString("click")).click();
        } else if (step.containsKey("invoke")) {
            target(step).invokeOperation(step.getString("invoke"));
        } else if (step.containsKey("return")) {
            returnData(value(step.get("return")));
        } else if (step.containsKey("show")) {
            show(target(step), step.getString("show"), step.getString("fields"));
        } else if (step.containsKey("close")) {
            target(step).close();
        } else if (step.containsKey("treeCheck")) {
            ((TreeView) target(step).getControl(step.getString("treeCheck"))).check(step.getString("node"), step.getBooleanValue("checked"));
        } else if (step.containsKey("treeClick")) {
            ((TreeView) target(step).getControl(step.getString("treeClick"))).clickNode(step.getString("node"));
        } else if (step.containsKey("upload")) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            step.getJSONObject("files").forEach((name, content) -> files.put(name, content(content)));
            upload(step.getString("upload"), files);
        } else if (step.containsKey("progress")) {
            ((ProgressBar) target(step).getControl(step.getString("progress"))).tick();
        } else if (step.containsKey("zip")) {
            for (Map<String, Object> rec : Store.records(step.getString("zip"))) {
                Object path = rec.get(step.getString("field"));
                if (path != null) {
                    zip((String) path);
                }
            }
        } else if (step.containsKey("workflow")) {
            workflow(step.getString("workflow"), step.getString("businessKey"), step.getString("result"));
        } else if (step.containsKey("invoice")) {
            parseInvoice(step.getString("invoice"), step.getJSONObject("json"));
        } else if (step.containsKey("focus")) {
            focus(step.getString("focus"));
        } else if (step.containsKey("dump")) {
            dump(step.getString("dump"), step.getString("fields"));
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    public Runner user(long userId) {
        RequestContext.get().setUserId(String.valueOf(userId));
        return this;
    }

    /** Puts a file into the attachment file service under its path. */
    public Runner file(String path, byte[] content) {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(path, path, new ByteArrayInputStream(content)));
        return this;
    }

    /** A file content of the scenario: a text (UTF-8) or {"base64": "..."}. */
    private static byte[] content(Object content) {
        return content instanceof JSONObject ? Base64.getDecoder().decode(((JSONObject) content).getString("base64"))
                : ((String) content).getBytes(StandardCharsets.UTF_8);
    }

    public Runner seed(String entity, JSONArray records) {
        for (int i = 0; i < records.size(); i++) {
            Store.seed(entity, (Map<String, Object>) value(records.getJSONObject(i)));
        }
        return this;
    }

    /** Seeds records given as JSON text: one object or an array of them. */
    public Runner seed(String entity, String json) {
        Object parsed = JSON.parse(json);
        return seed(entity, parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray(List.of(parsed)));
    }

    /** Inserts rows (column to value) into a table of the raw-SQL database. */
    public Runner sql(String table, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = (Map<String, Object>) value(rows.getJSONObject(i));
            DB.update("insert into " + table + " (" + String.join(",", row.keySet()) + ") values ("
                    + String.join(",", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
        }
        return this;
    }

    /** Converts a scenario value to its stored form. */
    private static Object value(Object v) {
        if (v instanceof JSONObject) {
            JSONObject obj = (JSONObject) v;
            if (obj.containsKey("$ref")) {
                return new Store.Ref(obj.getString("$ref"), obj.get("id"));
            }
            Map<String, Object> rec = new LinkedHashMap<>();
            obj.forEach((k, x) -> rec.put(k, value(x)));
            return rec;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(x -> list.add(value(x)));
            return list;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String) {
            Date date = date((String) v);
            return date != null ? date : v;
        }
        return v;
    }

    /** A date text of the scenario, or null when the text is no date. */
    public static Date date(String text) {
        Matcher m = RELATIVE.matcher(text);
        if (m.matches()) {
            Calendar c = Calendar.getInstance();
            if ("today".equals(m.group(1))) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            }
            Matcher o = OFFSET.matcher(m.group(2));
            while (o.find()) {
                int unit = "d".equals(o.group(2)) ? Calendar.DAY_OF_MONTH : "h".equals(o.group(2)) ? Calendar.HOUR_OF_DAY
                        : "m".equals(o.group(2)) ? Calendar.MINUTE : Calendar.SECOND;
                c.add(unit, Integer.parseInt(o.group(1)));
            }
            return c.getTime();
        }
        return text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?") ? DynamicObject.toDate(text) : null;
    }

    /** Runs a task class as the scheduler would; a missing task id gets a new one. */
    public String runTask(String taskClassname, Map<String, Object> params, String taskId) {
        String id = taskId != null ? taskId : String.valueOf(DB.genLongId("t_sch_task"));
        Out.line("task " + taskClassname + " #" + id);
        ScheduleServiceHelper.run(taskClassname, params, id);
        return id;
    }

    /** Runs an operation on stored records of an entity, as a list's toolbar would. */
    public OperationResult operate(String key, String entity, Map<String, String> variables, Object... ids) {
        OperateOption option = OperateOption.create();
        variables.forEach(option::setVariableValue);
        return OperationServiceHelper.executeOperate(key, entity, ids, option);
    }

    /** Opens a form from the portal, a stored record when a pk is given; null when the open is cancelled. */
    public FormView open(String formId, Object pk, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        params.forEach(parameter::setCustomParam);
        return FormView.open(parameter, portal);
    }

    /** Follows a link as a browser would: opens its formId (the record of its pkId) with its other query params, from no page. */
    public FormView follow(String url) {
        Out.line("link " + url);
        BillShowParameter parameter = new BillShowParameter();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            String v = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
            if ("formId".equals(kv[0])) {
                parameter.setFormId(v);
            } else if ("pkId".equals(kv[0])) {
                parameter.setPkId(Store.pk(v));
            } else {
                parameter.setCustomParam(kv[0], v);
            }
        }
        return FormView.open(parameter, null);
    }

    /** Opens the list of a bill form from the portal. */
    public ListView list(String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        params.forEach(parameter::setCustomParam);
        return (ListView) FormView.open(parameter, portal);
    }

    /** The page a step acts on: the last open page of the form named by "on", else the top page. */
    private FormView target(JSONObject step) {
        return step.containsKey("on") ? FormView.find(step.getString("on")) : top();
    }

    /** The top open form. */
    public FormView top() {
        return FormView.top();
    }

    /** Sets a field of the top form as a user would (row -1: a header field); a scenario value is converted. */
    public void set(String key, Object value, int row) {
        set(top(), key, value, row);
    }

    private static void set(FormView form, String key, Object value, int row) {
        Object v = value(value);
        if (v instanceof Store.Ref) {
            v = Store.resolve((Store.Ref) v);
        }
        if (row < 0) {
            form.getModel().setValue(key, v);
        } else {
            form.getModel().setValue(key, v, row);
        }
    }

    /** Opens the F7 list of a base data field of the top form (in an entry, for a row). */
    public void f7(String key, int row) {
        AbstractFormDataModel model = top().getModel();
        if (row >= 0) {
            model.setEntryCurrentRowIndex(model.entryOf(key), row);
        }
        top().getControl(key).click();
    }

    /** Clicks a button (or another control) of the top form. */
    public void click(String key) {
        top().getControl(key).click();
    }

    /** The user uploads files to an attachment panel of the top form; the files are served over HTTP. */
    public void upload(String panel, Map<String, byte[]> files) {
        List<Map<String, Object>> urls = new ArrayList<>();
        files.forEach((name, content) -> urls.add(Map.of("url", Uploads.put(name, content), "name", name)));
        ((AttachmentPanel) top().getControl(panel)).upload(urls.toArray());
    }

    /** Prints and returns the entry names of a zip in the attachment file service. */
    public List<String> zip(String path) {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Out.line("zip " + path + " " + names);
        return names;
    }

    /** Runs a form operation of the top form, as its toolbar would. */
    public OperationResult invoke(String key) {
        return top().invokeOperation(key);
    }

    /** The top form returns data to its parent and closes, as a dialog's OK button would. */
    public void returnData(Object data) {
        FormView form = top();
        form.returnDataToParent(data);
        form.close();
    }

    /** Prints what a form shows under each key: an entry's rows (with the fields named), a field's value, else a control's visibility. */
    public void show(FormView form, String keys, String fields) {
        for (String key : keys.split(",")) {
            showKey(form, key.trim(), fields);
        }
    }

    private static void showKey(FormView form, String key, String fields) {
        String formId = form.getFormShowParameter().getFormId();
        DynamicObject data = form.getModel().getDataEntity();
        if (data.get(key) instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) data.get(key)) {
                DynamicObject shown = new DynamicObject(row.getDynamicObjectType());
                shown.setPkValue(row.getPkValue());
                for (String[] f : Store.fieldList(fields == null ? String.join(",", row.values().keySet()) : fields)) {
                    shown.set(f[0], row.get(f[0]));
                }
                rows.add(show(shown));
            }
            Out.line(formId + " " + key + " " + rows);
        } else if (form.hasControl(key) && !form.getControl(key).isVisible()) {
            Out.line(formId + " " + key + " hidden");
        } else if (data.containsProperty(key) || form.getModel().entryHolding(key) != null || !form.hasControl(key)) {
            Out.line(formId + " " + key + " = " + form.getModel().getValue(key));
        } else {
            Out.line(formId + " " + key + " visible");
        }
    }

    /** Notifies the workflow plug-ins of an entity that a node ran for a bill with a result. */
    public void workflow(String entity, String businessKey, String result) {
        AgentExecution execution = new AgentExecution() {
            @Override
            public String getBusinessKey() {
                return businessKey;
            }

            @Override
            public Object getCurrentTaskResult(WFTaskResultEnum type) {
                return result;
            }
        };
        Out.line("workflow " + entity + " #" + businessKey + " " + result);
        Registry.<IWorkflowPlugin>plugins(entity, "wfPlugins").forEach(p -> p.notify(execution));
    }

    /** Parses an invoice JSON into the model of an XBRL config and prints the model. */
    public void parseInvoice(String xbrl, JSONObject json) {
        try {
            AnalysisInvHelper helper = new AnalysisInvHelper(XbrlEnum.valueOf(xbrl));
            helper.parseJsonEntity(json);
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Field f : helper.getAlsEntity().getClass().getFields()) {
                fields.put(f.getName(), f.get(helper.getAlsEntity()));
            }
            Out.line("invoice " + helper.getFormId() + " " + JSON.toJSONString(fields));
        } catch (Exception e) {
            Out.line("invoice error: " + e.getMessage());
        }
    }

    /** Brings to the top the open page of a form id, or the one shown in the container of that key. */
    public FormView focus(String key) {
        return FormView.focus(key);
    }

    /** Prints and returns the stored records of an entity, with the fields named (all when none). */
    public DynamicObject[] dump(String entity, String fields) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, fields, null);
        for (DynamicObject record : records) {
            Out.line(entity + " " + show(record));
        }
        return records;
    }

    private static String show(DynamicObject record) {
        StringBuilder sb = new StringBuilder("#" + record.getPkValue() + " {");
        String sep = "";
        for (String key : record.values().keySet()) {
            if ("id".equals(key)) {
                continue;
            }
            sb.append(sep).append(key).append("=").append(text(record.get(key)));
            sep = ", ";
        }
        return sb.append("}").toString();
    }

    private static String text(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(show(row));
            }
            return rows.toString();
        } else if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getDynamicObjectType().getName() + "#" + ((DynamicObject) v).getPkValue();
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }
}
