/*
 * Stand-in for the platform's DB: ids come from the store's one sequence; raw SQL runs on one H2
 * in-memory database for every route, whose tables are created from schema.sql in the resources
 * (a scenario fills them). Date parameters are bound as timestamps.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import host.Store;
import kd.bos.exception.KDException;

public class DB {
    private static Connection connection;

    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Stand-in internals: runs an insert or update with its parameters. */
    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Stand-in internals: empties the database (the schema's tables are made again on next use). */
    public static synchronized void clear() {
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            } catch (SQLException e) {
                throw new KDException(e.getMessage());
            }
        }
    }

    private static synchronized PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:eafc;DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            }
        }
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }
}
