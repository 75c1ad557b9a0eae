/*
 * Checks that an insert through DbUtils fails with a RuntimeException when the Oracle JDBC URL
 * cannot be reached.
 */
package com.drarimex.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class DbUtilsTest {

    @Test
    void insertThatCannotReachTheDatabaseThrows() {
        DbUtils db = new DbUtils("jdbc:oracle:thin:@//127.0.0.1:1/none", "coupa", "coupa");
        assertThrows(RuntimeException.class, () -> db.insertDB("{\"id\":1}", "1", "SIM", "2026-01-01"));
    }
}
