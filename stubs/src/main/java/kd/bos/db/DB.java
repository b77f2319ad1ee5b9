/*
 * Stand-in for the host platform's database access: one H2 database over JDBC. Its URL is the
 * setting kd.db.url (default: an in-memory database that lives as long as the JVM); a file URL lets
 * the data outlive one run. On the first connection every schema.sql on the class path is run.
 * Statements run as given with their values as parameters, in the thread's transaction when one is
 * open (kd.bos.db.tx.TX). Result column names are lower case.
 */
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public class DB {
    private static boolean initialized;

    public static synchronized Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"), "sa", "");
        if (!initialized) {
            try {
                for (URL script : Collections.list(DB.class.getClassLoader().getResources("schema.sql"))) {
                    try (Reader reader = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
                        RunScript.execute(connection, reader);
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
            initialized = true;
        }
        return connection;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        return queryDataSet(algoKey, route, sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    // Every column is typed ObjectType in this stub, whatever its SQL type,
                    // whereas the platform gives each column of a queried data set a type taken
                    // from the query's result metadata.
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.ObjectType);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sqlBuilder) {
        return execute(route, sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate() > 0;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    private interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.apply(current);
            }
            try (Connection connection = openConnection()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date && !(value instanceof java.sql.Date) ? new Timestamp(((Date) value).getTime()) : value);
        }
    }
}
