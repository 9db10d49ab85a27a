/*
 * Stand-in for the platform's CloneUtils: a deep copy of a DynamicObject and its entry rows; the
 * copy's ids are cleared when asked, so it saves as new.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean clearPk;

    /**
     * onlyDbProperty is ignored here, so every property is copied; on the platform, true limits
     * the copy to the properties stored in the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
                v = rows;
            }
            copy.values().put(e.getKey(), v);
        }
        if (clearPk) {
            copy.values().remove("id");
        }
        return copy;
    }
}
