/*
 * Stand-in for the platform's ResultSetHandler: reads the rows of a raw query.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
