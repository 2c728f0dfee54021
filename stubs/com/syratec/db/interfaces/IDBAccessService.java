package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

/**
 * Stand-in for the platform's database access: DAOs on the main and the tenants' SCC databases.
 */
public interface IDBAccessService {

    F9JdbcDao getSccMainDao(long tenantId, DBConnType connType);

    F9JdbcDao getSccCustomerDao(Long tenantId, DBConnType connType);
}
