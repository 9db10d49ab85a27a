/*
 * Part of the platform stand-in: the metadata the platform would hold, read from registry.json in
 * src/main/resources: per entity its operation and workflow plug-ins, the bill status each
 * operation key writes, its app and the type of the fields a job needs ("text" keeps text, "boolean"
 * reads false when empty, "date", or the entity a base data field refers to); per form its plug-ins,
 * the entity it shows (default: the form id), the type of the controls its plug-ins fetch and the
 * entity each of its bill lists shows; per entity or entry the metadata that plug-ins read (its
 * display name, table alias, route key and properties).
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;

public final class Registry {
    private static final JSONObject REGISTRY = read();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.list.", "kd.bos.filter.", "kd.bos.report."};

    private Registry() {
    }

    private static JSONObject read() {
        try (InputStream in = Registry.class.getResourceAsStream("/registry.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject entry(String section, String id) {
        JSONObject found = REGISTRY.getJSONObject(section).getJSONObject(id);
        return found == null ? new JSONObject() : found;
    }

    private static <T> T instance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** New instances of the plug-ins registered under a key of an entity ("opPlugins", "wfPlugins"). */
    public static <T> List<T> plugins(String entity, String key) {
        return instances(entry("entities", entity).getJSONArray(key));
    }

    /** New instances of the plug-ins registered on a form. */
    public static <T> List<T> formPlugins(String formId) {
        return instances(entry("forms", formId).getJSONArray("plugins"));
    }

    private static <T> List<T> instances(JSONArray names) {
        List<T> plugins = new ArrayList<>();
        for (int i = 0; names != null && i < names.size(); i++) {
            plugins.add(instance(names.getString(i)));
        }
        return plugins;
    }

    /** The bill status an operation key writes on an entity, or null. */
    public static String status(String entity, String operationKey) {
        JSONObject status = entry("entities", entity).getJSONObject("status");
        return status == null ? null : status.getString(operationKey);
    }

    /** Whether a form operation key runs the entity's operation service: a built-in key, or any key of an entity with operation plug-ins. */
    public static boolean isEntityOperation(String entity, String key) {
        return List.of("save", "submit", "unsubmit", "audit", "unaudit", "delete").contains(key) || status(entity, key) != null
                || entry("entities", entity).containsKey("opPlugins");
    }

    /** A form's metadata. */
    public static JSONObject form(String formId) {
        return entry("forms", formId);
    }

    /** The entity a bill list control of a form shows, or null. */
    public static String billListEntity(String formId, String key) {
        JSONObject lists = form(formId).getJSONObject("billLists");
        return lists == null ? null : lists.getString(key);
    }

    /** The entity a form shows. */
    public static String entityOf(String formId) {
        String entity = entry("forms", formId).getString("entity");
        return entity == null ? formId : entity;
    }

    /** The metadata of an entity or entry: "name" (display name) and "properties" (name -> {"name", "type", "alias", "entity"}). */
    public static JSONObject metadata(String name) {
        return entry("metadata", name);
    }

    /** The app an entity belongs to. */
    public static String appId(String entity) {
        return entry("entities", entity).getString("appId");
    }

    /** The fields of an entity the registry gives a type, with their types. */
    public static Map<String, String> fields(String entity) {
        JSONObject fields = entry("entities", entity).getJSONObject("fields");
        Map<String, String> types = new LinkedHashMap<>();
        if (fields != null) {
            fields.forEach((k, v) -> types.put(k, (String) v));
        }
        return types;
    }

    /** A new control of the type the form's metadata gives the key (a plain Control when none). */
    public static Control control(String formId, String key) {
        JSONObject controls = entry("forms", formId).getJSONObject("controls");
        String type = controls == null ? null : controls.getString(key);
        if (type == null) {
            return new Control();
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return instance(Class.forName(pkg + type).getName());
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalStateException("no control type " + type);
    }
}
