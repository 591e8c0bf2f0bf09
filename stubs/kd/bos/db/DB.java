// Stand-in for the host platform (kd.bos): runs SQL on an embedded in-memory H2 database, not the platform's.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL on the embedded database that holds the conversion link tables: t_botp_billtracker (bill to bill),
 * t_botp_tabledefine (table ids) and one row-link table t_&lt;target storage&gt;_tc per target, created on first
 * use. Every route shares the one database; reset() empties it when the store is reset.
 */
public class DB {
    private static final Pattern ROW_LINK_TABLE = Pattern.compile("\\b(t_\\w+_tc)\\b", Pattern.CASE_INSENSITIVE);
    private static Connection connection;

    private DB() {
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = prepare(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /** Rows of a query, each as the array of its column values. */
    public static List<Object[]> query(DBRoute route, String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return rows;
    }

    /** Drops every table (a new store starts with no links). */
    public static synchronized void reset() {
        if (connection == null) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createBaseTables(st);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static synchronized PreparedStatement prepare(String sql) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:botp;DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                createBaseTables(st);
            }
        }
        Matcher m = ROW_LINK_TABLE.matcher(sql);
        try (Statement st = connection.createStatement()) {
            while (m.find()) {
                st.execute("CREATE TABLE IF NOT EXISTS " + m.group(1) + " (fstableid BIGINT, fsbillid BIGINT, fsid BIGINT,"
                        + " fttableid BIGINT, ftbillid BIGINT, ftid BIGINT)");
            }
        }
        return connection.prepareStatement(sql);
    }

    private static void createBaseTables(Statement st) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS t_botp_billtracker (fstableid BIGINT, fsbillid BIGINT, fttableid BIGINT,"
                + " ftbillid BIGINT)");
        st.execute("CREATE TABLE IF NOT EXISTS t_botp_tabledefine (ftableid BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + " fentitynumber VARCHAR(100), fentitykey VARCHAR(100))");
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
