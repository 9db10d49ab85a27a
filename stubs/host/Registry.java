/*
 * Part of the platform stand-in: the metadata the platform would hold, read from registry.json in
 * src/main/resources: per entity its operation, list and workflow plug-ins and the bill status each
 * operation key writes; per form its plug-ins, the entity it shows (default: the form id), the type
 * of the controls its plug-ins fetch, the entity each of its bill lists shows and the entry each
 * delete-row operation key deletes; per entity or entry the metadata (its display name, app, table
 * alias, route key and properties, each with its display name, type and column alias).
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

    /** The entry whose selected rows a form operation key deletes, or null. */
    public static String deletedEntry(String formId, String key) {
        JSONObject keys = form(formId).getJSONObject("deleteEntry");
        return keys == null ? null : keys.getString(key);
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
        return metadata(entity).getString("appId");
    }

    /**
     * The type the metadata gives a field of an entity or of one of its entries: "text", "boolean",
     * "date", or the entity a base data field refers to; null for other fields.
     */
    public static String fieldType(String entity, String key) {
        JSONObject properties = metadata(entity).getJSONObject("properties");
        JSONObject spec = properties == null ? null : properties.getJSONObject(key);
        if (spec == null && properties != null) {
            for (String entry : properties.keySet()) {
                if ("entry".equals(properties.getJSONObject(entry).getString("type"))) {
                    JSONObject entryProperties = metadata(entry).getJSONObject("properties");
                    spec = entryProperties == null || spec != null ? spec : entryProperties.getJSONObject(key);
                }
            }
        }
        if (spec == null) {
            return null;
        }
        return spec.containsKey("entity") ? spec.getString("entity")
                : Map.of("java.lang.String", "text", "java.lang.Boolean", "boolean", "java.util.Date", "date").get(spec.getString("type"));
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
