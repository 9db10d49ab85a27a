/*
 * Stand-in for the platform's SaveServiceHelper: writes the loaded or set properties of each object
 * back to the in-memory store (new records and rows get ids) and says what was saved.
 */
package kd.bos.servicehelper.operation;

import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
            Out.line("saved " + obj.getDynamicObjectType().getName() + " #" + obj.getPkValue());
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
