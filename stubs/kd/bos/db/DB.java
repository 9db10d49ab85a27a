/*
 * Stand-in for the platform's DB: ids come from the store's one sequence.
 */
package kd.bos.db;

import host.Store;

public class DB {

    public static long genLongId(String table) {
        return Store.nextId();
    }
}
