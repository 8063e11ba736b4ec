/*
 * Provides test helpers for the H2 database. reset drops every object and reloads the host script
 * and then the module script from the classpath. exec runs one parameterised statement as a
 * single-row batch, and value reads the column labelled V from the first row of a query.
 */
package kd.hrmp.lcs.business;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 测试数据库：在宿主的H2库中准备数据
 *
 */
public final class TestDb {

    private TestDb() {
    }

    /**
     * 清空数据库，重建宿主和本模块的表及预置数据
     */
    public static void reset() {
        try (Statement statement = DB.getConnection().createStatement()) {
            // Removes every table and its data, so each test starts from the scripts alone,
            // whatever earlier tests inserted or dropped.
            statement.execute("DROP ALL OBJECTS");
            statement.execute("RUNSCRIPT FROM 'classpath:sql/host.sql'");
            statement.execute("RUNSCRIPT FROM 'classpath:sql/lcs.sql'");
        } catch (SQLException e) {
            // Rethrows SQL failures unchecked, so setUp methods that call reset need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    public static void exec(String sql, Object... params) {
        DB.executeBatch(DBRoute.of("test"), sql, Collections.singletonList(params));
    }

    public static String value(String sql, Object... params) {
        List<Row> rows = DB.query(sql, params);
        // Callers must alias the wanted result as V; a query with no rows gives null rather than
        // an exception.
        return rows.isEmpty() ? null : rows.get(0).getString("V");
    }
}
