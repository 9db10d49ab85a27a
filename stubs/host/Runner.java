/*
 * The runner: does the platform's part. It reads a scenario (JSON), seeds the in-memory store,
 * runs the steps and prints one line per thing a user would see or the platform would do. The
 * same steps are a small Java API for the tests.
 *
 * Scenario: {"user": 1, "settings": {"kd.client.url": "..."}, "files": {"path": content, ...},
 *            "seed": {"entity": [record, ...]}, "steps": [step, ...]}
 * A file's content is a text or {"base64": "..."}; it goes into the attachment file service.
 * A record is a JSON object; {"$ref": "entity", "id": n} is a reference, an array of objects is an
 * entry, a text "yyyy-MM-dd[ HH:mm[:ss]]" or "now"/"today" with offsets such as "now-31d",
 * "today+1d-1s" (d, h, m, s) is a date.
 * Steps: {"task": "class", "params": {...}, "taskId": "..."}
 *        {"operation": "key", "entity": "entity", "ids": [...], "variables": {...}}
 *        {"invoice": "XbrlEnum constant", "json": {...}}
 *        {"dump": "entity", "fields": "a,b"}
 */
package host;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.servicehelper.AnalysisInvHelper;

public class Runner {
    private static final Pattern RELATIVE = Pattern.compile("(now|today)((?:[+-]\\d+[dhms])*)");
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dhms])");

    /** A fresh platform: empty store, no lines, user 1. */
    public Runner() {
        Store.clear();
        Out.clear();
        user(1L);
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Runner().run(JSON.parseObject(text));
    }

    public void run(JSONObject scenario) {
        if (scenario.containsKey("user")) {
            user(scenario.getLongValue("user"));
        }
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            settings.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        }
        JSONObject files = scenario.getJSONObject("files");
        if (files != null) {
            files.forEach((path, content) -> file(path, content instanceof JSONObject
                    ? Base64.getDecoder().decode(((JSONObject) content).getString("base64"))
                    : ((String) content).getBytes(StandardCharsets.UTF_8)));
        }
        JSONObject seed = scenario.getJSONObject("seed");
        if (seed != null) {
            seed.forEach((entity, records) -> seed(entity, (JSONArray) records));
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
        } else if (step.containsKey("invoice")) {
            parseInvoice(step.getString("invoice"), step.getJSONObject("json"));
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
            Object v = record.get(key);
            String text;
            if (v instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(show(row));
                }
                text = rows.toString();
            } else if (v instanceof DynamicObject) {
                text = ((DynamicObject) v).getDynamicObjectType().getName() + "#" + ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else {
                text = String.valueOf(v);
            }
            sb.append(sep).append(key).append("=").append(text);
            sep = ", ";
        }
        return sb.append("}").toString();
    }
}
