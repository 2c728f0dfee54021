package com.syratec.db.dao;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the platform's DAO: a JdbcTemplate over the pooled DataSource; closing it holds
 * nothing to release, as each call returns its connection to the pool.
 */
public class F9JdbcDao extends JdbcTemplate implements AutoCloseable {

    public static final long UNKNOWN_TENANT = -1L;

    public F9JdbcDao(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void close() {
        // nothing held between calls
    }
}
