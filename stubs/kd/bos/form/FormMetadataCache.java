/*
 * Stand-in for the platform's FormMetadataCache: a form's metadata, as registry.json holds it.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import host.Registry;

public class FormMetadataCache {

    public static JSONObject getFormConfig(String formId) {
        return Registry.form(formId);
    }
}
