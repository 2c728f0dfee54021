package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * Stand-in implementation: the main and every tenant database are the one Spring DataSource.
 */
@Component
public class DBAccessService implements IDBAccessService {

    private final DataSource dataSource;

    public DBAccessService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public F9JdbcDao getSccMainDao(long tenantId, DBConnType connType) {
        return new F9JdbcDao(dataSource);
    }

    @Override
    public F9JdbcDao getSccCustomerDao(Long tenantId, DBConnType connType) {
        return new F9JdbcDao(dataSource);
    }
}
