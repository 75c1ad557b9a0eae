/*
 * Holds Oracle connection settings and stores a text payload as a CLOB row in pru_coupa_intf_json.
 * Each insert opens a fresh connection, and both the connection and the statement are closed when
 * the insert ends.
 */
package com.drarimex.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.CLOB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbUtils {
    private static Logger logger = LogManager.getLogger("");

    private String url;
    private String username;
    private String password;

    DbUtils(String url, String username, String password) {
        super();
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * <p><b>Note:</b> Function to get database connection.</p>
     *
     * @return java.sql.Connection;
     */
    public Connection getConnection() {
        logger.info("Oracle JDBC Connection Testing ~");
        Connection conn = null;
        try {
            // On failure the SQL state is logged and null is returned, so callers must handle a
            // null connection.
            conn = DriverManager.getConnection(url, username, password);
        } catch (SQLException e) {
            logger.error((String.format("SQL State: %s%n%s", e.getSQLState(), e.getMessage())));
        }
        return conn;
    }

    public void insertDB(String content,String requestId,String datatype,String fromDate) {
        // Binds id, data type and from-date to the first three columns, the current timestamp and
        // -1 to the next two, and the content as a CLOB to the last.
        String sqlInsert = "INSERT INTO pru_coupa_intf_json VALUES (NVL(?, coupa_seq.NEXTVAL), ?, ?, SYSTIMESTAMP, -1, ?)";

        try (Connection conn = getConnection();
             OraclePreparedStatement ops = (OraclePreparedStatement) conn.prepareCall(sqlInsert);) {

            conn.setAutoCommit(false);

            CLOB clob = CLOB.createTemporary(conn, true, 1);

            clob.setString(1, content);
            // requestId must be numeric. A NumberFormatException, or a null connection, is logged
            // and rethrown as RuntimeException.
            ops.setInt(1, Integer.parseInt(requestId));
            ops.setString(2,datatype);
            ops.setString(3,fromDate );
            ops.setCLOB(4, clob);
            ops.executeUpdate();

        } catch (Exception e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        }
    }
}
