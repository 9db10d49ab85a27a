/*
 * Stand-in for the platform's ORM: asks the in-memory store whether matching records exist.
 */
package kd.bos.orm;

import host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters, null).isEmpty();
    }
}
