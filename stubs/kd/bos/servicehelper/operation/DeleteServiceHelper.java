/*
 * Stand-in for the platform's DeleteServiceHelper: removes the matching records from the store.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;

import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Map<String, Object> rec : Store.find(entity, filters, null)) {
            count += Store.delete(entity, rec.get("id")) ? 1 : 0;
        }
        return count;
    }
}
