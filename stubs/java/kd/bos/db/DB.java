// Stand-in for the host platform: runs SQL on one in-memory H2 database that serves every route.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {

    /**
     * The database lives as long as the JVM; when it is first opened H2 runs the host's table
     * script, then the module's.
     */
    private static final String URL = "jdbc:h2:mem:hmp;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:sql/host.sql'\\;RUNSCRIPT FROM 'classpath:sql/lcs.sql'";

    private static Connection connection;

    private DB() {
    }

    /**
     * The one connection that every call shares; it commits each statement by itself unless a
     * transaction of {@link kd.bos.db.tx.TX} is open.
     */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
            }
            return connection;
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(query(sql, params));
    }

    /**
     * Reads all rows of a query at once, each row's columns keyed by label without regard to case.
     */
    public static List<Row> query(String sql, Object... params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        values.put(meta.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(new Row(values));
                }
            }
            return rows;
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static KDException sqlError(SQLException e) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage());
    }
}
