/*
 * Part of the platform stand-in: the metadata the platform would hold, read from registry.json in
 * src/main/resources: the plug-ins on each entity, and the bill status each operation key writes.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Registry {
    private static final JSONObject REGISTRY = read();

    private Registry() {
    }

    private static JSONObject read() {
        try (InputStream in = Registry.class.getResourceAsStream("/registry.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject entity(String entity) {
        JSONObject entities = REGISTRY.getJSONObject("entities");
        JSONObject found = entities.getJSONObject(entity);
        return found == null ? new JSONObject() : found;
    }

    /** New instances of the plug-ins registered under a key of an entity. */
    public static <T> List<T> plugins(String entity, String key) {
        List<T> plugins = new ArrayList<>();
        for (String name : entity(entity).getJSONArray(key) == null ? List.<String>of()
                : entity(entity).getJSONArray(key).toJavaList(String.class)) {
            try {
                plugins.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return plugins;
    }

    /** The bill status an operation key writes on an entity, or null. */
    public static String status(String entity, String operationKey) {
        JSONObject status = entity(entity).getJSONObject("status");
        return status == null ? null : status.getString(operationKey);
    }
}
